/*
 * Shows the logged-in user's cash coupons in a paged pull-to-load list, with a header giving the
 * usable-coupon count and a link to the coupon description text. Each page is requested on a
 * background thread through ConnectPHPToGetJSON, and its JSON reply is handled on the main thread
 * by one of two Handlers. The rows live in the static list
 * ListDataUtils.MyaccountListActivity_mArray, which this activity shares with its adapter. When
 * that list already holds rows, the screen restores them along with the count and info cached in
 * SharedPreferences, and sends no request. Tapping a usable coupon asks for confirmation, posts
 * its id to the use endpoint and, on success, reloads the list from offset 0.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MyaccountAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;
import com.evdevan.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyaccountActivity extends Activity implements IXListViewListener, OnClickListener{
	private Context context;
	private ImageView btn_title_back;
	private TextView tvTitle,tvMyaccountVoucherNum,tvMyaccountVoucherIntroduces;
	private XListView myaccountListView;
	/**
	 * Holds the same object as ListDataUtils.MyaccountListActivity_mArray and the adapter's list,
	 * so clearing it here also empties the cached rows.
	 */
	public ArrayList< HashMap<String,String> > mArray;
	private ProgressDialogShowOrHide pdsh;
	private int uid;
	private SharedPreferences shared;
	private Editor editor;
	/**
	 * list_num is the page size sent to the server; start_pos is the offset of the next page,
	 * which equals the number of rows loaded so far.
	 */
	public int list_num,start_pos;
	/**
	 * total_num is the server's total row count and is used to detect a full list; total_num_ok is
	 * the usable-coupon count shown in the header.
	 */
	protected int total_num,total_num_ok;
	/**
	 * The longer screen side minus 60 and minus 31*3 pixels; setListPosition compares the list's
	 * height against it.
	 */
	private int  midwindows_height;
	protected int result;
	private MyaccountAdapter listAdapter;
	private String URL_GET_MYACCOUNT = ConstUtils.BASEURL +"mycoupon.php";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Load-more requests open no dialog of their own, so pdsh may be null or may still
			// point at an earlier dialog.
			if (pdsh != null){
				pdsh.hideCustomProgressDialog();
			}
			// Cleared on every reply, failures included, so the scroll listener can request a page
			// again.
			loadingmore = false;
			if(msg.obj == null){
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			}else{
				// If the shared static list is gone, all cached data is cleared and the app
				// restarts at WelcomeActivity.
				if(ListDataUtils.MyaccountListActivity_mArray == null){
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				}else{
					try {
						total_num = ((JSONObject)msg.obj).getInt("total_num");
						total_num_ok = ((JSONObject)msg.obj).getInt("total_num_ok");
						coupon_info = ((JSONObject)msg.obj).getString("coupon_info");
						// A total of 0 skips parsing the rows, but the counts and info are still
						// stored below.
						if(total_num!=0){
							JSONArray mJSONArray = ((JSONObject)msg.obj).getJSONArray("list");
							result = ((JSONObject)msg.obj).getInt("result");
							if(result==0){
								if(mArray.size()==total_num) myaccountListView.setPullLoadEnable(false);
								for(int i=0;i<mJSONArray.length();i++){
									JSONObject mjsonObject = mJSONArray.getJSONObject(i);
									int id = mjsonObject.getInt("id");
									int couponid = mjsonObject.getInt("couponid");
									int status = mjsonObject.getInt("status");
									String createdate = mjsonObject.getString("createdate");
									String picname = mjsonObject.getString("picname");
									HashMap<String,String> map = new HashMap<String, String>();
									map.put("id", id+"");
									map.put("couponid", couponid+"");
									map.put("status", status+"");
									map.put("createdate", createdate);
									map.put("picname", picname);
									mArray.add(map);
								}
								// Advances the offset by the rows received, for example 0 then 15
								// then 30.
								start_pos += mJSONArray.length();
								// The first load attaches the adapter; later loads and refreshes
								// only notify it, because it already holds mArray.
								if(loadmoreFlg)
								{
								    listAdapter.mArray=mArray;
									listAdapter.notifyDataSetChanged();
								}else{
									myaccountListView.setAdapter(listAdapter);
								}
								// List is full, temporarily disabled loadmore
								if(mArray.size()==total_num){
									listfull = true;
									myaccountListView.setPullLoadEnable(false);
								}
											
								
							}
						}
						// Cached so that onCreate can restore the header without a request when
						// rows are already present.
						editor.putInt("total_num_ok", total_num_ok);
						editor.putString("coupon_info", coupon_info);
						editor.commit();
						tvMyaccountVoucherNum.setText("有" + total_num_ok + "张现金券可用");
						tvMyaccountVoucherIntroduces.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				}	
			}
			super.handleMessage(msg);
		}
	};
	private String URL_USE_COUPON = ConstUtils.BASEURL + "usecoupon.php";
	@SuppressLint("HandlerLeak")
	private Handler couponHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Hides the dialog that was opened in the confirm click.
			pdsh.hideCustomProgressDialog();
			if(msg.obj == null){
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			}else{
				try {
					useResult = ((JSONObject)msg.obj).getInt("result");
					if(useResult == 0){
						Toast.makeText(context, "您已成功使用该现金券", Toast.LENGTH_SHORT).show();
						// Using a coupon changes its status, so the list is reloaded from offset
						// 0. It is cleared first so the new rows do not append to the old ones, and
						// the pending reload keeps the scroll listener from asking for it again.
						loadingmore = true;
						start_pos = 0;
						list_num = 15;						
						mArray.clear();
						listAdapter.notifyDataSetChanged();
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("uid", ""+uid));
						params.add(new BasicNameValuePair("start_pos", ""+start_pos));
						params.add(new BasicNameValuePair("list_num", ""+list_num));
						new Thread(new ConnectPHPToGetJSON(URL_GET_MYACCOUNT, handler, params)).start();
						// The list handler hides this dialog when the reloaded page arrives.
						pdsh = new ProgressDialogShowOrHide();
						pdsh.showCustomProgrssDialog("", context);
					}else{
						Toast.makeText(context, "使用该现金券失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "使用该现金券失败", Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};
	protected String coupon_info;
	protected int useResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		// uid is 0 when no id is stored under "userInfo".
		uid = shared.getInt("id", 0);
		editor = shared.edit();
		list_num = 15;//列表默认加载15项
		mArray = ListDataUtils.MyaccountListActivity_mArray;
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的账户");
		tvMyaccountVoucherNum = (TextView) findViewById(R.id.tv_myaccount_voucher_num);
		tvMyaccountVoucherIntroduces = (TextView) findViewById(R.id.tv_myaccount_voucher_introduces);
		tvMyaccountVoucherIntroduces.setOnClickListener(this);
		myaccountListView = (XListView) findViewById(R.id.listview_myaccount);
		myaccountListView.setPullLoadEnable(true);
		// 设置刷新时间
		myaccountListView.setRefreshTime();
		// 设置监听，start-refresh-loadmore
		myaccountListView.setXListViewListener(this, 1);
		
		
		
        listAdapter = new MyaccountAdapter(context, mArray);
        myaccountListView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			final int position, long id) {
        		// The list position is shifted by one against mArray: position 1 is index 0.
        		// Status "0" means used and "2" means frozen; any other value can be used.
        		if(mArray.get(position-1).get("status").equals("0")){
        			Toast.makeText(context, "该现金券已被使用", Toast.LENGTH_SHORT).show();
        		}else if(mArray.get(position-1).get("status").equals("2")){
        			Toast.makeText(context, "该现金券已冻结", Toast.LENGTH_SHORT).show();
        		}else{
        			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("确认使用吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							// Only the row's id is sent; the reply goes to couponHandler.
							params.add(new BasicNameValuePair("id", mArray.get(position-1).get("id")));
							new Thread(new ConnectPHPToGetJSON(URL_USE_COUPON, couponHandler, params)).start();
							pdsh = new ProgressDialogShowOrHide();
							pdsh.showCustomProgrssDialog("", context);
							dialog.dismiss();
						}							
					}).show();
        		}
        		
        	}
		});
        // Adding autoloadmore
        myaccountListView.setOnScrollListener(new OnScrollListener() {
        	
        	@Override
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		
        	}
        	
        	@Override
        	public void onScroll(AbsListView view, int firstVisibleItem,
        			int visibleItemCount, int totalItemCount) {
        		// Fires when the last visible row is within 7 of the end, for example first 10,
        		// visible 8 and total 25. The all-zero case, before any rows are laid out, is
        		// skipped.
        		if((firstVisibleItem+visibleItemCount+7>=totalItemCount)&&(loadingmore==false))
        		{
        			Log.v("AutoLoad", "Start to Autoloadmore ");
        			if(!((firstVisibleItem==0)&&(visibleItemCount==0)&&(totalItemCount==0)))
        			{
        				if(!listfull)
        				{
        					 onLoadMore(0);
        				}
        			}
        		}
        	}
        });
        
        /*
         * 获取现金券列表
         */
        int windows_height = getDisplayMetricsHeight();
        midwindows_height = windows_height - 60 - 31 * 3;
		// An empty list fetches the first page behind a dialog. Otherwise the cached rows are
		// shown, and start_pos continues from their count.
		if (mArray.size() == 0) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid",""+uid));
			params.add(new BasicNameValuePair("start_pos", ""+start_pos));
			params.add(new BasicNameValuePair("list_num", ""+list_num));
			new Thread(new ConnectPHPToGetJSON(URL_GET_MYACCOUNT, handler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			total_num_ok = shared.getInt("total_num_ok", 0);
			coupon_info = shared.getString("coupon_info", "");
			tvMyaccountVoucherNum.setText("有" + total_num_ok + "张现金券可用");
			tvMyaccountVoucherIntroduces.setVisibility(View.VISIBLE);
			myaccountListView.setAdapter(listAdapter);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_myaccount_voucher_introduces:
			Intent intent = new Intent(context, AboutActivity.class);
			intent.putExtra("service_aboutme", coupon_info);
			intent.putExtra("titleStr","现金券说明");
			startActivity(intent);
			break;
		case R.id.btn_title_back:
			// Emptying the shared list makes the next visit fetch again.
			mArray.clear();
			finish();
		default:
			break;
		}
	}
	/**
	 * Taking the larger of width and height gives the long side in either orientation.
	 */
	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();  
	    int height = getWindowManager().getDefaultDisplay().getHeight();  
	    return Math.max(width, height); 
	}
    /**
     * Measures the list, scrolls to the top, and allows pull-up loading only when the list is
     * taller than midwindows_height.
     */
    private void setListPosition(final XListView xListView,
    		final ArrayList< HashMap<String,String> > workMArray) {
    	int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
    	xListView.setSelection(0);
    	if(midwindows_height < ListViewH){
			xListView.setPullLoadEnable(true);
    	}else{
			xListView.setPullLoadEnable(false);
    	}
    }
	@Override
	public void onRefresh(int id) {
		// Pull dowon to refresh List
		loadmoreFlg=true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;//列表起始项
		list_num = 15;//列表默认加载15项
		mArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}
	
	@Override
	public void onLoadMore(int id) {
		// push up to Load more List, unless a load is pending (it would ask for the same offset)
		if(loadingmore) return;
		// Makes the handler notify the existing adapter, and marks a request as pending so that
		// scrolling does not send a duplicate.
		loadmoreFlg=true;
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid",""+uid));
		params.add(new BasicNameValuePair("start_pos", ""+start_pos));
		params.add(new BasicNameValuePair("list_num", ""+list_num));
		new Thread(new ConnectPHPToGetJSON(URL_GET_MYACCOUNT, handler, params)).start();
	}
	/**
	 * loadmoreFlg selects notify over setAdapter, loadingmore marks a pending page request, and
	 * listfull stops auto-loading once every row is loaded.
	 */
	boolean loadmoreFlg=false,loadingmore=false,listfull=false;

	// 重写Activity键盘监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the shared rows before finishing, as the title back icon does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mArray.clear();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
