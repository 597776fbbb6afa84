/*
 * Shows the how-to-use screen from the tutorial layout as an action-bar activity, with no state of
 * its own and no extras read.
 */
package com.talrarex.tutorial;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorvodor.instadown.R;

public class TutorialSocialApp extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
    }
}
