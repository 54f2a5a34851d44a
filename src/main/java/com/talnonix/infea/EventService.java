package com.talnonix.infea;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the Alarm that checks for new events set for the logged-in account while it runs. */
public class EventService extends Service {
    public static String idAccount = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Alarm.idAccount = idAccount;
        Alarm.setAlarm(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Alarm.cancelAlarm(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
