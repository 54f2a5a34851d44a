/*
 * Starts the local test server and prints its address, then launches MainActivity through
 * Device.login on a new device with Play services. It prints one line per tab with its title,
 * whether it has an icon, the page its WebView last loaded and which tab is selected, then the
 * latest dialog's message and the next activity the main activity started.
 */
package com.talnonix.infea;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the stubs/ server, then MainActivity on a device with Play services, as Android would
 * launch it; prints what the screen holds once the login has built the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("Talnonix server at " + Device.server().url);
        MainActivity main = Device.login();
        // The array holds four fragments, so the loop needs main.tabs_count to be at most 4.
        PFragment[] fragments = {main.p0fragment, main.p1fragment, main.p2fragment, main.p3fragment};
        for (int i = 0; i < main.tabs_count; i++) {
            System.out.println("tab " + i + ": " + ((TextView) main.tabLayout.getTabAt(i).getCustomView().findViewById(android.R.id.text1)).getText()
                    + (main.tabLayout.getTabAt(i).getIcon() != null ? ", with its icon" : ", no icon")
                    + ", shows " + shadowOf(fragments[i].browser).getLastLoadedUrl()
                    + (main.tabLayout.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        // getNextStartedActivity takes the intent off Robolectric's queue; null means the activity
        // started nothing.
        Intent opened = shadowOf(main).getNextStartedActivity();
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName() + " on " + opened.getStringExtra("url")));
    }
}
