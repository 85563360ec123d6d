/*
 * Shows the newest stored push message with its title, time and content, then marks it read and
 * writes it back. With no messages, only the title line is filled, with the none text.
 */
package com.torlevel.token.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.model.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 一键通知：显示最新的推送消息，并置为已读
 */
public class NotificationActivity extends BaseActivity {
	private static final String TAG = "NotificationActivity";

	/**
	 * Formats create_time, which is in epoch milliseconds, to the minute in the device's default
	 * time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_notification);
		((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.dynamic_onekey));

		TextView titleText = (TextView) findViewById(R.id.tx_message_title);
		// The list comes newest first.
		List<Message> messages = App.daoManager.getMessageDao().list(false);
		if (messages.isEmpty()) {
			titleText.setText(getString(R.string.messages_none));
			return;
		}
		// Only the first entry is shown; older messages are left untouched.
		Message message = messages.get(0);
		titleText.setText(message.getTitle());
		((TextView) findViewById(R.id.tx_message_date)).setText(sdf.format(message.getCreate_time()));
		((TextView) findViewById(R.id.tx_message_content)).setText(message.getContent());
		// The message is marked read as soon as it is displayed, even if the user leaves at once.
		message.setRead(true);
		App.daoManager.getMessageDao().update(message);
	}

	public void back(View view) {
		finish();
	}
}
