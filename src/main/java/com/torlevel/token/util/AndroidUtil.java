package com.torlevel.token.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * 系统相关工具
 */
public class AndroidUtil {

	/**
	 * Package of the activity on top of the running tasks, or "" when there is none.
	 */
	public static String getTopActivityPackage(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return "";
		}
		ComponentName top = tasks.get(0).topActivity;
		return top == null ? "" : top.getPackageName();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
