// Stand-in for the uni-app runtime's module base class (the host program, which no registry serves).
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/** A module that a page creates by its registered name; the runtime sets the page instance under both names. */
public abstract class UniDestroyableModule {
    public AbsSDKInstance mWXSDKInstance;
    public AbsSDKInstance mUniSDKInstance;

    /** Called when the page closes. */
    public abstract void destroy();
}
