/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry serves: the classes and
 * members PlayerActivity calls. The player keeps its state (prepared, playing, position) and tells
 * its listeners; decoding and rendering media is the device's part and is not done.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/** The media at a URI, read through an HTTP data source. */
public class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    /**
     * Ignores every argument, so the URI is never read, whereas ExoPlayer's source loads the media
     * from it.
     */
    public ExtractorMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    }
}
