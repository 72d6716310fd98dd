/*
 * Drives MainPageActivity against the local search server, which returns results 25 at a time. It
 * also holds the helpers that BookMarkPageActivityTest imports: until, the two network setups,
 * favourites and assertStored. The search and the thumbnails arrive on worker threads while
 * Robolectric keeps the main looper paused, so tests wait with until, which alternates looper
 * steps with short sleeps so that posted results get run. Network state is changed through the
 * ConnectivityManager shadow, before the activity is built or in the middle of a test, and
 * bookmarks are read back from the four "/////"-joined preference strings.
 */
package com.dalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
	@BeforeClass
	public static void startSearchServer() throws Exception {
		SearchServer.start();
	}

	/** Runs the main looper until done holds, failing after 20 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// The deadline is checked before each step, so a condition that is already true returns at
		// once, and one that never holds fails with "timed out" after about 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the looper's clock by 50 ms and runs whatever falls due, delayed posts
			// included; the sleep gives worker threads real time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	static void disconnect() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are set to DISCONNECTED, so neither mobile nor Wi-Fi reports a connection.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Each network is reported as available but not connected.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** A device without a mobile radio: no mobile network info at all, Wi-Fi connected. */
	static void wifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static SharedPreferences favourites() {
		// The same preferences file and mode the app keeps bookmarks in; Robolectric gives each
		// test a fresh application, so it starts empty.
		return RuntimeEnvironment.getApplication().getSharedPreferences("myfavourite", Context.MODE_PRIVATE);
	}

	/** Checks the four "/////"-joined bookmark strings. */
	static void assertStored(String title, String desc, String img, String videoid) {
		SharedPreferences stored = favourites();
		// The null default makes a missing key fail against "", so an emptied list must be stored
		// as an empty string.
		assertEquals(title, stored.getString("title", null));
		assertEquals(desc, stored.getString("desc", null));
		assertEquals(img, stored.getString("img", null));
		assertEquals(videoid, stored.getString("videoid", null));
	}

	static int background(View view) {
		// Gives the resource id the background drawable was inflated from, so tests can tell add
		// from add_pressed.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Launches the app and waits for the first page of 25 rows. */
	private static MainPageActivity firstPage() throws InterruptedException {
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView1);
		// Waits for a full adapter and for laid-out children, since rows appear only after the
		// list's layout pass runs on the looper.
		until(() -> list.getCount() == 25 && list.getChildCount() > 0);
		return activity;
	}

	/** Scrolls to the last row until all 52 matching videos show: pages of 25, 25 and 2. */
	private static void scrollToTheEnd(ListView list) throws InterruptedException {
		until(() -> {
			// The last row is reselected on every step because each new page moves the end; from
			// 25 rows it takes two more pages, to 50 and then to 52.
			list.setSelection(list.getCount() - 1);
			return list.getCount() == 52;
		});
	}

	private static View row(MainPageActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listView1);
		// getView with no convertView builds a row for any position, including ones not on screen,
		// such as row 12 below.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void firstPageShowsTheSearchResults() throws Exception {
		MainPageActivity activity = firstPage();
		assertNotNull(((ImageView) activity.findViewById(R.id.bookmark_page_btn)).getDrawable());
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(View.VISIBLE, list.getVisibility());
		View first = list.getChildAt(0);
		assertEquals("Michael Jackson - Thriller (MV)", ((TextView) first.findViewById(R.id.title_txt)).getText());
		assertEquals("Music video for Thriller, 1983.", ((TextView) first.findViewById(R.id.desc_txt)).getText());
		// R.drawable.add is the background of a row that is not bookmarked; the preferences start
		// empty.
		assertEquals(R.drawable.add, background(first.findViewById(R.id.bookmark_btn)));
		ImageView thumbnail = first.findViewById(R.id.video_icon);
		until(() -> thumbnail.getDrawable() != null);
		assertEquals("https://i.ytimg.com/vi/mjvideo0001/default.jpg", thumbnail.getTag());
	}

	@Test
	public void withoutNetworkNothingIsFetched() throws Exception {
		disconnect();
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// Two seconds of looper time let anything posted during start run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// items_name is read directly, so the data the activity fetched is seen even without the
		// adapter.
		assertEquals(0, activity.items_name.size());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getCount());
	}

	@Test
	public void startsAndPagesOnAWifiOnlyDevice() throws Exception {
		wifiOnly();
		// firstPage's wait is the whole check: the first page must arrive with only Wi-Fi.
		firstPage();
	}

	@Test
	public void scrollingToTheLastRowLoadsTheNextPages() throws Exception {
		MainPageActivity activity = firstPage();
		ListView list = activity.findViewById(R.id.listView1);
		// Selecting row 24, the last row of the first page, starts loading the next page.
		list.setSelection(24);
		// runOneTask steps the looper one task at a time until isLoading turns true, so the fetch
		// is known to have begun.
		while (!activity.isLoading) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Waits up to about 20 s of real time for the worker to fill items_name, without running
		// the looper, so nothing the worker posted has run yet.
		for (int i = 0; activity.items_name.size() < 52 && i < 4000; i++) {
			Thread.sleep(5);
		}
		Thread.sleep(100);
		// The last page has arrived on the worker thread; the count that the list reads changes
		// only on the UI thread, with the list's notification.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		scrollToTheEnd(list);
		// A set of the ids reaches 52 only if no page repeated or overlapped another.
		assertEquals(52, new HashSet<String>(activity.items_videoId).size());
	}

	@Test
	public void aFailedFetchIsReportedAndTheNextScrollRetries() throws Exception {
		MainPageActivity activity = firstPage();
		ListView list = activity.findViewById(R.id.listView1);
		// With the server stopped, the next fetch fails; the finally restarts the server so that
		// later steps and tests still have one.
		SearchServer.stop();
		try {
			list.setSelection(24);
			until(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
		} finally {
			SearchServer.start();
		}
		// Reaching all 52 rows after the restart shows that the failed page was fetched again and
		// not skipped.
		scrollToTheEnd(list);
	}

	@Test
	public void rowClickOpensTheVideo() throws Exception {
		MainPageActivity activity = firstPage();
		ListView list = activity.findViewById(R.id.listView1);
		// Rows open as videos, so the search asks for videos alone.
		assertFalse(activity.items_videoId.contains("PLmjmusicvideos"));
		// getChildAt(1) is the second row, since the first page starts at position 0.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.youtube:mjvideo0002", intent.getDataString());
		assertEquals("mjvideo0002", intent.getStringExtra("VIDEO_ID"));
	}

	@Test
	public void bookmarkButtonStoresTheRowOnce() throws Exception {
		MainPageActivity activity = firstPage();
		View button = ((ListView) activity.findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.bookmark_btn);
		button.performClick();
		assertEquals(activity.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.add_pressed, background(button));
		assertStored("Michael Jackson - Thriller (MV)", "Music video for Thriller, 1983.",
				"https://i.ytimg.com/vi/mjvideo0001/default.jpg", "mjvideo0001");

		// A second click on the same row shows already_added_txt and leaves the store unchanged.
		button.performClick();
		assertEquals(activity.getString(R.string.already_added_txt), ShadowToast.getTextOfLatestToast());
		assertStored("Michael Jackson - Thriller (MV)", "Music video for Thriller, 1983.",
				"https://i.ytimg.com/vi/mjvideo0001/default.jpg", "mjvideo0001");
	}

	@Test
	public void laterBookmarksAreAppended() throws Exception {
		// as left after the last bookmark was deleted: the first one is then written plain again
		favourites().edit().putBoolean("first_install", false).putString("videoid", "").commit();
		MainPageActivity activity = firstPage();
		row(activity, 1).findViewById(R.id.bookmark_btn).performClick();
		row(activity, 12).findViewById(R.id.bookmark_btn).performClick();
		// Rows 1 and 12 hold mjvideo0002 and mjvideo0013; the first is written with no separator
		// and the second is appended after "/////".
		assertStored("Michael Jackson - Billie Jean (MV)/////Michael Jackson - They Don't Care About Us (MV)",
				"Music video for Billie Jean, 1983./////Music video for They Don't Care About Us, 1996.",
				"https://i.ytimg.com/vi/mjvideo0002/default.jpg/////https://i.ytimg.com/vi/mjvideo0013/default.jpg",
				"mjvideo0002/////mjvideo0013");
	}

	@Test
	public void bookmarkIconMatchesWholeStoredIdsOnly() throws Exception {
		// "xmjvideo0001" contains "mjvideo0001", so row 0 stays unbookmarked only if ids are
		// matched whole; row 1's id is stored exactly.
		favourites().edit().putString("videoid", "xmjvideo0001/////mjvideo0002").putBoolean("first_install", false).commit();
		MainPageActivity activity = firstPage();
		assertEquals(R.drawable.add, background(row(activity, 0).findViewById(R.id.bookmark_btn)));
		assertEquals(R.drawable.add_pressed, background(row(activity, 1).findViewById(R.id.bookmark_btn)));
	}

	@Test
	public void bookmarkPageButtonOpensTheBookmarks() throws Exception {
		// No wait for the first page: the button must work without waiting for any search result.
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		activity.findViewById(R.id.bookmark_page_btn).performClick();
		assertEquals(BookMarkPageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
