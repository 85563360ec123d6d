package com.torlevel.token.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

	protected Context context;
	protected DBHelper helper;
	protected SQLiteDatabase db;

	public BaseDao(Context context) {
		this.context = context;
		helper = DBHelper.getInstance(context);
	}

	/**
	 * 获取最后插入数据的id
	 * 
	 * Get the latest inserted id
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param table
	 *            The related table name
	 * @return
	 */
	protected long getLastInsertID(SQLiteDatabase db, String table) {
		// last_insert_rowid() belongs to the connection, not the table; the select yields one row
		// per table row, so an empty table gives 0.
		Cursor cursor = db.rawQuery("select last_insert_rowid() from " + table,
				null);
		long id = 0;
		if (cursor.moveToNext()) {
			id = cursor.getLong(0);
		}
		cursor.close();
		return id;
	}

}
