/*
 * Plays stations served by an in-process HTTP/ICY server on the loopback interface. It checks the
 * media panel, the notification and its actions, and pausing on headset, Bluetooth and audio focus
 * events. It also checks error toasts, reconnects and dismissing the notification. Every test
 * calls start() with the paths it needs, and response bodies wait on the go latch, so the loading
 * state can be observed first. Control comes through the UI, notification PendingIntents and
 * broadcasts, with Host delivering the resulting service starts.
 */
package de.garvitec.radionerd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PlaybackTest extends HostedTest {
    /**
     * Bound to an ephemeral loopback port in start(); closing it ends the acceptor thread.
     */
    private ServerSocket server;
    /**
     * Request paths in arrival order, appended by serve threads while the test reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Holds every response body until the test counts it down. A CountDownLatch cannot be reset,
     * so after that every later connection streams at once.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    private MainActivity activity;

    /** Stations on an ICY stream at 127.0.0.1 (metaint 16, one title, then audio every 50 ms); "/404" answers 404, "/icy" an ICY status line. */
    private MainActivity start(String... paths) throws Exception {
        // Port 0 lets the system choose a free port, which getLocalPort reads back when the
        // station URLs are built.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts until server.close() makes accept throw, handing each connection to its own
        // serve thread.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception ignored) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        for (String p : paths) {
            // Written before launch so the list loads them; path a gives the name Stationa and a
            // URL ending in /a.
            Application.datasource.createStream(new StreamItem("Station" + p, "http://127.0.0.1:" + server.getLocalPort() + "/" + p, ""));
        }
        activity = launchAccepted();
        return activity;
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            // The path is the second word of the request line, for example /a from GET /a
            // HTTP/1.1; header lines are then skipped up to the blank line.
            String path = r.readLine().split(" ")[1];
            while (!r.readLine().isEmpty()) {
            }
            requests.add(path);
            OutputStream out = c.getOutputStream();
            if (path.equals("/404")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // icy-metaint 16 puts a metadata block after every 16 audio bytes; only /icy answers
            // with an ICY status line instead of HTTP/1.0.
            out.write(((path.equals("/icy") ? "ICY" : "HTTP/1.0") + " 200 OK\r\nicy-metaint: 16\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The headers go out first, so the player connects and stays loading until go opens or
            // ten seconds pass.
            go.await(10, TimeUnit.SECONDS);
            out.write(new byte[16]);
            // The length byte 2 announces 2 × 16 = 32 metadata bytes, matched by the title padded
            // with zeros to 32 bytes.
            out.write(2);
            out.write(Arrays.copyOf("StreamTitle='Artist - Song';".getBytes(StandardCharsets.ISO_8859_1), 32));
            for (int i = 0; i < 400 && !server.isClosed(); i++) {
                // Each chunk is 16 audio bytes plus a zero length byte, so the metaint framing
                // holds with no further titles. There are at most 400 chunks, 50 ms apart, which
                // is about 20 seconds.
                out.write(new byte[17]);
                out.flush();
                Thread.sleep(50);
            }
        } catch (Exception ignored) {
        }
    }

    @After
    public void stopServer() throws Exception {
        // Runs before HostedTest.endProcess, as JUnit runs a subclass's @After methods first.
        if (MusicService.mediaPlayer != null) {
            MusicService.mediaPlayer.release();
        }
        // Opening the latch frees serve threads that are still waiting; closing the server and
        // sockets then makes their writes fail, so they end.
        go.countDown();
        if (server != null) {
            server.close();
        }
        for (Socket s : sockets) {
            s.close();
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification under id 1, or null when none is posted.
        return shadowOf(nm).getNotification(1);
    }

    private static String actions() {
        Notification n = notification();
        StringBuilder b = new StringBuilder();
        for (Notification.Action a : n.actions) {
            // An action without a PendingIntent shows as -, so an empty slot is visible in the
            // string, for example - action_pause action_next on the first station.
            b.append(a.actionIntent == null ? "-" : shadowOf(a.actionIntent).getSavedIntent().getAction()).append(' ');
        }
        return b.toString().trim();
    }

    private static int drawable(ImageButton b) {
        // The resource id the drawable was created from, compared against the play and pause
        // icons.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsStationWithTitlePanelAndNotification() throws Exception {
        start("a", "b", "c");
        RecyclerView list = view(R.id.list_media);
        await(() -> list.getChildCount() == 3);
        list.getChildAt(0).performClick();
        Host.idle();
        // go is still closed, so the player is loading and the progress view shows.
        assertEquals(View.VISIBLE, view(R.id.progress_media).getVisibility());
        assertEquals("Stationa", text(R.id.media_title));
        go.countDown();
        await(() -> MusicService.isPlayerPlaying && "Artist - Song".equals(text(R.id.media_metadata)));
        ImageButton pp = view(R.id.btn_media_playpause);
        assertEquals(android.R.drawable.ic_media_pause, drawable(pp));
        assertEquals(View.VISIBLE, view(R.id.media_metadata).getVisibility());
        // The notification may lag behind the panel, so it is awaited; the stream title becomes
        // its text.
        await(() -> notification() != null && "Artist - Song".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                && actions().equals("- action_pause action_next"));
        assertEquals("Stationa", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        pp.performClick();
        await(() -> !MusicService.isPlayerPlaying);
        assertEquals(android.R.drawable.ic_media_play, drawable(pp));
        pp.performClick();
        await(() -> MusicService.isPlayerPlaying);
        view(R.id.btn_media_next).performClick();
        await(() -> MusicService.isPlayerPlaying && text(R.id.media_title).equals("Stationb"));
        view(R.id.btn_media_prev).performClick();
        await(() -> MusicService.isPlayerPlaying && text(R.id.media_title).equals("Stationa"));
    }

    private void play(int i) throws Exception {
        RecyclerView list = view(R.id.list_media);
        await(() -> list.getChildCount() > i);
        list.getChildAt(i).performClick();
        // Counting down a latch that is already open does nothing, so play() can be called more
        // than once per test.
        go.countDown();
        await(() -> MusicService.isPlayerPlaying);
    }

    private static void tap(String action) throws Exception {
        await(() -> notification() != null && actions().contains(action));
        for (Notification.Action a : notification().actions) {
            if (a.actionIntent != null && action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                // Sending the PendingIntent only queues a service start; deliverStartedServices
                // hands it to MusicService.
                a.actionIntent.send();
            }
        }
        Host.deliverStartedServices();
    }

    private void playing(boolean on, String title) throws Exception {
        await(() -> MusicService.isPlayerPlaying == on && text(R.id.media_title).equals(title));
    }

    @Test
    public void notificationActionsAndMediaButtonControlPlayback() throws Exception {
        start("a", "b");
        play(0);
        tap("action_pause");
        playing(false, "Stationa");
        tap("action_play");
        playing(true, "Stationa");
        tap("action_next");
        playing(true, "Stationb");
        // On the last of two stations the next slot has no action.
        await(() -> actions().equals("action_previous action_pause -"));
        tap("action_previous");
        playing(true, "Stationa");
        // Addressed to RemoteReceiver, which turns it into a MusicService start carrying the same
        // key event.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(activity, RemoteReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        Host.idle();
        // idle runs the receiver, and then its queued start is delivered to the service.
        Host.deliverStartedServices();
        playing(false, "Stationa");
    }

    @Test
    public void headsetBluetoothAndFocusLossPause() throws Exception {
        start("a");
        play(0);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        playing(false, "Stationa");
        ImageButton pp = view(R.id.btn_media_playpause);
        pp.performClick();
        playing(true, "Stationa");
        // commit() writes synchronously, so the next broadcast already sees the setting off.
        Application.sharedPref.edit().putBoolean("pref_pause_on_headset", false).commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
        assertTrue(MusicService.isPlayerPlaying);
        // An A2DP disconnect still pauses even though the headset setting was turned off above.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        playing(false, "Stationa");
        AudioManager am = (AudioManager) Host.musicService().getSystemService(Context.AUDIO_SERVICE);
        // The listener MusicService passed with its last focus request, called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        pp.performClick();
        playing(true, "Stationa");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        playing(false, "Stationa");
        // After a permanent loss, regaining focus does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertFalse(MusicService.isPlayerPlaying || MusicService.isPlayerLoading);
        pp.performClick();
        playing(true, "Stationa");
        Application.sharedPref.edit().putBoolean("pref_resume_after_call", true).commit();
        // With pref_resume_after_call on, a transient loss pauses and the gain that follows
        // resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        playing(false, "Stationa");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(true, "Stationa");
    }

    @Test
    public void sourceErrorsToastOrReconnect() throws Exception {
        start("icy", "404");
        RecyclerView list = view(R.id.list_media);
        await(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        // The ICY status line ends in the format error toast.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Error: " + activity.getString(R.string.error_format_not_supported_on_os_version), ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error: Response code: 404", ShadowToast.getTextOfLatestToast());
        // One request per station, so nothing is retried while pref_reconnect is off.
        assertEquals(2, requests.size());
        assertEquals(android.R.drawable.ic_media_play, drawable(view(R.id.btn_media_playpause)));
        Application.sharedPref.edit().putBoolean("pref_reconnect", true).commit();
        list.getChildAt(1).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Error: Response code: 404", ShadowToast.getTextOfLatestToast());
        // With pref_reconnect on, the same failure is requested again before the toast, bringing
        // the total to 13.
        assertEquals(13, requests.size());
    }

    @Test
    public void dismissingNotificationStopsService() throws Exception {
        start("a");
        play(0);
        await(() -> notification() != null && actions().contains("action_pause"));
        CountDownLatch reached = new CountDownLatch(1), hold = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor, so no task queued on it runs until hold is
        // released; reached confirms the blocker runs first.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            reached.countDown();
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        reached.await();
        Host.idle();
        notification().deleteIntent.send();
        Host.idle();
        hold.countDown();
        assertEquals(null, notification());
        assertFalse(MusicService.isPlayerPlaying);
        // ShadowProcess records the kill of the app's own pid rather than ending the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        AudioManager am = (AudioManager) Host.musicService().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(shadowOf(am).getLastAbandonedAudioFocusListener() != null);
    }
}
