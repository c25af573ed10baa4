// Small replacement for the com.hjq.permissions library (not served by any registry here), written from this plug-in's calls.
// It reads the overlay permission as it stands; the trip through the system's settings page is not rebuilt.
package com.hjq.permissions;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    /** Granted when the app may draw over other apps, else denied. */
    public void request(OnPermissionCallback callback) {
        // Only the overlay permission is checked, whatever permission() added; the library checks
        // each requested permission.
        if (Settings.canDrawOverlays(context)) {
            callback.onGranted(permissions, true);
        } else {
            callback.onDenied(permissions, false);
        }
    }
}
