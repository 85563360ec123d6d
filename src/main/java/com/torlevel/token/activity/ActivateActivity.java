/*
 * Lets the user retry activating the token. The activate button starts an ActivateTask, which
 * disables the button and shows the spinner, sends the request off the main thread, then restores
 * both. On success it saves a new Token with the returned serial and server time, opens
 * MainActivity and closes itself. On failure it shows the error in a dialog that onStop dismisses.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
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
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.ActivateRequest;

/**
 * 激活失败后的界面：按钮重新激活令牌，成功后进入MainActivity
 */
public class ActivateActivity extends BaseActivity {
	private static final String TAG = "ActivateActivity";

	private Button mActivateButton;
	private ProgressBar mTitleProgress;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_activate);
		((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.title_activate));
		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
		mActivateButton = (Button) findViewById(R.id.btn_activate);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * 激活按钮
	 */
	public void activate(View view) {
		new ActivateTask().execute((Void) null);
	}

	private class ActivateTask extends AsyncTask<Void, Void, ActivateRequest.ActivateResponse> {

		@Override
		protected void onPreExecute() {
			// With the button disabled, a second tap cannot start another request while one is in
			// flight.
			mActivateButton.setEnabled(false);
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ActivateRequest.ActivateResponse doInBackground(Void... params) {
			return new ActivateRequest().request();
		}

		@Override
		protected void onPostExecute(ActivateRequest.ActivateResponse result) {
			mActivateButton.setEnabled(true);
			mTitleProgress.setVisibility(View.GONE);
			if (result.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "激活成功");
				Token token = new Token();
				token.setSn(result.getSn());
				// The server time is passed as returned, and the Token setter decides what value
				// it stores.
				token.setTimeDifferenceWithServerTime(result.getServerTime());
				// The token is saved before MainActivity starts, so the record already exists when
				// the next screen opens.
				App.daoManager.getTokenDao().save(token);

				startActivity(new Intent(ActivateActivity.this, MainActivity.class));
				// Finishing removes this screen, so going back from MainActivity does not return
				// to it.
				finish();
			} else {
				Log.d(TAG, "激活失败：" + result.errorStr());
				mAlertDialog = DialogFactory.alertDialog(ActivateActivity.this, getString(R.string.activate_failed),
						result.errorStr());
				mAlertDialog.show();
			}
		}
	}
}
