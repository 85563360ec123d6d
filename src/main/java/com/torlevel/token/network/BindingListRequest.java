/*
 * Fetches the accounts bound to a token: posts the serial number and its signature to "get_ul",
 * then turns each element of the reply's "info" array into a Passport holding username and VIP
 * level.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.model.Passport;
import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取已绑定通行证
 * 
 */
public class BindingListRequest extends Request {

	private static final String TAG = "BindingListService";

	/**
	 * 获取已绑定用户列表
	 * 
	 */
	public BindingListResponse request(String sn) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sn", sn));
		// Here the serial number, not a username, is what gets signed.
		String s = CodecUtil.MD5("P_PHONE" + sn + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "获取已绑定通行证");
		String responseObj = post("get_ul", params);
		BindingListResponse response = new BindingListResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));

				// 通行证开始处理
				JSONArray passportArray = responseJson.getJSONArray("info");
				int n = passportArray.length();
				List<Passport> passports = new ArrayList<Passport>();
				for (int i = 0; i < n; i++) {
					JSONObject passportJson = passportArray.getJSONObject(i);
					Passport passport = new Passport();
					passport.setUsername(passportJson.getString("username"));
					passport.setVipLevel(passportJson.getString("vipLevel"));
					passports.add(passport);
				}
				// The list is attached only after every element parses; one bad element drops the
				// whole list, leaving passports null while state and description stay set. An
				// empty array yields an empty list.
				response.setPassports(passports);

			} catch (JSONException e) {
			}
		}
		return response;
	}

	/**
	 * Non-static inner class, so each instance belongs to the request that built it.
	 */
	public class BindingListResponse extends Response {
		private List<Passport> passports;

		public List<Passport> getPassports() {
			return passports;
		}

		public void setPassports(List<Passport> passports) {
			this.passports = passports;
		}

	}
}
