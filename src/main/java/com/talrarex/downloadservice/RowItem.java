/*
 * Holds one Bitmap, set once by the constructor, in a private field.
 */
package com.talrarex.downloadservice;

import android.graphics.Bitmap;

public class RowItem {

	private Bitmap bitmap;

	public RowItem(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
