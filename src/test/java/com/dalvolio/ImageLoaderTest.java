/*
 * Checks ImageLoader with two views asking for one URL. The first is tagged with another URL, as a
 * recycled row would be, and must stay empty. The second is tagged with the URL and must receive
 * the decoded 120-pixel-wide image from the search server. The test then checks that a single file
 * was written to the images cache folder and that clear deletes it.
 */
package com.dalvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ImageView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@BeforeClass
	public static void startSearchServer() throws Exception {
		SearchServer.start();
	}

	@Test
	public void imageGoesOnlyToTheViewStillTaggedWithItsUrlAndClearEmptiesTheCache() throws Exception {
		String url = "https://i.ytimg.com/vi/mjvideo0001/default.jpg";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageLoader loader = new ImageLoader(activity, true);
		ImageView recycled = new ImageView(activity);
		ImageView current = new ImageView(activity);
		recycled.setTag("https://i.ytimg.com/vi/mjvideo0002/default.jpg");
		loader.DisplayImage(url, activity, recycled);
		current.setTag(url);
		loader.DisplayImage(url, activity, current);
		MainPageActivityTest.until(() -> current.getDrawable() != null);
		assertEquals(120, current.getDrawable().getIntrinsicWidth());
		assertNull(recycled.getDrawable());

		File cache = new File(activity.getCacheDir(), "images");
		// Both requests used one URL, so they share one file.
		assertEquals(1, cache.list().length);
		loader.clear();
		assertArrayEquals(new String[0], cache.list());
	}
}
