// Stand-in for ExoPlayer 2.7's TrackSelection and its Factory (the player selects no tracks).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {}
}
