/*
 * Drives MainActivity and the screens it opens: the code on the password tab and its progress bar,
 * the spoken digits, push settings, the one-key message view and the double back press. Each test
 * starts from a saved Token with a fixed serial, a PIN and a 35 s time difference, and the phone
 * clock set 40 s past WINDOW. Time then moves only through the main looper (idle), so codes,
 * delays and the back-press window can be checked at exact moments. Expected codes come from
 * OTOP.generate on the serial plus the PIN and a server time, and shown() formats them the way the
 * screen does.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTabHost;

import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.NotificationActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.PushActivity;
import com.torlevel.token.helper.OTOP;
import com.torlevel.token.model.Message;
import com.torlevel.token.model.PNConfig;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Jobs 2, 3, 14, 20 and 21: the main screen as the user drives it. The app's own packages are
 * instrumented so that their System.currentTimeMillis() is Robolectric's clock: the phone's clock
 * then moves with the main looper (idleFor), as it does on a phone.
 */
@Config(instrumentedPackages = {"com.torlevel.token.model", "com.torlevel.token.activity"})
public class MainScreenTest extends AppTest {

    /** 2025-03-01 10:00:00 UTC: the start of a 30 s window in every whole-minute time zone. */
    private static final long WINDOW = 1_740_823_200_000L;
    // The serial and PIN, concatenated, form the input to OTOP.generate for every expected code
    // here.
    private static final String SN = "530005616615";
    private static final String PIN = "8421";

    // Request.server as it was before the test, put back in restore.
    private String server;

    @Before
    public void phone() {
        // Saved before the overwrite on the next line; restore depends on this order.
        server = Request.server;
        Request.server = "http://127.0.0.1:9/"; // no server: ads and games stay offline
        // Phone clock 40 s into the minute; the server is 35 s behind, at second 5 of a window.
        SystemClock.setCurrentTimeMillis(WINDOW + 40_000);
        // The user allows the phone-state request that MainActivity makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A stored difference of 35 000 ms is what puts the server at WINDOW + 5 000 while the
        // phone reads WINDOW + 40 000.
        Token token = new Token();
        token.setSn(SN);
        token.setPin(PIN);
        token.setTimeDifference(35_000);
        App.daoManager.getTokenDao().save(token);
    }

    @After
    public void restore() {
        Request.server = server;
    }

    // Turns a six-digit code into what the numbers view displays. Each character minus '0' becomes
    // an Integer argument for the dynamic_nums format, so "012345" passes 0, 1, 2, 3, 4, 5. The
    // code needs at least six characters, or charAt throws.
    private static String shown(String code) {
        Object[] digits = new Object[6];
        for (int i = 0; i < 6; i++) {
            digits[i] = code.charAt(i) - '0';
        }
        return String.format(RuntimeEnvironment.getApplication().getString(R.string.dynamic_nums), digits);
    }

    // Moves the main looper, and with it the instrumented clock, forward by the given time.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void passwordTabShowsTheCodeOfEachWindowAndTheSelectedPassport() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView numbers = main.findViewById(R.id.tv_numbers);
        ProgressBar bar = main.findViewById(R.id.pb_password);

        // Setup runs at server time WINDOW + 5 s, so the first code belongs to the window that
        // starts at WINDOW.
        String first = OTOP.generate(SN + PIN, WINDOW + 5_000);
        assertEquals(shown(first), numbers.getText().toString());
        // The bar's maximum is one 30 s window in milliseconds.
        assertEquals(30_000, bar.getMax());
        // The bar stands where the server time is in its window (setup lets a few ms pass).
        assertTrue(bar.getProgress() >= 5_000 && bar.getProgress() < 5_200);

        idle(24_000); // server second 29: same window, same code
        assertEquals(shown(first), numbers.getText().toString());
        idle(1_000); // server second 30: the next window
        // The next window begins at server time WINDOW + 30 000, which is 25 s of idling after
        // setup.
        String second = OTOP.generate(SN + PIN, WINDOW + 30_000);
        assertNotEquals(first, second);
        assertEquals(shown(second), numbers.getText().toString());

