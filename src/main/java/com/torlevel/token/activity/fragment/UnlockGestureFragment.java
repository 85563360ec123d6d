/*
 * Unlocks the app with a drawn gesture and keeps a retry counter in the stored LaunchLock model.
 * Each completed drawing reloads the model. A match resets the counter to 5, clears App.locked and
 * finishes the host activity. A miss decrements the counter and saves it, then either shows the
 * remaining count with an error drawing or, at zero, opens UnlockValidateActivity. onStart applies
 * the same zero check, so a screen restarted with no tries left goes straight to validation.
 */
package com.torlevel.token.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.UnlockActivity;
import com.torlevel.token.activity.UnlockValidateActivity;
import com.torlevel.token.dao.LaunchLockDao;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.views.GestureLockView;

public class UnlockGestureFragment extends Fragment implements GestureLockView.OnDrawCompletedListener, GestureLockView.OnDrawErrorCompletedListener {

    private static final String TAG = "UnlockGestureFragment";

    /**
     * The view reports results through two callbacks: a finished drawing with its password string,
     * and the end of the error display.
     */
    private GestureLockView mGestureLockView;
    private TextView mCountText;
    private TextView mForgotText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_unlock_gesture, container, false);

        mGestureLockView = (GestureLockView) view.findViewById(R.id.gesture_lock);
        mCountText = (TextView) view.findViewById(R.id.tx_unlock_count);
        mForgotText = (TextView) view.findViewById(R.id.tx_unlock_forgot);
        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UnlockValidateActivity.class);
                startActivityForResult(intent, UnlockActivity.UNLOCK_CODE);
            }
        });

        mGestureLockView.setOnDrawCompletedListener(this);
        mGestureLockView.setOnDrawErrorCompletedListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LaunchLockDao dao = App.daoManager.getLaunchLockDao();
        LaunchLock model = dao.load();

        int tryLimit = model.getTryLimit();
        // Because the counter is persisted, running out of tries survives leaving and reopening
        // this screen.
        if (tryLimit <= 0) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), UnlockValidateActivity.class);
            startActivityForResult(intent, UnlockActivity.UNLOCK_CODE);
        }
    }

    @Override
    public void onDrawCompleted(String pwd) {
        // The model is loaded again on each drawing, so the counter always comes from storage and
        // not from an earlier read.
        LaunchLockDao dao = App.daoManager.getLaunchLockDao();
        LaunchLock model = dao.load();

        String gesturePass = model.getGesturePassword();
        int tryLimit = model.getTryLimit();

        if (gesturePass.equals(pwd)) {
            // A success restores the full five tries.
            model.setTryLimit(5);
            dao.save(model);

            App.locked = false;
            getActivity().finish();
        } else {
            // For example, with 5 tries the first miss saves 4 and shows 4, and a miss at 1 saves
            // 0 and opens validation.
            tryLimit--;
            model.setTryLimit(tryLimit);
            dao.save(model);

            if (tryLimit <= 0) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UnlockValidateActivity.class);
                startActivityForResult(intent, UnlockActivity.UNLOCK_CODE);
            } else {
                mCountText.setText(String.format(getString(R.string.unlock_count), tryLimit));
                mCountText.setVisibility(View.VISIBLE);
                // The error drawing is shown for a miss; when it finishes, onDrawErrorCompleted
                // fires.
                mGestureLockView.drawError();
            }
        }
    }

    @Override
    public void onDrawErrorCompleted() {
        // INVISIBLE, not GONE, hides the count text but keeps its space in the layout.
        mCountText.setVisibility(View.INVISIBLE);
    }
}
