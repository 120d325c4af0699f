// Stand-in for ExoPlayer 2.7's TrackSelectionArray: only a listener argument type here.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private TrackSelectionArray() {}
}
