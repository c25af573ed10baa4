// Small replacement for the com.hjq.permissions library (not served by any registry here), written from this plug-in's calls.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    /** Drawing over other apps. */
    public static final String SYSTEM_ALERT_WINDOW = Manifest.permission.SYSTEM_ALERT_WINDOW;
}
