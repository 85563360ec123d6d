/*
 * Creates and opens the app's SQLite database with a message table and a passport table, handing
 * out one shared helper. getInstance builds the helper on the first call and returns that same
 * object afterwards, so the context passed first is the one it keeps. onCreate runs when the
 * database file is first created; onUpgrade runs when DATABASE_VERSION is raised above the stored
 * version.
 */
package com.torlevel.token.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作帮助对象
 * 
 *
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "9you.token.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_MESSAGE = "message";
	public static final String TABLE_PASSPORT = "passport";

	public static DBHelper instance;

	private final String CREATE_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_MESSAGE
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ",create_time TIMESTAMP"
			+ ",title TEXT"
			+ ",content TEXT"
			+ ",read INTEGER DEFAULT 0"
			+ ",type TEXT"
			+ ",uri TEXT)";

	private final String CREATE_TABLE_PASSPORT = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_PASSPORT
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ",create_time TIMESTAMP"
			+ ",username TEXT"
			+ ",cellphone TEXT"
			+ ",nickname TEXT"
			+ ",avator_uri TEXT"
			+ ",vip_level TEXT"
			+ ",selected INTEGER DEFAULT 0)";// passport

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public synchronized static DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_MESSAGE);
		db.execSQL(CREATE_TABLE_PASSPORT);
	}

	/**
	 * 数据结构升级-无历史数据
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only removes all rows from both tables; the table definitions stay as they
		// were.
		db.delete(TABLE_MESSAGE, null, null);
		db.delete(TABLE_PASSPORT, null, null);
	}
}
