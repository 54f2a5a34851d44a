package com.crashlytics.android;

/** Stand-in for Crashlytics, the crash-report kit, which is not served here: it reports nothing. */
public class Crashlytics {
}
