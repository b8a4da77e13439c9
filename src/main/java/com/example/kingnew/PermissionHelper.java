/*
 * Keeps only the requested permissions that are not yet granted and calls back at once when none
 * are missing; otherwise it stores one callback and prompts under a fixed request code. The result
 * handler takes that callback and clears it, so each prompt answers once. The static activity must
 * be set before any request, and a second prompt before the first is answered replaces the pending
 * callback.
 */
package com.example.kingnew;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.kingnew.util.permission.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the current activity for the permissions not yet granted. The activity sets itself here and
 * hands its onRequestPermissionsResult back to this class.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 100;
    public static Activity activity = null;
    private static PermissionCallback callback = null;

    public static void requestPermissions(String[] permissions, PermissionCallback permissionCallback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionCallback.onGranted();
            return;
        }
        // Stored only when a prompt is shown, so the immediate-grant path leaves an earlier
        // pending callback in place.
        callback = permissionCallback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        // Cleared before notifying, so a callback that asks again can store a new one, and a
        // repeated or foreign result is ignored.
        PermissionCallback permissionCallback = callback;
        callback = null;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Empty results mean the request was cancelled.
        if (denied.isEmpty() && grantResults.length > 0) {
            permissionCallback.onGranted();
        } else {
            permissionCallback.onDenied(denied);
        }
    }
}
