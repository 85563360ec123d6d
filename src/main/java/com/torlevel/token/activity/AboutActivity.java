/*
 * Shows the token's serial number and the installed version name, and on request asks the server
 * for its newest release. checkVersion starts a VersionTask, which shows the title-bar spinner,
 * runs the request on a background thread, then hides the spinner and builds one of three dialogs.
 * The choice compares the server's versionCode with the installed one kept in packageInfo by
 * onCreate. Whichever dialog was built is kept in mAlertDialog so that onStop can dismiss it.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.Version;
import com.torlevel.token.network.VersionRequest;

/**
 * 关于：令牌序列号、当前版本和检查更新
 */
public class AboutActivity extends BaseActivity {
	private static final String TAG = "AboutActivity";

	private ProgressBar mTitleProgress;
	private AlertDialog mAlertDialog;
	private PackageInfo packageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.about_title));
		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);

		((TextView) findViewById(R.id.tx_about_sn)).setText(App.daoManager.getTokenDao().load().getSn());
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed while it runs, so a miss is turned into an
			// unchecked exception instead of being handled.
			throw new IllegalStateException(e);
		}
		((TextView) findViewById(R.id.tx_about_version)).setText(packageInfo.versionName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * 检查更新
	 */
	public void checkVersion(View view) {
		new VersionTask().execute((Void) null);
	}

	private class VersionTask extends AsyncTask<Void, Void, VersionRequest.VersionResponse> {

		@Override
		protected void onPreExecute() {
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected VersionRequest.VersionResponse doInBackground(Void... params) {
			return new VersionRequest().request();
		}

		@Override
		protected void onPostExecute(VersionRequest.VersionResponse response) {
			mTitleProgress.setVisibility(View.GONE);
			final Version version = response.getVersion();
			// A non-success state or a missing version payload counts as failure. When nothing
			// arrived, the state is still Response.NO_RESPONSE, so errorStr gives the network
			// message.
			if (!response.getState().equals(StateCode.SUCC.getCode()) || version == null) {
				// Otherwise an update is offered only for a strictly greater code: server 15
				// against installed 14 shows the download dialog, while 14 against 14 falls
				// through to the already-latest tip.
				Log.d(TAG, "检查更新失败：" + response.errorStr());
				mAlertDialog = DialogFactory.alertDialog(AboutActivity.this, getString(R.string.about_check_failed),
						response.errorStr());
			} else if (version.getVersionCode() > packageInfo.versionCode) {
				// 发现新版本：下载或保留当前版本
				mAlertDialog = new AlertDialog.Builder(AboutActivity.this).setIcon(R.drawable.ic_app)
						.setTitle(getString(R.string.about_discover) + " " + version.getVersionName())
						.setMessage(TextUtils.join("\n", version.getVersionInfo()))
						.setPositiveButton(getString(R.string.about_download), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Hands the download address to whichever app handles ACTION_VIEW
								// for that URI.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
							}
						}).setNegativeButton(getString(R.string.about_keep), null).create();
			} else {
				mAlertDialog = DialogFactory.alertDialog(AboutActivity.this, getString(R.string.app_tips),
						getString(R.string.about_latest_already));
			}
			// Every branch above assigns mAlertDialog, so show() always has a dialog to show.
			mAlertDialog.show();
		}
	}
}
