/*
 * Schedules a repeating wake-up broadcast addressed to this receiver. Each time the broadcast
 * arrives, the receiver starts a new check_thread with the main activity's instance.
 */
package com.talnonix.infea;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnonix.c.C;

/** Fires every C.check_period and runs check_thread for idAccount. */
public class Alarm extends BroadcastReceiver {
    public static String idAccount;

    @Override
    public void onReceive(Context context, Intent intent) {
        new check_thread(context, MainActivity.getInstance()).start();
    }

    public static void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one period from now, then every C.check_period milliseconds, which
        // is 60,000 by default.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + C.check_period, C.check_period, pendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context));
    }

    /**
     * setAlarm and cancelAlarm build the same request code and the same explicit intent, so cancel
     * matches and removes the alarm set earlier.
     */
    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), 0);
    }
}
