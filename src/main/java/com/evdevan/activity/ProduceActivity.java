/*
 * Lets the user edit a personal introduction that arrives in the launching intent and send it to
 * the server for the user named by the "id" extra. onCreate fills the editor and keeps the id. The
 * finish button builds the request, starts it on a new thread, and hands the edited text back to
 * the caller as "result" with RESULT_OK before closing. personHandler receives the server reply
 * later on the main thread.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduceActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds the text taken from the editor at the last finish click.
	 */
	public String content;
	private Context context;
	private String userid;
	Intent intent;
	Bitmap bitmap;
	MyDialogBt mDialogBt;
	private ImageView image_back;
	private TextView tv;
	private TextView  iv_finish;
	private EditText description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_produce);
		context = this;
		
		tv = (TextView)findViewById(R.id.titleProduce);
        tv.setText("个人介绍");

		image_back = (ImageView) findViewById(R.id.image_title_back);
		image_back.setOnClickListener(this);
		
		iv_finish = (TextView)findViewById(R.id.iv_finish);
		iv_finish.setOnClickListener(this);
		
		description = (EditText) findViewById(R.id.et_paper_input);
		
        Intent intent = getIntent();
        userid = intent.getStringExtra("id");
        String introduce = intent.getStringExtra("description");
        // A missing extra or the placeholder string both open an empty editor rather than showing
        // the placeholder.
        if(introduce == null || introduce.equals("未填写")) {
        	introduce = "";
        }
        description.setText(introduce);
	}

	/**
	 * Created during construction on the main thread, so replies posted by the worker thread run
	 * on the UI thread.
	 */
	private Handler personHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj shows nothing; only a parsed reply reaches a toast, where result 0 counts
			// as success.
			if (msg.obj != null) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = obj.getInt("result");
					if (result == 0) {
						Toast.makeText(context,"修改成功", Toast.LENGTH_SHORT)
								.show();					
					} else {
						Toast.makeText(context,"修改失败", Toast.LENGTH_SHORT)
						.show();					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image_title_back:
			finish();
			break;
		case R.id.iv_finish:
			
			content = description.getText().toString();
			// The user id goes both into the URL path and into the "id" form field below.
			String URL_PERSONINTRODUCE = ConstUtils.BASEURL2 + "user/id/" + userid;
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("description", content));
			params.add(new BasicNameValuePair("id",""+userid));
			
			// The request runs off the UI thread; its parsed JSON or null comes back through
			// personHandler.
			new Thread(new ConnectPHPToGetJSONPut(URL_PERSONINTRODUCE, personHandler,params)).start();
			
			// 将修改后的介绍返回给调用方
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", ""+content);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		
	}
}
