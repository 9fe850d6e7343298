/*
 * Requests a verification code for one mobile number. sendMsgReq2 posts the number on a new
 * thread, and an inner Handler turns the JSON reply into one message to the caller's handler, with
 * what 0 and obj the code string.
 */
package com.evdevan.utils;

import android.os.Handler;
import android.os.Message;

import com.evdevan.network.ConnectPHPToGetJSON;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 获取短信验证码：handler收到的msg.obj是验证码，失败时为""。
 */
public class MsgCheckUtil {
	private String URL_SENDCODE = ConstUtils.BASEURL + "sendcode.php";
	private Handler handler;
	private String mobile;

	public MsgCheckUtil(Handler handler, String mobile) {
		this.handler = handler;
		this.mobile = mobile;
	}

	public void sendMsgReq2() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		// The inner Handler is created on the calling thread, so sendMsgReq2 must be called from a
		// thread with a Looper, such as the main thread.
		new Thread(new ConnectPHPToGetJSON(URL_SENDCODE, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject json = (JSONObject) msg.obj;
				String code = "";
				// A failed request, a missing result or any non-zero result leaves code empty.
				if (json != null && json.optInt("result", 1) == 0) {
					code = json.optString("code", "");
				}
				handler.sendMessage(handler.obtainMessage(0, code));
			}
		}, params)).start();
	}
}
