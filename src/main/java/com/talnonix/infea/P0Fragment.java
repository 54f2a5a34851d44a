package com.talnonix.infea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** Tab 0, with a second, hidden WebView that opens the Talnonix QR codes scanned for the account. */
public class P0Fragment extends PFragment {
    public WebView browser_1;
    public String browser_url;

    public P0Fragment() {
        super(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        browser_1 = newBrowser();
        browser_1.setVisibility(View.GONE);
        frame.addView(browser_1);
        frame.addView(super.onCreateView(inflater, container, savedInstanceState));
        return frame;
    }
}
