/*
 * Shows the user's bookmarked videos, read from the "myfavourite" preferences, where each field
 * (title, description, image, video id) is stored as one string with entries joined by "/////".
 * onCreate splits those strings into four parallel arrays, and the inner ImageAdapter reads them
 * by row position. Deleting a row rebuilds and saves all four strings, splits them again, and
 * messages ListHandler, which switches between the list and the empty-state text. Tapping a row
 * opens the video through a YouTube intent. The share button asks for confirmation, then
 * setFacebook posts the row's fields; both actions first require a connected mobile or Wi-Fi
 * network.
 */
package com.dalvolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AsyncFacebookRunner;
import com.facebook.BaseDialogListener;
import com.facebook.DialogError;
import com.facebook.Facebook;
import com.facebook.FacebookError;
import com.facebook.SessionEvents.AuthListener;
import com.facebook.SessionEvents.LogoutListener;
import com.facebook.SessionStore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;

public class BookMarkPageActivity extends Activity implements OnClickListener {
    private ListView listview1;
    ImageAdapter ia;
    private ImageLoader imgLoader;
    /**
     * Read and set only by onScroll's end-of-list guard; only onCreate resets it to false.
     */
    private Boolean isLoading = false;
    private Boolean isEnd = false;
    /**
     * Scratch copies of one row's fields: getView overwrites them for every row it binds, and
     * setFacebook reads them when it builds the post.
     */
    private String name = "";
    private String img = "";
    private String desc = "";
    private String videoid = "";
    private ProgressDialog pd;
    private Boolean last_item = false;
    private AlertDialog confirmdialog = null;
    private Builder builder = null;
    LayoutInflater inflater = null;
    View popview = null;
    private Intent intent = new Intent();
    /**
     * The joined strings exactly as stored; every delete rewrites them and saves them back before
     * the arrays below are split again from them.
     */
    private String itemName = "";
    private String itemDesc = "";
    private String itemImg = "";
    private String itemvideoid = "";
    /**
     * True means the empty-state text is shown instead of the list; ListHandler also forces it
     * true whenever itemvideoid is empty.
     */
    private boolean no_bookmark_added = true;
    private TextView no_bookmark_added_txt;
    private String share_itemname = "";
    private String share_itemdesc = "";
    private String share_itemimg = "";
    private String share_itemlink = "";
    private ProgressBar pb;
    /**
     * Parallel arrays: the same index in each array describes the same bookmark, so all four must
     * be split from strings with the same number of entries.
     */
    String names[];
    String descs[];
    String imgs[];
    String videoids[];
    /**
     * Created during field setup on the main thread, so its messages run there and can change view
     * visibility.
     */
    private Handler ListHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // An empty id string shows the empty state even when the stored flag says bookmarks exist.
	    if (TextUtils.isEmpty(itemvideoid)) {
		no_bookmark_added = true;
	    }
	    if (no_bookmark_added) {
		Log.i("", "no_bookmark_added:" + no_bookmark_added);
		listview1.setVisibility(View.GONE);
		no_bookmark_added_txt.setVisibility(View.VISIBLE);
	    } else {
		listview1.setVisibility(View.VISIBLE);
		no_bookmark_added_txt.setVisibility(View.GONE);
	    }
	    // ia always exists here: onCreate assigns it before sending the first message.
	    ia.notifyDataSetChanged();
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.bookmarkpage);
	findview();
	setlistener();
	connmanager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	imgLoader = new ImageLoader(this, true);
	ia = new ImageAdapter(this);
	inflater = LayoutInflater.from(this);
	Log.i("", "no_bookmark_added:" + no_bookmark_added);
	toast = Toast.makeText(BookMarkPageActivity.this,
		getResources().getString(R.string.no_network), Toast.LENGTH_SHORT);

	SharedPreferences settings = getSharedPreferences("myfavourite", Context.MODE_PRIVATE);
	Editor editor = settings.edit();
	// 取出資料
	no_bookmark_added = settings.getBoolean("no_bookmark_added", true);
	itemName = settings.getString("title", "");
	itemDesc = settings.getString("desc", "");
	itemImg = settings.getString("img", "");
	itemvideoid = settings.getString("videoid", "");
	// Bookmark entries are stored as one string per field, joined by "/////". The -1 keeps
	// trailing empty entries, such as a last video's empty description, so the arrays stay aligned.
	names = itemName.split("/////", -1);
	descs = itemDesc.split("/////", -1);
	imgs = itemImg.split("/////", -1);
	videoids = itemvideoid.split("/////", -1);
	Log.i("", "log length:" + videoids.length);
	for (int i = 0; i < names.length; i++) {
	    Log.i("", "log length::::" + names[i]);
	}
	if (no_bookmark_added) {
	    Log.i("", "no_bookmark_added:" + no_bookmark_added);
	    listview1.setVisibility(View.GONE);
	    no_bookmark_added_txt.setVisibility(View.VISIBLE);
	}

	if (!itemName.contains("/////")) {
	    itemName = itemName.replace("/////", "");
	    itemDesc = itemDesc.replace("/////", "");
	    itemImg = itemImg.replace("/////", "");
	    itemvideoid = itemvideoid.replace("/////", "");
	    editor.putString("title", itemName);
	    editor.putString("desc", itemDesc);
	    editor.putString("img", itemImg);
	    editor.putString("videoid", itemvideoid);
	    editor.commit();
	    Log.i("", "log length:1" + videoids.length + "itemName:" + itemName);
	}

	isLoading = false;
	// The message is handled after onCreate returns, which is when visibility is fixed from the
	// current itemvideoid.
	ListHandler.sendMessage(new Message());
	ListHandler.postDelayed(null, 1000);
	// onCreate already runs on the UI thread, so this action runs at once, before ListHandler's
	// message.
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		// An empty string splits into [""], so without this check an empty store would show one
		// blank row.
		if (itemvideoid.length() > 0) {
		    ia = new ImageAdapter(BookMarkPageActivity.this);
		    listview1.setAdapter(ia);
		    listview1.setOnItemClickListener(ia);
		    listview1.setOnScrollListener(ia);
		}
	    }
	});

    }

    private void findview() {
	listview1 = (ListView) findViewById(R.id.listView1);
	no_bookmark_added_txt = (TextView) findViewById(R.id.no_bookmark_added);
	// Ad
	LinearLayout layout = (LinearLayout) this.findViewById(R.id.AdLayout);
	layout.setOrientation(LinearLayout.VERTICAL);
	AdView mAdView = new AdView(this);
	mAdView.setAdSize(AdSize.SMART_BANNER);
	mAdView.setAdUnitId(getString(R.string.ad_unit_id));

	AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	layout.addView(mAdView);
	mAdView.loadAd(adRequestBuilder.build());
    }

    private void setlistener() {
    }

    /**
     * Row holder kept in each row's tag, so a recycled row reuses its found views instead of
     * calling findViewById again.
     */
    static class ViewClass {
	TextView title_txt;
	TextView bookmark_btn;
	TextView delete_btn;
	TextView share_to_facebook_btn;
	TextView desc_txt;
	ImageView img_view;

    }

    public class ImageAdapter extends BaseAdapter implements OnItemClickListener, OnScrollListener {
	private Context mContext;

	public ImageAdapter(Context c) {
	    mContext = c;
	}

	/**
	 * The row count comes from videoids alone, so names, descs and imgs must be at least as long
	 * or getView will index past their ends.
	 */
	public int getCount() {
	    Log.i("", "videoids:" + videoids.length);
	    return videoids.length;
	}

	public Object getItem(int position) {
	    return position;
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    final ViewClass view;
	    // A new row is inflated only when the list has no recycled view to pass in.
	    if (convertView == null) {
		convertView = LayoutInflater.from(mContext).inflate(R.layout.bookmarkitem, null);
		view = new ViewClass();
		view.title_txt = (TextView) convertView.findViewById(R.id.title_txt);
		view.desc_txt = (TextView) convertView.findViewById(R.id.desc_txt);
		view.img_view = (ImageView) convertView.findViewById(R.id.video_icon);
		view.delete_btn = (TextView) convertView.findViewById(R.id.delete_btn);
		view.share_to_facebook_btn = (TextView) convertView.findViewById(R.id.share_to_facebook_btn);
		convertView.setTag(view);
		no_bookmark_added_txt.setVisibility(View.INVISIBLE);
	    } else {
		view = (ViewClass) convertView.getTag();
	    }

	    // These shared fields end up holding the last row drawn, not the row the user taps; the
	    // share OK button therefore sets them again for its own position.
	    name = names[position];
	    desc = descs[position];
	    img = imgs[position];
	    videoid = videoids[position];
	    Log.i("", "ids: name:" + name);
	    view.title_txt.setText(name);
	    view.desc_txt.setText(desc);
	    view.img_view.setTag(img);
	    imgLoader.DisplayImage(img, BookMarkPageActivity.this, view.img_view);
	    // The listener is replaced on every bind, so a recycled row's button acts on the position
	    // it now shows.
	    view.delete_btn.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    SharedPreferences settings = getSharedPreferences("myfavourite", Context.MODE_PRIVATE);
		    Editor editor = settings.edit();
		    Log.i("", "itemvideoid.length():" + videoids.length);
		    // Deletion drops the entry at this position from each stored string, so text that
		    // also stands in another entry stays there.
		    if (itemvideoid.contains(videoids[position])) {
			// Removing the only bookmark empties all four keys. After the re-split below, each
			// array is [""], and ListHandler hides the list because itemvideoid is empty.
			if (videoids.length == 1) {
			    itemvideoid = itemvideoid.replace(videoids[position], "");
			    itemName = itemName.replace(names[position], "");
			    itemDesc = itemDesc.replace(descs[position], "");
			    itemImg = itemImg.replace(imgs[position], "");
			    listview1.setVisibility(View.GONE);
			    editor.putString("videoid", "");
			    editor.putString("title", "");
			    editor.putString("desc", "");
			    editor.putString("img", "");
			    editor.commit();
			    no_bookmark_added_txt.setVisibility(View.VISIBLE);
			} else {
			    // The first entry and any later one go the same way. Deleting "a" from
			    // "a/////b/////c" leaves "b/////c"; deleting "b" leaves "a/////c".
			    itemvideoid = without(videoids, position);
			    itemName = without(names, position);
			    itemDesc = without(descs, position);
			    itemImg = without(imgs, position);
			    editor.putString("videoid", itemvideoid);
			    editor.putString("title", itemName);
			    editor.putString("desc", itemDesc);
			    editor.putString("img", itemImg);
			    editor.commit();
			}
			Toast.makeText(mContext, getResources().getString(R.string.del_bookmark), Toast.LENGTH_SHORT)
				.show();
			// Splitting again keeps the arrays aligned with the strings just saved, so getCount
			// and the positions match what is stored.
			names = itemName.split("/////", -1);
			descs = itemDesc.split("/////", -1);
			imgs = itemImg.split("/////", -1);
			videoids = itemvideoid.split("/////", -1);
			ImageAdapter.this.notifyDataSetChanged();
		    }
		    Log.i("", "itemvideoid:" + itemvideoid);
		    // Sent even when no entry matched, so visibility is always recomputed after a delete
		    // tap.
		    ListHandler.sendMessage(new Message());
		}
	    });
	    view.share_to_facebook_btn.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    connmanager.getActiveNetworkInfo();
		    // Either a connected mobile network or a connected Wi-Fi network passes; otherwise the
		    // no-network toast shown in the else branch appears.
		    if (State.CONNECTED == Utils.getState(connmanager, ConnectivityManager.TYPE_MOBILE)
			    || State.CONNECTED == Utils.getState(connmanager, ConnectivityManager.TYPE_WIFI)) {

			Log.i("", "videoid::::::::::::" + names[position]);
			// Each tap inflates a new confirmation view and dialog; confirmdialog then refers to
			// the latest one, which both buttons dismiss.
			popview = inflater.inflate(R.layout.exitdialog, null);
			builder = new Builder(BookMarkPageActivity.this);
			TextView view1 = (TextView) popview.findViewById(R.id.txt);
			ImageView ok_btn = (ImageView) popview.findViewById(R.id.ok_btn);
			ImageView cancel_btn = (ImageView) popview.findViewById(R.id.cancel_btn);
			ok_btn.setOnClickListener(new OnClickListener() {

			    @Override
			    public void onClick(View v) {
				// Copies this row's fields into the shared fields right before setFacebook reads
				// them, because scrolling may have overwritten them since the row was bound.
				name = names[position];
				desc = descs[position];
				img = imgs[position];
				videoid = videoids[position];
				setFacebook();
				confirmdialog.dismiss();
			    }
			});
			cancel_btn.setOnClickListener(new OnClickListener() {

			    @Override
			    public void onClick(View v) {
				confirmdialog.dismiss();
			    }
			});
			confirmdialog = builder.create();
			confirmdialog.show();

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The custom layout replaces the dialog's content after show(), wrapped to its content
			// size.
			confirmdialog.setContentView(popview, params);

		    } else {
			toast.show();
		    }
		}
	    });
	    return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	    Log.i("", "ben click one click result");
	    connmanager.getActiveNetworkInfo();
	    if (State.CONNECTED == Utils.getState(connmanager, ConnectivityManager.TYPE_MOBILE)
		    || State.CONNECTED == Utils.getState(connmanager, ConnectivityManager.TYPE_WIFI)) {

		// The id is passed both in the vnd.youtube URI and as a VIDEO_ID extra.
		videoid = videoids[position];
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoid));
		intent.putExtra("VIDEO_ID", videoid);
		startActivity(intent);
	    } else {
		toast.show();
	    }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
		final int totalItemCount) {
	    Log.i("", "111:" + "firstVisibleItem:" + firstVisibleItem + " visibleItemCount:"
		    + visibleItemCount + " totalItemCount:" + totalItemCount);
	    // next equals totalItemCount when the last row is on screen, for example first 5 + visible
	    // 3 = total 8.
	    int next = firstVisibleItem + visibleItemCount;
	    if (next == totalItemCount) {
		if (!last_item) {
		    if (isLoading || isEnd) {
			return;
		    }
		    Log.i("", "==::" + next + " == " + totalItemCount);
		    // After the first time the end is reached, the guard above returns early on every
		    // later scroll, because nothing here sets isLoading back to false.
		    isLoading = true;
		} else {
		    if (last_item) {
			return;
		    }
		}
	    }
	}
    }

    /** The entries joined by "/////", without the one at position. */
    private static String without(String[] entries, int position) {
	// Arrays.asList gives a fixed-size list whose remove throws UnsupportedOperationException, so
	// the entries are copied into an ArrayList first.
	ArrayList<String> kept = new ArrayList<String>(Arrays.asList(entries));
	// Removes by index, not by value, so an identical entry elsewhere is kept; a position outside
	// the array throws IndexOutOfBoundsException.
	kept.remove(position);
	return TextUtils.join("/////", kept);
    }

    public class PostDialogListener extends BaseDialogListener {
	public void onComplete(Bundle values) {
	    final String postId = values.getString("post_id");
	    // A post_id in the result leads to the success toast; when it is absent, the failure toast
	    // is shown.
	    if (postId != null) {
		Toast.makeText(BookMarkPageActivity.this, getResources().getString(R.string.post_on_fb), Toast.LENGTH_SHORT)
			.show();
	    } else {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_on_fb_fail),
			Toast.LENGTH_SHORT).show();
	    }
	}
    }

    public void onFacebookError(FacebookError e) {
    }

    public void onError(DialogError e) {
    }

    public void onCancel() {
    }

    public class SampleAuthListener implements AuthListener {

	public void onAuthSucceed() {
	    Log.v("fb log", "You have logged in! ");
	    // Saves the logged-in session through SessionStore; logout clears it again.
	    SessionStore.save(mFacebook, BookMarkPageActivity.this);
	}

	public void onAuthFail(String error) {
	    Log.v("fb log", "Login Failed: " + error);
	}
    }

    public class SampleLogoutListener implements LogoutListener {
	public void onLogoutBegin() {
	    Log.v("fb log", "Logging out....");
	}

	public void onLogoutFinish() {
	    Log.v("fb log", "You have logged out! ");
	    SessionStore.clear(BookMarkPageActivity.this);
	}
    }

    ConnectivityManager connmanager;
    Toast toast;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

    public void setFacebook() {

	// A new client is made for each share, so mFacebook is set only once a share has been
	// confirmed.
	mFacebook = new Facebook("FACEBOOK_APP_ID");
	Bundle params = new Bundle();
	// The posted link is the YouTube watch URL for the chosen id, and the picture, name and
	// description come from the row's fields.
	params.putString("link", "http://www.youtube.com/watch?v=" + videoid);
	params.putString("picture", img);
	params.putString("name", name);
	params.putString("caption", "Michael Jackson MV");
	params.putString("description", desc);
	mFacebook.dialog(BookMarkPageActivity.this, "feed", params, new PostDialogListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Hands the activity result to the Facebook client so it can complete an authorization it
	// started.
	mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    event.getRepeatCount();
	}
	return super.onKeyDown(keyCode, event);
    }

    public void onDestroy() {
	// Clears the image loader's cached images before the activity is torn down.
	imgLoader.clear();
	intent = null;
	System.gc();
	super.onDestroy();
    }
}
