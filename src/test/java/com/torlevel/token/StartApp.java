package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torlevel.token.activity.LauncherActivity;
import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.network.RegisterToPushServerRequest;
import com.torlevel.token.network.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.TokenServer;

/**
 * The start command (see README): the stand-in server, then the app as the phone launches it.
 * Prints the dynamic code that the Password tab shows and saves the screen as target/start.png.
 * Its name keeps it out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        TokenServer server = TokenServer.start(0);
        try {
            Request.server = server.url();
            RegisterToPushServerRequest.pushServer = server.url();

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Activation runs while the launch screen waits its 3 s.
            AppTest.until(() -> App.daoManager.getTokenDao().load().getSn() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            MainActivity main = AppTest.open(launcher, MainActivity.class);

            TextView code = main.findViewById(R.id.tv_numbers);
            System.out.println("Serial: " + App.daoManager.getTokenDao().load().getSn());
            System.out.println("Dynamic password: " + code.getText());
            assertEquals(11, code.getText().length());

            View screen = main.getWindow().getDecorView();
            // Robolectric's TabHost shadow adds the tab indicators to the host itself; for the
            // picture they go into the TabWidget, where the phone puts them.
            ViewGroup host = main.findViewById(android.R.id.tabhost);
            TabWidget tabs = main.findViewById(android.R.id.tabs);
            tabs.setStripEnabled(false);
            while (host.getChildCount() > 1) {
                View indicator = host.getChildAt(1);
                host.removeView(indicator);
                tabs.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
