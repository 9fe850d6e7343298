/*
 * Pages through the papers of one type from paper_list.php, 15 rows per request, appending them to
 * a list obtained from ListDataUtils and reusing rows it already holds. Scrolling near the end or
 * pulling up calls onLoadMore; the Handler appends each reply, advances start_pos and turns
 * loading off once the list holds total_num rows. The loadingmore and listfull flags keep the
 * scroll listener from starting a request while one is pending or after everything is loaded.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MypaperListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论文列表界面（某一论文类型下的论文）
 * 
 * */
public class PaperListActivity extends Activity implements
		XListView.IXListViewListener {

	private String URL_GETPAPERLIST = ConstUtils.BASEURL + "paper_list.php";
	private ImageView backImg;// 返回按钮
	private TextView tvTitle;// 标题
	private Context context;
	private String typeid, typename, position;
	private XListView paperListView;// 论文列表
	private MypaperListAdapter listAdapter;// 适配器
	public ArrayList<HashMap<String, String>> mArray;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * list_num is the page size sent to the server; start_pos is the offset of the next page and
	 * tracks how many rows mArray holds.
	 */
	public int list_num, start_pos;
	protected int total_num;
	protected int result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper);
		context = this;

		// 上个activity传递过来的值
		Intent intent = getIntent();
		typeid = intent.getStringExtra("id");
		typename = intent.getStringExtra("typename");
		position = intent.getStringExtra("position");

		list_num = 15;
		// The position extra must parse as an int index into PaperListActivity_mArray, or parseInt
		// throws; rows are appended to the list returned here.
		mArray = ListDataUtils.PaperListActivity_mArray.get(Integer.parseInt(position));

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(typename);

		//论文列表
		paperListView = (XListView) findViewById(R.id.listview_paper);
		paperListView.setPullLoadEnable(true);
		paperListView.setRefreshTime();// 设置刷新时间

		paperListView.setXListViewListener(this, 1);

		listAdapter = new MypaperListAdapter(this, mArray);

		paperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter position is shifted down by one before indexing mArray, so the
				// list's first row maps to no entry; e.g. tapping row 3 opens mArray item 2.
				position = position - 1;
				Intent intent = new Intent(context, PaperDetailsActivity.class);
				intent.putExtra("id", mArray.get(position).get("id"));
				intent.putExtra("title", mArray.get(position).get("title"));
				intent.putExtra("createdate", mArray.get(position).get("createdate"));
				intent.putExtra("flgPaper", "0");
				intent.putExtra("position", position + "");
				startActivity(intent);
			}

		});

		/*改变ListView的滑动监听*/
		paperListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads when fewer than eight rows lie past the visible ones and no load is
				// pending; e.g. with 15 rows, first visible 5 and 4 visible, 5+4+7=16 ≥ 15
				// triggers it. The all-zero case before any rows are laid out, and a full list,
				// are both skipped.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount
						&& !loadingmore) {
					Log.v("autoload", "Start to Autoloadmore ");
					if ((firstVisibleItem == 0) && (visibleItemCount == 0)
							&& (totalItemCount == 0))
						;
					else if (listfull) {
					} else {
						onLoadMore(0);
					}
				}
			}
		});

		// 已缓存的列表直接显示，否则从头加载
		if (mArray.size() == 0) {
			// An empty list fetches the first page from offset 0 behind a progress dialog;
			// otherwise the held rows are shown at once and paging resumes at their count, e.g. 30
			// rows gives start_pos 30.
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("typeid", typeid));
			params.add(new BasicNameValuePair("start_pos", start_pos + ""));
			params.add(new BasicNameValuePair("list_num", list_num + ""));
			new Thread(new ConnectPHPToGetJSON(URL_GETPAPERLIST, handler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			paperListView.setAdapter(listAdapter);
		}
	}

	/**
	 * Initialised at construction although declared after onCreate. loadmoreFlg makes the Handler
	 * refresh the existing adapter instead of attaching it.
	 */
	boolean loadmoreFlg = false, loadingmore = false, listfull = false;

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh(int id) {
		// Resets paging and empties the shared list, so the next load starts again at offset 0
		// with 15 rows.
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore(int id) {
		loadmoreFlg = true;
		// Set before the request so the scroll listener, which fires many times while scrolling,
		// starts no second load until the Handler clears it.
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("typeid", typeid));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));
		new Thread(new ConnectPHPToGetJSON(URL_GETPAPERLIST, handler, params)).start();
	}

	/**
	 * 加载数据
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared before any check, so a failed or empty reply still lets the next scroll
			// retry.
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					total_num = ((JSONObject) msg.obj).getInt("total_num");
					if (total_num != 0) {
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", jsonItem.getInt("id") + "");
								map.put("title", jsonItem.getString("title"));
								map.put("description", jsonItem.getString("description"));
								map.put("createdate", jsonItem.getString("createdate"));
								mArray.add(map);
							}
							// Advances by the rows received, e.g. 0 to 15 to 30.
							start_pos = start_pos + mJSONArray.length();
							// The first load attaches the adapter; later loads reuse it and only
							// notify it of the grown list.
							if (loadmoreFlg) {
								listAdapter.mArray = mArray;
								listAdapter.notifyDataSetChanged();
							} else {
								paperListView.setAdapter(listAdapter);
							}
							// When the rows held equal the server's total_num, pull-up and
							// auto-loading both stop, e.g. total 32 after pages of 15, 15 and 2.
							if (mArray.size() == total_num) {
								listfull = true;
								paperListView.setPullLoadEnable(false);
							}
						}
					} else {
						Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
}
