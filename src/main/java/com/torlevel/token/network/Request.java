/*
 * Base for calls to the token server. Subclasses name an endpoint, post and qrCodePost append it
 * to the server base, and send posts the parameters as a UTF-8 form. send returns the body only
 * for HTTP 200 and null otherwise. Response is the shared result shape: its state starts at
 * NO_RESPONSE, and errorStr turns state and description into the text shown to the user.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.StringUtil;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 令牌服务器接口的基类：以表单提交参数，返回响应正文
 */
public class Request {

	private static final String TAG = "Request";

	/**
	 * The token server's base address, ending in "/". It is the system property token.server when
	 * set, else this machine.
	 */
	public static String server = System.getProperty("token.server", "http://127.0.0.1:8080/");

	/**
	 * 提交表单，返回JSON正文；失败时返回null
	 */
	protected String post(String uri, List<BasicNameValuePair> params) {
		// The endpoint is appended as is, so the base must end in "/" and uri must have no leading
		// slash, as in base plus "ads".
		return send(server + uri, params);
	}

	/**
	 * 二维码登录接口：提交表单，返回XML正文；失败时返回null
	 */
	protected String qrCodePost(String uri, List<BasicNameValuePair> params) {
		// Builds the address by the same rule as post; the body comes back unparsed.
		return send(server + uri, params);
	}

	/**
	 * 向给定地址提交表单，返回响应正文；失败时返回null
	 */
	protected String send(String url, List<BasicNameValuePair> params) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		// Both limits are 20000 ms, so connecting and waiting for data can each take up to 20
		// seconds before failing.
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		// A new client is built for each call, so no connection or cookie state carries over
		// between requests.
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpPost httpPost = new HttpPost(url);
		Log.d(TAG, "请求参数：" + params.toString());
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200, including other 2xx codes, falls through to null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				Log.d(TAG, "请求响应：" + body);
				return body;
			}
		} catch (Exception e) {
			// Timeouts, I/O and encoding errors all end here and are logged with the URL; callers
			// only see null.
			Log.d(TAG, "请求失败：" + url, e);
		}
		return null;
	}

	/**
	 * 服务器响应。A response that never arrived keeps the failure state, so callers can compare
	 * getState() at once.
	 */
	public class Response {
		/** 未收到响应时的状态 */
		public static final String NO_RESPONSE = "-1";

		/**
		 * Starts as NO_RESPONSE, so a Response that was never filled reads as a network failure
		 * and never as success.
		 */
		private String state = NO_RESPONSE;
		private String desc;

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		/**
		 * 提示用户的错误信息：服务器的描述，未收到响应时为网络错误
		 */
		public String errorStr() {
			if (NO_RESPONSE.equals(getState())) {
				return "网络连接失败，请检查网络后重试";
			}
			// A blank description gives the bare state, such as "1013". Otherwise the description
			// is followed by the state in full-width parentheses, such as "bad code（1013）".
			return StringUtil.isBlankStr(getDesc()) ? getState() : getDesc() + "（" + getState() + "）";
		}
	}
}
