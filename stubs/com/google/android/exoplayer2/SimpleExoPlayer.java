// Stand-in for ExoPlayer 2.7's SimpleExoPlayer. There is no audio output: prepare() opens the media
// source's data source on a worker thread and reads and drops the stream, reporting BUFFERING,
// READY (once bytes arrive), ENDED or a source error to the listeners on the player's thread.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements Player {
    private final Handler handler;
    private final int readBufferSize;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    /** Raised on the player's thread by prepare/stop/release; a worker's reports only count while it is unchanged. */
    private volatile int generation;
    private DataSource dataSource;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private float volume = 1;

    SimpleExoPlayer(DefaultLoadControl loadControl) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        readBufferSize = loadControl.allocator.individualAllocationSize;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            report(generation, l -> l.onPlayerStateChanged(playWhenReady, STATE_READY));
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void prepare(MediaSource mediaSource) {
        stop();
        final int gen = generation;
        final DataSource source = mediaSource.createDataSource();
        final DataSpec spec = mediaSource.getDataSpec();
        dataSource = source;
        Thread worker = new Thread(() -> load(gen, source, spec), "PlayerLoader");
        worker.setDaemon(true);
        worker.start();
        report(gen, l -> l.onLoadingChanged(true));
        setState(gen, STATE_BUFFERING);
    }

    /** Ends the current load; no report of it arrives afterwards. */
    public void stop() {
        generation++;
        state = STATE_IDLE;
        DataSource source = dataSource;
        dataSource = null;
        if (source != null) {
            // Closed on its own thread: the JDK's HttpURLConnection holds disconnect() of a chunked
            // or fixed-length response until a read in progress returns.
            Thread closer = new Thread(() -> closeQuietly(source), "PlayerCloser");
            closer.setDaemon(true);
            closer.start();
        }
    }

    public void release() {
        stop();
        listeners.clear();
    }

    /** Runs on the worker thread. */
    private void load(int gen, DataSource source, DataSpec spec) {
        try {
            source.open(spec);
            byte[] buffer = new byte[readBufferSize];
            boolean gotBytes = false;
            while (generation == gen) {
                int n = source.read(buffer, 0, buffer.length);
                if (n < 0) {
                    post(gen, () -> setState(gen, STATE_ENDED));
                    return;
                }
                if (n > 0 && !gotBytes) {
                    gotBytes = true;
                    post(gen, () -> setState(gen, STATE_READY));
                }
            }
        } catch (IOException e) {
            post(gen, () -> fail(gen, ExoPlaybackException.createForSource(e)));
        } catch (RuntimeException e) {
            post(gen, () -> fail(gen, ExoPlaybackException.createForUnexpected(e)));
        } finally {
            closeQuietly(source);
        }
    }

    private static void closeQuietly(DataSource source) {
        try {
            source.close();
        } catch (IOException ignored) {
            // Nothing more is read from it.
        }
    }

    private void post(int gen, Runnable report) {
        handler.post(() -> {
            if (generation == gen) {
                report.run();
            }
        });
    }

    private void setState(int gen, int newState) {
        if (generation == gen) {
            state = newState;
            report(gen, l -> l.onPlayerStateChanged(playWhenReady, newState));
        }
    }

    private void fail(int gen, ExoPlaybackException error) {
        state = STATE_IDLE;
        dataSource = null;
        report(gen, l -> l.onPlayerError(error));
    }

    /** Calls each listener, stopping early if one of them stopped this load or started another. */
    private void report(int gen, Consumer<EventListener> call) {
        for (EventListener l : listeners) {
            if (generation != gen) {
                return;
            }
            call.accept(l);
        }
    }
}
