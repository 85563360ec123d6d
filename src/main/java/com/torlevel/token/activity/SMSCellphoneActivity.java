/*
 * Binds an account to this token by phone: the user enters a phone number, requests an SMS code
 * for it, then submits the number and the code. SMSSendTask and SMSVerifyTask run the two requests
 * in the background and lock the inputs while they run. A successful send stores its time in the
 * app record, so countdown() can keep the send button locked, also on each onStart. A successful
 * verify stores the server time offset and PIN on the token, saves the account and opens the
 * account list. Failures show an error dialog that onStop dismisses.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.AppRecoderDao;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.BindingCellphoneRequest;
import com.torlevel.token.network.BindingCellphoneRequest.BindingCellphoneResponse;
import com.torlevel.token.network.SMSSendRequest;
import com.torlevel.token.network.SMSSendRequest.SMSSendResponse;
import com.torlevel.token.util.StringUtil;

public class SMSCellphoneActivity extends BaseActivity {
    private static final String TAG = SMSCellphoneActivity.class.getSimpleName();

    private EditText mCellphoneEdit;
    private Button mSendButton;
    private TextView mCountdownText;
    private EditText mCodeEdit;
    private ProgressBar mTitleProgress;
    private Button mVerifyButton;
    private CountDownTimer countDownTimer;

    private SMSSendTask smsSendTask;
    private SMSVerifyTask smsVerifyTask;
    /**
     * Holds the last error dialog shown, so onStop can dismiss it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Account name from the starting intent, sent with every verify request.
     */
    private String passport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_smscellphone);

        passport = getIntent().getStringExtra("passport");
        ((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.smscellphone_title));
        mCellphoneEdit = ((EditText) findViewById(R.id.et_cellphone));
        mVerifyButton = ((Button) findViewById(R.id.btn_title_right));
        mVerifyButton.setText(getString(R.string.smscellphone_bingding));
        mVerifyButton.setVisibility(View.VISIBLE);
        mTitleProgress = ((ProgressBar) findViewById(R.id.pb_title));
        mSendButton = ((Button) findViewById(R.id.btn_send));
        mCountdownText = ((TextView) findViewById(R.id.tx_sms_count));
        mCodeEdit = ((EditText) findViewById(R.id.et_code));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        countdown();
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps a dialog from staying attached to a window that is no longer
        // shown.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // onStart's countdown() starts the timer again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (smsSendTask != null) {
            smsSendTask.cancel(false);
        }
        if (smsVerifyTask != null) {
            // cancel(true) also interrupts the worker thread of a verify request in flight. In
            // either case onCancelled runs in place of onPostExecute after the screen stops.
            smsVerifyTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * 返回
     *
     * @param view
     */
    public void back(View view) {
        finish();
    }

    /**
     * 发送短信
     *
     * @param view
     */
    public void sendSMS(View view) {
        // Clears an earlier error so a corrected number loses it.
        mCellphoneEdit.setError(null);

        String cellphone = mCellphoneEdit.getText().toString();

        // A blank number puts the error on the field and starts no task. Otherwise, the number is
        // passed to execute, which fixes the value the request uses.
        if (StringUtil.isBlankStr(cellphone)) {
            mCellphoneEdit.setError(getString(R.string.smscellphone_cellphone_null));
            mCellphoneEdit.requestFocus();
            return;
        } else {
            smsSendTask = new SMSSendTask();
            smsSendTask.execute(cellphone);
        }
    }

    /**
     * 验证并绑定
     */
    public void onTitleRightButtonClick(View view) {
        // The phone number is checked first and the code second; only the first blank field gets
        // the error and the focus.
        mCellphoneEdit.setError(null);
        mCodeEdit.setError(null);

        String cellphone = mCellphoneEdit.getText().toString();
        String verifyCode = mCodeEdit.getText().toString();

        if (StringUtil.isBlankStr(cellphone)) {
            mCellphoneEdit.setError(getString(R.string.smscellphone_cellphone_null));
            mCellphoneEdit.requestFocus();
        } else if (StringUtil.isBlankStr(verifyCode)) {
            mCodeEdit.setError(getString(R.string.smscellphone_cellphone_code_null));
            mCodeEdit.requestFocus();
        } else {
            smsVerifyTask = new SMSVerifyTask();
            // The phone number is passed as the task parameter, while the code is read from its
            // field inside doInBackground.
            smsVerifyTask.execute(cellphone);
        }
    }

    /**
     * 短信被锁时，发送改倒计时为剩余锁定时长
     */
    public void countdown() {
        AppRecoderDao dao = App.daoManager.getRecoderDao();
        AppRecoder recoder = dao.load();
        // The stored time comes from the last successful send, recorded by either send callback.
        long lastSendSMSTime = recoder.getLastSendSMSTime();
        if (Calculate.isInSMSSendInterval(lastSendSMSTime)) {
            // Remaining lock in ms is 60000 less the time since the last send. Example: a send
            // 40000 ms ago leaves 20000 ms, so the counter starts near 20 seconds and counts down
            // once per second.
            long lockTime = 1 * 60 * 1000 - (System.currentTimeMillis() - lastSendSMSTime);
            countDownTimer = new CountDownTimer(lockTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The button is disabled on every tick, so it stays off for the whole lock,
                    // and onFinish turns it on again.
                    mSendButton.setEnabled(false);
                    mCountdownText.setText("(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    mSendButton.setEnabled(true);
                    mCountdownText.setText("");
                }
            }.start();
        }
    }

    /**
     * Requests one SMS code for the number given to execute. The callbacks lock and then restore
     * both fields, both buttons and the spinner.
     */
    private class SMSSendTask extends AsyncTask<String, Void, SMSSendResponse> {
        @Override
        protected void onPreExecute() {
            // Both input fields are locked as well, so the number cannot change while a code for
            // it is being requested.
            mCellphoneEdit.setEnabled(false);
            mCodeEdit.setEnabled(false);
            mSendButton.setEnabled(false);
            mVerifyButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected SMSSendResponse doInBackground(String... params) {
            // Code type BY_CELLPHONE, sent to the single number passed to execute.
            return new SMSSendRequest().request(SMSType.BY_CELLPHONE.getCode(), params[0]);
        }

        // A code the server still sent is recorded, so the resend lock applies from the next start.
        @Override
        protected void onCancelled(SMSSendResponse response) {
            mCellphoneEdit.setEnabled(true);
            mCodeEdit.setEnabled(true);
            mSendButton.setEnabled(true);
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
            // response is null when the task was cancelled before doInBackground ran, so it is
            // checked before its state is read.
            if (response != null && response.getState().equals(StateCode.SUCC.getCode())) {
                AppRecoder recoder = App.daoManager.getRecoderDao().load();
                recoder.setLastSendSMSTime(System.currentTimeMillis());
                App.daoManager.getRecoderDao().save(recoder);
            }
        }

        @Override
        protected void onPostExecute(SMSSendResponse response) {
            mCellphoneEdit.setEnabled(true);
            mCodeEdit.setEnabled(true);
            // The send button is left off on success, because countdown() locks it and its
            // onFinish turns it on; only the failure branch enables it below.
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
            if (response.getState().equals(StateCode.SUCC.getCode())) {
                Log.d(TAG, "短信验证码发送成功。");
                //短信发送成功，记录当前短信发送时间
                AppRecoder recoder = App.daoManager.getRecoderDao().load();
                recoder.setLastSendSMSTime(System.currentTimeMillis());
                App.daoManager.getRecoderDao().save(recoder);
                // Called after the save, so the new send time is read and the lock starts at once.
                countdown();
            } else {
                Log.d(TAG, "短信验证码发送失败：" + response.errorStr());
                mSendButton.setEnabled(true);
                //单次发送失败，提示
                mAlertDialog = DialogFactory.alertDialog(
                        SMSCellphoneActivity.this
                        , getString(R.string.smscellphone_sms_failed)
                        , response.errorStr());
                mAlertDialog.show();
            }
        }
    }

    /**
     * Submits the phone number, the code and the token serial for binding. The fields and the
     * title button are locked until the task finishes or is cancelled.
     */
    private class SMSVerifyTask extends AsyncTask<String, Void, BindingCellphoneResponse> {
        @Override
        protected void onPreExecute() {
            mCellphoneEdit.setEnabled(false);
            mCodeEdit.setEnabled(false);
            mVerifyButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected BindingCellphoneResponse doInBackground(String... params) {
            String code = mCodeEdit.getText().toString();
            // Arguments in order: the account name from the intent, the phone number, the code,
            // and the stored token's serial number.
            return new BindingCellphoneRequest().request(
                    passport
                    , params[0]
                    , code
                    , App.daoManager.getTokenDao().load().getSn());
        }

        /**
         * Restores the inputs only. The response is not read, so a cancelled verify saves nothing
         * and opens no screen.
         */
        @Override
        protected void onCancelled() {
            mCellphoneEdit.setEnabled(true);
            mCodeEdit.setEnabled(true);
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(BindingCellphoneResponse response) {
            mCellphoneEdit.setEnabled(true);
            mCodeEdit.setEnabled(true);
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);
            // On success, the token's offset and PIN are stored before the account is saved. The
            // saved Passport gets only the username, with no VIP level set.
            if (response.getState().equals(StateCode.SUCC.getCode())) {
                Log.d(TAG, "绑定成功。");
                Token token = App.daoManager.getTokenDao().load();
                token.setTimeDifferenceWithServerTime(response.getServerTime());
                token.setPin(response.getPin());
                App.daoManager.getTokenDao().save(token);

                Passport passport = new Passport();
                passport.setUsername(response.getUsername());
                App.daoManager.getPassportDao().save(passport);

                //绑定完成，跳转账号列表界面
                startActivity(new Intent(SMSCellphoneActivity.this, PassportsActivity.class)
                        .putExtra("flag", "dynamic")
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                Log.d(TAG, "绑定失败：" + response.errorStr());
                mAlertDialog = DialogFactory.alertDialog(
                        SMSCellphoneActivity.this
                        , getString(R.string.smscellphone_failed)
                        , response.errorStr());
                mAlertDialog.show();
            }
        }
    }
}
