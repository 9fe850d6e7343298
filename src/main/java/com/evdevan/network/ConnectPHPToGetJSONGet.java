/*
 * Sends a GET through ConnectPHPToGetJSON, which appends params to the url as a query string and
 * writes no body.
 */
package com.evdevan.network;

import android.os.Handler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * GET请求，参数放在地址里。
 */
public class ConnectPHPToGetJSONGet extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONGet(String url, Handler handler, List<BasicNameValuePair> params) {
		super("GET", url, handler, params);
	}
}
