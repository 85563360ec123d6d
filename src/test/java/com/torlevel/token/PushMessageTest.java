/*
 * Tests push messages. LauncherActivity registers the device's ANDROID_ID with the server. A
 * PUSH_MESSAGE broadcast carrying JSON is saved as a message and shown as a notification, and the
 * notification opens the message. The other tests call NotificationHandler.process directly to
 * check the PNConfig settings (enable, sound, night mode) and the handling of bad input. Sound and
 * vibration are read from the channel of the latest notification, and the default time zone that
 * the night-mode test changes is restored after each test.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.torlevel.token.activity.LauncherActivity;
import com.torlevel.token.activity.MessageActivity;
import com.torlevel.token.model.Message;
import com.torlevel.token.model.PNConfig;
import com.torlevel.token.notification.NotificationHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Push messages: registration at start, the broadcast saved and notified as PNConfig says, and the
 * notification opening the message.
 */
public class PushMessageTest extends LiveServerTest {

    /**
     * Pushed payload with title, content and uri fields, used by the broadcast and by the settings
     * tests.
     */
    private static final String PUSHED = "{\"title\":\"系统维护\",\"content\":\"今晚维护\",\"uri\":\"\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured when the test object is built, so restoreZone can put back the zone that
     * nightModeKeepsQuietAtNightOnly changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void registersAtStartAndOpensPushedMessage() {
        // A fixed ANDROID_ID lets the test wait until the server lists that device among its push
        // clients.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        until(() -> server.pushClients().contains("device-1"));

        app.sendBroadcast(new Intent("com.torlevel.token.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", PUSHED));
        // Idles so the receiver runs and saves the message before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Message> messages = App.daoManager.getMessageDao().list(true);
        assertEquals(1, messages.size());
        assertEquals("系统维护", messages.get(0).getTitle());
        Notification notification = latest();
        assertAlerts(true, true);

        // The intent saved in the notification's PendingIntent builds MessageActivity, and opening
        // the message clears the unread count.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        assertEquals("今晚维护", ((TextView) message.findViewById(R.id.tx_message_content)).getText().toString());
        assertEquals(0, App.daoManager.getMessageDao().countUnread());
    }

    @Test
    public void followsPushSettings() {
        PNConfig config = new PNConfig();
        // Disabled pushes are still saved as messages, but no notification is posted.
        config.setEnable(false);
        App.daoManager.getPnConfigDao().save(config);
        new NotificationHandler(app).process(PUSHED);
        assertEquals(1, App.daoManager.getMessageDao().list(false).size());
        assertEquals(0, shadowOf(notifications).size());

        config.setEnable(true);
        // With sound off, the channel has no sound but still vibrates.
        config.setSound(false);
        App.daoManager.getPnConfigDao().save(config);
        new NotificationHandler(app).process(PUSHED);
        assertAlerts(false, true);
    }

    @Test
    public void nightModeKeepsQuietAtNightOnly() {
        PNConfig config = new PNConfig();
        config.setNightMode(true);
        App.daoManager.getPnConfigDao().save(config);

        // At 23:00 night mode silences both sound and vibration; at 12:00 both are on.
        TimeZone.setDefault(zoneWhereItIs(23));
        new NotificationHandler(app).process(PUSHED);
        assertAlerts(false, false);

        TimeZone.setDefault(zoneWhereItIs(12));
        new NotificationHandler(app).process(PUSHED);
        assertAlerts(true, true);
    }

    @Test
    public void ignoresMissingOrBrokenMessages() {
        // A null payload, text that is not JSON, and JSON without a title each leave nothing saved
        // and nothing notified.
        new NotificationHandler(app).process(null);
        new NotificationHandler(app).process("not json");
        new NotificationHandler(app).process("{\"content\":\"no title\"}");
        assertTrue(App.daoManager.getMessageDao().list(false).isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    private Notification latest() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertTrue(!all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** The latest notification's channel sounds and vibrates as expected. */
    private void assertAlerts(boolean sound, boolean vibrate) {
        // Alerts are read from the notification's channel, and a non-null channel sound counts as
        // sound on.
        NotificationChannel channel = notifications.getNotificationChannel(latest().getChannelId());
        assertEquals(sound, channel.getSound() != null);
        assertEquals(vibrate, channel.shouldVibrate());
    }

    /** A time zone where the hour now is the given one (the phone's clock can't be set here). */
    private static TimeZone zoneWhereItIs(int hour) {
        // Offset in whole hours, kept between -12 and +11. For example, at UTC hour 20 a target of
        // 23 gives floorMod(15, 24) - 12 = 3, so "GMT+03:00"; a target of 12 gives floorMod(4, 24)
        // - 12 = -8, so "GMT-08:00".
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }
}
