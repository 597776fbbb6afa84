package com.talrarex.videodownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;

/**
 * Lists the videos that DownloadService saved; a tap opens one.
 */
public class MainActivity extends SherlockListActivity {

    private File videosDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videosDir = new File(Environment.getExternalStorageDirectory() + "/InstagramDownloader/Videos");
        // list() gives null when the folder does not exist yet or can't be read, so the adapter
        // then gets an empty array and an empty list.
        String[] names = videosDir.list();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                names != null ? names : new String[0]));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The list holds bare names, so the folder kept at creation is needed to rebuild the full
        // path.
        File file = new File(videosDir, (String) l.getItemAtPosition(position));
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        startActivity(intent);
    }
}
