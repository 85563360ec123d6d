/*
 * Splash screen that waits three seconds and then opens either the activation screen or the main
 * screen. On create, if the stored token has no serial number, it starts an activation request in
 * the background, and it registers the device with the push server on a separate thread, using
 * ANDROID_ID as the client id. Each resume sets App.locked when the launch lock is on, and starts
 * the countdown. When the countdown finishes, it reads the stored token again, so a successful
 * activation counts only if it was saved before the three seconds ran out.
 */
package com.torlevel.token.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.ActivateRequest;
import com.torlevel.token.network.RegisterToPushServerRequest;
import com.torlevel.token.util.StringUtil;

/**
 * 启动画面
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "LauncherActivity";

    /**
     * Delay in milliseconds before onFinish runs; with the 1000 ms interval, onTick fires about
     * once a second and does nothing.
     */
    private final int LAUNCH_WAITING = 3000;

    private LoadingTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_launcher);
        // Activation is attempted only when the stored serial is blank; its result is written back
        // to the token table in onPostExecute.
        if (StringUtil.isBlankStr(App.daoManager.getTokenDao().load().getSn())) {
            // 还未激活
            new ActivateTask().execute((Void) null);
        }
        // 向推送服务器注册本设备，客户端ID为设备的ANDROID_ID
        final String clientId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Runs on a plain thread with no result handling, so the launch never waits for it and
        // this screen sees no failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new RegisterToPushServerRequest().request(clientId);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // 判断手势解锁
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
        // The flag is only ever set here, never cleared; MainActivity.onResume reads App.locked
        // together with the lock setting to decide whether to show UnlockActivity.
        if (launchLock.isLocked()) {
            // 应用是加锁状态
            App.locked = true;
        }
        // 开始倒计时
        // A new countdown starts on every resume, in place of one a pause left running. onStop
        // cancels it, so a launcher that is no longer visible never moves on.
        if (timer != null)
            timer.cancel();
        timer = new LoadingTimer(LAUNCH_WAITING, 1000);
        timer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (timer != null)
            timer.cancel();
    }

    // 提交程序激活
    private class ActivateTask extends AsyncTask<Void, Void, ActivateRequest.ActivateResponse> {

        @Override
        protected ActivateRequest.ActivateResponse doInBackground(Void... params) {
            return new ActivateRequest().request();
        }

        @Override
        protected void onPostExecute(ActivateRequest.ActivateResponse result) {
            // On any other state nothing is saved, so the serial stays blank and onFinish still
            // opens ActivateActivity.
            if (result.getState().equals(StateCode.SUCC.getCode())) {
                Log.d(TAG, "激活成功");
                // A fresh Token holding only the serial and the server time is saved in place of
                // what load() returned.
                Token token = new Token();
                token.setSn(result.getSn());
                token.setTimeDifferenceWithServerTime(result.getServerTime());

                // 保存到数据库
                App.daoManager.getTokenDao().save(token);

            } else {
                Log.d(TAG, "激活失败：" + result.errorStr());
            }
        }
    }

    // 倒计时：延迟启动
    private class LoadingTimer extends CountDownTimer {

        public LoadingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Checks the token table again rather than reusing the result from onCreate, so an
            // activation saved during the wait leads to MainActivity.
            if (StringUtil.isBlankStr(App.daoManager.getTokenDao().load().getSn())) {
                Log.d(TAG, "未激活，跳转至ActivateActivity");
                startActivity(new Intent(LauncherActivity.this, ActivateActivity.class));
            } else {
                Log.d(TAG, "已激活，跳转至MainTabActivity");
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            }
            // Closes the splash screen so that Back from the next screen does not return to it.
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
