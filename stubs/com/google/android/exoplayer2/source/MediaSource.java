// Stand-in for ExoPlayer 2.7's MediaSource: what the stand-in player loads from.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

public interface MediaSource {
    DataSource createDataSource();

    DataSpec getDataSpec();
}
