/*
 * Drives SystemAlertModule's show and hide through UniAppHost and reads the overlay back from
 * UniAppHost.windows(). The first flag of UniAppHost.phone controls the overlay permission:
 * without it, show adds nothing. Each test checks the text view's text, colours, size, padding,
 * rounded background and window position.
 */
package com.ralnodor.uniplugin_systemalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import host.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SystemAlertModuleTest {
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        // the module keeps its view in a static field, which outlives each test's page
        SystemAlertModule.textView = null;
        UniAppHost.phone(true, false, Collections.emptyMap());
        host.start();
    }

    private static TextView alert() {
        // Exactly one window must exist, so a repeated show has to restyle the same overlay rather
        // than add another.
        assertEquals(1, UniAppHost.windows().size());
        return (TextView) UniAppHost.windows().get(0);
    }

    private static void assertAlert(String text, int color, float size, int padding, int background, float radius, int x, int y) {
        TextView alert = alert();
        assertEquals(text, alert.getText().toString());
        assertEquals(color, alert.getCurrentTextColor());
        assertEquals(size, alert.getTextSize(), 0);
        assertEquals(padding, alert.getPaddingTop());
        // The background must be a GradientDrawable, and its fill colour is read from the default
        // colour of its ColorStateList.
        assertEquals(background, ((GradientDrawable) alert.getBackground()).getColor().getDefaultColor());
        assertEquals(radius, ((GradientDrawable) alert.getBackground()).getCornerRadius(), 0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) alert.getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
    }

    @Test
    public void showsTheTextWithItsStyleAndPlace() throws Exception {
        host.run("[{module:'SystemAlert',method:'show',args:[{text:'Hello',textColor:'#ffff00',fontSize:'18',backgroundColor:'#cc333333',"
                + "paddingLeft:'4',paddingTop:'6',paddingRight:'8',paddingBottom:'2',radius:'8',x:'20',y:'40'},'callback']}]");
        // '#ffff00' has no alpha, so it parses to the opaque 0xffffff00.
        assertAlert("Hello", 0xffffff00, 18, 6, 0xcc333333, 8, 20, 40);
        assertEquals(4, alert().getPaddingLeft());
        assertEquals(8, alert().getPaddingRight());
        assertEquals(2, alert().getPaddingBottom());
    }

    @Test
    public void aSecondShowRestylesTheOverlayAndMissingValuesAndAnUnparsableColourTakeTheDefaults() throws Exception {
        host.run("[{module:'SystemAlert',method:'show',args:[{text:'Hello',fontSize:'30',x:'9'},'callback']},"
                + "{module:'SystemAlert',method:'show',args:[{text:'Hi',textColor:'',backgroundColor:'black-ish'},'callback']}]");
        // x:'9' from the first show does not carry over, so each show styles the overlay from its
        // own options alone. The empty textColor and the unparsable 'black-ish' fall back to white
        // and black, and the missing values give size 16, padding 10, radius 0 and position 0,0.
        assertAlert("Hi", 0xffffffff, 16, 10, 0xff000000, 0, 0, 0);
    }

    @Test
    public void hideRemovesTheOverlayAndWithoutOneDoesNothing() throws Exception {
        // without the overlay permission show adds nothing
        UniAppHost.phone(false, false, Collections.emptyMap());
        host.run("[{module:'SystemAlert',method:'show',args:[{text:'Hello'},'callback']}]");
        assertTrue(UniAppHost.windows().isEmpty());
        // hide with no overlay shown must not throw.
        host.run("[{module:'SystemAlert',method:'hide',args:[{},'callback']}]");

        UniAppHost.phone(true, false, Collections.emptyMap());
        // The second hide finds the overlay already gone and must do nothing.
        host.run("[{module:'SystemAlert',method:'show',args:[{text:'Hello'},'callback']},"
                + "{module:'SystemAlert',method:'hide',args:[{},'callback']},{module:'SystemAlert',method:'hide',args:[{},'callback']}]");
        assertTrue(UniAppHost.windows().isEmpty());
    }
}
