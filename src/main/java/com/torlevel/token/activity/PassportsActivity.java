/*
 * Lists the passports stored locally for this token and lets the user pick, unbind or log in with
 * one, depending on the flag extra of the launching intent. Every refresh goes through updateView,
 * which reloads the list from the passport DAO into the shared passports field that
 * PassportAdapter reads; onStart does this each time the screen comes back. When local passports
 * exist, PassportsTask asks the server for the bound list, saves the returned passports or deletes
 * the local ones, and only then attaches the click listeners. In "capture" mode a tap starts
 * QRCodeLogin; in "dynamic" mode a long press offers unbinding, either through StaffUnbundlingTask
 * or by handing off to PassportActivity.
 */
package com.torlevel.token.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.enums.PassportOptType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.enums.VipLevel;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.model.Passport;
import com.torlevel.token.network.BindingListRequest;
import com.torlevel.token.network.QRCodeRequest;
import com.torlevel.token.network.UnbundlingRequest;
import com.torlevel.token.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户通行证列表(没有通行证显示没有通行证信息，有通行证就列表显示通行证)
 */
public class PassportsActivity extends BaseActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private final static String TAG = "PassportsActivity";
	private TextView tips;//提示语
	private TextView mNoneText;
	private ProgressBar mTitleProgress;
	private ListView mBindingList;
	private ImageButton btn_add;
	/**
	 * Reassigned, not changed in place, by updateView; the adapter reads this field on every call,
	 * so it always shows the list loaded last.
	 */
	private List<Passport> passports;
	private PassportAdapter mPassportAdapter;
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	private StaffUnbundlingTask staffUnbundlingTask;
	/**
	 * Either "dynamic" or "capture"; it hides the add button, shows the login tip and decides what
	 * taps and long presses do. It must be present in the intent, since every check calls equals
	 * on it.
	 */
	private String flag;
	/**
	 * Passport id of the row tapped in capture mode, kept so QRCodeLogin can mark it selected once
	 * the server accepts the login.
	 */
	private long itemId;
	private QRCodeLogin mQRCodeLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_passports);
		
		//获取通行证界面启动方法flag："dynamic" 或 "capture"(由二维码扫描启动)
		flag = this.getIntent().getStringExtra("flag");
		
		mTitleProgress = (ProgressBar) findViewById(R.id.pb_title);
		mNoneText = (TextView) findViewById(R.id.tx_passports_none);
		mBindingList = (ListView) findViewById(R.id.ls_passports);

		btn_add = (ImageButton) findViewById(R.id.btn_add);
		tips = (TextView) findViewById(R.id.tx_login_tips);
		// In capture mode the add button is hidden and only existing passports are offered for the
		// login.
		if(flag.equals("capture"))
		{
			btn_add.setVisibility(View.GONE);
		}
		
		passports = new ArrayList<Passport>();
		mPassportAdapter = new PassportAdapter();
		mBindingList.setAdapter(mPassportAdapter);

		// With nothing stored locally the server fetch is skipped, and the click listeners are
		// attached at once for the passports added later.
		if (App.daoManager.getPassportDao().list().isEmpty()) {
			mBindingList.setOnItemClickListener(this);
			mBindingList.setOnItemLongClickListener(this);
			mBindingList.setVisibility(View.GONE);
			mNoneText.setVisibility(View.VISIBLE);
			tips.setVisibility(View.GONE);
		} else {
			// The listeners stay unset until PassportsTask finishes, so taps made while the fetch
			// runs do nothing; the rows themselves come from local storage through onStart's
			// updateView.
			new PassportsTask().execute((Void) null);
			mBindingList.setVisibility(View.VISIBLE);
			mNoneText.setVisibility(View.GONE);
			//仅"capture"情况显示提示语
			if(flag.equals("capture"))
			{
				tips.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		updateView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Shows the list when the DAO holds at least one passport and the empty message otherwise;
	 * notifyDataSetChanged makes the list re-query the adapter, which now reads the new list.
	 */
	private void updateView() {
		passports = App.daoManager.getPassportDao().list();
		mPassportAdapter.notifyDataSetChanged();
		
		if(passports.isEmpty())
		{
		mBindingList.setVisibility(View.GONE);
		mNoneText.setVisibility(View.VISIBLE);
		}
		else
		{
			mBindingList.setVisibility(View.VISIBLE);
			mNoneText.setVisibility(View.GONE);
		}
	}

	/**返回按钮*/
	public void back(View view) {
		finish();
	}

	/**添加通行证按钮*/
	public void bindingPassport(View view) {
		startActivity(new Intent(this,LoginActivity.class));
	}

	/** 已绑定通行证列表长按 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		//"dynamic"状态下可以进行解绑操作
		if(flag.equals("dynamic"))
		{
			// The id is the passport id given by PassportAdapter.getItemId, so findById gets the
			// pressed row. The positive button is cancel with no listener and only closes the
			// dialog; unbinding sits on the negative button.
			mAlertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_tips)).setIcon(R.drawable.ic_app)
					.setMessage(getString(R.string.passports_unbundling_confirm))
					.setPositiveButton(getString(R.string.app_cancle), null)
					.setNegativeButton(getString(R.string.passports_unbundling),//解绑
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 解绑
									Passport passport = App.daoManager
											.getPassportDao().findById(id);
									// 员工通行证
									if (passport.getUsername().contains("_")) {
										// Unbound directly in the background with the username and
										// this token's serial; the result is handled by
										// SMSActivity.unBinding.
										staffUnbundlingTask = new StaffUnbundlingTask();
										staffUnbundlingTask
												.execute(passport.getUsername(),
														App.daoManager
																.getTokenDao()
																.load().getSn());
									} else {// 非员工通行证
										Intent intent = new Intent(
												PassportsActivity.this,
												PassportActivity.class);
										intent.putExtra("opt",
												PassportOptType.UNBUNDLING
														.toString());
										intent.putExtra("passport",
												passport.getUsername());
										// 直营帐号检测
										if (passport.getUsername()
												.contains("@")) {
											// Usernames containing "@" also carry the phone number
											// the Esalse DAO has stored for that account.
											intent.putExtra(
													"cellphone",
													App.daoManager
															.getEsalseDao()
															.loadEsalseBindingTel(
																	passport.getUsername()));
										}
										startActivity(intent);
									}
								}
							}).show();
		}
		// The long press is consumed, so the list does not also take it as a tap.
		return true;
	}

	/**
	 * 已绑定通行证列表点击
	 */
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,final long id) {
			
			//扫描二维码登录功能
			if(flag.equals("capture"))
			{
				// Stored so QRCodeLogin can select this row after a successful login. The confirm
				// text and the request use this row's passport.
				itemId = id;
				
				//登录通行证提示框
				mAlertDialog = new AlertDialog.Builder(PassportsActivity.this)
						.setTitle(getResources().getString(R.string.app_tips))
						.setMessage(String.format(getResources().getString(R.string.passports_login_confirm), App.daoManager.getPassportDao().findById(id).getUsername()))
						.setIcon(R.drawable.ic_app)
						.setPositiveButton(getResources().getString(R.string.app_confirm), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Arguments go in the order QRCodeLogin reads them: request type,
								// the QRCode and number extras of the launching intent, then the
								// passport username.
								mQRCodeLogin = new QRCodeLogin();
								mQRCodeLogin.execute("login",getIntent().getExtras().getString("QRCode"),getIntent().getExtras().getString("number"),App.daoManager.getPassportDao().findById(id).getUsername());
								
							}
						})
						.setNeutralButton(getResources().getString(R.string.app_cancle), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
				mAlertDialog.show();
			}
			//普通选择通行证功能
			else
			{
				// 避免重复点击同样的条目
				if (App.daoManager.getPassportDao().findSelected().getId() == id) {
					return;
				}
				// Marks the tapped passport as selected in the DAO; updateView then redraws, so
				// the pink side lines move to that row.
				App.daoManager.getPassportDao().changeSelected(id);
				updateView();
			}
		}


	/** 绑定通行证列表管理 */
	private class PassportAdapter extends BaseAdapter {
		Context context = getApplicationContext();
		Resources res = getResources();
		/**
		 * Resolved once when the adapter is built; selectedColor paints both side lines of the
		 * selected passport and normalColor those of every other row.
		 */
		int selectedColor = res.getColor(R.color.app_pink);
		int normalColor = res.getColor(R.color.app_bg_light);

		@Override
		public int getCount() {
			return passports.size();
		}

		@Override
		public Object getItem(int position) {
			return passports.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the passport's database id, not the position, so the id handed to the click
			// listeners goes straight to findById and changeSelected.
			return passports.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Passport passport = passports.get(position);
			View view = convertView;
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when the list passes none, and its holder
			// is kept in the tag so later binds skip findViewById.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.item_passports, null);
				holder.mPassportText = (TextView) view
						.findViewById(R.id.tx_passport);
				holder.mLeftLine = view.findViewById(R.id.line_left);
				holder.mRightLine = view.findViewById(R.id.line_right);
				holder.vipLevel = (TextView) view.findViewById(R.id.vip_level);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.mPassportText.setText(StringUtil.addAsterisk(passport
					.getUsername()));

			if (passport.isSelected()) {
				holder.mLeftLine.setBackgroundColor(selectedColor);
				holder.mRightLine.setBackgroundColor(selectedColor);
			} else {
				holder.mLeftLine.setBackgroundColor(normalColor);
				holder.mRightLine.setBackgroundColor(normalColor);
			}

			// Maps the stored VIP code to a label; a code matching none of the six listed falls
			// back to the passports_normal text.
			if (passport.getVipLevel().equals(VipLevel.NORMAL.getCode())) {// 普通用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_normal_vip));
			} else if (passport.getVipLevel().equals(VipLevel.BLACK_CARD.getCode())) {// 黑卡用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_blackcard_vip));
			} else if (passport.getVipLevel().equals(VipLevel.GOLD_VIP.getCode())) {// 金卡用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_gold_vip));
			} else if (passport.getVipLevel().equals(VipLevel.HONORABLE.getCode())) {// 尊贵用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_honorable_vip));
			} else if (passport.getVipLevel().equals(VipLevel.ESALSE.getCode())) {// 直营用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_esalse));
			} else if (passport.getVipLevel().equals(VipLevel.STAFF.getCode())) {// 员工用户
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_staff));
			} else {
				holder.vipLevel.setText(getResources().getString(
						R.string.passports_normal));
			}

			return view;
		}

		class ViewHolder {
			public TextView mPassportText;
			public TextView vipLevel;
			public View mLeftLine;
			public View mRightLine;
		}
	}

	/** 获取已绑定通行证列表 */
	private class PassportsTask extends
			AsyncTask<Void, Void, BindingListRequest.BindingListResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mTitleProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected BindingListRequest.BindingListResponse doInBackground(Void... params) {
			// Runs off the main thread; the bound list is requested by this token's serial.
			String sn = App.daoManager.getTokenDao().load().getSn();
			return new BindingListRequest().request(sn);
		}

		@Override
		protected void onPostExecute(BindingListRequest.BindingListResponse response) {
			mTitleProgress.setVisibility(View.INVISIBLE);
			// On success the server's passports are saved locally and the view is reloaded from
			// the DAO.
			if (response.getState().equals(StateCode.SUCC.getCode())) {
				Log.d(TAG, "获取已绑定通行证成功");
				App.daoManager.getPassportDao().saveAll(response.getPassports());
				updateView();
			} else if (response.getState().equals(StateCode.NO_BINDING_PASSPORT.getCode())) {
				Log.d(TAG, "该令牌未绑定通行证");
				// The server reports nothing bound, so every passport in the list last loaded by
				// updateView is deleted, which leaves the empty message showing.
				for (Passport passport : passports) {
					App.daoManager.getPassportDao().delete(passport.getId());
				}
				updateView();
			} else {
				// Any other state only logs; the local list stays as it was.
				Log.d(TAG, "获取已绑定通行证失败：" + response.errorStr());
			}
			// Attached whatever the outcome, so the list becomes usable even when the fetch
			// failed.
			mBindingList.setOnItemClickListener(PassportsActivity.this);
			mBindingList.setOnItemLongClickListener(PassportsActivity.this);
		}
	};


	/** 员工通行证解绑任务 */
	private class StaffUnbundlingTask extends
			AsyncTask<String, Void, UnbundlingRequest.UnbundlingResponse> {
		/**
		 * Username kept from doInBackground so onPostExecute can pass it along with the response.
		 */
		String passport;

		@Override
		protected UnbundlingRequest.UnbundlingResponse doInBackground(String... params) {
			passport = params[0];
			// params[0] is the username and params[1] the token serial; the second and fourth
			// request arguments are sent empty.
			return new UnbundlingRequest().request(params[0], "", params[1], "");
		}

		@Override
		protected void onPostExecute(UnbundlingRequest.UnbundlingResponse response) {
			SMSActivity.unBinding(PassportsActivity.this,response, passport);
		}
	}
	
	/**
	 * Sends the scanned-code login for the chosen passport while a network progress dialog is
	 * shown. On success that passport becomes the selected one, and the screen closes once the
	 * user confirms the notice.
	 */
	private class QRCodeLogin extends AsyncTask<String, Void, QRCodeRequest.QRCodeResponse>{

		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogFactory.networkDialog(PassportsActivity.this);
			mProgressDialog.show();
		}
		
		@Override
		protected QRCodeRequest.QRCodeResponse doInBackground(String... params) {
			
			String type = params[0];
			String qrCode = params[1];
			String number = params[2];
			String username = params[3];
			
			return new QRCodeRequest().request(type, qrCode, number, username);
		}
		
		@Override
		protected void onPostExecute(QRCodeRequest.QRCodeResponse response) {
			if (response != null && response.getState().equals(StateCode.SUCC.getCode())) {
				// itemId was set when the row was tapped, so the passport used for the login is
				// the one marked selected.
				App.daoManager.getPassportDao().changeSelected(itemId);
				mProgressDialog.dismiss();
				//通行证二维码扫描
				mAlertDialog = new AlertDialog.Builder(PassportsActivity.this)
						.setTitle(getResources().getString(R.string.app_tips))
						.setMessage(getResources().getString(R.string.passports_login_succ))
						.setIcon(R.drawable.ic_app)
						.setPositiveButton(getResources().getString(R.string.app_confirm), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//关闭当前Activity
								finish();
							}
						}).create();
						
				
				mAlertDialog.show();
			} else {
				// A refused login shows the server's reason; no answer shows the request failure.
				mProgressDialog.dismiss();
				mAlertDialog = DialogFactory.alertDialog(PassportsActivity.this, getString(R.string.app_tips),
						response == null ? getString(R.string.capture_request_fail) : response.getStateDesc());
				mAlertDialog.show();
			}
		}
		
	}

}
