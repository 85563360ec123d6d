/*
 * Stores pushed messages as rows of the message table and reads them back as Message objects. Each
 * method fetches a database from the shared DBHelper, keeps it in the inherited db field and
 * closes it before returning, so the bulk methods deleteAll and setAllRead first call list, which
 * closes its database, and only then open one for their own work. The read flag is stored as 1 or
 * 0, and any value other than 1 reads back as unread.
 */
package com.torlevel.token.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torlevel.token.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于记录推送的消息
 * 
 *
 */
public class MessageDao extends BaseDao {

	public MessageDao(Context context) {
		super(context);
	}

	/**
	 * 获取messages <br/>
	 * <br/>
	 * List messages
	 * 
	 * @param unreadOnly
	 *            true-只查询未读消息;false-查询所有消息
	 * @return
	 */
	public List<Message> list(boolean unreadOnly) {
		// unreadOnly selects rows with read = 0; either way rows come newest first by create_time.
		db = helper.getReadableDatabase();
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = null;
		if (unreadOnly) {
			cursor = db.query(DBHelper.TABLE_MESSAGE, null, "read=?",
					new String[] { "0" }, null, null, "create_time DESC");
		} else {
			cursor = db.query(DBHelper.TABLE_MESSAGE, null, null, null, null,
					null, "create_time DESC");
		}
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Message message = new Message();
				long id = cursor.getInt(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				int read = cursor.getInt(cursor.getColumnIndex("read"));
				String uri = cursor.getString(cursor.getColumnIndex("uri"));
				long create_time = cursor.getLong(cursor
						.getColumnIndex("create_time"));

				message.setId(id);
				message.setTitle(title);
				message.setContent(content);
				message.setRead(read == 1);
				message.setCreate_time(create_time);
				message.setUri(uri);

				messages.add(message);
			}
		}
		cursor.close();
		db.close();
		return messages;
	}

	/**
	 * 保存消息 <br/>
	 * <br/>
	 * save message
	 * 
	 * @param message
	 * @return
	 */
	public long save(Message message) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", message.getTitle());
		values.put("content", message.getContent());
		values.put("read", message.isRead() ? 1 : 0);
		values.put("create_time", message.getCreate_time());
		values.put("uri", message.getUri());
		// insert returns the new row id, or -1 when SQLite rejects the row; the _id value itself
		// comes from AUTOINCREMENT.
		long id = db.insert(DBHelper.TABLE_MESSAGE, null, values);

		db.close();
		return id;
	}

	/**
	 * 刪除消息 <br/>
	 * <br/>
	 * Delete message by id
	 * 
	 * @param id
	 *            Primary Key of message
	 */
	public void delete(long id) {
		db = helper.getWritableDatabase();
		// Deleting an id that does not exist removes nothing and raises no error.
		db.delete(DBHelper.TABLE_MESSAGE, "_id=?",
				new String[] { String.valueOf(id) });
		db.close();
	}

	/**
	 * 刪除所有消息 <br/>
	 * <br/>
	 * Delete all messages
	 */
	public void deleteAll() {
		// Rows are removed one id at a time; with no messages stored the loop never runs and only
		// the open and close happen.
		List<Message> messages = list(false);
		db = helper.getWritableDatabase();
		for (Message m : messages) {
			db.delete(DBHelper.TABLE_MESSAGE, "_id=?",
					new String[] { String.valueOf(m.getId()) });
		}
		db.close();
	}

	/**
	 * 更新消息 <br/>
	 * <br/>
	 * Update message
	 * 
	 * @param message
	 *            Saved message
	 */
	public void update(Message message) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", message.getTitle());
		values.put("content", message.getContent());
		values.put("uri", message.getUri());
		values.put("read", message.isRead() ? 1 : 0);
		// create_time is not part of the update, so the original timestamp is kept.
		db.update(DBHelper.TABLE_MESSAGE, values, "_id = ?",
				new String[] { String.valueOf(message.getId()) });
		db.close();
	}

	/**
	 * 置所有消息为已读 <br/>
	 * <br/>
	 * Set all messages to read
	 */
	public void setAllRead() {
		// Only unread rows are fetched, and each is written back through update, which opens and
		// closes the database once per message; for three unread messages that is three separate
		// open-update-close rounds.
		List<Message> messages = list(true);
		for (Message m : messages) {
			m.setRead(true);
			update(m);
		}
	}

	/**
	 * 读取消息 <br/>
	 * <br/>
	 * Get message by id
	 * 
	 * @param id
	 *            Primary Key of message
	 */
	public Message load(long id) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_MESSAGE, null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		// Stays null when no row has this id, so callers get null for a deleted or unknown
		// message.
		Message message = null;
		if (cursor != null && cursor.moveToFirst()) {
			message = new Message();
			long did = cursor.getInt(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			String uri = cursor.getString(cursor.getColumnIndex("uri"));
			long create_time = cursor.getLong(cursor
					.getColumnIndex("create_time"));

			message.setId(did);
			message.setTitle(title);
			message.setContent(content);
			message.setRead(read == 1);
			message.setCreate_time(create_time);
			message.setUri(uri);
		}

		cursor.close();
		db.close();
		return message;
	}

	/**
	 * 检查未读消息数量 <br/>
	 * <br/>
	 * Check unread messages amount
	 * 
	 * @return
	 */
	public int countUnread() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.query(DBHelper.TABLE_MESSAGE, null, "read=?",
				new String[] { "0" }, null, null, null);
		// Counts by loading all unread rows and taking the cursor's row count.
		int count = cursor.getCount();

		cursor.close();
		db.close();

		return count;
	}
}
