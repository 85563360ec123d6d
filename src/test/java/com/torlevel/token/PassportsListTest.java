/*
 * Tests the Passports list against the live test server after an activated token. passports()
 * opens the screen and treats the list's long-click listener being set as the sign that the server
 * refresh has ended. stored() turns the passport DAO into "name:vip" strings, with "*" marking the
 * selected passport. The cases cover a binding made only on the server, every binding removed on
 * the server, a long-press unbind confirmed by SMS code (wrong first), a staff unbind with no SMS,
 * a list opened before anything was bound, and a real long press that must not select.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torlevel.token.activity.PassportActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.SMSActivity;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.model.Passport;
import com.torlevel.token.network.BindingListRequest;
import com.torlevel.token.network.BindingRequest;
import com.torlevel.token.network.SMSSendRequest;
import com.torlevel.token.network.UnbundlingRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Jobs 8 and 9: the Passports list follows the server, a tap selects, a long press unbinds. */
public class PassportsListTest extends LiveServerTest {

    /**
     * Serial from activate, used for the bindings and for reading the server's binding list.
     */
    private String sn;

    @Before
    public void activated() {
        sn = activate();
    }

    /** Opens Passports as the Settings tab does and waits for the server refresh to end. */
    private static PassportsActivity passports() {
        PassportsActivity screen = Robolectric.buildActivity(PassportsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PassportsActivity.class).putExtra("flag", "dynamic"))
                .setup().get();
        ListView list = screen.findViewById(R.id.ls_passports);
        // The long-click listener is only present once the refresh has finished, so waiting for it
        // avoids reading a half-loaded list.
        until(() -> list.getOnItemLongClickListener() != null);
        return screen;
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Passport p : App.daoManager.getPassportDao().list()) {
            // For example, alice at level 1 while selected gives "alice:1*".
            names.add(p.getUsername() + ":" + p.getVipLevel() + (p.isSelected() ? "*" : ""));
        }
        return names;
    }

    /** Long-presses the row and chooses "unbind" in the confirmation. */
    private static void unbindRow(PassportsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.ls_passports);
        // Triggers the row's long click with its real child view and item id, and captures the
        // dialog it raises.
        AlertDialog confirm = dialogAfter(() -> list.getOnItemLongClickListener()
                .onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position)));
        assertEquals(screen.getString(R.string.passports_unbundling_confirm), message(confirm));
        // NEGATIVE is the unbind choice in this dialog, and POSITIVE cancels.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private String serverState() {
        // The tests expect "1000" while a binding remains for the serial and "1012" once there is
        // none.
        return new BindingListRequest().request(sn).getState();
    }

    @Test
    public void listIsRefreshedFromServerAndATapSelects() {
        bind("alice", "13800000001", "1");
        // staff_eve is bound on the server only, so after the refresh the DAO gains it at level 6,
        // unselected, and alice stays selected.
        new BindingRequest().request("staff_eve", "", sn, ""); // bound elsewhere: only the server knows
        PassportsActivity screen = passports();
        assertEquals(List.of("alice:1*", "staff_eve:6"), stored());
        ListView list = screen.findViewById(R.id.ls_passports);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tx_passports_none).getVisibility());

        // Tapping row 1 selects staff_eve and clears alice's selection, so exactly one entry
        // carries the star.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("staff_eve", App.daoManager.getPassportDao().findSelected().getUsername());
        assertEquals(List.of("alice:1", "staff_eve:6*"), stored());
    }

    @Test
    public void noBindingPassportOnServerEmptiesList() {
        bind("alice", "13800000001", "1");
        // The SMS and the unbinding are done directly on the server, outside the app.
        new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), "alice");
        new UnbundlingRequest().request("alice", server.lastSmsCode("13800000001"), sn, ""); // unbound elsewhere
        PassportsActivity screen = passports();
        // The refresh removes the passport the server no longer has, leaving the adapter empty and
        // the empty text visible.
        assertEquals(List.of(), stored());
        assertEquals(0, ((ListView) screen.findViewById(R.id.ls_passports)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tx_passports_none).getVisibility());
    }

    @Test
    public void longPressUnbindsWithSmsCode() {
        bind("alice", "13800000001", "1");
        PassportsActivity screen = passports();
        unbindRow(screen, 0);
        PassportActivity passport = open(screen, PassportActivity.class);
        // Unbinding reuses the Passport screen with opt "UNBUNDLING"; the masked phone only shows
        // after a server lookup.
        assertEquals("UNBUNDLING", passport.getIntent().getStringExtra("opt"));
        until(() -> "138*****001".equals(text(passport, R.id.tx_cellphone))); // looked up on the server

        click(passport, R.id.btn_title_right);
        SMSActivity sms = open(passport, SMSActivity.class);
        String code = server.lastSmsCode("13800000001");
        // A wrong code raises the unbinding-failed dialog with the 2002 message, and the server
        // still reports a binding.
        type(sms, R.id.et_sms_code, wrong(code));
        AlertDialog failed = dialogAfter(() -> click(sms, R.id.btn_title_right));
        assertEquals(sms.getString(R.string.sms_unbundling_failed), title(failed));
        assertEquals("验证码错误（2002）", message(failed));
        assertEquals("1000", serverState());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(sms, R.id.et_sms_code, code);
        click(sms, R.id.btn_title_right);
        // The right code returns to Passports, deletes alice locally and leaves the server with no
        // binding.
        Intent back = started(sms);
        assertEquals(PassportsActivity.class.getName(), back.getComponent().getClassName());
        assertNull(App.daoManager.getPassportDao().findByUsername("alice"));
        assertEquals("1012", serverState());
    }

    @Test
    public void staffPassportIsUnboundDirectly() {
        // A staff passport has no phone, so confirming the dialog unbinds it and returns to
        // Passports without an SMS step.
        bind("staff_eve", null, "6");
        PassportsActivity screen = passports();
        unbindRow(screen, 0);
        Intent back = started(screen);
        assertEquals(PassportsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(List.of(), stored());
        assertEquals("1012", serverState());
    }

    @Test
    public void passportsBoundAfterTheListOpenedEmptyAnswerATap() {
        // The list is built while nothing is bound; both passports are bound afterwards, and the
        // lifecycle cycle plus idle must reload the rows so a tap on row 1 selects staff_eve.
        ActivityController<PassportsActivity> controller = Robolectric.buildActivity(PassportsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PassportsActivity.class).putExtra("flag", "dynamic"))
                .setup();
        bind("alice", "13800000001", "1"); // added through the Login screen
        bind("staff_eve", null, "6");
        controller.pause().stop().restart().resume();
        ListView list = controller.get().findViewById(R.id.ls_passports);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(List.of("alice:1", "staff_eve:6*"), stored());
    }

    @Test
    public void fingerLongPressPromptsToUnbindWithoutSelecting() {
        bind("alice", "13800000001", "1");
        bind("staff_eve", null, "6");
        PassportsActivity screen = passports();
        ListView list = screen.findViewById(R.id.ls_passports);
        // A real long press on row 1 raises the unbind prompt; after POSITIVE cancels, alice is
        // still the selected passport.
        AlertDialog confirm = dialogAfter(() -> longPress(screen, list.getChildAt(1)));
        assertEquals(screen.getString(R.string.passports_unbundling_confirm), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // cancel
        assertEquals(List.of("alice:1*", "staff_eve:6"), stored());
    }
}
