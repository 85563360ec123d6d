/*
 * Checks the screens that report to or ask the live test server. Covered are sync with its server
 * time, the settings tab's last-sync time, and the about screen's serial, version and update
 * offer. Also covered are the daily device upload, which needs the phone-state permission, and the
 * launch-lock record sent when that screen closes. Each test starts from an activated token, and
 * its serial is kept for the server's per-token lookups. Times on screen are matched to the
 * minute, and either of two minutes is accepted wherever the clock may tick over during the test.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentTabHost;

import com.torlevel.token.activity.AboutActivity;
import com.torlevel.token.activity.LaunchLockActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.SyncActivity;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import stub.TokenServer;

/** Jobs 15, 16 and 19, and the launch lock's server record: the screens that report to or ask the server. */
public class SettingsServerTest extends LiveServerTest {

    /**
     * Uses the default locale and zone to match the screens' time text to the minute.
     */
    private final SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private String sn;

    @Before
    public void activated() {
        sn = activate();
    }

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void syncShowsServerTimeAndSettingsShowsLastSync() {
        Token drifted = App.daoManager.getTokenDao().load();
        drifted.setTimeDifference(2 * HOUR); // the token runs two hours behind the server
        // The last sync is set three days back, so the settings value read later must come from
        // the new sync.
        drifted.setLatestSync(System.currentTimeMillis() - 72 * HOUR);
        App.daoManager.getTokenDao().save(drifted);

        long start = System.currentTimeMillis();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The screen shows server time minus the token's two-hour offset. The minute is taken both
        // before and after building the screen, in case it changes in between.
        assertTrue(List.of(minutes.format(new Date(start - 2 * HOUR)), minutes.format(new Date(System.currentTimeMillis() - 2 * HOUR)))
                .contains(text(sync, R.id.tx_sync)));

        long before = System.currentTimeMillis();
        click(sync, R.id.btn_sync);
        until(() -> sync.getString(R.string.sync_success).equals(text(sync, R.id.btn_sync)));
        long after = System.currentTimeMillis();
        assertTrue(List.of(minutes.format(new Date(before)), minutes.format(new Date(after))).contains(text(sync, R.id.tx_sync)));
        Token synced = App.daoManager.getTokenDao().load();
        // The server answers with the same clock, so the stored offset must be near zero; 60 000
        // ms allows for the request's time.
        assertTrue("difference " + synced.getTimeDifference(), Math.abs(synced.getTimeDifference()) < 60000);
        assertTrue(synced.getLatestSync() >= before);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(minutes.format(new Date(synced.getLatestSync())), text(main, R.id.tx_sync_latest));
    }

    @Test
    public void failedSyncShowsDialogAndAllowsRetry() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // This is set after setup, so only the sync click goes to port 1 on loopback. The dialog
        // must report the network failure, and the button must be usable again.
        Request.server = "http://127.0.0.1:1/";
        AlertDialog failed = dialogAfter(() -> click(sync, R.id.btn_sync));
        assertEquals("网络连接失败，请检查网络后重试", message(failed));
        assertTrue(sync.findViewById(R.id.btn_sync).isEnabled());
    }

    @Test
    public void aboutShowsSerialAndVersionAndOffersNewerVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(sn, text(about, R.id.tx_about_sn));
        // 1.0 is the app's own version, and the server's version data offers 1.1, so clicking the
        // row opens the update dialog.
        assertEquals("1.0", text(about, R.id.tx_about_version));

        AlertDialog update = dialogAfter(() -> click(about, R.id.rl_about_version));
        assertEquals(about.getString(R.string.about_discover) + " 1.1", title(update));
        assertEquals("新增扫码登录\n修复时间同步问题\n界面优化 & 性能提升", message(update));
        assertEquals(about.getString(R.string.about_keep), update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent download = started(about);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The server's data files write {base} for its own url, which it fills in as it reads
        // them.
        assertEquals(server.url() + "page/download", download.getDataString());
    }

    @Test
    public void aboutSaysLatestWhenServerHasNothingNewer() throws Exception {
        File data = Files.createTempDirectory("stubdata").toFile();
        // Copies every data file and turns version code 2 into 1, so the server's version matches
        // the app's.
        for (File f : new File("stubs/data").listFiles(File::isFile)) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, f.getName()).toPath(),
                    json.replace("\"versionCode\": 2", "\"versionCode\": 1").getBytes(StandardCharsets.UTF_8));
        }
        // The server reads stub.data when it is constructed. The property is set just for this
        // start and cleared at once, so later servers use the default directory.
        System.setProperty("stub.data", data.getPath());
        TokenServer same = TokenServer.start(0);
        System.clearProperty("stub.data");
        try {
            Request.server = same.url();
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            AlertDialog latest = dialogAfter(() -> click(about, R.id.rl_about_version));
            assertEquals(about.getString(R.string.about_latest_already), message(latest));
        } finally {
            same.stop();
        }
    }

    @Test
    public void deviceInfoIsRecordedWithPermissionAtMostOnceADay() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing should be recorded here, so a fixed wait takes the place of a condition.
        pause(500);
        assertEquals("not without READ_PHONE_STATE", 0, server.deviceRecords(sn));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Also waits for the local upload time, which later launches check so they skip a second
        // upload within a day.
        until(() -> server.deviceRecords(sn) == 1 && App.daoManager.getRecoderDao().load().getLastUploadDeviceTime() > 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        pause(500);
        assertEquals("not twice a day", 1, server.deviceRecords(sn));

        AppRecoder recoder = App.daoManager.getRecoderDao().load();
        // 25 hours ago is past the 24-hour interval, so the next launch uploads again.
        recoder.setLastUploadDeviceTime(System.currentTimeMillis() - 25 * HOUR);
        App.daoManager.getRecoderDao().save(recoder);
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> server.deviceRecords(sn) == 2);
    }

    @Test
    public void launchLockSettingIsRecordedWhenTheScreenCloses() {
        LaunchLock made = new LaunchLock(); // a digital password was made earlier; the lock is off
        made.setDigitalPassword("2468");
        App.daoManager.getLaunchLockDao().save(made);

        ActivityController<LaunchLockActivity> screen = Robolectric.buildActivity(LaunchLockActivity.class).setup();
        ((View) screen.get().findViewById(R.id.img_launch_lock_digital).getParent()).performClick(); // choose digital
        assertTrue(App.daoManager.getLaunchLockDao().load().isDigitalLocked());
        // The record is sent only once the screen is destroyed. "2:2468" is type 2 with the saved
        // digital password, as the server stores "type:pwd".
        screen.pause().stop().destroy();
        until(() -> "2:2468".equals(server.lockRecord(sn)));

        screen = Robolectric.buildActivity(LaunchLockActivity.class).setup();
        click(screen.get(), R.id.tg_launcher_lock); // switch it off
        screen.pause().stop().destroy();
        // Once the lock is switched off, the record's type becomes 0.
        until(() -> server.lockRecord(sn).startsWith("0:"));
    }

    /**
     * Waits at least millis by polling until the clock passes the end time.
     */
    private static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }
}
