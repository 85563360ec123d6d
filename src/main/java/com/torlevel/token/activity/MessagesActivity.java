/*
 * Lists stored messages from the MessageDao, optionally only unread ones, and lets the user open,
 * delete or mark them as read. The messages field is shared with the inner adapter, so every
 * change goes through refreshView, which reloads the list from the DAO and then notifies the
 * adapter. onStart refreshes on each return to the screen, so changes made while it was hidden
 * show up. The options menu is rebuilt on each preparation from the current filter. Destructive
 * actions ask for confirmation in an AlertDialog, which onStop dismisses.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.MessageDao;
import com.torlevel.token.model.Message;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 消息列表界面
 * 
 */
public class MessagesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String TAG = "MessagesActivity";

	private MessageAdapter mMessageAdapter;
	private ListView mMessageList;
	private TextView mNoneText;

	/**
	 * The rows the adapter reads. refreshView replaces this list rather than changing it, so
	 * notifyDataSetChanged must follow each reassignment.
	 */
	private List<Message> messages;
	private MessageDao dao;
	/**
	 * Formats only the date part of each message's creation time, in the device locale, for the
	 * list rows.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	// 标记列表是否仅显示未读
	private boolean unread = false;
	/**
	 * Holds only the most recently built confirm dialog, so onStop can close it if it is still
	 * showing.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_messages);
		TextView titleText = (TextView) findViewById(R.id.tx_title);
		titleText.setText(getString(R.string.messages_title));
		dao = App.daoManager.getMessageDao();
		// Loaded here so the adapter has a list as soon as it is attached; onStart reloads it
		// again right after.
		messages = dao.list(unread);

		mNoneText = (TextView) findViewById(R.id.tx_messages_none);
		mMessageList = (ListView) findViewById(R.id.ls_messages);
		mMessageAdapter = new MessageAdapter();
		mMessageList.setAdapter(mMessageAdapter);
		mMessageList.setOnItemClickListener(this);
		mMessageList.setOnItemLongClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		refreshView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time it is prepared, so item 2's label follows the
		// current filter and items are never added twice.
		menu.clear();
		// 没有消息，则不显示
		if (dao.list(false).isEmpty()) {
			// Returning false keeps the menu from showing at all. The check uses all messages, not
			// the filtered list.
			return false;
		}
		// Item ids 1, 2 and 3 are the values onOptionsItemSelected switches on, so changing one
		// here needs the matching case changed.
		menu.add(Menu.NONE, 1, 1, getString(R.string.messages_tag_all));
		if (unread) {
			menu.add(Menu.NONE, 2, 1, getString(R.string.messages_show_all));
		} else {
			menu.add(Menu.NONE, 2, 1, getString(R.string.messages_show_unread));
		}
		menu.add(Menu.NONE, 3, 1, getString(R.string.messages_delete_all));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Log.d(TAG, "全部标记为已读");// 将全部消息设置为已读
			dao.setAllRead();
			// The filter is reset to all messages, since after marking everything read an
			// unread-only list would always be empty.
			unread = false;
			refreshView();
			break;
		case 2:
			Log.d(TAG, "查看已读/未读消息");
			unread = !unread;
			refreshView();
			break;
		case 3:
			// Cancel sits on the positive button and delete on the negative one, so only the
			// negative listener deletes; cancel just closes the dialog.
			mAlertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_tips))
					.setIcon(R.drawable.ic_app).setMessage(getString(R.string.messages_delete_all_confirm))
					.setPositiveButton(getString(R.string.app_cancle), null)
					.setNegativeButton(getString(R.string.app_delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "删除所有消息");
							dao.deleteAll();
							refreshView();
						}
					}).show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void refreshView() {
		Log.d(TAG, "重载界面");
		// 读取所有消息并显示
		messages = dao.list(unread);
		mMessageAdapter.notifyDataSetChanged();
		// 判断是否已经没有消息了
		if (dao.list(false).isEmpty()) {
			// Emptiness is judged on all messages. With the unread filter on and only read
			// messages stored, the list stays visible but shows no rows.
			mNoneText.setVisibility(View.VISIBLE);
			mMessageList.setVisibility(View.GONE);
		} else {
			mNoneText.setVisibility(View.GONE);
			mMessageList.setVisibility(View.VISIBLE);
		}
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the message id supplied by the adapter's getItemId, passed on as a long extra.
		startActivity(new Intent(this, MessageActivity.class).putExtra("messageId", id));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		mAlertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_tips))
				.setIcon(R.drawable.ic_app).setMessage(getString(R.string.messages_delete))
				.setPositiveButton(getString(R.string.app_cancle), null)
				.setNegativeButton(getString(R.string.app_delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "删除消息 id:" + id);
						// id is final so the dialog listener can capture it; the row is deleted
						// only when the user picks delete.
						dao.delete(id);
						refreshView();
					}

				}).show();
		// The long press is consumed, so the list does not also take it as a tap.
		return true;
	}

	/**
	 * Reads the outer messages field on every call, so it always shows whatever refreshView last
	 * loaded.
	 */
	private class MessageAdapter extends BaseAdapter {
		Context context;
		Resources resources;
		int readColor;
		int unreadColor;

		public MessageAdapter() {
			this.context = getApplicationContext();
			this.resources = getResources();
			// Colors are resolved once here: read titles use the light color, unread titles use
			// black.
			this.readColor = resources.getColor(R.color.app_default_light);
			this.unreadColor = resources.getColor(R.color.app_black);
		}

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return messages.get(position).getId();
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			Message msg = (Message) getItem(position);
			// A row is inflated only when the list offers no recycled view. The holder caches the
			// child views so later calls skip findViewById.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_messages, null);
				viewHolder.mMsgTitle = (TextView) view.findViewById(R.id.tx_messages_title);
				viewHolder.mMsgContent = (TextView) view.findViewById(R.id.tx_messages_content);
				viewHolder.mMsgDate = (TextView) view.findViewById(R.id.tx_messages_date);
				viewHolder.mTagText = (TextView) view.findViewById(R.id.tx_messages_tag);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.mMsgTitle.setText(msg.getTitle());
			viewHolder.mMsgDate.setText(sdf.format(msg.getCreate_time()));
			viewHolder.mMsgContent.setText(msg.getContent());
			// Both branches set the tag visibility and the title color, because a recycled row
			// still carries the previous message's state. INVISIBLE, unlike GONE, still reserves
			// the tag's space.
			if (msg.isRead()) {
				viewHolder.mTagText.setVisibility(View.INVISIBLE);
				viewHolder.mMsgTitle.setTextColor(readColor);
			} else {
				viewHolder.mMsgTitle.setTextColor(unreadColor);
				viewHolder.mTagText.setVisibility(View.VISIBLE);
			}
			return view;
		}

		class ViewHolder {
			public TextView mMsgTitle;
			public TextView mMsgContent;
			public TextView mMsgDate;
			public TextView mTagText;

		}
	}

}
