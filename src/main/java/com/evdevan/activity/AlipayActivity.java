/*
 * Lets the user edit an Alipay account text for the user id passed in the launching intent. It
 * sends the text to the server as a PUT request on a background thread. When the reply reaches the
 * handler on the main thread, it returns the edited text to the caller as the activity result. The
 * text is also written to the userInfo preferences as soon as it is submitted.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayActivity extends Activity implements View.OnClickListener {
	private ImageView image_back;
	private EditText description;
	private TextView iv_finish;
	Bitmap bitmap;
	Intent intent;
	private Context context;

	MyDialogBt mDialogBt;
	private TextView tv;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private String userid;
	
	//支付宝修改界面的ProgressDialog
	private ProgressDialogShowOrHide pdsh;
	// 支付宝修改提交后的回调
	private Handler personHandler = new Handler() {
		// Runs on the main thread once the request finishes. A result of 0 shows success and any
		// other value shows failure, but both still close the screen with the typed text as the
		// result. A null reply or a reply without a result key only hides the dialog and leaves
		// the screen open.
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			if (msg.obj != null) {
				JSONObject obj = (JSONObject) msg.obj;
				int result;
				try {
					result = obj.getInt("result");
					if (result == 0) {
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT)
								.show();
					}
					backToPreviousActivity();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);

		context = this;
		tv = (TextView) findViewById(R.id.titleProduce);
		tv.setText("支付宝");
		image_back = (ImageView) findViewById(R.id.image_title_back);
		image_back.setOnClickListener(this);

		iv_finish = (TextView) findViewById(R.id.iv_finish);
		iv_finish.setOnClickListener(this);
		description = (EditText) findViewById(R.id.et_alipay_input);

		Intent intent = this.getIntent();
		userid = intent.getStringExtra("id");
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		String alipayStr = intent.getStringExtra("alipayStr");

		// A missing extra and the placeholder text for an unset value both start the field empty,
		// so the placeholder is not resubmitted as an account.
		if (alipayStr == null || alipayStr.equals("未填写")) {
			alipayStr = "";
		}
		description.setText(alipayStr);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_title_back:
			this.finish();
			break;
		case R.id.iv_finish:
			String content = description.getText().toString();
			String URL_PERSONINTRODUCE = ConstUtils.BASEURL2 + "user/id/"
					+ userid;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("alipay", content));
			params.add(new BasicNameValuePair("id", "" + userid));
			// The network call starts before the dialog is created. The handler's reply is
			// delivered on the main thread only after this click returns, so pdsh is set by the
			// time it is hidden. The id goes both in the URL path and as a form field.
			new Thread(new ConnectPHPToGetJSONPut(URL_PERSONINTRODUCE,
					personHandler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
			// 将支付宝账号保存到本地
			editor = shared.edit();
			editor.putString("alipayContent", content);
			editor.commit();
			break;
		default:
			break;
		}

	}

	/**
	 * Reads the field again rather than reusing the submitted value; the caller gets it under the
	 * key result with RESULT_OK.
	 */
	private void backToPreviousActivity() {
		String content = description.getText().toString();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", "" + content);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		AlipayActivity.this.finish();
	}

}
