package com.talrarex.videodownloader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorvodor.instadown.R;

public class MyAdmobInit {

    private static final int BANNER_HEIGHT_DP = 50;

    /**
     * Gives the banner's place on the dashboard the full width and the banner height.
     */
    public static void adjustAdContainer(Activity activity) {
        View adView = activity.findViewById(R.id.adView);
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int) (BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
        adView.setLayoutParams(params);
    }
}
