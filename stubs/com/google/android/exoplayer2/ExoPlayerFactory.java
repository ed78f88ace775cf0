/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the classes and
 * members PlayerActivity calls. The player keeps its state (prepared, playing, position) and tells
 * its listeners; decoding and rendering media is the device's part and is not done.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * newSimpleInstance ignores every argument, whereas ExoPlayer's builds the player from them.
 */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
