/*
 * Sends a multipart POST through ConnectPHPToGetJSON.run. The base class receives null params, so
 * its form string is empty and this writeBody ignores it. Instead writeBody writes one text part
 * for each params entry and one file part for each entry of each files map. The reply is parsed
 * and delivered to the handler in the same way as for other requests.
 */
package com.evdevan.network;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 以multipart方式POST参数和文件；files里每个map放一个文件：字段名 -> 本地路径。
 */
public class ConnectPHPToUpLoadFileWithParams extends ConnectPHPToGetJSON {
	/**
	 * Written before each part, and with a trailing -- after the last part.
	 */
	private static final String BOUNDARY = "----evdevanFormBoundary";
	private HashMap<String, String> params;
	private ArrayList<HashMap<String, String>> files;

	public ConnectPHPToUpLoadFileWithParams(String url, Handler handler, HashMap<String, String> params,
			ArrayList<HashMap<String, String>> files) {
		super("POST", url, handler, null);
		this.params = params;
		this.files = files;
	}

	@Override
	protected void writeBody(HttpURLConnection conn, String form) throws IOException {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		// Text fields come first and are written as UTF-8, with no content type of their own.
		for (Map.Entry<String, String> param : params.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
					+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (HashMap<String, String> file : files) {
			for (Map.Entry<String, String> entry : file.entrySet()) {
				File f = new File(entry.getValue());
				// The part's filename is only the last path element of the local path; the content
				// is sent as application/octet-stream.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// copy closes this FileInputStream but leaves out open for the next part.
				copy(new FileInputStream(f), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The closing boundary ends the body; closing out completes the request before run reads
		// the reply.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
	}
}
