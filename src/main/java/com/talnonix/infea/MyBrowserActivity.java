/*
 * Loads the url extra in a WebView that exposes the WebAppInterface bridge as Android. The header
 * extra becomes the action bar title, and other extras control the up button and a fullscreen
 * mode. Broadcasts named MyBrowserClose and MyBrowserFBLogin close the activity or load a new
 * address in it. Both receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.talnonix.infea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The internal browser: a page with the Android bridge under a header bar. back_type 1 makes the back
 * button step back through the page's history before it closes; a button_url that is a web address
 * is the page the back button opens instead.
 */
public class MyBrowserActivity extends AppCompatActivity {
    public WebView browser;
    private int back_type;
    private String button_url;
    private BroadcastReceiver broadcastReceiver_close;
    private BroadcastReceiver broadcastReceiver_FBLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        back_type = intent.getIntExtra("back_type", 0);
        button_url = intent.getStringExtra("button_url");
        browser = new WebView(this);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient());
        // Tab number -1 and this activity go to the bridge; BrowserTest shows that closeIntBrowser
        // through this bridge finishes this activity.
        browser.addJavascriptInterface(new WebAppInterface(MainActivity.getInstance(), -1, this, 1), "Android");
        setContentView(browser);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getStringExtra("header"));
        // The up button shows unless with_back_button is given as something other than 1, its
        // default.
        actionBar.setDisplayHomeAsUpEnabled(intent.getIntExtra("with_back_button", 1) == 1);
        // Only the value 1 hides the action bar and the status bar.
        if (intent.getIntExtra("fullscreen", 0) == 1) {
            actionBar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        browser.loadUrl(intent.getStringExtra("url"));
        broadcastReceiver_close = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered with MainActivity.BROADCAST_PERMISSION, so only senders holding that
        // permission reach either receiver.
        registerReceiver(broadcastReceiver_close, new IntentFilter("MyBrowserClose"), MainActivity.BROADCAST_PERMISSION, null);
        broadcastReceiver_FBLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                browser.loadUrl(intent.getStringExtra("FBLoginUrl"));
            }
        };
        registerReceiver(broadcastReceiver_FBLogin, new IntentFilter("MyBrowserFBLogin"), MainActivity.BROADCAST_PERMISSION, null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A button_url starting with http wins over back_type. Otherwise back_type 1 steps back
        // while there is history, and every other case finishes. For example, button_url null,
        // back_type 1 and canGoBack false give finish.
        if (button_url != null && button_url.startsWith("http")) {
            browser.loadUrl(button_url);
        } else if (back_type == 1 && browser.canGoBack()) {
            browser.goBack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate must be unregistered here, or the activity leaks
        // them.
        unregisterReceiver(broadcastReceiver_close);
        unregisterReceiver(broadcastReceiver_FBLogin);
    }
}
