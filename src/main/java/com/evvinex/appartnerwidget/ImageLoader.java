package com.evvinex.appartnerwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs: from a memory cache, else loaded off the UI thread through a file
 * cache in the cache dir.
 */
public class ImageLoader {

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The URL each view should show last, so a reused view gets no stale image. */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context, int sdkVersion) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/** Shows url in imageView, or url2 when url can't be loaded. isBig keeps more pixels. */
	public void DisplayImage(final String url, final String url2, final ImageView imageView, Context context, final boolean isBig) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// no other URL's picture while this one loads
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			public void run() {
				String shown = url;
				Bitmap b = getBitmap(url, isBig);
				if (b == null && url2 != null) {
					shown = url2;
					b = getBitmap(url2, isBig);
				}
				if (b == null) {
					return;
				}
				memoryCache.put(shown, b);
				final Bitmap result = b;
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, boolean isBig) {
		if (url == null || "".equals(url)) {
			return null;
		}
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!f.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				conn.disconnect();
			}
			return decodeFile(f, isBig ? 600 : 150);
		} catch (Exception e) {
			f.delete();
			return null;
		}
	}

	/** Decodes the file scaled down by powers of two to about the required size. */
	private Bitmap decodeFile(File f, int requiredSize) throws Exception {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(f);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		int scale = 1;
		while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		in = new FileInputStream(f);
		Bitmap b = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return b;
	}

	public void clearCache() {
		memoryCache.clear();
	}
}
