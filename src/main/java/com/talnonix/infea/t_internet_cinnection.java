/*
 * A thread that sends one GET to C.ping_host, with 5-second connect and read limits, and records
 * whether the answer was 200.
 */
package com.talnonix.infea;

import android.content.Context;

import com.talnonix.c.C;

import java.net.HttpURLConnection;
import java.net.URL;

/** Asks C.ping_host once; OK tells whether it answered, DONE that the question is over. */
public class t_internet_cinnection extends Thread {
    public volatile boolean DONE = false;
    public volatile boolean OK = false;

    public t_internet_cinnection(Context context) {
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(C.ping_host).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            OK = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
        } catch (Exception e) {
            // Any failure, such as a timeout or a bad address, counts as no answer. DONE is
            // written after OK, so a reader that sees DONE true also sees the final OK.
            OK = false;
        }
        DONE = true;
    }
}
