/*
 * Holds the Context passed to its constructor in a private field.
 */
package com.talrarex.downloadservice;

import android.content.Context;

public class ConnectionDetector {

	private Context _context;

	/**
	 * The context is stored as given; nothing else is done with it here.
	 */
	public ConnectionDetector(Context context) {
		this._context = context;
	}
}
