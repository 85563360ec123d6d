/*
 * Drives the SMS step that binds an account to this token or unbinds it. onCreate reads the
 * account name, phone number, operation and VIP level from the starting intent. The send button
 * runs SMSSendTask, and the title button runs BindingTask or UnbundlingTask by operation, each on
 * a background thread. A successful send stores its time in the app record, and countdown() uses
 * that time to keep the send button locked with a seconds counter, also on every onStart. The
 * static binding and unBinding methods turn a server response into local token and account changes
 * and reopen the account list, or they show an error dialog.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import com.torlevel.token.dao.PassportDao;
import com.torlevel.token.enums.PassportOptType;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.BindingRequest;
import com.torlevel.token.network.BindingRequest.BindingResponse;
import com.torlevel.token.network.SMSSendRequest;
import com.torlevel.token.network.SMSSendRequest.SMSSendResponse;
import com.torlevel.token.network.UnbundlingRequest;
import com.torlevel.token.network.UnbundlingRequest.UnbundlingResponse;
import com.torlevel.token.util.StringUtil;

public class SMSActivity extends BaseActivity {
    private static final String TAG = SMSActivity.class.getSimpleName();

    private Button mSendButton;
    private TextView mCountdownText;
    private EditText mCodeEdit;
    private ProgressBar mTitleProgress;
    private Button mVerifyButton;
    private CountDownTimer countDownTimer;
    /**
     * This field is static, so binding() reads the number set by the most recent onCreate of any
     * instance.
     */
    private static String cellPhone;


    private SMSSendTask smsSendTask;
    private BindingTask bindingTask;
    private UnbundlingTask unbundlingTask;
    /**
     * Static so the static binding and unBinding methods can store the dialog they show; onStop
     * dismisses whichever dialog was last stored here.
     */
    private static AlertDialog mAlertDialog;
    private String passport;
    private PassportOptType optType;
    private String vipLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_sms);

        passport = getIntent().getStringExtra("passport");
        cellPhone = getIntent().getStringExtra("cellphone");
        ((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.sms_title));

        mVerifyButton = ((Button) findViewById(R.id.btn_title_right));
        mVerifyButton.setText(getString(R.string.sms_verify));
        mVerifyButton.setVisibility(View.VISIBLE);
        mTitleProgress = ((ProgressBar) findViewById(R.id.pb_title));
        mSendButton = ((Button) findViewById(R.id.btn_sms_send));
        mCountdownText = ((TextView) findViewById(R.id.tx_sms_count));
        mCodeEdit = ((EditText) findViewById(R.id.et_sms_code));

        // valueOf needs the "opt" extra to be the exact name of a PassportOptType constant; a
        // missing extra or any other text throws and ends onCreate.
        optType = PassportOptType.valueOf(getIntent().getStringExtra("opt"));
        vipLevel = getIntent().getStringExtra("vipLevel");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The counter is rebuilt on each start from the stored send time, so the lock still holds
        // after the user leaves the screen and comes back.
        countdown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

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
            // cancel(false) lets a running request finish, but onCancelled then runs in place of
            // onPostExecute: the buttons are usable again and a code still sent is recorded, while
            // no dialog shows and no screen opens after the screen stops.
            smsSendTask.cancel(false);
        }

        if (bindingTask != null) {
            bindingTask.cancel(false);
        }

        if (unbundlingTask != null) {
            unbundlingTask.cancel(false);
        }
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
        smsSendTask = new SMSSendTask();
        smsSendTask.execute((Void) null);
    }

    /**
     * 验证并绑定或解绑
     */
    public void onTitleRightButtonClick(View view) {
        // Clears an earlier error first, so the error goes away once a code has been entered.
        mCodeEdit.setError(null);
        String verifyCode = mCodeEdit.getText().toString();

        // A blank code puts the error on the field and sends no request.
        if (StringUtil.isBlankStr(verifyCode)) {
            mCodeEdit.setError(getString(R.string.sms_code_empty));
            mCodeEdit.requestFocus();
        } else {
            // Any operation other than BINDLING runs the unbinding request.
            if (optType == PassportOptType.BINDLING) {
                bindingTask = new BindingTask();
                bindingTask.execute((Void) null);
            } else {
                unbundlingTask = new UnbundlingTask();
                unbundlingTask.execute((Void) null);
            }
        }
    }

    /**
     * 短信被锁时，发送改倒计时为剩余锁定时长
     */
    public void countdown() {
        AppRecoderDao dao = App.daoManager.getRecoderDao();
        AppRecoder recoder = dao.load();
        // The stored time is written by either send callback after a successful send, so it is the
        // last send the server accepted.
        long lastSendSMSTime = recoder.getLastSendSMSTime();
        if (Calculate.isInSMSSendInterval(lastSendSMSTime)) {
            // Remaining lock in ms is 60000 less the time since the last send. Example: a send
            // 15000 ms ago gives 45000 ms; each one-second tick shows the whole seconds left,
            // truncated, so 44999 ms shows (44).
            long lockTime = 1 * 60 * 1000 - (System.currentTimeMillis() - lastSendSMSTime);
            countDownTimer = new CountDownTimer(lockTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The button is disabled on every tick, so it stays off for the whole lock;
                    // only onFinish turns it back on.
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
     * Requests one SMS code off the UI thread. onPreExecute locks both buttons and shows the
     * spinner, and onCancelled or onPostExecute restores them.
     */
    private class SMSSendTask extends AsyncTask<Void, Void, SMSSendResponse> {
        @Override
        protected void onPreExecute() {
            mSendButton.setEnabled(false);
            mVerifyButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected SMSSendResponse doInBackground(Void... params) {
            // Both branches ask for type BY_USERNAME. For an account name containing "@", the
            // request goes to the phone number from the intent; for any other name, it goes to the
            // account name itself.
            if(isEsalseUser(passport)){
                return new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), cellPhone);
            }else{
                return new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), passport);
            }

        }
        @Override
        protected void onCancelled(SMSSendResponse response) {
            mSendButton.setEnabled(true);
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
            // response is null when the task was cancelled before doInBackground ran, so it is
            // checked before its state is read.
            if (response != null && response.getState().equals(StateCode.SUCC.getCode())) {
                AppRecoderDao dao = App.daoManager.getRecoderDao();
                AppRecoder recoder = dao.load();
                recoder.setLastSendSMSTime(System.currentTimeMillis());
                dao.save(recoder);
            }
        }

        @Override
        protected void onPostExecute(SMSSendResponse response) {
            // The send button is not re-enabled on success, because countdown() below locks it and
            // its onFinish turns it back on; only the failure branch enables it here.
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
            if (response.getState().equals(StateCode.SUCC.getCode())) {
                Log.d(TAG, "短信验证码发送成功。");
                //短信发送成功，记录当前短信发送时间
                AppRecoderDao dao = App.daoManager.getRecoderDao();
                AppRecoder recoder = dao.load();
                // The time is saved before countdown() is called, so that call sees the fresh send
                // and starts the lock.
                recoder.setLastSendSMSTime(System.currentTimeMillis());
                dao.save(recoder);
                countdown();
            } else {
                Log.d(TAG, "短信验证码发送失败：" + response.errorStr());
                mSendButton.setEnabled(true);
                //单次发送失败，提示
                mAlertDialog = DialogFactory.alertDialog(
                        SMSActivity.this
                        , getString(R.string.sms_send_failed)
                        , response.errorStr());
                mAlertDialog.show();
            }
        }
    }

    /**
     * Sends the account name, the entered code and the stored token's serial number. The phone
     * number goes along only for names containing "@", and other names send an empty string in its
     * place.
     */
    private class BindingTask extends AsyncTask<Void, Void, BindingResponse> {
        @Override
        protected void onPreExecute() {
            mVerifyButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected BindingResponse doInBackground(Void... params) {
            String code = mCodeEdit.getText().toString();
            if(passport.contains("@")){
                return new BindingRequest().request(
                        passport
                        , code
                        , App.daoManager.getTokenDao().load().getSn(),cellPhone);
            }else{
                return new BindingRequest().request(
                        passport
                        , code
                        , App.daoManager.getTokenDao().load().getSn(),"");
            }

        }

        /**
         * Restores only the title button and spinner. The response is not read, so a cancelled
         * binding saves nothing and opens no screen.
         */
        @Override
        protected void onCancelled() {
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(BindingResponse response) {
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);

            // Passes the result to the static binding method, together with the VIP level from the
            // intent.
            binding(SMSActivity.this, response,vipLevel);
        }
    }



    /**
     * Follows the same pattern as BindingTask, with isEsalseUser choosing whether the phone number
     * or an empty string is sent.
     */
    private class UnbundlingTask extends AsyncTask<Void, Void, UnbundlingResponse> {
        @Override
        protected void onPreExecute() {
            mVerifyButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected UnbundlingResponse doInBackground(Void... params) {
            String code = mCodeEdit.getText().toString();
            if(isEsalseUser(passport)){
                return new UnbundlingRequest().request(
                        passport
                        , code
                        , App.daoManager.getTokenDao().load().getSn(),cellPhone);
            }else{
                return new UnbundlingRequest().request(
                        passport
                        , code
                        , App.daoManager.getTokenDao().load().getSn(),"");
            }

        }

        @Override
        protected void onCancelled() {
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(UnbundlingResponse response) {
            mVerifyButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);
            // The account name from the intent, not one from the response, selects the local
            // record that unBinding deletes.
            unBinding(SMSActivity.this, response,passport);
        }
    }





    /**
     * 绑定验证结果
     * @param context
     * @param response
     * @param vipLevel
     */
    public static void binding (Context context,BindingResponse response,String vipLevel){
        // On success, the stored token gets the server time offset and PIN, and a new Passport
        // with the response's username and the given VIP level is saved. For a username containing
        // "@", that name and the static cellPhone are also saved as a pair, and then the account
        // list opens. On failure, an error dialog with the response's error text is shown and kept
        // in mAlertDialog.
        if (response.getState().equals(StateCode.SUCC.getCode())) {
            Log.d(TAG, "绑定成功。");
            Token token = App.daoManager.getTokenDao().load();
            token.setTimeDifferenceWithServerTime(response.getServerTime());
            token.setPin(response.getPin());
            App.daoManager.getTokenDao().save(token);

            Passport passport = new Passport();
            passport.setUsername(response.getUsername());
            passport.setVipLevel(vipLevel);
            App.daoManager.getPassportDao().save(passport);

            if(response.getUsername().contains("@")){
                App.daoManager.getEsalseDao().saveEsalse(response.getUsername(),cellPhone);
            }

            // FLAG_ACTIVITY_CLEAR_TOP: if PassportsActivity is already in the task, every activity
            // above it, this one included, is finished and that instance is brought to the front.
            Intent intent = new Intent(context, PassportsActivity.class);
            intent.putExtra("flag","dynamic");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Log.d(TAG, "绑定失败：" + response.errorStr());
            mAlertDialog = DialogFactory.alertDialog(
                    context
                    , context.getString(R.string.sms_binding_failed)
                    , response.errorStr());
            mAlertDialog.show();
        }
    }

    /**
     * On success, finds the local Passport by the given account name, deletes it by its id and
     * opens the account list in the same way as binding. On failure, shows the unbinding error
     * dialog.
     */
    public static void unBinding (Context context,UnbundlingResponse response,String passport){
        if (response.getState().equals(StateCode.SUCC.getCode())) {
            Log.d(TAG, "解绑成功。");
            PassportDao dao = App.daoManager.getPassportDao();
            Passport bean = dao.findByUsername(passport);
            dao.delete(bean.getId());
            Intent intent = new Intent(context, PassportsActivity.class);
            intent.putExtra("flag","dynamic");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Log.d(TAG, "解绑失败：" + response.errorStr());
            mAlertDialog = DialogFactory.alertDialog(
                    context
                    , context.getString(R.string.sms_unbundling_failed)
                    , response.errorStr());
            mAlertDialog.show();
        }
    }


    /**
     * Any name containing "@" counts: "a@b" gives true and "abc" gives false. A null name throws.
     */
    public static boolean isEsalseUser (String username){
        if(username.contains("@")) {
            return true;
        }else{
            return false;
        }
    }
}
