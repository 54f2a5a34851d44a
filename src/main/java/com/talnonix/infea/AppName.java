package com.talnonix.infea;

import android.app.Application;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppName extends Application {
    private static AppName instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    // the unread events' count, shown on the launcher's icon
    public static void setPendingNotificationsCount(int count) {
        ShortcutBadger.applyCount(instance, count);
    }
}
