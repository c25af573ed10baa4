// Stand-in for the uni-app runtime's weex JavaScript callback (the host program, which no registry serves).
package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** The weex name of a JavaScript callback. */
public interface JSCallback extends UniJSCallback {
}
