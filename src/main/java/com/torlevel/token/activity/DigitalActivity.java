/*
 * Lets the user create or change the digital launch password. onCreate reads the stored LaunchLock
 * to choose the create or modify title. The title-bar confirm button checks the two entries and
 * saves them. A successful save loads the lock again, makes the digital lock the active one with
 * locking on, clears the gesture flag and closes the screen. LaunchLockActivity, which opens this
 * screen, re-reads the lock in its onResume.
 */
package com.torlevel.token.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.LaunchLockDao;
import com.torlevel.token.model.LaunchLock;

public class DigitalActivity extends BaseActivity {

	private final static String TAG = "DigitalActivity";

	private Button mSubmitButton;
	private EditText mPasswordEdit;
	private EditText mConfirmEdit;

	private LaunchLockDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_digital);
		((TextView) findViewById(R.id.tx_title))
				.setText(getString(R.string.gesture_title));

		mPasswordEdit = (EditText) findViewById(R.id.et_password);
		mConfirmEdit = (EditText) findViewById(R.id.et_password2);

		dao = App.daoManager.getLaunchLockDao();
		LaunchLock lock = dao.load();

		String title = getString(R.string.digital_title);
		// 判断是修改还是创建
		if (lock.getDigitalPassword() == null) {
			// 创建PIN码
			title = String.format(title, getString(R.string.digital_create));
		} else {
			// 修改PIN码
			title = String.format(title, getString(R.string.digital_modify));
		}
		// 设置活动标题
		((TextView) findViewById(R.id.tx_title)).setText(title);

		mSubmitButton = (Button) findViewById(R.id.btn_title_right);
		mSubmitButton.setText(getString(R.string.app_confirm));
		mSubmitButton.setVisibility(View.VISIBLE);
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
	 * 标题右侧的确认按钮，用于保存密码
	 * 
	 * @param view
	 */
	public void onTitleRightButtonClick(View view) {
		// Errors left by an earlier attempt are cleared so that only the current failure is
		// marked.
		mPasswordEdit.setError(null);
		mConfirmEdit.setError(null);

		String passwordStr = mPasswordEdit.getText().toString();
		String confirmStr = mConfirmEdit.getText().toString();
		// The checks run in order (mismatch, then empty, then too short) and only the first one
		// that fails is shown. For example, "12 " in both fields passes the first two checks but
		// trims to "12", length 2, and is rejected.
		if (!passwordStr.equals(confirmStr)) {
			mConfirmEdit.setError(getString(R.string.digital_different));
			mConfirmEdit.requestFocus();
		} else if (TextUtils.isEmpty(passwordStr)) {
			mPasswordEdit.setError(getString(R.string.digital_empty));
			mPasswordEdit.requestFocus();
		} else if (passwordStr.trim().length() < 3) {
			mPasswordEdit.setError(getString(R.string.digital_short));
			mPasswordEdit.requestFocus();
		} else {
			// The untrimmed text is what gets stored. The gesture flag is cleared but the gesture
			// password is kept, so LaunchLockActivity can switch back to it without a new pattern.
			LaunchLock lock = dao.load();
			lock.setDigitalLocked(true);
			lock.setDigitalPassword(passwordStr);
			lock.setLocked(true);
			lock.setGestureLocked(false);
			dao.save(lock);
			finish();
		}
	}
}
