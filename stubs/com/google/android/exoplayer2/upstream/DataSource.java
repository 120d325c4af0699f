// Stand-in for ExoPlayer 2.7's DataSource and DataSource.Factory.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    void open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** May be called from another thread to make a blocked read() end. */
    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
