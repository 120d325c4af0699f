package de.garvitec.radionerd;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void endProcess() {
        if (MusicService.mediaPlayer != null) {
            MusicService.mediaPlayer.release();
        }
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
