/*
 * Covers the ad carousel on the main screen and the game grid on its third tab, against a live
 * test server. Ads are fetched and stored with a version, then shown as pages tagged with their
 * image URLs. The images load in the background, and tapping a page opens its link. Other tests
 * hold the server's lock so ads arrive after the carousel's first auto-scroll. They also set the
 * shadowed connectivity to offline to check stored ads and the default page. The grid test checks
 * that web links open and other links are refused with a dialog.
 */
package com.torlevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.torlevel.token.activity.MainActivity;
import com.torlevel.token.model.AdItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 4 and 5: the ad carousel on the Password tab and the game grid on the Settings tab. */
public class AdsTest extends LiveServerTest {

    @Before
    public void activated() {
        activate();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the carousel to show this many pages, and returns it. */
    private static ViewPager carousel(MainActivity main, int pages) {
        ViewPager pager = main.findViewById(R.id.vp);
        // Both counts are checked because page() searches the pager's children, which may lag
        // behind the adapter's count.
        until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages && pager.getChildCount() == pages);
        return pager;
    }

    private static ImageView page(ViewPager pager, String img) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are matched by their tag, the image URL, so the order of the children does not
            // matter.
            if (img.equals(pager.getChildAt(i).getTag())) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + img);
    }

    private static void setOnline(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow lets the test replace the active network. Passing null leaves none,
        // so checkNetworkState would report offline.
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    @Test
    public void carouselShowsServerAdsWithImagesDotsLinksAndScrolls() {
        MainActivity main = main();
        ViewPager pager = carousel(main, 2);
        List<AdItem> stored = App.daoManager.getAdDao().loadAd();
        // Version 3 and the first ad's name show that the server's ads were stored before they
        // were displayed.
        assertEquals(3, App.daoManager.getAdDao().adVer());
        assertEquals("春季活动", stored.get(0).getName());
        // With two ads, two dots are visible and the third stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_dot0).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_dot1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.v_dot2).getVisibility());

        ImageView spring = page(pager, server.url() + "img/ad_spring.png");
        ImageView token = page(pager, server.url() + "img/ad_token.png");
        until(() -> spring.getDrawable() != null && token.getDrawable() != null); // downloaded

        token.performClick();
        Intent open = started(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.url() + "page/token", open.getDataString());

        // The carousel starts on the first page.
        assertEquals(0, pager.getCurrentItem());
        until(() -> pager.getCurrentItem() == 1); // the auto-scroll's first step comes after 1 s
    }

    @Test
    public void carouselScrollsWhenItsAdsComeAfterTheFirstStep() throws InterruptedException {
        MainActivity main;
        synchronized (server) { // the server answers nothing while its lock is held
            main = main();
            Thread.sleep(1_500); // the first step runs while the carousel has no pages yet
        }
        // The pages arrive only after the lock is released, and the carousel must still move on to
        // page 1 afterwards.
        ViewPager pager = carousel(main, 2);
        until(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void storedAdsAreUsedOfflineAndTheDefaultPageWhenThereAreNone() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is saved here so it can be restored halfway through the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        setOnline(null);
        MainActivity first = main();
        ViewPager pager = carousel(first, 1);
        ImageView defaultPage = (ImageView) pager.getChildAt(0);
        // With no stored ads and no network, the single default page has a background but no
        // downloaded image.
        assertNull(defaultPage.getDrawable());
        assertNotNull(defaultPage.getBackground());
        assertEquals(View.VISIBLE, first.findViewById(R.id.v_dot0).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.v_dot1).getVisibility());

        setOnline(network);
        // One online start fetches and stores two ads. The next start, offline, must show them
        // from storage.
        carousel(main(), 2);
        setOnline(null);
        MainActivity offline = main();
        ViewPager stored = carousel(offline, 2);
        ImageView spring = page(stored, server.url() + "img/ad_spring.png");
        spring.performClick();
        // The stored link still opens while the network is off.
        assertEquals(server.url() + "page/spring", started(offline).getDataString());
    }

    @Test
    public void gameGridOpensWebLinksAndRefusesOthers() {
        MainActivity main = main();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Switching tabs posts work to the main looper, so the looper is idled before the grid is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.app_recommend);
        until(() -> grid.getChildCount() == 2
                && "星辰传说".equals(((TextView) grid.getChildAt(0).findViewById(R.id.name_au)).getText().toString()));
        // The games have their own version, 2, kept apart from the ad version 3.
        assertEquals(2, App.daoManager.getAdDao().adGameVer());
        assertEquals("远海征途", ((TextView) grid.getChildAt(1).findViewById(R.id.name_au)).getText().toString());
        ImageView star = grid.getChildAt(0).findViewById(R.id.view_au);
        until(() -> star.getDrawable() != null);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.url() + "page/star", web.getDataString());

        AlertDialog refused = dialogAfter(() -> grid.performItemClick(grid.getChildAt(1), 1, 0)); // market://
        assertEquals(main.getString(R.string.setting_uri), message(refused));
        // The next started intent may be null or some other intent. Either way it is not a view
        // intent for the refused link.
        Intent none = shadowOf(main).getNextStartedActivity();
        assertNotEquals(Intent.ACTION_VIEW, none == null ? null : none.getAction());
    }
}
