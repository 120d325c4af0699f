// Stand-in for ExoPlayer 2.7's TrackSelector base class.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {}
