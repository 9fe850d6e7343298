/*
 * Sends a PUT with a url-encoded form body and derives msg.what from the parsed reply.
 */
package com.evdevan.network;

import android.os.Handler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * PUT请求，参数以表单方式提交；msg.what：返回result为0时是0，否则是1。
 */
public class ConnectPHPToGetJSONPut extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONPut(String url, Handler handler, List<BasicNameValuePair> params) {
		super("PUT", url, handler, params);
	}

	@Override
	protected int what(JSONObject json) {
		// optInt defaults to 1, so a null reply, a missing result or any non-zero result gives 1.
		return json != null && json.optInt("result", 1) == 0 ? 0 : 1;
	}
}
