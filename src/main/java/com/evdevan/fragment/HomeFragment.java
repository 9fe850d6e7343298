/*
 * Loads the home news list one page at a time. onCreateView requests the first page on a
 * background thread through ConnectPHPToGetJSON. The shared handler then appends each returned
 * item to mArray, advances start_pos, and either attaches the adapter or refreshes it. Scrolling
 * near the end calls onLoadMore; loadingmore blocks a second request while one is in flight, and
 * listfull with setPullLoadEnable(false) stops paging once mArray holds total_num items. onRefresh
 * resets the paging state. Tapping a row opens either the detail screen by id or a web view by
 * url.
 */
package com.evdevan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.evdevan.activity.NewsDetailsCallActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.SearchActivity;
import com.evdevan.activity.WebViewActivity;
import com.evdevan.adapter.NewsListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab: the banner and every group's news (confer_searchnews.php with empty keywords and group
 * "0"), fifteen per page, paged like SearchActivity's list.
 */
public class HomeFragment extends BannerFragment implements XListView.IXListViewListener {

	/**
	 * Every page uses this endpoint; only start_pos changes from one request to the next.
	 */
	private String URL_GETNEWS = ConstUtils.BASEURL + "confer_searchnews.php";

	private Context context;

	private XListView newsListView;

	private NewsListAdapter listAdapter;

	private ProgressDialogShowOrHide pdsh;

	/**
	 * Read from the userInfo preferences, 0 when absent, and sent with every request.
	 */
	private int ownertype;

	/**
	 * total_num is the server's count of all matching items, read from each reply; result is the
	 * last reply's code, and items are appended only when it is 0.
	 */
	protected int total_num, result;

	/**
	 * start_pos is the offset of the next page and grows by the number of items actually returned;
	 * list_num is the page size.
	 */
	public int start_pos, list_num;

	public ArrayList<HashMap<String, String>> mArray;

	/**
	 * loadmoreFlg makes the handler refresh the attached adapter instead of calling setAdapter;
	 * loadingmore is true while a page request runs; listfull is set once every item is held.
	 */
	boolean loadmoreFlg = false, loadingmore = false, listfull = false;

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// The dialog is dismissed before any check, so a failed or empty reply also clears it.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared before parsing, so the scroll listener may request again after any reply,
			// including a failed one.
			loadingmore = false;
			// ConnectPHPToGetJSON sends obj null when the request or the JSON parsing failed.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					total_num = ((JSONObject) msg.obj).getInt("total_num");
					// A total_num of 0 only shows the no-data toast and leaves the list and the
					// paging fields unchanged.
					if (total_num != 0) {
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonItem.getInt("id") + "");
								map.put("listitem_pic_name", jsonItem.getString("listitem_pic_name"));
								map.put("title", jsonItem.getString("title"));
								map.put("createdate", jsonItem.getString("createdate"));
								map.put("url", jsonItem.getString("url"));
								map.put("realflg", jsonItem.getInt("realflg") + "");
								mArray.add(map);
							}
							// Example: with start_pos 15 and a page of 15 items, the next request
							// asks from offset 30.
							start_pos = start_pos + mJSONArray.length();
							// The first load attaches the adapter; later pages only tell the
							// attached adapter that its list grew.
							if (loadmoreFlg) {
								listAdapter.mArray = mArray;
								listAdapter.notifyDataSetChanged();
							} else {
								newsListView.setAdapter(listAdapter);
							}
							// Example: with total_num 32, paging ends after the third page, when
							// 15 + 15 + 2 items are held.
							if (mArray.size() == total_num) {
								listfull = true;
								newsListView.setPullLoadEnable(false);
							}
						}
					} else {
						Toast.makeText(context, "没有数据", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A missing or mistyped key ends the loop, and the items added before it stay
					// in mArray.
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initView(inflater, R.layout.home_fragment, "首页");
		context = getActivity();
		ownertype = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ownertype", 0);

		// The search button opens SearchActivity over all groups and uses the same group id 0 as
		// this list.
		view.findViewById(R.id.iv_home_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("conferTypeStr", "首页");
				intent.putExtra("groupid", "0");
				startActivity(intent);
			}
		});

		// The handler appends to this list and onRefresh clears it, and the adapter below is built
		// on this same instance.
		mArray = new ArrayList<HashMap<String, String>>();
		newsListView = (XListView) view.findViewById(R.id.listview_news);
		newsListView.setPullLoadEnable(true);
		newsListView.setRefreshTime();
		// Registers this fragment to receive onRefresh and onLoadMore from the list.
		newsListView.setXListViewListener(this, 1);
		listAdapter = new NewsListAdapter(context, mArray);

		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
				// the list has a header row, so shift the position by one
				int i = position - 1;
				// An empty url marks an item that is shown in the app by its id; any other url
				// opens in WebViewActivity under the item's title.
				if (mArray.get(i).get("url").equals("")) {
					Intent intent = new Intent(context, NewsDetailsCallActivity.class);
					intent.putExtra("id", mArray.get(i).get("id"));
					intent.putExtra("groupid", "0");
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", mArray.get(i).get("url"));
					intent.putExtra("titleStr", mArray.get(i).get("title"));
					startActivity(intent);
				}
			}
		});

		newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 10 rows visible from row 20 out of 35, 20 + 10 + 7 = 37 ≥ 35, so
				// the next page is requested while 5 rows are still unseen.
				if (((firstVisibleItem + visibleItemCount + 7) >= totalItemCount) && (!loadingmore)) {
					// All-zero values mean nothing has been laid out yet, and a full list has
					// nothing more to load, so neither case sends a request.
					if (((firstVisibleItem == 0) && (visibleItemCount == 0) && (totalItemCount == 0)) || listfull) {
					} else {
						// onLoadMore still compares start_pos with total_num before it starts a
						// thread.
						onLoadMore(0);
					}
				}
			}
		});

		// getParams reads these fields, so they must be set before the request thread is built.
		start_pos = 0;
		list_num = 15;
		// The request runs on its own thread and reports back only through handler.
		new Thread(new ConnectPHPToGetJSON(URL_GETNEWS, handler, getParams())).start();
		pdsh = new ProgressDialogShowOrHide();
		// The dialog stays up until the handler receives the reply and hides it.
		pdsh.showCustomProgrssDialog("", context);
		return view;
	}

	/**
	 * Builds the form for one page: all groups (group_id 0), empty keywords, list_num items from
	 * start_pos, for the current ownertype.
	 */
	private ArrayList<BasicNameValuePair> getParams() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ownertype", "" + ownertype));
		params.add(new BasicNameValuePair("keywords", ""));
		params.add(new BasicNameValuePair("group_id", "0"));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));
		return params;
	}

	/**
	 * Empties the list and starts paging again at 0; the next onLoadMore fetches the first page.
	 */
	public void onRefresh(int id) {
		// loadmoreFlg stays true so the next reply refreshes the attached adapter; listfull and
		// loadingmore are cleared so that scrolling can request again.
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	public void onLoadMore(int id) {
		// Example: with 30 items fetched and total_num 32, start_pos 30 < 32 starts one more
		// request; when start_pos reaches 32, the footer load is turned off instead.
		if (start_pos < total_num) {
			loadmoreFlg = true;
			// loadingmore is set before the thread starts, so the scroll listener does not request
			// the same page twice.
			loadingmore = true;
			new Thread(new ConnectPHPToGetJSON(URL_GETNEWS, handler, getParams())).start();
		} else {
			newsListView.setPullLoadEnable(false);
		}
	}
}
