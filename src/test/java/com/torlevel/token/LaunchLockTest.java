/*
 * Drives the launch-lock settings and unlock screens under Robolectric, then checks what they show
 * and what the launch-lock DAO holds afterwards. Each test either seeds a LaunchLock record or
 * creates one through the screens. It opens a screen with an ActivityController and simulates
 * clicks, typed text or finger-drawn gestures. It then reads the saved record back through
 * App.daoManager. The before/after pair points Request.server at an address where no server is
 * expected to answer and grants the phone-state permission. Gestures go through draw, which turns
 * 3x3 grid indexes into touch coordinates, and idle advances the main looper so delayed hints and
 * counters change.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlevel.token.activity.DigitalActivity;
import com.torlevel.token.activity.GestureActivity;
import com.torlevel.token.activity.LaunchLockActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.UnlockActivity;
import com.torlevel.token.activity.UnlockValidateActivity;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.network.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 12 (set the launch lock) and 13 (unlock), through the screens. */
public class LaunchLockTest extends AppTest {

    /**
     * Request.server as it was before the test, put back in restore so later tests see the
     * original address.
     */
    private String server;

    @Before
    public void offline() {
        // Saved before the overwrite on the next line; restore depends on this order.
        server = Request.server;
        Request.server = "http://127.0.0.1:9/"; // the server side of the lock is not tested here
        // Granted up front, so any READ_PHONE_STATE request from these screens finds the
        // permission already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void restore() {
        Request.server = server;
    }

