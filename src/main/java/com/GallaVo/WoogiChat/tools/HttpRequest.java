/*
 * Sends a map of fields as a UTF-8 form-encoded POST and returns the response body as text.
 */
package com.GallaVo.WoogiChat.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {
	private static String TAG = "HttpRequest";

	// 以表单形式POST参数，返回应答内容，失败时返回空字符串
	public static String sendPost(String url, Map<String, String> params) {
		// This is a blocking network call, so callers run it off the main thread. Any exception,
		// including an error status or a null value, is logged and turned into an empty string,
		// which callers cannot tell apart from an empty body.
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Each pair is percent-encoded, so {user_id: "a b"} becomes user_id=a+b, and the
				// pairs follow the map's iteration order.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				result.write(buffer, 0, n);
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "sendPost failed: " + url, e);
			return "";
		}
	}
}
