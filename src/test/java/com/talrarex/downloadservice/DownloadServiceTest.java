/*
 * Checks DownloadService.downloadBitmap against a local PostSite server that serves files from a
 * temporary folder. A missing file must give null and write nothing, while a served JPEG comes
 * back decoded and is stored under Images re-encoded as PNG.
 */
package com.talrarex.downloadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import postsite.PostSite;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder media = new TemporaryFolder();

	@Test
	public void downloadBitmapStoresTheServedImageAsPngOrNothingOn404() throws Exception {
		// A 6 by 4 image, so the width and height checked later can't be mixed up.
		Bitmap image = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(media.getRoot(), "img.jpg"))) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Port 0 lets the system choose a free port, which address() reads back.
		PostSite site = new PostSite(0, media.getRoot());
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// The same external storage folder the service writes to, under Robolectric's storage
		// root.
		File images = new File(Environment.getExternalStorageDirectory(), "InstagramDownloader/Images");
		try {
			assertNull(service.downloadBitmap(site.address() + "/media/missing.jpg", null));
			// list() is null rather than empty, so a 404 must not even create the Images folder.
			assertNull(images.list());

			Bitmap bitmap = service.downloadBitmap(site.address() + "/media/img.jpg", null);
			assertEquals(6, bitmap.getWidth());
			File[] stored = images.listFiles();
			assertEquals(1, stored.length);
			BitmapFactory.Options png = new BitmapFactory.Options();
			// A bounds-only decode reads the type and size without building pixels, enough to
			// prove the file is PNG of the same height.
			png.inJustDecodeBounds = true;
			byte[] bytes = Files.readAllBytes(stored[0].toPath());
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, png);
			assertEquals("image/png", png.outMimeType);
			assertEquals(4, png.outHeight);
		} finally {
			// Stops the server even when an assertion fails, so its port is released.
			site.stop();
		}
	}
}
