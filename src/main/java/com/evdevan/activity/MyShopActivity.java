/*
 * Lets a user edit a shop address and send it to the server for the user id passed in by the
 * launching intent. onCreate fills the input from the intent's "shop" extra. Tapping finish
 * normalizes the text with checkContent, keeps it in mOnlineStoreUrl, runs ConnectPHPToGetJSONPut
 * on a new thread with personHandler as the reply target, and shows a progress dialog.
 * personHandler hides the dialog, reads the JSON "result" and, on 0, hands mOnlineStoreUrl back to
 * the caller.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopActivity extends Activity implements View.OnClickListener {
	
	private ImageView image_back; 
	
	private EditText description;
	
	private TextView iv_finish;
	
	private TextView tv;
	
	private String userid;
	
	private ProgressDialogShowOrHide pdsh;
	
	private Context context;
	
	MyDialogBt mDialogBt;
	
	Bitmap bitmap;
    Intent intent;
    
    /**
     * Normalized address from the latest submit. It is set in onClick and read later by
     * backToPreviousActivity when the reply arrives.
     */
    private String mOnlineStoreUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myshop);
		context = this;
		tv = (TextView) findViewById(R.id.titleProduce);
		tv.setText("绑定店铺");
		
		image_back = (ImageView) findViewById(R.id.image_title_myshop_back);
		image_back.setOnClickListener(this); 
		
		description = (EditText) findViewById(R.id.et_paper_input);
		
		iv_finish = (TextView) findViewById(R.id.iv_finish);
		iv_finish.setOnClickListener(this);

		Intent intent = this.getIntent(); 
		// If the "id" extra is absent, userid is null, and the request path and "id" parameter
		// then carry the text null.
		userid = intent.getStringExtra("id");
		String shop = intent.getStringExtra("shop");
		// A missing extra and the placeholder value both show as an empty field.
		if (shop == null) {
			shop = "";
		} else if(shop.equals("未填写")) {
			shop = "";
		}
		description.setText(shop);
	}
	
	@Override
	public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.image_title_myshop_back:
    		finish();
    		break;
    	case R.id.iv_finish:
    		String content = description.getText().toString();
    		// Only a zero-length entry is rejected, so whitespace-only text is still sent.
    		if (TextUtils.isEmpty(content)) {
    			Toast.makeText(context, "请填写正确的店铺地址", Toast.LENGTH_LONG).show();
    		} else {
    			mOnlineStoreUrl = checkContent(content);
    			
    			String URL_PERSONINTRODUCE = ConstUtils.BASEURL2 + "user/id/" + userid;
    	    	
    			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    			params.add(new BasicNameValuePair("shop", mOnlineStoreUrl));
    			params.add(new BasicNameValuePair("id", "" + userid));
    			new Thread(new ConnectPHPToGetJSONPut(URL_PERSONINTRODUCE, personHandler, params)).start();
    			
    			pdsh = new ProgressDialogShowOrHide();
    			pdsh.showCustomProgrssDialog("", context);
    		}
    		break;
    	default:
    		break;
    	}
    }
	
	private void backToPreviousActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Concatenating with an empty string puts the text null into the bundle if mOnlineStoreUrl
		// was never set.
		bundle.putString("result", "" + mOnlineStoreUrl);
		intent.putExtras(bundle);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// Prefixes "http://" when the address does not start with "http"
	private String checkContent(String content) {
		String http = "http://";
    	if (!content.startsWith("http")) {
    		content = http + content;
    	}
    	return content;
	}
	
	/**
	 * Created without a Looper on the activity's thread, so replies posted by the worker thread
	 * run on the UI thread, where the Toast and dialog calls are allowed.
	 */
	private Handler personHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		pdsh.hideCustomProgressDialog();
    		if (msg.obj != null) {
    			JSONObject obj = (JSONObject) msg.obj;
    			int result;
				try {
					result = obj.getInt("result");
					if (result == 0) {
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						// The caller gets RESULT_OK with the submitted address only when the
						// server stored it. A failure, a null reply or a missing "result" key
						// leaves the activity open.
						backToPreviousActivity();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    		}
    	}
    };

}
