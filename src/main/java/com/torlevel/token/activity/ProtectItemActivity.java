/*
 * Shows the protect items of the selected passport for one protect type and lets the user switch
 * each on or off against the server. The type comes from the intent's "type" extra and sets the
 * title, which product kind is listed and which protect code the toggles send. Each onStart
 * re-reads the selected passport and, if there is one, starts ProtectedListTask, which refills the
 * shared productions list the adapter reads; onStop cancels that task and closes any dialog. Each
 * toggle flip starts a LockTask or UnlockTask, which disables the toggle while its request runs
 * and then sets it to the server's answer.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.ProductionType;
import com.torlevel.token.enums.ProtectStatus;
import com.torlevel.token.enums.ProtectType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Production;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.ProtectAddRequest;
import com.torlevel.token.network.ProtectDelRequest;
import com.torlevel.token.network.ProtectListRequest;
import com.torlevel.token.util.imageUtil.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * 保护项列表
 * */
public class ProtectItemActivity extends BaseActivity {
	private final static String TAG = "ProtectItemActivity";

	private TextView mTitleText;
	private ProgressBar mTitleProgress;
	private ListView mProtectList;
	private ProtectAdapter mProtectAdapter;
	private AlertDialog mAlertDialog;

	/** 当前选中的通行证 */
	private Passport selected;

	/** 已绑定保护项 */
	private List<Production> productions;

	/** 锁类型 */
	private ProtectType type;
	
	private ImageDownloader imageDownload;//图片数据源下载器
	
