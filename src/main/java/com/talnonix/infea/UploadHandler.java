/*
 * Turns a web page's file-upload request into an Android picker and returns the chosen file to the
 * page. openFileChooser stores the page's callback and picks a camera, camcorder, sound recorder
 * or content chooser from the accept type and capture hint. It launches that picker for a result
 * with request code FILE_SELECTED. The hosting activity must pass the result to onResult, which
 * turns it into a Uri, or into the camera file, and hands it to the stored callback. The stored
 * callback allows only one request at a time, and mCameraFilePath is shared between the intent
 * builders and onResult.
 */
package com.talnonix.infea;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.File;

public class UploadHandler {
    /**
     * Set when the requested intent had no handler and the generic chooser was launched instead;
     * onResult then skips the next cancel without answering the callback, so the callback stays
     * pending.
     */
    private boolean mCaughtActivityNotFoundException;
    private Activity mController;
    /**
     * Becomes true once a result has been delivered to the page's callback and is not reset
     * anywhere in this class.
     */
    private boolean mHandled;
    final static int FILE_SELECTED = 4;
    /**
     * Path that the most recently built camera intent was told to write to; openFileChooser resets
     * it to null before building new intents.
     */
    private String mCameraFilePath;
    private ValueCallback<Uri> mUploadMessage;
    public UploadHandler(Activity activity) {
        mController = activity;
    }
    String getFilePath() {
        return mCameraFilePath;
    }
    boolean handled() {
        return mHandled;
    }
    /**
     * Expects the resultCode and data Intent from the activity result for FILE_SELECTED.
     */
    void onResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
            mCaughtActivityNotFoundException = false;
            return;
        }
        Uri result = null;
        if (intent != null && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }
        // A camera capture given EXTRA_OUTPUT can return RESULT_OK with no data intent, so the
        // file it was told to write is used instead, but only if that file exists.
        if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
            File cameraFile = new File(mCameraFilePath);
            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                // Asks the media scanner to index the new photo.
                mController.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
            }
        }
        // Delivers the result, which is null on a plain cancel, then clears the callback so
        // another chooser can be opened.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            mHandled = true;
            mCaughtActivityNotFoundException = false;
        }
    }
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // media source defaults to the file system unless the page asks for a capture device
        String mediaSource = "filesystem";
        // While an earlier request still waits for onResult, a new request is dropped and its
        // callback is never answered.
        if (mUploadMessage != null) {
            return;
        }
        mUploadMessage = uploadMsg;
        String[] parts = acceptType.split(";");
        String mimeType = parts[0];
        if (capture.length() > 0) {
            mediaSource = capture;
        }
        if (capture.equals("filesystem")) {
            for (String paramString : parts) {
                final String[] pair = paramString.split("=");
                if (pair.length == 2 && "capture".equals(pair[0])) {
                    mediaSource = pair[1];
                }
            }
        }
        // Cleared so that onResult cannot pick up a path left by an earlier request; only
        // createCameraIntent sets it again.
        mCameraFilePath = null;
        if (mimeType.equals("image/*")) {
            if (mediaSource.equals("camera")) {
                startActivity(createCameraIntent());
                return;
            }
            // The camera appears as an extra choice beside the openable image picker carried in
            // EXTRA_INTENT.
            final Intent chooser = createChooserIntent(createCameraIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
            startActivity(chooser);
        } else if (mimeType.equals("video/*")) {
            if (mediaSource.equals("camcorder")) {
                startActivity(createCamcorderIntent());
                return;
            }
            final Intent chooser = createChooserIntent(createCamcorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
            startActivity(chooser);
        } else if (mimeType.equals("audio/*")) {
            if (mediaSource.equals("microphone")) {
                startActivity(createSoundRecorderIntent());
                return;
            }
            final Intent chooser = createChooserIntent(createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
            startActivity(chooser);
        } else {
            startActivity(createDefaultOpenableIntent());
        }
    }
    /**
     * If no app handles the intent, the generic chooser is tried and flagged so the cancel that
     * may follow is ignored; if that also has no handler, a toast tells the user that uploads are
     * unavailable.
     */
    private void startActivity(Intent intent) {
        try {
            mController.startActivityForResult(intent, FILE_SELECTED);
        }
        catch (ActivityNotFoundException e) {
            try {
                mCaughtActivityNotFoundException = true;
                mController.startActivityForResult(createDefaultOpenableIntent(), FILE_SELECTED);
            }
            catch (ActivityNotFoundException e2) {
                Toast.makeText(mController, R.string.uploads_disabled, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Generic picker for any type with camera, camcorder and sound recorder as extra choices;
     * building it also sets mCameraFilePath.
     */
    private Intent createDefaultOpenableIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }
    private Intent createChooserIntent(final Intent... intents) {
        final Intent chooser = new Intent("android.intent.action.CHOOSER");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, this.mController.getResources().getString(R.string.choose_upload));
        return chooser;
    }
    private Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        // The file is named by the current time in milliseconds under DCIM/browser-photos, as in
        // .../browser-photos/<millis>.jpg, and onResult reads this same path.
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }
    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }
    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }
}