        // No passport: the name is hidden and the avatar opens the passports list.
        assertEquals(View.GONE, main.findViewById(R.id.tx_passport).getVisibility());
        // With no passport saved, the avatar starts PassportsActivity with the extra flag
        // "dynamic".
        main.findViewById(R.id.ic_add_pass).performClick();
        Intent intent = started(main);
        assertEquals(PassportsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dynamic", intent.getStringExtra("flag"));

        // Bound there; back on the tab, the masked name and the VIP label show.
        Passport passport = new Passport();
        passport.setUsername("13812345678");
        passport.setVipLevel("2");
        App.daoManager.getPassportDao().save(passport);
        // Cycling through pause, stop, restart and resume makes the tab load the newly saved
        // passport.
        controller.pause().stop().restart().resume();
        TextView name = main.findViewById(R.id.tx_passport);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The 11-digit username keeps its first three and last three characters with five
        // asterisks between them; VIP level "2" shows the gold label.
        assertEquals("138*****678", name.getText().toString());
        assertEquals(main.getString(R.string.passports_gold_vip),
                ((TextView) main.findViewById(R.id.dynamic_vip)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_vip).getVisibility());
        // Once a passport exists, the avatar starts nothing.
        main.findViewById(R.id.ic_add_pass).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void voiceButtonReadsTheSixDigitsInTurn() {
        // Every media source reports a 300 ms duration with no preparation delay, so each digit
        // completes after 300 ms of idling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the app creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View voice = main.findViewById(R.id.btn_voice);
        String code = OTOP.generate(SN + PIN, WINDOW + 5_000);
        // Players created during setup are dropped, so index i lines up with digit i.
        players.clear();

        voice.performClick();
        // One new player per digit. While digit i plays, the button stays disabled and the source
        // is the resource number_<digit>; 300 ms of idling lets it complete and the next one
        // start.
        for (int i = 0; i < 6; i++) {
            assertFalse("disabled while reading digit " + i, voice.isEnabled());
            assertEquals(i + 1, players.size());
            MediaPlayer player = players.get(i);
            assertTrue(player.isPlaying());
            assertEquals("number_" + code.charAt(i),
                    main.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
            idle(300);
        }
        // Six players in total, and the button is enabled again after the last digit.
        assertEquals(6, players.size());
        assertTrue(voice.isEnabled());
        // The first five players are checked for the END state, meaning they were released.
        for (int i = 0; i < 5; i++) {
            assertEquals("player of digit " + i, ShadowMediaPlayer.State.END, shadowOf(players.get(i)).getState());
        }
    }

    @Test
    public void pushSettingsAreSavedAndShownOnTheSettingsTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView push = main.findViewById(R.id.tx_push);
        assertEquals(main.getString(R.string.setting_enable), push.getText().toString());

        main.findViewById(R.id.rl_push).performClick();
        // The main screen is stopped while PushActivity is on top, so restart and resume later
        // refresh the push label.
        controller.pause().stop();
        PushActivity screen = open(main, PushActivity.class);
        ToggleButton enable = screen.findViewById(R.id.tg_push);
        assertTrue(enable.isChecked());
        // Each toggle saves at once: enable and sound go off and night mode goes on. Vibration
        // stays on until tg_push_shock is clicked.
        enable.performClick();
        screen.findViewById(R.id.tg_push_sound).performClick();
        screen.findViewById(R.id.tg_push_night).performClick();
        PNConfig config = App.daoManager.getPnConfigDao().load();
        assertFalse(config.isEnable());
        assertFalse(config.isSound());
        assertTrue(config.isVibrate());
        assertTrue(config.isNightMode());
        screen.findViewById(R.id.tg_push_shock).performClick();
        assertFalse(App.daoManager.getPnConfigDao().load().isVibrate());

        // The back button finishes the push screen, and the resumed main screen then shows the
        // disabled label.
        screen.findViewById(R.id.btn_title_back).performClick();
        assertTrue(screen.isFinishing());
        controller.restart().resume();
        assertEquals(main.getString(R.string.setting_disable), push.getText().toString());

        // The screen opens with the saved state.
        PushActivity again = Robolectric.buildActivity(PushActivity.class).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.tg_push)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.tg_push_night)).isChecked());
    }

    @Test
    public void oneKeyButtonShowsTheNewestMessageAndMarksItRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no messages saved, NotificationActivity opens with the messages_none title.
        main.findViewById(R.id.btn_onekey).performClick();
        NotificationActivity none = open(main, NotificationActivity.class);
        assertEquals(main.getString(R.string.messages_none),
                ((TextView) none.findViewById(R.id.tx_message_title)).getText().toString());

        // Two messages a day apart. The one with the later create time is shown, and only that one
        // is marked read.
        long old = App.daoManager.getMessageDao().save(message("Old", "older text", WINDOW - 86_400_000L));
        long newest = App.daoManager.getMessageDao().save(message("Maintenance", "Servers down at 2am", WINDOW));
        main.findViewById(R.id.btn_onekey).performClick();
        NotificationActivity shown = open(main, NotificationActivity.class);
        assertEquals("Maintenance", ((TextView) shown.findViewById(R.id.tx_message_title)).getText().toString());
        assertEquals("Servers down at 2am", ((TextView) shown.findViewById(R.id.tx_message_content)).getText().toString());
        // Formats with the same pattern in the default locale, so the expected text follows the
        // test machine's time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(WINDOW),
                ((TextView) shown.findViewById(R.id.tx_message_date)).getText().toString());
        assertTrue(App.daoManager.getMessageDao().load(newest).isRead());
        assertFalse(App.daoManager.getMessageDao().load(old).isRead());
    }

    @Test
    public void backTwiceWithinASecondGoesToTheHomeScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String exit = main.getString(R.string.main_press_exit);

        // The first press only shows the exit toast and starts nothing.
        pressBack(main);
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // 800 ms later the second press falls inside the one-second window and starts the home
        // screen (ACTION_MAIN with CATEGORY_HOME).
        idle(800);
        pressBack(main);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        idle(1_200);
        pressBack(main); // 2 s after the first press: a new first press
        idle(1_200);
        pressBack(main); // 1.2 s later: too slow
        assertNull(shadowOf(main).getNextStartedActivity());
        // Three toasts: the presses at 0 s, 2 s and 3.2 s each count as a first press, while the
        // press that sends home shows none.
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    // Sends a full BACK key press, down then up, and runs pending main-looper work so the toast or
    // start takes effect.
    private static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Builds an unsaved Message with a title, content and create time; its read flag is not set
    // here.
    static Message message(String title, String content, long time) {
        Message message = new Message();
        message.setTitle(title);
        message.setContent(content);
        message.setCreate_time(time);
        return message;
    }
}
