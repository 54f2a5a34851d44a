/*
 * Base fragment for the tabs; each subclass passes a tab number that picks the page in C.hosts,
 * the flag in C.tabs_loaded and the bridge's tab. onCreateView builds the view through newBrowser,
 * which P0Fragment also calls for its second WebView. A finished page sets its tab's loaded flag
 * and broadcasts MainSpinner with 0. File inputs store their callback in the hosting
 * MainActivity's fields before launching a picker for a result.
 */
package com.talnonix.infea;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnonix.c.C;

/**
 * What the tabs' fragments share: a WebView with the Android bridge for the tab's number, whose
 * finished pages mark the tab loaded and hide the spinner, and whose file inputs reach MainActivity.
 */
public class PFragment extends Fragment {
    public WebView browser;
    public boolean reload = false;
    /**
     * Indexes C.hosts and C.tabs_loaded, both of length 5, so it must stay between 0 and 4.
     */
    private final int tabNo;

    public PFragment(int tabNo) {
        this.tabNo = tabNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        browser = newBrowser();
        // a login that ended before this view was made could not load the tab's page
        if (((MainActivity) getActivity()).logedin) {
            browser.loadUrl(C.hosts[tabNo]);
        }
        return browser;
    }

    protected WebView newBrowser() {
        // The fragment must be attached to a MainActivity here, because getActivity is cast and
        // used as the WebView's context.
        final MainActivity main = (MainActivity) getActivity();
        WebView webView = new WebView(main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(main, tabNo, null, 0), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Set on every finished page and never cleared in this class.
                C.tabs_loaded[tabNo] = true;
                Intent intent = new Intent("MainSpinner");
                intent.putExtra("SpinnerOnOff", 0);
                main.sendBroadcast(intent);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // Only one pending file callback is kept. An earlier one still waiting gets null,
                // which tells its page the choice was cancelled, before the new one replaces it.
                if (main.uploadMessage != null) {
                    main.uploadMessage.onReceiveValue(null);
                }
                main.uploadMessage = filePathCallback;
                try {
                    main.app_is_started = false;
                    main.startActivityForResult(params.createIntent(), MainActivity.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // With no app able to pick files, the stored callback is dropped, and false
                    // tells the WebView that this callback will not be called.
                    main.uploadMessage = null;
                    Toast.makeText(main, R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // what WebViews before Android 5 call
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                main.app_is_started = false;
                main.mUploadHandler = new UploadHandler(main);
                main.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
            }
        });
        return webView;
    }
}
