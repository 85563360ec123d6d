/*
 * Main screen that hosts three fragments (dynamic password, protection, settings) in a
 * FragmentTabHost and starts on the first tab. On create it asks for READ_PHONE_STATE; if that is
 * granted, it uploads device information on a background thread, unless Calculate reports the last
 * upload is still within the interval, and it records the upload time after a success. It shares
 * App.locked with LauncherActivity: onStop sets the flag when the lock is on and another package
 * is in front, and onResume opens UnlockActivity when both the setting and the flag are set. Two
 * Back presses within a second send the user to the home screen instead of finishing.
 */
package com.torlevel.token.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.fragment.DynamicFragment;
import com.torlevel.token.activity.fragment.ProtectFragment;
import com.torlevel.token.activity.fragment.SettingFragment;
import com.torlevel.token.dao.AppRecoderDao;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.model.DeviceInfo;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.UploadDeviceRequest;
import com.torlevel.token.util.AndroidUtil;
import com.torlevel.token.util.rxpermissions.RxPermissions;

import io.reactivex.functions.Consumer;

/**
 * MainTabActivity：处理令牌、保护、设置功能的主要逻辑
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    // 标签文字和图标
    private String mTabTexts[];
    /**
     * The label, icon and fragment arrays are parallel by index; the tab loop runs for exactly
     * three entries, so each array needs at least three.
     */
    private Drawable mTabIcons[];
    // 三个功能页
    private Class<?> mFragments[];

    /**
     * The support fragment manager, which the tab host uses to swap fragments into
     * R.id.realtabcontent.
     */
    private FragmentManager fragmentManager;

    // 底部菜单栏
    private FragmentTabHost mTabHost;

    /**
     * Must be created in onCreate before the permission request below subscribes to it.
     */
    private RxPermissions rxPermissions;

    /**
     * Zero means there has been no earlier Back press, so the first press always shows the hint.
     */
    private long backKeyPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        rxPermissions = new RxPermissions(this);

        fragmentManager = getSupportFragmentManager();

        // 初始化标签组件
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to run before any addTab call; fragments for the tabs are placed in
        // R.id.realtabcontent.
        mTabHost.setup(this, fragmentManager, R.id.realtabcontent);
        Resources resources = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        // 为实例变量赋值
        mTabTexts = new String[] { getString(R.string.main_password), getString(R.string.main_protect), getString(R.string.main_setting) };
        mTabIcons = new Drawable[] { resources.getDrawable(R.drawable.slt_main_tab_password),
                resources.getDrawable(R.drawable.slt_main_tab_protect), resources.getDrawable(R.drawable.slt_main_tab_setting) };
        // 3个标签，3个Fragment
        mFragments = new Class<?>[] { DynamicFragment.class, ProtectFragment.class, SettingFragment.class };

        // 绑定3个标签和Fragment界面的关系
        for (int i = 0; i < 3; i++) {
            // 加载标签布局
            View tabView = inflater.inflate(R.layout.item_main_tab, null);
            // 找对应组件
            TextView tabTxt = (TextView) tabView.findViewById(R.id.tx_main_tab);
            ImageView tabIcon = (ImageView) tabView.findViewById(R.id.ic_main_tab);
            // 为标签组件赋值
            tabTxt.setText(mTabTexts[i]);
            tabIcon.setImageDrawable(mTabIcons[i]);

            // 为FragmentTabHost增加标签
            // 添加参数：FragmentTabHost照此标识添加标签
            // 添加参数：Indicator是标签布局指示器
            // 添加参数：标签对应的Fragment
            // 添加参数：标签对应Fragment传递的附加数据
            mTabHost.addTab(mTabHost.newTabSpec(mTabTexts[i]).setIndicator(tabView), mFragments[i], null);
        }
        // 设置哪个标签是默认选中的
        mTabHost.setCurrentTab(0);

        // 申请权限
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isGranted) throws Exception {
                // If permission is denied, nothing is uploaded, and the request is not repeated
                // until the next onCreate.
                if (isGranted) {
                    uploadDeviceInfo();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
        // Both must hold: the lock setting is on, and App.locked was set by LauncherActivity on
        // resume or by onStop here after the app left the foreground.
        if (launchLock.isLocked() && App.locked) {
            // 验证手势密码
            startActivity(new Intent(this, UnlockActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // 两次按返回键间隔不超过1秒则退到后台
        long currentTime = System.currentTimeMillis();
        // Example: presses at 5000 and 5800 ms are 800 ms apart, which is within 1000, so the home
        // screen opens; presses at 5000 and 6200 ms show the hint again and store 6200.
        if (backKeyPressTime != 0 && currentTime - backKeyPressTime <= 1000) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            // Starts the home screen rather than calling finish, so this activity stays in its
            // task behind it.
            startActivity(home);
        } else {
            Toast.makeText(this, getString(R.string.main_press_exit), Toast.LENGTH_SHORT).show();

            // Only the press that shows the hint stores a time; a press that sends the user home
            // leaves the old value in place.
            backKeyPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 判断应用锁
        String packageName = AndroidUtil.getTopActivityPackage(this);
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();
        if (!packageName.startsWith(AndroidUtil.getPackageName(this)) && launchLock.isLocked()) {
            App.locked = true;
        }
    }

    // 上传设备信息
    private void uploadDeviceInfo() {
        // 若未到上传设备信息的间隔周期，则不再上传
        if (Calculate.isInUploadDeviceInterval(App.daoManager.getRecoderDao().load().getLastUploadDeviceTime())) {
            return;
        }

        // 在后台线程中上传
        new Thread(new Runnable() {
            @Override
            public void run() {

                Token token = App.daoManager.getTokenDao().load();
                // DeviceInfo is built from the activity on the worker thread, which holds a
                // reference to the activity until the request returns.
                DeviceInfo deviceInfo = new DeviceInfo(MainActivity.this);

                // Only the success state records a time, so after a failure the next onCreate with
                // permission granted tries again.
                if (new UploadDeviceRequest().request(token.getSn(), deviceInfo).getState().equals(StateCode.SUCC.getCode())) {
                    AppRecoderDao appRecoderDao = App.daoManager.getRecoderDao();

                    AppRecoder appRecoder = appRecoderDao.load();
                    // Wall-clock milliseconds; Calculate.isInUploadDeviceInterval compares against
                    // this value on later launches.
                    appRecoder.setLastUploadDeviceTime(System.currentTimeMillis());

                    // 更新
                    appRecoderDao.save(appRecoder);
                }
            }
        }).start();
    }
}
