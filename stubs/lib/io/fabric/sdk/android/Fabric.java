package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric, the crash-report service's start-up, which is not served here: it starts nothing. */
public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
