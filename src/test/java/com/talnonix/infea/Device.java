package com.talnonix.infea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.talnonix.c.C;
import com.talnonix.server.TalnonixServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Does the device's part for a test: the server, the device's id, Play services, and the wait for the app's threads. */
public class Device {
    private static int devices = 0;

    public static TalnonixServer server() throws IOException {
        return TalnonixServer.start();
    }

    /** A new device (its own ANDROID_ID), with or without Play services, and the app's statics as at a first start. */
    public static String newDevice(boolean playServices) throws IOException {
        return newDevice(playServices, "device" + (++devices) + "-" + System.nanoTime());
    }

    public static String newDevice(boolean playServices, String id) throws IOException {
        server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        if (playServices) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(gms.packageName);
        }
        EventService.idAccount = null;
        Alarm.idAccount = null;
        Arrays.fill(C.tabs_loaded, false);
        return id;
    }

    public static ActivityController<MainActivity> controller;

    /** The Android bridge object of a WebView, as its page calls it. */
    public static WebAppInterface bridge(WebView browser) {
        return (WebAppInterface) shadowOf(browser).getJavascriptInterface("Android");
    }

    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app on a new device with Play services and waits until the login has built the tabs. */
    public static MainActivity login() throws Exception {
        newDevice(true);
        return tabsBuilt(launch());
    }

    /** Waits until the login has built the activity's tabs. */
    public static MainActivity tabsBuilt(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.tabLayout.getTabAt(0).getCustomView() != null;
            }
        });
        idle(200);
        return main;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle(25);
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
