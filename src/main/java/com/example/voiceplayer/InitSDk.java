/*
 * Stores the Application from the uni-app startup hook in a static field that the floating-window
 * modules read.
 */
package com.example.voiceplayer;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class InitSDk implements UniAppHookProxy {
    public static  android.app.Application  mApplication;
    @Override
    public void onCreate(Application application) {
        mApplication=application;
    }

    @Override
    public void onSubProcessCreate(Application app) {

    }
}
