/*
 * Runs the password reset screen, which follows the same flow as registration without an invite
 * code. A code request goes through MsgCheckUtil and back to msgHandler, which stores the code.
 * Submit checks the input on the device and posts mobile, new password and code to
 * findpassword.php on a background thread. handler shows the result and closes the screen on
 * success, while TimeCount locks the code button for sixty seconds after each request.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetpwdActivity extends Activity implements View.OnClickListener{
	private ImageView resetpwdBackImg;
	private EditText resetpwdMobile, resetpwdCode, resetpwdPwd, resetpwdPwdConfirm;
	private Button btnResetpwdCode, btnResetpwdShow1, btnResetpwdShow2, btnRsetpwd;
	private Context context;
	// 网络请求的URL
	private String URL_FINDPWD = ConstUtils.BASEURL + "findpassword.php";
	/**
	 * code keeps its initial value until msgHandler receives a non-empty string; submit compares
	 * the typed code against it.
	 */
	private String mobileStr, security_code, password, passwordConfirm, code = ""; // 用来存放EditText中的内容
	private boolean isHidden1 = true, isHidden2 = true;
	/**
	 * Started on each code request and cancelled in onDestroy, so onTick and onFinish never reach
	 * views after the screen is destroyed.
	 */
	private TimeCount time;
	private ProgressDialogShowOrHide pdsh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		context = this;
		initView();
		// 60000 ms total with 1000 ms steps, so the button label counts down whole seconds.
		time = new TimeCount(60000, 1000);
	}

	@Override
	protected void onDestroy() {
		time.cancel();
		super.onDestroy();
	}
	
	private void initView() {
		resetpwdMobile = (EditText) findViewById(R.id.resetpwd_mobile);
		resetpwdCode = (EditText) findViewById(R.id.resetpwd_code);
		resetpwdPwd = (EditText) findViewById(R.id.resetpwd_psw);
		resetpwdPwdConfirm = (EditText) findViewById(R.id.resetpwd_psw_confirm);
		
		resetpwdBackImg = (ImageView) findViewById(R.id.iv_resetpwd_back);
		resetpwdBackImg.setOnClickListener(this);

		btnResetpwdCode = (Button) findViewById(R.id.btn_resetpwd_code);
		btnResetpwdCode.setOnClickListener(this);

		btnResetpwdShow1 = (Button) findViewById(R.id.btn_resetpwd_show1);
		btnResetpwdShow1.setOnClickListener(this);
		
		btnResetpwdShow2 = (Button) findViewById(R.id.btn_resetpwd_show2);
		btnResetpwdShow2.setOnClickListener(this);

		btnRsetpwd = (Button) findViewById(R.id.btn_resetpwd);
		btnRsetpwd.setOnClickListener(this);
	}
	
	// 处理各控件的点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_resetpwd_back: // 返回按钮
			finish();
			break;
		case R.id.btn_resetpwd_code: // 获取验证码
			mobileStr = resetpwdMobile.getText().toString();
			if ("".equals(mobileStr)) { // 判断手机号码是否为空
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else {
				MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler, mobileStr);
				// The code arrives later through msgHandler; the countdown below starts without
				// waiting for it.
				checkUtil.sendMsgReq2();
				time.start();
			}
			break;
		case R.id.btn_resetpwd_show1: // 显示登录密码
			if (isHidden1) {
				resetpwdPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnResetpwdShow1.setText("隐藏");
			} else {
				resetpwdPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnResetpwdShow1.setText("显示");
			}
			// Flipped after the new transformation is applied, so each tap alternates between
			// showing and masking.
			isHidden1 = !isHidden1;
			resetpwdPwd.postInvalidate();
			// Puts the caret back at the end after the transformation method changes.
			CharSequence text1 = resetpwdPwd.getText();
			if (text1 instanceof Spannable) {
				Spannable spanText = (Spannable) text1;
				Selection.setSelection(spanText, text1.length());
			}
			break; 
		case R.id.btn_resetpwd_show2:
			if (isHidden2) {
				resetpwdPwdConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnResetpwdShow2.setText("隐藏");
			} else {
				resetpwdPwdConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnResetpwdShow2.setText("显示");
			}
			isHidden2 = !isHidden2;
			resetpwdPwdConfirm.postInvalidate();
			CharSequence text2 = resetpwdPwdConfirm.getText();
			if (text2 instanceof Spannable) {
				Spannable spanText = (Spannable) text2;
				Selection.setSelection(spanText, text2.length());
			}
			break;
		case R.id.btn_resetpwd: // 重置密码按钮
			// Fields are read fresh on each submit, and each check stops at the first failure with
			// a single message.
			mobileStr = resetpwdMobile.getText().toString();
			security_code = resetpwdCode.getText().toString();
			password = resetpwdPwd.getText().toString();
			passwordConfirm = resetpwdPwdConfirm.getText().toString();
			
			if ("".equals(mobileStr)) {// 判断手机号码是否为空
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if ("".equals(security_code)) {// 判断验证码是否为空
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// No request is sent unless the typed code equals the one stored by msgHandler.
			if (!code.equals(security_code)) {// 验证码是否正确
				Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
				break;
			}

			if ("".equals(password)) {// 判断密码是否为空
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}

			// Here the two passwords are compared before the length check, so "abc" typed twice
			// passes this step and is then rejected for being shorter than six characters.
			if (!password.equals(passwordConfirm)) {// 判断两次输入的密码是否相同
				Toast.makeText(this, "密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}

			if (password.length() < 6 || password.length() > 16) {// 判断密码位数范围
				Toast.makeText(this, "密码为6~16位字母和数字，请确认密码位数", Toast.LENGTH_SHORT).show();
				break;
			}

			// 将手机号码、新密码、验证码放在相应的List中
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 用来存放要以post的方式传递给服务器端的信息
			// The phone number is sent under the key "userinfo", not "mobile" as in registration.
			params.add(new BasicNameValuePair("userinfo", mobileStr));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("code", security_code));

			// 开启线程
			new Thread(new ConnectPHPToGetJSON(URL_FINDPWD, handler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
			break;
		default:
			break;
		}
	}

	// 请求执行完的回调,将执行结果result取出来
	private Handler handler = new Handler() {
		private int result;

		// 根据返回的数据弹出最后的结果
		@Override
		public void handleMessage(Message msg) {
			// msg.obj为null表示网络请求失败
			if (msg.obj == null) {
				Toast.makeText(ResetpwdActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// A missing or non-numeric result field throws JSONException and shows the
					// failure message.
					result = jsonObject.getInt("result"); // 取出传回来的值中的result值
					if (0 == result) { // result = 0 则代表密码修改成功
						Toast.makeText(ResetpwdActivity.this, "登录密码修改成功", Toast.LENGTH_SHORT).show();
						// On success the screen closes and no stored preferences are changed.
						finish(); // 销毁当前界面
					} else if (1 == result) {
						// Result values other than 0 and 1 show no message.
						Toast.makeText(ResetpwdActivity.this, "登录密码修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) { // 解析结果出错
					Toast.makeText(ResetpwdActivity.this, "登录密码修改失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace(); // 并输出错误日志
				}
			}
			// Hidden in every branch; this relies on pdsh having been set by a submit.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};
	
	// 该方法接收来自MsgCheckUtil里面的String类型数据，即验证码
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty reply shows a failure message and keeps the earlier code; any other text
			// replaces it.
			if (((String) msg.obj).equals("")) {
				Toast.makeText(ResetpwdActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
			} else {
				code = (String) msg.obj;
			}
			super.handleMessage(msg);
		}
	};
	
	// 获取验证码计时
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnResetpwdCode.setText("重新发送");
			btnResetpwdCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btnResetpwdCode.setClickable(false);
			// For example, 45500 ms remaining is shown as 45 seconds.
			btnResetpwdCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
		}
	}
}
