package com.talrarex.jasonparsing;

import android.util.Log;

import com.talrarex.videodownloader.DashBoardActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Asks the post's page what it holds and sets DashBoardActivity.isVideo and
     * DashBoardActivity.URL to the video's or photo's address, or URL to null when the page gives
     * none.
     */
    public JSONObject getJSONFromUrl(String url) {
        DashBoardActivity.URL = null;
        DashBoardActivity.isVideo = false;
        JSONObject json = null;
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            json = new JSONObject(EntityUtils.toString(response.getEntity()));
            DashBoardActivity.isVideo = json.optBoolean("is_video");
            DashBoardActivity.URL = json.optString(DashBoardActivity.isVideo ? "video_url" : "display_url", null);
        } catch (Exception e) {
            Log.e("JSON Parser", "Error reading " + url + ": " + e);
        }
        return json;
    }
}
