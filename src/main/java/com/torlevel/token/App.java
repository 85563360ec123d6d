package com.torlevel.token;

import android.app.Application;

import com.torlevel.token.dao.DaoManager;

/**
 * 应用入口：持有全局的DAO管理器和启动锁状态
 */
public class App extends Application {

	public static DaoManager daoManager;

	/**
	 * True when the launch lock must be passed before MainActivity shows its content.
	 */
	public static boolean locked = false;

	@Override
	public void onCreate() {
		super.onCreate();
		daoManager = new DaoManager(this);
	}
}
