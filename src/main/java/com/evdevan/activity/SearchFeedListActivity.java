/*
 * Shows paged feed search results for a keyword in an XListView, with the entries held in mArray,
 * a list that FeedListAdapter shares. onCreate sends the page 1 request directly. The handler
 * parses each reply, appends one string map per entry to mArray, and records total_pages. When the
 * list scrolls near its end, onLoadMore asks for the next page, and the loadingmore flag keeps it
 * to one request at a time. The search button calls onRefresh, which clears the state so that the
 * next onLoadMore fetches page 1 for the new keyword. Results from the detail screen update the
 * counts of an entry in place.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevan.adapter.FeedListAdapter;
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

public class SearchFeedListActivity extends Activity implements XListView.IXListViewListener 
{
	/**
	 * Counts the entries received since the last refresh, skipped ones included, because it adds
	 * the raw array length.
	 */
	private int start_pos;
	private int list_num;
	
	private Context context;
	private int uid;
	
	private SharedPreferences shared;
	
	private ProgressDialogShowOrHide pdsh;
	
	private ImageView backImg;
	
    private EditText searchEdit;
    private Button searchBtn;	
	
	private XListView searchFeedListView;
	private FeedListAdapter listAdapter ;
	
	/**
	 * pageno is the last page requested (1-based), and total_pages is the server's page count for
	 * the current query.
	 */
	private int pageno = 1;
	private int pagesize = 15;
	private int total_pages = 0;
	boolean isRefresh = false;
	protected int total_num;
	protected int result;
	
	/**
	 * Sent verbatim as the "type" filter, a comma-separated list.
	 */
	private String paper_type = "1,2";
	private String is_active = "1";
	
	private String keyword;
	
	private final String URL_GETFEEDLIST = ConstUtils.BASEURL2 + "paper/list";
	
	private int midwindows_height;
	
	public ArrayList<HashMap<String,String>> mArray;
	
	/**
	 * Handles every list reply, the first load and later pages alike. It always hides the progress
	 * dialog and clears loadingmore, even on failure, so the scroll listener can ask again. A failed
	 * page steps pageno back, so the same page is asked for again.
	 */
	private Handler handler = new Handler(){	
		@Override
		public void handleMessage(Message msg) {
            if(pdsh != null)
            	pdsh.hideCustomProgressDialog();
            loadingmore = false;
            if(msg.obj == null)
            {
            	pageno -= 1;
            	Toast.makeText(SearchFeedListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
            	
            }
            else
            {
            	try {
            		// A missing or non-numeric "result" throws and is only logged; in that case
            		// pageno stays advanced instead of being stepped back.
            		result = ((JSONObject) msg.obj).getInt("result");
				
	            	if(result == 0)
	            	{
	            		
	            		JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
	            		if(data != null)
	            		{
	            			total_num = data.optInt("total_count", 0);
	            			total_pages = data.optInt("total_pages", 0);
	            			
	            			JSONArray mJSONArray = data.optJSONArray("list");
	            			if(mJSONArray != null)
	            			{
	            				for(int i = 0; i < mJSONArray.length(); i++)
	                	        {        
	            					JSONObject jsonItem = mJSONArray.optJSONObject(i);
	            					if(jsonItem != null)
	            					{
	            						// Entries without an id are dropped, but they still count
	            						// toward start_pos below.
	            						String id = jsonItem.optString("id","");
	            						if(id.isEmpty())
	            							continue;
	            						String type = jsonItem.optString("type","1");
	            						// For a JSON null, org.json's optString returns the text
	            						// "null", so each field maps that text back to its
	            						// default.
	            						if(type.equals("null"))
	            							type = "1";
	            						String title = jsonItem.optString("title","");
	            						if(title.equals("null"))
	            							title = "";
	            						String content = jsonItem.optString("content","");
	            						if(content.equals("null"))
	            							content = "";
	            						String content_html = jsonItem.optString("content_html","");
	            						if(content_html.equals("null"))
	            							content_html = "";
	            						String pic1 = jsonItem.optString("pic1","");
	            						if(pic1.equals("null"))
	            							pic1 = "";
	            						String pic2 = jsonItem.optString("pic2","");
	            						if(pic2.equals("null"))
	            							pic2 = "";
	            						// Unlike the other fields this uses getString, so a
	            						// missing createddate throws and stops the loop; entries
	            						// already added stay in mArray.
	            						String createddate = jsonItem.getString("createddate");	
	            						if(createddate.equals("null"))
	            							createddate = "";
	            						String read_count = jsonItem.optString("read_count","0");
	            						if(read_count.equals("null"))
	            							read_count = "0";
	            						String reply_count = jsonItem.optString("reply_count","0");
	            						if(reply_count.equals("null"))
	            							reply_count = "0";
	            						String favor = jsonItem.optString("favor","0");
	            						if(favor.equals("null"))
	            							favor = "0";
	            						int is_favor = jsonItem.optInt("is_favor", 0);
	            						String user_id = jsonItem.optString("user_id","");
	            						if(user_id.equals("null"))
	            							user_id = "";
	            						String username = jsonItem.optString("username","");
	            						if(username.equals("null"))
	            							username = "";
	            						String mobile = jsonItem.optString("mobile","");
	            						if(mobile.equals("null"))
	            							mobile = "";
	            						String headpic = jsonItem.optString("headpic","");
	            						if(headpic.equals("null"))
	            							headpic = "";
	            						String specialty = jsonItem.optString("specialty","");
	            						if(specialty.equals("null"))
	            							specialty = "";
	            						String school = jsonItem.optString("school","");
	            						if(school.equals("null"))
	            							school = "";
	            						String ownertype = jsonItem.optString("ownertype","");	
	            						if(ownertype.equals("null"))
	            							ownertype = "";
	            						
	            						HashMap<String,String> map = new HashMap<String,String>();
	            						map.put("id", id);
	            						map.put("type", type);
	            	                    map.put("title", title);
	            	                    map.put("content", content);
	            	                    map.put("content_html", content_html);
	            	                    map.put("pic1", pic1);
	            	                    map.put("pic2", pic2);
	            	                    map.put("createddate", createddate);
	            	                    map.put("read_count", read_count);
	            	                    map.put("reply_count", reply_count);
	            	                    map.put("favor", favor);
	            	                    map.put("is_favor", is_favor+"");
	            	                    
	            	                    map.put("user_id", user_id);
	            	                    map.put("username", username+"");
	            	                    map.put("mobile", mobile+"");
	            	                    map.put("headpic", headpic+"");
	            	                    map.put("specialty", specialty+"");
	            	                    map.put("school", school);
	            	                    map.put("ownertype", ownertype+"");
	            	                    
	            	                    // Search results are always marked as not recommended.
	            	                    map.put("recommendflag", "0");
	            	                    
	            	                    mArray.add(map);
	            					}           					
	                        	}
	            				start_pos += mJSONArray.length();
	            			}
	            			
	            			// The adapter is attached in onCreate. Only the first load leaves
	            			// loadmoreFlg false and sets it again. Every later page or refresh just
	            			// notifies the existing adapter, which shares the same mArray.
	            			if(loadmoreFlg)
	            			{
	            				listAdapter.mArray = mArray;
	            				listAdapter.notifyDataSetChanged();
	            			}
	            			else
	            				searchFeedListView.setAdapter(listAdapter);
	            		
	            			Log.v("liuchao", "feed list ======= mArray size = "+mArray.size() + "total_num ==" + total_num);
	            			
	            			// With total_pages 3, the reply for page 3 marks the list full and
	            			// stops the scroll and pull loads. An empty result with total_pages 0
	            			// does the same on page 1.
	            			if(pageno >= total_pages)
	            			{
	            				 listfull = true;
	            				 searchFeedListView.setPullLoadEnable(false);
	            			}
	            		}
	            	}
	            	else
	            		pageno -= 1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }	
			
			// Runs for every reply, including failures and JSON errors.
			super.handleMessage(msg);
		}	
	};
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_feed);
		
		context = this;
		
		Intent intent = getIntent();
		
		// A missing or null extra both give an empty keyword, and the first request is still sent
		// with it.
		if(intent.hasExtra("keyword"))
			keyword = intent.getStringExtra("keyword");
		else
			keyword = "";
		
		if(keyword == null) keyword = "";
		
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// An id of 0 means no stored user; favor_user_id is sent only for a nonzero id.
		uid = shared.getInt("id",0);
		
		list_num = 15;
		mArray = new ArrayList<HashMap<String,String>>();		
		mArray.clear();
		
		backImg = (ImageView)findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				SearchFeedListActivity.this.finish();
			}	
		});
		
        searchEdit = (EditText)findViewById(R.id.et_paper_search);
        searchEdit.setText(keyword);
        
        searchBtn = (Button)findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				keyword = searchEdit.getText().toString();
				// A blank or whitespace-only keyword leaves the current results unchanged.
				if(keyword != null && !keyword.trim().isEmpty())
				{
					// Jumps to the top before the list is cleared. onRefresh sends no request, so
					// page 1 arrives only when the scroll listener next calls onLoadMore.
					searchFeedListView.setSelection(0);
					onRefresh(1);
				}
				else
				{
					Log.d("","search failed, keyword is empty");
				}
			}	
		});
        
		
		searchFeedListView = (XListView)findViewById(R.id.listview_search_feed);
		searchFeedListView.setPullLoadEnable(true);
		searchFeedListView.setPullRefreshEnable(true);
		searchFeedListView.setRefreshTime();
		searchFeedListView.setXListViewListener(this,1);
		
		// The adapter keeps the same mArray instance that the handler appends to, so
		// notifyDataSetChanged is enough to show new entries.
		listAdapter = new FeedListAdapter(this,mArray);
		searchFeedListView.setAdapter(listAdapter);
		searchFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// the list has a header view, so item positions start at 1
				int position = pos - 1;
				// header and footer views have no feed entry
				if(position < 0 || position >= mArray.size())
					return;
				
				Intent intent = new Intent(context, FeedDetailActivity.class);
				// The index is passed out so onActivityResult can find the same entry when the
				// detail screen returns.
				intent.putExtra("position", position);	
				
				intent.putExtra("feed", mArray.get(position));
				// Request code 1 matches the case in onActivityResult that copies back the counts.
				startActivityForResult(intent, 1);
			}	
		});
		
		searchFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// Loads ahead when the last visible row is within 7 rows of the end. For example,
				// first 20 plus visible 8 plus 7 is 35, so a total of 35 or fewer triggers it.
				if(firstVisibleItem + visibleItemCount + 7>=totalItemCount)
				{	
					if(!loadingmore)
					{
						Log.v("liuchao", "Start to Autoloadmore ");
						// All zeros means the list has no rows laid out yet, so nothing is
						// requested.
						if(firstVisibleItem==0 && visibleItemCount==0 && totalItemCount==0)
						{
						}
						else if(listfull == false)
							onLoadMore(0);
					}
				}				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{	
			}
		});
		
		// The first request is built here and not through onLoadMore, so loadmoreFlg and
		// loadingmore stay false until its reply.
		pageno = 1;
		pagesize = 15;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        
		if(uid != 0)
        	params.add(new BasicNameValuePair("favor_user_id", uid+""));
        
		params.add(new BasicNameValuePair("type", paper_type));
		params.add(new BasicNameValuePair("is_active", is_active));
		params.add(new BasicNameValuePair("order", "1"));
		params.add(new BasicNameValuePair("key", keyword));
		params.add(new BasicNameValuePair("pageno", pageno+""));
		params.add(new BasicNameValuePair("pagesize", pagesize+""));
		
		ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(URL_GETFEEDLIST,handler,params);
		conn.setReadTimeOut(1000*120);
		new Thread(conn).start();
		
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * Resets paging and empties mArray, telling the adapter, without sending a request. Setting
	 * pageno to 0 together with isRefresh makes the next onLoadMore fetch page 1, even though
	 * total_pages is now 0.
	 */
	@Override
	public void onRefresh(int id) 
	{
		// The search button calls this with id 1.
		list_num = 15;
		start_pos = 0;		
		
		loadmoreFlg = true;
		
		listfull = false;
        loadingmore = false;
        
        pageno = 0;
        total_pages = 0;
        isRefresh = true;
		
        mArray.clear();
        listAdapter.notifyDataSetChanged();
        
        if(pdsh == null)
        	pdsh = new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);		
	}
	
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	@Override
	public void onLoadMore(int id) 
	{
		// Proceeds only while pages remain, for example pageno 2 with total_pages 5 requests page
		// 3, or right after onRefresh, whose isRefresh flag is cleared here so that it lets
		// through only one request.
		if(pageno < total_pages || isRefresh)
		{
			if(isRefresh)
				isRefresh = false;
			// loadmoreFlg makes the reply notify the adapter, and loadingmore blocks further
			// scroll-triggered calls until the handler clears it.
			loadmoreFlg = true;
			loadingmore = true;
			// Advanced before the reply arrives; the handler steps it back if the request fails.
			pageno += 1;
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			if(uid != 0)
	        	params.add(new BasicNameValuePair("favor_user_id", uid+""));
	        
			params.add(new BasicNameValuePair("type", paper_type));
			params.add(new BasicNameValuePair("is_active", is_active));
			params.add(new BasicNameValuePair("order", "1"));
			params.add(new BasicNameValuePair("key", keyword));
			params.add(new BasicNameValuePair("pageno", pageno+""));
			params.add(new BasicNameValuePair("pagesize", pagesize+""));
			
			ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(URL_GETFEEDLIST,handler,params);
			conn.setReadTimeOut(1000*120);
			new Thread(conn).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
		case 1:
			// Only result code 1 from the detail screen carries updated counts; other codes leave
			// the entry unchanged.
			if(resultCode == 1)
			{
				int position = data.getIntExtra("position", -1);
				int reply_count = data.getIntExtra("reply_count", -1);
				String read_count = data.getStringExtra("read_count");
				String is_favor = data.getStringExtra("is_favor");
				String favor_count = data.getStringExtra("favor_count");
				
				// A reply_count of -1 means the extra was absent, and a position outside mArray
				// can occur if the list was cleared meanwhile; both are ignored.
				if(position >=0 && position <mArray.size() && reply_count >= 0)
				{
					mArray.get(position).put("reply_count", reply_count+"");
					mArray.get(position).put("read_count", read_count);
					mArray.get(position).put("is_favor", is_favor);
					mArray.get(position).put("favor", favor_count);
		    		listAdapter.notifyDataSetChanged();
				}
			}
			break;
		
		case 2:
			break;
			
		case 3:
			
			break;
			
		default:
			break;
		}
		
	    super.onActivityResult(requestCode, resultCode, data);

	}	
}
