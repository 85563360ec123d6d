/*
 * Stores two ad lists in separate private SharedPreferences files, one for regular ads and one for
 * game ads, each holding an int version and the raw JSON text of its items. The save methods write
 * both values in one commit, the load methods parse the JSON back into AdItem objects, and the
 * version getters return the stored number or 0 when none is saved.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlevel.token.model.AdItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDao extends BaseDao {

	/**
	 * Preference file names; each ad kind lives in its own file, so saving one list never touches
	 * the other.
	 */
	private final String TAG_AD = "AD_LIST";
	private final String TAG_AD_GAME = "AD_GAME_LIST";

	public AdDao(Context context) {
		super(context);
	}

	/**
	 * 保存AD图
	 * 
	 * @param imageVer
	 * @param items
	 */
	public void saveAd(int imageVer, String items) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("imageVer", imageVer);
		editor.putString("items", items);
		editor.commit();
	}

	/**
	 * Drops only the version and keeps the items, so adVer returns 0 until saveAd writes a new
	 * version.
	 */
	public void removeAdVer() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("imageVer");
		editor.commit();
	}

	/**
	 * 读取AD图
	 * 
	 * @return
	 */
	public List<AdItem> loadAd() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD, Context.MODE_PRIVATE);
		List<AdItem> ads = new ArrayList<AdItem>();
		// When nothing was saved, the empty default is not valid JSON, the constructor below
		// throws and an empty list is returned.
		String adStr = sharedPreferences.getString("items", "");
		JSONArray adArray;
		try {
			// Expects an object with an "items" array whose entries each carry string fields name,
			// img and url; a missing field throws and ends the loop, so the list keeps only the
			// entries parsed before it.
			adArray = new JSONObject(adStr).getJSONArray("items");
			for (int i = 0; i < adArray.length(); i++) {
				JSONObject indexAd = adArray.getJSONObject(i);
				AdItem ad = new AdItem();
				ad.setName(indexAd.getString("name"));
				ad.setImg(indexAd.getString("img"));
				ad.setUrl(indexAd.getString("url"));
				ads.add(ad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ads;
	}

	/**
	 * Get the Ad images version
	 * 
	 * @return
	 */
	public int adVer() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD, Context.MODE_PRIVATE);
		return sharedPreferences.getInt("imageVer", 0);
	}

	/**
	 * 保存AdGame图
	 * 
	 * @param imageGameVer
	 * @param gameItems
	 */
	public void saveAdGame(int imageGameVer, String gameItems) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD_GAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("imageGameVer", imageGameVer);
		editor.putString("gameItems", gameItems);
		editor.commit();
	}

	/**
	 * 读取AdGame图
	 * 
	 * @return
	 */
	public List<AdItem> loadAdGame() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD_GAME, Context.MODE_PRIVATE);
		List<AdItem> ads = new ArrayList<AdItem>();
		String adStr = sharedPreferences.getString("gameItems", "");
		JSONArray adArray;
		try {
			// The preference key is "gameItems", but the JSON inside must still use an "items"
			// array, the same shape as in loadAd.
			adArray = new JSONObject(adStr).getJSONArray("items");
			for (int i = 0; i < adArray.length(); i++) {
				JSONObject indexAd = adArray.getJSONObject(i);
				AdItem ad = new AdItem();
				ad.setName(indexAd.getString("name"));
				ad.setImg(indexAd.getString("img"));
				ad.setUrl(indexAd.getString("url"));
				ads.add(ad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ads;
	}

	/**
	 * Get the AdGame images version
	 * 
	 * @return
	 */
	public int adGameVer() {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(TAG_AD_GAME, Context.MODE_PRIVATE);
		return sharedPreferences.getInt("imageGameVer", 0);
	}

}
