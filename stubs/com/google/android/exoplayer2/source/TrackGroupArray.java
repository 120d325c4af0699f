// Stand-in for ExoPlayer 2.7's TrackGroupArray: only a listener argument type here.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    private TrackGroupArray() {}
}
