/*
 * Confirms which cellphone number a passport is tied to before a binding or unbinding step, then
 * hands over to SMSActivity for code verification. onCreate reads passport, opt, vipLevel and
 * cellphone from the launching intent. For unbinding it may fetch the number from the server with
 * QueryTask. The Next button goes straight to SMSActivity while the last recorded send time is
 * still inside the send interval; otherwise it runs SMSSendTask to request a code first. Both
 * tasks share mProgressDialog and the button state, and onStop dismisses the dialogs and cancels
 * the tasks.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.PassportOptType;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.network.QueryCellphoneRequest;
import com.torlevel.token.network.QueryCellphoneRequest.QueryCellphoneResponse;
import com.torlevel.token.network.SMSSendRequest;
import com.torlevel.token.network.SMSSendRequest.SMSSendResponse;
import com.torlevel.token.util.StringUtil;

/**
 * 验证通行证对应的手机号码界面
 * 
 */
public class PassportActivity extends BaseActivity {
	private static final String TAG = "PassportActivity";

	private String passport;
	private TextView mTipsText;
	private TextView mCellphoneText;// 手机号码显示
	private ProgressBar mTitleProgress;// 标题ProgressBar
	private Button mNextButton;// 下一步
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private PassportOptType optType;
	private QueryTask queryTask;
	private SMSSendTask smsTask;
	private String cellphone;
	private String vipLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_passport);
		passport = getIntent().getStringExtra("passport");
		TextView titleText = (TextView) findViewById(R.id.tx_title);
		titleText.setText(getString(R.string.passport_title));
		TextView passportText = (TextView) findViewById(R.id.tx_passport);
		// Only masked forms of the passport and the numbers are displayed, via
		// StringUtil.addAsterisk.
		passportText.setText(StringUtil.addAsterisk(passport));
		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
		mTipsText = (TextView) findViewById(R.id.tx_passport_tips);
		mCellphoneText = (TextView) findViewById(R.id.tx_cellphone);
		mNextButton = (Button) findViewById(R.id.btn_title_right);
		mNextButton.setVisibility(View.VISIBLE);

		// The opt extra must be the exact name of a PassportOptType constant; valueOf throws for
		// any other value, including a missing extra.
		optType = PassportOptType.valueOf(getIntent().getStringExtra("opt"));
		vipLevel = getIntent().getStringExtra("vipLevel");
		String buttonText;
		cellphone = getIntent().getStringExtra("cellphone");
		// For binding, the number shown is the one the caller passed in.
		if (optType == PassportOptType.BINDLING) {
			buttonText = getString(R.string.passport_binding);
			mCellphoneText.setText(StringUtil.addAsterisk(cellphone));
		} else {
			buttonText = getString(R.string.passport_unbundling);
			// For unbinding, the number is queried from the server unless SMSActivity.isEsalseUser
			// returns true for the passport, in which case the intent's number is shown.
			if (!SMSActivity.isEsalseUser(passport)) {
				queryTask = new QueryTask();
				queryTask.execute((Void) null);
			} else {
				mCellphoneText.setText(StringUtil.addAsterisk(cellphone));
			}
		}
		// The same label fills the tips template and the Next button, so both name the chosen
		// action.
		mTipsText.setText(String.format(getString(R.string.passport_tips), buttonText));
		mNextButton.setText(buttonText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// cancel(false) lets a running request finish, but onCancelled then runs in place of
		// onPostExecute. This stops the tasks showing dialogs or moving on after the activity stops.
		if (smsTask != null) {
			smsTask.cancel(false);
		}
		if (queryTask != null) {
			queryTask.cancel(false);
		}
	}

	/**
	 * 点击下一步按钮
	 */
	public void onTitleRightButtonClick(View view) {
		// No new code is requested while the recorded last send time is within the interval that
		// Calculate.isInSMSSendInterval checks; the user goes straight to verifying the earlier
		// code.
		if (Calculate.isInSMSSendInterval(App.daoManager.getRecoderDao().load().getLastSendSMSTime())) {
			Log.d(TAG, "在短信发送间隔中，跳转至短信验证界面。");
			startSMSActivity();
		} else {
			Log.d(TAG, "发送验证码");
			smsTask = new SMSSendTask();
			smsTask.execute((Void) null);
		}
	}

	public void back(View view) {
		finish();
	}

	private void startSMSActivity() {
		Intent intent = new Intent(this, SMSActivity.class);
		intent.putExtra("opt", optType.toString());
		intent.putExtra("passport", passport);
		intent.putExtra("vipLevel", vipLevel);
		// A passport containing @ also gets the intent's cellphone forwarded. SMSSendTask makes
		// the same split when choosing where to send the code.
		if (passport.contains("@")) {
			intent.putExtra("cellphone", getIntent().getStringExtra("cellphone"));
		}
		startActivity(intent);
	}

	private class SMSSendTask extends AsyncTask<Void, Void, SMSSendResponse> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogFactory.networkDialog(PassportActivity.this);
			mProgressDialog.show();
			// The button stays disabled until the task finishes or is cancelled, so a second tap
			// cannot start a parallel request.
			mNextButton.setEnabled(false);
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected SMSSendResponse doInBackground(Void... params) {
			// With @ in the passport, the code is requested for the cellphone field; otherwise the
			// passport itself is sent as the username.
			if (passport.contains("@")) {
				return new SMSSendRequest().request(SMSType.BY_CELLPHONE.getCode(), cellphone);
			} else {
				return new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), passport);
			}
		}

		// A code the server still sent is recorded, so Next goes on to its verification.
		@Override
		protected void onCancelled(SMSSendResponse response) {
			mNextButton.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);
			if (response != null && response.getState().equals(StateCode.SUCC.getCode())) {
				AppRecoder recoder = App.daoManager.getRecoderDao().load();
				recoder.setLastSendSMSTime(System.currentTimeMillis());
				App.daoManager.getRecoderDao().save(recoder);
			}
		}

		@Override
		protected void onPostExecute(SMSSendResponse response) {
			mProgressDialog.dismiss();
			mNextButton.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);
			// Success means the state equals StateCode.SUCC's code. The send time is saved before
			// navigating, so returning to this screen and tapping Next stays inside the send
			// interval.
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "短信验证码发送成功，跳转至短信验证界面。");
				// 更新最后发送短信时间
				AppRecoder recoder = App.daoManager.getRecoderDao().load();
				recoder.setLastSendSMSTime(System.currentTimeMillis());
				App.daoManager.getRecoderDao().save(recoder);
				// 短信验证
				startSMSActivity();
			} else {
				Log.d(TAG, "短信验证码发送失败：" + response.errorStr());
				// On failure the user stays on this screen and sees the server's error text. The
				// dialog is kept in mAlertDialog so onStop can close it.
				mAlertDialog = DialogFactory.alertDialog(PassportActivity.this,
						getString(R.string.passport_sms_failed), response.errorStr());
				mAlertDialog.show();
			}
		}
	}

	private class QueryTask extends AsyncTask<Void, Void, QueryCellphoneResponse> {
		@Override
		protected void onPreExecute() {
			mNextButton.setEnabled(false);
			// The number text is cleared first, so it stays blank if the query fails.
			mCellphoneText.setText("");
			mProgressDialog = DialogFactory.networkDialog(PassportActivity.this);
			mProgressDialog.show();
		}

		@Override
		protected QueryCellphoneResponse doInBackground(Void... params) {
			// The @ is stripped before the passport is sent as the query key.
			return new QueryCellphoneRequest().request(passport.replace("@", ""));
		}

		@Override
		protected void onCancelled() {
			// Only the button needs restoring here, because onStop, which cancels this task, has
			// already dismissed the progress dialog.
			mNextButton.setEnabled(true);
		}

		@Override
		protected void onPostExecute(QueryCellphoneResponse response) {
			mNextButton.setEnabled(true);
			mProgressDialog.dismiss();
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				// This local cellphone shadows the field. Only the display is updated, and the
				// field keeps the intent's value for SMSSendTask.
				String cellphone = StringUtil.addAsterisk(response.getTelphone());
				Log.d(TAG, "查询手机号成功：" + cellphone);
				mCellphoneText.setText(cellphone);
			} else {
				// On failure only a log entry is written: no dialog is shown and the number stays
				// blank.
				Log.d(TAG, "查询手机号失败：" + response.errorStr());
			}
		}
	}
}