	private ProtectedListTask protectedListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_protect_item);

		imageDownload = new ImageDownloader(this);
		
		// Parsed with ProtectType.valueOf, so the extra must be the exact name of a constant or
		// onCreate throws IllegalArgumentException.
		type = ProtectType.valueOf(getIntent().getStringExtra("type"));
		mTitleText = (TextView) findViewById(R.id.tx_title);
		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
		productions = new ArrayList<Production>();
		mProtectAdapter = new ProtectAdapter();
		mProtectList = (ListView) findViewById(R.id.ls_protect);
		mProtectList.setAdapter(mProtectAdapter);

		// The pay title is the default and stays for any type other than the two login ones.
		String title = getString(R.string.protect_item_title_pay);
		if (type == ProtectType.LOGIN_LOCK) {
			title = getString(R.string.protect_item_title_lock);
		} else if (type == ProtectType.LOGIN_PROTECT) {
			title = getString(R.string.protect_item_title_protect);
		}
		mTitleText.setText(title);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so a passport selected elsewhere in the meantime is picked up
		// and its items are fetched again.
		selected = App.daoManager.getPassportDao().findSelected();
		if (selected != null) {
			protectedListTask = new ProtectedListTask();
			protectedListTask.execute((Void) null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if(protectedListTask != null)
		{
			// Cancelling without interrupting lets the request run on, but AsyncTask then skips
			// onPostExecute, so no list update or dialog reaches a stopped screen.
			protectedListTask.cancel(false);
		}
	}

	/** 返回 */
	public void back(View view) {
		finish();
	}

	/** 保护项列表 */
	private class ProtectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return productions.size();
		}

		@Override
		public Object getItem(int pos) {
			return productions.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Positions double as ids here.
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup viewGroup) {
			final Production production = productions.get(pos);
			ViewHolder holder = new ViewHolder();
			// A fresh row is inflated on every call, so no recycled view carries an old listener
			// or toggle state.
			view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_protect, null);
			holder.mNameText = (TextView) view.findViewById(R.id.tx_protect_name);
			holder.mLockToggle = (ToggleButton) view.findViewById(R.id.tg_protect);
			holder.mLockProgress = (ProgressBar) view.findViewById(R.id.pb_protect);
			holder.mPicImage = (ImageView) view.findViewById(R.id.img_protect_pic);
			view.setTag(holder);

			holder.mNameText.setText(production.getP_name());
			// In LOGIN_LOCK mode the toggle shows p_locked, with a null value taken as unlocked;
			// in the other modes it shows whether p_type equals the login_protected code.
			if (type == ProtectType.LOGIN_LOCK) {
				if (production.getP_locked() != null && production.getP_locked().equals(ProtectStatus.login_locked.getCode())) {
					holder.mLockToggle.setChecked(true);
				} else {
					holder.mLockToggle.setChecked(false);
				}
			} else {
				holder.mLockToggle.setChecked(production.getP_type().equals(ProtectStatus.login_protected.getCode()));
			}
			
			String prodURL = production.getIconURL();
			// The icon is fetched by the shared ImageDownloader into this row's image view.
			imageDownload.download(prodURL,holder.mPicImage);
			
			// Held in finals so the listener, and the task it starts, act on this row's own bar
			// and toggle.
			final ProgressBar progressBar = holder.mLockProgress;
			final ToggleButton toggleButton = holder.mLockToggle;
			// The checked state is set above before this listener is attached, so drawing a row
			// sends no request.
			holder.mLockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each user flip sends one request: checked adds the protect item, unchecked
					// removes it. A change while the toggle is disabled is a task setting it back,
					// and sends nothing.
					if (!buttonView.isEnabled()) {
						return;
					}
					if (isChecked) {
						new LockTask(progressBar, toggleButton, production).execute((Void) null);
					} else {
						new UnlockTask(progressBar, toggleButton, production).execute((Void) null);
					}
				}
			});
			return view;
		}

		class ViewHolder {
			public TextView mNameText;
			public ToggleButton mLockToggle;
			public ProgressBar mLockProgress;
			public ImageView mPicImage;
		}
	}
	
	

	/** 获取已绑定保护项列表 */
	private class ProtectedListTask extends AsyncTask<Void, Void, ProtectListRequest.ProtectListResponse> {
		@Override
		protected void onPreExecute() {
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ProtectListRequest.ProtectListResponse doInBackground(Void... params) {
			return new ProtectListRequest().request(selected.getUsername());
		}

		@Override
		protected void onPostExecute(ProtectListRequest.ProtectListResponse response) {
			mTitleProgress.setVisibility(View.INVISIBLE);
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				productions.clear();
				for (Production prod : response.getProductions()) {
					// PAY_PROTECT keeps only PAY products; both login types keep only GAME
					// products. For example, with type LOGIN_LOCK a response of one PAY and two
					// GAME items lists the two GAME items.
					String pdtType = prod.getPdt_type();
					// 1）游戏保护项；2）支付保护项
					if (type == ProtectType.PAY_PROTECT) {
						if (pdtType.equals(ProductionType.PAY.getCode())) {
							productions.add(prod);
						}
					} else {
						if (pdtType.equals(ProductionType.GAME.getCode())) {
							productions.add(prod);
						}
					}
				}
				mProtectAdapter.notifyDataSetChanged();
			} else {
				// On failure the previous rows stay and the server's error text is shown.
				mAlertDialog = DialogFactory.alertDialog(ProtectItemActivity.this, getString(R.string.app_tips), response.errorStr());
				mAlertDialog.show();
			}
		}
	};

	/** 保护项锁定任务 */
	private class LockTask extends AsyncTask<Void, Void, ProtectAddRequest.ProtectAddResponse> {
		private ProgressBar progressBar;
		private Production production;
		private ToggleButton toggleButton;

		public LockTask(ProgressBar progressBar, ToggleButton toggleButton, Production production) {
			this.progressBar = progressBar;
			this.production = production;
			this.toggleButton = toggleButton;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Disabled first, so the user cannot flip it again while the request runs and the
			// listener ignores the reset made in onPostExecute.
			toggleButton.setEnabled(false);
		}

		@Override
		protected ProtectAddRequest.ProtectAddResponse doInBackground(Void... params) {
			Token token = App.daoManager.getTokenDao().load();
			Passport passport = App.daoManager.getPassportDao().findSelected();
			// The passport is read again from the DAO rather than taken from the selected field.
			// Any type other than LOGIN_LOCK sends the LOGIN_PROTECT code, so PAY_PROTECT sends
			// LOGIN_PROTECT as well.
			String protectType = (type == ProtectType.LOGIN_LOCK) ? ProtectType.LOGIN_LOCK.getCode() : ProtectType.LOGIN_PROTECT.getCode();
			return new ProtectAddRequest().request(passport.getUsername(), token.getSn(), protectType, production.getP_id());
		}

		@Override
		protected void onPostExecute(ProtectAddRequest.ProtectAddResponse response) {
			progressBar.setVisibility(View.GONE);
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				// Sets the toggle to match the server result: locked on success, unlocked on
				// failure. It is still disabled here, so the listener sends nothing.
				toggleButton.setChecked(true);
			} else {
				toggleButton.setChecked(false);
			}
			// Re-enabled only after the result is applied, so the next user flip sends a new
			// request.
			toggleButton.setEnabled(true);
		}
	}

	/** 保护项锁定取消 */
	class UnlockTask extends AsyncTask<Void, Void, ProtectDelRequest.ProtectDelResponse> {
		private ProgressBar progressBar;
		private Production production;
		private ToggleButton toggleButton;

		public UnlockTask(ProgressBar progressBar, ToggleButton toggleButton, Production production) {
			this.progressBar = progressBar;
			this.production = production;
			this.toggleButton = toggleButton;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Same guard as in LockTask: while the toggle is disabled the listener ignores the
			// change made in onPostExecute.
			toggleButton.setEnabled(false);
		}

		@Override
		protected ProtectDelRequest.ProtectDelResponse doInBackground(Void... params) {
			Token token = App.daoManager.getTokenDao().load();
			Passport passport = App.daoManager.getPassportDao().findSelected();
			String protectType = (type == ProtectType.LOGIN_LOCK) ? ProtectType.LOGIN_LOCK.getCode() : ProtectType.LOGIN_PROTECT.getCode();
			// Removes the item with the same passport, serial and protect-code choice that
			// LockTask uses to add it.
			return new ProtectDelRequest().request(passport.getUsername(), token.getSn(), protectType, production.getP_id());
		}

		@Override
		protected void onPostExecute(ProtectDelRequest.ProtectDelResponse response) {
			progressBar.setVisibility(View.GONE);
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				// Sets the toggle to match the server result: unlocked on success, locked again on
				// failure. It is still disabled here, so the listener sends nothing.
				toggleButton.setChecked(false);
			} else {
				toggleButton.setChecked(true);
			}
			toggleButton.setEnabled(true);
		}
	}

}
