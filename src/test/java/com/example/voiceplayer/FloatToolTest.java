/*
 * Tests the FloatTool overlay. show opens a 200 px square window at the bottom end, holding an
 * image from a file path or the music icon for null. onListenClick reports taps, and startAni and
 * stopAni spin the image. A drag moves the window, which then springs to the nearer side, and
 * hidden removes it. Each test starts from a phone with overlay permission and a started host, and
 * recycles the library's windows afterwards.
 */
package com.example.voiceplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hjq.window.EasyWindow;

import host.UniAppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatToolTest {
    /**
     * Holds the image file the first test copies. It is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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
     * Asserts that exactly one overlay is shown, so every helper below fails if show opened a
     * second window or none.
     */
    private static View window() {
        List<View> windows = UniAppHost.windows();
        assertEquals(1, windows.size());
        return windows.get(0);
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    private static ImageView image() {
        return window().findViewById(R.id.show_image);
    }

    @Test
    public void showsTheImageFileOrTheIconInAWindowAtTheBottomEnd() throws Exception {
        File cover = folder.newFile("cover.png");
        // The icon resource is copied to a file so that show decodes a real image from a path.
        Files.copy(Paths.get("src/main/res/drawable/music_icon.png"), cover.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        host.run("[{module:'FloatTool',method:'show',args:['" + cover + "']}]");
        WindowManager.LayoutParams params = params();
        assertEquals(200, params.width);
        assertEquals(200, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
        assertEquals(200, params.y);
        assertEquals(48, ((BitmapDrawable) image().getDrawable()).getBitmap().getWidth());
        // A bitmap decoded from a file has no source resource, which the shadow reports as -1.
        assertEquals(-1, shadowOf(image().getDrawable()).getCreatedFromResId());

        // a missing file keeps the image it had; null shows the icon
        host.run("[{module:'FloatTool',method:'show',args:['" + cover + ".missing']}]");
        assertEquals(-1, shadowOf(image().getDrawable()).getCreatedFromResId());
        // null switches the image to the music icon resource, named by its id.
        host.run("[{module:'FloatTool',method:'show',args:[null]}]");
        assertEquals(R.drawable.music_icon, shadowOf(image().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutThePermissionToastsAndShowsNoWindow() throws Exception {
        UniAppHost.phone(false, false, Collections.emptyMap());
        host.run("[{module:'FloatTool',method:'show',args:[null]}]");
        // The toast text is compared as shown, and no window is added without the permission.
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertTrue(UniAppHost.windows().isEmpty());
    }

    @Test
    public void eachTapCallsBackTrue() throws Exception {
        host.run("[{module:'FloatTool',method:'show',args:[null]},{tap:true}]");
        // A tap before onListenClick is registered records nothing.
        assertTrue(host.events.isEmpty());
        host.run("[{module:'FloatTool',method:'onListenClick',args:['callback']},{tap:true},{tap:true}]");
        // The same callback answers both taps, so it is kept alive rather than released after the
        // first.
        assertEquals(Collections.nCopies(2, "FloatTool.onListenClick -> true"), host.events);
    }

    @Test
    public void theImageSpinsOneTurnPerMsUntilStopped() throws Exception {
        // a spin asked for before any window does nothing
        host.run("[{module:'FloatTool',method:'startAni',args:[1000]},{module:'FloatTool',method:'show',args:[null]},"
                + "{module:'FloatTool',method:'startAni',args:[1000]},{wait:100}]");
        float before = image().getRotation();
        host.run("[{wait:250}]");
        // startAni(1000): 360 × 250 / 1000 = 90 degrees in 250 ms, within 10.
        assertEquals(90, image().getRotation() - before, 10);

        // a second start replaces the first, and 0 gives 600 ms a turn
        host.run("[{module:'FloatTool',method:'startAni',args:[0]},{wait:100}]");
        before = image().getRotation();
        host.run("[{wait:150}]");
        // With 600 ms a turn, 150 ms gives 360 × 150 / 600 = 90 degrees, so the 0 request took
        // effect.
        assertEquals(90, image().getRotation() - before, 10);

        host.run("[{module:'FloatTool',method:'stopAni',args:[]}]");
        before = image().getRotation();
        host.run("[{wait:300}]");
        // After stopAni, the angle does not change at all over 300 ms.
        assertEquals(before, image().getRotation(), 0);
    }

    @Test
    public void dragMovesTheWindowWhichSpringsToTheNearerEdgeAndHiddenRemovesIt() throws Exception {
        // The 100 ms wait lets the window lay out before the drag. The drag moves the finger 30 px
        // toward the start side and 100 px up.
        host.run("[{module:'FloatTool',method:'show',args:[null]},{wait:100},{drag:[-30,-100]}]");
        // Under BOTTOM gravity, y counts up from the bottom edge, so moving 100 px up takes y from
        // 200 to 300.
        assertEquals(300, params().y);
        assertNotEquals(0, params().x);
        host.run("[{wait:500}]");
        // A 30 px drag stays on the end side, so after 500 ms the window has sprung back to x 0 at
        // that edge.
        assertEquals(0, params().x);

        host.run("[{drag:[-250,0]},{wait:500}]");
        // A 250 px drag crosses the middle, so the window springs to the other side. Under END
        // gravity, x is then the screen width minus the window's 200 px.
        assertEquals(window().getResources().getDisplayMetrics().widthPixels - 200, params().x);

        host.run("[{module:'FloatTool',method:'hidden',args:[]}]");
        assertTrue(UniAppHost.windows().isEmpty());
    }
}
