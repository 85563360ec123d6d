/*
 * Lock screen: it picks the digital or gesture unlock fragment from the stored launch lock. It
 * clears App.locked and closes only on a UNLOCK_CODE result carrying a true "result" extra. Back
 * goes home instead of closing.
 */
package com.torlevel.token.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.fragment.UnlockDigitalFragment;
import com.torlevel.token.activity.fragment.UnlockGestureFragment;
import com.torlevel.token.model.LaunchLock;

public class UnlockActivity extends FragmentActivity {

    private static final String TAG = "UnlockActivity";
    public FragmentManager fragmentManager;
    /**
     * Used as a result code, not a request code; UnlockValidateActivity returns it.
     */
    public static final int UNLOCK_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_unlock);
        fragmentManager = getSupportFragmentManager();
        LaunchLock launchLock = App.daoManager.getLaunchLockDao().load();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Digital wins if both flags are set. If neither is set, the empty transaction commits and
        // the container stays blank.
        if (launchLock.isDigitalLocked()){
            ft.replace(R.id.fl_unlock, new UnlockDigitalFragment());
        }else if (launchLock.isGestureLocked()){
            ft.replace(R.id.fl_unlock, new UnlockGestureFragment());
        }
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, whatever request produced it.
        if (resultCode == UNLOCK_CODE && data != null){
            if (data.getBooleanExtra("result", false)){
                App.locked = false;
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Going home instead of finishing keeps this screen on the task's stack.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
