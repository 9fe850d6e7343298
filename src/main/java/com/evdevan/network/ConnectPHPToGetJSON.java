/*
 * Performs one HTTP request on whatever thread runs it and reports the result through a Handler.
 * run() encodes the name-value pairs as a UTF-8 form, puts them in the query string for GET and
 * DELETE and in the body for other methods, reads the whole reply and parses it as a JSONObject.
 * Subclasses choose the method through the protected constructor. They may override writeBody to
 * send a different body, and what to derive msg.what from the reply. Each run sends exactly one
 * message.
 */
package com.evdevan.network;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 以表单方式(UTF-8)POST请求接口，把返回的JSONObject(失败时为null)作为msg.obj发给handler。
 * 其它请求方式的子类共用这一实现。
 */
public class ConnectPHPToGetJSON implements Runnable {
	private String url;
	private Handler handler;
	private List<BasicNameValuePair> params;
	private String method;
	/**
	 * Read timeout in milliseconds, 30 s unless setReadTimeOut is called before run; the connect
	 * timeout is fixed at 10 s.
	 */
	private int readTimeOut = 30000;

	public ConnectPHPToGetJSON(String url, Handler handler, List<BasicNameValuePair> params) {
		this("POST", url, handler, params);
	}

	protected ConnectPHPToGetJSON(String method, String url, Handler handler, List<BasicNameValuePair> params) {
		this.method = method;
		this.url = url;
		this.handler = handler;
		this.params = params;
	}

	public void setReadTimeOut(int ms) {
		readTimeOut = ms;
	}

	@Override
	public void run() {
		JSONObject json = null;
		try {
			// GET和DELETE的参数放在地址里，其它放在请求体里
			boolean inQuery = method.equals("GET") || method.equals("DELETE");
			// Example: pairs a=1 and b=x y encode to a=1&b=x+y; a null list gives an empty form,
			// and then GET or DELETE leave the url without a question mark.
			String form = params == null ? "" : URLEncodedUtils.format(params, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(inQuery && !form.isEmpty() ? url + "?" + form : url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(readTimeOut);
			// For every other method, writeBody sends the form and sets the content type.
			if (!inQuery) {
				writeBody(conn, form);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole reply is buffered in memory before parsing; an error status of 400 or
			// above makes getInputStream throw, and the catch handles it.
			copy(conn.getInputStream(), bos);
			json = new JSONObject(bos.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message is sent even when json is null, so the handler always hears back exactly
		// once.
		Message msg = handler.obtainMessage();
		msg.what = what(json);
		msg.obj = json;
		handler.sendMessage(msg);
	}

	protected void writeBody(HttpURLConnection conn, String form) throws IOException {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * The default code is 0 for every reply.
	 */
	protected int what(JSONObject json) {
		return 0;
	}

	/**
	 * Copies until end of stream and closes only the input, so the caller can keep writing to out.
	 */
	protected static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
	}
}
