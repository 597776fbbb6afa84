/*
 * Downloads a list of VideoDetails on a background AsyncTask, one at a time, and saves each as an
 * .mp4 under InstagramDownloader/Videos on external storage. The list arrives in the start intent
 * under "PICURL". Progress goes out as broadcasts with action NOTIFICATION, is copied into the
 * static fields, and is shown in notification 0 as a file count and overall percentage. A receiver
 * registered in onCreate appends more items to the shared list while the task runs, and sets
 * isAdded so the loop recomputes each file's share. When the loop ends, onPostExecute stops the
 * service and reports success or failure.
 */
package com.talrarex.downloadservice;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.dorvodor.instadown.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SimpleDateFormat")
public class DownloadService extends Service {

	/**
	 * Action of the progress broadcasts sent by publishResults; the key constants below name their
	 * extras.
	 */
	public static final String NOTIFICATION = "com.talrarex.downloadservice";
	/**
	 * Action the receiver listens on for extra items to queue.
	 */
	public static final String LOCALNOTIFICATION = "com.android";
	public static final String FILENAME = "filename";
	public static final String FILEPATH = "filepath";
	public static final String PERCENT = "Percent";
	public static final String COMPLETEFILE = "CompleteFile";
	public static final String TOTALFILE = "TotalFile";
	public static final String ISCOMPLETED = "completed";
	public static final String PROGRESSBARPERCENT = "ProgresBarPercent";
	/** Held by this app alone: its receivers take broadcasts only from senders that hold it. */
	public static final String PERMISSION = "com.dorvodor.instadown.permission.DOWNLOAD";

	/**
	 * Static copies of the last values published, readable without receiving the broadcast; PATH
	 * holds the file being written and is null after a failure.
	 */
	public static String PATH;
	public static String Percent;
	public static String CompleteFile;
	public static String TotalFile;
	public static double ProgresBarPercent;
	/**
	 * Shared by the background loop, which reads by index, and the receiver on the main thread,
	 * which appends.
	 */
	private List<VideoDetails> videoList = null;
	/**
	 * Volatile because the receiver sets it on the main thread while the background loop reads and
	 * clears it.
	 */
	private volatile boolean isAdded = false;
	/**
	 * Set by downloadVideos on any failure and not cleared, so one failed file marks the whole
	 * batch failed.
	 */
	private boolean isFailed = false;

	SaveProfileData downloadTask = null;
	Context context;
	
	 NotificationManager notifyManager; 
	 NotificationCompat.Builder mBuilder;

	
	

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		// Each start replaces the list with the one from the intent; the cast requires PICURL to
		// hold an ArrayList of VideoDetails.
		videoList = Collections.synchronizedList((ArrayList<VideoDetails>) intent
				.getSerializableExtra("PICURL"));
		
		
		
		  this.context = this;        
		  notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		  mBuilder = new NotificationCompat.Builder(this);          
		  mBuilder.setContentTitle("InstagramDownloader");  
		  mBuilder.setContentText("Download in progress");   
		  mBuilder.setSmallIcon(R.drawable.ic_launcher);
		  // Shows "1/N" before the first file begins.
		  String notifStr="1/"+String.valueOf(videoList.size());
		   mBuilder.setContentInfo(notifStr); 
		  
		  
		downloadTask = new SaveProfileData();

