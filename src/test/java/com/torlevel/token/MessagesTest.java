/*
 * Robolectric tests of the messages list screen. Messages are saved straight through the message
 * DAO with chosen titles, read flags and times, then MessagesActivity is built and each adapter
 * row is read back as its title with a "*" in front when the unread tag shows. The main test keeps
 * one list open and runs it through the unread filter, opening a text message and a link message,
 * a cancelled and a confirmed long-press delete, mark-all-read and delete-all. Between steps it
 * pauses and resumes the activity so the list reloads from the DAO. openList sets the three shared
 * fields and must run before rows or getView calls.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlevel.token.activity.MessageActivity;
import com.torlevel.token.activity.MessagesActivity;
import com.torlevel.token.model.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Job 17: the messages list, its menu, deleting, and opening one message. */
public class MessagesTest extends AppTest {

    /**
     * One day in milliseconds, used to space the saved messages apart so their newest-first order
     * is fixed.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Time of the newest message; the other messages sit whole days before it, so the order is
     * Security (T), Event (T - DAY), Notice (T - 2 DAY), Promo (T - 3 DAY).
     */
    private static final long T = 1_740_823_200_000L;

    /**
     * Kept so the main test can drive pause, stop, restart and resume, which makes the screen
     * reload after a message screen or a new save.
     */
    private ActivityController<MessagesActivity> controller;
    private MessagesActivity screen;
    private ListView list;

    /**
     * Builds the message through MainScreenTest.message and then sets its uri and read flag. A
     * null uri gives a text message and a set uri gives a web page. Returns the id from the DAO's
     * save, which the tests use to load the row again and check its read flag.
     */
    private long save(String title, String content, String uri, boolean read, long time) {
        Message message = MainScreenTest.message(title, content, time);
        message.setUri(uri);
        message.setRead(read);
        return App.daoManager.getMessageDao().save(message);
    }

    private void openList() {
        // setup runs create, start and resume, so the list is filled before its views are looked
        // up.
        controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.ls_messages);
    }

    /** Each row's title, with "*" before it when the unread tag shows. */
    private List<String> rows() {
        // Idles the main looper first, so queued adapter changes have landed before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so rows
            // off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            boolean unread = row.findViewById(R.id.tx_messages_tag).getVisibility() == View.VISIBLE;
            rows.add((unread ? "*" : "") + ((TextView) row.findViewById(R.id.tx_messages_title)).getText());
        }
        return rows;
    }

    /**
     * Clicks a button on the most recent dialog, then idles so the list change it causes is
     * visible. In these dialogs BUTTON_POSITIVE cancels and BUTTON_NEGATIVE carries out the
     * action, as the delete steps below show.
     */
    private void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFiltersMarksReadOpensAndDeletes() {
        long notice = save("Notice", "Welcome", null, true, T - 2 * DAY);
        long page = save("Event", "", "http://example.com/event", false, T - DAY);
        long newest = save("Security", "Password changed", null, false, T);
        openList();
        assertEquals(View.GONE, screen.findViewById(R.id.tx_messages_none).getVisibility());
        // Rows come newest first by time, and the two unread messages carry the star.
        assertEquals(List.of("*Security", "*Event", "Notice"), rows());
        View first = list.getAdapter().getView(0, null, list);
        // The first row's date is T formatted as year-month-day in the default locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(T),
                ((TextView) first.findViewById(R.id.tx_messages_date)).getText().toString());

        // Menu item 2 toggles the unread-only filter, so a second click shows all three rows
        // again.
        shadowOf(screen).clickMenuItem(2); // unread only
        assertEquals(List.of("*Security", "*Event"), rows());
        shadowOf(screen).clickMenuItem(2); // all again
        assertEquals(3, rows().size());

        // Tapping a text message shows it and marks it read.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Pause and stop the list before building the message screen, as leaving it would.
        controller.pause().stop();
        MessageActivity text = open(screen, MessageActivity.class);
        assertEquals("Security", ((TextView) text.findViewById(R.id.tx_message_title)).getText().toString());
        assertEquals("Password changed", ((TextView) text.findViewById(R.id.tx_message_content)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.web_message_content).getVisibility());
        // Opening a message marks it read in the DAO, not only on screen.
        assertTrue(App.daoManager.getMessageDao().load(newest).isRead());
        text.findViewById(R.id.btn_title_back).performClick();
        // Resuming reloads the rows, so Security loses its star.
        controller.restart().resume();
        assertEquals(List.of("Security", "*Event", "Notice"), rows());

        // A message with a link opens as a web page.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        // The item at position 1 is Event, whose uri is set, so it opens in the WebView and the
        // text view is hidden.
        MessageActivity web = open(screen, MessageActivity.class);
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_message_content).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.tx_message_content).getVisibility());
        assertEquals("http://example.com/event", shadowOf(web.<android.webkit.WebView>findViewById(R.id.web_message_content)).getLastLoadedUrl());
        assertTrue(App.daoManager.getMessageDao().load(page).isRead());

        // Long press: cancel keeps it, delete removes it.
        save("Promo", "Half price", null, false, T - 3 * DAY);
        // The full lifecycle cycle loads Promo, giving Security, Event, Notice and Promo; position
        // 2 is then Notice and is passed with Notice's id.
        controller.pause().stop().restart().resume();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, notice);
        // POSITIVE cancels, so all four rows remain.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows().size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, notice);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        // NEGATIVE deleted Notice; Event is read because it was opened above, and Promo is still
        // unread.
        assertEquals(List.of("Security", "Event", "*Promo"), rows());

        shadowOf(screen).clickMenuItem(1); // mark all read
        assertEquals(List.of("Security", "Event", "Promo"), rows());
        // Mark-all-read also clears the unread count in the DAO.
        assertEquals(0, App.daoManager.getMessageDao().countUnread());

        shadowOf(screen).clickMenuItem(3); // delete all
        // Delete-all confirmed with NEGATIVE empties the DAO, and the screen swaps the list for
        // the empty text.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(App.daoManager.getMessageDao().list(false).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tx_messages_none).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void fingerLongPressPromptsToDeleteWithoutOpening() {
        long id = save("Security", "Password changed", null, false, T);
        openList();
        // A real long press must raise the delete prompt without also acting as a tap: no activity
        // is started and the message stays unread.
        longPress(screen, list.getChildAt(0));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.messages_delete), String.valueOf(shadowOf(prompt).getMessage()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(App.daoManager.getMessageDao().load(id).isRead());
    }

    @Test
    public void noMessagesShowsTheEmptyTextAndNoMenu() {
        openList();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tx_messages_none).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With no messages, onPrepareOptionsMenu returns false, so the menu is not shown.
        assertFalse(screen.onPrepareOptionsMenu(new RoboMenu(screen)));
    }
}
