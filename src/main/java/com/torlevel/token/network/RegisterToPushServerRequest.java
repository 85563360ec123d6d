/*
 * Registers this client's push id with a separate push server. request signs clientId together
 * with a fixed module code, posts to register, and reads state and desc into the response. post is
 * overridden here, so every call this class makes goes to pushServer instead of the base class's
 * target.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterToPushServerRequest extends Request {

	private static final String TAG = "RegisterToPushServerRequest";

	/**
	 * The push server's base address, ending in "/". It is the system property push.server when
	 * set, else this machine.
	 */
	public static String pushServer = System.getProperty("push.server", "http://127.0.0.1:8080/");

	/**
	 * 注册推送接口
	 * @param clientId 	客户端ID
	 */
	public RegisterToPushServerResponse request(String clientId){

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("clientId", clientId));
		params.add(new BasicNameValuePair("moduleCode", "M001"));
		// 操作系统类型
		params.add(new BasicNameValuePair("osType", "android"));
		// The module code appears both as a parameter and inside the signed text, so changing M001
		// means editing both places or the signature stops matching the parameters.
		params.add(new BasicNameValuePair("s", CodecUtil.MD5(clientId + "#YOUR_PUSH_SECRET#M001")));

		Log.d(TAG, "注册推送");

		String json = post("register", params);
		// The response is created whether or not a body arrives, so state and desc stay null when
		// post returns null.
		RegisterToPushServerResponse response = new RegisterToPushServerResponse();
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

	@Override
	protected String post(String uri, List<BasicNameValuePair> params){
		// The address is plain concatenation: with a base ending in / and uri register, the
		// request goes to the base followed by register, and a base without the trailing slash
		// would run the two together.
		return send(pushServer + uri, params);
	}

	public class RegisterToPushServerResponse extends Response{
		
		private String state;
		
		private String desc;

		@Override
		public String getState() {
			return state;
		}

		@Override
		public void setState(String state) {
			this.state = state;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public void setDesc(String desc) {
			this.desc = desc;
		}
	}
}