		// On API 11 and later, runs on the thread pool instead of the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR

			);
		else
			downloadTask.execute();

		// Not recreated after being killed, because the list only arrives in the start intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// Only senders holding PERMISSION can queue items; the receiver is unregistered in
		// onDestroy.
		registerReceiver(broadReceiver, new IntentFilter(LOCALNOTIFICATION), PERMISSION, null);
		super.onCreate();
		Toast.makeText(this, R.string.downloading_start, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The loop checks isCancelled before each file, so no new file starts after this.
		downloadTask.cancel(true);
		unregisterReceiver(broadReceiver);
		Toast.makeText(this, isFailed ? R.string.downloading_failed : R.string.downloading_complete, Toast.LENGTH_SHORT)
				.show();
		
		
		
		 // Reuses notification id 0 so the progress entry is replaced; setProgress(0,0,false)
		 // removes the bar.
		 mBuilder.setContentText(isFailed ? "Download failed" : "Download complete") 
	     .setProgress(0,0,false); 
		 notifyManager.notify(0, mBuilder.build());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast.makeText(this, R.string.service_low_memory, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Toast.makeText(this, "Service start", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the values as a broadcast and also stores them in the static fields.
	 */
	private void publishResults(String perstr, String comFile,
			String totFile, double pro, boolean comp) {
		Intent intent = new Intent(NOTIFICATION);

		intent.putExtra(PERCENT, perstr);
		intent.putExtra(COMPLETEFILE, comFile);
		intent.putExtra(TOTALFILE, totFile);
		intent.putExtra(PROGRESSBARPERCENT, pro);
		intent.putExtra(ISCOMPLETED, comp);
		Percent = perstr;
		CompleteFile = comFile;
		TotalFile = totFile;
		ProgresBarPercent = pro;

		sendBroadcast(intent);
	}

	/**
	 * Fetches url with a GET, requires status 200, decodes the body into a Bitmap, saves it as PNG
	 * through storeInSDCard and returns it; returns null on another status, no body or any
	 * exception.
	 */
	public Bitmap downloadBitmap(String url, String destPath) {
		HttpClient httpClient;
		HttpGet getRequest;

		try {
			httpClient = new DefaultHttpClient();

			getRequest = new HttpGet(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			HttpResponse response = httpClient.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {

				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();

					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					storeInSDCard(bitmap, destPath);
					return bitmap;

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Releases the connection once the stream is closed.
					entity.consumeContent();

				}
			}
		} catch (Exception e) {
			try {
				// Aborting frees the connection after a failed request.
				getRequest.abort();
			} catch (Exception abortError) {
				abortError.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * Saves one file and reports its own percentage; perstr, totFile and pro are reported only if
	 * the download fails.
	 */
	public void downloadVideos(String url, String destPath, String perstr,
			String comFile, String totFile, double pro, boolean comp,
			String fileName) {

		try {

			String fName = fileName + ".mp4";
			String RootDir = Environment.getExternalStorageDirectory()+ "/InstagramDownloader/Videos";
			File rootFile = new File(RootDir);
			if (!rootFile.isDirectory()) {
				rootFile.mkdirs();

			}
			// Rejects names such as "../x" that resolve outside the Videos folder; the IOException
			// reaches the catch below and counts as a failure.
			File path = new File(rootFile, "/" + fName);
			if (!path.getCanonicalPath().startsWith(
					rootFile.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fName);
			}

			PATH = path.getAbsolutePath();

			URL downloadFile = new URL(url);
			URLConnection connection = downloadFile.openConnection();
			// Is -1 when the server sends no length, which keeps progress at 0.
			int lenghtOfFile = connection.getContentLength();

			InputStream input = connection.getInputStream();
			BufferedInputStream inStream = new BufferedInputStream(input, 1024 * 5);
			FileOutputStream outStream = new FileOutputStream(path.getAbsolutePath());
			byte[] buff = new byte[5 * 1024];

			// Read bytes (and store them) until there is nothing more to read(-1)
			int len;
			long total = 0;
			double progress = 0;
			while ((len = inStream.read(buff)) != -1) {
			    total += len;

			    // Publish the progress....
			    progress = lenghtOfFile > 0 ? (total * 100 / lenghtOfFile) : 0;
			    outStream.write(buff, 0, len);

			    // Pattern "##" prints 50.0 as "50".
			    String persent = String.valueOf(new DecimalFormat(
						"##").format(progress));
			    // Uses the current list size, so the total includes items queued meanwhile.
			    String totfile=String.valueOf(videoList.size());
			    publishResults(persent, comFile, totfile, progress, false);

			   
			}

			// Clean up
			outStream.flush();
			outStream.close();
			inStream.close();
			
			// Reports "100" with the last computed progress value; comp is true only for the last
			// file, which tells listeners the batch ended.
			String persent="100";
			String totfile= String.valueOf(videoList.size());
			publishResults(persent, comFile, totfile, progress, comp);
			
			
			try {

				// Adds the file to the media store so other apps can find it.
				MediaScannerConnection.scanFile(this,
						new String[] { path.getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			Log.d("Error....", e.toString());
			// The file failed: end it without one to play, and report the batch as failed
			isFailed = true;
			PATH = null;
			// Reports the batch-level values the loop computed for this file.
			publishResults(perstr, comFile, totFile, pro, comp);
		}

	}

	/**
	 * Writes the bitmap as PNG into the folder named by the download_image_path resource, named by
	 * the current second; errors are printed, not thrown.
	 */
	public void storeInSDCard(Bitmap bitmap, String destPath) {
		try {

			String rootPath = this.getResources().getString(
					R.string.download_image_path);

			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/" + rootPath);
			if (!myDir.isDirectory()) {
				myDir.mkdirs();

			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String currentDateandTime = sdf.format(new Date());
			String fname = currentDateandTime + ".png";
			File file = new File(myDir, fname);
			// Two saves in the same second share a name, so the earlier file is replaced.
			if (file.exists())
				file.delete();
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the list in order and hands each item to downloadVideos on a worker thread.
	 */
	private class SaveProfileData extends AsyncTask<Void, Integer, Void> {


		@Override
		protected void onPreExecute() {

		}

		public SaveProfileData() {

		}

		@SuppressLint("NewApi")
		protected Void doInBackground(Void... params) {

			double progres = 0;
			double fileNumber = 0;

			// With 4 items each file is worth 25.0; with an empty list the loop does not run and
			// the batch reports complete.
			double perFile = 100.0 / videoList.size();

			// Size is re-read on each pass so appended items are included.
			for (int i = 0; i < videoList.size(); i++) {

				if (isCancelled())
					break;

				boolean comp = false;
				// Last index as of now; items appended later move the end further on.
				if (videoList.size() == i + 1)
					comp = true;

				// Counted when a file starts, so with 4 items the first file shows 25 while it
				// downloads.
				progres += perFile;
				fileNumber += perFile;
				// Files were queued meanwhile: recompute the share of each file
				if (isAdded) {
					isAdded = false;
					perFile = 100.0 / videoList.size();
					// With 4 items, if 2 arrive while i is 1, perFile becomes 100/6 ≈ 16.67 and
					// progres becomes 33.33.
					progres = perFile * (i + 1);
					fileNumber = perFile * (i + 1);
				}
				
				// Truncated for the notification bar, which takes an int out of 100.
				int notifyPer = (int) progres;
				String notifStr=String.valueOf(i+1)+"/"+String.valueOf(videoList.size());
				mBuilder.setContentInfo(notifStr);
				mBuilder.setProgress(100, notifyPer, false);
				notifyManager.notify(0, mBuilder.build());
				String persent = String.valueOf(new DecimalFormat(
						"##").format(fileNumber));
				String comFile = String.valueOf(i + 1);
				String totFile = String.valueOf(videoList.size());

				// The list only grows, so index i stays valid.
				VideoDetails video = videoList.get(i);
				String url = video.getSRCBigUrl();

				// The title becomes the .mp4 file name.
				downloadVideos(url, video.getSDCardPath(),
						persent, comFile, totFile, progres, comp,
						video.getfTitle());

			}

			return null;
		}

		
		

		@Override
		protected void onPostExecute(Void result) {

			// Leads to onDestroy, which unregisters the receiver.
			stopSelf();

		
			Toast.makeText(context, isFailed ? R.string.downloading_failed : R.string.downloading_complete, Toast.LENGTH_SHORT)
					.show();
			
			
			
			 mBuilder.setContentText(isFailed ? "Download failed" : "Download complete") 
		     .setProgress(0,0,false); 
			 notifyManager.notify(0, mBuilder.build());
			

		}

	}



	/**
	 * Appends items sent under "PICURL" to the list the loop is reading.
	 */
	private BroadcastReceiver broadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if (extras != null) {

				ArrayList<VideoDetails> received = (ArrayList<VideoDetails>) intent
						.getSerializableExtra("PICURL");

				// An empty list leaves isAdded unchanged.
				if (received.size() != 0) {
					for (int i = 0; i < received.size(); i++) {
						VideoDetails obj = received.get(i);

						videoList.add(obj);

					}
					// Set after appending, so the loop sees the new size when it recomputes.
					isAdded = true;
				}
			}

		}
	};

}
