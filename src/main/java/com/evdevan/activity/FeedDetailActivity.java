/*
 * Shows one post with its comment list, and lets the user comment on it, @-mention a commenter,
 * favor the post and share it. The post header is first filled from the "feed" map passed in the
 * intent and then overwritten by getDetail's server copy, while a PUT raises the read count in
 * parallel. Comments are fetched page by page on worker threads, and each response comes back
 * through a Handler whose handleMessage updates the views. The paging fields pageno, total_pages,
 * isRefresh, loadingmore and listfull are shared by onCreate, onRefresh, onLoadMore, the scroll
 * listener and handler, and must be kept in step. On leaving, the post's position and current
 * counts go back to the caller as result code 1.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.evdevan.adapter.FeedCommentListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONDelete;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.RoundedWebImageView;
import com.evdevan.view.ShareDialog;
import com.evdevan.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetailActivity extends Activity implements XListView.IXListViewListener, View.OnClickListener {
	
	private static final String TAG = "FeedDetailActivity";
    private Context context;
    private static final String URL_PAPERREPLY = ConstUtils.BASEURL2 + "paper_reply";
	private ProgressDialogShowOrHide pdsh;
	/**
	 * The "userInfo" preferences, read for the user's id and owner type; an id of 0 is treated
	 * throughout as not logged in.
	 */
	private SharedPreferences shared;
	private LinearLayout feedLayout;
	private RoundedWebImageView feedThumb;
	private PhotoView feedPic1, feedPic2;
	private TextView feedName, feedTime, feedUniversity, feedOwnerType, feedMajor;
	private TextView feedTitle, feedContent;
	private TextView feedReadCount, feedCommentCount, feedFavorCount, feedCommentHeader ;
	private RelativeLayout feedFavorLayout,feedCommentLayout;
	private LinearLayout feedCommentDivider;
	private ImageView feedFavorImage ;
	private EditText editComment;
	private Button btnComment;
	private ImageView backImg;
	private TextView tvTitle;
	private Button tvShare;
	/**
	 * Post fields handed over by the caller; null when the screen is opened with only a paperId,
	 * in which case getDetail creates it with just the five keys the click listeners read.
	 */
	private HashMap<String, String> feed;
	private String paperId;
	/**
	 * Index of this post in the caller's list, returned unchanged in the result so the caller can
	 * update that row; -1 when the intent has no "position".
	 */
	private int feedPosition = -1;
	/**
	 * Kept as text and returned to the caller on leaving; isFavor "0" means not favored and any
	 * other value favored, and it stays null until feed or getDetail supplies it, which setFavor
	 * checks.
	 */
	private String readCount, isFavor, favorCount;
	
	/**
	 * 0 means not logged in, so the comment and favor clicks open the login screen instead; reread
	 * in onResume.
	 */
	private int uid;
    private int ownertype;
    
    public int list_num; //每次请求的条数
    /**
     * Sent as the page size on every comment request; set to 15 only in onCreate's loading branch,
     * and onRefresh leaves it as is, so refreshed pages use the same size.
     */
    private int pagesize;
    private int pageno = 1; //当前页数
    /**
     * Stays 0 until the first page arrives, so onLoadMore sends nothing before then unless
     * isRefresh is set; on open pageno is 1 and total_pages 0, so an early scroll event cannot
     * send a second request.
     */
    private int total_pages = 0; //总页数
    
    /**
     * Set by onRefresh so that the next onLoadMore runs once even though total_pages has been
     * reset to 0.
     */
    private boolean isRefresh = false;
    
    /**
     * The commenter last tapped in the list, sent as "at" with the next comment unless it matches
     * the user's own id.
     */
    private String atUserId = "";
    private String atUserName = "";
    
    /**
     * URL of the picture shown in feedPic1 after the pic1/pic2 swap, passed to the share dialog
     * together with its bitmap.
     */
    private String mSharedPic1Url = null;
    
    /****************************分享应用**************************************/
    SelectPicPopupWindowActivity mDialogBt;
    private Button his_post_page_open,his_post_page_stop;
    private LinearLayout layout_post_page_open;
    
    private Button tv_share_third_platform_cancle;
	
	private XListView feedCommentListView;
	private FeedCommentListAdapter listAdapter;
	/**
	 * paperId is appended to this base for each page request.
	 */
	private String URL_GETPAPERREPLY = ConstUtils.BASEURL2 + "paper_reply/list/paper_id/";
	/**
	 * Number of list items received since the last reset, raised by each page in handler and only
	 * logged in onLoadMore.
	 */
	public int start_pos; //list开始位置
	/**
	 * Comment rows, one map per comment with the keys handler fills; listAdapter holds this same
	 * list, so clearing or adding here changes what the list shows after a notify.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	protected int result;
	/**
	 * The server's total comment count, returned as reply_count on leaving; 0 until the first page
	 * arrives.
	 */
	protected int total_num = 0;

	/**
	 * Receives every comment-page response on the main thread. Items are appended to mArray, so
	 * mArray must be cleared before starting over, as onRefresh does. loadingmore is reset before
	 * any check, so a failed response does not block later loads. A failed response also steps
	 * pageno back, so the same page is asked for again.
	 */
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			loadingmore = false; 
			if(msg.obj == null){		
				pageno--;
				Toast.makeText(FeedDetailActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			}else{
				try {
					JSONObject json = (JSONObject) msg.obj;
					result = json.getInt("result");
					if (result != 0) {
						Log.w(TAG,"get paper reply list failed");
						pageno--;
						return;
					}
					JSONObject data = json.optJSONObject("data");
					if (data == null) {
						Log.w(TAG,"get paper reply list failed, data is null");
						pageno--;
						return;
					}
					// The totals come with every page, so the header text and counter are
					// refreshed each time, including after a new comment is posted.
					total_num = data.optInt("total_count", 0);
					total_pages = data.optInt("total_pages", 0);
					Log.v("alice", "total_num == " + total_num);
		            String feedCommentHeaderText = getString(R.string.feed_detail_comment_header, total_num);
		            feedCommentHeader.setText(feedCommentHeaderText);
		            feedCommentCount.setText("" + total_num);
		            
					JSONArray mJSONArray = data.optJSONArray("list");
					if(mJSONArray != null){
						for(int i =0; i< mJSONArray.length(); i++){
							
							JSONObject jsonItem = mJSONArray.optJSONObject(i);
							if (jsonItem == null) continue;
							
							String id = jsonItem.optString("id",""); // 评论id
							// optString gives the text "null" for a JSON null, so each field is
							// checked for it; a comment with no usable id is dropped, while the
							// other fields fall back to "".
							if (id.isEmpty() || id.equals("null")) continue;
							
							String content = jsonItem.optString("content","");
							if (content.equals("null")) content = "";
							
							String at_user_id = jsonItem.optString("at_user_id","");
							if (at_user_id.equals("null")) at_user_id = "";
							
							String at_user_name = jsonItem.optString("at_user_name","");
							if (at_user_name.equals("null")) at_user_name = "";
							
							String created_on = jsonItem.optString("created_on","");
							if (created_on.equals("null")) created_on = "";
							
							String paper_reply_user_id = jsonItem.optString("paper_reply_user_id","");
							if (paper_reply_user_id.equals("null")) paper_reply_user_id = "";
							
							String paper_reply_user_name = jsonItem.optString("paper_reply_user_name","");
							if (paper_reply_user_name.equals("null")) paper_reply_user_name = "";
							
							String paper_reply_user_mobile = jsonItem.optString("paper_reply_user_mobile","");
							if (paper_reply_user_mobile.equals("null")) paper_reply_user_mobile = "";
							
							String paper_reply_user_school = jsonItem.optString("paper_reply_user_school","");
							if (paper_reply_user_school.equals("null")) paper_reply_user_school = "";
							
							String paper_reply_user_ownertype = jsonItem.optString("paper_reply_user_ownertype","");
							if (paper_reply_user_ownertype.equals("null")) paper_reply_user_ownertype = "";
							
							String paper_reply_user_headpic = jsonItem.optString("paper_reply_user_headpic","");
							if (paper_reply_user_headpic.equals("null")) paper_reply_user_headpic = "";

							HashMap<String, String> map=new HashMap<String, String>();
							map.put("id", id);
							map.put("content", content);
							map.put("at_user_id", at_user_id);
							map.put("at_user_name", at_user_name);
							map.put("created_on", created_on);
							map.put("paper_reply_user_id", paper_reply_user_id);
							map.put("paper_reply_user_name", paper_reply_user_name);
							map.put("paper_reply_user_mobile", paper_reply_user_mobile);
							map.put("paper_reply_user_school", paper_reply_user_school);
							map.put("paper_reply_user_ownertype", paper_reply_user_ownertype);
							map.put("paper_reply_user_headpic", paper_reply_user_headpic);
							mArray.add(map);
						}
						// Counts the raw array length, skipped items included; e.g. 15 items with
						// one lacking an id raise start_pos by 15 but mArray by 14.
						start_pos += mJSONArray.length();
						// loadmoreFlg is false only for the first answer after onCreate, which
						// sets the adapter again; once onLoadMore or onRefresh has run it is true
						// and only a notify is done.
						if(loadmoreFlg){
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();
						}else{
							feedCommentListView.setAdapter(listAdapter);
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();
						}
					}
					// E.g. with total_pages 3, the answer to page 3 leaves pageno at 3, so loading
					// stops; with no comments total_pages is 0 and page 1 already ends it.
					if(pageno >= total_pages){
						listfull = true;
						feedCommentListView.setPullLoadEnable(false); //禁止autoloadmore
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Handles the comment POST answer. A result of 0 with a non-zero ban_speak means the comment
	 * was refused, so the server's message is shown and the typed text is kept; any other result,
	 * a parse error or a null answer shows the failure toast.
	 */
	private Handler replyHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.obj != null){		
				JSONObject json = (JSONObject) msg.obj;
				try {
					int result = json.getInt("result");
					if (result == 0) {
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							int ban_speak = data.optInt("ban_speak", 0);
							if (ban_speak != 0) {
								String ban_msg = data.optString("msg", "");
								Toast.makeText(context, ban_msg, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						Log.d(TAG,"reply paper success");
						
						Toast.makeText(context, "发表评论成功", Toast.LENGTH_LONG).show();
						editComment.setText("");
						feedCommentListView.setSelection(0);
						// onRefresh only empties the list and resets paging; the new comment shows
						// once onLoadMore fetches page 1 again.
						onRefresh(1);
					} else {
						Log.w(TAG,"reply paper failed");
						Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.w(TAG,"reply paper failed");
					Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}else{
				Log.w(TAG,"reply paper failed");
				Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Answer to the read-count PUT from onCreate; the outcome is only logged and changes nothing
	 * on screen.
	 */
	private Handler addWatchNumHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.obj != null){
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = obj.getInt("result");
					if(result == 0){
						Log.d(TAG,"add watch number success");
					} else {
						Log.w(TAG,"add watch number failed");
					}
				} catch (JSONException e) {
					Log.w(TAG,"add watch number failed");
					e.printStackTrace();
				}
			} else {
				Log.w(TAG,"add watch number failed");
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);
		
		context = this;
		
		shared = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		
		Intent intent = getIntent();
		// The caller's map, or null when only paperId was passed.
		feed = (HashMap<String, String>) intent.getSerializableExtra("feed");
		feedPosition = intent.getIntExtra("position", -1);
		// The paperId extra wins; the feed's "id" is used only when that extra is missing.
		paperId = intent.getStringExtra("paperId");
		if (paperId == null && feed != null) {
			paperId = feed.get("id");
		}
		
		//add watch number
	    String URL_ADDWATCHNUM = ConstUtils.BASEURL2 + "paper/read/id/" + paperId;
	    ArrayList<BasicNameValuePair> aparams = new ArrayList<BasicNameValuePair>();
		// Sent with an empty parameter list; the answer only reaches addWatchNumHandler's log.
		new Thread(new ConnectPHPToGetJSONPut(URL_ADDWATCHNUM, addWatchNumHandler,aparams)).start();
		
		// Must exist before listAdapter is built from it and before handler can add to it.
		mArray = new ArrayList<HashMap<String, String>>();
		
		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.titleTv);
		tvTitle.setText("帖子详情");
		
		tvShare = (Button)findViewById(R.id.titleshare);
		tvShare.setVisibility(View.VISIBLE);
		tvShare.setOnClickListener(this);
		
		editComment = (EditText)findViewById(R.id.edit_feed_comment);
		btnComment = (Button)findViewById(R.id.btn_feed_comment);		
		btnComment.setOnClickListener(this);
		
		
		// Inflated without a parent and added as a list header at the end of onCreate, so the post
		// scrolls together with its comments.
		feedLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.listview_item_feed, null);
		feedThumb = (RoundedWebImageView) feedLayout.findViewById(R.id.feed_item_thumb);
		feedPic1 = (PhotoView) feedLayout.findViewById(R.id.feed_item_pic1);
		feedPic2 = (PhotoView) feedLayout.findViewById(R.id.feed_item_pic2);

		feedName = (TextView) feedLayout.findViewById(R.id.feed_item_name);

		feedTime = (TextView) feedLayout.findViewById(R.id.feed_item_time);
		feedUniversity = (TextView) feedLayout.findViewById(R.id.feed_item_university);
		feedOwnerType = (TextView) feedLayout.findViewById(R.id.feed_item_ownertype);
		
		feedMajor = (TextView) feedLayout.findViewById(R.id.feed_item_major);
		feedTitle = (TextView) feedLayout.findViewById(R.id.feed_item_title);
		feedTitle.setTextIsSelectable(true);
		feedContent = (TextView) feedLayout.findViewById(R.id.feed_item_content);
		feedContent.setTextIsSelectable(true);
		
		his_post_page_open = (Button)feedLayout.findViewById(R.id.his_post_page_open);
		his_post_page_open.setOnClickListener(this);
		his_post_page_stop = (Button)feedLayout.findViewById(R.id.his_post_page_stop);
		his_post_page_stop.setOnClickListener(this);
		layout_post_page_open = (LinearLayout)findViewById(R.id.layout_post_page_open);
		// The content starts clamped to four lines; the open and stop buttons switch between this
		// and the expanded form.
		feedContent.setLines(4);
	    
		feedReadCount = (TextView) feedLayout.findViewById(R.id.feed_item_readcount);
		feedCommentCount = (TextView) feedLayout.findViewById(R.id.feed_item_commentcount);

		feedFavorCount = (TextView) feedLayout.findViewById(R.id.feed_item_favorcount);
		feedCommentLayout = (RelativeLayout)feedLayout.findViewById(R.id.layout_feed_item_comment);
		feedCommentLayout.setOnClickListener(this);
		feedFavorLayout = (RelativeLayout) feedLayout.findViewById(R.id.layout_feed_item_favor);
		feedFavorLayout.setOnClickListener(this);
		feedFavorImage = (ImageView) feedLayout.findViewById(R.id.feed_item_favor);
		
		feedCommentDivider = (LinearLayout) feedLayout.findViewById(R.id.layout_feed_item_comment_divider);
		
        feedCommentHeader = (TextView) feedLayout.findViewById(R.id.feed_item_comment_header);
        feedCommentDivider.setVisibility(View.VISIBLE); /* show comment list */

		// Prefills the header from the caller's map so something shows before getDetail answers;
		// title, is_favor, pic1 and pic2 are dereferenced here, so the caller must supply them
		// non-null.
		if(feed !=null){
			String username = feed.get("username");
			String mobile = feed.get("mobile");
			String name = ConstUtils.getUserName(username, mobile);
			feedName.setText(name);
			
			String convertedDate = ConstUtils.getConvertedDateTime(feed.get("createddate"));
			feedTime.setText(convertedDate);
			
			feedUniversity.setText(feed.get("school"));
			feedOwnerType.setText(ConstUtils.getOwnerType(feed.get("ownertype")));
			feedMajor.setText(feed.get("specialty"));
			
			String title = feed.get("title");
			if(title.isEmpty()){
				feedTitle.setVisibility(View.GONE);
			}else{
				feedTitle.setText(title);
			}
			feedContent.setText(feed.get("content"));
			readCount = feed.get("read_count");
			feedReadCount.setText(readCount);
			feedCommentCount.setText(feed.get("reply_count"));
			
			favorCount = feed.get("favor");
			feedFavorCount.setText(favorCount);
			
			isFavor = feed.get("is_favor");
			if (!isFavor.equals("0")) {
				feedFavorImage.setImageResource(R.drawable.feed_praise);
			} else {
				feedFavorImage.setImageResource(R.drawable.feed_unpraise);
			}
			
			String headpic = feed.get("headpic");
			String pic1 = feed.get("pic1");
			String pic2 = feed.get("pic2");
			// Moves a lone second picture into the first slot; e.g. pic1 "" and pic2 "b.jpg"
			// become pic1 "b.jpg" and pic2 "", so feedPic1 shows it and feedPic2 stays empty.
			if (pic1.isEmpty()) {
				pic1 = pic2;
				pic2 = "";
			}
			mSharedPic1Url = pic1;
			ImageLoader.getInstance().displayImage(headpic, feedThumb, ConstUtils.optionsThumb);

			ThumbClickListener thumbClickListener = new ThumbClickListener();
			feedThumb.setOnClickListener(thumbClickListener);
			feedName.setOnClickListener(thumbClickListener);

			PicClickListener picClickListener = new PicClickListener();

			if (pic1.isEmpty() && pic2.isEmpty()) {
				feedPic1.setVisibility(View.GONE);
				feedPic2.setVisibility(View.GONE);
			} else {
				if (!pic1.isEmpty()) {
					ImageLoader.getInstance().displayImage(pic1, feedPic1, ConstUtils.options);
					feedPic1.setOnClickListener(picClickListener);
				}

				if (!pic2.isEmpty()) {
					ImageLoader.getInstance().displayImage(pic2, feedPic2, ConstUtils.options);
					feedPic2.setOnClickListener(picClickListener);
				}
			}
		}
		// Runs whether or not feed was passed, and its answer overwrites these views with the
		// server's values.
		getDetail(paperId);

		feedCommentListView = (XListView)findViewById(R.id.listview_feed_comments);
		
		feedCommentListView.setPullLoadEnable(true);
		feedCommentListView.setPullRefreshEnable(true);
		feedCommentListView.setRefreshTime();
		// Registers this activity for the list's pull-to-refresh and pull-to-load callbacks,
		// onRefresh and onLoadMore.
		feedCommentListView.setXListViewListener(this, 1);
		listAdapter = new FeedCommentListAdapter(context, mArray);
		
		feedCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// skip the list's two header rows
				int i = position - 2;
				// Taps on header rows or past the last comment are ignored; e.g. position 2 maps
				// to mArray index 0.
				if (i < 0 || i >= mArray.size()) return; 
				
				HashMap<String, String> commentItem = mArray.get(i);
				atUserId = commentItem.get("paper_reply_user_id");
				atUserName = commentItem.get("paper_reply_user_name");
				if (atUserId == null || atUserId.isEmpty()) return;
				if (atUserName == null || atUserName.isEmpty()) return;
				
				String strUid = "" + uid;
				// Tapping one's own comment sets no @ hint, and onClick also drops "at" for the
				// user's own id, so it only opens the keyboard.
				if (!atUserId.equals(strUid)) {
					editComment.setHint("@" + atUserName);
				}
				
				editComment.requestFocus();
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				inputManager.showSoftInput(editComment, 0);    
				
			}
		});
		feedCommentListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){
				// Loads ahead when the visible window is within 7 rows of the end; e.g. first 10,
				// visible 8, total 25 gives 10+8+7=25, so loading starts, and loadingmore blocks
				// repeats until handler answers.
				if(firstVisibleItem+visibleItemCount+7 >= totalItemCount
	            		&& !loadingmore){	
	            	Log.v("bob","Start to Autoloadmore ");
	            	// All zeros is a call made before the list has any rows; once listfull is set,
	            	// scrolling requests nothing more.
	            	if(firstVisibleItem==0 && visibleItemCount==0 && totalItemCount==0 || listfull){
	            		Log.v("bob", "loadmore false ");
	            	}else{
	            		onLoadMore(0);
	            	}
	            	
	            }
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
		});
		feedCommentListView.setAdapter(listAdapter);
		// mArray was created empty above and nothing can add to it before onCreate returns, so the
		// loading branch is the one taken here.
		if(mArray.size()!=0){
			listAdapter.mArray = mArray;
			listAdapter.notifyDataSetChanged();
			start_pos = mArray.size();
			list_num = 15;
			Log.v("alice","222 size="+mArray.size());
		}else{
			/*加载评论*/
			start_pos = 0;
			list_num  = 15;
			pageno = 1;
			pagesize = 15;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pageno", ""+pageno));
			params.add(new BasicNameValuePair("pagesize", ""+pagesize));
			// Requests page 1; handler steps pageno back if this fails.
			new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERREPLY + paperId,handler,params)).start();
			
			pdsh = new ProgressDialogShowOrHide();
			// Hidden by handler on any answer, success or failure.
			pdsh.showCustomProgrssDialog("",context);	
		}
		
		feedCommentListView.addHeaderView(feedLayout);
		
	}
	
	@Override
    protected void onResume() {
		// Rereads the id so a change to the stored "id" made while this screen was in the
		// background is used by the next comment or favor.
		uid = shared.getInt("id", 0);
    	super.onResume();
    }
	
	/**
	 * Clears the loaded comments, telling the adapter, and the paging state but sends no request
	 * itself. The next onLoadMore fetches page 1, usually from the scroll listener once the emptied
	 * list is near its end. The progress dialog stays up until handler answers.
	 */
	@Override
	public void onRefresh(int id) {
		loadmoreFlg = true;
		start_pos = 0;
		list_num  = 15;
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		
		listfull = false;
		loadingmore  = false;
		pageno = 0;
		total_pages = 0;
		isRefresh = true;
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("",context);	
		
	}
	@Override
	public void onLoadMore(int id) {  
			// E.g. after onRefresh pageno is 0 and isRefresh true, so page 1 is asked for; if the
			// answer says total_pages 2, the next call asks for page 2, and after that the
			// condition fails.
			if(pageno < total_pages || isRefresh){
				if (isRefresh) {
					isRefresh = false;
				}
            	loadmoreFlg = true;
            	// Stays true until handler answers, which keeps the scroll listener from sending
            	// the same page twice; pageno is raised before the request and handler lowers it
            	// on failure.
            	loadingmore = true;
            	pageno++;
            	
            	ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();                
            	params.add(new BasicNameValuePair("pageno", ""+pageno));
            	params.add(new BasicNameValuePair("pagesize", ""+pagesize));
                new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERREPLY + paperId, handler, params)).start();
                Log.v("alice", "start_pos == "+start_pos);
                
            } 
	}
	/**
	 * Tells handler whether it only needs to notify the adapter (true) or must set it on the list
	 * first (false).
	 */
	boolean loadmoreFlg = false;
	/**
	 * True while a page request is in flight.
	 */
	boolean loadingmore = false;
	/**
	 * Set once the last page has arrived; stops the scroll listener from loading more.
	 */
	boolean listfull = false;

	@SuppressLint("NewApi") @Override
	public void onClick(View v) {
	
		switch (v.getId()) {
		case R.id.btn_feed_comment: 
			//未登录时先跳转登录
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				String comment = editComment.getText().toString();
				// Blank or whitespace-only text is refused with a toast; the untrimmed text is
				// what gets sent.
				if (! comment.trim().isEmpty()) {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("paper_id", paperId));
					params.add(new BasicNameValuePair("user_id", ""+uid));
					params.add(new BasicNameValuePair("content", comment));
					
					// "at" is added only for a tapped commenter other than the user.
					if (atUserId != null && !atUserId.isEmpty()) {
						String strUid = "" + uid;
						if (!atUserId.equals(strUid)) {
							params.add(new BasicNameValuePair("at", atUserId));
						}
					}
					
					new Thread(new ConnectPHPToGetJSONPost(URL_PAPERREPLY, replyHandler, params)).start();
				} else {
					Toast.makeText(context, "请输入评论内容", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.btn_title_back:
			Intent data = new Intent();
			// reply_count carries total_num, an int that is 0 if no comment page has arrived; the
			// other extras are text and may be null if neither feed nor getDetail filled them.
			// onKeyDown sends the same payload, so both must change together.
			data.putExtra("position", feedPosition);
			data.putExtra("read_count", readCount);
			data.putExtra("reply_count", total_num);
			data.putExtra("is_favor", isFavor);
			data.putExtra("favor_count", favorCount);
			setResult(1, data);
			finish();
			break;
		case R.id.tv_share_third_platform_cancle:
			mDialogBt.dismiss();
			break;
		case R.id.his_post_page_open:
			// Expands the content to up to 100 lines without an ellipsis; the layout params are
			// read and set back unchanged.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) feedContent  
					.getLayoutParams();  
			feedContent.setMaxLines(100);
			feedContent.setLayoutParams(lp);  
			feedContent.setEllipsize(null); 
			
			
			his_post_page_open.setVisibility(View.GONE);
			his_post_page_stop.setVisibility(View.VISIBLE);
			break;
		case R.id.his_post_page_stop:
			LinearLayout.LayoutParams lp_stop = (LinearLayout.LayoutParams) feedContent  
					.getLayoutParams();  
			// Collapses back to four lines ending in an ellipsis, matching the state set in
			// onCreate.
			feedContent.setLines(4);
			feedContent.setLayoutParams(lp_stop);  
			feedContent.setEllipsize(TextUtils.TruncateAt.END); 
			
			his_post_page_open.setVisibility(View.VISIBLE);
			his_post_page_stop.setVisibility(View.GONE);
			break;
		case R.id.layout_feed_item_comment:
			// The comment icon only moves focus to the input and opens the keyboard; posting still
			// goes through the comment button.
			editComment.requestFocus();
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			inputManager.showSoftInput(editComment, 0);      
			break;
		case R.id.layout_feed_item_favor:
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			} else {
				setFavor();
			}
			break;
		case R.id.titleshare:
						
			String sharedUrl = "http://share.example/admin/paper/id/" + paperId;
			String sharedTitle = feedName.getText().toString() + "在@超级论文发布了...";
			String sharedContent = feedContent.getText().toString();
			
			// A post whose first picture view is hidden is shared as text only, and the method
			// returns.
			if (feedPic1.getVisibility() == View.GONE) {
				new ShareDialog(this, sharedUrl, sharedTitle, sharedContent).show();
				return;
			}
			
			// Takes the bitmap now shown in the first picture view and passes an immutable copy
			// with its URL to the share dialog.
			Bitmap sharedImage = ((BitmapDrawable) feedPic1.getDrawable()).getBitmap();
			Bitmap image = Bitmap.createBitmap(sharedImage);
			String sharedImageUrl = mSharedPic1Url;
			new ShareDialog(this, sharedUrl, sharedTitle, sharedContent, image, sharedImageUrl).show();
			break;

		default:
			break;
			
		}
	}
	
	
	//返回键，传递数据
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only sets the result; returning super's value leaves closing the screen to the normal
	    // back handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent data = new Intent();
			data.putExtra("position", feedPosition);
			data.putExtra("read_count", readCount);
			data.putExtra("reply_count", total_num);
			data.putExtra("is_favor", isFavor);
			data.putExtra("favor_count", favorCount);
			setResult(1, data);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void getDetail(final String paperId) {
    	String url = ConstUtils.BASEURL2 + "paper/list/paper_id/" + paperId;
    	ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// favor_user_id is sent only when logged in, so is_favor reflects this user's own favor.
		if (uid != 0) params.add(new BasicNameValuePair("favor_user_id", ""+uid));
    	new Thread(new ConnectPHPToGetJSONGet(url, new Handler(){
			public void handleMessage(Message msg) {
				if(msg.obj != null){			
					JSONObject json = (JSONObject) msg.obj;
					try {
						int result = json.getInt("result");
						if (result == 0) {
							JSONObject data = json.optJSONObject("data");
							if (data != null) {
								JSONArray mJSONArray = data.optJSONArray("list");
								if (mJSONArray != null && mJSONArray.length() > 0) {
									// Only the first item of the returned list is used.
									JSONObject jsonItem = mJSONArray.optJSONObject(0);
									
									String type = jsonItem.optString("type", "1");
									if(type.equals("null")) type = "1";
									
									String title = jsonItem.optString("title", "");
									if(title.equals("null")) title = "";
									
									String content = jsonItem.optString("content", "");
									if(content.equals("null")) content = "";
									
									String content_html = jsonItem.optString("content_html", "");
									if(content_html.equals("null")) content_html = "";
									
									String pic1 = jsonItem.optString("pic1", "");
									if(pic1.equals("null")) pic1 = "";
									
									String pic2 = jsonItem.optString("pic2", "");
									if(pic2.equals("null")) pic2 = "";
									
									// The one field read with getString: a missing createddate
									// throws JSONException, which shows the failure toast and
									// skips every update below.
									String createddate = jsonItem.getString("createddate");
									if(createddate.equals("null")) createddate = "";
									
									String read_count = jsonItem.optString("read_count", "");
									// The counts become "0" for a JSON null but "" when the key is
									// missing.
									if(read_count.equals("null")) read_count = "0";
									
									String reply_count = jsonItem.optString("reply_count", "");
									if(reply_count.equals("null")) reply_count = "0";
									
									String favor = jsonItem.optString("favor", "");
									if(favor.equals("null")) favor = "0";
									
									// Read as a number and turned into text at the isFavor
									// assignment below, so a non-zero server value counts as
									// favored.
									int is_favor = jsonItem.optInt("is_favor", 0);
									
									String user_id = jsonItem.optString("user_id", "");
									if(user_id.equals("null")) user_id = "";
									
									String username = jsonItem.optString("username", "");
									if(username.equals("null")) username = "";
									
									String mobile = jsonItem.optString("mobile", "");
									if(mobile.equals("null")) mobile = "";
									
									String headpic = jsonItem.optString("headpic", "");
									if(headpic.equals("null")) headpic = "";
									
									String specialty = jsonItem.optString("specialty", "");
									if(specialty.equals("null")) specialty = "";
									
									String school = jsonItem.optString("school", "");
									if(school.equals("null")) school = "";
									
									String ownertype = jsonItem.optString("ownertype", "");
									if(ownertype.equals("null")) ownertype = "";
												
									// Filled only when the caller passed no feed; a passed-in feed
									// keeps its values, and the click listeners read from it.
									if (feed == null) {
										feed = new HashMap<String, String>();
										/* 仅传入paperId打开时feed为空 */
										feed.put("user_id", user_id);
										feed.put("username", username);
										feed.put("mobile", mobile);
										feed.put("pic1", pic1);
										feed.put("pic2", pic2);
									}
															
								
									String name = ConstUtils.getUserName(username, mobile);
									feedName.setText(name);	
									
									//进行转换时间显示
									String convertedDate = ConstUtils.getConvertedDateTime(createddate);
									feedTime.setText(convertedDate);
									
									feedUniversity.setText(school);
									feedOwnerType.setText(ConstUtils.getOwnerType(ownertype));
									feedMajor.setText(specialty);
									
									if(title.isEmpty()){
										feedTitle.setVisibility(View.GONE);
									}else{
										feedTitle.setText(title);
									}
									feedContent.setText(content);
									
									// The expand button is offered only when the content fills
									// four or more lines; otherwise both buttons stay hidden.
									if(feedContent.getLineCount()>=4){
										his_post_page_open.setVisibility(View.VISIBLE);
										his_post_page_stop.setVisibility(View.GONE);
									}else
									{
										his_post_page_open.setVisibility(View.GONE);
										his_post_page_stop.setVisibility(View.GONE);
									}
									
									
									readCount = read_count;
									feedReadCount.setText(read_count);
									feedCommentCount.setText(reply_count);
									
									favorCount = favor;
									feedFavorCount.setText(favorCount);
									isFavor = "" + is_favor;
									
									if (!isFavor.equals("0")) {
										feedFavorImage.setImageResource(R.drawable.feed_praise);
									} else {
										feedFavorImage.setImageResource(R.drawable.feed_unpraise);
									}
									
									// The same swap as in onCreate, so a lone second picture is
									// shown in feedPic1 and shared from there.
									if (pic1.isEmpty()) {
										pic1 = pic2;
										pic2 = "";
									}
									mSharedPic1Url = pic1;
									ImageLoader.getInstance().displayImage(headpic, feedThumb, ConstUtils.optionsThumb);
									
									ThumbClickListener thumbClickListener = new ThumbClickListener();
									feedThumb.setOnClickListener(thumbClickListener);
									feedName.setOnClickListener(thumbClickListener);
									
									PicClickListener picClickListener = new PicClickListener();
									
									if (pic1.isEmpty() && pic2.isEmpty()) {
										feedPic1.setVisibility(View.GONE);
										feedPic2.setVisibility(View.GONE);
									} else {
										if (!pic1.isEmpty()) {						
											ImageLoader.getInstance().displayImage(pic1, feedPic1, ConstUtils.options);
											feedPic1.setOnClickListener(picClickListener);
										}
										
										if (!pic2.isEmpty()) {
											ImageLoader.getInstance().displayImage(pic2, feedPic2, ConstUtils.options);
											feedPic2.setOnClickListener(picClickListener);
										}
									}
								}
								
							}
						}
					} catch (JSONException e) {
						Log.w(TAG,"get content failed");
						Toast.makeText(context, "获取帖子详情失败", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}else{
					Log.w(TAG,"get content failed");
					Toast.makeText(context, "获取帖子详情失败", Toast.LENGTH_LONG).show();
				}
				super.handleMessage(msg);
			}
		}, params)).start();
    }
    /**
     * Toggles the favor, choosing by the current isFavor: POST adds it and DELETE removes it. The
     * count is changed locally by one only when the server returns 0, e.g. "12" becomes "13", so
     * favorCount must be numeric text. Any other result leaves the state unchanged. Until the post
     * is known, isFavor is null and a tap does nothing.
     */
    private void setFavor() {
		if (isFavor == null) return;
		if (isFavor.equals("0")) {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
			params.add(new BasicNameValuePair("user_id", "" + uid));
			params.add(new BasicNameValuePair("paper_id", paperId));
			String url = ConstUtils.BASEURL2 + "paper_favor";
			new Thread(new ConnectPHPToGetJSONPost(url, new Handler(){
				public void handleMessage(Message msg) {
					if(msg.obj != null){	
						JSONObject obj = (JSONObject) msg.obj;
						try {
							int result = obj.getInt("result");
							if(result == 0){
								
								isFavor = "1";
								feedFavorImage.setImageResource(R.drawable.feed_praise);
								int iFavorCount = Integer.parseInt(favorCount);
								favorCount = "" + (iFavorCount + 1); 
								feedFavorCount.setText(favorCount);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
							
					}
					super.handleMessage(msg);
				}

		    }, params)).start();

		} else {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
			params.add(new BasicNameValuePair("user_id", "" + uid));
			params.add(new BasicNameValuePair("paper_id", paperId));
			String url = ConstUtils.BASEURL2 + "paper_favor";
			new Thread(new ConnectPHPToGetJSONDelete(url, new Handler(){
				public void handleMessage(Message msg) {
					if(msg.obj != null){	
						JSONObject obj = (JSONObject) msg.obj;
						try {
							int result = obj.getInt("result");
							if(result == 0){
								
								isFavor = "0";
								feedFavorImage.setImageResource(R.drawable.feed_unpraise);
								int iFavorCount = Integer.parseInt(favorCount);
								favorCount = "" + (iFavorCount - 1); 
								feedFavorCount.setText(favorCount);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
							
					}
					super.handleMessage(msg);
				}

		    }, params)).start();
		}
		
		
	}
	
    
    /**
     * Opens the pictures in ViewPagerActivity, starting at the tapped one. It reads feed's own
     * pic1 and pic2, not the swapped values, so when only pic2 exists the list holds that one URL
     * and index 0 is used, since the view tapped is feedPic1; with both set, tapping feedPic2
     * gives index 1.
     */
    class PicClickListener implements View.OnClickListener {
    	
    	@Override
    	public void onClick(View view) {
    		String pic1 = feed.get("pic1");
    		String pic2 = feed.get("pic2");
    		
    		ArrayList<String> imgUrls = new ArrayList<String>();
    		if (!pic1.isEmpty()) imgUrls.add(pic1);
    		if (!pic2.isEmpty()) imgUrls.add(pic2);
    		
    		int picPos = 0;
    		if (view.getId() == R.id.feed_item_pic2) {
    			picPos = 1;
    		}
    		
    		Intent picIntent = new Intent(context, ViewPagerActivity.class);
    		picIntent.putStringArrayListExtra("imgUrls", imgUrls);
    		picIntent.putExtra("picPos", picPos);
    		context.startActivity(picIntent);
    	}
    }
    
    
    /**
     * Opens the author's home page with the feed's user_id and a target id: the mobile if that key
     * is present, else the username. Only a null falls back, so an empty mobile stored by
     * getDetail is passed as it is; with neither key present a toast is shown instead.
     */
    class ThumbClickListener implements View.OnClickListener {

		@Override
    	public void onClick(View view) {
    		String userId = feed.get("user_id");
    		String targetId = feed.get("mobile");
    		if (targetId == null) {
    			targetId = feed.get("username");
    			if (targetId == null) {
    				Toast.makeText(context, "取不到此用户ID", Toast.LENGTH_SHORT).show();
    				return;
    			}	
    		}
    		
    		Intent intent = new Intent(context, HisHomePageActivity.class);
    		intent.putExtra("userId", userId);
    		intent.putExtra("target_id", targetId);
    		context.startActivity(intent);
    	}
    }
    
}
