package com.torlevel.token;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torlevel.token.dao.DBHelper;
import com.torlevel.token.dao.DaoManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: each starts with an empty database and no launch lock, as a newly installed
 * app would (the DBHelper singleton would otherwise outlive Robolectric's per-test application).
 * Helpers run the main looper while background tasks (AsyncTask, threads) finish, and open the
 * screen an activity started, as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() {
        DBHelper.instance = null;
        App.daoManager = new DaoManager(RuntimeEnvironment.getApplication());
        App.locked = false;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent the activity started last, waiting for it; fails when none comes. */
    public static Intent started(Activity activity) {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen that the activity started last, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = started(from);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A finger's touch event of the gesture that went down at the given time, through the window. */
    public static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's long press on the view: down at its centre, held past the tap and long-press times, then up. */
    public static void longPress(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Taps the view and, once its request has gone out (sent), leaves the screen (as the home key
     * does) before the answer is taken, then comes back: the title bar's button works again and
     * its spinner has gone.
     */
    public static void leaveDuringRequest(ActivityController<? extends Activity> screen, int id, BooleanSupplier sent) {
        screen.get().findViewById(id).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (!sent.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.yield(); // the main looper does not run meanwhile
        }
        screen.pause().stop().restart().resume();
        Activity activity = screen.get();
        until(() -> activity.findViewById(R.id.btn_title_right).isEnabled()
                && activity.findViewById(R.id.pb_title).getVisibility() != View.VISIBLE);
    }
}
