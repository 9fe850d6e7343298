/*
 * Sends a POST through ConnectPHPToGetJSON, with params written as a UTF-8 url-encoded form body;
 * this is the same as the base public constructor.
 */
package com.evdevan.network;

import android.os.Handler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * POST请求，参数以表单方式提交。
 */
public class ConnectPHPToGetJSONPost extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONPost(String url, Handler handler, List<BasicNameValuePair> params) {
		super("POST", url, handler, params);
	}
}
