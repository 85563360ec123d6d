/*
 * Asks the server which phone number is bound to an account by posting the username and a
 * signature to tel_query_b. It reads state and desc, then the nested info object's username and
 * telphone, into a QueryCellphoneResponse. A response object is always returned, and its fields
 * stay null when no body arrives.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCellphoneRequest extends Request {
	
	private static final String TAG = "QueryCellphoneRequest";
	
	/**
	 * 查询手机是否绑定接口
	 * @param username 	账号
	 */
	public QueryCellphoneResponse request(String username){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		//P_PHONE{username}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + username + "YOUR_SIGN_SALT")));
		
		Log.d(TAG, "查询绑定的手机号");
		
		String json = post("tel_query_b", params);
		QueryCellphoneResponse response = new QueryCellphoneResponse();
		if (json != null){
			try {
				JSONObject jsonObject = new JSONObject(json);
				response.setState(jsonObject.getString("state"));
				response.setDesc(jsonObject.getString("desc"));
				
				// Fields are read in order, so a reply with no info object still leaves state and
				// desc set while username and telphone stay null.
				JSONObject infoJsonObject = jsonObject.getJSONObject("info");
				response.setUsername(infoJsonObject.getString("username"));
				response.setTelphone(infoJsonObject.getString("telphone"));
			} catch (JSONException e) {
			}
		}
		return response;
	}
	
	public class QueryCellphoneResponse extends Response{
		//手机账号
		public String username;
		//电话号码
		public String telphone;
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
