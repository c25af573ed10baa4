package com.example.voiceplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * One MediaPlayer for the music modules. Each moment is told to the listener under the names that
 * MusicTool switches on and under those that MusicToolX switches on, and each event carries at
 * least one argument.
 */
public class MediaPlayerHelper {

    /**
     * MusicTool switches on the first six constants and MusicToolX on the rest, by these exact
     * names, so renaming any of them breaks a switch.
     */
    public enum CallBackState {
        // MusicTool
        PLAY, PREPARED, COMPLETE, ERROR, PAUSE, CURRENT,
        // MusicToolX
        ready, INFO, buffering, playOrPause, error, ended, progress, stop
    }

    public interface OnStatusCallbackListener {
        void onStatusonStatusCallbackNext(CallBackState status, Object... args);
    }

    public static class MediaInfo {
        public String name;
        // a file in the app's assets when isAsset, else a file path or an http(s) address
        public String url;
        public boolean isAsset;

        public MediaInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    // The player's state, as far as Android allows calls on it.
    private enum State { IDLE, PREPARING, READY, STOPPED, ERROR, RELEASED }

    /**
     * While a track plays, progress events come once a second.
     */
    private static final int TICK_MS = 1000;

    private final Context context;
    /**
     * A single player serves every track; start() resets it between tracks. Once released, it is
     * never used again.
     */
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private State state = State.IDLE;
    private float volume = 1f;
    private OnStatusCallbackListener listener;

    private MediaPlayerHelper(Context context) {
        this.context = context;
        // The volume is applied here because setStreamVolume() only stores it outside READY. The
        // events go out in the order PREPARED, ready, INFO, and all of them follow start().
        player.setOnPreparedListener(mp -> {
            state = State.READY;
            player.setVolume(volume, volume);
            player.start();
            emit(CallBackState.PREPARED, duration());
            emit(CallBackState.ready, duration());
            emit(CallBackState.INFO, position());
            startTicks();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> emit(CallBackState.buffering, percent));
        // The state stays READY, so position() still reports the end position and a later play()
        // can start the track again.
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(tick);
            int at = position();
            emit(CallBackState.COMPLETE, at);
            emit(CallBackState.ended, at);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Leaving READY makes position() and duration() report 0 for the failed track.
            state = State.ERROR;
            handler.removeCallbacks(tick);
            emit(CallBackState.ERROR, what, extra);
            emit(CallBackState.error, what, extra);
            // handled: no completion follows
            return true;
        });
    }

    /** A new helper with a player of its own. */
    public static MediaPlayerHelper getInstance(Context context) {
        return new MediaPlayerHelper(context);
    }

    public void setOnStatusCallbackListener(OnStatusCallbackListener listener) {
        this.listener = listener;
    }

    private void emit(CallBackState status, Object... args) {
        // Without a listener, or once released, events are dropped.
        if (listener != null && state != State.RELEASED) {
            listener.onStatusonStatusCallbackNext(status, args);
        }
    }

    /** Plays the source from its start; a source that can't be set throws. */
    public void start(MediaInfo info) throws IOException {
        // After release(), start() does nothing.
        if (state == State.RELEASED) return;
        handler.removeCallbacks(tick);
        // reset() makes setDataSource() valid from any earlier state. State is IDLE until
        // prepareAsync(), so a failing setDataSource() leaves it IDLE.
        player.reset();
        state = State.IDLE;
        if (info.isAsset) {
            // The descriptor can be closed as soon as setDataSource() returns.
            try (AssetFileDescriptor fd = context.getAssets().openFd(info.url)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(info.url);
        }
        player.prepareAsync();
        state = State.PREPARING;
        // Still PREPARING here, so the position sent is always 0.
        emit(CallBackState.PLAY, position());
    }

    private void startTicks() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void tick() {
        if (isPlaying()) {
            emit(CallBackState.progress, position());
            emit(CallBackState.CURRENT, position(), duration());
            // Rescheduled only while playing, so pausing or finishing ends the ticks.
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /** Pauses a playing track. */
    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(tick);
            emit(CallBackState.PAUSE, position());
            emit(CallBackState.playOrPause, false);
        }
    }

    /** Resumes a track that is not playing. */
    public void play() {
        // Only a READY track resumes. A stopped one needs start() again.
        if (state == State.READY && !player.isPlaying()) {
            player.start();
            emit(CallBackState.PLAY, position());
            emit(CallBackState.playOrPause, true);
            startTicks();
        }
    }

    public void playOrPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void stop() {
        // Read before the state changes; in STOPPED the position reads as 0.
        int at = position();
        if (state == State.READY) {
            player.stop();
        } else if (state == State.PREPARING) {
            // stop() is not valid while preparing, so the pending prepare is dropped with reset()
            // instead.
            player.reset();
        } else {
            return;
        }
        handler.removeCallbacks(tick);
        state = State.STOPPED;
        emit(CallBackState.stop, at);
    }

    public void seekTo(int ms) {
        // Seeks are ignored unless a track is ready.
        if (state == State.READY) {
            player.seekTo(ms);
        }
    }

    /** Position in ms; 0 when no track is ready. */
    public int position() {
        return state == State.READY ? player.getCurrentPosition() : 0;
    }

    /** Length in ms; 0 when no track is ready. */
    public int duration() {
        return state == State.READY ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return state == State.READY && player.isPlaying();
    }

    /** This player's own volume, 0 to 1, kept for its later tracks. */
    public void setStreamVolume(float volume) {
        this.volume = volume;
        if (state == State.READY) {
            player.setVolume(volume, volume);
        }
    }

    /** Frees the player; later calls do nothing and no event follows. */
    public void release() {
        // Safe to call twice; only the first call frees the player.
        if (state != State.RELEASED) {
            handler.removeCallbacks(tick);
            state = State.RELEASED;
            player.release();
        }
    }
}
