/*
 * Checks a security answer for an account. It posts username, type, value, sessionId and a
 * signature to verification, then returns state and desc in a ValidateResponse.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateRequest extends Request {

	private static final String TAG = "ValidateRequest";

	/**
	 * 密保验证接口
	 * @param username 	账号名
	 * @param type 		类型
	 * @param value 		手机号或邮箱
	 * @param sessionId   密保验证成功后的sessionId
	 */
	public ValidateResponse request(String username, String type, String value, String sessionId){

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("value", value));
		params.add(new BasicNameValuePair("sessionId", sessionId));
		//P_PHONE{value}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + value + "YOUR_SIGN_SALT")));

		Log.d(TAG, "密保验证");

		String json = post("verification", params);
		// A response object is always returned; its state and desc stay null if no body arrives or
		// parsing fails at the first key.
		ValidateResponse response = new ValidateResponse();
		if (json != null){
			try {
				JSONObject jsonObject = new JSONObject(json);
				response.setState(jsonObject.getString("state"));
				response.setDesc(jsonObject.getString("desc"));
			} catch (JSONException e) {
			}
		}
		return response;
	}

	public class ValidateResponse extends Response{

	}
}
