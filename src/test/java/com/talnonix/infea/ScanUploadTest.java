/*
 * Drives the scanner, the permission answers and page file uploads on a logged-in MainActivity.
 * scan() checks that the app started CaptureActivity, answers it with SCAN_RESULT and
 * SCAN_RESULT_FORMAT extras, and returns the next activity opened for a result. It returns null
 * when the result stayed inside a tab. snackbar() idles the looper and searches the whole window
 * for the given string. The upload test registers MediaScanner under MediaStore.AUTHORITY before
 * it opens the camera chooser.
 */
package com.talnonix.infea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Jobs 9 (scanning), 10 (permission answers) and 11 (file upload). */
@RunWith(RobolectricTestRunner.class)
public class ScanUploadTest {
    /** The device's media store, which Android asks for a content address of the camera's file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/" + new File(arg).getName()));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as loaded. The other overrides answer with
         * null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * This is a depth-first search. It returns true as soon as this view or any descendant is a
     * TextView whose text equals text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean snackbar(MainActivity main, int text) {
        // Idling first lets work posted to the main looper show before the window tree is searched
        // for the resource string.
        Device.idle(100);
        return shows(main.getWindow().getDecorView(), main.getString(text));
    }

    /** Scans with the scanner that the app started and answers it as the scanner would. */
    private static Intent scan(MainActivity main, String contents, String format) {
        // getNextStartedActivityForResult consumes the request, so each call to scan() must match
        // one scanner start.
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_SCAN, scanner.intent.getAction());
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // The result is null when the scan opened no activity, for example when it loaded in tab
        // zero.
        return opened == null ? null : opened.intent;
    }

    @Test
    public void scannedCodesOpenInTabZeroOrTheInternalBrowser() throws Exception {
        MainActivity main = Device.login();
        // Drops the request the login made, so later reads see only what this test triggers.
        shadowOf(main).getNextStartedActivityForResult();
        WebAppInterface page = Device.bridge(main.p0fragment.browser);
        page.followQR();
        // Robolectric records a permission request as an activity started with
        // ACTION_REQUEST_PERMISSIONS. Without the camera permission, followQR must ask only for
        // the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // With the rationale flag set, scan_barcode must open no scanner and show the camera
        // rationale snackbar instead.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        page.scan_barcode("http://example.org/scan?code=");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(snackbar(main, R.string.permission_camera_rationale));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.followQR();
        // The scanned address already has a query, so &id= and the account are appended, and it
        // loads in tab zero's browser_1. browser_url must equal the main browser's current URL.
        assertNull(scan(main, "https://infea.bg/event?e=5", "QR_CODE"));
        assertEquals("https://infea.bg/event?e=5&id=" + main.idAccount, shadowOf(main.p0fragment.browser_1).getLastLoadedUrl());
        assertEquals(main.p0fragment.browser.getUrl(), main.p0fragment.browser_url);
        page.followQR();
        scan(main, "https://xn--80adfddxjn2b.xn--90ae/event", "QR_CODE");
        // This address has no query, so ?id= is appended instead of &id=.
        assertEquals("https://xn--80adfddxjn2b.xn--90ae/event?id=" + main.idAccount, shadowOf(main.p0fragment.browser_1).getLastLoadedUrl());

        page.scan_barcode("http://example.org/scan?code=");
        assertEquals("http://example.org/infea.bg", scan(main, "http://example.org/infea.bg", "QR_CODE").getStringExtra("url"));
        // With the extra argument 1, plain scanned text is appended to the prefix, giving
        // ...?code=ABC.
        page.scan_barcode("http://example.org/scan?code=", 1);
        Intent browser = scan(main, "ABC", "QR_CODE");
        assertEquals("http://example.org/scan?code=ABC", browser.getStringExtra("url"));
        page.scan_barcode("http://example.org/scan?code=");
        // A scanned full URL replaces the prefix and is also passed as button_url.
        browser = scan(main, "http://example.org/other", "QR_CODE");
        assertEquals("http://example.org/other", browser.getStringExtra("url"));
        assertEquals("http://example.org/other", browser.getStringExtra("button_url"));
        page.scan_barcode("http://example.org/product/");
        // EAN_13 digits are appended to the product prefix and open in MyBrowserActivity.
        browser = scan(main, "3800123456789", "EAN_13");
        assertEquals(MyBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://example.org/product/3800123456789", browser.getStringExtra("url"));
    }

    @Test
    public void permissionAnswersShowTheirSnackbars() throws Exception {
        MainActivity main = Device.login();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] camera = {Manifest.permission.CAMERA};
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Called directly, as the system would after its dialog. Each request code with a granted
        // or denied answer must show its own one of four snackbars.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, camera, granted);
        assertTrue(snackbar(main, R.string.permision_available_camera));
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, camera, denied);
        assertTrue(snackbar(main, R.string.permissions_not_granted));
        main.onRequestPermissionsResult(MainActivity.PICK_FROM_GALLERY, storage, granted);
        assertTrue(snackbar(main, R.string.permision_available_pic));
        main.onRequestPermissionsResult(MainActivity.PICK_FROM_GALLERY, storage, denied);
        assertTrue(snackbar(main, R.string.permissions_not_granted_pic));
    }

    @Test
    public void pagesFileInputsGetThePickedFile() throws Exception {
        MainActivity main = Device.login();
        shadowOf(main).getNextStartedActivityForResult();
        WebChromeClient chrome = shadowOf(main.p1fragment.browser).getWebChromeClient();
        // The callback can only change the contents of a captured array, not reassign a local, so
        // the one-element array holds the result.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri file = Uri.parse("content://media/external/images/7");
        // onShowFileChooser must return true and start the chooser with REQUEST_SELECT_FILE. The
        // OK result's data Uri must reach the page as a one-element array.
        assertTrue(chrome.onShowFileChooser(main.p1fragment.browser, page, params));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        chrome.onShowFileChooser(main.p1fragment.browser, page, params);
        // A cancel must still answer the callback, with null. WebView does not offer a new chooser
        // until the last one was answered.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // Starting at Uri.EMPTY lets the later assertNull prove that the callback ran with null.
        final Uri[] picked = {Uri.EMPTY};
        ValueCallback<Uri> oldPage = new ValueCallback<Uri>() {
            public void onReceiveValue(Uri value) {
                picked[0] = value;
            }
        };
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // getMethod finds only public methods, so the concrete client class must declare this one
        // publicly. It is reached by reflection.
        java.lang.reflect.Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        // An image type with capture "camera" must start ACTION_IMAGE_CAPTURE with FILE_SELECTED,
        // and a cancel must deliver null.
        openFileChooser.invoke(chrome, oldPage, "image/*", "camera");
        chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UploadHandler.FILE_SELECTED, chooser.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
        // With a PDF type and no capture the app must show a chooser. The picked Uri arrives as a
        // single Uri, not an array.
        openFileChooser.invoke(chrome, oldPage, "application/pdf", "");
        chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.intent.action.CHOOSER", chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0]);
    }
}
