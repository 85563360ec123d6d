/*
 * Uploads a launch-lock record: posts serial number, lock type and password, signed over the
 * serial only, to "record_lock" and returns just state and description.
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
 * 上传应用启动密码记录
 * 
 */
public class LaunchLockRequest extends Request {

	private static final String TAG = "LaunchLockRequest";

	public LaunchLockResponse request(String sn, String type, String pwd) {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sn", sn));
		params.add(new BasicNameValuePair("type", type));
		// pwd is added unchanged; this method applies no hashing to it.
		params.add(new BasicNameValuePair("pwd", pwd));
		String s = CodecUtil.MD5("P_PHONE" + sn + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "上传启动密码");
		String responseObj = post("record_lock", params);
		LaunchLockResponse response = new LaunchLockResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
			} catch (JSONException e) {
			}
		}
		return response;

	}

	/**
	 * Adds no fields; callers read state and description from the base response.
	 */
	public class LaunchLockResponse extends Request.Response {

	}
}
