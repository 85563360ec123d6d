/*
 * Checks a passport owner by an e-mail code. The address and passport arrive as intent extras. The
 * send button asks the server to mail a code, and the title-bar button validates the code that was
 * typed in. Both requests run as AsyncTasks that disable the form while in flight and enable it
 * again when they finish or are cancelled. The send task stores the server's session id in
 * sessionId, and the validate task passes it with the code; until a send succeeds, that id is
 * null. A successful validation opens SMSCellphoneActivity with the same passport and closes this
 * screen.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.R;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.enums.ValidateType;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.network.EmailSendRequest;
import com.torlevel.token.network.EmailSendRequest.EmailSendResponse;
import com.torlevel.token.network.ValidateRequest;
import com.torlevel.token.network.ValidateRequest.ValidateResponse;

public class EmailActivity extends BaseActivity {

	private final static String TAG = "EmailActivity";

	private EditText mCodeEdit;
	private Button mValidateButton;
	private AlertDialog mAlertDialog;
	private ProgressBar mTitleProgress;
	private Button mSendButton;

	private EmailValidateTask emailValidateTask;
	private EmailSendTask emailSendTask;
	/**
	 * email and passport come from the launching intent. sessionId stays null until an
	 * EmailSendTask gets a success state.
	 */
	private String email;
	private String passport;
	private String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.activity_email);

		email = getIntent().getStringExtra("email");
		passport = getIntent().getStringExtra("passport");

		((EditText) findViewById(R.id.et_email)).setText(email);

		((TextView) findViewById(R.id.tx_title))
				.setText(getString(R.string.email_title));

		mCodeEdit = (EditText) findViewById(R.id.et_code);
		mCodeEdit.requestFocus();

		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);

		mValidateButton = (Button) findViewById(R.id.btn_title_right);
		mValidateButton.setVisibility(View.VISIBLE);
		mValidateButton.setText(getString(R.string.email_validate));

		mSendButton = (Button) findViewById(R.id.btn_send);
	}

	/**
	 * cancel(false) lets a running request finish, but its result then goes to onCancelled instead
	 * of onPostExecute, so no dialog or navigation follows once the screen has stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		if (emailValidateTask != null) {
			emailValidateTask.cancel(false);
		}
		if (emailSendTask != null) {
			emailSendTask.cancel(false);
		}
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
	 * 标题栏右侧的验证按钮
	 * 
	 * @param view
	 */
	public void onTitleRightButtonClick(View view) {
		mCodeEdit.setError(null);
		String code = mCodeEdit.getText().toString();
		// Only emptiness is checked here; whether the code is valid is decided by the server.
		if (TextUtils.isEmpty(code)) {
			mCodeEdit.setError(getString(R.string.email_code_empty));
			mCodeEdit.requestFocus();
		} else {
			// A new task is made for each click because an AsyncTask instance can execute only
			// once. The field keeps the latest task so that onStop can cancel it.
			emailValidateTask = new EmailValidateTask();
			emailValidateTask.execute((Void) null);
		}
	}

	/**
	 * 发送验证邮件
	 * 
	 * @param view
	 */
	public void sendEmail(View view) {
		// Each successful send overwrites sessionId, so validation always uses the session of the
		// most recent successful send.
		emailSendTask = new EmailSendTask();
		emailSendTask.execute((Void) null);
	}

	class EmailValidateTask extends
			AsyncTask<Void, Void, ValidateResponse> {
		@Override
		protected void onPreExecute() {
			// Disabling all three controls stops a second task from starting and keeps the code
			// field unchanged while this request runs.
			mValidateButton.setEnabled(false);
			mSendButton.setEnabled(false);
			mCodeEdit.setEnabled(false);
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ValidateResponse doInBackground(Void... params) {
			// Reads the field on the worker thread. It still holds the text found non-empty in
			// onTitleRightButtonClick, because onPreExecute disabled the field before this runs.
			String code = mCodeEdit.getText().toString();
			return new ValidateRequest().request(passport,
					ValidateType.emailCode.toString(), code, sessionId);
		}

		// After onStop's cancel only the form is made usable again.
		@Override
		protected void onCancelled() {
			mValidateButton.setEnabled(true);
			mSendButton.setEnabled(true);
			mCodeEdit.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(final ValidateResponse response) {
			mValidateButton.setEnabled(true);
			mSendButton.setEnabled(true);
			mCodeEdit.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);

			// Success means the state string equals StateCode.SUCC's code. Any other state shows
			// the server's error text in a dialog held in mAlertDialog, so onStop can dismiss it.
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "验证成功，跳转至绑定手机");
				startActivity(new Intent(EmailActivity.this,
						SMSCellphoneActivity.class).putExtra("passport",
						passport));
				finish();
			} else {
				Log.d(TAG, "验证失败：" + response.errorStr());
				mAlertDialog = DialogFactory.alertDialog(EmailActivity.this,
						getString(R.string.email_failed), response.errorStr());
				mAlertDialog.show();
			}
		}
	}

	class EmailSendTask extends
			AsyncTask<Void, Void, EmailSendResponse> {
		@Override
		protected void onPreExecute() {
			mValidateButton.setEnabled(false);
			mSendButton.setEnabled(false);
			mCodeEdit.setEnabled(false);
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected EmailSendResponse doInBackground(Void... params) {
			return new EmailSendRequest().request(passport);
		}

		// The e-mail may still go out after onStop's cancel: its session is kept, so the code in
		// it can be validated on return.
		@Override
		protected void onCancelled(EmailSendResponse response) {
			mValidateButton.setEnabled(true);
			mSendButton.setEnabled(true);
			mCodeEdit.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);
			if (response != null && response.getState().equals(StateCode.SUCC.getCode())) {
				sessionId = response.getSessionId();
			}
		}

		@Override
		protected void onPostExecute(final EmailSendResponse response) {
			mValidateButton.setEnabled(true);
			mSendButton.setEnabled(true);
			mCodeEdit.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);

			// On success the session id is kept for the next validation, and a tip dialog tells
			// the user the mail was sent.
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "email发送成功");
				sessionId = response.getSessionId();
				mAlertDialog = DialogFactory.alertDialog(EmailActivity.this,
						getString(R.string.app_tips),
						getString(R.string.email_send));
				mAlertDialog.show();
			} else {
				Log.d(TAG, "email发送成功失败：" + response.errorStr());
				mAlertDialog = DialogFactory.alertDialog(EmailActivity.this,
						getString(R.string.email_send_failed),
						response.errorStr());
				mAlertDialog.show();
			}
		}
	}

}
