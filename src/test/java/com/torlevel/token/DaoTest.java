/*
 * Exercises the local stores directly, with no server involved: passports, messages, the token,
 * ads and the app record. The passport tests pin down the selection rule. While any passport
 * exists exactly one is selected, and the newest by creation time takes over when the selected one
 * disappears. The message tests check ordering, unread counts, and that an update leaves the
 * creation time alone. The token test checks that empty fields never overwrite saved ones and that
 * the pin is not stored as typed. The ad test checks that parsing stops at the first item without
 * a url.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlevel.token.dao.AdDao;
import com.torlevel.token.dao.MessageDao;
import com.torlevel.token.dao.PassportDao;
import com.torlevel.token.dao.TokenDao;
import com.torlevel.token.model.AdItem;
import com.torlevel.token.model.AppRecoder;
import com.torlevel.token.model.Message;
import com.torlevel.token.model.Passport;
import com.torlevel.token.model.Token;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The stores the jobs rest on. */
public class DaoTest extends AppTest {

    /**
     * Builds an unsaved passport with a fixed phone number and VIP level. The creation time
     * decides which passport counts as newest.
     */
    private static Passport passport(String username, long created) {
        Passport passport = new Passport();
        passport.setUsername(username);
        passport.setCellphone("13800000000");
        passport.setVipLevel("1");
        passport.setCreate_time(created);
        return passport;
    }

    /**
     * Collects the usernames marked as selected, so a test can assert that there is exactly one.
     */
    private static List<String> selected(PassportDao dao) {
        List<String> names = new ArrayList<>();
        for (Passport p : dao.list()) {
            if (p.isSelected()) {
                names.add(p.getUsername());
            }
        }
        return names;
    }

    @Test
    public void passportsKeepExactlyOneSelected() {
        PassportDao dao = App.daoManager.getPassportDao();
        // An empty store has no selection.
        assertNull(dao.findSelected());
        // The first passport saved becomes selected by itself.
        dao.save(passport("alice", 1_000));
        assertEquals(List.of("alice"), selected(dao));
        dao.save(passport("bob", 2_000));
        dao.save(passport("carol", 3_000));
        assertEquals(List.of("alice"), selected(dao)); // adding keeps the choice

        Passport bob = dao.findByUsername("bob");
        bob.setCellphone("13911112222");
        dao.save(bob);
        assertEquals(3, dao.list().size());
        // Saving a passport that already exists updates it, so the count stays at three.
        assertEquals("13911112222", dao.findById(bob.getId()).getCellphone());
        assertEquals(List.of("alice"), selected(dao));

        dao.changeSelected(bob.getId());
        assertEquals(List.of("bob"), selected(dao));
        dao.delete(bob.getId()); // the selected one goes: the newest is chosen
        assertEquals(List.of("carol"), selected(dao));
        // Deleting a passport that is not selected leaves the choice unchanged.
        dao.delete(dao.findByUsername("alice").getId());
        assertEquals(List.of("carol"), selected(dao));

        Passport noLevel = passport("dave", 500);
        noLevel.setVipLevel("");
        dao.save(noLevel);
        // An empty VIP level is stored as "-1".
        assertEquals("-1", dao.findByUsername("dave").getVipLevel());
        // A null username finds nothing instead of failing.
        assertNull(dao.findByUsername(null));
    }

    @Test
    public void saveAllReplacesTheListAndKeepsTheSelectedUsername() {
        PassportDao dao = App.daoManager.getPassportDao();
        dao.save(passport("alice", 1_000));
        dao.save(passport("bob", 2_000));
        dao.changeSelected(dao.findByUsername("bob").getId());

        // The new list arrives out of order. list() returns it sorted by creation time: 1000,
        // 2000, 5000.
        dao.saveAll(List.of(passport("bob", 2_000), passport("erin", 5_000), passport("alice", 1_000)));
        List<String> names = new ArrayList<>();
        for (Passport p : dao.list()) {
            names.add(p.getUsername());
        }
        assertEquals(List.of("alice", "bob", "erin"), names); // oldest first
        assertEquals(List.of("bob"), selected(dao));

        dao.saveAll(List.of(passport("frank", 7_000), passport("gina", 9_000)));
        // Neither passport was selected before, so gina, created at 9000, wins over frank at 7000.
        assertEquals(List.of("gina"), selected(dao)); // bob gone: the newest
        // An empty list clears every passport and leaves no selection.
        dao.saveAll(new ArrayList<>());
        assertTrue(dao.list().isEmpty());
        assertNull(dao.findSelected());
    }

