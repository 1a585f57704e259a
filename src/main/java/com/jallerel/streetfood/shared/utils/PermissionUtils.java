package com.jallerel.streetfood.shared.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission groups the app asks for, and whether one is granted.
 */
public class PermissionUtils {
    // One permission: MainActivity turns location updates on only for a single granted result.
    public static final String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION };

    public static boolean isGroupPermissionGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
