package com.dalvolio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
	@Test
	public void launchesWithItsOwnLayout() {
		MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.listView1) instanceof ListView);
		assertTrue(activity.findViewById(R.id.bookmark_page_btn) instanceof ImageView);
		assertNotNull(((ImageView) activity.findViewById(R.id.bookmark_page_btn)).getDrawable());
	}
}
