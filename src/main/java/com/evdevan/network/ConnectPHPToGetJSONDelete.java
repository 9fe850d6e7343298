/*
 * Sends a DELETE through ConnectPHPToGetJSON, so params are URL-encoded into the query string and
 * no body is written.
 */
package com.evdevan.network;

import android.os.Handler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * DELETE请求，参数放在地址里。
 */
public class ConnectPHPToGetJSONDelete extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONDelete(String url, Handler handler, List<BasicNameValuePair> params) {
		super("DELETE", url, handler, params);
	}
}
