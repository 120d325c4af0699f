package de.garvitec.radionerd;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test starts the app as Android does (see Host) and ends the way
 * a process ends, so that the next test's start finds the static state of a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    /** Starts MainActivity on the app that Robolectric created, after the policy was accepted. */
    MainActivity launchAccepted() {
        Application.privacypolicyAccepted();
        return launch();
    }

    MainActivity launch() {
        Host.deliverStartedServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /** Idles the main looper until the condition holds; background work (AsyncTask, player) runs meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @After
    public void endProcess() throws InterruptedException {
        if (MusicService.mediaPlayer != null) {
            MusicService.mediaPlayer.release();
        }
        // Notification builds (MusicService.update) still queued would post into the next test.
        CountDownLatch built = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(built::countDown);
        built.await(10, TimeUnit.SECONDS);
        Host.idle();
        Application.mService = null;
        Application.mIsBound = false;
        Application.isPrivacypolicyAccepted = false;
        Application.currentStreamItem = null;
        Application.currentMediaListId = -1;
        MusicService.isPlayerLoading = false;
        MusicService.isPlayerPlaying = false;
        MusicService.playingBefore = false;
        MediaListFragment.sortModeOn = false;
    }
}
