/*
 * Fetches the protected items for an account: posts the username and its signature to "get_p_u"
 * and maps each element of the reply's "info" array to a Production with id, product type, name,
 * protect and unprotect times, lock flag, protection type and icon URL.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.model.Production;
import com.torlevel.token.util.CodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取受保护列表
 * 
 */
public class ProtectListRequest extends Request {

	private static final String TAG = "ProtectListService";

	/**
	 * 获取受保护列表
	 * 
	 */
	public ProtectListResponse request(String username) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		String s = CodecUtil.MD5("P_PHONE" + username + "SIGN_KEY_PLACEHOLDER");
		params.add(new BasicNameValuePair("s", s));

		// 发送请求
		Log.d(TAG, "获取受保护列表");
		String responseObj = post("get_p_u", params);
		ProtectListResponse response = new ProtectListResponse();
		if (responseObj != null) {
			try {
				JSONObject responseJson = new JSONObject(responseObj);
				response.setState(responseJson.getString("state"));
				response.setDesc(responseJson.getString("desc"));

				// 受保护的操作
				JSONArray productionArray = responseJson.getJSONArray("info");
				// An empty array gives an empty list rather than null.
				int n = productionArray.length();
				List<Production> productions = new ArrayList<Production>();
				for (int i = 0; i < n; i++) {
					JSONObject productionJson = productionArray.getJSONObject(i);
					Production production = new Production();
					production.setP_id(productionJson.getString("p_id"));
					production.setPdt_type(productionJson.getString("pdt_type"));
					production.setP_name(productionJson.getString("p_name"));
					// p_time and unp_time are read with getLong, so a value that cannot be read as
					// a long throws and aborts the loop.
					production.setP_time(productionJson.getLong("p_time"));
					production.setP_type(productionJson.getString("p_type"));
					production.setUnp_time(productionJson.getLong("unp_time"));
					production.setP_locked(productionJson.getString("p_locked"));
					// 图标
					production.setIconURL(productionJson.getString("icon"));
					productions.add(production);
				}
				// Set only after the whole loop, so any bad element leaves productions null while
				// state and description stay set.
				response.setProductions(productions);

			} catch (JSONException e) {
				// The failure is printed, not rethrown, and the partial response is returned.
				e.printStackTrace();
			}
		}
		return response;
	}

	public class ProtectListResponse extends Response {
		private List<Production> productions;

		public List<Production> getProductions() {
			return productions;
		}

		public void setProductions(List<Production> productions) {
			this.productions = productions;
		}
	}
}
