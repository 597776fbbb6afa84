/*
 * Lets the user turn a copied link into a saved video or photo. Pasting copies the clipboard into
 * the text field and runs DataLoader, which passes the clipboard text to JSONParser in the
 * background and may then offer a rename dialog. The download button reads the static URL and
 * isVideo fields: videos go to DownloadService, and photos are fetched by GetXMLTask inside the
 * activity. The service reports progress as broadcasts on NOTIFICATION, which the receiver shows
 * in the download panel until completion opens the file. Banner and interstitial ads are loaded in
 * onCreate.
 */
package com.talrarex.videodownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvodor.instadown.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talrarex.downloadservice.ConnectionDetector;
import com.talrarex.downloadservice.DownloadService;
import com.talrarex.downloadservice.RowItem;
import com.talrarex.downloadservice.VideoDetails;
import com.talrarex.jasonparsing.JSONParser;
import com.talrarex.tutorial.TutorialSocialApp;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity behind the main screen: link entry, clipboard paste, download start, progress display
 * and menu actions.
 */
@SuppressLint("ValidFragment")
public class DashBoardActivity extends SherlockActivity {

    /**
     * The activity itself as a Context; it is used for intents, the receiver, dialogs and toasts
     * throughout.
     */
    Context mTx = this;
    /**
     * Action of the broadcast downloadStart sends when DownloadService is already running, so the
     * new item goes out as a broadcast rather than a second startService call.
     */
    private String LOCALNOTIFICATION = "com.android";
    ProgressDialog progressDialog;

    /**
     * Extra keys the receiver reads from each progress broadcast; the sender has to use these same
     * strings.
     */
    public static final String PERCENT = "Percent";
    public static final String TOTALFILE = "TotalFile";
    public static final String COMPLETEFILE = "CompleteFile";
    public static final String PROGRESSBARPERCENT = "ProgresBarPercent";
    public static final String ISCOMPLETED = "completed";

    // flag for Internet connection status
    ConnectionDetector cd;
    /**
     * Static, so its value is shared by every instance; true sends the download to
     * DownloadService, false downloads it here as an image.
     */
    public static boolean isVideo = false;
    private AlertDialog alertDialog;
    /**
     * Static link the download button acts on; while it is null the button only shows an "Invalid
     * URL" toast.
     */
    public static String URL;

    EditText editText;
    private InterstitialAd mInterstitial;
    private AdView mAdView;

    private ProgressBar pBar;
    private TextView txtViewProgress, txtViewPercent;
    private ViewGroup downloadView;

    /**
     * Action of the progress broadcasts this activity listens for. Senders must use the same
     * string and hold DownloadService.PERMISSION.
     */
    public static final String NOTIFICATION = "com.talrarex.downloadservice";
    /**
     * Connect timeout of 5000 ms and read timeout of 30000 ms, applied to each photo connection in
     * downloadPhotoFromUrl.
     */
    private final int TIMEOUT_CONNECTION = 5000;
    private final int TIMEOUT_SOCKET = 30000;
    String URI;
    String url;
    String urlCheck;
    String[] arr;
    /**
     * File name typed into the rename dialog with its punctuation stripped; null means the name is
     * derived from the clipboard instead.
     */
    String fTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the defaults from the prefs XML are written only once, so
        // chk_rename has its XML default on first launch and user changes are kept afterwards.
        PreferenceManager.setDefaultValues(DashBoardActivity.this, R.xml.prefs, false);

        setContentView(R.layout.dashboard);
        MyAdmobInit.adjustAdContainer(this);
        // The ImageLoader singleton needs init before use; the imageLoader field holds the same
        // instance and is stopped in onDestroy.
        initImageLoader(getApplicationContext());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#9833b1")));
        actionBar.setTitle(Html.fromHtml("<font color ='#ffffff'>InstaVid Downloader</font>"));
        actionBar.show();

