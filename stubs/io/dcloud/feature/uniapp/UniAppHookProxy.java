// Stand-in for the uni-app runtime's hook interface (the host program, which no registry serves).
package io.dcloud.feature.uniapp;

import android.app.Application;

/** The runtime calls onCreate on each registered hooksClass when the app starts. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
