/*
 * Searches news items by keyword and shows the results in a list that loads more pages as it is
 * pulled or scrolled. A search from the keyboard's search action or the button empties the shared
 * list and starts a request on a new thread. The reply comes back to kHandler as a JSONObject.
 * kHandler appends each item, advances start_pos, and either attaches or refreshes the adapter.
 * More pages come from onLoadMore, which the list's pull-to-load or the scroll listener calls
 * until the list holds total_num items. Tapping an item opens an in-app detail screen or a web
 * page, depending on its url.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.NewsListAdapter2;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements XListView.IXListViewListener {

	private Context context;

	private XListView infoSearchListView;

	private NewsListAdapter2 listAdapter;

	private Button btnSearch;

	private EditText search;

	/**
	 * Both a new search and load-more post to this endpoint, with the same five parameters.
	 */
	private String URL_GETKEYNEWS = ConstUtils.BASEURL + "confer_searchnews.php";

	private TextView tvTitle;

	private ImageView backImg;

	private SharedPreferences shared;

	/**
	 * Read from the userInfo preferences, or 0 when absent, and sent with every request.
	 */
	private int ownertype;

	private String conferTypeStr;

	private ProgressDialogShowOrHide pdsh;

	/**
	 * Total matches reported by the last reply. It stays 0 until a reply arrives, so onLoadMore
	 * asks for nothing before the first search returns.
	 */
	protected int k_total_num;

	/**
	 * Offset of the next page to request. A new search resets it to 0, and each reply advances it
	 * by the number of items it held.
	 */
	public int start_pos;

	public int list_num;

	protected int kResult;

	/**
	 * One map per item, with every value stored as a string. The adapter is built on this same
	 * list object, so clearing or appending here changes what the adapter shows.
	 */
	public ArrayList<HashMap<String, String>> kArray;

	private String keywords;

	private String group_id;

	/**
	 * Built with the default constructor during activity construction, so replies posted from the
	 * request thread are handled on the UI thread. A null msg.obj means the request failed.
	 */
	private Handler kHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (pdsh != null) {

				pdsh.hideCustomProgressDialog();
			}

			// Cleared on every reply, failed or not, so the scroll listener may ask for the next
			// page again.
			loadingmore = false;

			if (msg.obj == null) {

				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();

			} else {
				try {

					k_total_num = ((JSONObject) msg.obj).getInt("total_num");

					// A total of 0 only shows the no-data toast; the list, already emptied by the
					// search, stays empty.
					if (k_total_num != 0) {
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");

						kResult = ((JSONObject) msg.obj).getInt("result");
						// Only a result of 0 adds items; any other value leaves the list as it
						// was.
						if (kResult == 0) {
							HashMap<String, String> map;
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								int id = jsonItem.getInt("id");
								String listitem_pic_name = jsonItem.getString("listitem_pic_name");

								String title = jsonItem.getString("title");

								String createdate = jsonItem.getString("createdate");

								String url = jsonItem.getString("url");

								int realflg = jsonItem.getInt("realflg");

								map = new HashMap<String, String>();
								map.put("id", id + "");

								map.put("listitem_pic_name", listitem_pic_name);
								map.put("title", title);

								map.put("createdate", createdate);
								map.put("url", url);
								map.put("realflg", realflg + "");
								kArray.add(map);

							}
							// For example, with 40 matches and pages of 15, start_pos goes 0, 15,
							// 30, then 40.
							start_pos = start_pos + mJSONArray.length();
							// The first reply after onResume finds loadmoreFlg false and attaches
							// the adapter. Once onLoadMore has set the flag, replies only refresh
							// it.
							if (loadmoreFlg) {
								listAdapter.mArray = kArray;
								listAdapter.notifyDataSetChanged();
							} else {
								infoSearchListView.setAdapter(listAdapter);
							}
							// Continuing the example, after the third reply the size is 40, which
							// equals 40, so further loading stops. The test is equality, so it
							// fires only when the counts match exactly.
							if (kArray.size() == k_total_num) {
								listfull = true;
								infoSearchListView.setPullLoadEnable(false);
							}
						}
					} else {
						Toast.makeText(context, "没有数据", Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * The screen's longer side less 193 pixels, set in onResume and compared with the list height
	 * in setListPosition.
	 */
	private int midwindows_height;

	/**
	 * False after onResume; set by onLoadMore and onRefresh to choose between attaching and
	 * refreshing the adapter.
	 */
	boolean loadmoreFlg = false;

	/**
	 * True while a request is in flight, so the scroll listener does not start a second one;
	 * listfull stops it once every match is loaded.
	 */
	boolean loadingmore = false;
	boolean listfull = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		context = this;

		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		ownertype = shared.getInt("ownertype", 0);

		Intent intent = getIntent();

		conferTypeStr = intent.getStringExtra("conferTypeStr");

		group_id = intent.getStringExtra("groupid");

		kArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);

		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.titleTv);

		tvTitle.setText(conferTypeStr + "搜索");

		search = (EditText) findViewById(R.id.et_info_search);

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the search action is handled. Returning false lets the default editor
				// handling still run.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) search.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					keywords = search.getText().toString();

					// Only an empty string is refused; text made of spaces is still sent as the
					// keywords.
					if (("").equals(keywords)) {

						Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();

					} else {

						searchInfobyKeyword();

					}

				}

				return false;
			}
		});

		btnSearch = (Button) findViewById(R.id.btn_search);

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				keywords = search.getText().toString();

				if (("").equals(keywords)) {

					Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();

				} else {

					searchInfobyKeyword();

				}

			}
		});

		infoSearchListView = (XListView) findViewById(R.id.listview_info_search);

		infoSearchListView.setPullLoadEnable(true);

		infoSearchListView.setRefreshTime();

		// Registers this activity for the list's refresh and load-more callbacks; both callbacks
		// ignore the id they receive.
		infoSearchListView.setXListViewListener(this, 1);

		listAdapter = new NewsListAdapter2(context, kArray);

		infoSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// the list has a header row, so shift the position by one
				int i = position - 1;

				// An item with an empty url opens the detail screen by id and group; any other
				// item opens its url in a web view titled with the item's title.
				if (kArray.get(i).get("url").equals("")) {
					Intent intent = new Intent(context, NewsDetailsCallActivity.class);

					intent.putExtra("id", kArray.get(i).get("id"));

					intent.putExtra("groupid", group_id + "");
					startActivity(intent);

				} else {
					Intent intent = new Intent(context, WebViewActivity.class);

					intent.putExtra("url", kArray.get(i).get("url"));
					intent.putExtra("titleStr", kArray.get(i).get("title"));

					startActivity(intent);

				}

			}
		});

		infoSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fires when the visible rows come within 7 of the end. For example, first 10,
				// visible 13 and total 30 give 30 >= 30. The loadingmore test keeps it from firing
				// again while a request is pending.
				if (((firstVisibleItem + visibleItemCount + 7) >= totalItemCount) && (!loadingmore)) {

					Log.v("liuchao", "Start to Autoloadmore ");
					// All three counts being 0 means nothing is laid out yet, so no page is asked
					// for then.
					if (((firstVisibleItem == 0) && (visibleItemCount == 0) && (totalItemCount == 0)) || listfull) {

						Log.v("liuchao", "loadmore false ");

					} else {

						onLoadMore(0);

					}

				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset so the next reply attaches the adapter instead of only refreshing it.
		loadmoreFlg = false;
		int windows_height = getDisplayMetricsHeight();
		// For example, a 1080 by 1920 screen gives 1920 - 193 = 1727.
		midwindows_height = windows_height - 100 - 93;
	}

	/**
	 * A new search restarts at offset 0 with pages of 15, loads more again and empties the shared
	 * list, shown at once, before the response arrives. Until kHandler clears loadingmore,
	 * scrolling does not ask for a page of its own.
	 */
	private void searchInfobyKeyword() {
		this.start_pos = 0;
		this.list_num = 15;
		listfull = false;
		loadingmore = true;
		infoSearchListView.setPullLoadEnable(true);
		kArray.clear();
		listAdapter.notifyDataSetChanged();

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("ownertype", "" + ownertype));
		params.add(new BasicNameValuePair("keywords", keywords));

		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));

		new Thread(new ConnectPHPToGetJSON(URL_GETKEYNEWS, kHandler, params)).start();

		pdsh = new ProgressDialogShowOrHide();

		pdsh.showCustomProgrssDialog("", context);

	}

	@Override
	public void onRefresh(int id) {

		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		this.start_pos = 0;
		this.list_num = 15;
		kArray.clear();

		// Only a reply hides the dialog, so it is shown only when onLoadMore will ask for one.
		if (start_pos < k_total_num) {
			pdsh = new ProgressDialogShowOrHide();

			pdsh.showCustomProgrssDialog("", context);
		}

	}

	@Override
	public void onLoadMore(int id) {
		// Requests the page at start_pos only while fewer than the reported total have been
		// fetched. Otherwise, including before any reply, it only turns pull-to-load off.
		if (start_pos < k_total_num) {

			loadmoreFlg = true;
			loadingmore = true;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ownertype", "" + ownertype));
			params.add(new BasicNameValuePair("keywords", keywords));

			params.add(new BasicNameValuePair("group_id", group_id));
			params.add(new BasicNameValuePair("start_pos", start_pos + ""));
			params.add(new BasicNameValuePair("list_num", list_num + ""));

			// Each request runs on a fresh thread, and its reply goes to kHandler.
			new Thread(new ConnectPHPToGetJSON(URL_GETKEYNEWS, kHandler, params)).start();

		} else {

			infoSearchListView.setPullLoadEnable(false);

		}

	}

	private int getDisplayMetricsHeight() {
		int w_screen = getWindowManager().getDefaultDisplay().getWidth();
		int h_screen = getWindowManager().getDefaultDisplay().getHeight();
		// Taking the longer side gives the same value in either orientation.
		return Math.max(w_screen, h_screen);
	}

	/**
	 * Scrolls back to the top and enables pull-to-load only when the list's measured height
	 * exceeds midwindows_height, so a list that fits on screen shows no load-more footer.
	 */
	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {

		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {

			xListView.setPullLoadEnable(true);
		} else {

			xListView.setPullLoadEnable(false);
		}

	}
}
