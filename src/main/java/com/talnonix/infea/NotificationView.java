package com.talnonix.infea;

import android.app.Activity;

/** The screen an updated-message notification opens. */
public class NotificationView extends Activity {
}
