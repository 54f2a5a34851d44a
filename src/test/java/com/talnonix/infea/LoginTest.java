/*
 * Checks how MainActivity starts up through the Device helper. A normal login builds four tabs,
 * each browser loading its server tab, and rebuilds them after the activity is recreated. Three
 * broken setups each end in their own dialog. A device's first login opens the sign-in page full
 * screen, and a later launch does not. message() returns "" when no dialog has been shown, so the
 * waitFor callback can call startsWith safely.
 */
package com.talnonix.infea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnonix.c.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Job 1, the start and the login, with each mistake it checks; job 2, the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void startLogsInAndShowsTheServersTabs() throws Exception {
        MainActivity main = Device.login();
        assertServersTabs(main);
        assertEquals(0, main.tabLayout.getSelectedTabPosition());
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.spinner.getVisibility());
        // No page really loads, so onPageFinished is called on the client directly. The spinner
        // must stay visible until it is called.
        shadowOf(main.p0fragment.browser).getWebViewClient().onPageFinished(main.p0fragment.browser, C.hosts[0]);
        Device.idle(0);
        assertEquals(View.GONE, main.spinner.getVisibility());
        assertNotNull(shadowOf(main).getNextStartedService());

        // the screen turns: the new activity logs in again and builds the same tabs
        Device.controller.recreate();
        // recreate() replaces the activity, so the check runs on controller.get() rather than on
        // main.
        assertServersTabs(Device.tabsBuilt(Device.controller.get()));
    }

    /**
     * Tab i must have its title in the custom view's text1 and an icon. Its browser must last have
     * loaded <server>/tab(i+1)?idAccount=<id>; for example, index 0 loads /tab1.
     */
    private static void assertServersTabs(MainActivity main) throws Exception {
        String[] titles = {"Начало", "Събития", "Съобщения", "Профил"};
        PFragment[] fragments = {main.p0fragment, main.p1fragment, main.p2fragment, main.p3fragment};
        for (int i = 0; i < 4; i++) {
            View tab = main.tabLayout.getTabAt(i).getCustomView();
            assertEquals(titles[i], ((TextView) tab.findViewById(android.R.id.text1)).getText().toString());
            assertNotNull(main.tabLayout.getTabAt(i).getIcon());
            assertEquals(Device.server().url + "/tab" + (i + 1) + "?idAccount=" + main.idAccount,
                    shadowOf(fragments[i].browser).getLastLoadedUrl());
        }
    }

    @Test
    public void noServerNoAccountAndNoPlayServicesEachEndInTheirDialog() throws Exception {
        String ping = C.ping_host;
        // An unreachable ping host must give the no-internet dialog at once. It is restored in
        // finally.
        C.ping_host = "http://localhost:1/ping";
        try {
            Device.newDevice(true);
            Device.launch();
            assertEquals("Няма интернет връзка!", message());
        } finally {
            C.ping_host = ping;
        }

        Device.newDevice(true, "");
        Device.launch();
        // This dialog appears later, so it is polled with waitFor instead of read straight away.
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return message().startsWith("Няма достъп до сърверите");
            }
        });

        String device = Device.newDevice(false);
        MainActivity main = Device.launch();
        assertTrue(message().contains("Google Play services"));
        // The sleep and idle give any login sent from another thread time to reach the server log.
        // Then tab zero must have no custom view, and no POST /login may name this device.
        Thread.sleep(300);
        Device.idle(200);
        assertNull(main.tabLayout.getTabAt(0).getCustomView());
        for (String request : Device.server().log) {
            assertFalse(request.startsWith("POST /login") && request.contains(device));
        }
    }

    @Test
    public void signInPageOpensFullScreenForADeviceSeenTheFirstTime() throws Exception {
        MainActivity main = Device.login();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(MyBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(Device.server().url + "/signin?idAccount=" + main.idAccount, browser.getStringExtra("url"));
        // The default 0 makes the check fail when the fullscreen extra is missing.
        assertEquals(1, browser.getIntExtra("fullscreen", 0));

        main = Device.launch();
        // The second launch is waited on until C.appLogin is "none". After that, the new activity
        // must have started no sign-in page.
        Device.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return C.appLogin.equals("none");
            }
        });
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}
