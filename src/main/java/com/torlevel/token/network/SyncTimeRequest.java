/*
 * Fetches the server clock for a token serial number from sync, signing over sn, and returns
 * state, desc and serverTime in a SyncTimeResponse.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTimeRequest extends Request {
	
	private static final String TAG = "SyncTimeRequest";
	
	/**
	 * 同步时间接口
	 * @param sn	安全令sn
	 */
	public SyncTimeResponse request(String sn){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sn", sn));
		//P_PHONE{sn}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + sn + "YOUR_SIGN_SALT")));
		
		Log.d(TAG, "同步时间");
		
		String json = post("sync", params);
		// The result is never null; callers tell success apart by its fields.
		SyncTimeResponse response = new SyncTimeResponse();
		if (json != null){
			try {
				JSONObject jsonObject = new JSONObject(json);
				response.setState(jsonObject.getString("state"));
				response.setDesc(jsonObject.getString("desc"));
				// This is read last, so a reply lacking serverTime still carries state and desc;
				// serverTime then stays 0, the long default, and the stack trace is printed.
				response.setServerTime(jsonObject.getLong("serverTime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	public class SyncTimeResponse extends Response{
		//服务器时间
		private long serverTime;

		public long getServerTime() {
			return serverTime;
		}

		public void setServerTime(long serverTime) {
			this.serverTime = serverTime;
		}
		
	}
}
