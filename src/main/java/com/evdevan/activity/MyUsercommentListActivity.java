/*
 * Shows two paged lists of user comments: one fetched with userId as the teacher being commented
 * on, and one with userId as the comment writer. Two title buttons switch between the lists.
 * onCreate asks for page 1 of each list on background threads, and each list's Handler parses the
 * JSON reply on the thread that created the activity, appends rows and binds or refreshes that
 * list's adapter. The status field records which list is showing, and onRefresh, onLoadMore and
 * both scroll listeners act on the list it selects. Paging state lives in parallel _received and
 * _send fields shared by the request code and the handlers.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.evdevan.activity.R;
import com.evdevan.adapter.UserCommentListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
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
 * 用户评价列表（他人评价 / 自己评价）
 * 
 *
 */
public class MyUsercommentListActivity extends Activity implements XListView.IXListViewListener,View.OnClickListener{
	
	private ImageView backImg;
	private TextView receivedCommentBtn;
	private TextView sendCommentBtn;
	
	// 收到的评论
	private XListView receivedUsercommentListView;
	private UserCommentListAdapter receivedAdapter;
	/**
	 * Rows handed to the received adapter; each map holds the nine string keys the handler fills,
	 * with JSON nulls replaced by empty text or "0".
	 */
	public ArrayList<HashMap<String, String>> mArray_received;
	
	/**
	 * Page last asked for; it is advanced before each request and moved back by the handler when a
	 * request fails or returns a nonzero result.
	 */
	private int pageno_received = 1;
	private int pagesize_received = 15;
	/**
	 * Set from total_pages in each good reply; onLoadMore asks for another page only while pageno
	 * is below it.
	 */
	private int total_pages_received = 0;
	/**
	 * Lets onLoadMore ask for page 1 after onRefresh has set pageno to 0, even when total_pages is
	 * also 0.
	 */
	private boolean isRefresh_received = false;
	
	private int start_pos_received;
	private int list_num_received;
	private int result_received = 0; //返回结果，0为正常
	private int total_num_received = 0;
	
	// 自己发表的评论
	private XListView sendUsercommentListView;
	private UserCommentListAdapter sendAdapter;
	public ArrayList<HashMap<String, String> > mArray_send;
	
	private int pageno_send = 1;
	private int pagesize_send = 15;
	private int total_pages_send = 0;
	private boolean isRefresh_send = false;
	
	private int start_pos_send;
	private int list_num_send;
	private int result_send = 0; //返回结果，0为正常
	private int total_num_send = 0;
	
	/**
	 * 1 while the own-comments list shows and 2 while the received list shows; it starts at 1 so
	 * the setStatus call in onCreate switches to the received list.
	 */
	private int status = 1;
	
	private Context context;
	/**
	 * The received list is fetched from this path with userId appended, with pageno and pagesize
	 * sent as parameters.
	 */
	private String URL_GETCOMMENTLIST_RECEIVED = ConstUtils.BASEURL2
			+ "user_comment/list/teacher_user_id/";
	private String userId;
	
	private ProgressDialogShowOrHide pdsh;
	
	private SharedPreferences shared;
	private int ownertype;
	
