/*
 * Posts an empty form to the game_ads endpoint through Request.post and returns the raw JSON body,
 * or null on any failure; parsing is left to the caller.
 */
package com.torlevel.token.network;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取游戏推荐列表：{ver, items:[{name, img, url}]}
 */
public class AdGameListRequest extends Request {

	private static final String TAG = "AdGameListRequest";

	/**
	 * 返回服务器的JSON原文，失败时返回null
	 */
	public String request() {
		Log.d(TAG, "获取游戏推荐");
		return post("game_ads", new ArrayList<BasicNameValuePair>());
	}
}
