// Small replacement for the com.hjq.permissions library (not served by any registry here), written from this plug-in's calls.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    /**
     * This is abstract here; the library gives onDenied an empty default body.
     */
    void onDenied(List<String> permissions, boolean never);
}
