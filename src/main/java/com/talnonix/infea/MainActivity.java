/*
 * Runs the app's main screen, a tab strip over a pager of web-view fragments whose titles, icons
 * and start URLs come from a login POST. onCreate builds the fragments and pager, checks
 * connectivity with a blocking poll, and starts login_thread. login registers for GCM when no
 * current registration id is stored, posts the device details through performPostCall, and writes
 * the decoded tab data into C.tabs, C.hosts and C.tab_icons. Receivers registered in onStart and
 * removed in onStop then drive the screen from broadcasts: tab layout, loading URLs into a tab,
 * badges, the spinner, alerts and shutdown. Tab home pages are reloaded lazily, because myonResume
 * flags every fragment and onPageSelected loads a flagged page once its tab is shown.
 */
package com.talnonix.infea;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.talnonix.c.C;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.client.android.CaptureActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainActivity extends AppCompatActivity {
    // Preferences key for the GCM registration id; storeRegistrationId writes it together with
    // PROPERTY_APP_VERSION, and getRegistrationId reads both back.
    public static final String PROPERTY_REG_ID = "registration_id";
    // Action set on every CaptureActivity intent started by scanBar and scanQR; both launches use
    // request code 0, which onActivityResult treats as a scan result.
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    // a signature permission: other apps' broadcasts don't reach the receivers
    static final String BROADCAST_PERMISSION = "com.talnonix.infea.permission.BROADCAST";
    // Request code under which onActivityResult hands a chosen file to uploadMessage; the callback
    // is answered only when it is non-null.
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int FILECHOOSER_RESULTCODE = 1;
    // Permission request code whose grant or denial onRequestPermissionsResult reports with the
    // picture-specific snackbars.
    public static final int PICK_FROM_GALLERY = 1;
    // Request code for every CAMERA permission request. The scanner's startActivityForResult also
    // passes 0, but that result arrives in onActivityResult, a separate callback, so the two uses
    // don't meet.
    public static final int REQUEST_CAMERA = 0;
    public static final String EXTRA_MESSAGE = "message";
    // Request code passed to the Play Services error dialog shown by checkPlayServices when the
    // problem can be fixed by the user.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    // Preferences key for the versionCode at the time the registration id was saved, so
    // getRegistrationId can drop an id saved by a different build.
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private MyPageAdapter pageAdapterSaved;
    // Set to the newest instance in onCreate and returned by getInstance; it stays null until the
    // first onCreate runs.
    public static MainActivity mInstance;
    // Static record of the receivers currently registered. unregisterBroadcastReceivers checks it
    // before calling unregisterReceiver, which throws IllegalArgumentException for a receiver that
    // isn't registered. Because both onStop and onDestroy unregister, this check makes the second
    // pass do nothing.
    private static List<BroadcastReceiver> receivers = new ArrayList<>();
    public String session_id = "";
    private Intent MainActivityResumed;
    private int notificationID;
    private String eventTitle;
    private String eventText;
    private String eventID;
    public String idAccount;
    public CustomViewPager viewPager;
    public TabLayout tabLayout = null;
    public boolean first_tab_switch = true;
    public String sessionID = "";
    public boolean new_event = false;
    public AlertDialog accounts_dialog;
    public ActionBar actionBar;
    public boolean logedin;
    public NotificationManager mNotificationManager;
    public int numMessages;
    public NotificationCompat.Builder mNotifyBuilder;
    public String android_id;
    public ProgressBar spinner;
    // One badge per tab, sized to tabs_count in onCreate; each entry stays null until a
    // SetTabBadge broadcast first targets that tab.
    public BadgeView[] tab_badges;
    public ValueCallback<Uri> mUploadMessage;
    // File-chooser callback answered in onActivityResult for REQUEST_SELECT_FILE and then set back
    // to null, so a later chooser starts without a stale callback.
    public ValueCallback<Uri[]> uploadMessage;
    private BroadcastReceiver broadcastReceiver_reload_browser0;
    private BroadcastReceiver broadcastReceiver_PostIntent;
    private BroadcastReceiver broadcastReceiver_MainSpinner;
    private BroadcastReceiver broadcastReceiver_MainUserLogin;
    private BroadcastReceiver broadcastReceiver_closeApp;
    private BroadcastReceiver broadcastReceiver_openMyBrowser;
    private BroadcastReceiver broadcastReceiver_reload_all;
    private BroadcastReceiver broadcastReceiver_new_event;
    private BroadcastReceiver broadcastReceiver_SetTabText;
    private BroadcastReceiver broadcastReceiver_SetTabBadge;
    private BroadcastReceiver broadcastReceiver_pub;
    private BroadcastReceiver broadcastReceiver_login_problem;
    private BroadcastReceiver broadcastReceiver_open_tab_with_url;
    private Context context;
    protected int selected_account;
    private login_thread LT = null;
    private boolean resumed = false;
    private check_thread CT;
    // Wall-clock milliseconds of the last onPause.
    public long exit_time = 0;
    // Default of 4 tabs, replaced in onCreate by the numeric tabs_count string resource before any
    // fragment is added.
    public int tabs_count = 4;
    // Set by checkPlayServices when the user is shown a Play Services fix dialog; while true,
    // login returns at once without contacting the server.
    public boolean stop_login_process = false;
    public int checkPeriod = C.check_period;
    public P0Fragment p0fragment = null;
    public P1Fragment p1fragment = null;
    public P2Fragment p2fragment = null;
    public P3Fragment p3fragment = null;
    public P4Fragment p4fragment = null;
    public int tab_position = 0;
    public int p0fragmentID = -1;
    public int p1fragmentID = -1;
    public int p2fragmentID = -1;
    public int p3fragmentID = -1;
    private ActionBar.TabListener tabListener;
    private String regid;
    private GoogleCloudMessaging gcm;
    // Server-controlled cache directive read in login. A value of 1, which is also the default
    // when the response has no newVersion key, sets clear_webview_cache. A value of 2 wipes the
    // app data directory through clearApplicationData.
    private int newVersion = 1;
    // Set in onCreate when no usable registration id is stored; login then calls gcm.register
    // before posting the device token.
    public boolean registerInBackground = false;
    public boolean clear_webview_cache = false;
    // URL prefix and mode remembered by scanBar. onActivityResult combines them with the scanned
    // text once CaptureActivity returns.
    public String scanBarURL = null;
    public int ScanType = 0;
    // Tab index and URL consumed by the LoadMainBrowser receiver; they are reset to -1 and null
    // after use, so a later broadcast doesn't open the same page again.
    private int notfTabNo;
    private String notfTabUrl;
    // Receives results that come back with UploadHandler.FILE_SELECTED in onActivityResult.
    public UploadHandler mUploadHandler = new UploadHandler(this);
    // False until the first onResume finishes. onResume calls myonResume only when this is already
    // true, so the resume that follows onCreate doesn't reload tabs. scanBar and scanQR clear it
    // so that returning from the scanner skips the reload as well.
    public boolean app_is_started = false;
    // When true, onResume skips myonResume and the tab browsers keep their current pages on return
    // to the foreground.
    public boolean Blolck_EnterForeground_Reload = false;
    private MyPageAdapter pageAdapter;

    // Returns the instance most recently created by onCreate, or null if none has been created
    // yet.
    public static MainActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started before the layout and login steps, so failures later in onCreate
        // are reported.
        Fabric.with(this, new Crashlytics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The reflection in requestFeature runs only on API 11 and above.
            requestFeature();
        }
        setContentView(R.layout.activity_main);
        actionBar = getSupportActionBar();
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        // Multiplying by opaque white leaves each color channel unchanged (c × 255 / 255 = c), so
        // the spinner keeps its own colors.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.VISIBLE);
        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        // mInstance is assigned before the network check and login start, so getInstance already
        // returns this activity while login_thread runs.
        mInstance = this;
        Intent startingIntent = getIntent();
        notfTabNo = startingIntent.getIntExtra("TabNo", -1);
        notfTabUrl = startingIntent.getStringExtra("TabUrl");
        notfTabUrl = null;
        notfTabNo = -1;
        // The application context is kept for GCM and preferences because it outlives this
        // activity.
        context = getApplicationContext();
        // GCM setup happens only when Play Services is usable. Otherwise checkPlayServices has
        // already either shown a fix dialog and set stop_login_process, or called finish.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);
            // An empty id means none was stored or the app version has changed since it was
            // stored, so login must register again.
            if (regid.isEmpty()) {
                registerInBackground = true;
            }
        } else {
            Log.i("Talnonix", "No valid Google Play Services APK found.");
        }
        // Integer.valueOf throws NumberFormatException if the resource isn't a plain integer,
        // which would end onCreate.
        tabs_count = Integer.valueOf(getString(R.string.tabs_count));
        pageAdapter = new MyPageAdapter(getSupportFragmentManager());
        // After a recreation the fragment manager still holds the old fragments. They are found
        // again through the tags saved in onSaveInstanceState, so the existing instances are
        // reused instead of being added a second time.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("p0fragment_TAG"))
                p0fragment = (P0Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p0fragment_TAG"));
            if (savedInstanceState.containsKey("p1fragment_TAG"))
                p1fragment = (P1Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p1fragment_TAG"));
            if (savedInstanceState.containsKey("p2fragment_TAG"))
                p2fragment = (P2Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p2fragment_TAG"));
            if (savedInstanceState.containsKey("p3fragment_TAG"))
                p3fragment = (P3Fragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("p3fragment_TAG"));
        }
        // A new fragment is created only when none was restored; the same pattern applies to each
        // tab below.
        if (p0fragment == null) {
            p0fragment = new P0Fragment();
        }
        pageAdapter.addItem(C.tabs[0], p0fragment);
        if (p1fragment == null) {
            p1fragment = new P1Fragment();
        }
        pageAdapter.addItem(C.tabs[1], p1fragment);
        if (p2fragment == null) {
            p2fragment = new P2Fragment();
        }
        pageAdapter.addItem(C.tabs[2], p2fragment);
        // The fourth page is added only when the resource asks for more than three tabs. With
        // tabs_count 3, the adapter holds pages 0 to 2 and p3fragment stays null.
        if (tabs_count > 3) {
            if (p3fragment == null) {
                p3fragment = new P3Fragment();
            }
            pageAdapter.addItem(C.tabs[3], p3fragment);
        }
        tab_badges = new BadgeView[tabs_count];
        for (int i = 0; i < tabs_count; i++) {
            tab_badges[i] = null;
        }
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pageAdapter);
        // Keeping count − 1 pages offscreen (3 for four pages) keeps every tab's fragment and
        // browser alive, so switching tabs doesn't rebuild a page.
        viewPager.setOffscreenPageLimit(pageAdapter.getCount()-1);
        viewPager.requestDisallowInterceptTouchEvent(false);
        // Placeholder listener whose three callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        SetTabDezaine();
        // Creates one tab per adapter page, using the titles the adapter was given from C.tabs.
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the tab indicator in step while the pager is swiped.
        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // From here on, SetTabIconSelectedFilter moves the pager to the chosen tab as well as
        // tinting its icon.
        tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        SetTabIconSelectedFilter(tab);
                        int tab_pos = tab.getPosition();
                        // Selecting a tab hides its badge if one has been created.
                        if (tab_badges[tab_pos] != null) {
                            tab_badges[tab_pos].hide();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        SetTabIconNormalFilter(tab);
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
        // setOnPageChangeListener sets ViewPager's single legacy listener, which is kept apart
        // from the ones added with addOnPageChangeListener, so both kinds are called.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int tab_position_local) {
                // Stored for myonResume, which reloads the page the user is looking at.
                tab_position = tab_position_local;
                if (tab_position_local >= 0 && tab_position_local < tabs_count) {
                    switch (tab_position_local) {
                        case 0:
                            // A page's reload flag is set by myonResume; the home URL is loaded
                            // only on the first visit after a resume and the flag is then cleared.
                            // For example, after a resume on tab 0, swiping to tab 2 loads
                            // C.hosts[2] once, and later visits leave the page as it is.
                            if ((p0fragment.browser != null) && p0fragment.reload) {
                                p0fragment.reload = false;
                                p0fragment.browser.loadUrl(C.hosts[0]);
                            }
                            break;
                        case 1:
                            if ((p1fragment.browser != null) && p1fragment.reload) {
                                p1fragment.reload = false;
                                p1fragment.browser.loadUrl(C.hosts[1]);
                            }
                            break;
                        case 2:
                            if ((p2fragment.browser != null) && p2fragment.reload) {
                                p2fragment.reload = false;
                                p2fragment.browser.loadUrl(C.hosts[2]);
                            }
                            break;
                        case 3:
                            if ((p3fragment.browser != null) && p3fragment.reload) {
                                p3fragment.reload = false;
                                p3fragment.browser.loadUrl(C.hosts[3]);
                            }
                            break;
                        case 4:
                            if ((p4fragment.browser != null) && p4fragment.reload) {
                                p4fragment.reload = false;
                                p4fragment.browser.loadUrl(C.hosts[4]);
                            }
                            break;
                    }
                }
            }
        });
        // check_network blocks until its probe thread finishes. When there is no connection, the
        // alert's OK button ends the process, and the return skips login entirely.
        if (!check_network()) {
            show_alert_kill_me(getString(R.string.app_name), "Няма интернет връзка!");
            return;
        }
        MainActivityResumed = new Intent("MainActivityResumed");
        // Fills android_id, which login posts as deviceId.
        get_deviceid();
        // With no account id held by EventService, login starts from scratch. Otherwise the known
        // id is reused and the event id and notification id are read from the launching intent.
        if (EventService.idAccount == null) {
            System.out.println("LOGING......................................");
            LT = new login_thread(this, null);
            LT.start();
        } else {
            idAccount = EventService.idAccount;
            Intent i = getIntent();
            eventID = i.getStringExtra("event_id");
            notificationID = i.getIntExtra("notificationID", 0);
            LT = new login_thread(this, idAccount);
            LT.start();
        }
        resumed = false;
    }

    // Paints the tab strip black whichever tab is current.
    private void SetTabDezaine() {
        if (tab_position != 0) {
            tabLayout.setBackgroundColor(Color.BLACK);
        }else{
            tabLayout.setBackgroundColor(Color.BLACK);
        }
    }

    // Tints the chosen tab's icon white, moves the pager to it, and tints every other tab's icon
    // dark gray. Each tab must already have an icon, because getIcon() is dereferenced for all of
    // them; the LoadMainBrowser receiver sets the icons.
    private void SetTabIconSelectedFilter(TabLayout.Tab tab) {
        if (tab_position != 0) {
            tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(tab.getPosition());
            for (int i = 0; i < tabs_count; i++) {
                if (i != tab.getPosition()) {
                    tabLayout.getTabAt(i).getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                    // Cleared whenever there is a tab other than the selected one, which holds for
                    // every layout with more than one tab.
                    first_tab_switch = false;
                }
            }
        }
        else{
            tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            viewPager.setCurrentItem(tab.getPosition());
            for (int i = 0; i < tabs_count; i++) {
                if (i != tab.getPosition()) {
                    tabLayout.getTabAt(i).getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                    first_tab_switch = false;
                }
            }
        }
    }

    // Removes the previous tint before applying dark gray, so a deselected tab never keeps the
    // white filter.
    private void SetTabIconNormalFilter(TabLayout.Tab tab) {
        if (tab_position != 0) {
            tab.getIcon().clearColorFilter();
            tab.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        }
        else
        {
            tab.getIcon().clearColorFilter();
            tab.getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        }
    }

    // Without camera permission, this only starts the request and returns, so the caller has to
    // call again after the grant. With scanType 1, MyBrowserClose is broadcast first so the in-app
    // browser closes before the scanner opens.
    public void scanBar(View view, String url, int scanType) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            scanBarURL = url;
            ScanType = scanType;
            if (scanType == 1) {
                sendBroadcast(new Intent("MyBrowserClose"));
            }
            try {
                // Cleared so that the onResume which follows the scanner's return doesn't reload
                // the tab browsers.
                app_is_started = false;
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setAction(ACTION_SCAN);
                intent.putExtra("SAVE_HISTORY", false);
                // Request code 0 sends the scan result to the scanner branch of onActivityResult.
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException anfe) {
                showDialog(MainActivity.this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No").show();
            }
        }
    }

    public void requestCameraPermission() {
        // This is true after an earlier denial where the user didn't choose to stop being asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            // Show a rationale before asking for the permission again.
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    // When permission is missing, this both requests it and shows a persistent rationale snackbar
    // whose OK action asks again.
    public void showCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A camera grant needs exactly one result that is PERMISSION_GRANTED; an empty result (a
        // cancelled request) counts as not granted.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), R.string.permision_available_camera,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == PICK_FROM_GALLERY) {
            // For the gallery code, only the first result is checked; other request codes go to
            // the superclass.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(android.R.id.content), R.string.permision_available_pic,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.permissions_not_granted_pic,
                        Snackbar.LENGTH_SHORT).show();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Same launch as scanBar but without a URL prefix or mode, so the scan result is handled with
    // whatever scanBarURL and ScanType were left by earlier calls.
    public void scanQR(View v) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            } else {
                app_is_started = false;
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setAction(ACTION_SCAN);
                intent.putExtra("SAVE_HISTORY", false);
                startActivityForResult(intent, 0);
            }
        } catch (ActivityNotFoundException anfe) {
            showDialog(MainActivity.this, "No Scanner Found", "Download a scanner code activity?", "Yes", "No").show();
        }
    }

    // The Yes button opens a market search for the scanner package, and a missing market app is
    // silently ignored. The dialog is already shown when it is returned.
    private AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Upload results are passed on first. The request-code checks below are separate ifs, so
        // one result can reach more than one branch.
        if (requestCode == UploadHandler.FILE_SELECTED) {
            if (mUploadHandler != null)
                mUploadHandler.onResult(resultCode, intent);
        }
        // The callback gets a one-element array with the picked URI, or null on cancel or when no
        // data came back. It is then cleared so it is answered only once.
        if (requestCode == REQUEST_SELECT_FILE && uploadMessage != null) {
            uploadMessage.onReceiveValue(resultCode == RESULT_OK && intent != null && intent.getData() != null ? new Uri[]{intent.getData()} : null);
            uploadMessage = null;
        }
        // Request code 0 is the scanner. Only RESULT_OK is handled, and the intent is expected to
        // carry SCAN_RESULT and SCAN_RESULT_FORMAT.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                if (intent.getStringExtra("SCAN_RESULT_FORMAT").equals("QR_CODE")) {
                    String host = Uri.parse(contents).getHost();
                    // The host must be one of the two names in the pattern, optionally after
                    // subdomain labels, followed by exactly one top-level label. A host with a
                    // two-label suffix such as co.uk doesn't match, and neither does text that
                    // doesn't parse as a URL, since its host is null. Both cases go to the
                    // external branch.
                    if (host == null || !host.matches("(.+\\.)?(infea|xn--80adfddxjn2b)\\.[^.]+")) {
                        // External QR content opens in MyBrowserActivity only if scanBar supplied
                        // a prefix. Mode 1 appends the content to the prefix with an empty
                        // button_url; other modes open the content itself and pass it as
                        // button_url too.
                        if (scanBarURL != null) {
                            if (ScanType == 1) {
                                Intent intent2 = new Intent(MainActivity.this, MyBrowserActivity.class);
                                intent2.putExtra("url", scanBarURL + contents);
                                intent2.putExtra("button_url", "");
                                MainActivity.this.startActivity(intent2);
                            } else {
                                Intent intent2 = new Intent(MainActivity.this, MyBrowserActivity.class);
                                intent2.putExtra("url", contents);
                                intent2.putExtra("button_url", contents);
                                MainActivity.this.startActivity(intent2);
                            }
                        }
                    } else {
                        // The first tab's current URL is saved before the scanned link is loaded
                        // into its second browser, browser_1.
                        p0fragment.browser_url = p0fragment.browser.getUrl();
                        // For firmNo "3", the plain domain literal is rewritten to the other
                        // domain form before loading.
                        if (getString(R.string.firmNo).equals("3") && contents.contains("infea.bg")) {
                            contents = contents.replace("infea.bg", "xn--80adfddxjn2b.xn--90ae");
                        }
                        if (contents.contains("?"))
                            contents = contents + "&id=" + idAccount;
                        else
                            contents = contents + "?id=" + idAccount;
                        p0fragment.browser_1.loadUrl(contents);
                    }
                } else if (scanBarURL != null) {
                    Intent intent2 = new Intent(MainActivity.this, MyBrowserActivity.class);
                    intent2.putExtra("url", scanBarURL + contents);
                    intent2.putExtra("button_url", "-");
                    MainActivity.this.startActivity(intent2);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Offers a camera capture written to temp.jpg at the external storage root, or a gallery pick.
    // It uses request codes 1 and 2 and branches on the label string of the chosen item.
    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, 1);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    // Uses reflection to set mHasActionBar on the support library's ActionBarActivity delegate.
    // Every listed reflection failure is caught and printed, so onCreate carries on with the
    // action bar setting unchanged.
    private void requestFeature() {
        try {
            java.lang.reflect.Field implField = ActionBarActivity.class.getDeclaredField("mImpl");
            implField.setAccessible(true);
            Object implObject = implField.get(this);

            Class<?> implClazz = Class.forName("android.support.v7.app.ActionBarActivityDelegate");
            java.lang.reflect.Field hasActionBarField = implClazz.getDeclaredField("mHasActionBar");
            hasActionBarField.setAccessible(true);
            hasActionBarField.setBoolean(implObject, true);
        } catch (NoSuchFieldException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getLocalizedMessage());
        } catch (ClassNotFoundException e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    // Returns this package's versionCode. NameNotFoundException can't be expected for the app's
    // own package, so it is rethrown unchecked.
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // Saves the id together with the current versionCode. commit writes synchronously, so the
    // values are on disk before the login request goes out.
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("Talnonix", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Talnonix", "Registration not found.");
            return "";
        }
        // A stored registration ID is discarded when the app version has changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Talnonix", "App version changed.");
            return "";
        }
        return registrationId;
    }

    // Private preferences file named after this class, shared by the store and read methods above.
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    // Has three outcomes. On success it returns true. A fixable error shows the Play Services
    // dialog and blocks login through stop_login_process. An unfixable error finishes the
    // activity. onResume calls it again on each resume.
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                stop_login_process = true;
            } else {
                Log.i("Talnonix", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // createTempFile adds random characters between prefix and suffix, giving names like
    // "JPEG_zzz_<random>.jpg", so the fixed "zzz" stamp doesn't cause collisions. It throws
    // IOException if the public Pictures directory can't be written.
    public File createImageFile() throws IOException { // Create an image file name
        String timeStamp = "zzz";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,  /* prefix */".jpg",  /* suffix */storageDir  /* directory */);
    }

    // The parent of the cache directory is the app's data directory. Every entry except "lib" is
    // deleted recursively, which includes the shared_prefs folder that holds the stored GCM
    // registration id.
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        }
    }

    // Deletes depth-first, so a directory is empty before its own delete. It stops and returns
    // false at the first child that can't be removed, leaving the rest in place.
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    // Removes a posted notification by id through the system NotificationManager.
    public static void CancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    // Saves the adapter's fragment tags so onCreate can find the same fragments after a
    // recreation; a tag is saved only for a fragment that exists.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (p0fragment != null) outState.putString("p0fragment_TAG", pageAdapter.Tag0);
        if (p1fragment != null) outState.putString("p1fragment_TAG", pageAdapter.Tag1);
        if (p2fragment != null) outState.putString("p2fragment_TAG", pageAdapter.Tag2);
        if (p3fragment != null) outState.putString("p3fragment_TAG", pageAdapter.Tag3);
    }

    // Flags every tab for reload and reloads the visible one at once; the others reload when
    // onPageSelected next shows them.
    protected void myonResume() {
        System.out.println("rrrrrmyonResumerrrrrrrrrrrrrdddddddddddddddddddddd==================");
        p0fragment.reload = true;
        p1fragment.reload = true;
        p2fragment.reload = true;
        p3fragment.reload = true;
        switch (tab_position) {
            case 0:
                if ((p0fragment.browser != null) && p0fragment.reload) {
                    p0fragment.reload = false;
                    p0fragment.browser.loadUrl(C.hosts[0]);
                }
                break;
            case 1:
                if ((p1fragment.browser != null) && p1fragment.reload) {
                    p1fragment.reload = false;
                    p1fragment.browser.loadUrl(C.hosts[1]);
                }
                break;
            case 2:
                if ((p2fragment.browser != null) && p2fragment.reload) {
                    p2fragment.reload = false;
                    p2fragment.browser.loadUrl(C.hosts[2]);
                }
                break;
            case 3:
                if ((p3fragment.browser != null) && p3fragment.reload) {
                    p3fragment.reload = false;
                    p3fragment.browser.loadUrl(C.hosts[3]);
                }
                break;
            case 4:
                if ((p4fragment.browser != null) && p4fragment.reload) {
                    p4fragment.reload = false;
                    p4fragment.browser.loadUrl(C.hosts[4]);
                }
        }
        resumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        ShortcutBadger.applyCount(getApplicationContext(), 0);
        if (app_is_started && !Blolck_EnterForeground_Reload) myonResume();
        app_is_started = true;
    }

    // Receivers are registered here and removed in onStop, so broadcasts sent while the activity
    // isn't visible are not handled.
    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcastReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceivers();
    }

    // Keeps a reference to the current adapter and records the time the activity left the
    // foreground.
    public void onPause() {
        super.onPause();
        this.pageAdapterSaved = this.pageAdapter;
        exit_time = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers();
    }

    // Back is consumed on each tab. If C.tabs_loaded marks the tab, the page's own goBack() script
    // handles it. Otherwise the web view's history is used, and the activity finishes when there
    // is nothing to go back to. Other keys go to the superclass.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            if (C.tabs_loaded[0]) {
                                p0fragment.browser.loadUrl("javascript:goBack()");
                            } else if (p0fragment != null && p0fragment.browser.canGoBack()) {
                                p0fragment.browser.goBack();
                            } else {
                                finish();
                            }
                            break;
                        case 1:
                            if (C.tabs_loaded[1]) {
                                p1fragment.browser.loadUrl("javascript:goBack()");
                            } else if (p1fragment != null && p1fragment.browser.canGoBack()) {
                                p1fragment.browser.goBack();
                            } else {
                                finish();
                            }
                            break;
                        case 2:
                            if (C.tabs_loaded[2]) {
                                p2fragment.browser.loadUrl("javascript:goBack()");
                            } else if (p2fragment != null && p2fragment.browser.canGoBack()) {
                                p2fragment.browser.goBack();
                            } else {
                                finish();
                            }
                            break;
                        case 3:
                            if (C.tabs_loaded[3]) {
                                p3fragment.browser.loadUrl("javascript:goBack()");
                            } else if (p3fragment != null && p3fragment.browser.canGoBack()) {
                                p3fragment.browser.goBack();
                            } else {
                                finish();
                            }
                            break;
                        case 4:
                            if (C.tabs_loaded[4]) {
                                p4fragment.browser.loadUrl("javascript:goBack()");
                            } else {
                                if (p4fragment.browser.canGoBack()) {
                                    p4fragment.browser.goBack();
                                } else {
                                    finish();
                                }
                            }
                            break;
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Starts the connectivity probe thread and polls its DONE flag every 100 ms, blocking the
    // caller until it finishes, then returns its OK result. An interrupt during a sleep is ignored
    // and polling continues.
    public boolean check_network() {
        t_internet_cinnection ICT = new t_internet_cinnection(MainActivity.this);
        ICT.start();
        while (ICT.DONE == false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return ICT.OK;
    }

    // Compares each running service's class name with EventService's; the loop covers every entry
    // because the limit passed is Integer.MAX_VALUE.
    private boolean isEventServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runnings = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runnings.size(); i++) {
            if (EventService.class.getName().equals(runnings.get(i).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Makes blocking network calls (GCM registration and the login POST), so it has to run off the
    // main thread, where Android rejects network access. Nothing is sent while stop_login_process
    // is set.
    public void login(Intent intentSerror) {
        if (stop_login_process) return;
        if (registerInBackground) {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            try {
                // If registration throws IOException, regid keeps its earlier value and the code
                // below continues with it.
                regid = gcm.register(getString(R.string.gcm_senderid));
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("Device registered");
            storeRegistrationId(context, regid);
        }
        // The POST body carries firmNo, the ANDROID_ID, the application type and the GCM token,
        // form-encoded by getPostDataString.
        HashMap<String, String> params = new HashMap();
        params.put("firmNo", getString(R.string.firmNo));
        params.put("deviceId", android_id);
        params.put("applicationType", getString(R.string.android_app_type));
        params.put("deviceToken", regid);
        String account_details_response = performPostCall(C.login_host, params);
        if (account_details_response != null) {
            ShortcutBadger.applyCount(getApplicationContext(), 0);
            try {
                // performPostCall returns "" on failure, and nextValue on an empty string throws
                // JSONException, so a failed request ends in the catch below and broadcasts
                // intentSerror. Each key read with get must be present, or it throws the same
                // exception.
                JSONObject account_details = (JSONObject) (new JSONTokener(account_details_response).nextValue());
                idAccount = (String) account_details.get("IdAccount");
                // Tab titles arrive Base64-encoded and are decoded to bytes, then to strings with
                // the platform default charset. The fourth tab is read only when tabs_count is
                // above 3.
                byte[] decodedS = Base64.decode((String) account_details.get("Tab1Text"), Base64.DEFAULT);
                C.tabs[0] = new String(decodedS);
                C.hosts[0] = (String) account_details.get("Tab1Url");
                decodedS = Base64.decode((String) account_details.get("Tab2Text"), Base64.DEFAULT);
                C.tabs[1] = new String(decodedS);
                C.hosts[1] = (String) account_details.get("Tab2Url");
                decodedS = Base64.decode((String) account_details.get("Tab3Text"), Base64.DEFAULT);
                C.tabs[2] = new String(decodedS);
                C.hosts[2] = (String) account_details.get("Tab3Url");
                if (MainActivity.this.tabs_count > 3) {
                    decodedS = Base64.decode((String) account_details.get("Tab4Text"), Base64.DEFAULT);
                    C.tabs[3] = new String(decodedS);
                    C.hosts[3] = (String) account_details.get("Tab4Url");
                }
                C.appLogin = (String) account_details.get("LoginUrl");
                // The literal "none" means no login page. Any other value opens MyBrowserActivity
                // fullscreen on that URL.
                if (!C.appLogin.equals("none")) {
                    Intent intent_browser = new Intent(MainActivity.this, MyBrowserActivity.class);
                    intent_browser.putExtra("url", C.appLogin);
                    intent_browser.putExtra("fullscreen", 1);
                    startActivity(intent_browser);
                }
                // Icons are read only when Tab1Image is present, and then Tab2Image and Tab3Image
                // must be present too. Each is decoded and scaled to 32×32 pixels without
                // filtering, so a 64×64 image becomes 32×32.
                if (account_details.has("Tab1Image")) {
                    byte[] decoded = Base64.decode((String) account_details.get("Tab1Image"), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decoded));
                    // DENSITY_NONE stops the drawable from rescaling the bitmap for the screen
                    // density, so it keeps the 32×32 size set below.
                    bmp.setDensity(Bitmap.DENSITY_NONE);
                    int bwidth = 32;
                    int bheight = 32;
                    bmp = Bitmap.createScaledBitmap(bmp, bwidth, bheight, false);
                    C.tab_icons[0] = new BitmapDrawable(getResources(), bmp);
                    decoded = Base64.decode((String) account_details.get("Tab2Image"), Base64.DEFAULT);
                    bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decoded));
                    bmp.setDensity(Bitmap.DENSITY_NONE);
                    bmp = Bitmap.createScaledBitmap(bmp, bwidth, bheight, false);
                    C.tab_icons[1] = new BitmapDrawable(getResources(), bmp);
                    decoded = Base64.decode((String) account_details.get("Tab3Image"), Base64.DEFAULT);
                    bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decoded));
                    bmp.setDensity(Bitmap.DENSITY_NONE);
                    bmp = Bitmap.createScaledBitmap(bmp, bwidth, bheight, false);
                    C.tab_icons[2] = new BitmapDrawable(getResources(), bmp);
                    if (MainActivity.this.tabs_count > 3) {
                        decoded = Base64.decode((String) account_details.get("Tab4Image"), Base64.DEFAULT);
                        bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decoded));
                        bmp.setDensity(Bitmap.DENSITY_NONE);
                        bmp = Bitmap.createScaledBitmap(bmp, bwidth, bheight, false);
                        C.tab_icons[3] = new BitmapDrawable(getResources(), bmp);
                    }
                }
                // change versions
                if (account_details.has("newVersion")) {
                    newVersion = account_details.getInt("newVersion");
                }
                if (newVersion == 1) {
                    clear_webview_cache = true;
                }
                if (newVersion == 2) {
                    clearApplicationData();
                }
                // Publishing the id lets a later onCreate take the branch that reuses it.
                EventService.idAccount = idAccount;
                // Set only after every field above has parsed; a JSONException leaves it
                // unchanged.
                logedin = true;
            } catch (JSONException e) {
                e.printStackTrace();
                sendBroadcast(intentSerror);
            }
        }
    }

    // Sends postDataParams as a UTF-8 form body with 5-second connect and read timeouts. The
    // response lines are joined without separators, so "a\nb" comes back as "ab". It returns ""
    // for any non-200 status or exception.
    public String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        String response = "";
        if (C.use_https) try {
            URL url = new URL(requestURL);
            // With C.use_https set, a URL that isn't https makes this cast throw
            // ClassCastException, which the catch below turns into an empty response.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(5_000);
            conn.setConnectTimeout(5_000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                response = "";
                String line;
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
        else {
            // Same request over plain HttpURLConnection; HTTP_OK is 200 in both classes.
            try {
                URL url = new URL(requestURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5_000);
                conn.setConnectTimeout(5_000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    response = "";
                    String line;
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

    // Joins URL-encoded key=value pairs with "&" in HashMap iteration order, which isn't fixed.
    // For example, {firmNo: "3", deviceId: "a b"} gives "firmNo=3&deviceId=a+b" or the reverse
    // order.
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    // Each receiver is registered with BROADCAST_PERMISSION and recorded in receivers, so
    // unregisterBroadcastReceivers can tell which ones are live.
    private void registerBroadcastReceivers() {
        broadcastReceiver_pub = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // show_tabs 1 only makes the pager visible. Any other value, including a missing
                // extra, builds the full tab layout from C.tabs and C.tab_icons.
                byte showTabs = intent.getByteExtra("show_tabs", (byte) 0);
                if (showTabs == 1) {
                    MainActivity.this.viewPager.setVisibility(View.VISIBLE);
                } else {
                    int[] tabsID = new int[4];
                    tabsID[0] = R.drawable.p0;
                    tabsID[1] = R.drawable.p1;
                    tabsID[2] = R.drawable.p2;
                    tabsID[3] = R.drawable.p3;
                    for (int i = 0; i < tabs_count; i++) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View row = inflater.inflate(R.layout.tab_title, null);
                        TextView text = (TextView) row.findViewById(R.id.action_custom_title);
                        text.setText(C.tabs[i]);
                        text.setTextSize(10.0f);
                        int h = C.tab_icons[i].getIntrinsicHeight();
                        int w = C.tab_icons[i].getIntrinsicWidth();
                        C.tab_icons[i].setBounds(0, 0, w, h);
                        text.setCompoundDrawablesWithIntrinsicBounds(null, C.tab_icons[i], null, null);
                        MainActivity.this.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                    }
                    // Gives each tab the custom layout, its icon tinted dark gray, and its title;
                    // only tabs 0 to tabs_count − 1 are touched.
                    for (int i = 0; i < tabs_count; i++) {
                        tabLayout.getTabAt(i).setCustomView(R.layout.custom_tab);
                        tabLayout.getTabAt(i).setIcon(C.tab_icons[i]);
                        tabLayout.getTabAt(i).getIcon().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
                        tabLayout.getTabAt(i).setText(C.tabs[i]);
                    }
                    // Tab 0 starts highlighted in white, matching the page that will be shown.
                    tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    first_tab_switch = true;
                    // Moving to page 1 first makes the delayed move back to 0 a real page change,
                    // so the page-selected and tab-selected listeners run for tab 0 and apply its
                    // tint.
                    MainActivity.this.viewPager.setCurrentItem(1);
                    tabLayout.setVisibility(View.VISIBLE);
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(0, true);
                            tabLayout.getTabAt(0).select();
                            tabLayout.setScrollPosition(0, 0, true);
                        }
                    }, 100);
                    // A pending notification target switches the pager to that tab and loads its
                    // URL-decoded address there.
                    if (notfTabNo != -1 && notfTabUrl != null) {
                        MainActivity.this.viewPager.setCurrentItem(notfTabNo, true);
                        switch (notfTabNo) {
                            case 0:
                                if (p0fragment.browser != null)
                                    p0fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                break;
                            case 1:
                                if (p1fragment.browser != null)
                                    p1fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                break;
                            case 2:
                                if (p2fragment.browser != null)
                                    p2fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                break;
                            case 3:
                                if (p3fragment.browser != null)
                                    p3fragment.browser.loadUrl(Uri.decode(notfTabUrl));
                                break;
                            case 4:
                                if (p4fragment.browser != null)
                                    p4fragment.browser.loadUrl(C.hosts[4]);
                                break;
                        }
                    }
                    if (p0fragment.browser == null) System.out.println(notfTabUrl + "bnnnnnnnbbbbbbbbbbbbbbbbbbbbbbbbbbbb==================" + notfTabNo);
                    // Every other tab loads its home URL; the tab that received the notification
                    // URL is skipped so that page isn't replaced. With no pending tab (notfTabNo
                    // −1), every tab loads its home URL.
                    if ((p0fragment.browser != null) && (notfTabNo != 0))
                        p0fragment.browser.loadUrl(C.hosts[0]);
                    if ((p1fragment.browser != null) && (notfTabNo != 1))
                        p1fragment.browser.loadUrl(C.hosts[1]);
                    if ((p2fragment.browser != null) && (notfTabNo != 2))
                        p2fragment.browser.loadUrl(C.hosts[2]);
                    if (tabs_count > 3) {
                        if ((p3fragment.browser != null) && (notfTabNo != 3))
                            p3fragment.browser.loadUrl(C.hosts[3]);
                    }
                    notfTabNo = -1;
                    notfTabUrl = null;
                }
            }
        };
        registerReceiver(broadcastReceiver_pub, new IntentFilter("LoadMainBrowser"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_pub);
        // The account id is passed to the page's loginFacebookCallback script. If the fourth tab's
        // browser exists, the script runs there and the in-app browser is told to close; otherwise
        // the browser activity gets the script through MyBrowserFBLogin.
        broadcastReceiver_reload_all = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (p3fragment.browser != null) {
                    p3fragment.browser.loadUrl("javascript:loginFacebookCallback('" + idAccount + "')");
                    Intent browser_intent = new Intent("MyBrowserClose");
                    sendBroadcast(browser_intent);
                } else {
                    Intent browser_intent = new Intent("MyBrowserFBLogin");
                    browser_intent.putExtra("FBLoginUrl", "javascript:loginFacebookCallback('" + idAccount + "')");
                    sendBroadcast(browser_intent);
                }
            }
        };
        registerReceiver(broadcastReceiver_reload_all, new IntentFilter("MainReloadAll"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_reload_all);
        broadcastReceiver_openMyBrowser = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification whose id came from the launching intent is cancelled first;
                // when no id was given, that id is 0.
                CancelNotification(getApplicationContext(), notificationID);
                String url = intent.getStringExtra("url");
                Intent i = new Intent(getApplicationContext(), MyBrowserActivity.class);
                i.putExtra("url", url);
                i.putExtra("fullscreen", 0);
                i.putExtra("button_url", "google.com");
                startActivity(i);
            }
        };
        registerReceiver(broadcastReceiver_openMyBrowser, new IntentFilter("OpenMyBrowser"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_openMyBrowser);
        // The byte extra show_tabs picks which tab reloads its home URL. The default of 100
        // matches no case, so a broadcast without it does nothing.
        broadcastReceiver_reload_browser0 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte tabNo = intent.getByteExtra("show_tabs", (byte) 100);
                switch (tabNo) {
                    case 0:
                        if (p0fragment.browser != null)
                            p0fragment.browser.loadUrl(C.hosts[0]);
                        break;
                    case 1:
                        if (p1fragment.browser != null)
                            p1fragment.browser.loadUrl(C.hosts[1]);
                        break;
                    case 2:
                        if (p2fragment.browser != null)
                            p2fragment.browser.loadUrl(C.hosts[2]);
                        break;
                    case 3:
                        if (p3fragment.browser != null)
                            p3fragment.browser.loadUrl(C.hosts[3]);
                        break;
                    case 4:
                        if (p4fragment.browser != null)
                            p4fragment.browser.loadUrl(C.hosts[4]);
                        break;
                }
            }
        };
        registerReceiver(broadcastReceiver_reload_browser0, new IntentFilter("MainReloadBrowser0"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_reload_browser0);
        broadcastReceiver_PostIntent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String post_url = intent.getStringExtra("post_url");
                // The POST runs on a new thread because performPostCall blocks on the network; the
                // response is discarded.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HashMap<String, String> params = new HashMap();
                            performPostCall(post_url, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
        registerReceiver(broadcastReceiver_PostIntent, new IntentFilter("PostIntent"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_PostIntent);
        broadcastReceiver_MainSpinner = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 0 hides the spinner and 1 shows it; other values change nothing, and a missing
                // extra counts as 0.
                int spinnerOnOff = intent.getIntExtra("SpinnerOnOff", 0);
                if (spinnerOnOff == 0) MainActivity.this.spinner.setVisibility(View.GONE);
                if (spinnerOnOff == 1) MainActivity.this.spinner.setVisibility(View.VISIBLE);
            }
        };
        registerReceiver(broadcastReceiver_MainSpinner, new IntentFilter("MainSpinner"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_MainSpinner);
        broadcastReceiver_MainUserLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jsonCopy = intent.getStringExtra("MainUserLoginJson");
            }
        };
        registerReceiver(broadcastReceiver_MainUserLogin, new IntentFilter("MainUserLogin"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_MainUserLogin);
        broadcastReceiver_SetTabBadge = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Integer badgeValue, tabNo;
                // tabNo is one-based; the default 3 becomes index 2, so tabNo 1 puts the badge on
                // the first tab. Values outside 1 to tabs_count would index past the badge array.
                badgeValue = intent.getIntExtra("badgeValue", 0);
                tabNo = intent.getIntExtra("tabNo", 3);
                tabNo--;
                // Created on first use and attached to the tab's custom view, which the
                // LoadMainBrowser receiver must already have set.
                if (MainActivity.this.tab_badges[tabNo] == null) {
                    MainActivity.this.tab_badges[tabNo] = new BadgeView(getApplicationContext(), MainActivity.this.tabLayout.getTabAt(tabNo).getCustomView());
                }
                // A positive count is shown as text; zero or a negative count hides the badge
                // without discarding it.
                if (badgeValue > 0) {
                    MainActivity.this.tab_badges[tabNo].setTextSize(10);
                    MainActivity.this.tab_badges[tabNo].setText("" + badgeValue);
                    MainActivity.this.tab_badges[tabNo].show();
                } else {
                    MainActivity.this.tab_badges[tabNo].hide();
                }
            }
        };
        registerReceiver(broadcastReceiver_SetTabBadge, new IntentFilter("SetTabBadge"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_SetTabBadge);
        broadcastReceiver_SetTabText = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("name");
                // tab_no is zero-based here, unlike SetTabBadge. The name is URL-decoded, so
                // "a%20b" shows as "a b", into the custom view's android.R.id.text1 TextView.
                Integer tabNo = intent.getIntExtra("tab_no", 0);
                System.out.println(name);
                ((TextView) tabLayout.getTabAt(tabNo).getCustomView().findViewById(android.R.id.text1))
                        .setText(Uri.decode(name));
                ((TextView) tabLayout.getTabAt(tabNo).getCustomView().findViewById(android.R.id.text1)).invalidate();
            }
        };
        registerReceiver(broadcastReceiver_SetTabText, new IntentFilter("SetTabText"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_SetTabText);
        broadcastReceiver_open_tab_with_url = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String url = intent.getStringExtra("url");
                final Integer tabNo = intent.getIntExtra("tab_no", 0);
                // After 100 ms the pager switches to the tab and, unless the URL is ".", loads it.
                // Tabs 0 to 3 load the URL-decoded form. A url extra must be present, because
                // equals is called on it.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.viewPager.setCurrentItem(tabNo, true);
                        if (!url.equals(".")) {
                            switch (tabNo) {
                                case 0:
                                    if (p0fragment.browser != null)
                                        p0fragment.browser.loadUrl(Uri.decode(url));
                                    break;
                                case 1:
                                    if (p1fragment.browser != null)
                                        p1fragment.browser.loadUrl(Uri.decode(url));
                                    break;
                                case 2:
                                    if (p2fragment.browser != null)
                                        p2fragment.browser.loadUrl(Uri.decode(url));
                                    break;
                                case 3:
                                    if (p3fragment.browser != null)
                                        p3fragment.browser.loadUrl(Uri.decode(url));
                                    break;
                                case 4:
                                    if (p4fragment.browser != null)
                                        p4fragment.browser.loadUrl(url);
                                    break;
                            }
                        }
                    }
                }, 100 
                );
            }
        };
        registerReceiver(broadcastReceiver_open_tab_with_url, new IntentFilter("Open_Tab_With_Url"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_open_tab_with_url);
        broadcastReceiver_new_event = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the event title in the new-event alert, whose second button opens the
                // event list.
                String NewEventTitle = intent.getStringExtra("newEventTitle");
                show_new_event_alert("Talnonix", NewEventTitle);
            }
        };
        registerReceiver(broadcastReceiver_new_event, new IntentFilter("NewEventReceived"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_new_event);
        broadcastReceiver_closeApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stops EventService and ends the process.
                kill_me();
            }
        };
        registerReceiver(broadcastReceiver_closeApp, new IntentFilter("CloseApp"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_closeApp);
        broadcastReceiver_login_problem = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any login network problem ends in an alert whose OK button exits the app.
                show_alert_kill_me("Проблем", "Няма достъп до сърверите на " + getString(R.string.app_name));
            }
        };
        registerReceiver(broadcastReceiver_login_problem, new IntentFilter("LoginNetworkProblem"), BROADCAST_PERMISSION, null);
        receivers.add(broadcastReceiver_login_problem);
    }

    // Checks the static list rather than asking the system and logs each lookup. Because the list
    // is static, it is shared by every instance of this activity.
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        boolean b = receivers.contains(receiver);
        Log.i(getClass().getSimpleName(), "is receiver " + receiver + " registered? " + b);
        return b;
    }

    // Each receiver is removed from the list and then unregistered, and only if the list still
    // holds it, so repeated calls from onStop and onDestroy don't throw.
    private void unregisterBroadcastReceivers() {
        if (isReceiverRegistered(broadcastReceiver_pub)) {
            receivers.remove(broadcastReceiver_pub);
            unregisterReceiver(broadcastReceiver_pub);
        }
        if (isReceiverRegistered(broadcastReceiver_login_problem)) {
            receivers.remove(broadcastReceiver_login_problem);
            unregisterReceiver(broadcastReceiver_login_problem);
        }
        if (isReceiverRegistered(broadcastReceiver_new_event)) {
            receivers.remove(broadcastReceiver_new_event);
            unregisterReceiver(broadcastReceiver_new_event);
        }
        if (isReceiverRegistered(broadcastReceiver_open_tab_with_url)) {
            receivers.remove(broadcastReceiver_open_tab_with_url);
            unregisterReceiver(broadcastReceiver_open_tab_with_url);
        }
        if (isReceiverRegistered(broadcastReceiver_closeApp)) {
            receivers.remove(broadcastReceiver_closeApp);
            unregisterReceiver(broadcastReceiver_closeApp);
        }
        if (isReceiverRegistered(broadcastReceiver_reload_all)) {
            receivers.remove(broadcastReceiver_reload_all);
            unregisterReceiver(broadcastReceiver_reload_all);
        }
        if (isReceiverRegistered(broadcastReceiver_openMyBrowser)) {
            receivers.remove(broadcastReceiver_openMyBrowser);
            unregisterReceiver(broadcastReceiver_openMyBrowser);
        }
        if (isReceiverRegistered(broadcastReceiver_reload_browser0)) {
            receivers.remove(broadcastReceiver_reload_browser0);
            unregisterReceiver(broadcastReceiver_reload_browser0);
        }
        if (isReceiverRegistered(broadcastReceiver_PostIntent)) {
            receivers.remove(broadcastReceiver_PostIntent);
            unregisterReceiver(broadcastReceiver_PostIntent);
        }
        if (isReceiverRegistered(broadcastReceiver_MainSpinner)) {
            receivers.remove(broadcastReceiver_MainSpinner);
            unregisterReceiver(broadcastReceiver_MainSpinner);
        }
        if (isReceiverRegistered(broadcastReceiver_MainUserLogin)) {
            receivers.remove(broadcastReceiver_MainUserLogin);
            unregisterReceiver(broadcastReceiver_MainUserLogin);
        }
        if (isReceiverRegistered(broadcastReceiver_SetTabText)) {
            receivers.remove(broadcastReceiver_SetTabText);
            unregisterReceiver(broadcastReceiver_SetTabText);
        }
        if (isReceiverRegistered(broadcastReceiver_SetTabBadge)) {
            receivers.remove(broadcastReceiver_SetTabBadge);
            unregisterReceiver(broadcastReceiver_SetTabBadge);
        }
    }

    private void show_alert_kill_me(String title, String msg) {
        // create the new AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish followed by System.exit(0) ends the whole process. Dismissing the
                        // dialog with Back skips this and leaves the activity running.
                        finish();
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Unlike checkPlayServices, this shows the error dialog for any failure code, using request
    // code 1, and doesn't finish the activity or block login.
    private boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
            return false;
        }
        return true;
    }

    // Both buttons only close the dialog.
    private void show_alert(String title, String msg) {
        // create the new AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user just wants the dialog to close, so dismiss it.
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user just wants the dialog to close, so dismiss it.
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // One-button notice; the button only closes it.
    public void show_OK_alert(String title, String msg) {
        // create the new AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The user just wants the dialog to close, so dismiss it.
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Shows an incoming event's title. OK closes the dialog, and the second button loads the event
    // list into the first tab.
    private void show_new_event_alert(String title, String msg) {
        // create the new AlertDialog builder
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The user just wants the dialog to close, so dismiss it.
                    }
                })
                .setNegativeButton("Преглед", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        p0fragment.browser.loadUrl(C.hosts[C.event_list_host_index] + idAccount + "?rd=0");
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Reads Settings.Secure.ANDROID_ID, keeps it for login's deviceId parameter, and returns it.
    public String get_deviceid() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.android_id = android_id;
        return android_id;
    }

    // Builds, without showing, a dialog listing the device's e-mail accounts with index 1
    // pre-checked. Each tap stores the index in selected_account, and both buttons only close the
    // dialog. When no account matches, the item list is null.
    public AlertDialog onCreateDialogSingleChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] items = get_account_emails_v3();
        builder.setTitle("Избери акаунт")
                .setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected_account = which;
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }

    public CharSequence[] get_account_emails_v3() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();
        int count = 0;
        for (int i = 0; i < accounts.length; i++) {
            if (emailPattern.matcher(accounts[i].name).matches()) {
                count++;
            }
        }
        if (count == 0) return null;
        int j = 0;
        CharSequence[] emails_long = new CharSequence[count];
        for (int i = 0; i < accounts.length; i++) {
            if (emailPattern.matcher(accounts[i].name).matches()) {
                emails_long[j] = accounts[i].name;
                j++;
            }
        }
        return emails_long;
    }

    public String get_account_emails() {
        String output = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                output += "," + account.name;
            }
        }
        return output;
    }

    // Stops EventService before finishing, then exits the process so nothing of the app keeps
    // running in it.
    public void kill_me() {
        Log.d("Talnonix", "onClick: stopping srvice");
        stopService(new Intent(MainActivity.this, EventService.class));
        finish();
        System.exit(0);
    }

    public void my_notify(String title, String content, String ticker) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu selections are all left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The container is passed only for layout parameters; false leaves attaching the view
            // to the fragment manager.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }
}
