/*
 * Checks a passport owner by ID card number and, on success, opens SMSCellphoneActivity. Before
 * each request, the AppRecoder record is read, and validation is refused while Calculate reports
 * the last lockout time as still within its interval. IDCardValidateTask sends the number. On the
 * server's ID-card failure code it lowers the stored remaining count; when the count reaches zero
 * it resets to the AppRecoder default and stamps the current time. Other failures only show the
 * server's message.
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

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.AppRecoderDao;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.enums.ValidateType;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.network.ValidateRequest;
import com.torlevel.token.network.ValidateRequest.ValidateResponse;
import com.torlevel.token.util.StringUtil;

public class IDCardActivity extends BaseActivity {

	private final static String TAG = "IDCardActivity";

	private EditText mIDCardEdit;
	private Button mValidateButton;
	private AlertDialog mAlertDialog;
	private ProgressBar mTitleProgress;

	private IDCardValidateTask idCardValidateTask;
	private AppRecoderDao dao;

	/**
	 * The passport comes from an intent extra and is sent with every request.
	 */
	private String passport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		passport = getIntent().getStringExtra("passport");

		setContentView(R.layout.activity_idcard);

		((EditText) findViewById(R.id.et_passport)).setText(StringUtil
				.addAsterisk(passport));

		((TextView) findViewById(R.id.tx_title))
				.setText(getString(R.string.idcard_title));

		mIDCardEdit = (EditText) findViewById(R.id.et_idcard);
		mIDCardEdit.requestFocus();

		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);

		mValidateButton = (Button) findViewById(R.id.btn_title_right);
		mValidateButton.setVisibility(View.VISIBLE);
		mValidateButton.setText(getString(R.string.idcard_validate));

		dao = App.daoManager.getRecoderDao();

	}

	/**
	 * Because cancel(false) routes a finished result to onCancelled, a failure that arrives after
	 * the screen stops neither lowers the stored count nor opens the next screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (idCardValidateTask != null) {
			idCardValidateTask.cancel(false);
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
	 * 标题栏及右侧的验证按钮
	 * 
	 * @param view
	 */
	public void onTitleRightButtonClick(View view) {
		mIDCardEdit.setError(null);
		String result = mIDCardEdit.getText().toString();
		if (TextUtils.isEmpty(result)) {
			mIDCardEdit.setError(getString(R.string.idcard_empty));
			mIDCardEdit.requestFocus();
			return;
		}

		// 判断只能在特定的间隔之间才能验证指定次数
		AppRecoder appRecoder = dao.load();
		if (Calculate
				.isInIDCardValidateInterval(appRecoder.getLastIDCardValidateTime())) {
			// show() returns the dialog, so it is kept for onStop to dismiss. The null listener
			// just lets the button close it.
			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_tips))
					.setIcon(R.drawable.ic_app)
					.setMessage(getString(R.string.idcard_over))
					.setPositiveButton(getString(R.string.app_confirm), null)
					.show();
			return;
		}

		idCardValidateTask = new IDCardValidateTask();
		idCardValidateTask.execute((Void) null);
	}

	class IDCardValidateTask extends
			AsyncTask<Void, Void, ValidateResponse> {
		@Override
		protected void onPreExecute() {
			// Only the button is disabled here, so the ID field stays editable during the request.
			mValidateButton.setEnabled(false);
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ValidateResponse doInBackground(Void... params) {
			String idCard = mIDCardEdit.getText().toString();
			// An empty string is sent as the session id; the e-mail flow sends its stored session
			// instead.
			return new ValidateRequest().request(passport,
					ValidateType.idcard.toString(), idCard, "");
		}

		@Override
		protected void onCancelled() {
			mValidateButton.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(final ValidateResponse response) {
			mValidateButton.setEnabled(true);
			mTitleProgress.setVisibility(View.INVISIBLE);

			if (response.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "验证成功，跳转绑定手机");
				startActivity(new Intent(IDCardActivity.this,
						SMSCellphoneActivity.class).putExtra("passport",
						passport));
				finish();
			} else if (response.getState().equals(
					StateCode.IDCARD_VALIDATE_FAILED.getCode())) {
				Log.d(TAG, "验证失败1013，提示尝试次数");
				// 身份证验证失败
				AppRecoder appRecoder = dao.load();
				// Example: with 3 tries stored, failures store 2 and then 1. The next failure
				// gives 0, which stores a fresh AppRecoder's default count and the current time,
				// starting the lockout checked in onTitleRightButtonClick.
				int count = appRecoder.getIdCardValidateCount() - 1;
				if (count == 0) {
					// 次数用尽，重置次数并记录时间
					appRecoder.setIdCardValidateCount(new AppRecoder()
							.getIdCardValidateCount());
					appRecoder.setLastIDCardValidateTime(System
							.currentTimeMillis());
				} else {
					appRecoder.setIdCardValidateCount(count);
				}
				dao.save(appRecoder);

				// The server's error text, a full stop and the idcard_count resource are joined,
				// with count as the format argument, so the dialog shows the value just computed.
				String message = String.format(
						response.errorStr() + "。"
								+ getString(R.string.idcard_count), count);
				mAlertDialog = DialogFactory.alertDialog(IDCardActivity.this,
						getString(R.string.idcard_failed), message);
				mAlertDialog.show();
			} else {
				Log.d(TAG, "验证失败：" + response.errorStr());
				mAlertDialog = DialogFactory.alertDialog(IDCardActivity.this,
						getString(R.string.idcard_failed), response.errorStr());
				mAlertDialog.show();
			}
		}
	}

}
