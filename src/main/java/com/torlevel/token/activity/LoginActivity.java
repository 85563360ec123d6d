/*
 * Login screen: the title-bar button checks that both fields are filled, then runs LoginTask in
 * the background and branches on the response's VIP level and state code. Ordinary accounts go to
 * PassportActivity to bind after a plain success. When the passport has no bound phone, they are
 * routed to ID-card or email verification, depending on which is available. ESALSE accounts are
 * bound with an "@"-prefixed name. Staff accounts trigger StaffBindingTask, which binds using the
 * stored token serial and hands the result to SMSActivity.binding. mAlertDialog keeps the last
 * assigned dialog so that onStop can dismiss it while loginTask is cancelled.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.IDCardStatus;
import com.torlevel.token.enums.PassportOptType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.enums.VipLevel;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.network.BindingRequest;
import com.torlevel.token.network.LoginRequest;
import com.torlevel.token.util.StringUtil;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    // 标题栏组件
    private ProgressBar mTitleProgress;
    /**
     * The title bar's right button serves as the submit button; onTitleRightButtonClick takes a
     * View, the shape Android needs for a click handler declared in a layout.
     */
    private Button mLoginButton;

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    /**
     * Only the most recently assigned dialog is kept; assigning a new one replaces the reference,
     * and onStop dismisses whatever is held if it is still showing.
     */
    private AlertDialog mAlertDialog;

    private LoginTask loginTask;
    /**
     * Created only when a staff account logs in successfully.
     */
    private StaffBindingTask mStaffBindingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_login);

        ((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.login_title));

        mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
        mUsernameEdit = (EditText) findViewById(R.id.et_username);
        mPasswordEdit = (EditText) findViewById(R.id.et_password);

        mLoginButton = (Button) findViewById(R.id.btn_title_right);
        mLoginButton.setText(getString(R.string.login_submit));
        mLoginButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }
        // With cancel(false) the running request still completes, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so the response is dropped.
        if (loginTask != null)
            // 不中断任务线程
            loginTask.cancel(false);
    }

    /**
     * Runs on the main thread; errors from an earlier attempt are cleared first so that only the
     * current problems are shown.
     */
    public void onTitleRightButtonClick(View view) {
        mUsernameEdit.setError(null);
        mPasswordEdit.setError(null);

        String username = mUsernameEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        // Both fields are checked and both can show an error, but the username is checked last, so
        // when both are empty the focus lands on the username field.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordEdit.setError(getString(R.string.login_password_empty));
            focusView = mPasswordEdit;
            cancel = true;
        }
        if (TextUtils.isEmpty(username)) {
            mUsernameEdit.setError(getString(R.string.login_passport_empty));
            focusView = mUsernameEdit;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            loginTask = new LoginTask();
            // Arguments are positional: doInBackground reads index 0 as the username and index 1
            // as the password.
            loginTask.execute(username, password);
        }
    }

    // 登录成功，通行证换绑
    private void loginSuccess(String username, String telphone, String vipLevel) {
        Intent intent = new Intent(this, PassportActivity.class);
        intent.putExtra("opt", PassportOptType.BINDLING.toString());
        intent.putExtra("passport", username);
        intent.putExtra("cellphone", telphone);
        intent.putExtra("vipLevel", vipLevel);
        startActivity(intent);
    }

    public void back(View view) {
        finish();
    }

    // 网络请求：登录
    private class LoginTask extends AsyncTask<String, Void, LoginRequest.LoginResponse> {

        @Override
        protected void onPreExecute() {
            // Disabled while the request runs so the form cannot be submitted twice; onPostExecute
            // or onCancelled enables it again.
            mLoginButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LoginRequest.LoginResponse doInBackground(String... params) {
            // The order matches execute(username, password) in onTitleRightButtonClick.
            String username = params[0];
            String password = params[1];

            return new LoginRequest().request(username, password);
        }

        @Override
        protected void onCancelled() {
            mLoginButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(final LoginRequest.LoginResponse resp) {
            mLoginButton.setEnabled(true);
            mTitleProgress.setVisibility(View.INVISIBLE);

            // The branches are tried in order: any non-null level other than ESALSE and STAFF,
            // then ESALSE, then STAFF; a null level falls through to the Toast even when the state
            // code is success.
            if (resp.getVipLevel() != null
                    && (!resp.getVipLevel().equals(VipLevel.ESALSE.getCode()) && !resp.getVipLevel().equals(VipLevel.STAFF.getCode()))) {
                if (resp.getState().equals(StateCode.SUCC.getCode())) {
                    Log.d(TAG, "登录成功");
                    loginSuccess(resp.getUsername(), resp.getTelphone(), resp.getVipLevel());

                } else if (resp.getState().equals(StateCode.NO_BINDING_CELLPHONE.getCode())) {
                    Log.d(TAG, "登录成功（通行证未绑定手机）");
                    // Calls equals on getIdcard(), so a response in this state needs that field to
                    // be non-null.
                    final boolean idCardBound = resp.getIdcard().equals(IDCardStatus.BINDING.getCode());
                    final boolean hasEmail = !StringUtil.isBlankStr(resp.getEmail());

                    // Four cases: both available gives a choice dialog, ID card only opens
                    // IDCardActivity, email only opens EmailActivity, and neither is decided by
                    // the VIP level.
                    if (idCardBound && hasEmail) {
                        // setCancelable(false) keeps Back or an outside tap from closing it, so
                        // the user must pick ID card, email or cancel.
                        mAlertDialog = new AlertDialog.Builder(LoginActivity.this).setCancelable(false).setIcon(R.drawable.ic_app)
                                .setTitle(getString(R.string.app_tips)).setMessage(getString(R.string.login_validate))
                                .setPositiveButton(getString(R.string.login_idcard), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(LoginActivity.this, IDCardActivity.class).putExtra("passport",
                                                resp.getUsername()));
                                    }
                                }).setNegativeButton(getString(R.string.app_cancle), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNeutralButton(getString(R.string.login_email), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(LoginActivity.this, EmailActivity.class)
                                                .putExtra("passport", resp.getUsername()).putExtra("email", resp.getEmail()));
                                    }
                                }).show();

                    } else if (idCardBound && !hasEmail) {
                        startActivity(new Intent(LoginActivity.this, IDCardActivity.class).putExtra("passport", resp.getUsername()));

                    } else if (!idCardBound && hasEmail) {
                        startActivity(new Intent(LoginActivity.this, EmailActivity.class)
                                .putExtra("passport", resp.getUsername()).putExtra("email", resp.getEmail()));

                    } else if (!idCardBound && !hasEmail) {
                        // A NOT_VIP account with neither ID card nor email gets a notice whose
                        // confirm button closes the login screen; any other level gets an
                        // incomplete-information alert and stays on this screen.
                        if (resp.getVipLevel().equals(VipLevel.NOT_VIP.getCode())) {
                            mAlertDialog = new AlertDialog.Builder(LoginActivity.this).setCancelable(false).setIcon(R.drawable.ic_app)
                                    .setTitle(getString(R.string.app_tips)).setMessage(getString(R.string.login_tips_no_infos))
                                    .setNeutralButton(getString(R.string.app_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismisses through the field, which still points at
                                            // this dialog unless another one has been assigned
                                            // since.
                                            mAlertDialog.dismiss();
                                            LoginActivity.this.finish();
                                        }
                                    }).show();
                        } else {
                            // 未填身份证、邮箱信息，提示信息不完整
                            mAlertDialog = DialogFactory.alertDialog(LoginActivity.this, getString(R.string.app_tips),
                                    getString(R.string.login_incompleet));
                            mAlertDialog.show();
                        }
                    }

                } else {
                    // The server's error text becomes the dialog body.
                    Log.d(TAG, "登录失败：" + resp.errorStr());

                    mAlertDialog = DialogFactory.alertDialog(LoginActivity.this, getString(R.string.login_failed), resp.errorStr());
                    mAlertDialog.show();
                }

            } else if (resp.getVipLevel() != null && resp.getVipLevel().equals(VipLevel.ESALSE.getCode())) {
                // ESALSE用户
                if (resp.getState().equals(StateCode.SUCC.getCode())) {
                    // The passport passed on gets an "@" prefix, so a username "abc" is sent to
                    // PassportActivity as "@abc".
                    loginSuccess("@" + resp.getUsername(), resp.getTelphone(), resp.getVipLevel());
                } else if (resp.getState().equals(StateCode.ESALSE_NO_BINDING_CELLPHONE.getCode())) {
                    DialogFactory.alertDialog(LoginActivity.this, getString(R.string.app_tips),
                            getString(R.string.login_esalse_unbinded_telphone_tips)).show();
                } else {
                    Log.d(TAG, "ESALSE用户登录失败：" + resp.errorStr());
                    mAlertDialog = DialogFactory.alertDialog(LoginActivity.this, getString(R.string.login_failed), resp.errorStr());
                    mAlertDialog.show();
                }

            } else if (resp.getVipLevel() != null && resp.getVipLevel().equals(VipLevel.STAFF.getCode())) {
                // 工作人员
                if (resp.getState().equals(StateCode.SUCC.getCode())) {
                    // Only success is handled for staff; any other state shows nothing, leaving
                    // the form enabled again.
                    mStaffBindingTask = new StaffBindingTask();
                    mStaffBindingTask.execute(resp.getUsername(), resp.getVipLevel());
                }

            } else {
                // 提示登录不成功
                Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 网络请求：换绑定
    private class StaffBindingTask extends AsyncTask<String, Void, BindingRequest.BindingResponse> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
         * background step visible to onPostExecute.
         */
        String vipLevel;

        @Override
        protected void onPreExecute() {
            mLoginButton.setEnabled(false);
            mTitleProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected BindingRequest.BindingResponse doInBackground(String... params) {
            vipLevel = params[1];
            // Sends the username, an empty string, the stored token serial and another empty
            // string; the meaning of each position is defined by BindingRequest.
            return new BindingRequest().request(params[0], "",
                    App.daoManager.getTokenDao().load().getSn(), "");
        }

        @Override
        protected void onPostExecute(BindingRequest.BindingResponse result) {
            mLoginButton.setEnabled(true);
            mTitleProgress.setVisibility(View.GONE);

            // Handling of the binding result, including failure, is left entirely to
            // SMSActivity.binding.
            SMSActivity.binding(LoginActivity.this, result, vipLevel);
        }
    }
}
