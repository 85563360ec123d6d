/*
 * Posts an empty form to the ads endpoint through Request.post and returns the raw body, or null
 * on failure; the caller parses the items.
 */
package com.torlevel.token.network;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取广告列表：{ver, items:[{name, img, url}]}
 */
public class AdListRequest extends Request {

	private static final String TAG = "AdListRequest";

	/**
	 * 返回服务器的JSON原文，失败时返回null
	 */
	public String request() {
		Log.d(TAG, "获取广告");
		return post("ads", new ArrayList<BasicNameValuePair>());
	}
}
