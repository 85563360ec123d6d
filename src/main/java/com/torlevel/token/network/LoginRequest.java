/*
 * Logs in with an account name and password: posts them with a username signature to "v_acc", then
 * reads the ID card, email and VIP level from the top level of the reply and the bound username
 * and phone from its nested "info" object.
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
 * 通行证登录
 * 
 */
public class LoginRequest extends Request {

	private static final String TAG = "LoginRequest";

	public LoginResponse request(String username, String pwd) {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		// 用户名含下划线时直接传递密码，否则传递密码的MD5
		if (username.contains("_")) {
			params.add(new BasicNameValuePair("pwd", pwd));
		} else {
			params.add(new BasicNameValuePair("pwd", CodecUtil.MD5(pwd)));
		}
		String s = CodecUtil.MD5("P_PHONE" + username + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "通行证登录");
		String responseObj = post("v_acc", params);
		LoginResponse response = new LoginResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
				// Fields are read in order and the first missing key aborts the rest; e.g. a reply
				// without "email" keeps idcard but leaves email, vipLevel, username and telphone
				// null.
				response.setIdcard(responseJson.getString("idcard"));
				response.setEmail(responseJson.getString("email"));
				response.setVipLevel(responseJson.getString("vipLevel"));
				// 绑定用户信息
				JSONObject infoJson = responseJson.getJSONObject("info");
				response.setUsername(infoJson.getString("username"));
				response.setTelphone(infoJson.getString("telphone"));
			} catch (JSONException e) {
			}
		}
		return response;
	}

	/**
	 * username and telphone are public as well as having accessors, so they can also be set
	 * directly.
	 */
	public class LoginResponse extends Response {
		private String idcard;
		private String email;
		private String vipLevel;
		public String username;
		public String telphone;

		public String getIdcard() {
			return idcard;
		}

		public void setIdcard(String idcard) {
			this.idcard = idcard;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getVipLevel() {
			return vipLevel;
		}

		public void setVipLevel(String vipLevel) {
			this.vipLevel = vipLevel;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getTelphone() {
			return telphone;
		}

		public void setTelphone(String telphone) {
			this.telphone = telphone;
		}
	}
}
