/*
 * Reads a last known location once, in the constructor, asking the GPS provider first and the
 * network provider second. It also offers a dialog that sends the user to the location settings.
 */
package com.talnonix.infea;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/** The device's last known location, from GPS or the network, where location is on and allowed. */
public class GPSTracker {
    private final Context mContext;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        // Without fine-location permission the constructor stops here, leaving canGetLocation
        // false and location null, so both getters return 0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // canGetLocation becomes true if either provider is enabled, even when neither has a last
        // known location. The network's fix is taken only when GPS is off or gave null.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 when no fix was read; canGetLocation being true does not show that a fix
        // exists.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    // asks the user to turn location on in the settings
    public void showSettingsAlert() {
        // The dialog is built on mContext, so it needs an Activity context to show; the negative
        // button only dismisses it.
        new AlertDialog.Builder(mContext)
                .setTitle("Местоположение")
                .setMessage("Местоположението е изключено. Да се отворят ли настройките?")
                .setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Отказ", null)
                .show();
    }
}