	/**
	 * Values of the commentListType intent extra; a missing extra counts as TYPE_MYCOMMENTLIST.
	 */
	public static final int TYPE_MYCOMMENTLIST = 0;
	public static final int TYPE_OTHERSCOMMENTLIST = 1;
	private TextView tvTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_usercomment_list);
		
		context=this;
		shared = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		ownertype = shared.getInt("ownertype", 0);
		
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		
		mArray_received=new ArrayList<HashMap<String, String> >();
		mArray_send=new ArrayList<HashMap<String, String> >();
		
		backImg = (ImageView) findViewById(R.id.btn_title_back_select);
		backImg.setOnClickListener(this);
		
		receivedCommentBtn = (TextView) findViewById(R.id.title_left_btn);
		receivedCommentBtn.setText("他人评价");
		receivedCommentBtn.setOnClickListener(this);
		
		sendCommentBtn = (TextView) findViewById(R.id.title_right_btn);
		sendCommentBtn.setText("自己评价");
		sendCommentBtn.setOnClickListener(this);
		
		int commentListType = intent.getIntExtra("commentListType", TYPE_MYCOMMENTLIST);
		// In the others' mode the toggle buttons are hidden and a fixed title is shown instead, so
		// only the received list can be seen.
		if (commentListType == TYPE_OTHERSCOMMENTLIST) {
			receivedCommentBtn.setVisibility(View.GONE);
			sendCommentBtn.setVisibility(View.GONE);
			tvTitle = (TextView) findViewById(R.id.select_titleTv);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText("TA的口碑");
		}
		
		receivedUsercommentListView = (XListView) findViewById(R.id.listview_my_received_comment_list);
        receivedUsercommentListView.setPullLoadEnable(true);
        receivedUsercommentListView.setPullRefreshEnable(true);
        receivedUsercommentListView.setRefreshTime();
        // Both lists register the same listener with id 1, so onRefresh and onLoadMore tell them
        // apart by status, not by id.
        receivedUsercommentListView.setXListViewListener(this, 1);
		receivedAdapter = new UserCommentListAdapter(context, mArray_received);
		
		receivedUsercommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				position -= 1;
			}
		});
		
		receivedUsercommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loading starts when the last visible row is within 7 of the end: with first 5,
				// visible 8 and total 20, 5+8+7=20 reaches 20 and loads. The all-zero case is a
				// list with no rows yet and is skipped, as is a list already marked full.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount) {
					if (!loadingmore_received) {
						Log.v("liuchao", "Start to Autoloadmore ");
						if ((firstVisibleItem == 0 && visibleItemCount == 0
								&& totalItemCount == 0) || listfull_received) {
							Log.v("liuchao", "loadmore false ");
						} else {
							// onLoadMore picks its list by status, which is 2 while this received
							// list is the one showing.
							onLoadMore(0);
						}
					}
				}
			}
		});
		
		sendUsercommentListView = (XListView) findViewById(R.id.listview_my_send_comment_list);
		sendUsercommentListView.setPullLoadEnable(true);
		sendUsercommentListView.setPullRefreshEnable(true);
		sendUsercommentListView.setRefreshTime();
		sendUsercommentListView.setXListViewListener(this, 1);
		sendAdapter = new UserCommentListAdapter(context, mArray_send);
		
		sendUsercommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				position -= 1;
				
			}
		});
		
		sendUsercommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Same trigger as the received list, guarded by the _send flags.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount) {
					if (!loadingmore_send) {
						Log.v("liuchao", "Start to Autoloadmore ");
						if ((firstVisibleItem == 0 && visibleItemCount == 0
								&& totalItemCount == 0) || listfull_send) {
							Log.v("liuchao", "loadmore false ");
						} else {
							// Here onLoadMore is expected to take its status 1 branch, which is
							// the value while this own-comments list is showing.
							onLoadMore(0);
						}
					}
				}
			}
		});
		

        
        // Page 1 is asked for here directly, not through onLoadMore, because onLoadMore needs
        // isRefresh or a known page count before it sends a request.
        pageno_received = 1;
        pagesize_received = 15;
        
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("pageno", "" + pageno_received));
        params.add(new BasicNameValuePair("pagesize", "" + pagesize_received));
        new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_RECEIVED + userId,
				handler_received, params)).start();
		
        // The own-comments list is only fetched in TYPE_MYCOMMENTLIST mode; in the other mode it
        // stays empty and hidden.
        if (commentListType == TYPE_MYCOMMENTLIST) {
        	pageno_send = 1;
        	pagesize_send = 15;
        	
        	ArrayList<BasicNameValuePair> params1 = new ArrayList<BasicNameValuePair>();
        	params1.add(new BasicNameValuePair("pageno", "" + pageno_send));
        	params1.add(new BasicNameValuePair("pagesize", "" + pagesize_send));
        	new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_SEND + userId,
        			handler_send, params1)).start();
		}
        
        
        // Switches status from 1 to 2 so the received list shows first.
        setStatus();
        
        // The dialog is shown after the threads start. Their replies reach the handlers only after
        // onCreate returns on this thread, so pdsh is set by then, and each reply calls hide on
        // it.
        pdsh=new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);
	}

	@Override
	public void onRefresh(int id) {
		// The refresh resets state and then asks for the first page through onLoadMore, which passes
		// its page check because isRefresh is true, and pageno goes from 0 to 1.
		if (status == 2) {
			// Resets only the list that status says is showing: its rows are cleared, auto-load is
			// turned back on and pageno is set to 0.
			loadmoreFlg_received = true;
			start_pos_received = 0;
			list_num_received = 15;
			mArray_received.clear();
			listfull_received = false;
			receivedUsercommentListView.setPullLoadEnable(true);
			loadingmore_received = false;
			pageno_received = 0;
			total_pages_received = 0;
			isRefresh_received = true;
		} else {
			loadmoreFlg_send = true;
			start_pos_send = 0;
			list_num_send = 15;
			mArray_send.clear();
			listfull_send = false;
			sendUsercommentListView.setPullLoadEnable(true);
			loadingmore_send = false;
			pageno_send = 0;
			total_pages_send = 0;
			isRefresh_send = true;
		}
		if (pdsh == null) {
			pdsh=new ProgressDialogShowOrHide();
		}
		pdsh.showCustomProgrssDialog("", context);
		onLoadMore(id);
	}

	@Override
	public void onLoadMore(int id) {
		if (status == 2) {
			// With total_pages 3 and pageno 1, this asks for page 2; once pageno reaches 3, no
			// request goes out until a refresh.
			if (pageno_received < total_pages_received || isRefresh_received) {
				if (isRefresh_received) {
					isRefresh_received = false;
				}
				// This tells the handler to only notify the adapter, once it is attached.
				loadmoreFlg_received = true;
				// Keeps the scroll listener from starting a second request until the handler
				// clears this flag.
				loadingmore_received = true;
				pageno_received++;
				
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("pageno", "" + pageno_received));
				params.add(new BasicNameValuePair("pagesize", "" + pagesize_received));
				new Thread(new ConnectPHPToGetJSONGet(
						URL_GETCOMMENTLIST_RECEIVED + userId, handler_received, params))
						.start();
				Log.v("lishide", "start_pos == " + start_pos_received);
			}
		} else {
			if (pageno_send < total_pages_send || isRefresh_send) {
				if (isRefresh_send) {
					isRefresh_send = false;
				}
				loadmoreFlg_send = true;
				loadingmore_send = true;
				pageno_send++;
				
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("pageno", "" + pageno_send));
				params.add(new BasicNameValuePair("pagesize", "" + pagesize_send));
				new Thread(new ConnectPHPToGetJSONGet(
						URL_GETCOMMENTLIST_SEND + userId, handler_send, params)).start();
				Log.v("lishide", "start_pos == " + start_pos_send);
			}
		}
	}
	
	/**
	 * Runs for each reply to a received-list request. The dialog is hidden and loadingmore cleared
	 * first, whatever the outcome, so scrolling can try again.
	 */
	private Handler handler_received = new Handler(){
		public void handleMessage(Message msg) {
			if(pdsh!=null){
				pdsh.hideCustomProgressDialog();
			}
			loadingmore_received = false;
			// A null obj is how this handler sees a request that got no JSON back.
			if(msg.obj == null){
				// The failed page is asked for again by the next load.
				pageno_received--;
				Toast.makeText(MyUsercommentListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try{
					JSONObject json = (JSONObject) msg.obj;
					// Only result 0 updates the list and page counts. For other codes, only the
					// page number goes back, as after a network failure.
					result_received = json.getInt("result");
					if(result_received == 0){ //正确返回
						JSONObject data = json.getJSONObject("data");
						// getInt throws when total_count or total_pages is missing, and the catch
						// below then leaves the rows unchanged.
						total_num_received = data.getInt("total_count");
						total_pages_received = data.getInt("total_pages");
						JSONArray mJSONArray=data.optJSONArray("list");
						if(mJSONArray != null){
							for(int i=0;i<mJSONArray.length();i++)
							{
								JSONObject jsonItem=mJSONArray.getJSONObject(i);
								
								String id = jsonItem.optString("id", "");
								// Rows without a usable id are dropped, so a page can add fewer
								// rows than its array length.
								if (id.isEmpty() || id.equals("null")) {
									continue;
								}
								
								String score = jsonItem.optString("score", "0");
								// For a JSON null, optString gives the text "null", so each field
								// maps that back to a default: "0" for score, empty text for the
								// rest.
								if (score.equals("null")) {
									score = "0";
								}
								String comment = jsonItem.optString("comment", "");
								if (comment.equals("null")) {
									comment = "";
								}
								String created_on = jsonItem.optString("created_on", "");
								if (created_on.equals("null")) {
									created_on = "";
								}
								String comment_user_id = jsonItem.optString("comment_user_id", "");
								if (comment_user_id.equals("null")) {
									comment_user_id = "";
								}
								String cu_user_name = jsonItem.optString("cu_user_name", "");
								if (cu_user_name.equals("null")) {
									cu_user_name = "";
								}
								String comment_user_headpic = jsonItem.optString("comment_user_headpic", "");
								if (comment_user_headpic.equals("null")) {
									comment_user_headpic = "";
								}
								String comment_user_school = jsonItem.optString("comment_user_school", "");
								if (comment_user_school.equals("null")) {
									comment_user_school = "";
								}
								String comment_user_ownertype = jsonItem.optString("comment_user_ownertype", "");
								if (comment_user_ownertype.equals("null")) {
									comment_user_ownertype = "";
								}
								
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("id", id);
								map.put("score", score);
								map.put("comment", comment);
								map.put("created_on", created_on);
								map.put("comment_user_id", comment_user_id);
								map.put("cu_user_name", cu_user_name);
								map.put("comment_user_headpic", comment_user_headpic);
								map.put("comment_user_school", comment_user_school);
								map.put("comment_user_ownertype", comment_user_ownertype);
								
								mArray_received.add(map);
							}
							// This counts every array element, skipped ones too: a page of 15 with
							// 2 bad ids adds 13 rows but moves start_pos by 15.
							start_pos_received += mJSONArray.length();
							// The first successful response binds the adapter to the list view.
							// Later responses only refresh the data.
							if(loadmoreFlg_received && receivedUsercommentListView.getAdapter() != null){
								receivedAdapter.mArray = mArray_received;
								receivedAdapter.notifyDataSetChanged();
							}else{
								receivedUsercommentListView.setAdapter(receivedAdapter);
								receivedAdapter.mArray = mArray_received;
								receivedAdapter.notifyDataSetChanged();
							}
							
							// With total_pages 3, the reply for page 3 marks the list full and
							// turns off pull-to-load; a total of 0 does the same on the first
							// page.
							if (pageno_received >= total_pages_received) {
								listfull_received = true;
								receivedUsercommentListView.setPullLoadEnable(false);
							}
						}
					} else {
						pageno_received--;
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Field initializers run when the activity is constructed, so this is set before onCreate
	 * builds the own-comments request, even though it is declared below that code.
	 */
	private String URL_GETCOMMENTLIST_SEND = ConstUtils.BASEURL2
			+ "user_comment/list/comment_user_id/";
	/**
	 * Same parsing and paging as handler_received, applied to the own-comments list and its _send
	 * fields.
	 */
	private Handler handler_send = new Handler(){
		public void handleMessage(Message msg) {
			if(pdsh!=null){
				pdsh.hideCustomProgressDialog();
			}
			loadingmore_send = false;
			if(msg.obj == null){
				// As for the received list, the next load asks for this page again.
				pageno_send--;
				Toast.makeText(MyUsercommentListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try{
					JSONObject json = (JSONObject) msg.obj;
					result_send = json.getInt("result");
					if(result_send == 0){ //正确返回
						JSONObject data = json.getJSONObject("data");
						total_num_send = data.getInt("total_count");
						total_pages_send = data.getInt("total_pages");
						JSONArray mJSONArray=data.optJSONArray("list");
						if(mJSONArray != null){
							for(int i=0;i<mJSONArray.length();i++)
							{
								JSONObject jsonItem=mJSONArray.getJSONObject(i);
								
								String id = jsonItem.optString("id", "");
								if (id.isEmpty() || id.equals("null")) {
									continue;
								}
								
								String score = jsonItem.optString("score", "0");
								if (score.equals("null")) {
									score = "0";
								}
								String comment = jsonItem.optString("comment", "");
								if (comment.equals("null")) {
									comment = "";
								}
								String created_on = jsonItem.optString("created_on", "");
								if (created_on.equals("null")) {
									created_on = "";
								}
								String comment_user_id = jsonItem.optString("comment_user_id", "");
								if (comment_user_id.equals("null")) {
									comment_user_id = "";
								}
								String cu_user_name = jsonItem.optString("cu_user_name", "");
								if (cu_user_name.equals("null")) {
									cu_user_name = "";
								}
								String comment_user_headpic = jsonItem.optString("comment_user_headpic", "");
								if (comment_user_headpic.equals("null")) {
									comment_user_headpic = "";
								}
								String comment_user_school = jsonItem.optString("comment_user_school", "");
								if (comment_user_school.equals("null")) {
									comment_user_school = "";
								}
								String comment_user_ownertype = jsonItem.optString("comment_user_ownertype", "");
								if (comment_user_ownertype.equals("null")) {
									comment_user_ownertype = "";
								}
								
								HashMap<String, String> map=new HashMap<String, String>();
								map.put("id", id);
								map.put("score", score);
								map.put("comment", comment);
								map.put("created_on", created_on);
								map.put("comment_user_id", comment_user_id);
								map.put("cu_user_name", cu_user_name);
								map.put("comment_user_headpic", comment_user_headpic);
								map.put("comment_user_school", comment_user_school);
								map.put("comment_user_ownertype", comment_user_ownertype);
								
								mArray_send.add(map);
							}
							start_pos_send += mJSONArray.length();
							// The first good reply binds sendAdapter to the list view; later
							// replies only notify it.
							if(loadmoreFlg_send && sendUsercommentListView.getAdapter() != null){
								sendAdapter.mArray = mArray_send;
								sendAdapter.notifyDataSetChanged();
							}
							else{
								sendUsercommentListView.setAdapter(sendAdapter);
								sendAdapter.mArray = mArray_send;
								sendAdapter.notifyDataSetChanged();
							}
							
							// Stops auto-load and pull-to-load once the last page has arrived,
							// until onRefresh turns them back on.
							if (pageno_send >= total_pages_send) {
								listfull_send = true;
								sendUsercommentListView.setPullLoadEnable(false);
							}
						}
					} else {
						// A nonzero result leaves the rows as they are and moves the page number
						// back.
						pageno_send--;
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * loadmoreFlg_* selects notify-only versus setAdapter, which is still used while no adapter
	 * is attached. loadingmore_* marks a request in flight. listfull_* stops auto-load once the
	 * last page has arrived.
	 */
	boolean loadmoreFlg_received = false;
	boolean loadingmore_received = false;
	boolean listfull_received = false;
	boolean loadmoreFlg_send = false;
	boolean loadingmore_send = false;
	boolean listfull_send = false;

	@Override
	public void onClick(View v) {
		// The back button closes the activity; each toggle button switches lists only when its
		// list is not already showing.
		switch (v.getId()) {
		case R.id.btn_title_back_select:
			this.finish();
			break;
			
		case R.id.title_left_btn:
			// The left button acts only while the own-comments list shows (status 1), so tapping
			// the selected button does nothing.
			if (status == 1) {
				setStatus();
			}
			break;
			
		case R.id.title_right_btn:
			// The right button switches only while the received list shows (status 2).
			if (status == 2) {
				setStatus();
			}
			break;

		default:
			break;
		}
	}
	
	// 切换“他人评价”与“自己评价”两个列表的显示
	private void setStatus() {
		// Status 1 shows the received list and becomes 2; status 2 shows the own-comments list and
		// becomes 1. The selected button gets the select drawable and the colour 0xFFFF006C, the
		// other gets the unselect drawable and white text.
		if (status == 1) {
			receivedCommentBtn.setBackgroundResource(R.drawable.btn_left_select);
			receivedCommentBtn
					.setTextColor(0xFFFF006C);
			sendCommentBtn.setBackgroundResource(R.drawable.btn_right_unselect);
			sendCommentBtn.setTextColor(Color.WHITE);
			sendUsercommentListView.setVisibility(View.GONE);
			receivedUsercommentListView.setVisibility(View.VISIBLE);
			status = 2;
		} else if (status == 2) {
			receivedCommentBtn.setBackgroundResource(R.drawable.btn_left_unselect);
			receivedCommentBtn
					.setTextColor(Color.WHITE);
			sendCommentBtn.setBackgroundResource(R.drawable.btn_right_select);
			sendCommentBtn.setTextColor(0xFFFF006C);
			receivedUsercommentListView.setVisibility(View.GONE);
			sendUsercommentListView.setVisibility(View.VISIBLE);
			status = 1;
		}
	}
	
	
}
