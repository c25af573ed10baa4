// Stand-in for the uni-app runtime's JavaScript callback (the host program, which no registry serves).
package io.dcloud.feature.uniapp.bridge;

/** A JavaScript function handed to a module method. */
public interface UniJSCallback {
    /** Calls the function once; it is released afterwards. */
    void invoke(Object data);

    /** Calls the function and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
