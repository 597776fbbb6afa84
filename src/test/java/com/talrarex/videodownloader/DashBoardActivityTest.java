/*
 * Drives DashBoardActivity end to end under Robolectric against a local PostSite that answers post
 * JSON and media from a temporary folder. Every AsyncTask is captured in a list instead of
 * running, so each test decides when the link check, the photo download or the service's work
 * happens, and runTasks drains them together with the main looper. Results are read from the
 * activity's views, the static URL and isVideo, started and stopped services and activities,
 * dialogs, toasts and notifications.
 */
package com.talrarex.videodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvodor.instadown.R;
import com.talrarex.downloadservice.DownloadService;
import com.talrarex.downloadservice.VideoDetails;
import com.talrarex.tutorial.TutorialSocialApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import postsite.PostSite;

@RunWith(RobolectricTestRunner.class)
public class DashBoardActivityTest {

    /**
     * A fresh folder per test, so files served in one test never show up in another.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    /** Background tasks wait here until the test runs them. */
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * The application the activity and service run in; its shadow records every service and
     * activity they start or stop.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PostSite site;
    private ActivityController<DashBoardActivity> controller;
    private DashBoardActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; links are built from address() afterwards.
        site = new PostSite(0, media.getRoot());
        // Replaces the AsyncTask executor so execute() only queues the task. It is installed
        // before the activity is built, so no task can slip past the list.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // setup() takes the activity through create, start and resume and makes it visible, the
        // state a user first sees.
        controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Frees the server's port after each test, pass or fail.
        site.stop();
    }

    @Test
    public void dashboardOpensWithTitleButtonsAndHiddenPanelAndStopsListeningWhenClosed() {
        assertEquals("InstaVid Downloader", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Paste", text(R.id.button_paste));
        assertEquals("Download", text(R.id.button_download));
        assertEquals("Videos", text(R.id.button_videos));
        // The progress panel stays hidden until a video download is asked for.
        assertEquals(View.GONE, activity.findViewById(R.id.lay).getVisibility());

        // Taking the activity down must unregister its receiver for the NOTIFICATION broadcast; a
        // receiver left behind would still be listed here.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DashBoardActivity.NOTIFICATION)).isEmpty());
    }

    @Test
    public void pasteChecksTheLinkForVideoAndPhoto() throws Exception {
        // With abc.mp4 present, the page for code abc answers is_video true and a video_url.
        serve("abc.mp4");
        String link = link("abc");
        clipboard(link);
        click(R.id.button_paste);
        // Paste first copies the clipboard text into the URL box.
        assertEquals(link, text(R.id.editText_url));
        // The link check is queued, not run, so its progress dialog is still showing until
        // runTasks drains the list.
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        assertEquals("Checking the link\u2026", shadowOf((ProgressDialog) checking).getMessage());
        runTasks();
        assertFalse(checking.isShowing());
        // JSONParser sets these statics from the page's JSON, taking video_url when is_video is
        // true and display_url otherwise.
        assertEquals(site.address() + "/media/abc.mp4", DashBoardActivity.URL);
        assertTrue(DashBoardActivity.isVideo);

        // A second paste in the same activity must overwrite both statics, this time with a
        // photo's address.
        serve("pic.jpg");
        paste(link("pic"));
        assertEquals(site.address() + "/media/pic.jpg", DashBoardActivity.URL);
        assertFalse(DashBoardActivity.isVideo);
    }

    @Test
    public void linkThatIsNotAPostShowsInvalidUrl() throws Exception {
        // A good link first gives URL a value, so the failed check that follows is shown to clear
        // it.
        serve("abc.mp4");
        paste(link("abc"));
        // Neither missing.mp4 nor missing.jpg exists, so the page answers 404 and the parser
        // leaves URL null.
        paste(link("missing"));
        assertNull(DashBoardActivity.URL);
        click(R.id.button_download);
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        // An invalid link must start no download service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void renameDialogNamesTheVideoAndItsBoxStopsAsking() throws Exception {
        serve("my-clip.mp4");
        String link = link("my-clip");
        paste(link);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText1);
        // From the code my-clip the box suggests myclip, so the hyphen is dropped.
        assertEquals("myclip", name.getText().toString());
        // The dot is dropped too: holiday.2 is saved below as holiday2.mp4.
        name.setText("holiday.2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler run and the dialog close before the download click.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.button_download);
        runService();
        assertTrue(videoFile("holiday2").isFile());

        // The same link again, so the rename dialog comes up a second time.
        paste(link);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking the box turns chk_rename off in the default preferences, which the assertion
        // below reads.
        dialog.findViewById(R.id.checkBox1).performClick();
        // The negative button keeps the suggested name, so the file saved is myclip.mp4.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("chk_rename", true));
        click(R.id.button_download);
        runService();
        assertTrue(videoFile("myclip").isFile());
    }

    @Test
    public void videoDownloadFillsThePanelThenPlaysTheFile() throws Exception {
        // Turns renaming off so the paste leaves no dialog waiting in front of the download.
        askNoName();
        byte[] bytes = serve("abc.mp4");
        // A link copied with its style
        paste(Html.fromHtml("<b>" + link("abc") + "</b>"));
        click(R.id.button_download);
        // The panel shows as soon as the download is asked for, before the service has run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay).getVisibility());
        runService();

        // Equal byte for byte to what serve wrote, so the whole 12000-byte body was saved.
        assertArrayEquals(bytes, Files.readAllBytes(videoFile("abc").toPath()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        // One file done out of one; the panel's count text must say the same.
        assertEquals("1/1", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", text(R.id.percentTxtView));
        assertEquals("1/1", text(R.id.downtxtView));
        // When the download ends the panel hides again and the finished video is opened.
        assertEquals(View.GONE, activity.findViewById(R.id.lay).getVisibility());
        assertPlays(videoFile("abc"));

        // With the served file gone the media address answers 404, while URL still holds it since
        // nothing was pasted since.
        new File(media.getRoot(), "abc.mp4").delete();
        click(R.id.button_download);
        runService();
        notification = shadowOf(notifications).getNotification(0);
        assertEquals("Download failed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.lay).getVisibility());
        // A failed download must open no player.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadWhileTheServiceRunsIsQueued() throws Exception {
        askNoName();
        serve("one.mp4");
        paste(link("one"));
        click(R.id.button_download);
        // The first start request is popped now, so the assertion below can tell whether a second
        // one is made.
        Intent start = shadowOf(app).getNextStartedService();
        serve("two.mp4");
        paste(link("two"));
        // Starting the service by hand with start id 1 queues its work without running it; the
        // second link was already pasted, and its check already run, before this.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // With DownloadService listed as running, the second click must hand its item to that
        // service rather than start another.
        reportServiceRunning();
        click(R.id.button_download);
        // No new start request: the second item joined the running service.
        assertNull(shadowOf(app).getNextStartedService());
        // Draining the list runs both downloads in turn.
        runTasks();

        assertTrue(videoFile("one").isFile());
        assertTrue(videoFile("two").isFile());
        // 2/2 shows the queued item was added to the running count.
        assertEquals("2/2", text(R.id.downtxtView));
        // Only the last finished video is opened; a second play request would still be left here
        // and fail the next assertion.
        assertPlays(videoFile("two"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resumeRefillsThePanelAndCancelStopsTheService() throws Exception {
        askNoName();
        serve("abc.mp4");
        paste(link("abc"));
        click(R.id.button_download);
        runService();
        reportServiceRunning();
        // After a pause and resume, with the service still reported as running, the panel must
        // show again with the last progress.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay).getVisibility());
        assertEquals("100%", text(R.id.percentTxtView));
        assertEquals("1/1", text(R.id.downtxtView));

        click(R.id.cancelBtn);
        // Cancel stops the service by its class name and hides the panel.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.lay).getVisibility());
    }

    @Test
    public void photoDownloadSavesAndOpensTheImage() throws Exception {
        byte[] bytes = serve("pic.jpg");
        paste(link("pic"));
        click(R.id.button_download);
        // The photo is fetched by a queued task, so its progress dialog shows until the tasks run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runTasks();

        File folder = new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/Photos");
        File[] photos = folder.listFiles();
        assertEquals(1, photos.length);
        // The saved name is digits followed by .jpg; the test does not fix its exact value.
        assertTrue(photos[0].getName().matches("\\d+\\.jpg"));
        assertArrayEquals(bytes, Files.readAllBytes(photos[0].toPath()));
        assertFalse(progress.isShowing());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer gets a file URI pointing at the saved photo.
        assertEquals("file://" + photos[0].getAbsolutePath(), view.getDataString());

        new File(media.getRoot(), "pic.jpg").delete();
        click(R.id.button_download);
        runTasks();
        // The failed second download adds no file, shows a toast and opens no viewer.
        assertEquals(1, folder.listFiles().length);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void videosButtonListsTheDownloadedVideosAndOpensOne() throws Exception {
        click(R.id.button_videos);
        // Before any download the folder may not exist, and the list must still open, empty.
        assertEquals(0, openVideos().getListAdapter().getCount());

        File videos = new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/Videos");
        // Files are made straight in the folder MainActivity reads, so no download is needed.
        videos.mkdirs();
        new File(videos, "a.mp4").createNewFile();
        new File(videos, "b.mp4").createNewFile();
        click(R.id.button_videos);
        MainActivity list = openVideos();
        assertEquals(2, list.getListAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(1);
        // File.list gives no set order, so the expected file is whatever name the adapter holds at
        // position 1.
        assertPlays(new File(videos, (String) list.getListAdapter().getItem(1)));
    }

    @Test
    public void settingsShowsTheRenameBoxThatTheDashboardReads() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("chk_rename");
        // The box starts checked, so renaming is asked for until it is turned off.
        assertTrue(box.isChecked());
        // Item 0 is the rename box; clicking it writes false to the shared preferences the
        // dashboard reads.
        shadowOf(prefs.getListView()).performItemClick(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("chk_rename", true));
    }

    @Test
    public void tutorialTellsHowToUseTheApp() {
        shadowOf(activity).clickMenuItem(R.id.menu_tutorial);
        Intent intent = shadowOf(app).getNextStartedActivity();
        TutorialSocialApp tutorial = Robolectric.buildActivity(TutorialSocialApp.class, intent).setup().get();
        // The check is on the tutorial's wording, so rewording that sentence fails this test.
        assertTrue(((TextView) tutorial.findViewById(R.id.tutorial_text)).getText().toString().contains("tap Paste"));
    }

    @Test
    public void menuOpensThePhotoAppOrTellsToInstallItAndOpensMoreApps() {
        shadowOf(activity).clickMenuItem(R.id.open_keek);
        // With no launcher for the photo app installed, the menu item only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Install Instagram"));

        ComponentName photoApp = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(photoApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // An activity with a MAIN and LAUNCHER filter makes the package manager return a launch
        // intent for that package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(photoApp, launcher);
        shadowOf(activity).clickMenuItem(R.id.open_keek);
        assertEquals(photoApp, shadowOf(app).getNextStartedActivity().getComponent());

        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The more-apps item opens a store search by ACTION_VIEW.
        assertEquals("https://play.google.com/store/search?q=ExampleDev&c=apps", store.getDataString());
    }

    /** Writes a media file of random bytes for the post site to serve. */
    private byte[] serve(String file) throws Exception {
        byte[] bytes = new byte[12000];
        // Seeding Random with the name's hash writes the same bytes for a given name on every run.
        new Random(file.hashCode()).nextBytes(bytes);
        Files.write(new File(media.getRoot(), file).toPath(), bytes);
        return bytes;
    }

    private String link(String code) {
        // The server strips the trailing slash; the code must be word characters or hyphens, or
        // the page answers 404.
        return site.address() + "/p/" + code + "/";
    }

    private void paste(CharSequence link) {
        clipboard(link);
        click(R.id.button_paste);
        // Runs the queued link check at once, so URL and isVideo are already set when paste
        // returns.
        runTasks();
    }

    private void clipboard(CharSequence text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** Starts the service that the dashboard asked for, as the host would, and runs it. */
    private void runService() {
        // getNextStartedService pops the intent, so each call consumes one start request.
        Intent start = shadowOf(app).getNextStartedService();
        ArrayList<?> items = (ArrayList<?>) start.getSerializableExtra("PICURL");
        // PICURL carries an ArrayList; one pasted link must give exactly one VideoDetails item.
        assertTrue(items.size() == 1 && items.get(0) instanceof VideoDetails);
        // The intent is delivered after create, as the system would do, with start id 1; the
        // service's work then waits in the task list.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        runTasks();
    }

    private void runTasks() {
        // Idling before and after each task lets results posted to the main thread run; those may
        // queue more tasks, so the loop goes on until none are left.
        shadowOf(Looper.getMainLooper()).idle();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void reportServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadService.class);
        // The shadow's running-service list now holds DownloadService, so a check for running
        // services finds it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void askNoName() {
        // commit() writes at once, so the next paste already sees renaming turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chk_rename", false).commit();
    }

    private MainActivity openVideos() {
        // Pops the started activity and checks it is MainActivity before building it from that
        // same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void assertPlays(File file) {
        // Pops the next started activity and checks it is a video view of exactly that file's
        // path.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(file.getAbsolutePath(), play.getData().getPath());
    }

    private File videoFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/Videos/" + name + ".mp4");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs the click's posted work and shows any dialog, while queued tasks still wait
        // for runTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
