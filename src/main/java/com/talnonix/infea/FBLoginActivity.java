/*
 * Loads the server's Facebook sign-in address for the idAccount extra in a WebView with JavaScript
 * on. When navigation reaches the done address, it broadcasts MainReloadAll and closes.
 */
package com.talnonix.infea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnonix.c.C;

/** Shows the server's Facebook sign-in page for the account; when it reaches the done address, the tabs learn it. */
public class FBLoginActivity extends Activity {
    public WebView browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browser = new WebView(this);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is checked when a page starts, not when it finishes, so the activity closes
                // before the done page renders. Any address with fb_done_host as its prefix
                // matches, query included.
                if (url.startsWith(C.fb_done_host)) {
                    sendBroadcast(new Intent("MainReloadAll"));
                    finish();
                }
            }
        });
        setContentView(browser);
        browser.loadUrl(C.fb_login_host + getIntent().getStringExtra("idAccount"));
    }
}
