package com.talnonix.c;

import android.graphics.drawable.Drawable;

/**
 * The build's settings. Every address is on one server: the system property
 * talnonix.server points it elsewhere than this machine's port 8080.
 */
public class C {
    public static String server = System.getProperty("talnonix.server", "http://localhost:8080");
    public static boolean use_https = server.startsWith("https:");
    public static String ping_host = server + "/ping";
    public static String login_host = server + "/login";
    public static String check_host = server + "/check";
    public static String fb_login_host = server + "/fblogin?idAccount=";
    public static String fb_done_host = server + "/fbdone";
    public static int check_period = 60 * 1000;
    // the tabs' titles and addresses until the login gives them; hosts[4] is the event list
    public static String[] tabs = {"", "", "", "", ""};
    public static String[] hosts = {server + "/tab1", server + "/tab2", server + "/tab3", server + "/tab4", server + "/events/"};
    public static int event_list_host_index = 4;
    public static boolean[] tabs_loaded = new boolean[5];
    public static Drawable[] tab_icons = new Drawable[5];
    public static String appLogin = "none";
}
