/*
 * Asks the server to send a verification email: posts the username and its signature to
 * "sendEmail" and returns state, description and a session id from the reply.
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
 * 发送验证邮件
 * 
 */
public class EmailSendRequest extends Request {

	private static final String TAG = "SendEmailService";

	public EmailSendResponse request(String username) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		String s = CodecUtil.MD5("P_PHONE" + username + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "发送验证邮件");
		String responseObj = post("sendEmail", params);
		EmailSendResponse response = new EmailSendResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));
				// sessionId is read last, so a reply lacking it still carries state and
				// description; a null reply leaves all three unset.
				response.setSessionId(responseJson.getString("sessionId"));
			} catch (JSONException e) {
			}
		}
		return response;
	}

	/**
	 * The session id is the only field added to the base response.
	 */
	public class EmailSendResponse extends Response {
		private String sessionId;

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
	}
}
