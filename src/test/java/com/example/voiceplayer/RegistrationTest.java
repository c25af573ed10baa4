/*
 * Starting the host must run the app hook, which stores the Robolectric Application in
 * InitSDk.mApplication, and each registered module name must create an instance of its class.
 */
package com.example.voiceplayer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnodor.uniplugin_systemalert.SystemAlertModule;

import host.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Test
    public void appStartRunsTheHookAndEachRegisteredNameCreatesItsModule() throws Exception {
        // The static is cleared first, so the assertSame below proves that this start set it
        // rather than an earlier test.
        InitSDk.mApplication = null;
        UniAppHost host = new UniAppHost();
        host.start();
        assertSame(RuntimeEnvironment.getApplication(), InitSDk.mApplication);
        assertTrue(host.module("FloatTool") instanceof FloatTool);
        assertTrue(host.module("FloatH5Tool") instanceof FloatH5Tool);
        assertTrue(host.module("MusicTool") instanceof MusicTool);
        assertTrue(host.module("MusicToolX") instanceof MusicToolX);
        assertTrue(host.module("SystemAlert") instanceof SystemAlertModule);
    }
}
