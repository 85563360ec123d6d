/*
 * Turns a pushed JSON string into a stored, unread Message. When push is enabled in PNConfig, it
 * also posts a system notification that opens MessageActivity for that message. Sound and
 * vibration follow the config, but both are muted at night when night mode is on. On Android 8 and
 * later, each sound and vibration combination uses its own channel, so changing settings picks
 * another channel instead of altering an existing one.
 */
package com.torlevel.token.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.MessageActivity;
import com.torlevel.token.model.Message;
import com.torlevel.token.model.PNConfig;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理推送的消息：保存到消息列表，并按推送设置显示通知
 */
public class NotificationHandler {

	private static final String TAG = "NotificationHandler";
	private static final String CHANNEL_ID = "message";

	/** 夜间免打扰：22点至次日8点 */
	private static final int NIGHT_START = 22;
	/**
	 * Hours 22 and 23 and 0 through 7 count as night; 8 o'clock is already day.
	 */
	private static final int NIGHT_END = 8;

	private Context context;

	public NotificationHandler(Context context) {
		this.context = context;
	}

	/**
	 * @param message JSON with title, content and uri; null or unreadable is ignored
	 */
	public void process(String message) {
		// A null payload returns before anything is stored or shown.
		if (message == null) {
			return;
		}
		Message msg = new Message();
		try {
			JSONObject json = new JSONObject(message);
			// Only title is required, since getString throws when it is missing and the message is
			// then dropped; optString gives "" for a missing content or uri.
			msg.setTitle(json.getString("title"));
			msg.setContent(json.optString("content"));
			msg.setUri(json.optString("uri"));
		} catch (JSONException e) {
			Log.d(TAG, "无法解析的推送消息：" + message);
			return;
		}
		msg.setRead(false);
		msg.setCreate_time(System.currentTimeMillis());
		// The message is saved first so its returned id can key both the notification and the
		// intent extra.
		long id = App.daoManager.getMessageDao().save(msg);

		PNConfig config = App.daoManager.getPnConfigDao().load();
		if (config.isEnable()) {
			notify(id, msg, config);
		}
	}

	private void notify(long id, Message msg, PNConfig config) {
		// At night nothing sounds or vibrates when night mode is on.
		boolean quiet = config.isNightMode() && isNight();
		boolean sound = config.isSound() && !quiet;
		boolean vibrate = config.isVibrate() && !quiet;
		// DEFAULT_SOUND is 1 and DEFAULT_VIBRATE is 2. Sound alone gives 1 and channel "message1",
		// both give 3 and "message3", and neither gives 0 and "message0".
		int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Since Android 8 sound and vibration belong to the channel: one channel for each choice.
		String channelId = CHANNEL_ID + defaults;
		// Creating a channel that already exists does not change its sound or vibration, which is
		// why those choices are encoded in the id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			if (!sound) {
				channel.setSound(null, null);
			}
			channel.enableVibration(vibrate);
			manager.createNotificationChannel(channel);
		}
		Intent intent = new Intent(context, MessageActivity.class).putExtra("messageId", id)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the message id as the request code keeps each message's PendingIntent distinct, so
		// each opens its own message. FLAG_IMMUTABLE is required for apps targeting Android 12 and
		// later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_app)
				.setContentTitle(msg.getTitle()).setContentText(msg.getContent()).setContentIntent(pendingIntent)
				.setAutoCancel(true).setDefaults(defaults).build();
		// Using the message id as the notification id gives each message its own entry instead of
		// replacing the last one.
		manager.notify((int) id, notification);
	}

	private static boolean isNight() {
		// Reads the hour in the device's local time zone, on a 24-hour clock.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= NIGHT_START || hour < NIGHT_END;
	}
}
