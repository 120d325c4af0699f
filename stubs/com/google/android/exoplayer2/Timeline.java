// Stand-in for ExoPlayer 2.7's Timeline: only a listener argument type here.
package com.google.android.exoplayer2;

public final class Timeline {
    private Timeline() {}
}
