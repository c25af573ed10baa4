/*
 * Checks the FloatH5Tool module through the host. show opens an overlay whose WebView loads the
 * given address, or toasts when overlay permission is missing. Taps reach the onListenClick
 * callback, startAni and stopAni turn the web view, and hidden removes the window. Each test
 * begins with a phone that has overlay permission and a started host, and the window library's
 * windows are recycled after it.
 */
package com.example.voiceplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.hjq.window.EasyWindow;

import host.UniAppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The xxhdpi qualifier gives a density of 3, so the window asked for as 120 by 160 below measures
 * 360 by 480 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class FloatH5ToolTest {
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        UniAppHost.phone(true, false, Collections.emptyMap());
        host.start();
    }

    @After
    public void removeWindows() {
        // the window library keeps its windows in a static list, which outlives each test's phone
        EasyWindow.recycleAll();
    }

    /**
     * The first overlay window's WebView. This throws when no window is shown.
     */
    private static WebView webView() {
        return UniAppHost.windows().get(0).findViewById(R.id.webview);
    }

    @Test
    public void showsTheUrlInAWindowSizedInDp() throws Exception {
        host.run("[{module:'FloatH5Tool',method:'show',args:['https://example.com/page',120,160]}]");
        View window = UniAppHost.windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(360, params.width);
        assertEquals(480, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
        assertEquals(200, params.y);
        assertEquals("https://example.com/page", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
    }

    @Test
    public void withoutAUrlTheWindowStaysBlankAndWithoutThePermissionItToasts() throws Exception {
        // A null address still opens the window, but nothing gets loaded.
        host.run("[{module:'FloatH5Tool',method:'show',args:[null,100,100]}]");
        assertEquals(1, UniAppHost.windows().size());
        assertNull(shadowOf(webView()).getLastLoadedUrl());

        host.run("[{module:'FloatH5Tool',method:'hidden',args:[]}]");
        // Withdraws the permission from the already started host, so the next show toasts and
        // opens nothing.
        UniAppHost.phone(false, false, Collections.emptyMap());
        host.run("[{module:'FloatH5Tool',method:'show',args:['https://example.com/',100,100]}]");
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertTrue(UniAppHost.windows().isEmpty());
    }

    @Test
    public void tapsCallBackTheWebViewSpinsAndHiddenRemovesTheWindow() throws Exception {
        // onListenClick is registered before show, and both taps record true. The callback stays
        // alive across taps rather than being released after the first.
        host.run("[{module:'FloatH5Tool',method:'startAni',args:[1000]},{module:'FloatH5Tool',method:'onListenClick',args:['callback']},"
                + "{module:'FloatH5Tool',method:'show',args:['https://example.com/',100,100]},{tap:true},{tap:true}]");
        assertEquals(Collections.nCopies(2, "FloatH5Tool.onListenClick -> true"), host.events);

        // The 100 ms wait lets the spin get going before the baseline rotation is read.
        host.run("[{module:'FloatH5Tool',method:'startAni',args:[1000]},{wait:100}]");
        float before = webView().getRotation();
        host.run("[{wait:250}]");
        // startAni(1000) gives one turn per 1000 ms, so 250 ms adds 360 × 250 / 1000 = 90 degrees.
        // The 10 degree tolerance covers frame steps.
        assertEquals(90, webView().getRotation() - before, 10);
        host.run("[{module:'FloatH5Tool',method:'stopAni',args:[]}]");
        before = webView().getRotation();
        host.run("[{wait:300}]");
        // After stopAni, the rotation stays exactly where it stopped.
        assertEquals(before, webView().getRotation(), 0);

        host.run("[{module:'FloatH5Tool',method:'hidden',args:[]}]");
        assertTrue(UniAppHost.windows().isEmpty());
    }
}
