/*
 * Single-form sign-in with a name or mobile plus a password, and a button that toggles whether the
 * password is shown. A login tap posts both fields to the login endpoint on a new thread and opens
 * a progress dialog. handler then receives the reply on the main thread and closes the dialog. On
 * success it stores the account in the userInfo preferences, registers the push alias and a
 * teacher or student tag through JPushManager, and finishes. The dialog object is only created in
 * the login branch, so handler expects a login tap to have come first.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNewActivity extends Activity implements OnClickListener {
	private String URL_LOGIN = ConstUtils.BASEURL + "login.php";
	private EditText userName, password;
	private Button btnLogin;
	private Button showPwd;// 显示或隐藏密码
	private String name, psd;
	private TextView loginForget, register;
	private ImageView loginBack;

	private SharedPreferences shared;
	private Editor editor;
	private ProgressDialogShowOrHide pdsh;

	/**
	 * Starts true, so the first toggle tap reveals the password; every tap flips it, so it always
	 * matches the transformation last applied.
	 */
	private boolean isHidden = true;// 密码隐藏状态，默认为隐藏

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);

		context = this;

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = shared.edit();
		String mobile = shared.getString("mobile", "");

		loginBack = (ImageView) findViewById(R.id.btn_login_back);
		loginBack.setOnClickListener(this);

		userName = (EditText) findViewById(R.id.login_name);
		// Prefills the last saved mobile, or an empty string on a first run, and the lines below
		// move the cursor to its end so typing continues after it.
		userName.setText(mobile);
		CharSequence text = userName.getText(); // 获取用户名输入框内容
		if (text instanceof Spannable) { // 如果转换成功，则将光标置于文本尾。
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}

		password = (EditText) findViewById(R.id.login_password);
		showPwd = (Button) findViewById(R.id.btn_login_showpwd);
		showPwd.setOnClickListener(this);

		loginForget = (TextView) findViewById(R.id.tv_login_forget);
		loginForget.setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		register = (TextView) findViewById(R.id.tv_login_register);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_login_back:// 返回键
			finish();
			break;
		case R.id.tv_login_forget:// 重置密码
			Intent intent = new Intent(LoginNewActivity.this, ResetpwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_login_register:// 用户名注册
			Intent intent1 = new Intent(LoginNewActivity.this, RegisterActivity.class);
			startActivity(intent1);
			// Unlike the reset path, registering also closes this screen, so leaving registration
			// does not return here.
			finish();
			break;
		case R.id.btn_login_showpwd:// 显示或隐藏密码
			// 根据默认密码的显示状态（隐藏或显示），来切换默认密码的显示效果。
			if (isHidden) {// 显示密码
				// Switching the transformation method changes only how the characters are drawn,
				// not the text itself; the cursor is then put back at the end below.
				password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				showPwd.setText("隐藏");
			} else {// 隐藏密码
				password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				showPwd.setText("显示");
			}
			// 切换状态
			isHidden = !isHidden;

			// Requests a redraw so the field shows the new masking straight away.
			password.postInvalidate();
			CharSequence charSequence = password.getText(); // 获取密码输入框内容
			if (charSequence instanceof Spannable) { // 如果转换成功，则将光标置于文本尾。
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;
		case R.id.btn_login:// 用户名登录
			name = userName.getText().toString();
			psd = password.getText().toString();
			if ("".equals(name)) {
				Toast.makeText(LoginNewActivity.this, "请输入用户名或手机号码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(psd)) {
				Toast.makeText(LoginNewActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("username", name));
				params.add(new BasicNameValuePair("password", psd));
				// The thread and dialog start together. Each tap replaces pdsh with a new dialog
				// object, and handler hides whichever one pdsh holds when a reply arrives.
				new Thread(new ConnectPHPToGetJSON(URL_LOGIN, handler, params)).start();
				/** 不为空则显示圆形加载框 */
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			}
			break;
		}
	}

	protected int result;
	protected int id;
	protected String username;
	protected String mobile;
	protected String headpic;
	protected String jpushalias;
	protected String myinvite_code;

	/**
	 * Handled on the UI thread. A null obj means there was no response, a result of 0 means
	 * success and anything else means wrong credentials. A JSONException is only printed, with no
	 * toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(LoginNewActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					result = jsonObject.getInt("result");
					if (result == 0) {
						// 以下为用户信息存储
						id = jsonObject.getInt("id");
						username = jsonObject.getString("username");
						mobile = jsonObject.getString("mobile");
						headpic = jsonObject.getString("headpic");
						jpushalias = jsonObject.getString("jpushalias");
						// All six fields must be present; a missing one throws before anything is
						// written, so the preferences stay unchanged.
						myinvite_code = jsonObject.getString("myinvite_code");

						editor.putString("username", username);
						editor.putInt("id", id);
						editor.putString("mobile", mobile);
						editor.putString("headpic", headpic);
						editor.putString("jpushalias", jpushalias);
						editor.putString("myinvite_code", myinvite_code);
						editor.commit();
						
						JPushManager jpush = JPushManager.getInstance();
						
						//绑定别名
						jpush.setAlias(jpushalias);
						
						//绑定学生或老师 tag
						int ownertype = shared.getInt("ownertype", 0);
						HashSet <String> tags = new HashSet<String>();
						
						//1表示老师，其余表示学生
						if (ownertype == 1) {
							tags.add("teacher");
						} else {
							tags.add("student");
						}
						// Example: a stored ownertype of 1 gives the tag set {teacher}, while 0 or
						// 2 gives {student}; exactly one tag is ever set.
						jpush.setTags(tags);

						finish();
						Log.v("appdev", "myinvite_code == "+myinvite_code);
						Log.v("appdev", "jpushalias == "+jpushalias);
					} else {
						Toast.makeText(LoginNewActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}// 如果获取到登录信息则隐藏圆形加载框
			// Runs after every reply, whether it was a success, a rejection, a parse error or no
			// network, so the dialog does not stay open once a response arrives.
			pdsh.hideCustomProgressDialog();

			super.handleMessage(msg);
		}
	};

}
