// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter (nothing here reads an estimate).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {}
