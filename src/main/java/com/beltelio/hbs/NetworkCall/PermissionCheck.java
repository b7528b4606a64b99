/*
 * Asks the user for the permissions of a mode that are not yet granted, right on construction. The
 * mode picks a fixed list, missing filters it against the current grants, and only the missing
 * ones are requested. The answer arrives asynchronously in the activity's
 * onRequestPermissionsResult with REQUEST_CODE. checkPermission re-checks the same list later.
 */
package com.beltelio.hbs.NetworkCall;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Requests, on construction, the permissions of a mode that are not granted yet. "ALL" covers
 * location, camera, microphone and storage; "CALL" covers phone calls.
 */
public class PermissionCheck {

    private static final int REQUEST_CODE = 1001;

    private final Activity activity;
    private final String[] permissions;

    public PermissionCheck(Activity activity, String mode) {
        this.activity = activity;
        // Any mode other than "CALL" selects the larger set; a null mode throws on equals.
        if (mode.equals("CALL")) {
            permissions = new String[]{Manifest.permission.CALL_PHONE};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        ArrayList<String> missing = missing();
        // When everything is granted, nothing is requested and no system dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Checked live on each call, so it reflects grants made after the request dialog was answered.
     */
    public boolean checkPermission() {
        return missing().isEmpty();
    }

    private ArrayList<String> missing() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
