package com.google.zxing.client.android;

/**
 * Stand-in for the Barcode Scanner app's scanner, which is not served: it hands on to the served
 * zxing-android-embedded one, which scans and answers SCAN_RESULT and SCAN_RESULT_FORMAT.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
