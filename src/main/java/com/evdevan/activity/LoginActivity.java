/*
 * Lets the user sign in either with a name and password or with a mobile number and a text-message
 * code, and setStatus switches which of the two forms is visible. Every tap goes through onClick.
 * It checks that the fields are not empty, then starts a new thread that posts the pair as
 * username and password to the login endpoint. The reply reaches handler on the main thread as a
 * JSONObject, or as null. On success, handler writes the account into the userInfo preferences and
 * closes the screen. Asking for a code disables the code button until msgHandler gets the reply.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	/**
	 * Built once per instance from the shared base address, and both login modes post to this same
	 * endpoint.
	 */
	private String URL_LOGIN = ConstUtils.BASEURL + "login.php";
	private EditText userName, password, loginMobile, loginCode;
	private Button btnLoginUsername, btnLoginMobile;
	private LinearLayout layout_login_name, layout_login_password, layout_login_mobile, layout_login_code;
	private String name, psd, mobileStr, codeStr;
	private ImageButton loginCodeIbtn;
	private TextView loginTitleUsername, loginTitleMobile, loginForget, register;
	private String code;
	private ImageView loginBack;

	/**
	 * The userInfo preferences hold the last signed-in account, and handler reuses this editor to
	 * write the login result.
	 */
	private SharedPreferences shared;
	private Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = shared.edit();
		// Falls back to an empty string when nothing has been stored yet, so on a first run the
		// name field starts blank.
		String mobile = shared.getString("mobile", "");

		loginBack = (ImageView) findViewById(R.id.btn_login_back);
		loginBack.setOnClickListener(this);
		loginTitleUsername = (TextView) findViewById(R.id.tv_login_title_username);
		loginTitleUsername.setOnClickListener(this);
		loginTitleMobile = (TextView) findViewById(R.id.tv_login_title_mobile);
		loginTitleMobile.setOnClickListener(this);

		layout_login_name = (LinearLayout) findViewById(R.id.layout_login_name);
		userName = (EditText) findViewById(R.id.login_name);
		userName.setText(mobile);
		layout_login_password = (LinearLayout) findViewById(R.id.layout_login_password);
		password = (EditText) findViewById(R.id.login_password);
		layout_login_mobile = (LinearLayout) findViewById(R.id.layout_login_mobile);
		loginMobile = (EditText) findViewById(R.id.login_mobile);
		layout_login_code = (LinearLayout) findViewById(R.id.layout_login_code);
		loginCode = (EditText) findViewById(R.id.login_code);
		loginCodeIbtn = (ImageButton) findViewById(R.id.login_code_ibtn);
		loginCodeIbtn.setOnClickListener(this);

		loginForget = (TextView) findViewById(R.id.tv_login_forget);
		loginForget.setOnClickListener(this);
		btnLoginUsername = (Button) findViewById(R.id.btn_login_username);
		btnLoginUsername.setOnClickListener(this);
		btnLoginMobile = (Button) findViewById(R.id.btn_login_mobile);
		btnLoginMobile.setOnClickListener(this);
		register = (TextView) findViewById(R.id.tv_login_register);
		register.setOnClickListener(this);

		// Starts in name-and-password mode, and the mobile fields stay hidden until the mobile
		// title is tapped.
		setStatus(1);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_login_back:// 返回键
			finish();
			break;
		case R.id.tv_login_forget:
			Intent intent = new Intent(LoginActivity.this, ResetpwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_login_title_username:
			setStatus(1);
			break;
		case R.id.tv_login_title_mobile:
			setStatus(2);
			break;
		case R.id.tv_login_register:
			Intent intent1 = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent1);
			break;
		case R.id.login_code_ibtn:// 获取验证码
			mobileStr = loginMobile.getText().toString();
			// Only the empty string is rejected here, so whitespace or a malformed number is
			// passed to MsgCheckUtil exactly as typed.
			if ("".equals(mobileStr)) {
				Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_LONG).show();
			} else {
				MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler, mobileStr);
				checkUtil.sendMsgReq2();
				// Blocks repeat requests while one is outstanding; msgHandler makes the button
				// clickable again whether the reply is empty or not.
				loginCodeIbtn.setClickable(false);
			}
			break;
		case R.id.btn_login_username:// 用户名登录
			name = userName.getText().toString();
			psd = password.getText().toString();
			if ("".equals(name)) {
				Toast.makeText(LoginActivity.this, "请输入用户名或手机号码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(psd)) {
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				// Parameters are built fresh on each tap, so two quick taps start two separate
				// threads and two replies reach the handler.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("username", name));
				params.add(new BasicNameValuePair("password", psd));
				new Thread(new ConnectPHPToGetJSON(URL_LOGIN, handler, params)).start();
			}
			break;
		case R.id.btn_login_mobile:// 手机号码登录
			mobileStr = loginMobile.getText().toString();
			codeStr = loginCode.getText().toString();
			if ("".equals(mobileStr)) {
				Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else if ("".equals(codeStr)) {
				Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
			} else {
				// Mobile mode reuses the same parameter names, sending the number as username and
				// the typed code as password, so both modes share one request shape.
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("username", mobileStr));
				params.add(new BasicNameValuePair("password", codeStr));
				new Thread(new ConnectPHPToGetJSON(URL_LOGIN, handler, params)).start();
			}
			break;
		}
	}

	/**
	 * Filled from the last successful reply in handler; a failed or rejected login leaves their
	 * earlier values in place.
	 */
	protected int result;
	protected int id;
	protected String username;
	protected String mobile;
	protected String headpic;
	protected String jpushalias;

	/**
	 * Created on the UI thread, so messages posted from the worker thread are handled there and
	 * may show toasts and finish the activity. A null obj means there was no response. Otherwise a
	 * result of 0 means success and any other value is reported as a wrong name or password.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// getInt throws JSONException when result is missing or not numeric, which
					// lands in the catch below with the generic retry toast.
					result = jsonObject.getInt("result");
					if (result == 0) {
						id = jsonObject.getInt("id");
						username = jsonObject.getString("username");
						mobile = jsonObject.getString("mobile");
						headpic = jsonObject.getString("headpic");
						jpushalias = jsonObject.getString("jpushalias");

						editor.putString("username", username);
						// Any previously stored password is removed and not replaced, so only the
						// id, name, mobile and picture are kept for the next launch.
						editor.remove("password");
						editor.putInt("id", id);
						editor.putString("mobile", mobile);
						editor.putString("headpic", headpic);
						// commit writes synchronously, so the values are saved before the activity
						// finishes on the next lines.
						editor.commit();

						Log.v("appdev", "Login>>>id " + id);
						Log.v("appdev", "Login>>>username " + username);
						finish();
					} else {
						Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Mode 1 shows the name and password group and mode 2 shows the mobile and code group, hiding
	 * the other group each time. The active title turns black and the other turns white. Any other
	 * value changes nothing.
	 */
	private void setStatus(int i) {
		if (i == 1) {
			loginTitleUsername.setTextColor(Color.BLACK);
			loginTitleMobile.setTextColor(Color.WHITE);
			layout_login_name.setVisibility(View.VISIBLE);
			layout_login_password.setVisibility(View.VISIBLE);
			btnLoginUsername.setVisibility(View.VISIBLE);

			layout_login_mobile.setVisibility(View.GONE);
			layout_login_code.setVisibility(View.GONE);
			btnLoginMobile.setVisibility(View.GONE);
		} else if (i == 2) {
			loginTitleUsername.setTextColor(Color.WHITE);
			loginTitleMobile.setTextColor(Color.BLACK);
			layout_login_name.setVisibility(View.GONE);
			layout_login_password.setVisibility(View.GONE);
			btnLoginUsername.setVisibility(View.GONE);

			layout_login_mobile.setVisibility(View.VISIBLE);
			layout_login_code.setVisibility(View.VISIBLE);
			btnLoginMobile.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the outcome of sendMsgReq2 as a String, treats an empty string as failure and
	 * otherwise keeps the value in code.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (((String) msg.obj).equals("")) {
				Toast.makeText(LoginActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
			} else {
				code = (String) msg.obj;
			}
			loginCodeIbtn.setClickable(true);
			super.handleMessage(msg);
		}
	};
}
