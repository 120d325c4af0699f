// Stand-in for ExoPlayer 2.7's PlaybackParameters: only a listener argument type here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    private PlaybackParameters() {}
}
