package com.talnonix.infea;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/** Logs the device in off the main thread; with an account, starts the event checks and builds the tabs. */
public class login_thread extends Thread {
    private MainActivity main;

    // idAccount: the account the running EventService already has, or null at a first start; the login asks anew either way
    public login_thread(MainActivity main, String idAccount) {
        this.main = main;
    }

    @Override
    public void run() {
        // begin once the main thread has started the activity, so that its receivers hear the answer
        final CountDownLatch started = new CountDownLatch(1);
        main.runOnUiThread(new Runnable() {
            public void run() {
                started.countDown();
            }
        });
        try {
            started.await();
        } catch (InterruptedException e) {
            return;
        }
        main.login(new Intent("LoginNetworkProblem"));
        if (main.logedin) {
            main.startService(new Intent(main, EventService.class));
            main.sendBroadcast(new Intent("LoadMainBrowser"));
        }
    }
}
