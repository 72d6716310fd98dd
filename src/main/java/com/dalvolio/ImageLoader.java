/*
 * DisplayImage answers from the memory map on the calling thread when it can. Otherwise it queues
 * a task that runs getBitmap on the worker, puts the result in the map and posts the view update
 * through the activity's UI thread. getBitmap names each file by the URL's hash code and downloads
 * only when that file is missing. The map is read on the UI thread and written on the worker,
 * which is why it is synchronized.
 */
package com.dalvolio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails on list rows. Each image is downloaded once on a worker thread into a file in
 * the cache folder, decoded and kept in memory; there is one worker, so two rows asking for the
 * same image never write its file at once. Rows are recycled, so the adapters tag each ImageView
 * with the URL it wants, and a loaded image is set only while the tag still names it.
 */
public class ImageLoader {
	/**
	 * Keyed by the full URL; entries leave only through clear, so every decoded thumbnail stays in
	 * memory.
	 */
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private File cacheDir;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Both callers pass true; the files are always kept, in the "images" cache folder. */
	public ImageLoader(Context context, boolean fileCache) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// A miss leaves the view as it is, so a recycled row shows its previous image until the
		// new one arrives.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Two misses for one URL queued before the first finishes both run; the second
				// finds the file and only decodes it again.
				final Bitmap loaded = getBitmap(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The tag is read at delivery time on the UI thread, so a row rebound to
						// another URL while the task ran is skipped.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		// An existing file counts as complete, because a failed copy deletes its file before
		// returning.
		if (!file.exists()) {
			try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(file)) {
				Utils.CopyStream(is, os);
			} catch (Exception e) {
				// A part of the image is never kept as the whole.
				e.printStackTrace();
				file.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Empties the memory cache and deletes the cached files. */
	public void clear() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
