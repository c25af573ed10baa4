/*
 * Tests MusicTool's two playlists, main and background, through the host. Each test sets up the
 * phone with six sources of known length, so tracks end at known times on the looper clock.
 * players.get(0) is the main list's player and get(1) the background's, by creation order.
 * Callbacks arrive as JSON status codes and are compared in order against the events drained since
 * the last look.
 */
package com.example.voiceplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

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
public class MusicToolTest {
    /**
     * Lengths in ms: a 1500, b 2500, c 3700, background 1 1500 and 2 2500, clip 500. The waits
     * below are chosen against these.
     */
    static final Map<String, Integer> MEDIA = Map.of("/m/a.mp3", 1500, "/m/b.mp3", 2500, "/m/c.mp3", 3700,
            "http://bg/1.mp3", 1500, "http://bg/2.mp3", 2500, "/m/clip.mp3", 500);
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        UniAppHost.phone(true, false, MEDIA);
        host.start();
    }

    /**
     * Builds an initMusic step with three main and two background tracks. mainType sets the main
     * order, so desc puts c first. The background is always asc at volume 0.3.
     */
    static String init(String module, String mainType, float mainVol) {
        return "{module:'" + module + "',method:'initMusic',args:[{mainType:'" + mainType + "',mainVol:" + mainVol + ",bgType:'asc',bgVol:0.3,"
                + "mainAudio:[{name:'a',url:'/m/a.mp3'},{name:'b',url:'/m/b.mp3'},{name:'c',url:'/m/c.mp3'}],"
                + "bgAudio:[{name:'1',url:'http://bg/1.mp3'},{name:'2',url:'http://bg/2.mp3'}]}]}";
    }

    /** The callback calls since the last look. */
    static List<String> events(UniAppHost host) {
        // Copies and then clears the list, so each assertion sees only what happened since the
        // previous events() call.
        List<String> events = new ArrayList<>(host.events);
        host.events.clear();
        return events;
    }

    /**
     * Builds the expected callback lines. statuses("mainListen", 3) gives MusicTool.mainListen ->
     * {"status":3}.
     */
    private static List<String> statuses(String callback, int... statuses) {
        List<String> events = new ArrayList<>();
        for (int status : statuses) {
            events.add("MusicTool." + callback + " -> {\"status\":" + status + "}");
        }
        return events;
    }

    /**
     * The player index follows creation order in UniAppHost.players, and the player must be in the
     * STARTED state.
     */
    static void assertPlays(int player, String source) {
        ShadowMediaPlayer shadow = UniAppHost.players.get(player);
        assertEquals(DataSource.toDataSource(source), shadow.getDataSource());
        assertEquals(State.STARTED, shadow.getState());
    }

    @Test
    public void initBuildsBothListsInOrderWithTheirVolumesAndReleasesOldPlayers() throws Exception {
        // desc order makes c.mp3 the main player's first track, at volume 0.8.
        host.run("[" + init("MusicTool", "desc", 0.8f) + ",{module:'MusicTool',method:'mainHandle',args:['play','callback']},"
                + "{module:'MusicTool',method:'bgHandle',args:['play','callback']}]");
        assertPlays(0, "/m/c.mp3");
        assertEquals(0.8f, UniAppHost.players.get(0).getLeftVolume(), 0);
        assertPlays(1, "http://bg/1.mp3");
        assertEquals(0.3f, UniAppHost.players.get(1).getLeftVolume(), 0);

        // A second initMusic releases both earlier players, so their shadows reach END.
        host.run("[" + init("MusicTool", "asc", 1) + "]");
        assertEquals(State.END, UniAppHost.players.get(0).getState());
        assertEquals(State.END, UniAppHost.players.get(1).getState());
    }

    @Test
    public void mainCommandsReportStatusesAndTheListAdvancesAndLoops() throws Exception {
        host.run("[{module:'MusicTool',method:'mainHandle',args:['play','callback']}]");
        // Before initMusic both lists are empty, so play sends no callback at all.
        assertTrue("an empty list ignores commands", host.events.isEmpty());

        host.run("[" + init("MusicTool", "asc", 1) + ",{module:'MusicTool',method:'mainListen',args:['callback']},"
                + "{module:'MusicTool',method:'mainHandle',args:['play','callback']}]");
        assertEquals(statuses("mainListen", 3, 3), events(host));
        // a.mp3 plays 1000 ms, pauses, resumes, then plays 600 ms more, passing its 1500 ms end,
        // so b.mp3 is playing.
        host.run("[{wait:1000},{module:'MusicTool',method:'mainHandle',args:['pause','callback']},"
                + "{module:'MusicTool',method:'mainHandle',args:['resume','callback']},{wait:600}]");
        assertEquals(statuses("mainListen", 1, 2, 3, 3, 3), events(host));
        assertPlays(0, "/m/b.mp3");
        // b's 2500 ms and then c's 3700 ms run out within these waits, so the list wraps back to
        // a.mp3.
        host.run("[{wait:2600},{wait:3800}]");
        assertPlays(0, "/m/a.mp3");
        host.run("[{module:'MusicTool',method:'mainHandle',args:['stop','callback']}]");
        assertEquals(State.STOPPED, UniAppHost.players.get(0).getState());
    }

    @Test
    public void aTrackThatFailsReportsFourAndTheNextOneStarts() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Replaces the info that phone() set for a.mp3, which now fails 1 ms in with an IO error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/m/a.mp3"), failing);
        host.run("[" + init("MusicTool", "asc", 1) + ",{module:'MusicTool',method:'mainListen',args:['callback']},"
                + "{module:'MusicTool',method:'mainHandle',args:['play','callback']},{wait:10}]");
        // Status 4 falls between a's two 3s and the two 3s from b.mp3, which starts on the same
        // player.
        assertEquals(statuses("mainListen", 3, 3, 4, 3, 3), events(host));
        assertPlays(0, "/m/b.mp3");
    }

    @Test
    public void backgroundCommandsReportStatusesAndTheListLoops() throws Exception {
        host.run("[{module:'MusicTool',method:'bgHandle',args:['play','callback']}]");
        assertTrue("an empty list ignores commands", host.events.isEmpty());

        host.run("[" + init("MusicTool", "asc", 1) + ",{module:'MusicTool',method:'bgListen',args:['callback']},"
                + "{module:'MusicTool',method:'bgHandle',args:['play','callback']},{wait:1600}]");
        assertEquals(statuses("bgListen", 3, 3, 1, 3, 3), events(host));
        assertPlays(1, "http://bg/2.mp3");
        // 2.mp3's 2500 ms run out within the 2600 ms wait, so the background list loops back to
        // 1.mp3.
        host.run("[{module:'MusicTool',method:'bgHandle',args:['pause','callback']},{module:'MusicTool',method:'bgHandle',args:['resume','callback']},{wait:2600}]");
        assertEquals(statuses("bgListen", 2, 3, 1, 1, 3, 3), events(host));
        assertPlays(1, "http://bg/1.mp3");
    }

    @Test
    public void aClipPlaysOnTheMainPlayerThenTheMainTrackComesBackWhereItWas() throws Exception {
        host.run("[" + init("MusicTool", "asc", 1) + ",{module:'MusicTool',method:'mainListen',args:['callback']},"
                + "{module:'MusicTool',method:'mainHandle',args:['play','callback']},{wait:1200}]");
        events(host);
        host.run("[{module:'MusicTool',method:'addAudio',args:[{name:'clip',url:'/m/clip.mp3'},'callback']},"
                + "{module:'MusicTool',method:'addAudio',args:[{name:'clip',url:'/m/clip.mp3'},'callback']}]");
        List<String> expected = statuses("addAudio", 3, 3, 5);
        assertEquals(expected, events(host));
        // The clip takes over the main player, index 0, instead of a new player.
        assertPlays(0, "/m/clip.mp3");

        host.run("[{wait:600}]");
        assertEquals(statuses("mainListen", 3, 3), events(host));
        assertPlays(0, "/m/a.mp3");
        // The 500 ms clip ends within 600 ms, and a.mp3 comes back near the 1200 ms where it was.
        // The 1300 ± 100 range allows for play since it resumed.
        assertEquals(1200 + 100, UniAppHost.players.get(0).getCurrentPositionRaw(), 100);
    }

    @Test
    public void stopPauseResumeReachEveryPlayerAndDestroyReleasesThem() throws Exception {
        host.run("[" + init("MusicTool", "asc", 1) + ",{module:'MusicTool',method:'mainHandle',args:['play','callback']},"
                + "{module:'MusicTool',method:'bgHandle',args:['play','callback']},{module:'MusicTool',method:'pause',args:[]}]");
        // pause with no arguments pauses both players.
        assertEquals(State.PAUSED, UniAppHost.players.get(0).getState());
        assertEquals(State.PAUSED, UniAppHost.players.get(1).getState());
        host.run("[{module:'MusicTool',method:'resume',args:[]}]");
        assertPlays(0, "/m/a.mp3");
        assertPlays(1, "http://bg/1.mp3");
        host.run("[{module:'MusicTool',method:'stop',args:[]}]");
        assertEquals(State.STOPPED, UniAppHost.players.get(0).getState());
        assertEquals(State.STOPPED, UniAppHost.players.get(1).getState());

        host.run("[{module:'MusicTool',method:'destroyMusic',args:[]},{module:'MusicTool',method:'stop',args:[]},"
                + "{module:'MusicTool',method:'pause',args:[]},{module:'MusicTool',method:'resume',args:[]},"
                + "{module:'MusicTool',method:'mainHandle',args:['play','callback']}]");
        // After destroyMusic, stop, pause, resume and play do nothing. Both players stay in END.
        assertEquals(State.END, UniAppHost.players.get(0).getState());
        assertEquals(State.END, UniAppHost.players.get(1).getState());
        // Play after destroy creates no third player.
        assertEquals(2, UniAppHost.players.size());
    }
}
