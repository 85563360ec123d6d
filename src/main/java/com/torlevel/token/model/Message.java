/*
 * One push message as kept in the message list. It holds text, an optional link, a read flag that
 * starts false, and the receive time in epoch milliseconds.
 */
package com.torlevel.token.model;

/**
 * 推送的消息
 */
public class Message {
	/**
	 * A primitive long, so a message that has not been assigned an id reads 0.
	 */
	private long id;
	private String title;
	private String content;
	private String uri; // 有链接时以网页显示
	private boolean read = false; // 是否已读
	private long create_time; // 接收时间

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}
}
