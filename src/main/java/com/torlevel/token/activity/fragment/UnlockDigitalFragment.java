/*
 * Unlocks the app with a numeric code. Every text change is compared with the stored digital
 * password, and on a match App.locked is cleared and the host activity finished, with no submit
 * step. The forgot link opens UnlockValidateActivity for a result under
 * UnlockActivity.UNLOCK_CODE.
 */
package com.torlevel.token.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.UnlockActivity;
import com.torlevel.token.activity.UnlockValidateActivity;

public class UnlockDigitalFragment extends Fragment implements TextWatcher {

    private static final String TAG = "UnlockDigitalFragment";

    private EditText mPassEdit;
    private TextView mForgotText;
    /**
     * Loaded once in onCreateView, so a password changed while this view exists is not picked up.
     */
    private String digitalPass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_unlock_digital, container, false);

        mPassEdit = (EditText) view.findViewById(R.id.et_pass_code);
        mPassEdit.addTextChangedListener(this);

        mForgotText = (TextView) view.findViewById(R.id.tx_unlock_forgot);
        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UnlockValidateActivity.class);
                // Uses the same request code as the gesture screen.
                startActivityForResult(intent, UnlockActivity.UNLOCK_CODE);
            }
        });

        // This must run before any typing because afterTextChanged compares against it.
        digitalPass = App.daoManager.getLaunchLockDao().load().getDigitalPassword();
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Checked after every edit; with a stored "1234", typing "123" does nothing and the fourth
        // digit unlocks at once. There is no attempt counter here.
        if (mPassEdit.getText().toString().equals(digitalPass)) {
            App.locked = false;
            getActivity().finish();
        }
    }
}
