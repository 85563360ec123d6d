/*
 * Checks for an app update by posting only a signature to version and URL-decoding the reply. It
 * fills a Version model from the reply's fields and its versionInfo array, and the VersionResponse
 * carries that model alongside state and desc.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.model.Version;
import com.torlevel.token.util.CodecUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionRequest extends Request {
	
	private static final String TAG = "VersionRequest";
	
	/**
	 * 检查更新接口
	 */
	public VersionResponse request(){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		//P_PHONE{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + "YOUR_SIGN_SALT")));
		
		Log.d(TAG, "检查更新");
		
		String json = post("version", params);
		VersionResponse response = new VersionResponse();
		if (json != null){
			try {
				// The whole body is URL-decoded before parsing, so %xx escapes and + signs in the
				// reply become characters and spaces.
				json = URLDecoder.decode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			try {
				JSONObject jsonObject = new JSONObject(json);
				response.setState(jsonObject.getString("state"));
				response.setDesc(jsonObject.getString("desc"));
				Version version = new Version();
				version.setVersionCode(jsonObject.getInt("versionCode"));
				version.setApkName(jsonObject.getString("apkName"));
				version.setApkSize(jsonObject.getString("apkSize"));
				version.setVersionName(jsonObject.getString("versionName"));
				version.setIntroduction(jsonObject.getString("introduction"));
				version.setReleaseTime(jsonObject.getString("releaseTime"));
				version.setRemark(jsonObject.getString("remark"));
				version.setUrl(jsonObject.getString("url"));
				JSONArray jsonArray = jsonObject.getJSONArray("versionInfo");
				// The array is copied into a String[] of the same length, so an empty versionInfo
				// gives a zero-length array.
				String[] versionInfo = new String[jsonArray.length()];
				for (int i = 0; i < versionInfo.length; i ++){
					versionInfo[i] = jsonArray.getString(i);
				}
				version.setVersionInfo(versionInfo);
				// setVersion runs only after every field and the array have parsed, so getVersion
				// returns null when any key is missing or mistyped, while state and desc may
				// already be set.
				response.setVersion(version);
			} catch (JSONException e) {
			}
		}
		return response;
	}
	
	public class VersionResponse extends Response{
		//检查更新返回内容
		private Version version;

		public Version getVersion() {
			return version;
		}

		public void setVersion(Version version) {
			this.version = version;
		}
	}
}
