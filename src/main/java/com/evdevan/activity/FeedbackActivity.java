/*
 * Collects feedback text and a contact, posts them with the stored user id to feedback.php on a
 * background thread, and handles the JSON reply through a Handler. Submit validates both fields,
 * builds the form pairs, starts the request and shows the shared progress dialog; the Handler
 * hides that dialog, reports the outcome and closes the screen on success. Both the problems row
 * and its label open ProblemActivity.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：内容和联系方式提交到服务器
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private String URL_FEEDBACK = ConstUtils.BASEURL + "feedback.php";
	private Context context;
	private SharedPreferences shared;
	/**
	 * Read once from the userInfo preferences; it is 0 when no id is stored and is sent as is.
	 */
	private int uid;

	private ImageView btn_title_back;
	private TextView tvTitle;
	private EditText feedbackContent;
	private EditText feedbackContact;
	private String contentStr;
	private String contactStr;
	private Button feedbackSubmit;
	private LinearLayout layoutFeedbackProblems;
	private TextView tvProblems;

	/**
	 * 反馈提交后的回调
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden first so every outcome clears the dialog shown by onClick. A null msg.obj, a
			// result other than 0 and a reply without an integer result all give the same failure
			// toast; only result 0 closes the screen.
			ProgressDialogShowOrHide.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "提交反馈失败,请稍后重试！", Toast.LENGTH_SHORT).show();
			} else {
				try {
					int result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						Toast.makeText(context, "提交反馈成功，感谢您的意见！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(context, "提交反馈失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "提交反馈失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = this;

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("意见反馈");

		feedbackContent = (EditText) findViewById(R.id.et_feedback_content);
		feedbackContact = (EditText) findViewById(R.id.et_feedback_contact);
		feedbackSubmit = (Button) findViewById(R.id.btn_feedback_submit);
		feedbackSubmit.setOnClickListener(this);

		layoutFeedbackProblems = (LinearLayout) findViewById(R.id.layout_feedback_problems);
		layoutFeedbackProblems.setOnClickListener(this);
		tvProblems = (TextView) findViewById(R.id.tv_problems);
		tvProblems.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_feedback_submit:
			contentStr = feedbackContent.getText().toString();
			contactStr = feedbackContact.getText().toString();
			// Only the empty string is rejected, so whitespace-only input passes; break leaves the
			// switch without sending.
			if ("".equals(contentStr)) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				break;
			}
			if ("".equals(contactStr)) {
				Toast.makeText(this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
				break;
			}
			// Form fields sent are uid, content and contact, all as strings; e.g. uid 0 is sent as
			// "0".
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid", uid + ""));
			params.add(new BasicNameValuePair("content", contentStr));
			params.add(new BasicNameValuePair("contact", contactStr));
			// The request runs off the main thread and reports back only through handler, so the
			// dialog shown next stays until handleMessage hides it.
			new Thread(new ConnectPHPToGetJSON(URL_FEEDBACK, handler, params)).start();
			ProgressDialogShowOrHide.showCustomProgrssDialog("", context);
			break;
		// The row and the text inside it both open ProblemActivity, so a tap on either works.
		case R.id.layout_feedback_problems:
		case R.id.tv_problems:
			Intent intent = new Intent(this, ProblemActivity.class);
			startActivity(intent);
			break;
		}
	}
}