    @Test
    public void messagesComeNewestFirstAndTrackUnread() {
        MessageDao dao = App.daoManager.getMessageDao();
        long a = dao.save(MainScreenTest.message("a", "1", 1_000));
        long c = dao.save(MainScreenTest.message("c", "3", 3_000));
        Message read = MainScreenTest.message("b", "2", 2_000);
        read.setRead(true);
        dao.save(read);
        // Unfiltered, the messages come newest first: 3000, 2000, 1000. Filtered to unread, only c
        // and a remain.
        assertEquals(List.of("c", "b", "a"), titles(dao.list(false)));
        assertEquals(List.of("c", "a"), titles(dao.list(true)));
        assertEquals(2, dao.countUnread());

        Message first = dao.load(a);
        first.setTitle("a2");
        first.setRead(true);
        first.setCreate_time(9_000);
        // The update changes the title and the read flag, but the new time 9000 is ignored.
        dao.update(first);
        assertEquals(1_000, dao.load(a).getCreate_time()); // an update keeps the time
        assertEquals(List.of("c"), titles(dao.list(true)));

        dao.setAllRead();
        assertEquals(0, dao.countUnread());
        assertTrue(dao.load(c).isRead());
        dao.delete(c);
        assertNull(dao.load(c));
        // With c gone, b at 2000 still comes before a2 at 1000.
        assertEquals(List.of("b", "a2"), titles(dao.list(false)));
        dao.deleteAll();
        assertTrue(dao.list(false).isEmpty());
        assertNull(dao.load(a));
    }

    private static List<String> titles(List<Message> messages) {
        List<String> titles = new ArrayList<>();
        for (Message m : messages) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    @Test
    public void tokenSaveSkipsEmptyFieldsAndHidesThePin() {
        TokenDao dao = App.daoManager.getTokenDao();
        // With nothing saved, load gives an empty token rather than null, and its time difference
        // is zero.
        Token empty = dao.load();
        assertNull(empty.getSn());
        assertNull(empty.getPin());
        assertEquals(0, empty.getTimeDifference());

        Token token = new Token();
        token.setSn("530005616615");
        token.setPin("8421");
        token.setTimeDifference(35_000);
        token.setLatestSync(1_740_823_200_000L);
        dao.save(token);
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("pin", null);
        // The pin is kept in the TOKEN preferences under "pin" in another form, yet it loads back
        // as 8421.
        assertNotEquals("8421", stored);
        Token blank = new Token(); // no sn or pin, zero difference
        blank.setLatestSync(0);
        // Saving a token with nothing set keeps every earlier value. A latest sync of 0 counts as
        // empty too.
        dao.save(blank);
        Token loaded = dao.load();
        assertEquals("530005616615", loaded.getSn());
        assertEquals("8421", loaded.getPin());
        assertEquals(35_000, loaded.getTimeDifference());
        assertEquals(1_740_823_200_000L, loaded.getLatestSync());

        Token behind = new Token(); // the phone's clock 20 s behind the server's
        behind.setTimeDifference(-20_000);
        // A negative difference is not treated as empty, so it replaces 35000.
        dao.save(behind);
        assertEquals(-20_000, dao.load().getTimeDifference());
    }

    @Test
    public void adsParseUpToTheFirstBadItemAndOutliveTheirVersion() {
        AdDao dao = App.daoManager.getAdDao();
        assertEquals(0, dao.adVer());
        assertTrue(dao.loadAd().isEmpty());
        // Item b has no url, so parsing keeps only a. Item c is dropped even though it is
        // complete.
        dao.saveAd(3, "{\"ver\":3,\"items\":["
                + "{\"name\":\"a\",\"img\":\"http://x/a.png\",\"url\":\"http://x/a\"},"
                + "{\"name\":\"b\",\"img\":\"http://x/b.png\"},"
                + "{\"name\":\"c\",\"img\":\"http://x/c.png\",\"url\":\"http://x/c\"}]}");
        assertEquals(3, dao.adVer());
        List<AdItem> ads = dao.loadAd();
        assertEquals(1, ads.size());
        assertEquals("http://x/a.png", ads.get(0).getImg());
        assertEquals("http://x/a", ads.get(0).getUrl());
        // Removing the version resets it to 0, but the stored ads stay.
        dao.removeAdVer();
        assertEquals(0, dao.adVer());
        assertEquals(1, dao.loadAd().size());
    }

    @Test
    public void appRecordStartsWithFiveIdCardTriesAndNoTimes() {
        // A fresh record allows five ID card tries and has every timestamp at 0.
        AppRecoder fresh = App.daoManager.getRecoderDao().load();
        assertEquals(5, fresh.getIdCardValidateCount());
        assertEquals(0, fresh.getLastSendSMSTime());
        assertEquals(0, fresh.getLastIDCardValidateTime());
        assertEquals(0, fresh.getLastUploadDeviceTime());
        fresh.setIdCardValidateCount(0);
        fresh.setLastUploadDeviceTime(42);
        App.daoManager.getRecoderDao().save(fresh);
        AppRecoder loaded = App.daoManager.getRecoderDao().load();
        assertEquals(0, loaded.getIdCardValidateCount());
        assertEquals(42, loaded.getLastUploadDeviceTime());
    }
}
