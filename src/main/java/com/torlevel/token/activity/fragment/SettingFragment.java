/*
 * Builds the settings screen: five rows open their own activities, and onStart refreshes the
 * status labels from the DAOs. The root view is cached in a field and built only on the first
 * onCreateView. Later calls detach it from its old parent and return it, so the game-ad task runs
 * once per fragment instance. The task and GameAdapter share adGameItems: the task empties or
 * replaces the list, then sets the same adapter again so the grid redraws from it.
 */
package com.torlevel.token.activity.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlevel.token.App;
import com.torlevel.token.R;
import com.torlevel.token.activity.AboutActivity;
import com.torlevel.token.activity.LaunchLockActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.PushActivity;
import com.torlevel.token.activity.SyncActivity;
import com.torlevel.token.model.AdItem;
import com.torlevel.token.network.AdGameListRequest;
import com.torlevel.token.util.NetworkCheckUtil;
import com.torlevel.token.util.imageUtil.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SettingFragment";
    private AlertDialog mAlertDialog;

    //设置下菜单选项
    private RelativeLayout mPassportRelative, mLauncherLockRelative, mPushRelative, mSyncRelative, mAboutRelative;
    //设置下菜单选项中的文字描述的显示
    private TextView mPassportCountText, mLaunchLockText, mPushText, mSyncLatestText;

    //广告相关
    private List<AdItem> adGameItems;
    /**
     * A single adapter instance that reads adGameItems directly; setting it again on the grid
     * makes the grid redraw from the current list.
     */
    private GameAdapter mGameAdapter;
    private GridView appGridView;

    /**
     * Formats the last sync time to the minute, using the device's default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Cached across view recreation so the layout and ad task are set up only once.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
            TextView title = (TextView) rootView.findViewById(R.id.tx_title);
            title.setText(getString(R.string.setting_title));

            ImageButton btn_title_back = (ImageButton) rootView.findViewById(R.id.btn_title_back);
            btn_title_back.setVisibility(View.GONE);

            // Created before the task starts because onPreExecute attaches it to the grid right
            // away.
            mGameAdapter = new GameAdapter();

            mPassportRelative = (RelativeLayout) rootView.findViewById(R.id.rl_passport);
            mPassportRelative.setOnClickListener(this);
            mLauncherLockRelative = (RelativeLayout) rootView.findViewById(R.id.rl_launch_lock);
            mLauncherLockRelative.setOnClickListener(this);
            mPushRelative = (RelativeLayout) rootView.findViewById(R.id.rl_push);
            mPushRelative.setOnClickListener(this);
            mSyncRelative = (RelativeLayout) rootView.findViewById(R.id.rl_sync);
            mSyncRelative.setOnClickListener(this);
            mAboutRelative = (RelativeLayout) rootView.findViewById(R.id.rl_about);
            mAboutRelative.setOnClickListener(this);

            mPassportCountText = (TextView) rootView.findViewById(R.id.tx_passport_count);
            mLaunchLockText = (TextView) rootView.findViewById(R.id.tx_lock_enable);
            mPushText = (TextView) rootView.findViewById(R.id.tx_push);
            mSyncLatestText = (TextView) rootView.findViewById(R.id.tx_sync_latest);
            appGridView = (GridView) rootView.findViewById(R.id.app_recommend);

            appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Uri url = Uri.parse(adGameItems.get(position).getUrl());
                    if (url.toString().substring(0, 5).equals("http:") || url.toString().substring(0, 5).equals("https")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(intent);
                    } else {
                        mAlertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.app_tips))
                                .setIcon(R.drawable.ic_app)
                                .setMessage(getString(R.string.setting_uri))
                                .setPositiveButton(getString(R.string.app_confirm), null).show();
                    }
                }
            });

            //执行游戏推荐AsyncTask
            new adGameViewTask().execute((Void) null);
        }
        //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached view still attached to its old container is removed from it; otherwise
        // returning it would fail because it already has a parent.
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        int passportsSize = App.daoManager.getPassportDao().list().size();
        // With zero passports a fixed "none" string is shown; otherwise the count is formatted
        // into the count string, e.g. 3 gives that string with 3 filled in.
        String passportText = passportsSize == 0 ? getString(R.string.setting_passport_none)
                : String.format(getString(R.string.setting_passport_count), passportsSize);
        //显示当前存在通讯证数量
        mPassportCountText.setText(passportText);

        //判断如果动态锁是开启的，显示“开启”，否则显示“关闭”
        boolean enable = App.daoManager.getLaunchLockDao().load().isLocked();
        // Runs in onStart, so the label reflects changes made in LaunchLockActivity when the user
        // comes back.
        mLaunchLockText.setText(enable ? getString(R.string.setting_enable) : getString(R.string.setting_disable));

        //推送同理
        boolean pushEnable = App.daoManager.getPnConfigDao().load().isEnable();
        mPushText.setText(pushEnable ? getString(R.string.setting_enable) : getString(R.string.setting_disable));

        //获取更新时间
        long lastSyncTime = App.daoManager.getTokenDao().load().getLatestSync();
        // The stored sync time is used as epoch milliseconds; a value of 0 formats as the epoch
        // instant in the device time zone.
        mSyncLatestText.setText(sdf.format(new Date(lastSyncTime)));
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.rl_passport) {
            // The "dynamic" flag tells PassportsActivity it was opened from settings, as opposed
            // to the "protect" flag sent by the protection screen.
            startActivity(new Intent(getActivity(), PassportsActivity.class).putExtra("flag","dynamic"));
        } else if (vid == R.id.rl_launch_lock) {
            startActivity(new Intent(getActivity(), LaunchLockActivity.class));
        } else if (vid == R.id.rl_push) {
            startActivity(new Intent(getActivity(), PushActivity.class));
        } else if (vid == R.id.rl_sync) {
            startActivity(new Intent(getActivity(), SyncActivity.class));
        } else if (vid == R.id.rl_about) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
        }
    }

    //异步处理所展示的区域（GridView）
    class adGameViewTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. It resets the list to empty so the
            // adapter first shows its two loading placeholders.
            adGameItems = new ArrayList<AdItem>();
            appGridView.setAdapter(mGameAdapter);    //显示空的adapter
        }

        //耗时任务
        @Override
        protected String doInBackground(Void... params) {
            // Online, both branches return the raw server response. Offline, the sentinel tells
            // onPostExecute whether a cache exists: "1" when the cached ad version is 0, and "2"
            // otherwise.
            String result = "";
            if (App.daoManager.getAdDao().adGameVer() == 0) {    //未缓存游戏配置信息
                result = NetworkCheckUtil.checkNetworkState(getActivity()) ? new AdGameListRequest().request() : "1";
            } else {    //已缓存游戏配置信息
                result = NetworkCheckUtil.checkNetworkState(getActivity()) ? new AdGameListRequest().request() : "2";
            }
            return result;
        }

        //返回结果
        @Override
        protected void onPostExecute(String result) {
            // Any other string is parsed as JSON. The list is rebuilt and the raw response is
            // cached together with its version only when "ver" is newer than the cached version.
            // Otherwise the cached list is used. On a JSONException the error is printed, nothing
            // is cached and the cached list is shown.
            if (result != null && !result.equals("1") && !result.equals("2")) {  //网络正常
                // A mid-loop JSONException jumps to the catch, which swaps any partly filled list
                // for the cached one.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // For example, with cached version 3, a response with "ver" 4 rebuilds the
                    // list and caches it, while "ver" 3 loads the cached list instead.
                    int version = jsonObject.getInt("ver");
                    if (version > App.daoManager.getAdDao().adGameVer()) {   //更新数据
                        JSONArray items = jsonObject.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject object = items.getJSONObject(i);
                            AdItem item = new AdItem();
                            item.setName(object.getString("name"));
                            item.setImg(object.getString("img"));
                            item.setUrl(object.getString("url"));
                            // Items are appended to the empty list created in onPreExecute, so the
                            // grid never holds duplicates from a previous run.
                            adGameItems.add(item);
                        }
                        // The whole raw response is stored with its version, so a later loadAdGame
                        // can rebuild the list offline.
                        App.daoManager.getAdDao().saveAdGame(version, result);   //插入缓存
                        appGridView.setAdapter(mGameAdapter);
                    } else {
                        adGameItems = App.daoManager.getAdDao().loadAdGame();
                        appGridView.setAdapter(mGameAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adGameItems = App.daoManager.getAdDao().loadAdGame();
                    appGridView.setAdapter(mGameAdapter);
                }
            } else if (result != null && result.equals("1")) {   //网络不正常且未建立缓存
                // With no network and no cache, the list stays empty and the grid keeps showing
                // the two placeholders.
                appGridView.setAdapter(mGameAdapter);
            } else if (result != null && result.equals("2")) {   //网络不正常但已建立缓存
                adGameItems = App.daoManager.getAdDao().loadAdGame();
                appGridView.setAdapter(mGameAdapter);
            }
        }
    }

    /**
     * Serves the game grid from adGameItems. With an empty list it reports two placeholder cells
     * showing a default image and a loading text.
     */
    private class GameAdapter extends BaseAdapter {
        ImageDownloader imageDownload;

        @Override
        public int getCount() {
            if (adGameItems.size() > 0) {
                return adGameItems.size();
            } else {
                // The two placeholders stand in for real items until the task fills the list.
                return 2;
            }
        }

        @Override
        public Object getItem(int position) {
            // This reads the list directly, so it is only meaningful when the list has items.
            return adGameItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new downloader is created on every getView call, and the field keeps only the
            // latest one.
            imageDownload = new ImageDownloader(getActivity());

            // A fresh row is inflated on every call, and the recycled convertView is not reused.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_games, null);

            ImageView gameImage = (ImageView) convertView.findViewById(R.id.view_au);
            TextView gameName = (TextView) convertView.findViewById(R.id.name_au);

            // The same empty-list test as getCount, so real rows and placeholders always agree
            // with the reported count.
            if (adGameItems.size() > 0) {
                imageDownload.download(adGameItems.get(position).getImg(), gameImage);
                gameName.setText(adGameItems.get(position).getName());
            } else {
                gameImage.setBackgroundResource(R.drawable.app_recommend);
                gameName.setText(R.string.setting_loading);
                // A clickable placeholder handles its own touches, so the grid's item listener
                // does not fire for it while the list is empty.
                convertView.setClickable(true);
            }
            return convertView;
        }
    }

}
