/*
 * Exercises the tab bar, back key, return to the foreground, page bridge and options menu of a
 * logged-in MainActivity. Most tests get one tab browser's WebAppInterface from Device.bridge and
 * call it as page script would. They then idle the main looper so work posted back to the UI runs
 * before the asserts. A browser is set to about:blank first wherever the test must tell whether
 * the app reloaded it, since a reload leaves C.hosts[i] as the last loaded URL.
 */
package com.talnonix.infea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talnonix.c.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 (tabs), 4 (back key), 5 (back to the foreground), 6 (the page bridge) and 14 (the menu). */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Icon filters are compared with these using assertEquals. Selected means white, and every
     * other tab means dark grey, both SRC_IN.
     */
    private static final PorterDuffColorFilter WHITE = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    private static final PorterDuffColorFilter GREY = new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);

    @Test
    public void selectingATabShowsItRecoloursTheIconsHidesItsBadgeAndReloadsItOnceWhenMarked() throws Exception {
        MainActivity main = Device.login();
        WebAppInterface page = Device.bridge(main.p0fragment.browser);
        // set_badge and reload_tabNo count tabs from 1, so 3 means tab_badges[2] and p2fragment.
        page.set_badge(3, 7);
        page.reload_tabNo(3);
        Device.idle(0);
        assertEquals(View.VISIBLE, main.tab_badges[2].getVisibility());
        main.p2fragment.browser.loadUrl("about:blank");
        // Selecting the marked tab must reload C.hosts[2] over about:blank, hide its badge and
        // recolour the icons.
        main.tabLayout.getTabAt(2).select();
        Device.idle(0);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(WHITE, main.tabLayout.getTabAt(2).getIcon().getColorFilter());
        assertEquals(GREY, main.tabLayout.getTabAt(0).getIcon().getColorFilter());
        assertEquals(View.GONE, main.tab_badges[2].getVisibility());
        assertEquals(C.hosts[2], shadowOf(main.p2fragment.browser).getLastLoadedUrl());

        main.p2fragment.browser.loadUrl("about:blank");
        main.tabLayout.getTabAt(0).select();
        main.tabLayout.getTabAt(2).select();
        Device.idle(0);
        // The mark was used up by the first selection, so selecting the tab again does not reload
        // it.
        assertEquals("about:blank", shadowOf(main.p2fragment.browser).getLastLoadedUrl());
    }

    @Test
    public void backKeyRunsThePagesGoBackOnceLoadedElseHistoryElseCloses() throws Exception {
        MainActivity main = Device.login();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(main.p0fragment.browser).getWebViewClient().onPageFinished(main.p0fragment.browser, C.hosts[0]);
        // Once tab zero's page has finished loading, back is handed to the page as
        // javascript:goBack(), and onKeyDown returns true.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:goBack()", shadowOf(main.p0fragment.browser).getLastLoadedUrl());

        // With the tab marked not loaded, back falls to WebView history and must call goBack
        // exactly once.
        C.tabs_loaded[0] = false;
        shadowOf(main.p0fragment.browser).setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(main.p0fragment.browser).getGoBackInvocations());

        shadowOf(main.p0fragment.browser).setCanGoBack(false);
        // With no page and no history left, back must finish the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backToTheForegroundReloadsTheTabUnlessTheAppOpenedTheScreenOrAPageBlocksIt() throws Exception {
        MainActivity main = Device.login();
        WebAppInterface page = Device.bridge(main.p0fragment.browser);
        main.p0fragment.browser.loadUrl("about:blank");
        // The full pause-to-resume cycle, as when the app comes back to the foreground, must
        // reload tab zero.
        Device.controller.pause().stop().restart().start().resume();
        assertEquals(C.hosts[0], shadowOf(main.p0fragment.browser).getLastLoadedUrl());

        main.p0fragment.browser.loadUrl("about:blank");
        // After openExtBrowser, the next return must not reload.
        page.openExtBrowser("http://example.org/");
        Device.controller.pause().stop().restart().start().resume();
        assertEquals("about:blank", shadowOf(main.p0fragment.browser).getLastLoadedUrl());

        // The names are used as they stand. After the block call the return leaves about:blank,
        // and after the unblock call the tab reloads again.
        page.Blolck_EnterForeground_Reload();
        Device.controller.pause().stop().restart().start().resume();
        assertEquals("about:blank", shadowOf(main.p0fragment.browser).getLastLoadedUrl());
        page.Unblolck_EnterForeground_Reload();
        Device.controller.pause().stop().restart().start().resume();
        assertEquals(C.hosts[0], shadowOf(main.p0fragment.browser).getLastLoadedUrl());
    }

    @Test
    public void bridgeMovesBetweenTabsAndMarksThem() throws Exception {
        MainActivity main = Device.login();
        WebAppInterface page = Device.bridge(main.p1fragment.browser);
        // get_tabNo gives 1 for p1fragment, that is, it counts from 0.
        assertEquals(1, page.get_tabNo());
        assertEquals(C.hosts[1], page.get_tabUrl());
        assertEquals(main.session_id, page.get_session_id());

        page.set_badge(2, 4);
        Device.idle(0);
        assertEquals("4", main.tab_badges[1].getText().toString());
        // A count of 0 hides the badge. reload_login must set the fourth tab's title to the
        // decoded percent-encoded name.
        page.set_badge(2, 0);
        page.reload_login("%D0%98%D0%B2%D0%B0%D0%BD", "", "");
        Device.idle(0);
        assertEquals(View.GONE, main.tab_badges[1].getVisibility());
        assertEquals("Иван", ((TextView) main.tabLayout.getTabAt(3).getCustomView().findViewById(android.R.id.text1)).getText().toString());

        // open_tab_with_url counts from 0, so 2 selects pager item 2 and loads the URL in
        // p2fragment.
        page.open_tab_with_url(2, "http://example.org/a");
        Device.idle(200);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals("http://example.org/a", shadowOf(main.p2fragment.browser).getLastLoadedUrl());
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        shadowOf(main.getPackageManager()).installPackage(other);
        // This broadcast is sent from another installed package's context. It must not move the
        // pager, which stays on item 2 rather than 0.
        main.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent("Open_Tab_With_Url").putExtra("url", "http://example.org/b").putExtra("tab_no", 0));
        Device.idle(200);
        assertEquals(2, main.viewPager.getCurrentItem());
        // open_tab_no counts from 0, and reloadnow_tabNo(3) reloads p2fragment at once.
        // reload_tabNo(4) only sets p3fragment.reload.
        page.open_tab_no(3);
        Device.idle(200);
        assertEquals(3, main.viewPager.getCurrentItem());
        page.reloadnow_tabNo(3);
        Device.idle(0);
        assertEquals(C.hosts[2], shadowOf(main.p2fragment.browser).getLastLoadedUrl());
        page.reload_tabNo(4);
        assertTrue(main.p3fragment.reload);

        page.finish();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bridgeGivesTheDevicesAccountsFilesToastsLocationAndPermissions() throws Exception {
        MainActivity main = Device.login();
        WebAppInterface page = Device.bridge(main.p0fragment.browser);
        AccountManager accounts = AccountManager.get(main);
        shadowOf(accounts).addAccount(new Account("ivan@example.bg", "com.google"));
        shadowOf(accounts).addAccount(new Account("ivan", "com.twitter"));
        assertEquals(",ivan@example.bg", page.get_account_emails());

        page.saveInFile("notes.json", "{\"a\":1}");
        assertEquals("{\"a\":1}", page.loadFromFile("notes.json"));
        // Both the name "-1" and a missing file give {"return":-1}.
        assertEquals("{\"return\":-1}", page.loadFromFile("-1"));
        assertEquals("{\"return\":-1}", page.loadFromFile("missing.json"));

        page.showToast("Здравей");
        assertEquals("Здравей", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locations = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, getLocation returns "." and shows the location-off dialog.
        assertEquals(".", page.getLocation());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Местоположението е изключено"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.7);
        here.setLongitude(23.3);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The last known GPS location is returned as latitude and longitude joined by a comma:
        // 42.7 and 23.3 give "42.7,23.3".
        assertEquals("42.7,23.3", page.getLocation());

        // Location and camera are already granted, so only WRITE_EXTERNAL_STORAGE may be
        // requested.
        page.checkForPermitions();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void optionsMenuInflates() throws Exception {
        MainActivity main = Device.login();
        MenuBuilder menu = new MenuBuilder(main);
        // onCreateOptionsMenu returns true but adds no items.
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }
}
