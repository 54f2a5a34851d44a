/*
 * Tests that the background check announces each new server event once and shows nothing when
 * there is no event or no server. loginAndRunTheService registers a launcher for badge broadcasts,
 * logs in, and builds the EventService from the intent the login started. fireAlarm then fires the
 * repeating alarm that service set and joins the check thread. Events are posted to the test
 * server over HTTP. Results are read from the notification manager's shadow, the last badge
 * broadcast and the latest alert dialog.
 */
package com.talnonix.infea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.talnonix.c.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Job 12: new events in the background, from the login through EventService, Alarm and check_thread. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Both the launcher registration and badge() match broadcasts by this action.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private MainActivity main;
    private ServiceController<EventService> service;

    /** Logs in and runs the EventService that the login started, with a launcher that shows badges. */
    private void loginAndRunTheService() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "BadgeReceiver";
        // Without this resolve info the package manager finds no receiver for the badge action.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
        main = Device.login();
        // getNextStartedService consumes the recorded start, and it is null if the login started
        // no service.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(EventService.class.getName(), started.getComponent().getClassName());
        // create() runs before startCommand, as on a device, and fireAlarm then expects an alarm
        // to be scheduled. The arguments are flags 0 and start id 1.
        service = Robolectric.buildService(EventService.class, started).create().startCommand(0, 1);
    }

    /** Fires the alarm that the service set and waits for its check to end. */
    private void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm reads without removing, so fireAlarm can run many times on the
        // same alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(C.check_period, alarm.getIntervalMs());
        // Sends the alarm's PendingIntent directly, as expiry would, and idle(0) runs what it
        // posted to the main looper.
        alarm.operation.send();
        Device.idle(0);
        // getAllStackTraces lists only live threads. Joining each check_thread for up to 10 s lets
        // its work end before the second idle runs what it posted back.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof check_thread) {
                thread.join(10000);
            }
        }
        Device.idle(0);
    }

    /**
     * Giving the connection output makes HttpURLConnection send a POST. Only the title is
     * URL-encoded, and the 200 check makes sure the event exists before the alarm fires.
     */
    private static void addEvent(String idAccount, String title) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Device.server().url + "/event").openConnection();
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(("idAccount=" + idAccount + "&typeName=Събитие&title=" + URLEncoder.encode(title, "UTF-8")).getBytes("UTF-8"));
        out.close();
        assertEquals(200, conn.getResponseCode());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Later badge broadcasts overwrite earlier ones, so this is the last count sent. It is -1 when
     * none was sent or the extra is absent.
     */
    private int badge() {
        int count = -1;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void aNewEventIsAnnouncedOnceWithBadgeNotificationAndAlert() throws Exception {
        loginAndRunTheService();
        // After the login, the static Alarm.idAccount must hold the logged-in account.
        assertEquals(main.idAccount, Alarm.idAccount);
        addEvent(main.idAccount, "Среща в 10:00");
        fireAlarm();

        assertEquals(1, badge());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Talnonix Събитие", shadowOf(notification).getContentTitle().toString());
        assertEquals("Среща в 10:00", shadowOf(notification).getContentText().toString());
        // The saved intent must open MainActivity with the server's id for this first event, "1".
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1", opens.getStringExtra("event_id"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Среща в 10:00", shadowOf(alert).getMessage().toString());
        // The negative button must load the event-list host with this account and rd=0 into tab
        // zero's browser.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle(0);
        assertEquals(C.hosts[C.event_list_host_index] + main.idAccount + "?rd=0", shadowOf(main.p0fragment.browser).getLastLoadedUrl());

        fireAlarm();
        // With no new event, assertSame checks that the very same notification and dialog are
        // still the latest, so nothing was reposted.
        assertSame(notification, notifications().get(0));
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        addEvent(main.idAccount, "Обяд");
        fireAlarm();
        assertEquals(2, notifications().size());
        // The first notification still carries event_id "1", so the second event did not overwrite
        // its intent.
        assertEquals("1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("event_id"));

        service.destroy();
        // Destroying the service must leave no alarm scheduled.
        assertNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void noNewEventAndNoServerShowNothing() throws Exception {
        loginAndRunTheService();
        fireAlarm();
        // With no event the badge is sent as 0, not left unsent (-1).
        assertEquals(0, badge());
        String ping = C.ping_host;
        String check = C.check_host;
        // Nothing normally listens on port 1, so both connections fail. The finally block restores
        // the hosts even if fireAlarm throws.
        C.ping_host = "http://localhost:1/ping";
        C.check_host = "http://localhost:1/check";
        try {
            fireAlarm();
        } finally {
            C.ping_host = ping;
            C.check_host = check;
        }
        assertTrue(notifications().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
