/*
 * Shows the signed-in user's papers as a paged list. list_num rows are fetched per request on
 * background threads and appended on the UI thread by handler. The shared row list from
 * ListDataUtils is emptied on every create, so each visit starts from the first page. Paging state
 * is start_pos, loadingmore and listfull, kept in step by onLoadMore, the scroll listener and
 * handler. Opening a paper starts a detail screen for a result, and a RESULT_OK reply removes that
 * row and moves start_pos back by one.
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

import com.evdevan.adapter.MypaperListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的论文列表界面
 * 
 * */
public class MypaperListActivity extends Activity implements
		XListView.IXListViewListener {

	/**
	 * Page requests carry uid, start_pos and list_num; the reply's total_num, result and list are
	 * read in handler.
	 */
	private String URL_GETMYPAPER = ConstUtils.BASEURL + "mypaper_list.php";
	private ImageView backImg;// 返回按钮
	private TextView tvTitle;// 标题
	private Context context;
	private SharedPreferences shared;
	private int uid;
	private XListView mypaperListView;// 论文列表
	private MypaperListAdapter listAdapter;// 适配器
	/**
	 * Shared with ListDataUtils; each row maps id, title, description and createdate to strings.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * start_pos is the server offset of the next page and is kept equal to the rows held; list_num
	 * is the page size, 15.
	 */
	public int list_num, start_pos;
	protected int total_num;
	protected int result;
	private int midwindows_height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypaper);
		context=this;
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);

		list_num = 15;
		mArray = ListDataUtils.MypaperListActivity_mArray;
		// Emptying the list here means rows from an earlier visit are not shown, and the fetch
		// below starts at offset 0.
		mArray.clear();
		
		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的论文");

		//我的论文列表
		mypaperListView = (XListView) findViewById(R.id.listview_mypaper);
		mypaperListView.setPullLoadEnable(true);
		mypaperListView.setRefreshTime();// 设置刷新时间

		mypaperListView.setXListViewListener(this, 1);

		listAdapter = new MypaperListAdapter(this, mArray);

		mypaperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifted by one so that list position 1 reads mArray entry 0.
				position = position - 1;
				Intent intent = new Intent(context,PaperDetailsActivity.class);
				intent.putExtra("id", mArray.get(position).get("id"));
				intent.putExtra("title", mArray.get(position).get("title"));
				intent.putExtra("createdate", mArray.get(position).get("createdate"));
				intent.putExtra("flgPaper", "1");
				// The position goes out as a string and comes back in onActivityResult to find the
				// row to remove; request code 6 ties the reply to this launch.
				intent.putExtra("position", position+"");
				startActivityForResult(intent, 6);
			}

		});
		
		/*改变ListView的滑动监听*/
		mypaperListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last visible row is within 7 of the end and no
				// request is pending, e.g. 5 + 6 + 7 = 18 >= 18 rows.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount
						&& !loadingmore) {
					Log.v("autoload", "Start to Autoloadmore ");
					// Skips the all-zero callback that comes before layout, and stops once every
					// row is held.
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
		midwindows_height = windows_height - 60 - 93;
		
		if (mArray.size() == 0) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid", uid + ""));
			params.add(new BasicNameValuePair("start_pos", start_pos + ""));
			params.add(new BasicNameValuePair("list_num", list_num + ""));
			Thread t = new Thread(new ConnectPHPToGetJSON(URL_GETMYPAPER,
					handler, params));
			t.start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			mypaperListView.setAdapter(listAdapter);
		}
		
	}

	/**
	 * loadmoreFlg makes handler notify the adapter instead of attaching it, loadingmore blocks
	 * overlapping requests, and listfull stops auto-loading.
	 */
	boolean loadmoreFlg = false, loadingmore = false, listfull = false;

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh(int id) {
		// Resets paging and empties the rows; handler hides the dialog when a reply next arrives.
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
		// A pull-up while a load is pending would ask for the same offset again.
		if (loadingmore) return;
		loadmoreFlg = true;
		// handler clears loadingmore on every reply, failed ones included. Example: after 15 rows
		// this requests start_pos 15.
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));
		Thread t = new Thread(new ConnectPHPToGetJSON(URL_GETMYPAPER,
				handler, params));
		t.start();
	}

	/*详情页返回RESULT_OK时，从列表中移除对应的论文*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*requestCode标示请求的标示   resultCode表示有数据*/
		   if (requestCode == 6 && resultCode == RESULT_OK) {
			   // Removing the row and decrementing start_pos keeps start_pos equal to the rows
			   // held; e.g. with 30 rows, removing position 4 leaves 29 rows and start_pos 29.
			   int pos=Integer.parseInt(data.getStringExtra("position"));
			   mArray.remove(pos);
			   start_pos--;
				listAdapter.mArray = mArray;
				listAdapter.notifyDataSetChanged();
		   }
	}
	
	/**
	 * 获得屏幕的高度
	 * 
	 * @return 屏幕宽、高中的较大值
	 */
	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		// The larger side makes the value the same in either orientation.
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
		// Pull-up loading stays on only when the list is taller than midwindows_height, the longer
		// screen side minus 153.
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
			// Runs on the UI thread for each reply; the dialog and loadingmore are reset before
			// any outcome, so paging can be retried after a failure.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(MypaperListActivity.this, "网络连接失败",
						Toast.LENGTH_LONG).show();
			} else {

				// A missing shared list resets all shared data and returns to the welcome screen.
				if (ListDataUtils.MypaperListActivity_mArray == null) {

					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					try {
						total_num = ((JSONObject) msg.obj).getInt("total_num");
						if (total_num!=0) {
							// Checked before appending: a list that already holds total_num rows
							// turns pull-up loading off.
							if (mArray.size() == total_num) {
								mypaperListView.setPullLoadEnable(false);
							}
							JSONArray mJSONArray = ((JSONObject) msg.obj)
									.getJSONArray("list");
							result = ((JSONObject) msg.obj).getInt("result");
							if (result == 0) {
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray
											.getJSONObject(i);
									int id = jsonItem.getInt("id");
									String title = jsonItem.getString("title");
									String description = jsonItem.getString("description");
									String createdate = jsonItem.getString("createdate");
									HashMap<String, String> map=new HashMap<String, String>();
									map.put("id", id+"");
									map.put("title", title);
									map.put("description", description);
									map.put("createdate", createdate);
									mArray.add(map);
								}
								// Advances by the rows actually returned, which can be fewer than
								// list_num on the last page.
								start_pos = start_pos + mJSONArray.length();
								// The first page attaches the adapter; later pages only notify it.
								if (loadmoreFlg) {
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									mypaperListView.setAdapter(listAdapter);
								}
								// Example: with total_num 20, a second page of 5 rows fills the
								// list, which sets listfull and turns pull-up loading off.
								if (mArray.size() == total_num) {
									listfull = true;
									mypaperListView.setPullLoadEnable(false);
								}

							}
						}else{
							// A total of 0 shows a notice and leaves the list empty.
							Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		// BACK just closes; the list is emptied at the next create. Other keys go to the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}
}
