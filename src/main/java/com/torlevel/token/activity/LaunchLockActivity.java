/*
 * Settings screen for the launch lock, driven by the LaunchLock record from LaunchLockDao. It
 * shows which lock type is active, an on/off toggle and an entry for changing the password.
 * Choosing a type that has no stored password opens GestureActivity or DigitalActivity to create
 * one, and onResume re-reads the record through readSetting so their saves appear on return. The
 * toggle and the type choices save straight to the record. When the screen is destroyed, one
 * background task sends the final type and password, with the token's serial, to the server.
 */
package com.torlevel.token.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.LaunchLockDao;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.network.LaunchLockRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LaunchLockActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private final static String TAG = "LaunchLockActivity";

	/**
	 * A single-thread executor, used only in onDestroy for the one upload task.
	 */
	private ExecutorService service = Executors.newSingleThreadExecutor();

	private ImageView mGestureImage;
	private ImageView mDigitalImage;
	private RelativeLayout mSwitchRelative;
	private ToggleButton mSwitchToggle;
	private RelativeLayout mModifyRelative;
	private LinearLayout mChooseLinear;

	private LaunchLockDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_launch_lock);

		((TextView) findViewById(R.id.tx_title))
				.setText(getString(R.string.launch_lock_title));

		mGestureImage = (ImageView) findViewById(R.id.img_launch_lock_gesture);
		mDigitalImage = (ImageView) findViewById(R.id.img_launch_lock_digital);
		mSwitchRelative = (RelativeLayout) findViewById(R.id.rl_launch_lock_switch);
		mSwitchToggle = (ToggleButton) findViewById(R.id.tg_launcher_lock);
		mModifyRelative = (RelativeLayout) findViewById(R.id.rl_launch_lock_modify);
		mChooseLinear = (LinearLayout) findViewById(R.id.ll_launch_lock_choose);

		mSwitchToggle.setOnCheckedChangeListener(this);

		dao = App.daoManager.getLaunchLockDao();
	}

	@Override
	protected void onResume() {
		super.onResume();
		readSetting();
	}

	/**
	 * 返回，关闭当前活动
	 * 
	 * @param view
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 读取应用程序当前的锁屏设置并设置相关的UI
	 */
	private void readSetting() {
		LaunchLock lock = dao.load();

		mGestureImage.setVisibility(lock.isGestureLocked() ? View.VISIBLE
				: View.INVISIBLE);
		mDigitalImage.setVisibility(lock.isDigitalLocked() ? View.VISIBLE
				: View.INVISIBLE);
		// setChecked calls onCheckedChanged only when the state really changes. That handler saves
		// the same value and calls readSetting once more, and since nothing changes the second
		// time, there is no loop.
		mSwitchToggle.setChecked(lock.isLocked());

		// There are three layouts. With no password of either kind, only the type chooser shows.
		// With a password and locking on, the toggle, the change entry and the chooser show. With
		// locking off, only the toggle shows.
		if (lock.getGesturePassword() == null && lock.getDigitalPassword() == null) {
			mSwitchRelative.setVisibility(View.GONE);
			mModifyRelative.setVisibility(View.GONE);
			mChooseLinear.setVisibility(View.VISIBLE);
		} else {
			mSwitchRelative.setVisibility(View.VISIBLE);
			if (lock.isLocked()) {
				mModifyRelative.setVisibility(View.VISIBLE);
				mChooseLinear.setVisibility(View.VISIBLE);
			} else {
				mModifyRelative.setVisibility(View.GONE);
				mChooseLinear.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 选择启用图形锁
	 * 
	 * @param view
	 */
	public void locusLock(View view) {
		LaunchLock lock = dao.load();
		// Without a gesture password, the setup screen saves the flags itself. Otherwise the
		// switch happens here and only the two images change; by readSetting the chooser is
		// visible only when locking is on or no password exists, so the rest of the layout already
		// fits.
		if (lock.getGesturePassword() == null) {
			startActivity(new Intent(this, GestureActivity.class));
		} else {
			lock.setLocked(true);
			lock.setGestureLocked(true);
			lock.setDigitalLocked(false);
			dao.save(lock);

			mGestureImage.setVisibility(View.VISIBLE);
			mDigitalImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 选择启用数字锁
	 * 
	 * @param view
	 */
	public void digitalLock(View view) {
		// Works like locusLock, but for the digital lock.
		LaunchLock lock = dao.load();
		if (lock.getDigitalPassword() == null) {
			startActivity(new Intent(this, DigitalActivity.class));
		} else {
			lock.setLocked(true);
			lock.setGestureLocked(false);
			lock.setDigitalLocked(true);
			dao.save(lock);

			mGestureImage.setVisibility(View.INVISIBLE);
			mDigitalImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param view
	 */
	public void modify(View view) {
		LaunchLock lock = dao.load();
		// The digital flag is checked first; if neither flag is set, nothing opens.
		if (lock.isDigitalLocked()) {
			startActivity(new Intent(this, DigitalActivity.class));
		} else if (lock.isGestureLocked()) {
			startActivity(new Intent(this, GestureActivity.class));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the on/off flag changes. The chosen type and both passwords are kept, so turning
		// locking back on restores the earlier type.
		LaunchLock lock = dao.load();
		lock.setLocked(isChecked);
		dao.save(lock);
		readSetting();
	}

	@Override
	protected void onDestroy() {
		// 退出activity之前在后台发送设置请求到服务器
		service.execute(new Runnable() {

			@Override
			public void run() {
				LaunchLock lock = dao.load();

				// The password follows the active flag, with gesture winning if both are set, and
				// it is sent even when locking is off. The type is "1" for gesture, "2" for
				// digital (gesture again winning) and "0" when locking is off; if locking is on
				// with neither flag set, the type stays null. Example: locked with digital only
				// sends "2" and the digital password.
				String type = null;
				String password = lock.isDigitalLocked() ? lock
						.getDigitalPassword() : null;
				if (lock.isGestureLocked()) {
					password = lock.getGesturePassword();
				}
				if (lock.isLocked()) {
					if (lock.isDigitalLocked()) {
						type = "2";
					}
					if (lock.isGestureLocked()) {
						type = "1";
					}
				} else {
					type = "0";
				}

				try {
					// The serial from the token record goes with the type and password. Any
					// exception from loading or sending is caught and dropped here.
					new LaunchLockRequest().request(App.daoManager
							.getTokenDao().load().getSn(), type, password);
				} catch (Exception e) {
				}
			}
		});
		// The thread ends once the request has been sent.
		service.shutdown();

		super.onDestroy();
	}

}
