/*
 * Drives QR-code login against the live test server. The Password tab's QR button opens the
 * capture screen, synthetic camera frames that carry a session token go to its preview callback,
 * and the passports screen then logs in with the dynamic code. An unknown session first yields the
 * not-exist dialog, and the real session is picked so the screen's own decoder can read it. Two
 * more cases cover a refused login and a non-XML answer.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.torlevel.token.activity.CaptureActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.activity.PassportsActivity;
import com.torlevel.token.network.QRCodeRequest;
import com.torlevel.token.network.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * QR-code login: the Password tab's QR button, the camera reading a website's QR code, the
 * session checked, a passport chosen and logged in with the dynamic code.
 */
public class QrLoginTest extends LiveServerTest {

    /**
     * Two passports are bound so the passport list offers a choice, and the permissions are
     * granted before any activity is built.
     */
    @Before
    public void bindTwoPassports() {
        activate();
        bind("alice", "13800000001", "1");
        bind("staff_eve", null, "6");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void logsInWithTheChosenPassport() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_erweima).performClick();
        CaptureActivity capture = open(main, CaptureActivity.class);
        // The capture screen's number extra must reach the passports screen unchanged, as checked
        // below.
        String number = capture.getIntent().getStringExtra("number");

        // The server never issued this token, so the check fails and the screen shows the
        // not-exist message.
        show(capture, "no-such-session");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notFound = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(capture.getString(R.string.capture_not_exist), shadowOf(notFound).getMessage().toString());
        // Dismissing the dialog and idling the main looper lets the screen take the next frame.
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String session = readableSession(capture);
        show(capture, session);
        Intent chosen = started(capture);
        assertEquals("capture", chosen.getStringExtra("flag"));
        assertEquals(session, chosen.getStringExtra("QRCode"));
        assertEquals(number, chosen.getStringExtra("number"));

        PassportsActivity passports = Robolectric.buildActivity(PassportsActivity.class, chosen).setup().get();
        ListView list = passports.findViewById(R.id.ls_passports);
        until(() -> list.getOnItemClickListener() != null);
        // The DAO's list order is not assumed: with two passports bound, staff_eve sits at index 0
        // or 1.
        int staff = App.daoManager.getPassportDao().list().get(0).getUsername().equals("staff_eve") ? 0 : 1;
        shadowOf(list).performItemClick(staff);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(passports.getString(R.string.passports_login_confirm, "staff_eve"), shadowOf(confirm).getMessage().toString());
        AlertDialog success = dialogAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(passports.getString(R.string.passports_login_succ), message(success));
        // The server records which account logged the session in, and the app marks that passport
        // as selected.
        assertEquals("staff_eve", server.qrLoginUser(session));
        assertEquals("staff_eve", App.daoManager.getPassportDao().findSelected().getUsername());
    }

    @Test
    public void refusedLoginShowsTheServersReason() {
        // The intent is built directly with an unknown session, so no camera is needed. The server
        // answers 3001 with the description asserted below for an unknown or already used session.
        Intent chosen = new Intent(RuntimeEnvironment.getApplication(), PassportsActivity.class)
                .putExtra("flag", "capture").putExtra("QRCode", "no-such-session").putExtra("number", "000000");
        PassportsActivity passports = Robolectric.buildActivity(PassportsActivity.class, chosen).setup().get();
        ListView list = passports.findViewById(R.id.ls_passports);
        until(() -> list.getOnItemClickListener() != null);
        shadowOf(list).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog refused = dialogAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("二维码已失效", message(refused));
        // No progress dialog may still be showing once the refusal appears.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void answerThatIsNotXmlCountsAsNoAnswer() throws IOException {
        // Port 0 gives a free port; every path answers 200 with plain text, and both request types
        // must return null rather than fail.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            byte[] page = "Service busy".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        busy.start();
        try {
            // Sessions still come from the live server, but the requests go to the busy one, so
            // only the non-XML body decides the result.
            Request.server = "http://127.0.0.1:" + busy.getAddress().getPort() + "/";
            assertNull(new QRCodeRequest().request("check", server.createQrSession()));
            assertNull(new QRCodeRequest().request("login", server.createQrSession(), "000000", "alice"));
        } finally {
            busy.stop(0);
        }
    }

    /** Hands the camera's preview callback a frame (NV21) showing a QR code of the text. */
    private static void show(CaptureActivity capture, String text) throws Exception {
        shadowOf(camera(capture)).invokePreviewCallback(frame(capture, text));
    }

    /**
     * A new QR-login session whose code the screen's own decoder reads in a still frame: zxing's
     * detector misses about one random code in a hundred drawn this cleanly, where a phone would
     * read one of the next frames.
     */
    private String readableSession(CaptureActivity capture) throws Exception {
        Camera.Size size = camera(capture).getParameters().getPreviewSize();
        // decode is invoked with a null receiver, so it is static; it takes a frame and the
        // preview width and height.
        Method decode = CaptureActivity.class.getDeclaredMethod("decode", byte[].class, int.class, int.class);
        decode.setAccessible(true);
        String session;
        do {
            session = server.createQrSession();
        } while (decode.invoke(null, frame(capture, session), size.width, size.height) == null);
        return session;
    }

    private static Camera camera(CaptureActivity capture) throws Exception {
        // Reads the capture screen's private camera field; its shadow is what receives the frames.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(capture);
    }

    /** A preview frame (NV21: the luminance plane first) of the capture's camera showing a QR code of the text. */
    private static byte[] frame(CaptureActivity capture, String text) throws Exception {
        Camera.Size size = camera(capture).getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a width×height luminance plane followed by width×height/2 bytes of
        // interleaved chroma, hence the factor 3/2; the chroma bytes stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The code is drawn side×side in the top-left corner and everything else stays
                // light. For a 640×480 preview, side is 480, the frame is 460 800 bytes, and
                // columns 480–639 stay white.
                boolean dark = x < side && y < side && code.get(x, y);
                // Luminance is 0 for a dark module and 255 (stored as byte -1) for a light one.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
