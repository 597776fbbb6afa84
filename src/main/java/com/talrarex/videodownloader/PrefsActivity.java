/*
 * Shows the preference screen built from the prefs XML, which holds the chk_rename box the
 * dashboard reads.
 */
package com.talrarex.videodownloader;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dorvodor.instadown.R;

public class PrefsActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
