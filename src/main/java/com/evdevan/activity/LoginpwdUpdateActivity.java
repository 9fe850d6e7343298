/*
 * Screen for changing the signed-in user's login password. onCreate reads the user id from the
 * "userInfo" preferences and routes every button to onClick. Three buttons toggle whether their
 * password field shows plain text. Submit checks the three fields locally, then starts a
 * ConnectPHPToGetJSON thread with uid, old_pw and new_pw and opens a progress dialog.
 * handleMessage reads msg.obj as the JSON reply, shows a toast for the result code, closes the
 * screen on success and hides that dialog.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
 * 修改登录密码
 * 
 */
public class LoginpwdUpdateActivity extends Activity implements
		View.OnClickListener {
	private Context context;
	private EditText loginpwdOld, loginpwdNew, loginpwdNewConfirm;
	private Button btnShowOld, btnShowNew, btnShowNewConfirm, loginpwdSubmit;
	private ImageView loginpwdBackImg;
	private TextView tvTitle;

	/**
	 * Each flag is true while the next tap on its button should reveal the text, and it flips
	 * after every tap.
	 */
	private boolean isHidden1 = true, isHidden2 = true, isHidden3 = true;

	private String oldPassword, newPassword, newPasswordConfirm;

	private SharedPreferences shared;
	/**
	 * Holds 0 when "userInfo" has no "id" entry, and that 0 is then sent as uid.
	 */
	private int id;// 用户id

	private ProgressDialogShowOrHide pdsh;
	/**
	 * Built once per instance by appending the script name to ConstUtils.BASEURL.
	 */
	private String URL_LOGINPWD = ConstUtils.BASEURL + "changepassword.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginpwd_update);
		context = this;
		shared = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		id = shared.getInt("id", 0);
		loginpwdBackImg = (ImageView) findViewById(R.id.btn_title_back);
		loginpwdBackImg.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("修改密码");
		loginpwdOld = (EditText) findViewById(R.id.loginpwd_old);
		loginpwdNew = (EditText) findViewById(R.id.loginpwd_new);
		loginpwdNewConfirm = (EditText) findViewById(R.id.loginpwd_new_confirm);

		btnShowOld = (Button) findViewById(R.id.btn_loginpwd_show_old);
		btnShowOld.setOnClickListener(this);
		btnShowNew = (Button) findViewById(R.id.btn_loginpwd_show_new);
		btnShowNew.setOnClickListener(this);
		btnShowNewConfirm = (Button) findViewById(R.id.btn_loginpwd_show_new_confirm);
		btnShowNewConfirm.setOnClickListener(this);

		loginpwdSubmit = (Button) findViewById(R.id.btn_loginpwd_submit);
		loginpwdSubmit.setOnClickListener(this);
	}

	/**
	 * Created as a field of the activity, so it is bound to the thread that builds the activity
	 * and handleMessage runs there rather than on the network thread.
	 */
	private Handler handler = new Handler() {

		private int result;

		@Override
		public void handleMessage(Message msg) {
			// A null obj counts as a network failure and only shows a toast.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Code 0 toasts and closes the screen, 1 reports failure, 2 reports a wrong
					// old password, and any other value shows nothing. A reply without "result"
					// throws JSONException, which is only printed.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						Toast.makeText(context, "登录密码修改成功",
								Toast.LENGTH_SHORT).show();
						finish();
					} else if (result == 1) {
						Toast.makeText(context, "登录密码修改失败",
								Toast.LENGTH_SHORT).show();
					} else if (result == 2) {
						Toast.makeText(context, "原密码错误", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs for every message, whatever the outcome, so it relies on pdsh having been
			// assigned by the submit branch.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_loginpwd_show_old:
			// HideReturnsTransformationMethod shows the characters and
			// PasswordTransformationMethod masks them. The label names what the next tap will do.
			if (isHidden1) {
				loginpwdOld.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				btnShowOld.setText("隐藏");
			} else {
				loginpwdOld.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				btnShowOld.setText("显示");
			}
			isHidden1 = !isHidden1;
			loginpwdOld.postInvalidate();
			// After the transformation changes, the selection is set to the text length so the
			// cursor sits after the last character.
			CharSequence charSequence = loginpwdOld.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;
		// Same toggle as the old-password field, driven by isHidden2.
		case R.id.btn_loginpwd_show_new:
			if (isHidden2) {
				loginpwdNew.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				btnShowNew.setText("隐藏");
			} else {
				loginpwdNew.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				btnShowNew.setText("显示");
			}
			isHidden2 = !isHidden2;
			loginpwdNew.postInvalidate();
			CharSequence charSequence1 = loginpwdNew.getText();
			if (charSequence1 instanceof Spannable) {
				Spannable spanText1 = (Spannable) charSequence1;
				Selection.setSelection(spanText1, charSequence1.length());
			}
			break;
		// Same toggle again, driven by isHidden3.
		case R.id.btn_loginpwd_show_new_confirm:
			if (isHidden3) {
				loginpwdNewConfirm
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				btnShowNewConfirm.setText("隐藏");
			} else {
				loginpwdNewConfirm
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				btnShowNewConfirm.setText("显示");
			}
			isHidden3 = !isHidden3;
			loginpwdNewConfirm.postInvalidate();
			CharSequence charSequence2 = loginpwdNewConfirm.getText();
			if (charSequence2 instanceof Spannable) {
				Spannable spanText2 = (Spannable) charSequence2;
				Selection.setSelection(spanText2, charSequence2.length());
			}
			break;
		case R.id.btn_loginpwd_submit:
			oldPassword = loginpwdOld.getText().toString();
			newPassword = loginpwdNew.getText().toString();
			newPasswordConfirm = loginpwdNewConfirm.getText().toString();
			// Checks run in order and the first failure shows a toast and sends nothing. For
			// example, an empty confirm with new "abc" fails the mismatch check, and old, new and
			// confirm all "abc" fail only the same-password check.
			if ("".equals(oldPassword)) {
				Toast.makeText(context, "请输入原密码", Toast.LENGTH_LONG).show();
			} else if ("".equals(newPassword)) {
				Toast.makeText(context, "请输入新密码", Toast.LENGTH_LONG).show();
			} else if (!newPassword.equals(newPasswordConfirm)) {
				Toast.makeText(context, "新密码输入不一致，请重新输入",
						Toast.LENGTH_LONG).show();
			} else if (oldPassword.equals(newPassword)) {
				Toast.makeText(context, "新旧密码相同，请重新输入新密码",
						Toast.LENGTH_LONG).show();
			} else {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// id + "" gives the decimal string, so 42 is sent as "42".
				params.add(new BasicNameValuePair("uid", id + ""));
				params.add(new BasicNameValuePair("old_pw", oldPassword));
				params.add(new BasicNameValuePair("new_pw", newPassword));

				// 开启线程访问数据
				new Thread(new ConnectPHPToGetJSON(URL_LOGINPWD, handler,
						params)).start();

				// 显示一个进度条（圈圈）
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", LoginpwdUpdateActivity.this);
			}
			break;
		case R.id.btn_title_back:
			// Leaves the screen without sending anything.
			finish();
			break;
		default:
			break;
		}
	}
}