        mInterstitial = new InterstitialAd(DashBoardActivity.this);
        mInterstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial));

        // ad request listener
        mInterstitial.loadAd(new AdRequest.Builder().build());
        // Shows the interstitial as soon as it finishes loading; the isLoaded check keeps show
        // from being called on an ad that is not ready.
        mInterstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mInterstitial.isLoaded()) {
                    mInterstitial.show();
                }
            }
        });

        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // The receiver is registered here, but the views it writes to (pBar, txtViewPercent,
        // txtViewProgress, downloadView) are looked up in initDownloadVariable, which runs from
        // onResume. onDestroy unregisters it.
        mTx.registerReceiver(receiver, new IntentFilter(NOTIFICATION), DownloadService.PERMISSION, null);

        cd = new ConnectionDetector(mTx);
        editText = (EditText) findViewById(R.id.editText_url);

        // The legacy text ClipboardManager; getText returns a CharSequence or null.
        final ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Button download = (Button) findViewById(R.id.button_download);
        Button paste = (Button) findViewById(R.id.button_paste);
        Button videos = (Button) findViewById(R.id.button_videos);

        paste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens when the clipboard is empty. fTitle is cleared so a name typed
                // for an earlier link is not reused, and DataLoader reads the clipboard itself,
                // not the text field.
                if (ClipMan.getText() != null) {
                    fTitle = null;
                    editText.setText(ClipMan.getText());
                    new DataLoader(DashBoardActivity.this).execute("");
                }
            }
        });

        videos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mTx, MainActivity.class);
                mTx.startActivity(intent);
            }
        });

        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (URL != null) {
                    VideoDetails detailes = new VideoDetails();
                    detailes.setSRCBigUrl(URL);

                    // fTitle is only set when the rename dialog's OK button is pressed, and each
                    // paste clears it. Without it, the name comes from the clipboard.
                    if (isToRename() && fTitle != null) {
                        detailes.setfTitle(fTitle);
                    } else {
                        ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        String[] parts = String.valueOf(ClipMan.getText()).split("/");
                        String name = parts[parts.length - 1].replaceAll("[-+.^:,!]", "");
                        detailes.setfTitle(name);
                    }

                    // A video goes to the service and its progress panel; anything else is
                    // downloaded as a photo by GetXMLTask behind a progress dialog.
                    if (isVideo) {
                        downloadStart(detailes);
                        String downloading_start = getString(R.string.downloading_start);
                        Toast.makeText(mTx, downloading_start, Toast.LENGTH_SHORT).show();
                    } else {
                        GetXMLTask task = new GetXMLTask(DashBoardActivity.this);
                        task.execute(new String[]{URL});
                        // The dialog can be created after execute because onPostExecute, which
                        // dismisses it, runs on this same UI thread only after this click handler
                        // has returned.
                        progressDialog = new ProgressDialog(DashBoardActivity.this);
                        progressDialog.setTitle("Fetching Image ");
                        progressDialog.setMessage("Download In Progress...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setMax(100);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                } else {
                    Toast.makeText(mTx, "Invalid URL", Toast.LENGTH_SHORT).show();
                }

            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the panel views are looked up again and refilled
        // from the service's current state.
        initDownloadVariable();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_tutorial:
                Intent intent = new Intent(this, TutorialSocialApp.class); // create new intent
                startActivity(intent); // start activity
                break;
            case R.id.open_keek:
                try {
                    // getLaunchIntentForPackage returns null when that package is not installed;
                    // the catch turns the resulting failure into the install toast.
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    startActivity(LaunchIntent);
                } catch (Exception e) {
                    Toast.makeText(mTx, "Install Instagram from  Google play before using this app. ", Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }
                break;
            case R.id.action_settings:
                try {
                    Intent i = new Intent(DashBoardActivity.this, PrefsActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_more_apps:
                String strURL = "https://play.google.com/store/search?q=ExampleDev&c=apps";
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                startActivity(myIntent);
                break;
        }
        // Returns true for every item, including ids not listed in the switch.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; a receiver registered through mTx has
        // to be unregistered through the same context.
        mTx.unregisterReceiver(receiver);
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }

    public static void initImageLoader(Context context) {
        // Loader threads run at priority NORM_PRIORITY - 2 = 3, LIFO loads the newest request
        // first, disk cache files get MD5 names, and only one size per image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Binds the progress panel views and the cancel button. The receiver writes to the same
     * fields, so this has to run before the first broadcast arrives.
     */
    public void initDownloadVariable() {
        downloadView = (ViewGroup) findViewById(R.id.lay);
        pBar = (ProgressBar) findViewById(R.id.progressBar);
        txtViewProgress = (TextView) findViewById(R.id.downtxtView);
        txtViewPercent = (TextView) findViewById(R.id.percentTxtView);

        // Copies progress from the service's static fields so the panel is correct at once instead
        // of waiting for the next broadcast. Example: ProgresBarPercent 42.7 sets the bar to 42,
        // since the cast truncates.
        if (isMyServiceRunning()) {
            String percentStr = DownloadService.Percent;
            String comFile = DownloadService.CompleteFile;
            String totFile = DownloadService.TotalFile;
            double propercent = DownloadService.ProgresBarPercent;

            pBar.setProgress((int) propercent);
            txtViewPercent.setText(percentStr + "%");
            txtViewProgress.setText(comFile + "/" + totFile);
            downloadView.setVisibility(View.VISIBLE);
        }

        Button button = (Button) findViewById(R.id.cancelBtn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopping the service and hiding the panel is the only cancel path; no extra
                // tells the service which item to drop.
                Intent i = new Intent(mTx, DownloadService.class);
                mTx.stopService(i);
                downloadView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Compares each running service's class name with DownloadService; Integer.MAX_VALUE asks for
     * the whole list, not the first few entries.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) mTx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a single item in an ArrayList, which is Serializable, under the "PICURL" extra. A
     * running service receives it as a LOCALNOTIFICATION broadcast; otherwise the panel is shown
     * and the service is started with it.
     */
    public void downloadStart(VideoDetails video) {
        try {
            ArrayList<VideoDetails> url_List = new ArrayList<VideoDetails>();
            url_List.add(video);
            Intent i = new Intent(mTx, DownloadService.class);
            if (isMyServiceRunning()) {
                Intent intent = new Intent(LOCALNOTIFICATION);
                intent.putExtra("PICURL", url_List);
                mTx.sendBroadcast(intent);
            } else {
                downloadView.setVisibility(View.VISIBLE);
                i.putExtra("PICURL", url_List);
                mTx.startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the pasted link: a dialog that cannot be cancelled stays up while JSONParser handles
     * the clipboard text off the UI thread, then the rename prompt may follow. The task's String
     * result is always null.
     */
    private class DataLoader extends AsyncTask<String, Void, String> {
        private ProgressDialog mDialog;
        private Context ctx;

        public DataLoader(Context context) {
            ctx = context;

        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // Getting JSON from URL
                JSONParser jParser = new JSONParser();

                // getting JSON string from URL
                ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Local variable that shadows the urlCheck field, so the field is never written
                // here.
                String urlCheck = String.valueOf(ClipMan.getText());
                jParser.getJSONFromUrl(urlCheck);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                mDialog = new ProgressDialog(ctx);
                String mString = getString(R.string.checking_url);
                mDialog.setMessage(mString);
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // The dialog is closed first, so it goes away even when building the rename prompt
                // throws.
                mDialog.cancel();
                // Only videos get a rename prompt, pre-filled with the same clipboard-derived name
                // the download button falls back to.
                if (isToRename() && isVideo) {
                    ClipboardManager ClipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String[] parts = String.valueOf(ClipMan.getText()).split("/");
                    String name = parts[parts.length - 1].replaceAll("[-+.^:,!]", "");
                    renameItem(name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows a dialog for entering the file name.
     */
    protected void renameItem(String name) {
        // Any exception while building the dialog is logged and no dialog appears, so fTitle stays
        // null.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mTx);
            String str = getString(R.string.file_name);
            builder.setTitle(str);
            View view = LayoutInflater.from(mTx).inflate(R.layout.dialog_rename, null);
            final EditText editTextName = (EditText) view.findViewById(R.id.editText1);
            final CheckBox chBox = (CheckBox) view.findViewById(R.id.checkBox1);

            builder.setView(view);
            // Any click on the box, checking or unchecking, writes chk_rename = false with a
            // synchronous commit. Later prompts stop, and fTitle is then ignored by the download
            // button.
            chBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mTx);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("chk_rename", false);
                    editor.commit();
                }
            });

            // A null name pre-fills "Pics".
            if (name != null) {
                editTextName.setText(name);
            } else {
                editTextName.setText("Pics");
            }
            builder.setPositiveButton(R.string.oks, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // Strips the same -+.^:,! characters as the clipboard path, e.g. "my.clip!"
                    // becomes "myclip". The name is only used while chk_rename is still true.
                    fTitle = editTextName.getText().toString().replaceAll("[-+.^:,!]", "");
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // Cancel leaves fTitle null, so the download falls back to the
                    // clipboard-derived name.
                    alertDialog.cancel();
                }
            });
            alertDialog = builder.create();
            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            alertDialog.show();
            // Called after show, this still stops the back key and outside taps from closing the
            // dialog; only OK or Cancel close it.
            alertDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * false when the preference has never been written.
     */
    private boolean isToRename() {
        return PreferenceManager.getDefaultSharedPreferences(mTx).getBoolean("chk_rename", false);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. Missing keys read as null strings, 0.0 and
            // false.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String percentStr = bundle.getString(PERCENT);
                String comFile = bundle.getString(COMPLETEFILE);
                String totFile = bundle.getString(TOTALFILE);
                double propercent = bundle.getDouble(PROGRESSBARPERCENT);

                pBar.setProgress((int) propercent);
                txtViewPercent.setText(percentStr + "%");
                txtViewProgress.setText(comFile + "/" + totFile);
                boolean isCompleted = bundle.getBoolean(ISCOMPLETED);
                // A completion broadcast hides the panel and opens the path in
                // DownloadService.PATH, if the service has set one.
                if (isCompleted) {
                    downloadView.setVisibility(View.GONE);
                    if (DownloadService.PATH != null) {

                        playVideo(DownloadService.PATH);
                    }
                }
            }
        }

        private void playVideo(String path) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(path);
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            mTx.startActivity(intent);
        }

    };

    /**
     * Shared between GetXMLTask's background thread and onPostExecute; file holds the last saved
     * photo, or null after a failure.
     */
    URL photoUrl = null;
    File file;

    /**
     * Downloads each given URL to external storage on a background thread, then opens and
     * media-scans the saved photo.
     */
    private class GetXMLTask extends AsyncTask<String, Integer, List<RowItem>> {

        List<RowItem> rowItems;

        /**
         * Keeps no reference to the passed activity; the outer class's fields and methods are used
         * instead.
         */
        public GetXMLTask(Activity context) {

        }

        @Override
        protected List<RowItem> doInBackground(String... urls) {
            try {
                rowItems = new ArrayList<RowItem>();
                // Adds one placeholder RowItem per URL; onPostExecute decides success from the
                // file field, not from this list.
                if (urls != null && urls.length > 0) {
                    for (String url : urls) {

                        downloadPhotoFromUrl(url);
                        rowItems.add(new RowItem(null));
                    }
                }
            } catch (Exception e) {
                // The RuntimeExceptions thrown by downloadPhotoFromUrl end up here and clear file,
                // so onPostExecute shows the failure toast.
                e.printStackTrace();
                file = null;
            }
            return rowItems;
        }

        /**
         * This opens the file field, which the last downloadPhotoFromUrl call set, or null when
         * it failed. With several URLs, only the last file is opened and scanned.
         */
        @Override
        protected void onPostExecute(List<RowItem> rowItems) {

            progressDialog.dismiss();
            if (file == null) {
                Toast.makeText(mTx, R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/*");
            startActivity(intent);

            try {
                // Registering the new file with the media scanner makes it appear in gallery apps;
                // null MIME types let the scanner infer the type.
                MediaScannerConnection.scanFile(DashBoardActivity.this, new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* download an image and saves it to SDcard */

        public void downloadPhotoFromUrl(String photoAddress) {
            // mkdirs also creates the missing parent folder; its result is not checked, and a
            // failure would show up later when the output stream is opened.
            File directory = new File(Environment.getExternalStorageDirectory() + "/InstagramDownloader/Photos");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Naming by millisecond timestamp, as in "<millis>.jpg", keeps successive downloads
            // from overwriting each other.
            file = new File(Environment.getExternalStorageDirectory() + "/InstagramDownloader/Photos/" + System.currentTimeMillis() + ".jpg");

            try {
                photoUrl = new URL(photoAddress);
            } catch (MalformedURLException e) {
                // Wrapped as unchecked so the caller's catch block clears file and the task
                // reports a failure.
                throw new RuntimeException(e);
            }

            long startTime = System.currentTimeMillis();
            Log.i("", "image download beginning: " + photoAddress);

            URLConnection ucon = null;
            // create the new connection
            try {
                ucon = photoUrl.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // set up some things on the connection
            /* Sets the maximum time to wait for an input stream read to complete before giving up. */
            ucon.setReadTimeout(TIMEOUT_SOCKET);
            /* Sets the maximum time in milliseconds to wait while connecting. */
            ucon.setConnectTimeout(TIMEOUT_CONNECTION);

            // and connect!
            InputStream is = null;
            try {
                is = ucon.getInputStream();
            } catch (IOException e) {
                // Connection and HTTP failures abort the same way as a malformed address.
                throw new RuntimeException(e);
            }
            // Reads through a 5 * 1024 = 5120 byte buffer, the same size as the copy buffer below.
            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            byte[] buff = new byte[5 * 1024];

            // Read bytes (and store them) until there is nothing more to read(-1)
            int len;
            try {
                // read returns -1 only at end of stream, and each pass writes exactly the len
                // bytes it received.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read error clears file, but the cleanup below still runs.
                file = null;
            }

            // clean up
            try {
                // Flush and each close sit in separate try blocks, so a failure in one still lets
                // the other streams close.
                outStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Integer division logs whole seconds.
            Log.i("", "download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

        }

    }

    /**
     * Singleton obtained when the activity is constructed; onDestroy stops it when it is not null.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
