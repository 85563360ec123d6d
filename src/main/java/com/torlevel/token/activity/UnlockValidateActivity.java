/*
 * Unlocks by account login. The passport and password go to LoginTask off the main thread. A reply
 * that counts as a login is accepted only for a locally stored passport, or when none are stored.
 * On acceptance the try limit is reset, UNLOCK_CODE with a true "result" extra is set, and the
 * screen finishes for UnlockActivity to read. With the try limit at zero or below, the title back
 * button is hidden and the back key goes home rather than finishing.
 */
package com.torlevel.token.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.PassportDao;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.network.LoginRequest;

public class UnlockValidateActivity extends Activity {

    private static final String TAG = "UnlockValidateActivity";
    private Button mLoginButton;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private ProgressBar mTitleProgress;
    private LoginTask loginTask;
    private AlertDialog mAlertDialog;
    /**
     * Set on each submit before the task starts; onPostExecute matches it against stored
     * passports.
     */
    private String passport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_unlock_validate);

        ((TextView)findViewById(R.id.tx_title)).setText(getString(R.string.unlock_validate_title));

        mTitleProgress = (ProgressBar)findViewById(R.id.pb_title);
        mUsernameEdit = (EditText)findViewById(R.id.et_username);
        mPasswordEdit = (EditText)findViewById(R.id.et_password);
        mLoginButton = (Button)findViewById(R.id.btn_title_right);
        mLoginButton.setText(getString(R.string.unlock_validate_validate));
        mLoginButton.setVisibility(View.VISIBLE);
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
        // onBackPressed repeats this same test, so both ways back behave alike.
        if (launchLock.getTryLimit() <= 0){
            ImageButton imageButton = (ImageButton)findViewById(R.id.btn_title_back);
            imageButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAlertDialog != null && mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }

        // Stops onPostExecute from showing dialogs or finishing after the screen has stopped;
        // onCancelled only makes the form usable again. The running request itself is not
        // interrupted.
        if (loginTask != null){
            loginTask.cancel(false);
        }
    }

    public void onTitleRightButtonClick(View view) {
        boolean isReady = true;
        mUsernameEdit.setError(null);
        mPasswordEdit.setError(null);

        passport = mUsernameEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        // Password is checked before passport. If both are empty, both fields show errors and
        // focus ends on the username field, the last requestFocus.
        if (TextUtils.isEmpty(password)){
            mPasswordEdit.setError(getString(R.string.login_password_empty));
            mPasswordEdit.requestFocus();
            isReady = false;
        }

        if (TextUtils.isEmpty(passport)){
            mUsernameEdit.setError(getString(R.string.login_passport_empty));
            mUsernameEdit.requestFocus();
            isReady = false;
        }

        if (!isReady){
            return;
        }

        // A new task each time, since an AsyncTask runs once. onPreExecute disables the button so
        // no second login overlaps.
        loginTask = new LoginTask();
        loginTask.execute(passport,password);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
        if (launchLock.getTryLimit() <= 0){
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }else {
            finish();
        }
    }

    private class LoginTask extends AsyncTask<String, Void, LoginRequest.LoginResponse> {

        @Override
        protected void onPreExecute() {
            mLoginButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LoginRequest.LoginResponse doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            // Arguments arrive in the order execute passed them: passport, then password.
            return new LoginRequest().request(username, password);
        }

        @Override
        protected void onCancelled() {
            mLoginButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(LoginRequest.LoginResponse response) {
            // Re-enabled on every outcome so a failed login can be retried at once.
            mLoginButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
            String code = response.getState();
            // Three state codes count as a valid login: success, no bound phone and VIP-only. Any
            // other code shows the reply's error text.
            if (code.equals(StateCode.SUCC.getCode())
                    || code.equals(StateCode.NO_BINDING_CELLPHONE.getCode())
                    || code.equals(StateCode.ONLY_VIP.getCode())) {
                PassportDao passportDao = App.daoManager.getPassportDao();
                // Example: with stored passports {a}, logging in as b gives the no-binding alert.
                // With an empty store, b is accepted.
                if (passportDao.findByUsername(passport) == null && passportDao.list().size() != 0) {
                    mAlertDialog = DialogFactory.alertDialog(UnlockValidateActivity.this,
                            getString(R.string.unlock_validate_failed),
                            getString(R.string.unlock_validate_no_binding));
                    mAlertDialog.show();
                }else {
                    //通過、重置尝试解锁次数
                    LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
                    launchLock.setTryLimit(5);
                    App.daoManager.getLaunchLockDao().save(launchLock);
                    // The launch intent is returned with the extra added. UnlockActivity needs
                    // both this code and the true extra before unlocking.
                    setResult(UnlockActivity.UNLOCK_CODE, getIntent().putExtra("result", true));
                    finish();
                }
            } else {
                //失敗
                Log.d(TAG, "登录失败：" + response.errorStr());
                mAlertDialog = DialogFactory.alertDialog(UnlockValidateActivity.this,
                        getString(R.string.unlock_validate_failed), response.errorStr());
                mAlertDialog.show();
            }
        }
    }
}
