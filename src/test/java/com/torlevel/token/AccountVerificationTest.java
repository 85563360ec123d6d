/*
 * Drives the login and verification screens against a live test server, using accounts that must
 * prove who they are before a phone is bound. One account has both an ID card and an e-mail on
 * file, one has only an ID card, one only an e-mail, and one has neither. Each test follows every
 * screen that gets started by opening it, then checks the dialogs, retries and the data stored
 * locally and on the server. The ID card tests also check the count of tries left and the lock
 * after the last one.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.torlevel.token.activity.EmailActivity;
import com.torlevel.token.activity.IDCardActivity;
import com.torlevel.token.activity.LoginActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.SMSCellphoneActivity;
import com.torlevel.token.helper.OTOP;
import com.torlevel.token.model.Token;
import com.torlevel.token.network.QRCodeRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 7: an account without a cellphone is verified by ID card or e-mail, then gets a phone and the token. */
public class AccountVerificationTest extends LiveServerTest {

    /**
     * Holds the serial returned by activate() before each test. bindNewPhone joins it with the
     * stored pin to build the login code that the server checks.
     */
    private String sn;

    @Before
    public void activated() {
        sn = activate();
    }

    /**
     * Sets up a fresh login screen, fills both fields and presses the title bar's right button.
     * The screen is returned so the caller can open whatever it starts next.
     */
    private static LoginActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_title_right);
        return login;
    }

    /**
     * Returns the dialog that appears after pressing the title bar's right button. The failure
     * test and the lock test both read their messages from it.
     */
    private static AlertDialog validate(IDCardActivity idCard, String number) {
        type(idCard, R.id.et_idcard, number);
        return dialogAfter(() -> click(idCard, R.id.btn_title_right));
    }

    /** On SMSCellphone: a code to a new phone, a wrong code first, then the right one binds. */
    private void bindNewPhone(SMSCellphoneActivity screen, String username) {
        // The same number is used for the server lookups below. The wait also requires a disabled
        // send button and countdown text starting with "(", so the code has been issued and the
        // timer is running before any code is typed.
        type(screen, R.id.et_cellphone, "13900000042");
        click(screen, R.id.btn_send);
        until(() -> server.lastSmsCode("13900000042") != null && !screen.findViewById(R.id.btn_send).isEnabled()
                && text(screen, R.id.tx_sms_count).startsWith("("));
        String code = server.lastSmsCode("13900000042");

        // The expected failure text carries the server's code 2002 for a wrong verification code.
        wrongThenRight(screen, R.id.et_code, code, R.string.smscellphone_failed, "验证码错误（2002）");
        Intent next = started(screen);
        assertEquals(PassportsActivity.class.getName(), next.getComponent().getClassName());
        // Binding makes this account the selected passport locally, and the saved token now holds
        // a six-digit pin.
        assertTrue(App.daoManager.getPassportDao().findByUsername(username).isSelected());
        Token token = App.daoManager.getTokenDao().load();
        assertTrue(token.getPin().matches("\\d{6}"));
        // The server now has the phone and the binding: the code from sn + pin logs the account in.
        String otp = OTOP.generate(sn + token.getPin(), token.getServerTime());
        // 1000 is the state a successful request returns, the same value the activation test
        // expects from a sync.
        assertEquals("1000", new QRCodeRequest().request("login", server.createQrSession(), otp, username).getState());
    }

    @Test
    public void idCardThenNewCellphoneBindsTheToken() {
        LoginActivity login = logIn("bob", "bob123"); // ID card and e-mail: the user chooses
        // The choice dialog appears by itself after login, so an empty action just waits for it.
        // The positive button picks the ID card path.
        AlertDialog choose = dialogAfter(() -> { });
        assertEquals(login.getString(R.string.login_validate), message(choose));
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IDCardActivity idCard = open(login, IDCardActivity.class);

        // One wrong number uses up one of the five tries, so the message says four are left.
        AlertDialog failed = validate(idCard, "110101199001019999");
        assertEquals(idCard.getString(R.string.idcard_failed), title(failed));
        assertEquals("身份证号码不正确（1013）。还可以尝试4次", message(failed));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The right number leads straight on to the phone screen, with no dialog in between.
        type(idCard, R.id.et_idcard, "110101199001011234");
        click(idCard, R.id.btn_title_right);
        bindNewPhone(open(idCard, SMSCellphoneActivity.class), "bob");
        assertTrue(idCard.isFinishing());
    }

    @Test
    public void fiveWrongIdCardsLockValidationForADay() {
        LoginActivity login = logIn("grace", "grace123"); // ID card only: straight to IDCard
        IDCardActivity idCard = open(login, IDCardActivity.class);
        // Five failures count the remaining tries down as 4, 3, 2, 1 and 0. After the fifth
        // failure none are left.
        for (int left = 4; left >= 0; left--) {
            AlertDialog failed = validate(idCard, "310101198512310000");
            assertEquals("身份证号码不正确（1013）。还可以尝试" + left + "次", message(failed));
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Even the right number is refused now, without asking the server.
        AlertDialog over = validate(idCard, "31010119851231002X");
        assertEquals(idCard.getString(R.string.idcard_over), message(over));
        assertNull(org.robolectric.Shadows.shadowOf(idCard).peekNextStartedActivity());
        // A non-zero time of the last ID card check shows that the lock was recorded with a
        // timestamp.
        assertTrue(App.daoManager.getRecoderDao().load().getLastIDCardValidateTime() > 0);
    }

    @Test
    public void emailCodeThenNewCellphoneBindsTheToken() {
        LoginActivity login = logIn("henry", "henry123"); // e-mail only: straight to Email
        EmailActivity email = open(login, EmailActivity.class);
        // The address on file is already filled in when the e-mail screen opens.
        assertEquals("henry@example.com", text(email, R.id.et_email));

        AlertDialog sent = dialogAfter(() -> click(email, R.id.btn_send));
        assertEquals(email.getString(R.string.email_send), message(sent));
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The code is read from the server once the send dialog is dismissed, as the user would
        // read it from the mail.
        String code = server.lastEmailCode("henry");

        wrongThenRight(email, R.id.et_code, code, R.string.email_failed, "邮箱验证码错误（2002）");
        bindNewPhone(open(email, SMSCellphoneActivity.class), "henry");
    }

    @Test
    public void screensLeftDuringTheirRequestsWorkOnReturn() {
        // The e-mail screen is started directly with passport and e-mail extras, so no login is
        // needed first.
        Intent toEmail = new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class)
                .putExtra("passport", "henry").putExtra("email", "henry@example.com");
        // The controller is kept, not just the activity, so the screen can be paused, stopped and
        // resumed while a request is in flight.
        ActivityController<EmailActivity> email = Robolectric.buildActivity(EmailActivity.class, toEmail).setup();
        leaveDuringRequest(email, R.id.btn_send, () -> server.lastEmailCode("henry") != null); // off to read it
        type(email.get(), R.id.et_code, server.lastEmailCode("henry"));
        click(email.get(), R.id.btn_title_right);
        // The phone screen is built from the intent the e-mail screen started, so its extras
        // arrive as they would on a device.
        ActivityController<SMSCellphoneActivity> phone = Robolectric.buildActivity(SMSCellphoneActivity.class, started(email.get())).setup();
        type(phone.get(), R.id.et_cellphone, "13900000042");
        leaveDuringRequest(phone, R.id.btn_send, () -> server.lastSmsCode("13900000042") != null);
        type(phone.get(), R.id.et_code, server.lastSmsCode("13900000042"));
        click(phone.get(), R.id.btn_title_right);
        assertEquals(PassportsActivity.class.getName(), started(phone.get()).getComponent().getClassName());
    }

    @Test
    public void accountWithNothingToVerifyIsTurnedAway() {
        // frank has neither an ID card nor an e-mail to verify with. The dialog's neutral button
        // then closes the login screen.
        LoginActivity login = logIn("frank", "frank123");
        AlertDialog none = dialogAfter(() -> { });
        assertEquals(login.getString(R.string.login_tips_no_infos), message(none));
        none.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(login::isFinishing);
    }
}
