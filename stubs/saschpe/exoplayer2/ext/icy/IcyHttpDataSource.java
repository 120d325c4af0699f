// Stand-in for the ExoPlayer ICY extension's IcyHttpDataSource: an HTTP data source that asks for
// ICY metadata, reports the icy-* response headers and takes the metadata blocks out of the audio.
// Listeners are called on the thread that calls open() and read().
package saschpe.exoplayer2.ext.icy;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyHttpDataSource implements DataSource {
    private static final int TIMEOUT_MS = 8000;
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final IcyHeadersListener headersListener;
    private final IcyMetadataListener metadataListener;
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private InputStream in;
    /** Audio bytes between two metadata blocks, 0 if the server sends none. */
    private int metaInt;
    private int bytesUntilMetadata;

    IcyHttpDataSource(String userAgent, IcyHeadersListener headersListener, IcyMetadataListener metadataListener) {
        this.userAgent = userAgent;
        this.headersListener = headersListener;
        this.metadataListener = metadataListener;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        closed = false;
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            URLConnection c = url.openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException("Unsupported protocol: " + url.getProtocol());
            }
            HttpURLConnection conn = (HttpURLConnection) c;
            connection = conn;
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Icy-MetaData", "1");
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                conn.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code > 299) {
                conn.disconnect();
                throw new IOException("Response code: " + code);
            }
            IcyHeaders headers = new IcyHeaders(conn);
            in = conn.getInputStream();
            metaInt = Math.max(headers.metaInt, 0);
            bytesUntilMetadata = metaInt;
            if (headersListener != null && !closed) {
                headersListener.onIcyHeaders(headers);
            }
            return;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (metaInt > 0) {
            if (bytesUntilMetadata == 0) {
                if (!readMetadata()) {
                    return -1;
                }
                bytesUntilMetadata = metaInt;
            }
            length = Math.min(length, bytesUntilMetadata);
        }
        int n = in.read(buffer, offset, length);
        if (n > 0 && metaInt > 0) {
            bytesUntilMetadata -= n;
        }
        return n;
    }

    /** Reads one length byte and its 16-byte units of metadata; false at the end of the stream. */
    private boolean readMetadata() throws IOException {
        int units = in.read();
        if (units < 0) {
            return false;
        }
        byte[] block = new byte[units * 16];
        for (int done = 0; done < block.length; ) {
            int n = in.read(block, done, block.length - done);
            if (n < 0) {
                return false;
            }
            done += n;
        }
        int end = 0;
        while (end < block.length && block[end] != 0) {
            end++;
        }
        if (end > 0 && metadataListener != null && !closed) {
            metadataListener.onIcyMetaData(new IcyMetadata(new String(block, 0, end, StandardCharsets.UTF_8)));
        }
        return true;
    }

    /**
     * May be called from another thread: a blocked read() then fails. With a chunked or
     * fixed-length response the JDK's connection waits here until that read returns.
     */
    @Override
    public void close() {
        closed = true;
        HttpURLConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public interface IcyHeadersListener {
        void onIcyHeaders(IcyHeaders icyHeaders);
    }

    public interface IcyMetadataListener {
        void onIcyMetaData(IcyMetadata icyMetadata);
    }

    /** The icy-* response headers; null or -1 where the server sent none. */
    public static final class IcyHeaders {
        public final String name;
        public final String genre;
        public final String url;
        public final int bitrate;
        public final int metaInt;

        IcyHeaders(HttpURLConnection conn) {
            name = conn.getHeaderField("icy-name");
            genre = conn.getHeaderField("icy-genre");
            url = conn.getHeaderField("icy-url");
            bitrate = leadingInt(conn.getHeaderField("icy-br"));
            metaInt = leadingInt(conn.getHeaderField("icy-metaint"));
        }

        /** "128" and "128,128" both give 128. */
        private static int leadingInt(String value) {
            Matcher m = value == null ? null : Pattern.compile("^\\s*(\\d{1,9})").matcher(value);
            return m != null && m.find() ? Integer.parseInt(m.group(1)) : -1;
        }
    }

    public static final class IcyMetadata {
        /** A value ends at the quote before ";" and the next key, or at the end of the block. */
        private static final Pattern STREAM_TITLE =
                Pattern.compile("StreamTitle='(.*?)'(?:;(?=\\s*\\w+=')|;?\\s*$)", Pattern.DOTALL);

        private final String streamTitle;

        IcyMetadata(String text) {
            Matcher m = STREAM_TITLE.matcher(text);
            streamTitle = m.find() ? m.group(1) : null;
        }

        /** Null if the block had no StreamTitle. */
        public String getStreamTitle() {
            return streamTitle;
        }
    }
}
