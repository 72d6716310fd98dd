/*
 * Shows a list of YouTube search results for a query taken from string resources, loaded page by
 * page on worker threads, with an ad banner above it. getjson builds the search URL from the last
 * pageToken and appends each result's title, description, thumbnail URL and id to four parallel
 * lists. It then sets itemCount and messages ListHandler, which on the UI thread copies itemCount
 * into shownCount and refreshes ImageAdapter. ImageAdapter is the list's adapter, row-click
 * listener and scroll listener: reaching the bottom starts the next fetch, a row click opens the
 * video, and each row's button stores a bookmark in the "myfavourite" preferences.
 */
package com.dalvolio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AsyncFacebookRunner;
import com.facebook.Facebook;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements View.OnClickListener {
	private ImageView bookmark_page_btn;
	private jsonhandler jsonclass;
	private JSONObject jo;
	ConnectivityManager connmanager;
	/**
	 * The four lists are parallel: getjson appends to all of them in one loop step, so index i in
	 * each belongs to the same search result, and the adapter reads all four at the same position.
	 */
	public ArrayList<String> items_name;
	public ArrayList<String> items_desc;
	public ArrayList<String> items_img;
	public ArrayList<String> items_videoId;
	private String name;
	private String desc;
	private String img;
	private String total_result = "0";
	// The search's nextPageToken from the last page fetched; empty before the first.
	private String pageToken = "";
	private int item;
	/**
	 * Number of results in the most recently fetched page, used to compute itemCount and to detect
	 * that the first page has arrived.
	 */
	private int entry;
	// check if it's last entry
	private Boolean last_item = false;
	LayoutInflater inflater = null;
	View popview = null;
	/**
	 * Written by getjson on its worker thread; the adapter never reads it directly, only through
	 * shownCount.
	 */
	private int itemCount;
	// itemCount as the list last saw it, taken on the UI thread with each notification.
	private int shownCount;
	int name_count;
	int desc_count;
	int img_count;
	private ListView listview1;
	ImageAdapter ia;
	Toast toast, toast_first_load;
	NetworkInfo.State mobileState;
	NetworkInfo.State wifiState;
	private ProgressBar progressbar1;
	private boolean firstSavePreference = true;
	private boolean first_install = true;
	/**
	 * True until the first scroll-triggered load; while true, onScroll shows no "Loading..." toast
	 * and getjson leaves itemCount unchanged.
	 */
	private Boolean first_load = true;
	private String itemName = "";
	private String itemDesc = "";
	private String itemImg = "";
	private String itemvideoid = "";
	private Intent intent;
	private String videoid;
	private String getTitle = "";
	private String getDesc = "";
	private String getImg = "";
	private String getVideoId = "";
	private String share_itemname = "";
	private String share_itemdesc = "";
	private String share_itemimg = "";
	private String share_itemlink = "";
	Boolean check_clickable = true;
	private ProgressBar pb;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Set on the UI thread by onScroll before a fetch thread starts and cleared on the UI thread
	 * by getjson, so at most one scroll-triggered fetch runs at a time.
	 */
	Boolean isLoading = false;
	Boolean isEnd = false;
	/**
	 * Created with the no-argument constructor during construction on the main thread, so
	 * handleMessage runs on the main thread and may touch views.
	 */
	private Handler ListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (pd != null && pd.isShowing()) {
				if (first_load != true) {
					pd.dismiss();
					toast_first_load.cancel();
				}
			}
			// The list starts GONE in onCreate and is shown when the first page reaches this
			// handler.
			listview1.setVisibility(View.VISIBLE);
			// once the first page is loaded, whatever its size, start listening for scrolls
			if (items_name.size() == entry) {
				listview1.setOnScrollListener(ia);
			}
			// Rows appear only up to itemCount, which getjson raises on its worker thread, not up
			// to the list sizes. The adapter's count takes it here, together with the notification.
			shownCount = itemCount;
			ia.notifyDataSetChanged();

		}
	};

	private ProgressDialog pd;
	private ImageLoader imgLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This local shadows the connmanager field; the field is assigned in onResume, which runs
		// before the list can scroll and call onScroll.
		ConnectivityManager connmanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		connmanager.getActiveNetworkInfo();

		mobileState = Utils.getState(connmanager, ConnectivityManager.TYPE_MOBILE);
		wifiState = Utils.getState(connmanager, ConnectivityManager.TYPE_WIFI);

		intent = new Intent();
		imgLoader = new ImageLoader(MainPageActivity.this, true);

		jsonclass = new jsonhandler();
		jo = new JSONObject();
		items_name = new ArrayList<String>();
		items_desc = new ArrayList<String>();
		items_img = new ArrayList<String>();
		items_videoId = new ArrayList<String>();
		this.name = "";
		this.img = "";
		this.desc = "";

		toast = Toast.makeText(MainPageActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT);
		findview();
		setlistener();
		item = 1;
		this.itemCount = 0;
		ia = new ImageAdapter(MainPageActivity.this);
		// Hidden until ListHandler shows it, so the empty list is not visible while the first page
		// loads.
		listview1.setVisibility(View.GONE);
		listview1.setAdapter(ia);
		listview1.setOnItemClickListener(ia);

		// 使用一个线性布局包裹一ADview
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.AdLayout);

		// 设置布局为垂直布局
		layout.setOrientation(LinearLayout.VERTICAL);

		// 创建广告View
		AdView mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(this.getString(R.string.ad_unit_id));

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		layout.addView(mAdView);
		// 启动广告请求
		mAdView.loadAd(adRequestBuilder.build());

		// Utils.getState returns null for a network type the device lacks, and null never equals
		// CONNECTED, so only a connected mobile or Wi-Fi network starts the first fetch.
		if (NetworkInfo.State.CONNECTED == mobileState || NetworkInfo.State.CONNECTED == wifiState) {
			Thread getJson = new Thread() {
				@Override
				public void run() {
					getjson();
				}
			};
			getJson.start();
		} else {
			progressbar1.setVisibility(View.GONE);
			toast.show();
		}

	}

	@Override
	public void onResume() {
		// getView rereads the stored bookmarks for each row, so redrawing here updates the
		// bookmark icons after returning from another screen.
		ia.notifyDataSetChanged();

		connmanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		connmanager.getActiveNetworkInfo();

		// Only warns; unlike onCreate it starts no fetch when a network is available.
		if (NetworkInfo.State.CONNECTED != Utils.getState(connmanager, ConnectivityManager.TYPE_MOBILE)
				&& NetworkInfo.State.CONNECTED != Utils.getState(connmanager, ConnectivityManager.TYPE_WIFI)) {
			progressbar1.setVisibility(View.GONE);
			toast.show();
		}

		super.onResume();
	}

	private void findview() {
		listview1 = (ListView) findViewById(R.id.listView1);
		bookmark_page_btn = (ImageView) findViewById(R.id.bookmark_page_btn);
		progressbar1 = (ProgressBar) findViewById(R.id.progressBar1);

	}

	private void setlistener() {
		bookmark_page_btn.setOnClickListener(this);
	}

	/**
	 * Runs on a worker thread, from onCreate or onScroll, and must not touch views directly; UI
	 * work goes through runOnUiThread or ListHandler.
	 */
	private void getjson() {
		String url = "";
		try {
			// The query is URL-encoded as UTF-8 before being placed in the q parameter.
			url = URLEncoder.encode(getResources().getString(R.string.search_txt), "UTF-8");
			// Videos alone, since every row opens and shares as a video.
			url =
					"https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&q=" + url
							+ "&maxResults=25&key=YOUR_API_KEY&pageToken=" + pageToken;
			jo = jsonhandler.getjson(url);
			// jsonhandler.getjson returns an empty object on network or parse failure, so this
			// throws JSONException, which the catch below reports.
			JSONArray arrItem = jo.getJSONArray("items");
			entry = arrItem.length();
			Log.i("jsonArray", "entry:" + entry);
			for (int i = 0; i < arrItem.length(); i++) {
				JSONObject jo = arrItem.getJSONObject(i);

				Log.i("jsonArray", "getJSONObject:" + jo.getJSONObject("id").toString());
				// Results normally carry id.videoId; otherwise the playlistId is stored in its
				// place, so items_videoId stays the same length as the other lists.
				if (jo.getJSONObject("id").has("videoId")) {
					videoid = jo.getJSONObject("id").getString("videoId");
				} else {
					videoid = jo.getJSONObject("id").getString("playlistId");
				}
				items_videoId.add(videoid);
				name = jo.getJSONObject("snippet").getString("title");
				items_name.add(name);
				Log.i("jsonArray", "p3 name:" + name);
				desc = jo.getJSONObject("snippet").getString("description");

				items_desc.add(desc);
				Log.i("jsonArray", "p3 desc:" + desc);
				img =
						jo.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default")
								.getString("url");

				items_img.add(img);
				Log.i("url1", "url1:" + img);
			}

			// The loop's jo is out of scope here, so this reads the whole response; optString
			// gives "" when the key is absent, which marks the last page.
			pageToken = jo.optString("nextPageToken");
			Log.i("", "first_load::::" + first_load);
			Integer total = Integer.valueOf(total_result);
			Log.i("indexout2", "GGGGGGG entry:" + entry + "1");
			// The last page has no next one: every row fetched is then shown.
			if (pageToken.length() == 0) {
				last_item = true;
				itemCount = items_name.size();
				Log.i("indexout2", "GGGGGGG1:" + itemCount + " " + item + " entry:" + entry);
			} else {
				// The first fetch leaves itemCount at 0. onScroll sets first_load false before the
				// next fetch, which then shows every page but this one. Example: after two fetches
				// of 25 the lists hold 50 entries and itemCount is 25.
				if (!first_load) {
					itemCount = items_name.size() - entry;
					item = item + 25;
					Log.i("indexout2", "total::::::" + (total - itemCount + 1));

				}
			}

			// Cleared on the UI thread just before ListHandler takes the page, so the next scroll
			// to the bottom can start another fetch, and no layout before the page shows can.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isLoading = false;
				}
			});
			// Hands the refresh to the main thread, where shownCount and the adapter are updated
			// together.
			ListHandler.sendMessage(new Message());
			ListHandler.postDelayed(null, 1000);

			Log.i("indexout2", "total:" + total_result + " itemCount:" + itemCount);
			Log.i("indexout2", "total:" + (total - itemCount + 1));

		} catch (JSONException e) {
			e.printStackTrace();
			// No page came. The load ends here, so the next scroll to the bottom tries again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isLoading = false;
					progressbar1.setVisibility(View.GONE);
					toast.show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	// click button
	@Override
	public void onClick(View v) {

		// Only the bookmark page button is registered with this listener, in setlistener.
		switch (v.getId()) {

			case R.id.bookmark_page_btn:
				intent.setClass(MainPageActivity.this, BookMarkPageActivity.class);
				MainPageActivity.this.startActivity(intent);
				break;
			default:
				break;
		}
	}

	// handle back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			event.getRepeatCount();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {

		// Clears the image loader and resets the counters so a new instance of this activity
		// starts from the first-load state.
		imgLoader.clear();
		intent = null;
		first_load = true;
		this.itemCount = 0;
		name_count = 0;
		desc_count = 0;
		img_count = 0;
		System.gc();
		super.onDestroy();
	}

	/**
	 * One object serves as adapter, row-click listener and scroll listener because all three read
	 * the same parallel lists and loading flags of the enclosing activity.
	 */
	public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			AbsListView.OnScrollListener {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Counts shownCount, not the list sizes, so the list never asks for a row that the
			// handler has not yet published, even while a worker thread is appending.
			return shownCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {// "getView"顾名思义是取得"视图"
			ViewClass vc;
			// Rows are recycled: a new row is inflated only when no old one is offered, and its
			// child views are kept in a ViewClass in the row's tag so reuse skips findViewById.
			if (convertView == null) {
				// LayoutInflater的作用是将指定的layout下的xm文件实例化到其相应的视图对象
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem, null);// LayoutInflater的使用
				vc = new ViewClass();

				vc.title_txt = (TextView) convertView.findViewById(R.id.title_txt);
				vc.desc_txt = (TextView) convertView.findViewById(R.id.desc_txt);
				vc.img_view = (ImageView) convertView.findViewById(R.id.video_icon);
				vc.bookmark_btn = (TextView) convertView.findViewById(R.id.bookmark_btn);
				convertView.setTag(vc);
			} else {
				vc = (ViewClass) convertView.getTag();
			}

			share_itemname = items_name.get(position);
			share_itemdesc = items_desc.get(position);
			share_itemimg = items_img.get(position);
			share_itemlink = items_videoId.get(position);

			vc.title_txt.setText(items_name.get(position));

			vc.desc_txt.setText(items_desc.get(position));
			String img_jpg = items_img.get(position);
			Log.i("image loader", "image loader:" + items_img.get(position));
			vc.img_view.setTag(img_jpg);
			imgLoader.DisplayImage(img_jpg, MainPageActivity.this, vc.img_view);

			// A new listener is set on every bind, so it always captures the position the row
			// currently shows.
			vc.bookmark_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SharedPreferences sharedPreferences =
							mContext.getSharedPreferences("myfavourite", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// first_install defaults to true, so the first branch runs when nothing was
					// ever saved under this preference file.
					firstSavePreference = sharedPreferences.getBoolean("first_install", true);
					getTitle = sharedPreferences.getString("title", "");
					getDesc = sharedPreferences.getString("desc", "");
					getImg = sharedPreferences.getString("img", "");
					getVideoId = sharedPreferences.getString("videoid", "");

					itemName = items_name.get(position);
					itemDesc = items_desc.get(position);
					itemImg = items_img.get(position);
					itemvideoid = items_videoId.get(position);

					// The first bookmark is stored as plain values under title, desc, img and
					// videoid, and first_install is cleared so later saves append.
					if (firstSavePreference == true) {
						Log.i("", "firstSavePreference:true:"
								+ sharedPreferences.getBoolean("first_install", true));
						editor.putString("title", itemName);
						editor.putString("desc", itemDesc);
						editor.putString("img", itemImg);
						editor.putString("videoid", itemvideoid);
						editor.putBoolean("first_install", false);
						editor.putBoolean("no_bookmark_added", false);

						editor.commit();
						Toast.makeText(MainPageActivity.this,
								getResources().getString(R.string.bookmarked), Toast.LENGTH_SHORT)
								.show();
					} else if (firstSavePreference == false) {

						// A substring test on the whole joined id string, so a stored id
						// containing itemvideoid also counts as already added.
						if (getVideoId.contains(itemvideoid)) {
							Toast.makeText(mContext,
									getResources().getString(R.string.already_added_txt),
									Toast.LENGTH_SHORT).show();
							Log.i("", "record existed");
						} else {
							// When saves have happened before but the stored ids are empty, the
							// item is written as single values rather than appended to an empty
							// string.
							if (getVideoId.equals("")) {
								editor.putString("title", itemName);
								editor.putString("desc", itemDesc);
								editor.putString("img", itemImg);
								editor.putString("videoid", itemvideoid);
								editor.putBoolean("no_bookmark_added", false);

								editor.commit();
								Log.i("", "GGGGGGGGGGGGGGGGGGGGGGGGGGGGGG");
								Toast.makeText(MainPageActivity.this,
										getResources().getString(R.string.bookmarked),
										Toast.LENGTH_SHORT).show();

							} else {
								Log.i("", "firstSavePreference:false:"
										+ sharedPreferences.getBoolean("first_install", true));

								// Each key grows by "/////" plus the new value; for example, a
								// stored title "A" and item "B" become "A/////B", and the four
								// keys stay aligned by index.
								String getTitlestring =
										sharedPreferences.getString("title", "") + "/////" + itemName;

								Log.i("getTitlestring", "getTitlestring:" + getTitlestring);

								String getDescstring =
										sharedPreferences.getString("desc", "") + "/////" + itemDesc;

								String getImgstring =
										sharedPreferences.getString("img", "") + "/////" + itemImg;

								String getVideoIdString =
										sharedPreferences.getString("videoid", "") + "/////"
												+ itemvideoid;

								Log.i("getTitlestring", "getDescstring:" + getDescstring);

								editor.putString("title", getTitlestring);
								editor.putString("desc", getDescstring);
								editor.putString("img", getImgstring);
								editor.putString("videoid", getVideoIdString);

								editor.putBoolean("no_bookmark_added", false);

								editor.commit();
								vc.bookmark_btn.setClickable(false);
								Toast.makeText(MainPageActivity.this,
										getResources().getString(R.string.bookmarked),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// Runs after every branch, including the already-added one, so the icon shows
					// as added whenever the button is pressed.
					vc.bookmark_btn.setBackgroundResource(R.drawable.add_pressed);
				}

			});

			// The icon is set from the stored bookmarks on every bind, because a recycled row may
			// still show another item's icon.
			if (checkRecordFunction(items_videoId.get(position))) {
				vc.bookmark_btn.setBackgroundResource(R.drawable.add_pressed);
			} else {
				vc.bookmark_btn.setBackgroundResource(R.drawable.add);
			}

			Log.i("", "image:" + img_jpg);
			return convertView;
		}

		/**
		 * Splits the stored ids on "/////" and compares each piece for an exact match, unlike the
		 * substring test in the click handler; found keeps the result of the last comparison,
		 * which is true only if the loop broke on a match.
		 */
		private boolean checkRecordFunction(String videoId) {

			boolean found = false;
			SharedPreferences sharedPreferences =
					mContext.getSharedPreferences("myfavourite", Context.MODE_PRIVATE);
			sharedPreferences.edit();
			String returnString = sharedPreferences.getString("videoid", "");
			String[] id = returnString.split("/////");
			for (int i = 0; i < id.length; i++) {
				if (found = id[i].equals(videoId)) {
					break;
				}
			}
			return found;
		}

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Log.i("", "ben click one click result");

			String videoId = items_videoId.get(position);
			// The vnd.youtube: scheme with the video id lets an installed YouTube app handle the
			// view intent; the id is also passed as the VIDEO_ID extra.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);

			MainPageActivity.this.startActivity(intent);

		}

		@Override
		public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Log.i("", "111:firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount
					+ " totalItemCount:" + totalItemCount);

			connmanager.getActiveNetworkInfo();

			// Equal when the last row is on screen, and also when the list is empty, since 0 + 0
			// == 0; that is how the second fetch starts while shownCount is still 0 after the
			// first page.
			final int lastItem = firstVisibleItem + visibleItemCount;
			if (lastItem == totalItemCount) {

				if (!last_item && !isLoading && !isEnd) {
					Log.i("", "==::" + lastItem + " == " + totalItemCount + " " + visibleItemCount);
					if (first_load != true) {
						Toast.makeText(mContext, "Loading...", Toast.LENGTH_SHORT).show();
						Log.i("", "onscroll loading");
					}

					// Set before the thread starts so further onScroll calls during the fetch fall
					// through the guard above.
					isLoading = true;
					// Cleared here, before getjson runs, so this fetch and every later one take
					// the branch that raises itemCount.
					first_load = false;

					if (NetworkInfo.State.CONNECTED == Utils.getState(connmanager,
							ConnectivityManager.TYPE_MOBILE)
							|| NetworkInfo.State.CONNECTED == Utils.getState(connmanager,
									ConnectivityManager.TYPE_WIFI)) {
						Thread startloading = new Thread() {
							@Override
							public void run() {
								getjson();
								Log.i("", "onscroll json");
							}
						};
						startloading.start();
					} else {
						progressbar1.setVisibility(View.GONE);
						toast.show();
					}
				}

			}
		}

		@Override
		public void onScrollStateChanged(AbsListView l, int state) {
			// Cancels the no-network toast as soon as the user drags or flings the list.
			if (SCROLL_STATE_TOUCH_SCROLL == state
					|| SCROLL_STATE_FLING == state) {// When scrolling, hide toast
				toast.cancel();
			}

		}

	}

	/**
	 * Holds one row's child views so getView can rebind a recycled row without searching its
	 * layout again.
	 */
	static class ViewClass {

		TextView title_txt;
		TextView desc_txt;
		ImageView img_view;
		ImageView bookmark_page_btn;

		TextView bookmark_btn;

	}

}
