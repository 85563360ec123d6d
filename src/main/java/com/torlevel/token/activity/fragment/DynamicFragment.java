/*
 * Shows the current six-digit one-time password for the stored token, a 30-second countdown bar, a
 * voice readout of the digits, the selected passport with its VIP label, and a rotating ad banner.
 * onStart loads the selected passport and regenerates the password. It then starts two timers: a
 * 100 ms progress runnable on the main-thread handler and a 5-second scroll task on an executor.
 * onPause and onStop stop them again. Ads arrive through ImageViewTask, which fetches them from
 * the network or falls back to stored ads before setting MyAdapter on the pager. Digit playback
 * chains one MediaPlayer clip per digit through playIndex, and autoPause, kept in the saved
 * bundle, lets playback cut off by a call or screen-off resume in onStart.
 */
package com.torlevel.token.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.CaptureActivity;
import com.torlevel.token.activity.MessagesActivity;
import com.torlevel.token.activity.NotificationActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.enums.VipLevel;
import com.torlevel.token.helper.OTOP;
import com.torlevel.token.model.AdItem;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.AdListRequest;
import com.torlevel.token.util.NetworkCheckUtil;
import com.torlevel.token.util.StringUtil;
import com.torlevel.token.util.imageUtil.ImageDownloader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFragment extends Fragment implements OnClickListener {
	private static final String TAG = "DynamicFragment";
	private static final String AUTOPAUSE_KEY = "autopause_key";
	private final int PROGRESS_MAX = 30000; // 进度条最大进度：30秒，以毫秒为单位
	private Resources res; // 资源文件读取
	private ImageButton mMessagesButton; // 消息按钮
	private ImageButton mVoiceButton; // 播放语音按钮
	private TextView mPassportText; // 身份文本
	private View rootView;
	private Drawable[] numberPics; // 数字图片
	private int[] numberVoices; // 播放动态密码语音
	/**
	 * Allocated with six slots in onCreate and refilled by refreshPassword; play copies it for
	 * each clip.
	 */
	private int[] passwordNumbers; // 动态密码数字
	private int[] playList; // 需要播放的数字语音
	/**
	 * -1 means no readout is running; otherwise it is the position (0 to 5) of the digit being
	 * spoken.
	 */
	private int playIndex = -1; // 播放语音时，语音的索引值
	private ProgressBar mPasswordProgress; // 30秒倒计时
	private Handler handler;
	private MediaPlayer mediaPlayer; // 播放器
	private String number; // 动态密码数字
	/**
	 * Written by ScrollTask on the executor thread and by the page listener on the main thread;
	 * the handler applies it to the pager.
	 */
	private int currentItem = 0; // 当前页面
	private Passport selectedPassport; // 选中的身份
	private boolean autoPause = false; // 暂停后是否自动继续播放语音
	private LinearLayout view_linear;                                                 //滚动广告布局
	private ViewPager viewPager;                                                      //滚动广告布局
	private TextView tv_numbers;                                                      //动态密码数字
	private ImageView view_ic_add_pass;
	private ImageButton btn_pass;
	private ImageButton btn_erweima;
	private ImageButton btn_onekey;
	private TextView dynamic_vip;
	private ImageView img_vip;
	private ImageDownloader imageDownloader;
	/**
	 * Indicator views in use for the current ad set, indexed by page position in onPageSelected.
	 */
	private List<View> dots;
	/**
	 * Six fixed indicator views; its length caps how many ad pages the adapter shows.
	 */
	private View dot[];
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> imageViews;
	private List<AdItem> adItems;
	private TelephonyManager mTelephonyManager; // 电话管理器
	private PowerManager mPowerManager; // 电源管理器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		res = this.getResources();
		// 初始化数字图片
		TypedArray numberPicArray = res.obtainTypedArray(R.array.number_img);
		// One drawable per entry of R.array.number_img, read before the typed array is recycled.
		numberPics = new Drawable[numberPicArray.length()];
		for (int i = 0; i < numberPicArray.length(); i++) {
			numberPics[i] = numberPicArray.getDrawable(i);
		}
		numberPicArray.recycle();

		// 初始化动态密码语音
		TypedArray numberVoiceArray = res.obtainTypedArray(R.array.number_voice);
		numberVoices = new int[numberVoiceArray.length()];
		for (int i = 0; i < numberVoiceArray.length(); i++) {
			// Entries that are not resources come back as id 0.
			numberVoices[i] = numberVoiceArray.getResourceId(i, 0);
		}
		numberVoiceArray.recycle();

		passwordNumbers = new int[6];
		dots = new ArrayList<View>();

		// Replaced in onStart by a handler that moves the pager; progressRunner is posted on that
		// later instance.
		handler = new Handler();
		mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		mPowerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// play() releases this player and creates a new one for each digit clip.
		mediaPlayer = new MediaPlayer();
		if (savedInstanceState != null) {
			// Restores the flag so onStart can resume a readout after the fragment is recreated.
			autoPause = savedInstanceState.getBoolean(AUTOPAUSE_KEY);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// The inflated view is cached, so later calls reuse it and bind views and listeners only
		// once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_dynamic, container, false);
			mMessagesButton = (ImageButton) rootView.findViewById(R.id.btn_message);
			btn_pass = (ImageButton) rootView.findViewById(R.id.btn_pass);
			btn_erweima = (ImageButton) rootView.findViewById(R.id.btn_erweima);
			view_ic_add_pass = (ImageView) rootView.findViewById(R.id.ic_add_pass);
			btn_onekey = (ImageButton) rootView.findViewById(R.id.btn_onekey);
			dynamic_vip = (TextView) rootView.findViewById(R.id.dynamic_vip);
			img_vip = (ImageView) rootView.findViewById(R.id.img_vip);
			mMessagesButton.setOnClickListener(this);
			btn_pass.setOnClickListener(this);
			btn_erweima.setOnClickListener(this);
			view_ic_add_pass.setOnClickListener(this);
			btn_onekey.setOnClickListener(this);
			mPassportText = (TextView) rootView.findViewById(R.id.tx_passport);

			mVoiceButton = (ImageButton) rootView.findViewById(R.id.btn_voice);
			mPasswordProgress = (ProgressBar) rootView.findViewById(R.id.pb_password);
			view_linear = (LinearLayout) rootView.findViewById(R.id.view_linear);

			tv_numbers = (TextView) rootView.findViewById(R.id.tv_numbers);
			imageViews = new ArrayList<ImageView>();
			dot = new View[]{rootView.findViewById(R.id.v_dot0),
					rootView.findViewById(R.id.v_dot1),
					rootView.findViewById(R.id.v_dot2),
					rootView.findViewById(R.id.v_dot3),
					rootView.findViewById(R.id.v_dot4),
					rootView.findViewById(R.id.v_dot5)};
			// Starts the ad fetch; the pager gets its adapter only when the task finishes.
			new ImageViewTask().execute((Void) null);
			viewPager = (ViewPager) rootView.findViewById(R.id.vp);
			viewPager.setOnPageChangeListener(new MyPageChangeListener());      //监听自动播放广告状态
			mVoiceButton.setOnClickListener(this);
			mPasswordProgress.setMax(PROGRESS_MAX);
			// A readout still running when the view is rebuilt keeps the voice button disabled.
			if (playIndex != -1) {
				mVoiceButton.setEnabled(false);
			}
		}
		// A View can have only one parent, so the cached view is detached from its old container
		// before it is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Any message on this handler moves the pager to currentItem; ScrollTask sends the message
		// from its own thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				viewPager.setCurrentItem(currentItem);
			}
		};
		// A fresh executor is made on each start because onStop shuts the previous one down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		/**
		 * 每隔五秒切换图片
		 */
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 5, TimeUnit.SECONDS);

		selectedPassport = App.daoManager.getPassportDao().findSelected();
		if (selectedPassport != null) {
			// The username is masked with StringUtil.addAsterisk before it is shown.
			String plainText = StringUtil.addAsterisk(selectedPassport.getUsername());
			// The drawable set here doubles as state: onClick compares it with ic_add_pass to
			// decide whether a tap opens the passport list.
			view_ic_add_pass.setImageDrawable(getResources().getDrawable(R.drawable.avator_defult));
			mPassportText.setVisibility(View.VISIBLE);
			updateView(selectedPassport.getVipLevel());
			mPassportText.setText(plainText);
		} else {
			mPassportText.setVisibility(View.GONE);
			view_ic_add_pass.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_pass));
			dynamic_vip.setVisibility(View.GONE);
			img_vip.setVisibility(View.GONE);
		}
		// 刷新动态密码
		refreshPassword();
		// 每100毫秒运行一次进度条
		handler.postDelayed(progressRunner, 100);
		// 继续播放动态密码
		if (autoPause) {
			play();
		}
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Stops the 100 ms ticks; onStart posts them again.
		handler.removeCallbacks(progressRunner);
		// autoPause is checked before mediaPlayerStop runs, because stopping clears isPlaying. A
		// normal leave with no call and the screen on always clears the flag.
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && mPowerManager.isScreenOn()) {
			autoPause = false;
		} else {
			if (mediaPlayer.isPlaying()) {
				autoPause = true;
			}
		}
		mediaPlayerStop();
	}

	/**
	 * 通过Bundle保存AutoPause状态
	 */
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		outState.putBoolean(AUTOPAUSE_KEY, autoPause);
		super.onSaveInstanceState(outState);
	}

	public void onStop() {
		super.onStop();
		// Stops the ad rotation; onStart schedules a new task.
		scheduledExecutorService.shutdown();
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Releases whichever player play() created last.
		mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * 刷新动态密码
	 */
	private void refreshPassword() {
		// Assumes a token row exists.
		Token t = App.daoManager.getTokenDao().load();
		String sn = t.getSn();
		String pin = t.getPin();
		// The seed is the serial followed by the PIN when the PIN is not blank, e.g. serial "A1"
		// with PIN "77" gives "A177", and a blank PIN gives "A1".
		number = OTOP.generate(sn + (StringUtil.isBlankStr(pin) ? "" : pin), t.getServerTime());
		int i = 0;
		// Splits the first six characters into digits, so the generated string must start with at
		// least six numeric characters.
		while (i < passwordNumbers.length) {
			passwordNumbers[i] = Integer.parseInt(number.substring(i, i + 1));
			i++;
		}
		tv_numbers.setText(String.format(getResources().getString(R.string.dynamic_nums), passwordNumbers[0], passwordNumbers[1],
				passwordNumbers[2], passwordNumbers[3], passwordNumbers[4], passwordNumbers[5]));

		// 调整进度条运行进度
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t.getServerTime());
		int seconds = c.get(Calendar.SECOND);
		int millis = c.get(Calendar.MILLISECOND);
		// Aligns the bar with the 30-second window, e.g. a server time of 12:00:47.250 gives 47 %
		// 30 = 17, so progress 17250, and about 12.75 s remain before the next refresh.
		seconds %= 30;
		mPasswordProgress.setProgress(seconds * 1000 + millis);
		Log.d(TAG, "刷新动态密码");

	}

	/**
	 * 播放语音
	 */
	private void play() {
		// The button stays disabled until the last clip completes or mediaPlayerStop runs.
		mVoiceButton.setEnabled(false);
		playList = passwordNumbers.clone();
		// Calls from the completion listener arrive with playIndex already advanced; only an idle
		// start begins at the first digit.
		if (playIndex == -1) {
			playIndex = 0;
		}
		// The digit value indexes numberVoices, so entry k of R.array.number_voice must be the
		// clip for digit k. The previous clip's player is released first.
		mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(getActivity(), numberVoices[playList[playIndex]]);
		mediaPlayer.start();
		// The listener is set on the player just created, so each clip hands off to the next:
		// after the sixth (playIndex reaches 6) the button is re-enabled and the index reset,
		// otherwise play() runs for the next digit.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				playIndex++;
				if (playIndex == playList.length) {
					mVoiceButton.setEnabled(true);
					playIndex = -1;
				} else {
					play();
				}
			}
		});
	}

	/**
	 * 停止播放语音
	 */
	private void mediaPlayerStop() {
		// Acts only while a clip is actually playing; reset returns the player to its idle state.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mVoiceButton.setEnabled(true);
			playIndex = -1;
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.ic_add_pass) {
			// Compares constant states, so only the add-pass icon, shown when no passport is
			// selected, opens the list; a tap on the avatar does nothing.
			Drawable.ConstantState state1 = view_ic_add_pass.getDrawable().getConstantState();
			Drawable.ConstantState state2 = getResources().getDrawable(R.drawable.ic_add_pass).getConstantState();
			if (state1.equals(state2)) {
				intentPassportsList();
			}
		} else if (vid == R.id.btn_voice) {
			play();
		} else if (vid == R.id.btn_message) {
			startActivity(new Intent(getActivity(), MessagesActivity.class));
		} else if (vid == R.id.btn_erweima) {
			Bundle bundle = new Bundle();
			// Hands the current password string to the capture screen; FLAG_ACTIVITY_NO_HISTORY
			// keeps that screen off the back stack once the user leaves it.
			bundle.putString("number", number);
			startActivity(new Intent(getActivity(), CaptureActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
					.putExtras(bundle));
		} else if (vid == R.id.btn_pass) {
			intentPassportsList();
		} else if (vid == R.id.btn_onekey) {
			startActivity(new Intent(getActivity(), NotificationActivity.class));
		}
	}

	private void intentPassportsList() {
		// The "dynamic" flag tells PassportsActivity where it was opened from.
		startActivity(new Intent(getActivity(), PassportsActivity.class).putExtra("flag", "dynamic"));
	}

	// 进度条
	private Runnable progressRunner = new Runnable() {

		@Override
		public void run() {
			// ProgressBar clamps progress at its max, so a start that is not a multiple of 100
			// still lands exactly on 30000, e.g. 29945 + 100 becomes 30000.
			mPasswordProgress.incrementProgressBy(100);
			if (mPasswordProgress.getProgress() == PROGRESS_MAX) {
				refreshPassword();
				// Stops any readout of the digits that were just replaced.
				mediaPlayerStop();
			}
			// Reschedules itself every 100 ms until onPause removes it.
			handler.postDelayed(this, 100);
		}
	};

	private void updateView(String viplev) {
		// viplev must not be null; any code not listed shows the plain label with the VIP icon
		// hidden.
		if (viplev.equals(VipLevel.NORMAL.getCode())) {
			dynamic_vip.setText(getResources().getString(R.string.passports_normal_vip));
			dynamic_vip.setVisibility(View.VISIBLE);
			img_vip.setVisibility(View.VISIBLE);
		} else if (viplev.equals(VipLevel.GOLD_VIP.getCode())) {
			dynamic_vip.setText(getResources().getString(R.string.passports_gold_vip));
			dynamic_vip.setVisibility(View.VISIBLE);
			img_vip.setVisibility(View.VISIBLE);
		} else if (viplev.equals(VipLevel.BLACK_CARD.getCode())) {
			dynamic_vip.setText(getResources().getString(R.string.passports_blackcard_vip));
			dynamic_vip.setVisibility(View.VISIBLE);
			img_vip.setVisibility(View.VISIBLE);
		} else if (viplev.equals(VipLevel.HONORABLE.getCode())) {
			dynamic_vip.setText(getResources().getString(R.string.passports_honorable_vip));
			dynamic_vip.setVisibility(View.VISIBLE);
			img_vip.setVisibility(View.VISIBLE);
		} else {
			dynamic_vip.setText(getResources().getString(R.string.passports_normal));
			dynamic_vip.setVisibility(View.VISIBLE);
			img_vip.setVisibility(View.GONE);
		}

	}

	/**
	 * 滚动图片任务
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			// Runs on the executor thread, so it only picks the next index and posts a message;
			// the pager itself is changed on the main thread.
			synchronized (viewPager) {
				// Until the ads have pages there is nothing to move to; the next run tries again.
				if (imageViews.isEmpty()) {
					return;
				}
				// Wraps around, e.g. with 3 pages the sequence is 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// 通过Handler切换图片
				handler.obtainMessage().sendToTarget();
			}
		}

	}

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		/**
		 * The dot currently highlighted, so it can be reset when another page is selected.
		 */
		private int oldPosition = 0;

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the timer in step with manual swipes, so rotation continues from the page the
			// user chose.
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
	}

	/**
	 * 填充ViewPager的数据适配器
	 *
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Capped at the six indicator dots, e.g. 8 ads give 6 pages; with no ads a single
			// default page is shown.
			return adItems.size() > 0 ? Math.min(adItems.size(), dot.length) : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each call rebuilds every page view and the dot list and starts all image downloads
			// again, then adds only the page for this position.
			imageDownloader = new ImageDownloader(getActivity());
			imageViews.clear();
			dots.clear();
			if (adItems.size() > 0) {
				int count = Math.min(adItems.size(), dot.length);
				for (int i = 0; i < count; i++) {
					ImageView imageView = new ImageView(getActivity());
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageViews.add(imageView);
					View dotItem = dot[i];
					dotItem.setVisibility(View.VISIBLE);
					dots.add(dotItem);
					imageDownloader.download(adItems.get(i).getImg(), imageViews.get(i));
				}
				((ViewPager) container).addView(imageViews.get(position));
				imageViews.get(position).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the ad's url for this page with ACTION_VIEW.
						Uri uri = Uri.parse(adItems.get(position).getUrl());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				});
			} else {
				// Default page using the bundled ad drawable, with one dot.
				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundResource(R.drawable.ad);
				imageViews.add(imageView);
				View dotItem = dot[0];
				dotItem.setVisibility(View.VISIBLE);
				dots.add(dotItem);
				((ViewPager) container).addView(imageView);
			}
			// Returns the view that was added, which isViewFromObject matches by identity.
			return imageViews.get(position);
		}
	}

	/**
	 * 异步获取广告
	 */
	class ImageViewTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// "1" and "2" are offline markers: "1" when no ad version is stored (0), "2" when
			// stored ads exist. Online, both branches return the request result.
			if (App.daoManager.getAdDao().adVer() == 0) {
				return NetworkCheckUtil.checkNetworkState(getActivity()) ? new AdListRequest().request() : "1";
			} else {
				return NetworkCheckUtil.checkNetworkState(getActivity()) ? new AdListRequest().request() : "2";
			}
		}

		@Override
		protected void onPostExecute(String s) {
			// A new list for each result; a null result matches no branch, so no adapter is set.
			adItems = new ArrayList<AdItem>();
			// On JSONException the stored ads are shown, or the default page when there are none.
			if (s != null && !s.equals("1") && !s.equals("2")) {
				try {
					JSONObject json_data = new JSONObject(s);
					// Only a version newer than the stored one replaces the stored ads; the raw
					// JSON is saved with its version.
					int ver = json_data.getInt("ver");                                        //获取版本号，判断是否要更新数据库
					if (ver > App.daoManager.getAdDao().adVer()) {
						JSONArray array = json_data.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							AdItem adItem = new AdItem();
							adItem.setName(object.getString("name"));
							adItem.setImg(object.getString("img"));
							adItem.setUrl(object.getString("url"));
							adItems.add(adItem);
						}
						App.daoManager.getAdDao().saveAd(ver, s);
						viewPager.setAdapter(new MyAdapter());
					} else {
						// Same or older version: the stored ads are shown instead.
						adItems = App.daoManager.getAdDao().loadAd();
						viewPager.setAdapter(new MyAdapter());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					adItems = App.daoManager.getAdDao().loadAd();
					viewPager.setAdapter(new MyAdapter());
				}
			} else if (s != null && s.equals("1")) {
				// Offline with nothing stored: the empty list makes the adapter show the default
				// page.
				viewPager.setAdapter(new MyAdapter());
			} else if(s !=null && s.equals("2")) {
				// Offline with stored ads: those are shown.
				adItems = App.daoManager.getAdDao().loadAd();
				viewPager.setAdapter(new MyAdapter());
			}
		}
	}
}
