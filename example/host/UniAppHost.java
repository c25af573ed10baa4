// Example host: a plain stand-in for the uni-app runtime (which no registry serves) that starts this
// plug-in as the runtime does, under Robolectric, which stands in for the phone.
// Run: mvn -q test -Dtest=UniAppHost -Dscript=example/demo.json
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Drives the plug-in's modules the way the runtime would. phone() sets the shadowed device state,
 * and start() reads the registration and opens a page. module() and call() create modules lazily
 * and invoke their annotated methods by reflection. step() advances the main looper frame by
 * frame, and windows() and describe() read the overlay windows back. phone() has to run before
 * start(), and start() before any call, because module() binds each module to the page's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * One frame on the looper clock. step() advances time in slices of this length, so a wait of
     * 40 ms runs as 16, 16 and 8.
     */
    private static final long FRAME_MS = 16;
    /**
     * Maps module name to class name, filled by start() from the registration. A later entry with
     * the same name replaces the earlier class.
     */
    private final Map<String, String> moduleClasses = new LinkedHashMap<>();
    /**
     * Modules created so far, by name. Insertion order is kept, so close() destroys them in the
     * order they were first used.
     */
    private final Map<String, UniDestroyableModule> modules = new LinkedHashMap<>();
    /** Each call of a JavaScript callback, as "Module.method -> data". */
    public final List<String> events = new ArrayList<>();
    /** The phone's media players, oldest first. */
    public static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The activity whose instance every module receives. It stays null until start() runs, and
     * module() needs it set.
     */
    private ActivityController<Activity> page;
    /**
     * Set only by runScript, so callbacks print as they arrive. Tests leave it false and read
     * events instead.
     */
    private boolean echo;

    /** The phone's state: the overlay permission, whether music plays, and the media that opens (source: length in ms). */
    public static void phone(boolean overlayPermission, boolean musicActive, Map<String, ?> media) {
        Application app = RuntimeEnvironment.getApplication();
        // animations and layout follow the clock that the script moves
        ShadowChoreographer.setPaused(true);
        // Decides what Settings reports when the app asks whether it may draw overlays.
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        // Fixes what AudioManager.isMusicActive() returns for the rest of the run.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(musicActive);
        // a call that Android forbids in the player's state throws
        players.clear();
        // Runs for every MediaPlayer constructed afterwards, including those the modules create,
        // and records its shadow in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        // Each source gets media info with the given length and a preparation delay of 0, so
        // prepareAsync completes as soon as the looper runs. A length that is not a Number fails
        // the cast.
        media.forEach((source, length) -> ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(((Number) length).intValue(), 0)));
    }

    /** App start: reads the plug-in's registration, runs each hook's onCreate and opens a page. */
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String registration;
        // The registration comes from the app's assets. A missing file makes open() throw, and
        // start() fails.
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            registration = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each nativePlugins entry may name a hooks class. Its no-argument constructor runs and
        // onCreate(app) is called before any page exists, as at app launch.
        for (Object entry : JSON.parseObject(registration).getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) entry;
            String hooks = plugin.getString("hooksClass");
            if (hooks != null) {
                ((UniAppHookProxy) Class.forName(hooks).getDeclaredConstructor().newInstance()).onCreate(app);
            }
            // Only entries whose type is "module" are kept. Other plugin types are ignored.
            for (Object item : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) item;
                if ("module".equals(module.getString("type"))) {
                    moduleClasses.put(module.getString("name"), module.getString("class"));
                }
            }
        }
        // setup() takes the activity through create, start, post-create, resume and visible.
        page = Robolectric.buildActivity(Activity.class).setup();
        // the page's first frame
        ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** The module registered under name, created with the page's instance the first time. */
    public UniDestroyableModule module(String name) throws Exception {
        UniDestroyableModule module = modules.get(name);
        // Modules are created on first use and cached after that.
        if (module == null) {
            String type = moduleClasses.get(name);
            if (type == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            // The class needs a public no-argument constructor, and the cast fails if it is not a
            // UniDestroyableModule.
            module = (UniDestroyableModule) Class.forName(type).getDeclaredConstructor().newInstance();
            // Both instance fields get the same AbsSDKInstance wrapping the page, so code reading
            // either one sees the same activity.
            module.mWXSDKInstance = module.mUniSDKInstance = new AbsSDKInstance(page.get());
            // Cached, so every later call and close() use this same object.
            modules.put(name, module);
        }
        return module;
    }

    /** Calls a module's JavaScript method with JSON arguments; the string "callback" stands for a callback. */
    public void call(String name, String method, JSONArray args) throws Exception {
        UniDestroyableModule module = module(name);
        // getMethods() returns only public methods, inherited ones included. The first one that
        // matches the name, the argument count and either annotation is invoked. Reflection's
        // order is unspecified, so among overloads of equal arity the choice is not fixed.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.size()
                    && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))) {
                Class<?>[] types = m.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A "callback" argument becomes a recording JSCallback only where the
                    // parameter can hold one. Elsewhere fastjson converts the value to the
                    // parameter type. So ['play','callback'] passed to (String, JSCallback) gives
                    // "play" and a callback labelled Module.method.
                    values[i] = "callback".equals(args.get(i)) && types[i].isAssignableFrom(JSCallback.class)
                            ? callback(name + "." + method) : args.getObject(i, types[i]);
                }
                try {
                    m.invoke(module, values);
                } catch (InvocationTargetException e) {
                    // The module's own exception is rethrown unwrapped, so callers and runScript
                    // see it rather than InvocationTargetException.
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        // Reached when no public annotated method has that name and argument count.
        throw new NoSuchMethodException(name + "." + method);
    }

    /**
     * Each call() builds a new callback labelled Module.method, so events shows which call each
     * result answers.
     */
    private JSCallback callback(String label) {
        return new JSCallback() {
            // Once invoke() has run, this callback records nothing more. invokeAndKeepAlive leaves
            // it open for further results.
            private boolean released;

            @Override
            public void invoke(Object data) {
                // The data is recorded before released is set, so the first invoke() is still
                // logged.
                invokeAndKeepAlive(data);
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!released) {
                    // The data is serialised as JSON, so a map with status 3 appears as
                    // {"status":3} and a Boolean as true.
                    String line = label + " -> " + JSON.toJSONString(data);
                    events.add(line);
                    if (echo) {
                        System.out.println(line);
                    }
                }
            }
        };
    }

    /** Runs steps given as a JSON array. */
    public void run(String steps) throws Exception {
        // Steps run in order, and an exception stops the rest. fastjson's parser accepts the
        // lenient form the tests use, with unquoted keys and single-quoted strings.
        for (Object step : JSON.parseArray(steps)) {
            step((JSONObject) step);
        }
    }

    /** One step of a script: a call, {"wait": ms}, {"tap": true} or {"drag": [dx, dy]}. */
    public void step(JSONObject step) throws Exception {
        // a call, a tap or a drag is followed by one frame, as on a phone
        long ms = FRAME_MS;
        // A wait replaces the frame rather than adding to it. So {wait:0} advances no time, and
        // {wait:100} advances 100 ms in all.
        if (step.containsKey("wait")) {
            ms = step.getLongValue("wait");
        } else if (step.containsKey("tap")) {
            // A tap is a drag of 0, 0: down, move and up at the window's centre.
            touch(0, 0);
        } else if (step.containsKey("drag")) {
            touch(step.getJSONArray("drag").getIntValue(0), step.getJSONArray("drag").getIntValue(1));
        } else {
            JSONArray args = step.getJSONArray("args");
            // Any step without wait, tap or drag is a call. A missing args means no arguments.
            call(step.getString("module"), step.getString("method"), args == null ? new JSONArray() : args);
        }
        // frame by frame, so that animations run as time passes
        for (long left = ms; left > 0; left -= FRAME_MS) {
            // With ms = 40 the loop idles 16, 16 and then 8 ms. A wait of zero or less skips the
            // loop entirely.
            ShadowLooper.idleMainLooper(Math.min(left, FRAME_MS), TimeUnit.MILLISECONDS);
        }
    }

    /** Overlay windows, oldest first. */
    public static List<View> windows() {
        List<View> windows = new ArrayList<>();
        // The shadow lists every view added through the application's WindowManager.
        ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View view : manager.getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows count. Views of other window types are left
            // out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** A finger on the floating window shown last, moved by dx, dy before it lifts. */
    private static void touch(int dx, int dy) {
        List<View> windows = windows();
        // Uses the newest overlay. With no overlay shown, get(-1) throws
        // IndexOutOfBoundsException, so a tap or drag step fails.
        View window = windows.get(windows.size() - 1);
        // The touch starts at the window's centre, in the window's own coordinates.
        float x = window.getWidth() / 2f;
        float y = window.getHeight() / 2f;
        // All three events share the down time. The move is 50 ms and the lift 100 ms later by
        // event time, though the looper clock does not move between them.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and the lift both sit at the offset point, so a listener sees a single jump of
        // dx, dy.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** What a person sees of an overlay window. */
    public static String describe(View window) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        // A 200 by 200 window with gravity BOTTOM|END and y 200 begins "window 200 by 200 gravity
        // 0x800055 x 0 y 200" when x is 0.
        StringBuilder out = new StringBuilder("window " + size(p.width) + " by " + size(p.height) + " gravity 0x"
                + Integer.toHexString(p.gravity) + " x " + p.x + " y " + p.y);
        describeContent(window, out);
        return out.toString();
    }

    /**
     * Walks the view tree depth first. It appends one " | ..." part for each image, text or web
     * view, and a rotation for any rotated view.
     */
    private static void describeContent(View view, StringBuilder out) {
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // getCreatedFromResId gives the resource a drawable was loaded from. A positive id
            // prints by its entry name, and anything else prints as a bitmap with its intrinsic
            // size.
            int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            out.append(" | image ").append(image == null ? "none" : res > 0
                    ? "@" + view.getResources().getResourceEntryName(res)
                    : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + " bitmap");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(" | text '").append(text.getText()).append("' color ").append(hex(text.getCurrentTextColor()))
                    .append(" size ").append(text.getTextSize()).append("px padding ").append(text.getPaddingLeft()).append(',')
                    .append(text.getPaddingTop()).append(',').append(text.getPaddingRight()).append(',').append(text.getPaddingBottom());
            // Only a GradientDrawable background adds a colour and a corner radius. Other
            // backgrounds are not described.
            if (text.getBackground() instanceof GradientDrawable) {
                GradientDrawable background = (GradientDrawable) text.getBackground();
                out.append(" background ").append(hex(background.getColor().getDefaultColor()))
                        .append(" radius ").append(background.getCornerRadius());
            }
        } else if (view instanceof WebView) {
            out.append(" | web ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view.getRotation() != 0) {
            out.append(" rotation ").append(view.getRotation());
        }
        // WebView is a ViewGroup, but its children are not walked, so its inner views never
        // appear.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeContent(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String size(int px) {
        // WRAP_CONTENT (-2) prints as "wrap". MATCH_PARENT prints as its raw value, -1.
        return px == WindowManager.LayoutParams.WRAP_CONTENT ? "wrap" : String.valueOf(px);
    }

    private static String hex(int color) {
        // Eight hex digits with alpha first, so opaque white is #ffffffff.
        return String.format("#%08x", color);
    }

    /** The page closes, and each module's destroy() runs. */
    public void close() {
        // Modules are destroyed before the activity is torn down, in the order they were first
        // created.
        modules.values().forEach(UniDestroyableModule::destroy);
        page.pause().stop().destroy();
    }

    /** Runs the script that -Dscript names, printing callbacks, toasts and overlay windows as they change. */
    @Test
    public void runScript() throws Exception {
        // The file named by the script property holds a JSON object: overlayPermission,
        // musicActive, an optional media map and a calls array of steps.
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), StandardCharsets.UTF_8));
        JSONObject media = script.getJSONObject("media");
        phone(script.getBooleanValue("overlayPermission"), script.getBooleanValue("musicActive"),
                media == null ? new JSONObject() : media);
        start();
        echo = true;
        // ShadowToast counts every toast shown, so a rise since the last step means a new one.
        // Only the newest text is printed, even if a step showed several.
        int toasts = 0;
        // The last printed description. Because it starts empty, nothing is printed while no
        // overlay has appeared yet.
        String screen = "";
        for (Object item : script.getJSONArray("calls")) {
            System.out.println("> " + item);
            try {
                step((JSONObject) item);
            } catch (Exception e) {
                // A failing step is printed and the script goes on with the next one.
                System.out.println("  failed: " + e);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            StringBuilder now = new StringBuilder();
            for (View window : windows()) {
                now.append("  ").append(describe(window)).append('\n');
            }
            // The windows are printed only when their combined description changed since the last
            // print.
            if (!now.toString().equals(screen)) {
                screen = now.toString();
                System.out.print(screen.isEmpty() ? "  no overlay window\n" : screen);
            }
        }
        close();
    }
}
