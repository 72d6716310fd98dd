/*
 * The single test looks up the launcher activity through the package manager instead of naming it,
 * then builds it through its whole lifecycle. It advances the paused main looper in 100 ms steps
 * until shown reports the first page with its thumbnails, or until 30 s pass. It then builds each
 * adapter row afresh to print its texts and bookmark state, and draws the decor view into an ARGB
 * bitmap saved as PNG. The search server must be running before the activity is built, since the
 * first page comes from it.
 */
package com.dalvolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.SearchServer;

/**
 * Starts the app as Android would, under Robolectric, against the search stand-in: the manifest's
 * launcher activity, the main looper run until the first page shows. Prints each row the list
 * shows and writes the window to target/main.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		SearchServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, postCreate, resume and visible, so the
		// window is attached and the list can lay out its children.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ListView list = activity.findViewById(R.id.listView1);
		long end = System.currentTimeMillis() + 30000;
		// A timeout ends the loop without failing, so a slow page is still printed and drawn,
		// possibly without thumbnails.
		while (!shown(list) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Drawables inflated from one resource share their ConstantState, so comparing states
		// tells whether a background came from add_pressed.
		Object bookmarked = activity.getDrawable(R.drawable.add_pressed).getConstantState();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.title_txt)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.desc_txt)).getText() + " | "
					+ (row.findViewById(R.id.bookmark_btn).getBackground().getConstantState() == bookmarked
							? "bookmarked" : "not bookmarked"));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println(list.getCount() + " rows; the window is in target/main.png");
	}

	/** Whether the first page shows, with the thumbnails of its visible rows from ImageLoader. */
	private static boolean shown(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((ImageView) list.getChildAt(i).findViewById(R.id.video_icon)).getDrawable() == null) {
				return false;
			}
		}
		// With no children the loop above passes without checking anything, so this keeps an empty
		// list from counting as shown.
		return list.getChildCount() > 0;
	}
}
