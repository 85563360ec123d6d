/*
 * Binds the token to an account: sends verification code, username and serial, plus the phone
 * number for email-style usernames, to "bind_t", then reads state, description and the nested
 * "info" object's username, server time and PIN.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定服务
 * 
 */
public class BindingRequest extends Request {
	private static final String TAG = "BindingRequest";

	public BindingResponse request(String username, String vCode, String sn, String telphone) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("vCode", vCode));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("sn", sn));

		// 如果是邮箱登陆还需要传递手机
		if (username.contains("@")) {
			params.add(new BasicNameValuePair("telphone", telphone));// 为邮箱登陆时使用的字段
		}

		// Only the username is signed, between the fixed prefix and suffix.
		String s = CodecUtil.MD5("P_PHONE" + username + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "绑定安全令");
		String responseObj = post("bind_t", params);
		BindingResponse response = new BindingResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
				// A reply without "info" still keeps state and description; the other three fields
				// stay null or 0.
				JSONObject infoJson = responseJson.getJSONObject("info");
				response.setUsername(infoJson.getString("username"));
				response.setServerTime(infoJson.getLong("serverTime"));
				response.setPin(infoJson.getString("pin"));
			} catch (JSONException e) {
			}
		}
		return response;
	}

	public class BindingResponse extends Response {
		public String username;
		public long serverTime;
		public String pin;

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public long getServerTime() {
			return serverTime;
		}

		public void setServerTime(long serverTime) {
			this.serverTime = serverTime;
		}

		public String getPin() {
			return pin;
		}

		public void setPin(String pin) {
			this.pin = pin;
		}
	}
}
