/*
 * Shows the list of paper categories fetched from paper_type.php and sends taps to other screens.
 * onCreateView builds the views, reads uid and ownertype from the "userInfo" preferences and
 * starts a background ConnectPHPToGetJSON request. Every reply, whether from that call, onRefresh
 * or onLoadMore, lands in ptHandler on the main thread. ptHandler appends each category to mArray,
 * which backs the adapter, and an empty list to the shared ListDataUtils.PaperListActivity_mArray,
 * so the two grow in step and the position passed to PaperListActivity indexes both. start_pos,
 * total_num and loadmoreFlg carry paging state between the request methods and the handler.
 */
package com.evdevan.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.PaperGenetatorActivity;
import com.evdevan.activity.PaperListActivity;
import com.evdevan.activity.R;
import com.evdevan.activity.WelcomeActivity;
import com.evdevan.adapter.PaperClassListAdapter;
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

public class PaperFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {

	private ImageView iv_people,btn_title_back;
	private LinearLayout layoutPaperTel, layoutPaperGenerator;
	private Context context;
	private XListView paperClassListView;
	private PaperClassListAdapter paperClassListAdapter;
	private String URL_GETPAPERTYPE = ConstUtils.BASEURL + "paper_type.php";
	private ProgressDialogShowOrHide pdsh;
	private SharedPreferences shared;
	public ArrayList<HashMap<String, String>> mArray;
	public int start_pos;// 起始值
	private int uid;
	protected int total_num, result;
	private TextView tv;
	private int ownertype;
	protected String paper_tel;
	/**
	 * Runs on the main thread once per reply. The progress dialog is hidden first so it closes on
	 * every path, and a null msg.obj is treated as a failed connection.
	 */
	private Handler ptHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null) return;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				// A null shared list is treated as lost app state: all ListDataUtils data is
				// cleared and the app restarts at WelcomeActivity, closing the host activity.
				if (ListDataUtils.PaperListActivity_mArray == null) {
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					getActivity().finish();// 关闭当前MainActivity
				} else {
					try {
						paper_tel = ((JSONObject) msg.obj).getString("paper_tel");
						total_num = ((JSONObject) msg.obj).getInt("total_num");
						// paper_tel is kept even when total_num is 0, but "list" and "result" are
						// read only when the server reports entries, and rows are added only when
						// result is 0.
						if (total_num != 0) {
							JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
							result = ((JSONObject) msg.obj).getInt("result");
							if (result == 0) {
								// Only the first page empties the shared list. Example: total_num
								// 12, and a first reply of 10 items clears it, adds 10 maps and 10
								// empty inner lists, and moves start_pos to 10. A second reply of
								// 2 brings mArray to 12, equal to total_num, so pull-to-load is
								// switched off.
								if (start_pos == 0) ListDataUtils.PaperListActivity_mArray.clear();
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.getJSONObject(i);
									int id = jsonItem.getInt("id");
									String typename = jsonItem.getString("typename");
									String picname = jsonItem.getString("picname");
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", id + "");
									map.put("typename", typename);
									map.put("picname", picname);
									mArray.add(map);
									// One empty list per category keeps the shared list
									// index-aligned with mArray.
									ListDataUtils.PaperListActivity_mArray.add(new ArrayList<HashMap<String, String>>());
								}
								start_pos += mJSONArray.length();
								// loadmoreFlg stays false until onRefresh or onLoadMore first
								// runs, so the initial load attaches the adapter and later replies
								// refresh the same adapter in place.
								if (loadmoreFlg) {
									paperClassListAdapter.mArray = mArray;
									paperClassListAdapter.notifyDataSetChanged();
								}else{
									paperClassListView.setAdapter(paperClassListAdapter);
								}
								if (mArray.size() == total_num) {
									paperClassListView.setPullLoadEnable(false);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * The longer screen side minus 60 and 93. setListPosition compares it with the list's measured
	 * height.
	 */
	private int midwindows_height;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.paper_fragment, null);
		this.context = getActivity();
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// uid is 0 when no "id" is stored, and onClick treats 0 as not logged in.
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		btn_title_back = (ImageView) view.findViewById(R.id.btn_title_back);
		btn_title_back.setVisibility(View.GONE);
		iv_people = (ImageView) view.findViewById(R.id.iv_people);
		iv_people.setVisibility(View.VISIBLE);
		iv_people.setOnClickListener(this);

		mArray = new ArrayList<HashMap<String, String>>();
		paperClassListView = (XListView) view.findViewById(R.id.listview_paper_type);
		paperClassListView.setPullLoadEnable(false);
		paperClassListView.setPullRefreshEnable(false);
		paperClassListView.setRefreshTime();
		paperClassListView.setXListViewListener(this,1);// 添加监听器
		paperClassListAdapter = new PaperClassListAdapter(context, mArray);
		paperClassListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				// The position is shifted down by one before indexing mArray. Position 1 opens
				// mArray[0] and sends "0" as the "position" extra; the id also travels as a
				// string.
				int i = position - 1;
				Intent intent = new Intent(context, PaperListActivity.class);
				intent.putExtra("id", mArray.get(i).get("id"));
				intent.putExtra("typename", mArray.get(i).get("typename"));
				intent.putExtra("position", i + "");
				startActivity(intent);
			}
		});
		
		layoutPaperTel = (LinearLayout) view.findViewById(R.id.layout_paper_tel);
		layoutPaperGenerator = (LinearLayout) view.findViewById(R.id.layout_paper_generator);
		layoutPaperTel.setOnClickListener(this);
		layoutPaperGenerator.setOnClickListener(this);
		
		// 计算listview高
		int windows_height = getDisplayMetricsHeight();
		// Example: a 1080x1920 display gives max 1920, so midwindows_height is 1767.
		midwindows_height = windows_height - 60 - 93;
		start_pos = 0;
		
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ownertype",ownertype+""));
		// The request sends only ownertype; its reply arrives in ptHandler.
		new Thread(new ConnectPHPToGetJSON(URL_GETPAPERTYPE, ptHandler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv = (TextView) getView().findViewById(R.id.titleTv);
		tv.setText("论文");
	}
	
	public void onResume() {
		super.onResume();
		// uid is re-read on every resume, so a login finished on another screen changes what the
		// people icon opens.
		uid=shared.getInt("id", 0);
	}

	boolean loadmoreFlg = false;
	
	/**
	 * mArray and start_pos are reset before the request, so the reply takes the start_pos == 0
	 * branch and also clears the shared list. The adapter already holds mArray and is refreshed
	 * rather than reattached.
	 */
	public void onRefresh(int id) {
		loadmoreFlg = true;
		start_pos = 0;
		mArray.clear();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ownertype",ownertype+""));
		new Thread(new ConnectPHPToGetJSON(URL_GETPAPERTYPE, ptHandler, params)).start();
		pdsh.showCustomProgrssDialog("", context);
	}

	public void onLoadMore(int id) {
		// Another page is requested only while start_pos is below total_num; otherwise
		// pull-to-load is turned off. No progress dialog is shown for this request.
		if (start_pos < total_num) {
			loadmoreFlg = true;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ownertype",ownertype+""));
			new Thread(new ConnectPHPToGetJSON(URL_GETPAPERTYPE, ptHandler, params)).start();
		}else {
			paperClassListView.setPullLoadEnable(false);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_paper_tel:
			// ACTION_CALL dials at once and needs the CALL_PHONE permission. The number comes from
			// the last paper_type.php reply; until one has arrived the row does nothing.
			if (paper_tel == null) break;
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + paper_tel));
			startActivity(intent);
			break;
		case R.id.layout_paper_generator:
			intent = new Intent(context , PaperGenetatorActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_people:
			// uid 0 opens the login screen. Otherwise the host is cast to MainActivity, which it
			// must be, and switched to the mine tab.
			if (uid == 0) {
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				((MainActivity) getActivity()).myOwnCheckedChanged(MainActivity.main_tab_RadioGroup, R.id.radio_mine);
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);
	}

	private void setListPosition(XListView xListView,
			ArrayList<HashMap<String, String>> alist) {
		// Scrolls to the top and enables pull-to-load only when the list is taller than
		// midwindows_height.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);
		} else {
			xListView.setPullLoadEnable(false);
		}
	}
}
