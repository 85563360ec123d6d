/*
 * Uploads a description of the device to recordDevice. It sends the token sn, eleven fields taken
 * from DeviceInfo and a signature over sn. The reply body is URL-decoded as UTF-8 before its state
 * and desc are read into an UploadDeviceResponse, which is returned even when no body arrives.
 */
package com.torlevel.token.network;

import android.util.Log;

import com.torlevel.token.model.DeviceInfo;
import com.torlevel.token.util.CodecUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDeviceRequest extends Request {
	
	private static final String TAG = "UploadDeviceRequest";
	
	/**
	 * 上传设备信息接口
	 * @param sn 		安全令SN
	 * @param deviceInfo 设备信息
	 */
	public UploadDeviceResponse request(String sn, DeviceInfo deviceInfo){
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sn", sn));
		// deviceInfo must be non-null, since each of its getters is called while the parameters
		// are built; each value is sent under its form name.
		params.add(new BasicNameValuePair("device_id", deviceInfo.getDeviceId()));
		params.add(new BasicNameValuePair("model", deviceInfo.getModel()));
		params.add(new BasicNameValuePair("os_type", deviceInfo.getOsType()));
		params.add(new BasicNameValuePair("os_version", deviceInfo.getOsVersion()));
		params.add(new BasicNameValuePair("operations", deviceInfo.getOperations()));
		params.add(new BasicNameValuePair("manufacturer", deviceInfo.getManufacturer()));
		params.add(new BasicNameValuePair("imei", deviceInfo.getImei()));
		params.add(new BasicNameValuePair("iccid", deviceInfo.getIccid()));
		params.add(new BasicNameValuePair("cpu", deviceInfo.getCpu()));
		params.add(new BasicNameValuePair("imsi", deviceInfo.getImsi()));
		params.add(new BasicNameValuePair("telphone", deviceInfo.getTelphone()));
		//P_PHONE{sn}{salt}	P_PHONE为常量
		params.add(new BasicNameValuePair("s", CodecUtil.MD5("P_PHONE" + sn + "YOUR_SIGN_SALT")));
		
		Log.d(TAG, "上传设备信息");
		
		String json = post("recordDevice", params);
		UploadDeviceResponse response = new UploadDeviceResponse();
		if (json != null){
			try {
				// Decoding turns %xx escapes into characters and + into spaces before JSON
				// parsing; if UnsupportedEncodingException is thrown, the body is parsed
				// undecoded.
				json = URLDecoder.decode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			
			try {
				JSONObject jsonObject = new JSONObject(json);
				response.setState(jsonObject.getString("state"));
				response.setDesc(jsonObject.getString("desc"));
			} catch (JSONException e) {
			}
		}
		return response;
	}
	
	public class UploadDeviceResponse extends Response{
		
	}
}
