/*
 * Exercises the MusicToolX module through UniAppHost, which runs a JSON array of module calls and
 * wait steps against Robolectric's shadowed MediaPlayer. Each test checks two things: the
 * callbacks the module sends, reshaped by typed(), and the state, source and volume of the players
 * in UniAppHost.players, indexed in creation order. start() must call UniAppHost.phone before
 * host.start, and it runs before every test. typed() consumes host.events, as the emptiness check
 * after it shows, so each assertion sees only the events since the previous read.
 */
package com.example.voiceplayer;

import static com.example.voiceplayer.MusicToolTest.assertPlays;
import static com.example.voiceplayer.MusicToolTest.events;
import static com.example.voiceplayer.MusicToolTest.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;

import host.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MusicToolXTest {
    /**
     * Registers the listener callbacks of both the main and the background list. It has no
     * brackets so that it can be spliced between commas inside a larger call array.
     */
    private static final String LISTEN = "{module:'MusicToolX',method:'mainListen',args:['callback']},{module:'MusicToolX',method:'bgListen',args:['callback']}";
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        UniAppHost.phone(true, true, MusicToolTest.MEDIA);
        host.start();
    }

    /**
     * For example, handle("bg", "pause") gives a call to bgHandle with the single argument
     * 'pause'.
     */
    private static String handle(String player, String type) {
        return "{module:'MusicToolX',method:'" + player + "Handle',args:['" + type + "']}";
    }

    /** Each event as "callback type playIndex data", in the order they came. */
    private List<String> typed() {
        List<String> out = new ArrayList<>();
        for (String event : events(host)) {
            // The callback name sits between the "MusicToolX." prefix and the first space, so
            // "MusicToolX.mainListen -> {...}" gives "mainListen"; the JSON payload follows "-> ".
            String callback = event.substring("MusicToolX.".length(), event.indexOf(' '));
            Map<?, ?> data = JSON.parseObject(event.substring(event.indexOf("-> ") + 3));
            // For example, {"type":"ready","playIndex":0,"data":1500} becomes "mainListen ready 0
            // 1500". Absent keys are left out, so an allEnd event gives just "mainListen allEnd".
            out.add(callback + " " + data.get("type") + (data.containsKey("playIndex") ? " " + data.get("playIndex") : "")
                    + (data.containsKey("data") ? " " + data.get("data") : ""));
        }
        return out;
    }

    @Test
    public void tellsOnceWhetherTheDevicePlaysMusic() throws Exception {
        host.run("[{module:'MusicToolX',method:'musicIsActive',args:['callback']}]");
        // This compares the raw host.events rather than typed(), so it pins the exact event
        // string.
        assertEquals(List.of("MusicToolX.musicIsActive -> {\"state\":true}"), host.events);
    }

    @Test
    public void initBuildsTheListsInOrderAndVolumesCanChange() throws Exception {
        // The lists are initialised in "desc" order at volume 0.8, then the volumes are changed
        // after play. The live players must therefore report 0.5 and 0.1.
        host.run("[" + init("MusicToolX", "desc", 0.8f) + "," + LISTEN + "," + handle("main", "play") + "," + handle("bg", "play")
                + ",{module:'MusicToolX',method:'setMainVolume',args:[0.5]},{module:'MusicToolX',method:'setBgVolume',args:[0.1]}]");
        // With "desc", main player 0 starts at /m/c.mp3, whereas the "asc" test below starts it at
        // /m/a.mp3.
        assertPlays(0, "/m/c.mp3");
        assertEquals(0.5f, UniAppHost.players.get(0).getLeftVolume(), 0);
        assertPlays(1, "http://bg/1.mp3");
        assertEquals(0.1f, UniAppHost.players.get(1).getLeftVolume(), 0);

        // Re-initialising has to release players 0 and 1 (END) and build players 2 and 3 from the
        // new lists. The two-entry "desc" background list starts at 2.mp3.
        host.run("[{module:'MusicToolX',method:'initMainData',args:[{mainType:'asc',mainVol:0.6,mainAudio:[{name:'b',url:'/m/b.mp3'}]}]},"
                + "{module:'MusicToolX',method:'initBgData',args:[{bgType:'desc',bgVol:0.2,bgAudio:[{name:'1',url:'http://bg/1.mp3'},{name:'2',url:'http://bg/2.mp3'}]}]},"
                + LISTEN + "," + handle("main", "play") + "," + handle("bg", "play") + "]");
        assertEquals(State.END, UniAppHost.players.get(0).getState());
        assertEquals(State.END, UniAppHost.players.get(1).getState());
        assertPlays(2, "/m/b.mp3");
        assertEquals(0.6f, UniAppHost.players.get(2).getLeftVolume(), 0);
        assertPlays(3, "http://bg/2.mp3");
        assertEquals(0.2f, UniAppHost.players.get(3).getLeftVolume(), 0);
    }

    @Test
    public void mainEventsCarryThePlayIndexAndTheListAdvancesAndLoops() throws Exception {
        host.run("[" + handle("main", "play") + "]");
        // This call runs before any init, so the lists are still empty.
        assertTrue("an empty list ignores commands", host.events.isEmpty());

        // wait:1000 yields one progress event at 1000. Calling stop and then play reopens item 0,
        // so "ready 0 1500" appears again.
        host.run("[" + init("MusicToolX", "asc", 1) + "," + LISTEN + "," + handle("main", "play") + ",{wait:1000},"
                + handle("main", "pause") + "," + handle("main", "resume") + "," + handle("main", "stop") + "," + handle("main", "play") + "]");
        assertEquals(List.of("mainListen ready 0 1500", "mainListen playing 0", "mainListen progress 0 1000", "mainListen pause 0",
                "mainListen playing 0", "mainListen stop 0", "mainListen ready 0 1500", "mainListen playing 0"), typed());

        // Item 0 lasts 1500 ms, so the first wait ends it and moves to item 1 (2500 ms).
        // containsAll is used because the order of the later progress events is not pinned. After
        // item 2 (3700 ms) stops, allEnd fires and the list wraps to item 0.
        host.run("[{wait:1600},{wait:2600},{wait:3800}]");
        List<String> events = typed();
        assertEquals(List.of("mainListen progress 0 1000", "mainListen stop 0", "mainListen ready 1 2500", "mainListen playing 1"), events.subList(0, 4));
        assertTrue(events.containsAll(List.of("mainListen ready 2 3700", "mainListen stop 2", "mainListen allEnd", "mainListen ready 0 1500")));
        // After the wrap, player 0 is expected to play /m/a.mp3 again.
        assertPlays(0, "/m/a.mp3");
    }

    @Test
    public void backgroundLoopsWithAllEndAndSkipsASourceThatFails() throws Exception {
        // The media has a 1000 ms duration and no preparation delay, with an IO error scheduled 1
        // ms in. addMediaInfo ties it to the first background URL.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://bg/1.mp3"), failing);
        host.run("[" + handle("bg", "play") + "]");
        assertTrue("an empty list ignores commands", host.events.isEmpty());

        host.run("[" + init("MusicToolX", "asc", 1) + "," + LISTEN + "," + handle("bg", "play") + ",{wait:10}]");
        // The error on item 0 moves the list on to item 1 instead of stopping it.
        assertEquals(List.of("bgListen ready 0 1000", "bgListen playing 0", "bgListen error 0 1", "bgListen ready 1 2500", "bgListen playing 1"), typed());
        assertTrue(host.events.isEmpty());
        host.run("[{wait:2600}]");
        // Item 1 (2500 ms) reports progress at 1000 and 2000, then stops and fires allEnd. The
        // list loops to the failing item 0, which errors again and hands over to item 1.
        assertEquals(List.of("bgListen progress 1 1000", "bgListen progress 1 2000", "bgListen stop 1", "bgListen allEnd",
                "bgListen ready 0 1000", "bgListen playing 0", "bgListen error 0 1", "bgListen ready 1 2500", "bgListen playing 1"), typed());
    }

    @Test
    public void aClipPausesTheMainTrackTakesItsCommandsAndHandsBack() throws Exception {
        host.run("[" + init("MusicToolX", "asc", 1) + "," + LISTEN + "," + handle("main", "play") + ",{wait:300}]");
        // Discards the setup's events, so the next check starts with the clip.
        events(host);
        // While the clip plays, the main pause, resume and play commands must reach the clip (as
        // addAudio events), and main player 0 must stay paused.
        host.run("[{module:'MusicToolX',method:'addAudio',args:[{name:'clip',url:'/m/clip.mp3'},'callback']},{wait:200},"
                + handle("main", "pause") + "," + handle("main", "resume") + "," + handle("main", "play") + "]");
        assertEquals(List.of("mainListen pause 0", "addAudio ready 500", "addAudio playing", "addAudio pause",
                "addAudio playing", "addAudio stop", "addAudio ready 500", "addAudio playing"), typed());
        assertEquals(State.PAUSED, UniAppHost.players.get(0).getState());

        // 600 ms outlasts the 500 ms clip, so the clip ends with allEnd and main resumes. The next
        // main pause reaches the main track again.
        host.run("[{wait:600}," + handle("main", "pause") + "]");
        assertEquals(List.of("addAudio allEnd", "mainListen playing 0", "mainListen pause 0"), typed());
        assertEquals(State.END, UniAppHost.players.get(2).getState());

        // a clip that can't be opened gives the commands back to the main track
        host.run("[{module:'MusicToolX',method:'addAudio',args:[{name:'lost',url:'/m/lost.mp3'},'callback']}," + handle("main", "resume") + "]");
        List<String> typed = typed();
        // Only the prefix is checked, because the error's data is not fixed here.
        assertTrue(typed.get(0).startsWith("addAudio error"));
        assertEquals(List.of("mainListen playing 0"), typed.subList(1, typed.size()));
    }

    @Test
    public void stopPauseResumeReachTheClipBeforeTheMainTrackAndDestroyReleasesAll() throws Exception {
        host.run("[" + init("MusicToolX", "asc", 1) + "," + LISTEN + "," + handle("main", "play") + "," + handle("bg", "play")
                + ",{module:'MusicToolX',method:'addAudio',args:[{name:'clip',url:'/m/clip.mp3'},'callback']},{module:'MusicToolX',method:'pause',args:[]}]");
        // The module-wide pause reaches the background player and the clip, while main player 0
        // stays paused by the clip.
        assertEquals(State.PAUSED, UniAppHost.players.get(1).getState());
        assertEquals(State.PAUSED, UniAppHost.players.get(2).getState());
        host.run("[{module:'MusicToolX',method:'resume',args:[]}]");
        assertPlays(1, "http://bg/1.mp3");
        assertPlays(2, "/m/clip.mp3");
        assertEquals(State.PAUSED, UniAppHost.players.get(0).getState());
        host.run("[{module:'MusicToolX',method:'stop',args:[]}]");
        assertEquals(State.STOPPED, UniAppHost.players.get(1).getState());
        assertEquals(State.STOPPED, UniAppHost.players.get(2).getState());
        assertEquals(State.PAUSED, UniAppHost.players.get(0).getState());

        // stop and resume after destroyMusic must not revive any player; every player has to end
        // in END.
        host.run("[{module:'MusicToolX',method:'destroyMusic',args:[]},{module:'MusicToolX',method:'stop',args:[]},{module:'MusicToolX',method:'resume',args:[]}]");
        for (ShadowMediaPlayer player : UniAppHost.players) {
            assertEquals(State.END, player.getState());
        }
    }
}
