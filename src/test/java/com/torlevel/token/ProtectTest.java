/*
 * Tests the Protect tab, tab index 1 of MainActivity's FragmentTabHost, against the live test
 * server. Without a passport, the tab asks the user to bind one and sends them to Passports. Level
 * 5 and level 6 passports see tips in place of the list. For alice, the lock and pay lists come
 * from the server, and flipping a row's toggle changes that product's state there, which
 * serverState reads back through ProtectListRequest. flip waits for the toggle to be re-enabled,
 * so each check runs after the server has answered.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTabHost;

import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.activity.ProtectItemActivity;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Production;
import com.torlevel.token.network.ProtectListRequest;
import com.torlevel.token.network.SMSSendRequest;
import com.torlevel.token.network.UnbundlingRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: the Protect tab, the list of one protection type, and its toggles on the server. */
public class ProtectTest extends LiveServerTest {

    private String sn;

    @Before
    public void activated() {
        sn = activate();
    }

    private static MainActivity protectTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Idles so the selected tab's fragment is created and laid out before its views are used.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The product's server state for alice: p_locked for the lock list, p_type otherwise. */
    private static String serverState(String productId, boolean lock) {
        // Scans alice's products for the id; if none matches, it throws AssertionError.
        for (Production p : new ProtectListRequest().request("alice").getProductions()) {
            if (p.getP_id().equals(productId)) {
                return lock ? p.getP_locked() : p.getP_type();
            }
        }
        throw new AssertionError("no product " + productId);
    }

    /** The row's toggle, flipped by the user; waits until the server has answered. */
    private static void flip(ListView list, int position, boolean expected) {
        ToggleButton toggle = list.getChildAt(position).findViewById(R.id.tg_protect);
        toggle.performClick();
        // The toggle is disabled while its request runs, so the wait ends only once it is enabled
        // again and shows the expected state.
        until(() -> toggle.isEnabled() && toggle.isChecked() == expected);
    }

    private static ListView openList(MainActivity main, int row, int rows) {
        click(main, row);
        ProtectItemActivity items = open(main, ProtectItemActivity.class);
        ListView list = items.findViewById(R.id.ls_protect);
        // Waits for both the adapter count and the laid-out children, because rows are read
        // through getChildAt.
        until(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tx_protect_name)).getText().toString();
    }

    @Test
    public void withoutPassportTheTabAsksToBindFirst() {
        MainActivity main = protectTab();
        AlertDialog ask = dialogAfter(() -> click(main, R.id.rl_protect));
        assertEquals(main.getString(R.string.protect_binding_first), message(ask));
        // NEGATIVE here accepts the prompt and starts Passports.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent passports = started(main);
        assertEquals(PassportsActivity.class.getName(), passports.getComponent().getClassName());
    }

    @Test
    public void esalseAndStaffPassportsSeeTipsInsteadOfTheList() {
        for (String vip : new String[] { "5", "6" }) {
            // Passports are saved locally only, then selected by the id the DAO gave them; the
            // second round adds staff_eve next to @carol and selects it.
            Passport passport = new Passport();
            passport.setUsername(vip.equals("5") ? "@carol" : "staff_eve");
            passport.setVipLevel(vip);
            App.daoManager.getPassportDao().save(passport);
            App.daoManager.getPassportDao().changeSelected(App.daoManager.getPassportDao().findByUsername(passport.getUsername()).getId());
            MainActivity main = protectTab();
            assertEquals(View.GONE, main.findViewById(R.id.ll_protect).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.protect_tips).getVisibility());
        }
    }

    @Test
    public void loginLockToggleAddsAndRemovesProtectionOnServer() {
        bind("alice", "13800000001", "1");
        MainActivity main = protectTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_protect).getVisibility());
        // Row 1 holds product 1002: turning it on sets its p_locked to "1" while 1001 stays "0",
        // and turning it off sets it back to "0".
        ListView list = openList(main, R.id.rl_lock, 2); // the two games, not the payment product
        assertEquals("星辰传说", name(list, 0));
        assertEquals("远海征途", name(list, 1));

        flip(list, 1, true);
        assertEquals("1", serverState("1002", true));
        assertEquals("0", serverState("1001", true));
        flip(list, 1, false);
        assertEquals("0", serverState("1002", true));
    }

    @Test
    public void payProtectionListsPaymentProducts() {
        bind("alice", "13800000001", "1");
        ListView list = openList(protectTab(), R.id.rl_pay, 1);
        // The pay list holds product 2001, checked through p_type, and its toggle starts off.
        assertEquals("账户充值", name(list, 0));
        ToggleButton toggle = list.getChildAt(0).findViewById(R.id.tg_protect);
        assertFalse(toggle.isChecked());
        flip(list, 0, true);
        assertEquals("1", serverState("2001", false));
        assertTrue(toggle.isChecked());
    }

    @Test
    public void refusedToggleIsSetBackOnceAndSendsNothingMore() {
        bind("alice", "13800000001", "1");
        ListView list = openList(protectTab(), R.id.rl_lock, 2);
        // Alice is unbound on the server after the list has loaded, so the next toggle is refused.
        new SMSSendRequest().request(SMSType.BY_USERNAME.getCode(), "alice");
        new UnbundlingRequest().request("alice", server.lastSmsCode("13800000001"), sn, ""); // unbound elsewhere since

        // The toggle is expected back off and enabled after the refusal.
        flip(list, 1, false); // refused (2005): set back to off and enabled again
        // Waits about 500 ms so any further request would have time to reach the server.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end); // time for any further request to be sent
        assertFalse(((ToggleButton) list.getChildAt(1).findViewById(R.id.tg_protect)).isChecked());
        // Exactly one add_p_u and no del_p_u: setting the toggle back must not send a delete.
        assertEquals(1, server.requests("add_p_u"));
        assertEquals(0, server.requests("del_p_u"));
        assertEquals("0", serverState("1002", true));
    }
}
