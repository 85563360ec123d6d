/*
 * Unbinds a token from an account. It posts vCode, username, an optional telphone, sn and a
 * signature to un_bind, then reads state and desc into an UnbundlingResponse.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbundlingRequest extends Request {
	
	private static final String TAG = "UnbundlingRequest";
	
	/**
	 * 解除绑定接口
	 * @param username 		账号
	 * @param vCode 	验证码
	 * @param sn 		安全令SN
	 * @param telphone 	电话号码
	 */
	public UnbundlingResponse request(String username, String vCode, String sn, String telphone){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("vCode", vCode));
		params.add(new BasicNameValuePair("username", username));
		/*用户名为邮箱（包含@）时传手机号，否则不传*/
		if (username.contains("@")) {
			params.add(new BasicNameValuePair("telphone", telphone));
		}
		params.add(new BasicNameValuePair("sn", sn));
		//P_PHONE{username}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + username + "YOUR_SIGN_SALT")));
		
		Log.d(TAG, "解绑安全令");
		
		String json = post("un_bind", params);
		UnbundlingResponse response = new UnbundlingResponse();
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
	
	public class UnbundlingResponse extends Response{
		
	}
}