    @Test
    public void digitalPasswordIsCreatedChosenSwitchedAndModified() {
        // setup() takes the screen through create, start and resume. With no lock saved, the
        // on/off row is hidden and only the choice of lock type shows.
        ActivityController<LaunchLockActivity> controller = Robolectric.buildActivity(LaunchLockActivity.class).setup();
        LaunchLockActivity screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_launch_lock_switch).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_launch_lock_choose).getVisibility());

        // row() returns the parent of the tick image, which is the view the test clicks. With no
        // digital password saved yet, this opens the creation screen rather than switching the
        // lock type.
        row(screen, R.id.img_launch_lock_digital).performClick();
        // The settings screen is paused while the digit screen is on top, so the later resume is
        // what refreshes it from the saved lock.
        controller.pause();
        DigitalActivity digital = open(screen, DigitalActivity.class);
        assertEquals(screen.getString(R.string.digital_title, screen.getString(R.string.digital_create)), title(digital));
        EditText password = digital.findViewById(R.id.et_password);
        EditText confirm = digital.findViewById(R.id.et_password2);
        View ok = digital.findViewById(R.id.btn_title_right);
        // Mismatched entries (1234 against 1243) put the error on the confirm field, not on the
        // first one.
        password.setText("1234");
        confirm.setText("1243");
        ok.performClick();
        assertEquals(screen.getString(R.string.digital_different), String.valueOf(confirm.getError()));
        // Matching but only two digits long: the error moves to the first field and nothing is
        // saved, as the null password below confirms.
        password.setText("12");
        confirm.setText("12");
        ok.performClick();
        assertEquals(screen.getString(R.string.digital_short), String.valueOf(password.getError()));
        assertFalse(digital.isFinishing());
        assertNull(App.daoManager.getLaunchLockDao().load().getDigitalPassword());
        // Four matching digits are accepted. The screen finishes, and the lock is saved as on with
        // the digital type chosen and the gesture type off.
        password.setText("1234");
        confirm.setText("1234");
        ok.performClick();
        assertTrue(digital.isFinishing());
        LaunchLock lock = App.daoManager.getLaunchLockDao().load();
        assertEquals("1234", lock.getDigitalPassword());
        assertTrue(lock.isLocked() && lock.isDigitalLocked() && !lock.isGestureLocked());

        // On resume, the toggle, the tick marks and the modify row all reflect the saved digital
        // lock.
        controller.resume();
        ToggleButton toggle = screen.findViewById(R.id.tg_launcher_lock);
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_launch_lock_digital).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_launch_lock_gesture).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_launch_lock_modify).getVisibility());

        // Turning the switch off saves locked=false and hides both the modify row and the type
        // choice; turning it on again brings the choice back.
        toggle.performClick();
        assertFalse(App.daoManager.getLaunchLockDao().load().isLocked());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_launch_lock_modify).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_launch_lock_choose).getVisibility());
        toggle.performClick();
        assertTrue(App.daoManager.getLaunchLockDao().load().isLocked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_launch_lock_choose).getVisibility());

        // With a password saved, the modify row opens the same digit screen in modify mode. Three
        // digits (987) are accepted here, unlike the two rejected earlier.
        screen.findViewById(R.id.rl_launch_lock_modify).performClick();
        controller.pause();
        DigitalActivity modify = open(screen, DigitalActivity.class);
        assertEquals(screen.getString(R.string.digital_title, screen.getString(R.string.digital_modify)), title(modify));
        ((EditText) modify.findViewById(R.id.et_password)).setText("987");
        ((EditText) modify.findViewById(R.id.et_password2)).setText("987");
        modify.findViewById(R.id.btn_title_right).performClick();
        assertEquals("987", App.daoManager.getLaunchLockDao().load().getDigitalPassword());
    }

    @Test
    public void gestureIsDrawnTwiceThenChosenInsteadOfTheDigits() {
        // Seeds a digital lock, so creating a gesture has to keep the digital password while
        // switching the active type.
        LaunchLock digits = new LaunchLock();
        digits.setLocked(true);
        digits.setDigitalLocked(true);
        digits.setDigitalPassword("1234");
        App.daoManager.getLaunchLockDao().save(digits);
        ActivityController<LaunchLockActivity> controller = Robolectric.buildActivity(LaunchLockActivity.class).setup();
        LaunchLockActivity screen = controller.get();

        // No gesture password exists yet, so the gesture row opens the creation screen.
        row(screen, R.id.img_launch_lock_gesture).performClick();
        controller.pause();
        GestureActivity gesture = open(screen, GestureActivity.class);
        assertEquals(screen.getString(R.string.gesture_title, screen.getString(R.string.gesture_create)), title(gesture));
        TextView heading = gesture.findViewById(R.id.tx_gesture_lock_title);
        TextView tips = gesture.findViewById(R.id.tx_gesture_lock_tips);
        View grid = gesture.findViewById(R.id.gesture_lock_view);

        // Two points are too short: the tip shows, then hides after 1.5 s of idling.
        draw(gesture, grid, 0, 1);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(screen.getString(R.string.gesture_short), tips.getText().toString());
        idle(1_500);
        assertEquals(View.INVISIBLE, tips.getVisibility());
        // The four points 0, 1, 2, 5 are accepted as the first drawing, and the heading switches
        // to asking for confirmation.
        draw(gesture, grid, 0, 1, 2, 5);
        assertEquals(screen.getString(R.string.gesture_confirm), heading.getText().toString());
        // A confirmation that differs (0, 1, 2) shows the error tip and keeps the screen open.
        draw(gesture, grid, 0, 1, 2);
        assertEquals(screen.getString(R.string.gesture_error), tips.getText().toString());
        idle(1_500);
        assertFalse(gesture.isFinishing());
        // Repeating 0, 1, 2, 5 finishes the screen. The pattern is stored as the string of point
        // indexes, "0125", and the digital password stays as it was.
        draw(gesture, grid, 0, 1, 2, 5);
        assertTrue(gesture.isFinishing());
        LaunchLock lock = App.daoManager.getLaunchLockDao().load();
        assertEquals("0125", lock.getGesturePassword());
        assertEquals("1234", lock.getDigitalPassword());
        assertTrue(lock.isLocked() && lock.isGestureLocked() && !lock.isDigitalLocked());

        controller.resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_launch_lock_gesture).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_launch_lock_digital).getVisibility());
        // Both passwords exist: choosing a row switches the lock without a new screen.
        row(screen, R.id.img_launch_lock_digital).performClick();
        // A null next-started activity shows that the click opened no new screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        lock = App.daoManager.getLaunchLockDao().load();
        assertTrue(lock.isDigitalLocked() && !lock.isGestureLocked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_launch_lock_digital).getVisibility());
    }

    @Test
    public void mainScreenAsksForTheDigitsAndLocksAgainWhenLeft() {
        // Saves a digital lock and sets App.locked, so MainActivity starts the unlock screen as it
        // opens.
        LaunchLock lock = new LaunchLock();
        lock.setLocked(true);
        lock.setDigitalLocked(true);
        lock.setDigitalPassword("2468");
        App.daoManager.getLaunchLockDao().save(lock);
        App.locked = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        UnlockActivity unlock = open(main, UnlockActivity.class);
        EditText code = unlock.findViewById(R.id.et_pass_code);
        // Each of the first three digits leaves the screen open. Only the fourth, completing 2468,
        // finishes it and clears App.locked.
        for (char digit : "246".toCharArray()) {
            code.append(String.valueOf(digit));
            assertFalse(unlock.isFinishing());
        }
        code.append("8");
        assertTrue(unlock.isFinishing());
        assertFalse(App.locked);

        // Another app comes to the front: the lock is armed again and shown on return.
        controller.pause().stop();
        // Stopping the main screen is enough to set App.locked again.
        assertTrue(App.locked);
        controller.restart().resume();
        // Coming back after the stop starts UnlockActivity once more.
        assertEquals(UnlockActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void gestureUnlockCountsDownAndSendsToValidationAfterFiveWrongTries() {
        // Saves a gesture lock with the pattern 0125 for the unlock screen to check against.
        LaunchLock lock = new LaunchLock();
        lock.setLocked(true);
        lock.setGestureLocked(true);
        lock.setGesturePassword("0125");
        App.daoManager.getLaunchLockDao().save(lock);
        App.locked = true;

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        View grid = unlock.findViewById(R.id.gesture_lock);
        TextView count = unlock.findViewById(R.id.tx_unlock_count);
        // A wrong pattern (3, 4, 5) lowers the tries left to 4, and the count shows for about 1.5
        // s before it is hidden.
        draw(unlock, grid, 3, 4, 5);
        assertEquals(unlock.getString(R.string.unlock_count, 4), count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        idle(1_500);
        assertEquals(View.INVISIBLE, count.getVisibility());
        // The right pattern finishes the screen, and the stored try limit reads 5 despite the
        // earlier miss.
        draw(unlock, grid, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
        assertFalse(App.locked);
        assertEquals(5, App.daoManager.getLaunchLockDao().load().getTryLimit());

        App.locked = true;
        UnlockActivity again = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        View grid2 = again.findViewById(R.id.gesture_lock);
        // Four misses count down 4, 3, 2, 1 without leaving the screen or starting another one.
        for (int left = 4; left >= 1; left--) {
            draw(again, grid2, 6, 7, 8);
            assertEquals(again.getString(R.string.unlock_count, left),
                    ((TextView) again.findViewById(R.id.tx_unlock_count)).getText().toString());
            idle(1_500);
        }
        assertNull(shadowOf(again).getNextStartedActivity());
        // The fifth miss stores a try limit of 0 and starts UnlockValidateActivity. App.locked
        // stays true and the unlock screen is not finished.
        draw(again, grid2, 6, 7, 8);
        assertEquals(UnlockValidateActivity.class.getName(), started(again).getComponent().getClassName());
        assertEquals(0, App.daoManager.getLaunchLockDao().load().getTryLimit());
        assertTrue(App.locked);
        assertFalse(again.isFinishing());
    }

    @Test
    public void validationLeftDuringItsLoginWorksOnReturn() {
        // Builds the validation screen directly, with no lock saved, and fills its login fields
        // before the submit.
        ActivityController<UnlockValidateActivity> validate = Robolectric.buildActivity(UnlockValidateActivity.class).setup();
        ((EditText) validate.get().findViewById(R.id.et_username)).setText("alice");
        ((EditText) validate.get().findViewById(R.id.et_password)).setText("alice123");
        leaveDuringRequest(validate, R.id.btn_title_right, () -> true); // no server answers here
    }

    /**
     * Returns the parent of the given tick image, which is the row view the tests click.
     */
    private static View row(Activity screen, int tickId) {
        return (View) screen.findViewById(tickId).getParent();
    }

    /**
     * Reads the shared title bar text, tx_title, on any of these screens.
     */
    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tx_title)).getText().toString();
    }

    /**
     * Advances the main looper by the given time, running delayed posts such as the 1.5 s hiding
     * of tips and counts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws a pattern with the finger through the window, on the screen as it opened (nothing is
     * laid out again here): down on the first point, moves over the others, up. GestureLockView
     * puts its 3x3 points at side + column * (side + d) where d is the point bitmap's size and
     * side = (width - 3d) / 4.
     */
    static void draw(Activity activity, View grid, int... points) {
        // d is measured from the selected point bitmap, matching the point size in the Javadoc
        // formula.
        int d = BitmapFactory.decodeResource(grid.getResources(), R.drawable.point_lock_selected).getWidth();
        // Worked example: a 480 px grid with 96 px points gives side = (480 - 288) / 4 = 48, so
        // column 1 starts at 48 + 144 = 192.
        int side = (grid.getWidth() - 3 * d) / 4;
        int[] at = new int[2];
        // Uses window coordinates, because the Javadoc says the events go through the window
        // rather than straight to the grid view.
        grid.getLocationInWindow(at);
        // Every event of the stroke shares one down time, so together they form a single gesture.
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            // The index modulo 3 gives the column and the index divided by 3 gives the row; adding
            // d / 2 aims at the bitmap's centre. Point 5 is column 2, row 1.
            x = at[0] + side + (points[i] % 3) * (side + d) + d / 2f;
            y = at[1] + side + (points[i] / 3) * (side + d) + d / 2f;
            // The first point is a press; every later point is a move.
            touch(activity, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        // Lifts at the last point's position to end the stroke, since x and y still hold that last
        // value.
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }
}
