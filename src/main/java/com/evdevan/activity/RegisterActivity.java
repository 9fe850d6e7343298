/*
 * Runs the phone-number registration screen: the user asks for an SMS code, enters the code,
 * enters a password twice, and may add an invite code by typing it or scanning a QR code. A code
 * request goes through MsgCheckUtil, which hands the code back to msgHandler, and msgHandler
 * stores it in the code field. On submit the input is checked on the device, including a
 * comparison with that stored code, and then posted to regist.php on a background thread.
 * ConnectPHPToGetJSON delivers the JSON reply to handler on the main thread. On success, handler
 * clears the saved user info and opens LoginNewActivity, while TimeCount locks the code button for
 * sixty seconds after each request.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.zxing.codescan.activity.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Sent with the scanner intent and matched again in onActivityResult, so a returned result is
	 * read only when it comes from that scan.
	 */
	private static final int SCANNING_REQUEST_CODE = 1; // 二维码识别请求码
	private EditText registerTel, registerCode, registerPwd, registerPwdConfirm, registerSpreadingCode;
	private ImageView registerBackImg;
	private Button btnRegisterCode, btnRegisterShow1, btnRegisterShow2, btnSpreadingCode, registerSubmit;
	private CheckBox register_checkBox_agree;
	private TextView tvRegisterAgreement;;
	private Context context;
	// 网络请求的URL
	private String URL_REGISTER = ConstUtils.BASEURL + "regist.php";
	/**
	 * code stays at its initial value until msgHandler receives a non-empty string, so submission
	 * always compares against the most recent code that was delivered.
	 */
	private String mobileStr, registerCodeStr, psd1, psd2, registerSpreadingCodeStr = "", code = ""; // 用来存放EditText中的内容
	/**
	 * A flag that is true means the matching password field is masked, so the next tap on its show
	 * button reveals the text.
	 */
	private boolean isHidden1 = true, isHidden2 = true;
	/**
	 * Created in onCreate, started on every code request and cancelled in onDestroy, so no tick
	 * can reach the button after the screen is gone.
	 */
	private TimeCount time;
	/**
	 * Created fresh on each submit; both handler branches hide it, so a reply must only arrive
	 * after a submit has set it.
	 */
	private ProgressDialogShowOrHide pdsh;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		// Opened before any reply can arrive, because handler writes to it when registration
		// succeeds.
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		initView();
		// 60000 ms in steps of 1000 ms gives about sixty onTick calls, each showing the remaining
		// whole seconds.
		time = new TimeCount(60000, 1000);
	}

	@Override
	protected void onDestroy() {
		time.cancel();
		super.onDestroy();
	}

	// 初始化控件
	private void initView() {
		registerTel = (EditText) findViewById(R.id.register_tel);
		registerCode = (EditText) findViewById(R.id.register_code);
		registerPwd = (EditText) findViewById(R.id.register_psw);
		registerPwdConfirm = (EditText) findViewById(R.id.register_psw_confirm);
		registerSpreadingCode = (EditText) findViewById(R.id.register_spreading_code);

		registerBackImg = (ImageView) findViewById(R.id.btn_register_back);
		registerBackImg.setOnClickListener(this);

		btnRegisterCode = (Button) findViewById(R.id.btn_register_code);
		btnRegisterCode.setOnClickListener(this);

		btnRegisterShow1 = (Button) findViewById(R.id.btn_register_show1);
		btnRegisterShow1.setOnClickListener(this);
		btnRegisterShow2 = (Button) findViewById(R.id.btn_register_show2);
		btnRegisterShow2.setOnClickListener(this);

		btnSpreadingCode = (Button) findViewById(R.id.btn_spreading_code);
		btnSpreadingCode.setOnClickListener(this);

		registerSubmit = (Button) findViewById(R.id.register_submit);
		registerSubmit.setOnClickListener(this);

		register_checkBox_agree = (CheckBox) findViewById(R.id.register_checkBox_agree);// 同意服务条款
		register_checkBox_agree.setOnClickListener(this);
		// Only the checked state is set here; the submit check reads the separate selected state
		// that the click case toggles.
		register_checkBox_agree.setChecked(true);
		
		tvRegisterAgreement = (TextView) findViewById(R.id.tv_register_agreement);
		tvRegisterAgreement.setOnClickListener(this);
	}

	// 处理各控件的点击事件
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_register_back: // 返回按钮
			finish();
			break;
		case R.id.btn_register_code: // “获取验证码”按钮
			mobileStr = registerTel.getText().toString();
			if ("".equals(mobileStr)) { // 判断手机号码是否为空
				Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else {
				// The SMS code comes back asynchronously through msgHandler, not as a return
				// value.
				MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler, mobileStr);
				checkUtil.sendMsgReq2(); // 获取验证码
				// Starts whether or not the request later succeeds; onTick makes the button
				// unclickable for the whole countdown.
				time.start();// 并启动计时功能
			}
			break;
		case R.id.btn_register_show1: // 注册页面“显示”按钮
			if (isHidden1) {
				registerPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnRegisterShow1.setText("隐藏");
			} else {
				registerPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnRegisterShow1.setText("显示");
			}
			// Flipped after the new transformation is applied, so the next tap does the opposite.
			isHidden1 = !isHidden1;
			registerPwd.postInvalidate();
			// Changing the transformation method can move the caret, so the selection is put back
			// at the end of the text.
			CharSequence text1 = registerPwd.getText();
			if (text1 instanceof Spannable) {
				Spannable spanText = (Spannable) text1;
				Selection.setSelection(spanText, text1.length());
			}
			break;
		case R.id.btn_register_show2: // 注册页面“显示”按钮
			if (isHidden2) {
				registerPwdConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnRegisterShow2.setText("隐藏");
			} else {
				registerPwdConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnRegisterShow2.setText("显示");
			}
			isHidden2 = !isHidden2;
			registerPwdConfirm.postInvalidate();
			CharSequence text2 = registerPwdConfirm.getText();
			if (text2 instanceof Spannable) {
				Spannable spanText = (Spannable) text2;
				Selection.setSelection(spanText, text2.length());
			}
			break;
		case R.id.btn_spreading_code: // “扫一扫”按钮
			intent = new Intent(context, MipcaActivityCapture.class);
			// Clears any activities above the scanner in the task so that only one scanner
			// instance handles the result.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, SCANNING_REQUEST_CODE);
			break;
		case R.id.register_checkBox_agree: // 同意按钮
			// Toggles the view's selected flag, which is separate from the checkbox's checked
			// state.
			if (register_checkBox_agree.isSelected()) {
				register_checkBox_agree.setSelected(false);
			} else {
				register_checkBox_agree.setSelected(true);
			}
			break;
		case R.id.tv_register_agreement: // 跳转到服务条款页面
			intent = new Intent(context, AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.register_submit: // 注册按钮
			// Every field is read again on submit, so changes made after the code request are also
			// used.
			psd1 = registerPwd.getText().toString();
			psd2 = registerPwdConfirm.getText().toString();
			mobileStr = registerTel.getText().toString();
			registerCodeStr = registerCode.getText().toString();
			registerSpreadingCodeStr = registerSpreadingCode.getText().toString();

			if ("".equals(mobileStr)) {// 判断手机号码是否为空
				Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
				break;
			}

			if ("".equals(registerCodeStr)) {// 判断验证码是否为空
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			}

			// Compares on the device with the code stored by msgHandler; no request is sent unless
			// they match.
			if (!code.equals(registerCodeStr)) {// 验证码是否正确
				Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
				break;
			}

			if ("".equals(psd1)) {// 判断密码是否为空
				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			} else if (psd1.length() < 6 || psd1.length() > 16) {
				Toast.makeText(context, "密码为6~16位字母和数字，请确认密码位数", Toast.LENGTH_SHORT).show();
				break;
			} else if (!psd1.equals(psd2)) {// 判断两次输入的密码是否相同
				Toast.makeText(context, "密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}

			// Submit is blocked while the selected flag is true; the flag starts false and each
			// tap on the checkbox flips it.
			if (register_checkBox_agree.isSelected()) {// 判断是否同意服务条款
				Toast.makeText(context, "请同意《服务条款》", Toast.LENGTH_SHORT).show();
				break;
			}

			// An empty invite code sends three fields; otherwise invite_code is added as a fourth
			// field to the same URL.
			if (registerSpreadingCodeStr.equals("")) {
				// 将手机号码、密码、验证码放在相应的List中
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 用来存放要以post的方式传递给服务器端的信息
				params.add(new BasicNameValuePair("mobile", mobileStr));
				params.add(new BasicNameValuePair("password", psd1));
				params.add(new BasicNameValuePair("code", registerCodeStr));

				// 开启线程
				new Thread(new ConnectPHPToGetJSON(URL_REGISTER, handler, params)).start();
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			} else {
				// 将手机号码、密码、验证码、邀请码放在相应的List中
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 用来存放要以post的方式传递给服务器端的信息
				params.add(new BasicNameValuePair("mobile", mobileStr));
				params.add(new BasicNameValuePair("password", psd1));
				params.add(new BasicNameValuePair("code", registerCodeStr));
				params.add(new BasicNameValuePair("invite_code", registerSpreadingCodeStr));
				Log.v("RegisterActivity", "registerSpreadingCodeStr == " + registerSpreadingCodeStr);

				// 开启线程
				new Thread(new ConnectPHPToGetJSON(URL_REGISTER, handler, params)).start();
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 这个方法是点击扫描二维码以后返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE: // 二维码识别请求码
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The scanner puts its decoded text under the extra key "result", which fills the
				// invite code field for the next submit.
				registerSpreadingCode.setText(bundle.getString("result"));
			}
			break;
		}
	}

	// 请求执行完的回调,将执行结果result取出来
	private Handler handler = new Handler() {
		// Holds the last parsed reply code; it is kept only between parsing and branching.
		private int result;

		// 根据返回的数据弹出最后的结果
		@Override
		public void handleMessage(Message msg) {
			// msg.obj为null表示网络请求失败
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// getInt throws JSONException when result is missing or not numeric, which
					// falls through to the generic failure message.
					result = jsonObject.getInt("result"); // 取出传回来的值中的result值
					if (0 == result) { // result = 0 则代表注册成功
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
						// On success the saved id, username, mobile and headpic are overwritten
						// with 0 and empty strings before the login screen opens.
						editor = shared.edit();
						editor.putInt("id", 0);
						editor.putString("username", "");
						editor.putString("mobile", "");
						editor.putString("headpic", "");
						editor.commit();
						Intent intent = new Intent(context, LoginNewActivity.class);
						startActivity(intent);
						finish(); // 销毁当前界面
					} else if (1 == result) {
						Toast.makeText(context, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
					} else if (2 == result) {
						Toast.makeText(context, "该手机号码已注册", Toast.LENGTH_SHORT).show();
					} else if (3 == result) {
						// Any other result value shows no message; the dialog is still hidden
						// below.
						Toast.makeText(context, "邀请码有误，请确认", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) { // 解析结果出错
					Toast.makeText(context, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace(); // 并输出错误日志
				}
			}
			// Runs for every outcome, including network failure and parse errors, so the dialog
			// never stays on screen.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};

	// 该方法接收来自MsgCheckUtil里面的String类型数据，即验证码
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply is cast to String; an empty string shows a failure message and leaves the
			// previously stored code unchanged.
			if (((String) msg.obj).equals("")) {
				Toast.makeText(context, "验证码获取失败", Toast.LENGTH_SHORT).show();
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
			// Only the end of the countdown makes the button clickable again.
			btnRegisterCode.setText("重新发送");
			btnRegisterCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btnRegisterCode.setClickable(false);
			// Integer division truncates, so 59999 ms remaining shows as 59 seconds.
			btnRegisterCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
		}
	}
}
