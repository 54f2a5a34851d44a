/*
 * Robolectric tests that drive the app through the page bridge and through broadcasts, checking
 * started intents and WebView shadows. The first test covers the bridge's openers and the
 * OpenMyBrowser broadcast, the internal browser's action bar and up button, and the external
 * browser. The second follows Facebook sign-in from the fourth tab through FBLoginActivity and the
 * test server's redirect back to the tab's callback. The third posts to the server on a broadcast
 * and checks that CloseApp stops the event service and exits.
 */
package com.talnonix.infea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.talnonix.c.C;
import com.talnonix.server.TalnonixServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.concurrent.Callable;

/** Jobs 7 (the internal browser), 8 (Facebook sign-in) and 13 (broadcasts without a page). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Takes the next intent the main activity started and asserts that it targets
     * MyBrowserActivity. It then builds that activity with the intent. Each call consumes one
     * started intent.
     */
    private static MyBrowserActivity open(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyBrowserActivity.class, intent).setup().get();
    }

    @Test
    public void eachOpenerShowsTheInternalBrowserAndItCloses() throws Exception {
        MainActivity main = Device.login();
        // Discards the MyBrowserActivity intent the login itself started, so the calls below see
        // only the bridge's.
        shadowOf(main).getNextStartedActivity();
        WebAppInterface page = Device.bridge(main.p0fragment.browser);

        page.openIntBrowser("http://example.org/a", "");
        MyBrowserActivity browser = open(main);
        ActionBar bar = browser.getSupportActionBar();
        assertEquals("http://example.org/a", shadowOf(browser.browser).getLastLoadedUrl());
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The browser's own bridge finishes it directly, with no broadcast.
        Device.bridge(browser.browser).closeIntBrowser();
        assertTrue(browser.isFinishing());

        page.openIntBrowser("http://example.org/b", "", "Заглавие");
        browser = open(main);
        assertEquals("Заглавие", browser.getSupportActionBar().getTitle().toString());
        main.sendBroadcast(new Intent("MyBrowserFBLogin").putExtra("FBLoginUrl", "http://example.org/fb"));
        // Broadcasts are delivered on the main looper, so it must run before the receiver's effect
        // can be checked.
        Device.idle(0);
        assertEquals("http://example.org/fb", shadowOf(browser.browser).getLastLoadedUrl());
        main.sendBroadcast(new Intent("MyBrowserClose"));
        Device.idle(0);
        assertTrue(browser.isFinishing());

        // button_surl becomes the up button's address and with_back_button 0 hides the button.
        // Because the address starts with http, up loads it even though back_type is 1.
        page.openIntBrowserWithParams("{\"surl\":\"http://example.org/c\",\"button_surl\":\"http://example.org/home\",\"with_back_button\":0,\"back_type\":1}");
        browser = open(main);
        assertEquals(0, browser.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        browser.onSupportNavigateUp();
        assertEquals("http://example.org/home", shadowOf(browser.browser).getLastLoadedUrl());
        // Cut-off JSON still opens the browser, with an empty url extra.
        page.openIntBrowserWithParams("{\"surl\":");
        assertEquals("", open(main).getIntent().getStringExtra("url"));

        page.openIntBrowserWithParams("{\"surl\":\"http://example.org/d\",\"back_type\":1}");
        browser = open(main);
        // The shadow fakes history: with history, up goes back once and the activity stays open;
        // without it, up finishes.
        shadowOf(browser.browser).setCanGoBack(true);
        browser.onSupportNavigateUp();
        assertEquals(1, shadowOf(browser.browser).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(browser.browser).setCanGoBack(false);
        browser.onSupportNavigateUp();
        assertTrue(browser.isFinishing());

        page.openIntBrowserFullScreen("http://example.org/e");
        assertFalse(open(main).getSupportActionBar().isShowing());

        // The OpenMyBrowser broadcast opens the internal browser on its url extra.
        main.sendBroadcast(new Intent("OpenMyBrowser").putExtra("url", "http://example.org/f"));
        Device.idle(0);
        assertEquals("http://example.org/f", shadowOf(open(main).browser).getLastLoadedUrl());

        // openExtBrowser hands the address to the system as ACTION_VIEW instead.
        page.openExtBrowser("http://example.org/g");
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.org/g", external.getDataString());
    }

    @Test
    public void facebookSignInCallsBackTheFourthTabAndClosesTheBrowser() throws Exception {
        MainActivity main = Device.login();
        // The login's own internal browser is opened here so the test can check later that the
        // sign-in closes it.
        MyBrowserActivity signIn = open(main);
        Device.bridge(main.p3fragment.browser).loginFacebook();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FBLoginActivity.class.getName(), intent.getComponent().getClassName());
        FBLoginActivity facebook = Robolectric.buildActivity(FBLoginActivity.class, intent).setup().get();
        String page = shadowOf(facebook.browser).getLastLoadedUrl();
        assertEquals(C.fb_login_host + main.idAccount, page);

        // Fetches the sign-in page without following redirects, to read the done address from the
        // test server's 302 Location header.
        HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        String done = conn.getHeaderField("Location");
        // The sign-in address does not start with fb_done_host, so the activity stays open; the
        // redirect target does, so it finishes.
        shadowOf(facebook.browser).getWebViewClient().onPageStarted(facebook.browser, page, null);
        assertFalse(facebook.isFinishing());
        shadowOf(facebook.browser).getWebViewClient().onPageStarted(facebook.browser, done, null);
        assertTrue(facebook.isFinishing());
        Device.idle(0);
        // MainReloadAll ends with the fourth tab's page called back with the account id and the
        // open internal browser finished.
        assertEquals("javascript:loginFacebookCallback('" + main.idAccount + "')", shadowOf(main.p3fragment.browser).getLastLoadedUrl());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void postIntentPostsAndCloseAppStopsTheEventsAndEnds() throws Exception {
        final MainActivity main = Device.login();
        final TalnonixServer server = Device.server();
        // The server logs the request with its parsed parameters, and waitFor polls that log while
        // the app's threads run.
        main.sendBroadcast(new Intent("PostIntent").putExtra("post_url", server.url + "/visited?page=" + main.idAccount));
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.log.contains("POST /visited {page=" + main.idAccount + "}");
            }
        });

        // Clears earlier service starts, so the final check sees only what CloseApp started, which
        // must be nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Turns System.exit into an exception, so the test survives the app ending and can read
        // its status. checkPermission is left empty so every other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            main.sendBroadcast(new Intent("CloseApp"));
            Device.idle(0);
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("System.exit(0)", e.getMessage());
        } finally {
            // Removed in the finally block, so later tests run without it.
            System.setSecurityManager(null);
        }
        // CloseApp stops EventService, finishes the activity and exits with status 0.
        assertEquals(EventService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedService());
    }
}
