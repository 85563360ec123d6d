/*
 * Keeps the locally stored accounts in the SQLite table passport and tracks which one is current
 * through its selected column. Each method opens the database through helper, stores it in the
 * shared db field and closes it before returning, so a method that calls another must reopen db
 * afterwards. save, saveAll and delete end by calling findSelected and, when no row is selected,
 * resetSelected, which marks the most recently created row; on an empty table nothing is marked.
 */
package com.torlevel.token.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torlevel.token.model.Passport;

import java.util.ArrayList;
import java.util.List;

public class PassportDao extends BaseDao{

	public PassportDao(Context context) {
		super(context);
	}
	
	public List<Passport> list() {
		db = helper.getReadableDatabase();
		List<Passport> list = new ArrayList<Passport>();
		// Null columns returns every column; rows come oldest first by create_time.
		Cursor cursor = db.query("passport", null, null, null, null, null, "create_time ASC");
		while(cursor.moveToNext()) {
			Passport passport = new Passport();
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			String username = cursor.getString(cursor.getColumnIndex("username"));
			String cellphone = cursor.getString(cursor.getColumnIndex("cellphone"));
			String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			String avator_uri = cursor.getString(cursor.getColumnIndex("avator_uri"));
			int selected = cursor.getInt(cursor.getColumnIndex("selected"));
			long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
			String vipLevel = cursor.getString(cursor.getColumnIndex("vip_level"));
			passport.setId(id);
			passport.setUsername(username);
			passport.setCellphone(cellphone);
			passport.setCreate_time(create_time);
			passport.setNickname(nickname);
			// Only a stored 1 counts as selected; 0 or any other value gives false.
			passport.setSelected(selected == 1);
			passport.setAvator_uri(avator_uri);
			passport.setVipLevel(vipLevel);
			list.add(passport);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	public void save(Passport passport) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", passport.getUsername());
		values.put("cellphone", passport.getCellphone());
		// Every write here stores selected as 0, including an update of the current account; which
		// row ends up selected is settled by the check after db.close().
		values.put("selected", 0);
		values.put("nickname", passport.getNickname());
		values.put("create_time", passport.getCreate_time());
		values.put("avator_uri", passport.getAvator_uri());
		// A null or empty vip level is stored as "-1".
		if (passport.getVipLevel() != null && !passport.getVipLevel().equals(""))
			values.put("vip_level", passport.getVipLevel());
		else
			values.put("vip_level", "-1");
		// A null id inserts a new row and lets the database assign _id; otherwise the row with
		// that id is updated, and an unknown id changes nothing.
		if(passport.getId() == null) {
			db.insert("passport", null, values);
		} else {
			db.update("passport", values, "_id = ?", new String[]{String.valueOf(passport.getId())});
		}
		db.close();
		// Runs after close because findSelected opens and closes its own connection.
		if(findSelected() == null)
			resetSelected();
	}
	
	/**
	 * Replaces the whole table with list while keeping the previous selection by username.
	 * Example: if the row for u1 was selected and list holds u1 and u2, the new u1 row gets
	 * selected 1 and u2 gets 0; if no username matches, the check at the end selects the newest
	 * row.
	 */
	public void saveAll(List<Passport> list) {
		// The selection is read before any delete, since afterwards the old rows are gone.
		Passport selectedPassport = findSelected();
		String lastSelectedUsername = selectedPassport != null ? selectedPassport.getUsername() : "";
		List<Passport> delList = list();
		// db is reopened here because list() closed it and reassigned the shared field.
		db = helper.getWritableDatabase();
		for(Passport delPassport : delList) {
			// Rows are removed one by one by their _id, which is why the old rows had to be loaded
			// first.
			db.delete("passport", "_id=?", new String[]{String.valueOf(delPassport.getId())});
		}
		for(Passport passport : list) {
			// If list holds the same username twice, each copy is marked selected.
			int selected = lastSelectedUsername.equals(passport.getUsername()) ? 1 : 0;
			ContentValues values = new ContentValues();
			values.put("username", passport.getUsername());
			values.put("cellphone", passport.getCellphone());
			values.put("selected", selected);
			values.put("nickname", passport.getNickname());
			values.put("create_time", passport.getCreate_time());
			values.put("avator_uri", passport.getAvator_uri());
			// Unlike save, vip_level is written as given, with no "-1" for null or empty values.
			values.put("vip_level", passport.getVipLevel());
			db.insert("passport", null, values);
		}
		db.close();
		if(findSelected() == null)
			resetSelected();
	}
	
	public void delete(long id) {
		db = helper.getWritableDatabase();
		db.delete("passport", "_id=?", new String[]{String.valueOf(id)});
		db.close();
		// Deleting the selected account leaves none selected, so the newest remaining row takes
		// over; an unknown id removes nothing.
		if(findSelected() == null)
			resetSelected();
	}
	
	/**
	 * Returns the first row with that username, or null when username is null or no row matches;
	 * no query runs for null.
	 */
	public Passport findByUsername(String username) {
		if(username == null)
			return null;
		db = helper.getReadableDatabase();
		Cursor cursor = db.query("passport", null, "username=?", new String[]{username}, null, null, null);
        Passport passport = null;
		if (cursor.moveToFirst()) {
			passport = new Passport();
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			String username2 = cursor.getString(cursor.getColumnIndex("username"));
			String cellphone = cursor.getString(cursor.getColumnIndex("cellphone"));
			String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			int selected = cursor.getInt(cursor.getColumnIndex("selected"));
			long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
			String avator_uri = cursor.getString(cursor.getColumnIndex("avator_uri"));
			String vipLevel = cursor.getString(cursor.getColumnIndex("vip_level"));
			passport.setId(id);
			passport.setUsername(username2);
			passport.setCellphone(cellphone);
			passport.setCreate_time(create_time);
			passport.setNickname(nickname);
			passport.setAvator_uri(avator_uri);
			passport.setVipLevel(vipLevel);
			passport.setSelected(selected == 1);
		}
		cursor.close();
		db.close();
		return passport;
	}
	
	public Passport findById(long id) {
		db = helper.getReadableDatabase();
		// Returns null when no row has this _id.
		Cursor cursor = db.query("passport", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        Passport passport = null;
		if (cursor.moveToFirst()) {
			passport = new Passport();
			long id2 = cursor.getInt(cursor.getColumnIndex("_id"));
			String username = cursor.getString(cursor.getColumnIndex("username"));
			String cellphone = cursor.getString(cursor.getColumnIndex("cellphone"));
			String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			int selected = cursor.getInt(cursor.getColumnIndex("selected"));
			long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
			String avator_uri = cursor.getString(cursor.getColumnIndex("avator_uri"));
			String vipLevel = cursor.getString(cursor.getColumnIndex("vip_level"));
			passport.setId(id2);
			passport.setUsername(username);
			passport.setCellphone(cellphone);
			passport.setCreate_time(create_time);
			passport.setNickname(nickname);
			passport.setAvator_uri(avator_uri);
			passport.setVipLevel(vipLevel);
			passport.setSelected(selected == 1);
		}
		cursor.close();
		db.close();
		return passport;
	}
	
	/**
	 * 修改当前选中的戳，其实是把id对应的戳的selected置成1,已经选中的属性切换成0
	 * @param id
	 */
	public void changeSelected(long id) {
		ContentValues values = null;
		db = helper.getWritableDatabase();
		// Only the first row with selected 1 is cleared here.
		Cursor cursor = db.query("passport", null, "selected=?", new String[]{"1"}, null, null, null);
		values = new ContentValues();
 		if(cursor.moveToFirst()) {
 			long cursorid = cursor.getInt(cursor.getColumnIndex("_id"));
 			values.put("selected", 0);
			db.update("passport", values, "_id = ?", new String[]{String.valueOf(cursorid)});
		}
		// The same ContentValues is reused; put replaces the earlier 0 with 1. Clearing before
		// setting means passing the already selected id leaves it selected, while an id with no
		// row leaves no account selected.
		values.put("selected", 1);
		db.update("passport", values, "_id = ?", new String[]{String.valueOf(id)});
		cursor.close();
		db.close();
	}
	
	public Passport findSelected() {
		db = helper.getReadableDatabase();
		// Returns the first row whose selected is 1, or null when none is.
		Cursor cursor = db.query("passport", null, "selected=?", new String[]{"1"}, null, null, null);
        Passport passport = null;
		if (cursor.moveToFirst()) {
			passport = new Passport();
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			String username = cursor.getString(cursor.getColumnIndex("username"));
			String cellphone = cursor.getString(cursor.getColumnIndex("cellphone"));
			String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			int selected = cursor.getInt(cursor.getColumnIndex("selected"));
			long create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
			String avator_uri = cursor.getString(cursor.getColumnIndex("avator_uri"));
			String vipLevel = cursor.getString(cursor.getColumnIndex("vip_level"));
			passport.setId(id);
			passport.setUsername(username);
			passport.setCellphone(cellphone);
			passport.setCreate_time(create_time);
			passport.setNickname(nickname);
			passport.setAvator_uri(avator_uri);
			passport.setVipLevel(vipLevel);
			passport.setSelected(selected == 1);
		}
		cursor.close();
		db.close();
		return passport;
	}
	
	/**
	 * 把创建时间最近的账号置为选中
	 */
	public void resetSelected() {
		db = helper.getWritableDatabase();
		// Newest create_time first, so moveToFirst picks the latest account; an empty table
		// updates nothing. Other rows keep their selected values.
		Cursor cursor = db.query("passport", null, null, null, null, null, "create_time DESC");
		if(cursor.moveToFirst()) {
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			ContentValues values = new ContentValues();
			values.put("selected", 1);
			db.update("passport", values, "_id = ?", new String[]{String.valueOf(id)});
		}
		cursor.close();
		db.close();
	}
}
