/*
 * Checks the launch flow. With the test server reachable, the launch screen stores a twelve-digit
 * serial and opens the main screen only after three seconds. With no server, it hands over to the
 * activation screen instead. That screen's button shows a network error dialog, then succeeds once
 * the server address is restored. Time moves by idling Robolectric's main looper rather than by
 * waiting.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.torlevel.token.activity.ActivateActivity;
import com.torlevel.token.activity.LauncherActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.network.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Job 1: the launch screen activates the token, or hands over to ActivateActivity. */
public class ActivationTest extends LiveServerTest {

    @Test
    public void launchActivatesAndOpensMainAfterThreeSeconds() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        until(() -> App.daoManager.getTokenDao().load().getSn() != null);
        String sn = App.daoManager.getTokenDao().load().getSn();
        assertTrue(sn, sn.matches("\\d{12}"));

        // Idling 2500 ms and then 600 ms more brings the clock to 3100 ms. The two checks fall on
        // either side of the three-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull("nothing opens before 3 s", shadowOf(launcher).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        open(launcher, MainActivity.class);
        assertTrue(launcher.isFinishing());
        // The serial is the server's: a sync with it succeeds.
        assertEquals("1000", new com.torlevel.token.network.SyncTimeRequest().request(sn).getState());
    }

    @Test
    public void failedActivationOpensActivateScreenWhoseButtonRetries() {
        // Nothing listens on port 1 of localhost, so the connection is refused at once instead of
        // timing out.
        Request.server = "http://127.0.0.1:1/"; // nothing listens there
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The activation fails at once (connection refused); the timer then finds no serial.
        until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return shadowOf(launcher).peekNextStartedActivity() != null; });
        ActivateActivity activate = open(launcher, ActivateActivity.class);
        assertNull(App.daoManager.getTokenDao().load().getSn());

        AlertDialog failed = dialogAfter(() -> click(activate, R.id.btn_activate));
        assertEquals(activate.getString(R.string.activate_failed), title(failed));
        assertEquals("网络连接失败，请检查网络后重试", message(failed));
        // The button is usable again after the failure, and the retry below depends on that.
        assertTrue(activate.findViewById(R.id.btn_activate).isEnabled());

        // Pointing requests back at the live server lets the same button succeed on the second
        // press.
        Request.server = server.url();
        click(activate, R.id.btn_activate);
        Intent main = started(activate);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(App.daoManager.getTokenDao().load().getSn().matches("\\d{12}"));
        assertTrue(activate.isFinishing());
    }
}
