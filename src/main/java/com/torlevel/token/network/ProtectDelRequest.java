/*
 * Turns off protection for one protected item: sends the same four fields and signature as
 * ProtectAddRequest but posts to "del_p_u", returning state and description.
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
 * 关闭操作保护
 * 
 */
public class ProtectDelRequest extends Request {
	private static final String TAG = "ProtectDelRequest";

	public ProtectDelResponse request(String username, String sn, String protectedType, String protectedID) {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("sn", sn));
		params.add(new BasicNameValuePair("protectedType", protectedType));
		params.add(new BasicNameValuePair("protectedID", protectedID));
		// Signed over username and protectedID only, exactly as the add request signs them.
		String s = CodecUtil.MD5("P_PHONE" + username + protectedID + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "关闭保护");
		String responseObj = post("del_p_u", params);
		ProtectDelResponse response = new ProtectDelResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
			} catch (JSONException e) {
				// Parse errors print a stack trace and the partly filled response is still
				// returned.
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Adds no fields to the base response.
	 */
	public class ProtectDelResponse extends Response {

	}
}
