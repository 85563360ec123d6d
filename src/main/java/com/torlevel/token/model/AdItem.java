/*
 * Plain holder for one ad or game recommendation, with the same name, img and url fields as the
 * items in the ad list responses.
 */
package com.torlevel.token.model;

/**
 * 广告或游戏推荐的一项
 */
public class AdItem {
	private String name;
	private String img; // 图片地址
	private String url; // 点击打开的地址

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
