package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.torlevel.token.enums.SMSType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.ActivateRequest;
import com.torlevel.token.network.BindingRequest;
import com.torlevel.token.network.RegisterToPushServerRequest;
import com.torlevel.token.network.Request;
import com.torlevel.token.network.SMSSendRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.TokenServer;

/**
 * Base of the tests that talk to the stand-in token server: a fresh server for each test, and
 * helpers for the steps many tests share (activating, binding on the server, driving views).
 */
public abstract class LiveServerTest extends AppTest {

    protected TokenServer server;

    @Before
    public void startServer() {
        server = TokenServer.start(0);
        Request.server = server.url();
        RegisterToPushServerRequest.pushServer = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Activates a token with the server and saves it, as LauncherActivity does; returns the serial. */
    protected static String activate() {
        ActivateRequest.ActivateResponse response = new ActivateRequest().request();
        assertEquals(StateCode.SUCC.getCode(), response.getState());
        Token token = new Token();
        token.setSn(response.getSn());
        token.setTimeDifferenceWithServerTime(response.getServerTime());
        App.daoManager.getTokenDao().save(token);
        return response.getSn();
    }

    /**
     * Binds the passport to this token on the server (by SMS code to phone, or none for staff) and
     * saves it as SMSActivity.Binding does.
     */
    protected void bind(String username, String phone, String vipLevel) {
        String code = "";
        if (phone != null) {
            new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), username);
            code = server.lastSmsCode(phone);
        }
        BindingRequest.BindingResponse response = new BindingRequest().request(username, code,
                App.daoManager.getTokenDao().load().getSn(), phone == null ? "" : phone);
        assertEquals(StateCode.SUCC.getCode(), response.getState());
        Token token = App.daoManager.getTokenDao().load();
        token.setPin(response.getPin());
        App.daoManager.getTokenDao().save(token);
        Passport passport = new Passport();
        passport.setUsername(username);
        passport.setVipLevel(vipLevel);
        App.daoManager.getPassportDao().save(passport);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the action and waits for the alert dialog it shows (progress dialogs aside). */
    protected static AlertDialog dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Submits a wrong code with the title bar's button and checks the failure dialog (its title and
     * the server's desc), then submits the right code.
     */
    protected static void wrongThenRight(Activity screen, int field, String code, int failedTitle, String desc) {
        type(screen, field, wrong(code));
        AlertDialog failed = dialogAfter(() -> click(screen, R.id.btn_title_right));
        assertEquals(screen.getString(failedTitle), title(failed));
        assertEquals(desc, message(failed));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(screen, field, code);
        click(screen, R.id.btn_title_right);
    }

    /** A six-digit code that is not the given one. */
    protected static String wrong(String code) {
        return "000000".equals(code) ? "111111" : "000000";
    }
}
