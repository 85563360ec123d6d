/*
 * Handles a broadcast by reading its "message" string extra and handing it to a new
 * NotificationHandler built on the receiving context; a missing extra arrives as null.
 */
package com.torlevel.token.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlevel.token.notification.NotificationHandler;

/**
 * 本地广播接收器,用于处理消息推送的数据
 *
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		NotificationHandler handler = new NotificationHandler(context);
		handler.process(message);
	}
}
