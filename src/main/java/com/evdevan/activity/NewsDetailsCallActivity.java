/*
 * Loads one news item by id and group id from confer_newsdetail.php on a background thread, fills
 * title, date, text and an optional picture when the reply arrives, and dials the phone number it
 * returned. onCreate starts the request and a progress dialog; the Handler hides the dialog and
 * fills the views only when result is 0; the call row reads the tel value that reply stored.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情界面（可拨打电话）
 */
public class NewsDetailsCallActivity extends Activity implements View.OnClickListener {
	private String id;
	private String groupid;

	private ImageView btn_title_back;// 返回箭头
	private TextView tvTitle;// 标题
	private ImageView ivPink;
	private TextView tvName;// 资讯标题
	private TextView tvDate;// 资讯日期
	private TextView tvEmpty;// 无内容提示
	private ImageView ivContentPic;// 资讯图片
	private TextView tvContent;// 资讯内容
	private LinearLayout layoutCall;// 拨打电话

	private Context context;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * Set only by a successful reply; the call row builds its tel: URI from whatever this holds at
	 * tap time.
	 */
	protected String tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details_call);

		context = NewsDetailsCallActivity.this;

		// 上个activity传递过来的值
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		groupid = intent.getStringExtra("groupid");

		// 找控件，设监听
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("详情");
		ivPink = (ImageView) findViewById(R.id.iv_news_details_call_pink);
		tvName = (TextView) findViewById(R.id.tv_news_details_call_name);
		tvDate = (TextView) findViewById(R.id.tv_news_details_call_date);
		tvEmpty = (TextView) findViewById(R.id.tv_news_details_call_empty);
		ivContentPic = (ImageView) findViewById(R.id.iv_news_details_call_content_pic);
		tvContent = (TextView) findViewById(R.id.tv_news_details_call_content);
		layoutCall = (LinearLayout) findViewById(R.id.layout_news_details_call_call);
		layoutCall.setOnClickListener(this);

		// 获取资讯内容
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		// The groupid extra is sent under the server field name group_id.
		params.add(new BasicNameValuePair("group_id", groupid));
		// URL_GETNEWSDETAIL and handler are declared below, but as field initialisers they are
		// already set when onCreate runs.
		new Thread(new ConnectPHPToGetJSON(URL_GETNEWSDETAIL, handler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	// 获取资讯内容
	private String URL_GETNEWSDETAIL = ConstUtils.BASEURL + "confer_newsdetail.php";

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			// A null msg.obj gives the connection-failure toast; a reply whose result is not 0
			// leaves the page unfilled without any message.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject obj = (JSONObject) msg.obj;
					if (obj.getInt("result") == 0) {
						String content = obj.getString("content");
						String content_pic_name = obj.getString("content_pic_name");
						tel = obj.getString("tel");
						tvName.setText(obj.getString("title"));
						// Shows the first ten characters of createdate, the date part of a
						// yyyy-MM-dd HH:mm:ss value; a shorter value throws an exception that the
						// JSONException catch does not handle.
						tvDate.setText(obj.getString("createdate").substring(0, 10));
						tvContent.setText(content);
						// An empty body reveals the empty-content hint while the text view stays
						// blank.
						if (content.equals("")) {
							tvEmpty.setVisibility(View.VISIBLE);
						}
						// An empty name and the literal text null both count as no picture;
						// otherwise the view is shown and loaded from IMGURL plus the name.
						if (!content_pic_name.equals("") && !content_pic_name.equals("null")) {
							ivContentPic.setVisibility(View.VISIBLE);
							ImageLoader.getInstance().displayImage(ConstUtils.IMGURL + content_pic_name,
									ivContentPic, ConstUtils.options2);
						}
						ivPink.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_news_details_call_call:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
