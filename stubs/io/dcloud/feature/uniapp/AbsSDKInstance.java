// Stand-in for the uni-app runtime's page instance (the host program, which no registry serves).
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The page that a module serves; its context is the page's Activity. */
public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
