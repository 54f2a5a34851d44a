/*
 * A background thread that asks a server whether an account has a new event and, if it does, shows
 * a system notification. run takes the account id from Alarm unless callFromMainActivity is set,
 * then blocks on a connectivity probe. check posts idAccount to C.check_host through
 * performPostCall and parses the JSON reply. It stores CountUnread and passes it to AppName. For
 * StateId 0 it broadcasts NewEventReceived when a MainActivity was given, then calls
 * displayNotification. CountUnread is also reused as the notification number, the notification id
 * and the PendingIntent request code.
 */
package com.talnonix.infea;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.talnonix.c.C;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class check_thread extends Thread {
	/**
	 * Must be set before start when callFromMainActivity is true; otherwise run copies it from
	 * Alarm.
	 */
	public String idAccount;
	public int CountUnread;
	private Context myService;
	private NotificationManager mNotificationManager;
	private MainActivity main;
	Handler handler = new Handler();
	public boolean callFromMainActivity = false;

	//constructor
	public check_thread(Context service, MainActivity mainActivity) {
		myService = service;
		main = mainActivity;
	}

	//check if there is network connection. return: true - is, false - no
	public boolean check_network() {
		t_internet_cinnection network_test = new t_internet_cinnection(myService);
		network_test.start();
		while (!network_test.DONE) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}        //wait 100msec
		}
		return (network_test.OK);
	}

	@Override
	public void run() {
		if (!callFromMainActivity) {
			idAccount = Alarm.idAccount;
		}
		if (!check_network()) {
			System.out.println(" No connection on " + C.ping_host);
			return;
		}
		check();
	}

	/**
	 * Sends the params form-encoded in the body with 5-second connect and read timeouts. It
	 * returns the response lines joined without line breaks, and "" for a non-200 status. An
	 * exception is printed and whatever was read so far is returned. C.use_https only chooses the
	 * connection class; both branches are otherwise the same.
	 */
	public String performPostCall(String requestURL, HashMap<String, String> postDataParams) {

		URL url;
		String response = "";
		if (C.use_https) {
			try {
				url = new URL(requestURL);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getPostDataString(postDataParams));
				writer.flush();
				writer.close();
				os.close();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line = br.readLine()) != null) {
						response += line;
					}
					br.close();
				} else {
					response = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				url = new URL(requestURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getPostDataString(postDataParams));
				writer.flush();
				writer.close();
				os.close();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line = br.readLine()) != null) {
						response += line;
					}
					br.close();
				} else {
					response = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Joins the pairs as key=value with & between them, each URL-encoded as UTF-8, so {idAccount:
	 * "a b"} gives idAccount=a+b. Pair order follows HashMap iteration, and keys and values must
	 * be non-null for encoding.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	public String create_check_connection() {
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("idAccount", idAccount);
		return performPostCall(C.check_host, postDataParams);
	}

	//check if there is an event. if true, create notification window in notification bar
	public void check() {
		System.out.print("Checking for new event ............");
		try {
			String response = create_check_connection();
			// performPostCall returns "" rather than null on failure, so the empty reply reaches
			// the parser, whose JSONException is caught and printed.
			if (response != null) {
				try {
					try {
						// A reply that is valid JSON but not an object fails this cast and reaches
						// the ClassCastException handler, which also prints idAccount.
						JSONObject myJson = (JSONObject) new JSONTokener(response).nextValue();
						CountUnread = myJson.getInt("CountUnread");
						AppName.setPendingNotificationsCount(CountUnread);
						int stateId = myJson.getInt("StateId");
						// Only StateId 0 produces a notification; any other value just updates the
						// unread count.
						if(stateId == 0) {
							// The in-app broadcast needs a MainActivity, but the notification is
							// shown either way.
							if (main != null) {
								Intent intent = new Intent("NewEventReceived");
								intent.putExtra("newEventTitle", myJson.getString("Title"));
								myService.sendBroadcast(intent);
							}
							displayNotification(
									myJson.getString("Id")
									, myJson.getString("Title")
									, myJson.getString("TypeName"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
					System.out.println("idAccount=" + idAccount);
				}
			}
		} catch (Exception e) {
			// Any other exception ends here with this message, so run always returns normally.
			System.out.println("Check TIME OUT!!!");
		}
		System.out.println(" check DONE!");
		return;
	}

	/**
	 * True when any running task's base activity belongs to this package, whether or not it is in
	 * the foreground; setting k past the list size ends the loop at the first match.
	 */
	public boolean isMainActivityRunning(Context context) {
		boolean foregroundBool = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		for (int k = 0; k < taskInfo.size(); k++) {
			String packageName = context.getPackageName();
			if (packageName.equalsIgnoreCase(taskInfo.get(k).baseActivity.getPackageName())) {
				foregroundBool = true;
				k = taskInfo.size() + 1;
			}
		}
		return(foregroundBool);
	}

	/**
	 * Because CountUnread is the notification id and the request code, a reply with the same count
	 * replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes its extras. A tap opens
	 * MainActivity over its parent stack with event_id and idAccount.
	 */
	protected void displayNotification(String myId, String title, String name) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(myService);
		mBuilder.setContentTitle("Talnonix " + name);
		mBuilder.setContentText(title);
		mBuilder.setTicker("Talnonix " + name);
		mBuilder.setSmallIcon(R.drawable.i144x144);
		mBuilder.setLights(Color.BLUE, 500, 500);
		// Vibration timings in milliseconds: wait 2000, vibrate 300, pause 500.
		long[] pattern = {2000, 300, 500};
		mBuilder.setVibrate(pattern);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mBuilder.setNumber(CountUnread);
		Intent resultIntent = new Intent(myService, MainActivity.class);
		resultIntent.putExtra("event_id", myId);
		resultIntent.putExtra("idAccount", idAccount);
		resultIntent.putExtra("notificationID", CountUnread);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(myService);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						CountUnread,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
				(NotificationManager) myService.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(CountUnread, mBuilder.build());
	}

	/**
	 * Follows the same steps as displayNotification but with fixed texts and request code 0, and
	 * it opens NotificationView; it also posts under id CountUnread, so it replaces a notification
	 * shown with that count.
	 */
	protected void updateNotification() {
		Log.i("Update", "notification");
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(myService);
		mBuilder.setContentTitle("Updated Message");
		mBuilder.setContentText("You've got updated message.");
		mBuilder.setTicker("Updated Message Alert!");
		mBuilder.setSmallIcon(R.drawable.i144x144);
		mBuilder.setNumber(CountUnread);
		Intent resultIntent = new Intent(myService, NotificationView.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(myService);
		stackBuilder.addParentStack(NotificationView.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
				(NotificationManager) myService.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(CountUnread, mBuilder.build());
	}

	/**
	 * Sends through the static MainActivity instance rather than myService, so that instance must
	 * exist when this is called.
	 */
	private void BroadcastMessage(Intent intent, String tag, String data) {
		intent.putExtra(tag, data);
		MainActivity.getInstance().sendBroadcast(intent);
	}
	}
