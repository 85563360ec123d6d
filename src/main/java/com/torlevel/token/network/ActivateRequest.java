/*
 * Activates a new token: builds a random session id, signs it, posts to the "act_t" action and
 * copies state, description, serial number and server time from the JSON reply into an
 * ActivateResponse.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活令牌服务
 * 
 */
public class ActivateRequest extends Request {

	private static final String TAG = "ActivateRequest";

	/**
	 * 设备激活
	 */
	public ActivateResponse request() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A random UUID with its dashes removed, so 32 hex characters, sent as ssid.
		String ssid = UUID.randomUUID().toString().replaceAll("-", "");
		params.add(new BasicNameValuePair("ssid", ssid));
		params.add(new BasicNameValuePair("dVersion", "Android"));
		// The signature passes the fixed prefix, the ssid and the fixed suffix, concatenated,
		// through CodecUtil.MD5, so it changes with every call.
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + ssid + "SIGN_KEY_PLACEHOLDER")));

		// 发送请求
		Log.d(TAG, "激活令牌");
		String responseObj = post("act_t", params);
		ActivateResponse response = new ActivateResponse();
		// A null reply returns an empty response; a missing key stops parsing at that point,
		// leaving the later fields unset.
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
				response.setSn(responseJson.getString("sn"));
				response.setServerTime(responseJson.getLong("serverTime"));
			} catch (JSONException e) {
			}
		}
		return response;
	}

	public class ActivateResponse extends Request.Response {
		private String sn;
		private long serverTime;

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}

		public long getServerTime() {
			return serverTime;
		}

		public void setServerTime(long serverTime) {
			this.serverTime = serverTime;
		}
	}
}
