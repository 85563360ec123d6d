/*
 * Lists three protection entries and opens ProtectItemActivity with a "type" extra that says which
 * one was tapped. onClick looks up the selected passport in the DAO on every tap. When none is
 * selected, it shows a dialog whose binding button opens PassportsActivity instead. onCreateView
 * reads the passport once, and for two VIP level codes it hides the entries and shows a tips text.
 * The dialog is kept in a field so onStop can close it.
 */
package com.torlevel.token.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.ProtectItemActivity;
import com.torlevel.token.enums.ProtectType;
import com.torlevel.token.enums.VipLevel;
import com.torlevel.token.model.Passport;

public class ProtectFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ProtectFragment";

    /**
     * Holds the latest binding-prompt dialog so onStop can dismiss it when the fragment stops.
     */
    private AlertDialog mAlertDialog;

    private RelativeLayout mLockRelative, mProtectRelative, mPayRelative;
    private LinearLayout ll_protect;
    private TextView tv_protect_tips;

    /**
     * A snapshot taken in onCreateView that only drives the VIP check; onClick asks the DAO again,
     * so a passport bound later counts on the next tap.
     */
    private Passport passport;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_protect, container, false);
        passport = App.daoManager.getPassportDao().findSelected();
        ll_protect = (LinearLayout) rootView.findViewById(R.id.ll_protect);

        ImageButton btn_title_back = (ImageButton) rootView.findViewById(R.id.btn_title_back);
        // The shared title bar's back button is hidden on this screen.
        btn_title_back.setVisibility(View.GONE);

        TextView title = (TextView) rootView.findViewById(R.id.tx_title);
        title.setText(getString(R.string.protect_title));

        mLockRelative = (RelativeLayout) rootView.findViewById(R.id.rl_lock);
        mProtectRelative = (RelativeLayout) rootView.findViewById(R.id.rl_protect);
        mPayRelative = (RelativeLayout) rootView.findViewById(R.id.rl_pay);

        mLockRelative.setOnClickListener(this);
        mProtectRelative.setOnClickListener(this);
        mPayRelative.setOnClickListener(this);

        if (passport != null) {
            // The passport's level is compared with the codes of VipLevel.ESALSE and
            // VipLevel.STAFF; either match swaps the entry list for the tips text.
            if (passport.getVipLevel().equals(VipLevel.ESALSE.getCode()) || passport.getVipLevel().equals(VipLevel.STAFF.getCode())) {
                ll_protect.setVisibility(View.GONE);
                // The tips view is looked up only in this branch, so tv_protect_tips stays null
                // for other levels.
                tv_protect_tips = (TextView) rootView.findViewById(R.id.protect_tips);
                tv_protect_tips.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // The isShowing check skips dismissing a dialog the user already closed or one that was
        // never shown.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        //未绑定时
        if (App.daoManager.getPassportDao().findSelected() == null) {
            // The positive button is labelled cancel and has a null listener, so it only closes
            // the dialog; the negative button carries the binding action.
            mAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_tips))
                    .setIcon(R.drawable.ic_app)
                    .setMessage(getString(R.string.protect_binding_first))
                    .setPositiveButton(getString(R.string.app_cancle), null)
                    .setNegativeButton(getString(R.string.protect_binding),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    // The "flag" extra set to "protect" tells PassportsActivity
                                    // which screen opened it; the settings screen sends "dynamic"
                                    // under the same key.
                                    bundle.putString("flag", "protect");
                                    getActivity().startActivity(new Intent(getActivity(), PassportsActivity.class).putExtras(bundle));
                                }
                            }).show();
        } else {
            Intent intent = new Intent(getActivity(), ProtectItemActivity.class);
            // Only the three entry rows register this listener; an id outside the chain would
            // start the activity with no "type" extra.
            int vid = v.getId();
            if (vid == R.id.rl_lock) {
                intent.putExtra("type", ProtectType.LOGIN_LOCK.toString());
            } else if (vid == R.id.rl_protect) {
                intent.putExtra("type", ProtectType.LOGIN_PROTECT.toString());
            } else if (vid == R.id.rl_pay) {
                intent.putExtra("type", ProtectType.PAY_PROTECT.toString());
            }

            getActivity().startActivity(intent);
        }
    }
}
