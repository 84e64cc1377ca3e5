/*
 * Blocking HTTP helpers run on the statistics sender threads. sendPost submits a form body and
 * returns the response text, which the caller scans for status words. getJson fetches user info
 * for the stored token and copies its userid and username into XyContext. Every failure is logged
 * and turned into an empty string or false, so callers never see exceptions.
 */
package com.lanvirel.statistic.util;

import android.util.Log;

import com.lanvirel.statistic.XyContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Net {

	public static String sendPost(String urlString, String param) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Short timeouts, 1 s to connect and 2 s to read, keep an unresponsive server from
			// holding a sender thread for long.
			conn.setReadTimeout(2000);
			conn.setConnectTimeout(1000);
			conn.setRequestProperty("accept", "*/*");
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// The length is counted in UTF-8 bytes, the same bytes written below. For example, ten
			// ASCII characters plus one two-byte character give 12.
			conn.setRequestProperty("Content-Length",
					String.valueOf(param.getBytes("UTF-8").length));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(param.getBytes("UTF-8"));
			out.flush();
			out.close();
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String s;
			// Every line gets a trailing newline, so a body "200" comes back as "200" plus a
			// newline. An empty result means the request failed or the body was empty.
			while ((s = reader.readLine()) != null) {
				sb.append(s).append("\n");
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			Log.d("xy", "Fail to get send network!");
		}
		return "";
	}

	public static String checkGet(String urlString) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String s;
			while ((s = reader.readLine()) != null) {
				sb.append(s).append("\n");
			}
			reader.close();
			return "";
		} catch (Exception e) {
			Log.d("xy", "Fail to get send network!");
		}
		return "";
	}

	public static Boolean getJson(String urlString) {
		Boolean check = false;
		String token = XyContext.token;
		Log.v("xy", "token present:" + (token != null && !token.equals("")));
		if (token != null && token != "") {
			try {
				// The token is appended unencoded to the given URL, so the URL must already end
				// with the parameter name, as the passport URL used by the sender does.
				URL checkUserUrl = new URL(urlString + token);
				HttpURLConnection conn = (HttpURLConnection) checkUserUrl.openConnection();
				StringBuffer sb = new StringBuffer();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));

				String s;
				while ((s = reader.readLine()) != null) {
					sb.append(s).append("\n");
				}
				reader.close();
				JSONObject jo = new JSONObject(sb.toString());
				if (jo != null) {
					try {
						synchronized (XyContext.class) {
							// Both keys must be present. If either is missing, getString throws
							// and false is returned, though userid may already have been stored.
							XyContext.userid = jo.getString("userid");
							XyContext.username = jo.getString("username");
						}
						check = true;
					} catch (Exception e) {
						Log.d("xy", "Fail to get send network!");
					}
				}
			} catch (Exception e) {
				Log.d("xy", "Fail to get send network!");
			}
		}
		return check;
	}
}
