/*
 * Tests the bookmark page against bookmarks written straight into the "myfavourite" preferences in
 * the "/////"-joined form, and borrows the preference, looper and network helpers of
 * MainPageActivityTest. Each test stores bookmarks or leaves the store empty, builds the activity,
 * and reads rows from the list's children after idling the main looper. It then clicks their
 * buttons and checks the preferences, toasts, started intents, dialogs and the posts collected by
 * the Facebook class. The search server is started once for the class so that thumbnail fetches
 * can succeed.
 */
package com.dalvolio;

import static com.dalvolio.MainPageActivityTest.assertStored;
import static com.dalvolio.MainPageActivityTest.favourites;
import static com.dalvolio.MainPageActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Facebook;

import java.util.StringJoiner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class BookMarkPageActivityTest {
	@BeforeClass
	public static void startSearchServer() throws Exception {
		SearchServer.start();
	}

	/**
	 * Same form as the thumbnail URLs the search server answers, so ImageLoader can fetch them.
	 */
	private static String thumbnail(String id) {
		return "https://i.ytimg.com/vi/" + id + "/default.jpg";
	}

	/** Stores the bookmarks as MainPageActivity does. */
	private static void store(String... ids) {
		// Four parallel strings with one entry per id at the same index in each; for example,
		// store("a", "b") gives title "title a/////title b" and videoid "a/////b".
		StringJoiner title = new StringJoiner("/////"), desc = new StringJoiner("/////"),
				img = new StringJoiner("/////"), videoid = new StringJoiner("/////");
		for (String id : ids) {
			title.add("title " + id);
			desc.add("desc " + id);
			img.add(thumbnail(id));
			videoid.add(id);
		}
		// commit, unlike apply, writes before it returns, so the activity built next reads these
		// values.
		favourites().edit().putString("title", title.toString()).putString("desc", desc.toString())
				.putString("img", img.toString()).putString("videoid", videoid.toString())
				.putBoolean("first_install", false).putBoolean("no_bookmark_added", false).commit();
	}

	private static BookMarkPageActivity launchWith(String... ids) {
		store(ids);
		return Robolectric.buildActivity(BookMarkPageActivity.class).setup().get();
	}

	private static View row(BookMarkPageActivity activity, int position) {
		// Idling first lets any layout or change posted by a click run before the child is read;
		// getChildAt counts from the first visible row, which is position 0 here because the lists
		// are short.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.listView1)).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsStoredBookmarksAsRows() throws Exception {
		BookMarkPageActivity activity = launchWith("mjvideo0001", "mjvideo0002");
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(activity.findViewById(R.id.no_bookmark_added).isShown());
		assertEquals(2, list.getChildCount());
		View second = row(activity, 1);
		assertEquals("title mjvideo0002", text(second, R.id.title_txt));
		assertEquals("desc mjvideo0002", text(second, R.id.desc_txt));
		ImageView icon = second.findViewById(R.id.video_icon);
		// Waits for ImageLoader's worker to deliver; the tag then shows that the adapter asked for
		// this row's own thumbnail URL.
		until(() -> icon.getDrawable() != null);
		assertEquals(thumbnail("mjvideo0002"), icon.getTag());
	}

	@Test
	public void aLastBookmarkWithAnEmptyDescriptionIsShownAndDeleted() {
		store("a", "b");
		// "desc a/////" has one separator and nothing after it, so the second entry's description
		// is empty, yet the page must still read two entries.
		favourites().edit().putString("desc", "desc a/////").commit();
		BookMarkPageActivity activity = Robolectric.buildActivity(BookMarkPageActivity.class).setup().get();
		assertEquals(2, ((ListView) activity.findViewById(R.id.listView1)).getChildCount());
		assertEquals("title b", text(row(activity, 1), R.id.title_txt));
		assertEquals("", text(row(activity, 1), R.id.desc_txt));
		row(activity, 1).findViewById(R.id.delete_btn).performClick();
		// Deleting the second entry leaves single entries with no separator.
		assertStored("title a", "desc a", thumbnail("a"), "a");
	}

	@Test
	public void withoutBookmarksShowsTheEmptyText() {
		BookMarkPageActivity activity = Robolectric.buildActivity(BookMarkPageActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_bookmark_added).getVisibility());
	}

	@Test
	public void deletingKeepsTheFourListsAligned() {
		// "b" is also the start of the next entry, "b2"; only the deleted entry goes.
		BookMarkPageActivity activity = launchWith("a", "b", "b2");
		ListView list = activity.findViewById(R.id.listView1);

		row(activity, 1).findViewById(R.id.delete_btn).performClick();
		assertEquals(activity.getString(R.string.del_bookmark), ShadowToast.getTextOfLatestToast());
		// After row 1 ("b") is deleted, entries 0 and 2 are joined again in all four strings, and
		// "b2" survives intact.
		assertStored("title a/////title b2", "desc a/////desc b2", thumbnail("a") + "/////" + thumbnail("b2"), "a/////b2");
		assertEquals("title b2", text(row(activity, 1), R.id.title_txt));

		row(activity, 0).findViewById(R.id.delete_btn).performClick();
		assertStored("title b2", "desc b2", thumbnail("b2"), "b2");
		assertEquals(1, list.getCount());
		assertEquals("title b2", text(row(activity, 0), R.id.title_txt));

		row(activity, 0).findViewById(R.id.delete_btn).performClick();
		// Idles so that any work posted by the last delete runs before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// An emptied store keeps the four keys as empty strings rather than removing them.
		assertStored("", "", "", "");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_bookmark_added).getVisibility());
	}

	@Test
	public void rowClickOpensTheVideoOnlyWithNetwork() {
		BookMarkPageActivity activity = launchWith("a", "b");
		ListView list = activity.findViewById(R.id.listView1);
		// Position and id are both 1, the second row.
		list.performItemClick(row(activity, 1), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.youtube:b", intent.getDataString());
		assertEquals("b", intent.getStringExtra("VIDEO_ID"));

		MainPageActivityTest.disconnect();
		list.performItemClick(row(activity, 1), 1, 1);
		assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumed the first intent above, so null here means the offline
		// click started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void opensAndSharesOnAWifiOnlyDevice() {
		// With no mobile network info at all, opening and sharing must still go through on Wi-Fi
		// alone.
		MainPageActivityTest.wifiOnly();
		BookMarkPageActivity activity = launchWith("a");
		((ListView) activity.findViewById(R.id.listView1)).performItemClick(row(activity, 0), 0, 0);
		assertEquals("vnd.youtube:a", shadowOf(activity).getNextStartedActivity().getDataString());
		row(activity, 0).findViewById(R.id.share_to_facebook_btn).performClick();
		// Sharing first shows a confirm dialog; nothing is posted until its ok button is pressed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sharingPostsTheRowAfterConfirmOnlyWithNetwork() {
		// posts is static and shared by every test in the JVM, so it is emptied before counting.
		Facebook.posts.clear();
		BookMarkPageActivity activity = launchWith("a", "b");
		View share = row(activity, 1).findViewById(R.id.share_to_facebook_btn);

		share.performClick();
		Dialog cancelled = ShadowDialog.getLatestDialog();
		assertTrue(cancelled.isShowing());
		cancelled.findViewById(R.id.cancel_btn).performClick();
		assertFalse(cancelled.isShowing());
		// Cancel closes the dialog and posts nothing.
		assertTrue(Facebook.posts.isEmpty());

		share.performClick();
		Dialog confirmed = ShadowDialog.getLatestDialog();
		confirmed.findViewById(R.id.ok_btn).performClick();
		assertFalse(confirmed.isShowing());
		// The Facebook class completes its listener at once, so the post and its success toast
		// exist as soon as ok is clicked.
		assertEquals(1, Facebook.posts.size());
		assertEquals("feed", Facebook.posts.get(0).action);
		Bundle post = Facebook.posts.get(0).params;
		// The post takes the second entry of each stored list; link is built from videoid, picture
		// is the stored img, and caption is fixed.
		assertEquals("http://www.youtube.com/watch?v=b", post.getString("link"));
		assertEquals(thumbnail("b"), post.getString("picture"));
		assertEquals("title b", post.getString("name"));
		assertEquals("Michael Jackson MV", post.getString("caption"));
		assertEquals("desc b", post.getString("description"));
		assertEquals(activity.getString(R.string.post_on_fb), ShadowToast.getTextOfLatestToast());

		MainPageActivityTest.disconnect();
		share.performClick();
		assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// Offline, the share click only shows a toast; no new dialog is made, so the latest dialog
		// is still the confirmed one.
		assertSame(confirmed, ShadowDialog.getLatestDialog());
	}

	@Test
	public void postWithoutPostIdReportsFailure() {
		BookMarkPageActivity activity = launchWith("a");
		// onComplete is called directly with a Bundle that lacks post_id, the key the Facebook
		// class adds on success.
		activity.new PostDialogListener().onComplete(new Bundle());
		assertEquals(activity.getString(R.string.post_on_fb_fail), ShadowToast.getTextOfLatestToast());
	}
}
