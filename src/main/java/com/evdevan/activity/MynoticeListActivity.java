/*
 * Shows the signed-in user's notices as a paged list. Pages of list_num rows are fetched from the
 * server on background threads and appended on the UI thread by handler. Rows live in a list
 * shared through ListDataUtils, so a new instance shows rows already loaded and fetches only when
 * that list is empty; leaving by back empties it. Paging state is start_pos (rows already held),
 * loadingmore (a request in flight) and listfull (all total_num rows held), and onLoadMore, the
 * scroll listener and handler must keep these in step. Tapping a row posts a read mark to the
 * server and opens either a detail screen or a web page.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MynoticeListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息列表界面
 * 
 * */
public class MynoticeListActivity extends Activity implements
		XListView.IXListViewListener, View.OnClickListener {

	private ImageView backImg;// 返回按钮
	private TextView tvTitle;// 标题
	private TextView titleDel;// 按钮
	/**
	 * Page requests go here with uid, start_pos and list_num as form parameters; the JSON reply is
	 * read in handler.
	 */
	private String URL_GETMYNOTICE = ConstUtils.BASEURL + "mynotice.php";
	private Context context;// 上下文
	private SharedPreferences shared;
	private int uid;
	private XListView mynoticeListView;// 通知列表
	private MynoticeListAdapter listAdapter;// 适配器
	/**
	 * Same object as ListDataUtils.MynoticeListActivity_mArray, so rows outlive this instance;
	 * each row maps id, title, content, createdate, url and readstatus to strings, with the
	 * numbers stored as text.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * start_pos is the offset of the next page and equals the number of rows held after each
	 * successful load; list_num is the page size, set to 15.
	 */
	public int list_num, start_pos;
	protected int total_num;
	protected int result,readresult;
	/**
	 * The screen's longer side minus 60 and 93; setListPosition compares the list height against
	 * it.
	 */
	private int midwindows_height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mynotice);
		context=this;
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// A missing id falls back to 0, which is then sent as the uid.
		uid = shared.getInt("id", 0);
		list_num = 15;
		mArray = ListDataUtils.MynoticeListActivity_mArray;
		
		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的消息");

		titleDel = (TextView) findViewById(R.id.titleSetting);
		titleDel.setText("清空");
		titleDel.setVisibility(View.GONE);
		titleDel.setOnClickListener(this);

		//我的消息列表
		mynoticeListView = (XListView) findViewById(R.id.listview_mynotice);
		mynoticeListView.setPullLoadEnable(true);
		mynoticeListView.setRefreshTime();

		mynoticeListView.setXListViewListener(this, 1);

		listAdapter = new MynoticeListAdapter(this, mArray);

		mynoticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position is shifted down by one before indexing mArray, so list
				// position 1 reads mArray entry 0.
				position = position - 1;
				//更新通知状态已读
				List<BasicNameValuePair> paramsRead = new ArrayList<BasicNameValuePair>();
				paramsRead.add(new BasicNameValuePair("id", mArray.get(position)
						.get("id")));
				// The read mark goes out on its own thread and is not awaited; the navigation
				// below runs whatever readHandler later receives.
				Thread t = new Thread(new ConnectPHPToGetJSON(
						URL_READ_USER_NOTICE, readHandler, paramsRead));
				t.start();
				
				//跳转
				if(mArray.get(position).get("url").equals("")){
					Intent intent = new Intent(context,MynoticeDetailsActivity.class);
					intent.putExtra("title", mArray.get(position).get("title"));
					intent.putExtra("content", mArray.get(position).get("content"));
					intent.putExtra("createdate", mArray.get(position).get("createdate"));
					startActivity(intent);
				}else{
					Intent intent = new Intent(context,WebViewActivity.class);
					intent.putExtra("url", mArray.get(position).get("url"));
					intent.putExtra("titleStr", mArray.get(position).get("title"));
					startActivity(intent);
				}
			}

		});
		
		/*改变ListView的滑动监听*/
		mynoticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Starts the next page once the last visible row is within 7 of the end, e.g.
				// first 10 + visible 8 + 7 = 25 >= 25 rows loads; the loadingmore check stops a
				// burst of scroll callbacks from firing repeat requests.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount
						&& !loadingmore) {
					Log.v("autoload", "Start to Autoloadmore ");
					// All-zero counts come from a callback before any rows are laid out, and
					// listfull means every row is held, so neither case loads.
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
		int windows_height = getDisplayMetricsHeight();
		// Example: a 720x1280 display gives 1280 - 153 = 1127.
		midwindows_height = windows_height - 60 - 93;
		
		// Only an empty shared list triggers the first fetch with the dialog; otherwise the cached
		// rows are shown and paging resumes from their count.
		if (mArray.size() == 0) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid", uid + ""));
			params.add(new BasicNameValuePair("start_pos", start_pos + ""));
			params.add(new BasicNameValuePair("list_num", list_num + ""));
			Thread t = new Thread(new ConnectPHPToGetJSON(URL_GETMYNOTICE,
					handler, params));
			t.start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			mynoticeListView.setAdapter(listAdapter);
		}
	}

	/**
	 * loadmoreFlg tells handler to notify the existing adapter rather than attach it, loadingmore
	 * blocks overlapping page requests, and listfull stops auto-loading once total_num rows are
	 * held.
	 */
	boolean loadmoreFlg = false, loadingmore = false, listfull = false;

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh(int id) {
		// Resets paging to the first page and empties the shared rows; the dialog shown here is
		// dismissed by handler when a reply next arrives.
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		//带消息提示框
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore(int id) {
		// A pull-up while a load is pending would ask for the same offset again.
		if (loadingmore) return;
		// handler resets loadingmore on every reply, failed ones included, so paging can be
		// retried. Example: after two full pages start_pos is 30, and this asks for rows 30 to 44.
		loadmoreFlg = true;
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));
		Thread t = new Thread(new ConnectPHPToGetJSON(URL_GETMYNOTICE,
				handler, params));
		t.start();
	}

	/**
	 * 获得屏幕的高度
	 * 
	 * @return 屏幕宽、高中的较大值
	 */
	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		// Taking the larger side makes the result the same in portrait and landscape.
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);
	}

	/**
	 * 回到列表顶部，并按列表高度设置是否可上拉加载
	 * @param xListView
	 */
	private void setListPosition(XListView xListView,
			ArrayList<HashMap<String, String>> alist) {
		// Scrolls to the top and keeps pull-up loading on only when the list is taller than
		// midwindows_height; a list that fits on screen has it turned off.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);
		} else {
			xListView.setPullLoadEnable(false);
		}
	}

	/**
	 * 加载数据
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread for every page reply; the dialog and loadingmore are reset
			// first, so a failure leaves the screen usable.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(MynoticeListActivity.this, "网络连接失败", Toast.LENGTH_LONG)
						.show();
			} else {
				// If the shared list is gone, all shared data is reset and the app returns to the
				// welcome screen instead of parsing.
				if (ListDataUtils.MynoticeListActivity_mArray == null) {
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					try {
						total_num = ((JSONObject) msg.obj).getInt("total_num");
						// A total of zero leaves the list as it is; rows are appended only when
						// result is 0.
						if (total_num!=0) {
							
							JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
							result = ((JSONObject) msg.obj).getInt("result");
							if (result == 0) {
								// If every row was already held before this page, pull-up loading
								// is turned off.
								if (mArray.size() == total_num) {
									mynoticeListView.setPullLoadEnable(false);
								}
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.getJSONObject(i);
									int id = jsonItem.getInt("id");
									String title = jsonItem.getString("title");
									String content = jsonItem.getString("content");
									String createdate = jsonItem.getString("createdate");
									String url = jsonItem.getString("url");
									int readstatus = jsonItem.getInt("readstatus");
									HashMap<String, String> map=new HashMap<String, String>();
									map.put("id", id+"");
									map.put("title", title);
									map.put("content", content);
									map.put("createdate", createdate);
									map.put("url", url);
									map.put("readstatus", readstatus+"");
									mArray.add(map);
								}
								// Advances by the rows actually returned, which can be fewer than
								// list_num on the last page.
								start_pos = start_pos + mJSONArray.length();
								// The first load attaches the adapter; later loads, marked by
								// loadmoreFlg, only notify it.
								if (loadmoreFlg) {
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									mynoticeListView.setAdapter(listAdapter);
								}
								// Example: with total_num 32 and pages of 15, the third reply adds
								// 2 rows and fills the list, which sets listfull and stops both
								// scroll and pull-up loading.
								if (mArray.size() == total_num) {
									listfull = true;
									mynoticeListView.setPullLoadEnable(false);
								}
								
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 更新通知接口
	 */
	private String URL_READ_USER_NOTICE = ConstUtils.BASEURL + "readusernotice.php";

	private Handler readHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// The reply's result is kept in readresult; the row's readstatus in mArray is
					// not changed here.
					readresult = ((JSONObject) msg.obj).getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/*点击事件处理*/
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_title_back:
			// Emptying the shared list makes the next instance fetch from the first page.
			mArray.clear();
			finish();
			break;
		case R.id.titleSetting:
			// The button is hidden in onCreate, and a tap only shows a toast.
			Toast.makeText(this, "清空", Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same cleanup as the title back button, so system back also discards the cached rows.
			mArray.clear();
			finish();
			return true;
		}
		// Other keys, such as volume, go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
}
