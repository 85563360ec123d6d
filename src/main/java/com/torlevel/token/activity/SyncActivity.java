/*
 * Shows the stored token's server time and lets the user resync it. onCreate loads the token and
 * formats its time. The sync button starts SyncTimeTask with the token's serial. The task shows
 * progress while the request runs off the main thread, and on success saves the returned server
 * time into a freshly loaded token and displays it. onStop dismisses open dialogs and cancels a
 * running task.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.torlevel.token.network.SyncTimeRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncActivity extends BaseActivity {

    private static final String TAG = "SyncActivity";
    private TextView mTimeText;
    private Button mSyncButton;
    private ProgressBar mTitleProgress;
    private SyncTimeTask mSyncTimeTask;
    private ProgressDialog mProgressDialog;
    /**
     * Minute precision with no seconds. For example, epoch millisecond 0 in a UTC default zone
     * gives 1970-01-01 00:00. It is only used on the main thread.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private Token token;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_sync);
        ((TextView)findViewById(R.id.tx_title)).setText(getString(R.string.sync_title));

        mTimeText = (TextView)findViewById(R.id.tx_sync);
        mTitleProgress = (ProgressBar)findViewById(R.id.pb_title);
        mSyncButton = (Button)findViewById(R.id.btn_sync);

        // A null result would throw on the next line, so this screen expects a token to be stored
        // already. getServerTime is formatted as epoch milliseconds.
        token = App.daoManager.getTokenDao().load();
        mTimeText.setText(sdf.format(new Date(token.getServerTime())));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (mAlertDialog != null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        // cancel(false) does not interrupt a request already in flight. After cancel, AsyncTask
        // calls onCancelled instead of onPostExecute, so no result is shown on the stopped
        // screen; onCancelled only makes the sync button usable again.
        if (mSyncTimeTask != null && !mSyncTimeTask.isCancelled()){
            mSyncTimeTask.cancel(false);
        }
    }

    public void back(View view) {
        finish();
    }

    public void sync(View view) {
        mSyncTimeTask = new SyncTimeTask();
        // A new task is needed each tap because an AsyncTask can run only once. onPreExecute runs
        // inside execute and disables the button, so a second sync cannot start while one is
        // pending.
        mSyncTimeTask.execute(token.getSn());
    }

    private class SyncTimeTask extends AsyncTask<String, Void, SyncTimeRequest.SyncTimeResponse>{

        @Override
        protected void onPreExecute() {
            mTitleProgress.setVisibility(View.VISIBLE);
            mSyncButton.setEnabled(false);
            mProgressDialog = DialogFactory.networkDialog(SyncActivity.this);
        }

        @Override
        protected SyncTimeRequest.SyncTimeResponse doInBackground(String... params) {
            // Runs on a background thread; params[0] is the serial passed by sync.
            return new SyncTimeRequest().request(params[0]);
        }

        @Override
        protected void onCancelled() {
            mTitleProgress.setVisibility(View.GONE);
            mSyncButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(SyncTimeRequest.SyncTimeResponse response) {
            mTitleProgress.setVisibility(View.GONE);
            mProgressDialog.dismiss();
            if (response.getState().equals(StateCode.SUCC.getCode())){
                long serverTime = response.getServerTime();
                Token token = App.daoManager.getTokenDao().load();
                // The reloaded token gets the server time and is saved. format(serverTime) uses
                // the Number overload, reading the value as epoch milliseconds.
                token.setTimeDifferenceWithServerTime(serverTime);
                App.daoManager.getTokenDao().save(token);
                mTimeText.setText(sdf.format(serverTime));
                // After success the button stays disabled with the success label; only the failure
                // branch re-enables it for a retry.
                mSyncButton.setText(getString(R.string.sync_success));
            }else {
                mSyncButton.setEnabled(true);
                mAlertDialog = DialogFactory.alertDialog(SyncActivity.this, getString(R.string.app_tips), response.errorStr());
                mAlertDialog.show();
            }
        }
    }
}
