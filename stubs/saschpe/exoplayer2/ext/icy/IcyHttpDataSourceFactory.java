// Stand-in for the ExoPlayer ICY extension's IcyHttpDataSourceFactory.
package saschpe.exoplayer2.ext.icy;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The stub's builder takes only a user agent and the two listeners, and each createDataSource call
 * returns a new source sharing them.
 */
public final class IcyHttpDataSourceFactory implements DataSource.Factory {
    private final String userAgent;
    private final IcyHttpDataSource.IcyHeadersListener headersListener;
    private final IcyHttpDataSource.IcyMetadataListener metadataListener;

    private IcyHttpDataSourceFactory(Builder builder) {
        userAgent = builder.userAgent;
        headersListener = builder.headersListener;
        metadataListener = builder.metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        return new IcyHttpDataSource(userAgent, headersListener, metadataListener);
    }

    public static final class Builder {
        private final String userAgent;
        private IcyHttpDataSource.IcyHeadersListener headersListener;
        private IcyHttpDataSource.IcyMetadataListener metadataListener;

        public Builder(String userAgent) {
            this.userAgent = userAgent;
        }

        public Builder setIcyHeadersListener(IcyHttpDataSource.IcyHeadersListener listener) {
            headersListener = listener;
            return this;
        }

        public Builder setIcyMetadataChangeListener(IcyHttpDataSource.IcyMetadataListener listener) {
            metadataListener = listener;
            return this;
        }

        public IcyHttpDataSourceFactory build() {
            return new IcyHttpDataSourceFactory(this);
        }
    }
}
