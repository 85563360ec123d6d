/*
 * Shows the push-notification settings as four toggles and keeps them in step with a stored
 * PNConfig. onCreate loads the config once through the DAO, sets each toggle from it, and only
 * then registers the activity as the shared change listener. Every later flip updates the matching
 * flag on that same config object and writes the whole object back.
 */
package com.torlevel.token.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.dao.PNConfigDao;
import com.torlevel.token.model.PNConfig;

public class PushActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = PushActivity.class.getSimpleName();

    /**
     * Loaded once in onCreate and reused for each save, so every toggle edits the same object and
     * each save carries all four flags.
     */
    private PNConfigDao dao;
    private PNConfig config;

    private ToggleButton mPushToggle;
    private ToggleButton mSoundToggle;
    private ToggleButton mShockToggle;
    private ToggleButton mNightToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_push);

        ((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.push_title));
        mPushToggle = ((ToggleButton) findViewById(R.id.tg_push));
        mSoundToggle = ((ToggleButton) findViewById(R.id.tg_push_sound));
        mShockToggle = ((ToggleButton) findViewById(R.id.tg_push_shock));
        mNightToggle = ((ToggleButton) findViewById(R.id.tg_push_night));

        dao = App.daoManager.getPnConfigDao();
        config = dao.load();
        mPushToggle.setChecked(config.isEnable());
        mSoundToggle.setChecked(config.isSound());
        mShockToggle.setChecked(config.isVibrate());
        mNightToggle.setChecked(config.isNightMode());

        // Listeners are attached after the setChecked calls above, so loading the stored values
        // does not run onCheckedChanged and cause a needless save.
        mPushToggle.setOnCheckedChangeListener(this);
        mSoundToggle.setOnCheckedChangeListener(this);
        mShockToggle.setOnCheckedChangeListener(this);
        mNightToggle.setOnCheckedChangeListener(this);
    }

    /**
     * 返回
     *
     * @param view
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves all four toggles, and the view id picks the flag. An id matching
        // none still reaches the save below, which rewrites the unchanged config.
        int id = buttonView.getId();
        if (id == R.id.tg_push) {
            config.setEnable(isChecked);
        } else if (id == R.id.tg_push_sound) {
            config.setSound(isChecked);
        } else if (id == R.id.tg_push_shock) {
            config.setVibrate(isChecked);
        } else if (id == R.id.tg_push_night) {
            config.setNightMode(isChecked);
        }
        dao.save(config);
    }
}
