/*
 * Tests binding a passport to the activated token against the live test server. Each test starts
 * from the serial returned by activate and walks Passports (flag "dynamic"), Login, Passport and
 * SMS, then expects a return to Passports with FLAG_ACTIVITY_CLEAR_TOP. After a binding, the tests
 * check the stored passport, the token's pin and server time, and that the server accepts a QR
 * login whose code is OTOP over the serial plus the pin. Other cases cover screens left while
 * their request runs, an "@" ESALSE account that uses its own cellphone, and a staff account that
 * is bound without any SMS.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.torlevel.token.activity.LoginActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.PassportActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.SMSActivity;
import com.torlevel.token.helper.OTOP;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.QRCodeRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 6: Passports → add → Login → Passport → SMS code → SMS → bound; the "@" and staff branches. */
public class PassportBindingTest extends LiveServerTest {

    /**
     * Serial of the token activated before each test; joined with the pin to produce the one-time
     * codes.
     */
    private String sn;

    @Before
    public void activated() {
        sn = activate();
    }

    /**
     * Opens Passports with the "dynamic" flag, presses add and returns the LoginActivity built
     * from the intent that add started.
     */
    private LoginActivity loginScreen() {
        PassportsActivity passports = Robolectric.buildActivity(PassportsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PassportsActivity.class).putExtra("flag", "dynamic"))
                .setup().get();
        click(passports, R.id.btn_add);
        return open(passports, LoginActivity.class);
    }

    /**
     * Types the credentials and presses the title bar's right button, which sends the login.
     */
    private static void logIn(LoginActivity login, String username, String password) {
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_title_right);
    }

    /** On the SMS screen: a wrong code first (its failure dialog), then the code the server sent. */
    private Intent verify(SMSActivity sms, String phone) {
        // The code the server recorded for this phone; null means no SMS went out, and the
        // assertion message then names the phone.
        String code = server.lastSmsCode(phone);
        assertNotNull("no SMS to " + phone, code);
        // Enters a wrong code first and expects the binding-failed dialog carrying the server's
        // 2002 message, then enters the real code.
        wrongThenRight(sms, R.id.et_sms_code, code, R.string.sms_binding_failed, "验证码错误（2002）");
        // The intent the SMS screen started after the real code succeeded.
        return started(sms);
    }

    private static void assertBackToPassports(Intent intent) {
        assertEquals(PassportsActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP must be set so the return removes the screens stacked above the Passports
        // list.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The pin is the server's: a QR login with OTOP(sn + pin) for this account succeeds. */
    private void assertServerAcceptsCode(String username) {
        Token token = App.daoManager.getTokenDao().load();
        // The code is OTOP of serial plus pin at the token's stored server time, and the server's
        // answer to a QR login with it must be "1000".
        String code = OTOP.generate(sn + token.getPin(), token.getServerTime());
        assertEquals("1000", new QRCodeRequest().request("login", server.createQrSession(), code, username).getState());
    }

    @Test
    public void bindsPassportWithSmsCode() {
        LoginActivity login = loginScreen();
        logIn(login, "alice", "wrong-password");
        // A wrong password only raises a toast with the server's error text, and the same Login
        // screen is reused.
        until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        logIn(login, "alice", "alice123");
        PassportActivity passport = open(login, PassportActivity.class);
        // Both values are shown masked with the first and last characters kept: "alice" becomes
        // "a***e" and "13800000001" becomes "138*****001".
        assertEquals("a***e", text(passport, R.id.tx_passport));
        assertEquals("138*****001", text(passport, R.id.tx_cellphone));
        click(passport, R.id.btn_title_right);
        SMSActivity sms = open(passport, SMSActivity.class);
        assertBackToPassports(verify(sms, "13800000001"));

        Passport saved = App.daoManager.getPassportDao().findByUsername("alice");
        // The new passport has VIP level "1" and is selected, since it is the only one.
        assertEquals("1", saved.getVipLevel());
        assertTrue(saved.isSelected());
        Token token = App.daoManager.getTokenDao().load();
        // The pin must be six digits, and the stored server time must lie within a minute of the
        // local clock.
        assertTrue(token.getPin(), token.getPin().matches("\\d{6}"));
        assertTrue(Math.abs(token.getServerTime() - System.currentTimeMillis()) < 60000);
        assertServerAcceptsCode("alice");

        // The Password tab now shows OTOP(sn + pin), not OTOP(sn).
        long before = token.getServerTime();
        // Building MainActivity can refresh the stored server time, so the shown code may come
        // from the time before or after; either one passes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Spaces are removed because the code is displayed in groups.
        String shown = text(main, R.id.tv_numbers).replace(" ", "");
        long after = App.daoManager.getTokenDao().load().getServerTime();
        String pin = token.getPin();
        assertTrue(shown, shown.equals(OTOP.generate(sn + pin, before)) || shown.equals(OTOP.generate(sn + pin, after)));
    }

    @Test
    public void screensLeftDuringTheirRequestsWorkOnReturn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.et_username, "alice");
        type(login.get(), R.id.et_password, "alice123");
        // Each screen is left while its request is in flight; the lambda waits until the server
        // has counted that request, here the first v_acc.
        leaveDuringRequest(login, R.id.btn_title_right, () -> server.requests("v_acc") == 1);
        // The answer reached a stopped screen and started nothing; a second press then moves on
        // normally.
        assertNull(shadowOf(login.get()).getNextStartedActivity()); // the answer came to a stopped screen
        click(login.get(), R.id.btn_title_right);
        // The next screen is built from the intent the previous one started, so its extras carry
        // over.
        ActivityController<PassportActivity> passport = Robolectric.buildActivity(PassportActivity.class, started(login.get())).setup();
        leaveDuringRequest(passport, R.id.btn_title_right, () -> server.requests("get_m_vcode") == 1);
        click(passport.get(), R.id.btn_title_right);
        ActivityController<SMSActivity> sms = Robolectric.buildActivity(SMSActivity.class, started(passport.get())).setup();
        // The server's second get_m_vcode is the SMS screen's send, following the Passport
        // screen's request.
        leaveDuringRequest(sms, R.id.btn_sms_send, () -> server.requests("get_m_vcode") == 2);
        assertBackToPassports(verify(sms.get(), "13800000001"));
    }

    @Test
    public void esalseAccountBindsWithItsCellphone() {
        LoginActivity login = loginScreen();
        logIn(login, "dave", "dave123"); // ESALSE without a phone
        // Login has already raised the dialog for an account with no phone, so the action passed
        // is empty; POSITIVE dismisses it.
        AlertDialog noPhone = dialogAfter(() -> { });
        assertEquals(login.getString(R.string.login_esalse_unbinded_telphone_tips), message(noPhone));
        noPhone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        logIn(login, "carol", "carol123");
        PassportActivity passport = open(login, PassportActivity.class);
        // An ESALSE account is passed on with a leading "@".
        assertEquals("@carol", passport.getIntent().getStringExtra("passport"));
        click(passport, R.id.btn_title_right);
        SMSActivity sms = open(passport, SMSActivity.class);
        // The SMS screen receives the account's own cellphone, and the code is sent to that
        // number.
        assertEquals("13800000003", sms.getIntent().getStringExtra("cellphone"));
        assertBackToPassports(verify(sms, "13800000003"));

        assertEquals("5", App.daoManager.getPassportDao().findByUsername("@carol").getVipLevel());
        // The binding phone is stored in the ESALSE DAO under the "@" name.
        assertEquals("13800000003", App.daoManager.getEsalseDao().loadEsalseBindingTel("@carol"));
        // The server is checked with the plain name, while the local passport keeps "@carol".
        assertServerAcceptsCode("carol");
    }

    @Test
    public void staffAccountIsBoundAtOnce() {
        LoginActivity login = loginScreen();
        logIn(login, "staff_eve", "eve123");
        // A staff login goes straight back to Passports; no SMS is sent, and VIP level "6" is
        // stored.
        assertBackToPassports(started(login));
        assertNull(server.lastSmsCode("13800000005"));
        assertEquals("6", App.daoManager.getPassportDao().findByUsername("staff_eve").getVipLevel());
        assertServerAcceptsCode("staff_eve");
    }
}
