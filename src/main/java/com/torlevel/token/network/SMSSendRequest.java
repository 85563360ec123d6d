/*
 * Asks the server to send a verification code to a phone number or mailbox. It posts type, value
 * and a signature over value to get_m_vcode. state and desc come back in an SMSSendResponse, which
 * adds nothing to Response.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSSendRequest extends Request {
	
	private static final String TAG = "SMSSendService";
	
	/**
	 * 发送短信验证码接口
	 * @param type 		类型
	 * @param value 	手机号或邮箱
	 */
	public SMSSendResponse request(String type, String value){

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("value", value));
		//P_PHONE{value}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + value + "YOUR_SIGN_SALT")));

		Log.d(TAG, "发送短信验证码");

		String json = post("get_m_vcode", params);
		// The response is created before parsing, so callers get an object with unset state even
		// when no body arrives or it is not JSON.
		SMSSendResponse response = new SMSSendResponse();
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
	
	public class SMSSendResponse extends Response{
		
	}
}
