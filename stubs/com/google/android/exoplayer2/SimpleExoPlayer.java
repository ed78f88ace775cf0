/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the classes and
 * members PlayerActivity calls. The player keeps its state (prepared, playing, position) and tells
 * its listeners; decoding and rendering media is the device's part and is not done.
 */
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes nothing: the position counts system-clock time while ready and playing, so it grows past
 * any media length, unlike ExoPlayer.
 */
public class SimpleExoPlayer implements Player {
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int windowIndex;
    private long positionMs;
    private long playingSince = -1;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        playingSince = playWhenReady && state == STATE_READY ? SystemClock.elapsedRealtime() : -1;
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            tell();
        }
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
    }

    /** Prepares the source: buffering, then ready (and playing if playWhenReady is set). */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        if (resetPosition) seekTo(0, 0);
        // Both state changes reach listeners inside prepare, whereas ExoPlayer prepares on its own
        // thread and reports later.
        state = STATE_BUFFERING;
        tell();
        state = STATE_READY;
        if (playWhenReady) playingSince = SystemClock.elapsedRealtime();
        tell();
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - playingSince;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public void release() {
        positionMs = getCurrentPosition();
        playingSince = -1;
        state = STATE_IDLE;
        listeners.clear();
    }

    private void tell() {
        for (EventListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, state);
    }
}
