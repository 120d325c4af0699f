// Stand-in for ExoPlayer 2.7's ExtractorsFactory interface.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {}
