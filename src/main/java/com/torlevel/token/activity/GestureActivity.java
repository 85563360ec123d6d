/*
 * Records a new or changed gesture launch password in two draws. GestureLockView reports each
 * finished pattern through onDrawCompleted, and the end of an error display through
 * onDrawErrorCompleted. A first pattern that is long enough is held in the password field, and a
 * second draw must match it. On a match the stored LaunchLock is loaded again, the gesture lock is
 * made the active one with locking on, and the screen closes.
 */
package com.torlevel.token.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.LaunchLockDao;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.views.GestureLockView;

public class GestureActivity extends BaseActivity implements
		GestureLockView.OnDrawCompletedListener,
		GestureLockView.OnDrawErrorCompletedListener {

	private final static String TAG = "GestureActivity";

	private GestureLockView mGestureLockView;
	private String password;
	private TextView mLockTitleText;
	private TextView mLockTipsText;

	private LaunchLockDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_gesture);

		((TextView) findViewById(R.id.tx_title))
				.setText(getString(R.string.digital_title));

		mLockTitleText = (TextView) findViewById(R.id.tx_gesture_lock_title);
		mGestureLockView = (GestureLockView) findViewById(R.id.gesture_lock_view);
		mLockTipsText = ((TextView) findViewById(R.id.tx_gesture_lock_tips));

		mGestureLockView.setOnDrawCompletedListener(this);
		mGestureLockView.setOnDrawErrorCompletedListener(this);

		dao = App.daoManager.getLaunchLockDao();
		LaunchLock lock = dao.load();

		String title = getString(R.string.gesture_title);
		// 判断是修改还是创建
		if (lock.getGesturePassword() == null) {
			// 创建手势密码
			title = String.format(title, getString(R.string.gesture_create));
		} else {
			// 修改手势密码
			title = String.format(title, getString(R.string.gesture_modify));
		}
		// 设置活动标题
		((TextView) findViewById(R.id.tx_title)).setText(title);

	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onDrawErrorCompleted() {
		// Hides the tip once the view reports that its error draw is complete, so the tip shows
		// only during an error.
		mLockTipsText.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDrawCompleted(String pwd) {

		// A null password means this is the first draw. Once set, it stays for the life of the
		// activity, so every later draw is a confirmation: after pattern A is kept, drawing B
		// shows the mismatch tip and the next draw is compared with A again.
		if (password == null) {
			// A pattern string shorter than 3 characters is not kept, so the next draw is still
			// treated as a first draw.
			if (pwd.length() < 3) {
				mGestureLockView.drawError();
				mLockTipsText.setVisibility(View.VISIBLE);
				mLockTipsText.setText(getString(R.string.gesture_short));
			} else {
				password = pwd;
				mLockTitleText.setText(getString(R.string.gesture_confirm));
			}
		} else {
			if (!password.equals(pwd)) {
				mGestureLockView.drawError();
				mLockTipsText.setVisibility(View.VISIBLE);
				mLockTipsText.setText(getString(R.string.gesture_error));
			} else {
				// The digital flag is cleared but the digital password is left as it is.
				LaunchLock lock = dao.load();
				lock.setGesturePassword(password);
				lock.setDigitalLocked(false);
				lock.setGestureLocked(true);
				lock.setLocked(true);
				dao.save(lock);
				finish();
			}
		}
	}
}
