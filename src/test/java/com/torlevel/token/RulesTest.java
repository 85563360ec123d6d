package com.torlevel.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.torlevel.token.dao.LaunchLockDao;
import com.torlevel.token.helper.Calculate;
import com.torlevel.token.helper.OTOP;
import com.torlevel.token.model.LaunchLock;
import com.torlevel.token.util.StringUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.LongPredicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules under jobs 2, 6, 7, 12 and 19: the code, the intervals, masking, the lock store. */
public class RulesTest extends AppTest {

    /** 2025-03-01 10:00:00 UTC, the start of a 30 s window. */
    private static final long WINDOW = 1_740_823_200_000L;
    private static final String KEY = "5300056166158421";

    /**
     * The code as specified: HMAC-SHA512 keyed with the key's bytes over "yyyyMMddHHmm" in the
     * server's zone (China Standard Time, whatever the phone's) plus "0" (seconds 0-29) or "1",
     * truncated the RFC 4226 way to six digits.
     */
    private static String reference(byte[] key, long time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            String[] at = format.format(new Date(time)).split(" ");
            String minute = at[0];
            String half = at[1].compareTo("30") < 0 ? "0" : "1";
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key, "RAW"));
            byte[] hash = mac.doFinal((minute + half).getBytes(StandardCharsets.US_ASCII));
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void codeIsTheSameWithinAWindowAndNewInTheNext() {
        String code = OTOP.generate(KEY, WINDOW);
        assertTrue(code.matches("\\d{6}"));
        assertEquals(reference(KEY.getBytes(StandardCharsets.US_ASCII), WINDOW), code);
        assertEquals(code, OTOP.generate(KEY, WINDOW + 29_999));
        String next = OTOP.generate(KEY, WINDOW + 30_000);
        assertNotEquals(code, next);
        assertEquals(reference(KEY.getBytes(StandardCharsets.US_ASCII), WINDOW + 30_000), next);
        assertNotEquals(code, OTOP.generate(KEY, WINDOW - 1));
        assertNotEquals(code, OTOP.generate("5300056166150000", WINDOW));
    }

    @Test
    public void hexKeepsLeadingZeroBytesAndIsNotPadded() throws Exception {
        Method bytes = OTOP.class.getDeclaredMethod("hexStr2Bytes", String.class);
        bytes.setAccessible(true);
        assertArrayEquals(new byte[] {0x00, (byte) 0xff}, (byte[]) bytes.invoke(null, "00ff"));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01}, (byte[]) bytes.invoke(null, "000001"));
        // A key starting with a zero byte keeps it, so its code differs from the key without it.
        String zeroKey = "\u0000" + KEY;
        byte[] expectedKey = ("\u0000" + KEY).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(reference(expectedKey, WINDOW), OTOP.generate(zeroKey, WINDOW));
        assertNotEquals(OTOP.generate(KEY, WINDOW), OTOP.generate(zeroKey, WINDOW));

        assertEquals("4131", OTOP.toHexString("A1"));
        assertEquals("a", OTOP.toHexString("\n"));
        assertEquals("4e2d", OTOP.toHexString("\u4e2d"));
        assertEquals("", OTOP.toHexString(""));
    }

    @Test
    public void intervalsHoldOnlyForPastTimesInsideTheirLength() {
        long now = System.currentTimeMillis();
        LongPredicate sms = Calculate::isInSMSSendInterval;
        assertTrue(sms.test(now - 1_000));
        assertTrue(sms.test(now - 55_000));
        assertFalse(sms.test(now - 60_000));
        assertFalse(sms.test(now + 10_000));
        assertFalse(sms.test(0));
        LongPredicate[] daily = {Calculate::isInIDCardValidateInterval, Calculate::isInUploadDeviceInterval};
        for (LongPredicate day : daily) {
            assertTrue(day.test(now - 1_000));
            assertTrue(day.test(now - 23 * 3_600_000L));
            assertFalse(day.test(now - 24 * 3_600_000L));
            assertFalse(day.test(now + 60_000));
            assertFalse(day.test(0));
        }
    }

    @Test
    public void blankAndMaskedStrings() {
        assertTrue(StringUtil.isBlankStr(null));
        assertTrue(StringUtil.isBlankStr(""));
        assertTrue(StringUtil.isBlankStr(" \t\n"));
        assertFalse(StringUtil.isBlankStr(" a "));

        assertEquals("138*****678", StringUtil.addAsterisk("13812345678"));
        assertEquals("a***e", StringUtil.addAsterisk("alice"));
        assertEquals("a*c", StringUtil.addAsterisk("abc"));
        assertEquals("a*", StringUtil.addAsterisk("ab"));
        assertEquals("a", StringUtil.addAsterisk("a"));
        assertEquals("", StringUtil.addAsterisk(""));
        assertEquals("", StringUtil.addAsterisk(null));
    }

    @Test
    public void launchLockStoresPasswordsReversedInBase64() {
        LaunchLockDao dao = App.daoManager.getLaunchLockDao();
        LaunchLock fresh = dao.load();
        assertFalse(fresh.isLocked() || fresh.isGestureLocked() || fresh.isDigitalLocked());
        assertNull(fresh.getGesturePassword());
        assertNull(fresh.getDigitalPassword());
        assertEquals(5, fresh.getTryLimit());

        LaunchLock lock = new LaunchLock();
        lock.setLocked(true);
        lock.setGestureLocked(true);
        lock.setGesturePassword("0125");
        lock.setDigitalPassword("1234");
        lock.setTryLimit(2);
        dao.save(lock);
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("LAUNCHLOCK", Context.MODE_PRIVATE).getString("digitalPassword", null);
        assertNotEquals("1234", stored);
        assertEquals("4321", new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8));
        LaunchLock loaded = dao.load();
        assertEquals("0125", loaded.getGesturePassword());
        assertEquals("1234", loaded.getDigitalPassword());
        assertEquals(2, loaded.getTryLimit());
        assertTrue(loaded.isLocked() && loaded.isGestureLocked() && !loaded.isDigitalLocked());

        // Saving without passwords keeps the stored ones.
        LaunchLock off = new LaunchLock();
        dao.save(off);
        loaded = dao.load();
        assertFalse(loaded.isLocked());
        assertEquals("0125", loaded.getGesturePassword());
        assertEquals("1234", loaded.getDigitalPassword());
        assertEquals(5, loaded.getTryLimit());
    }
}
