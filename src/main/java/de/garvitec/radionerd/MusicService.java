/*
 * Plays internet radio streams in a background media service and keeps a media session, a
 * notification and any bound screens in step with the player. Requests arrive from several
 * sources: messages to IncomingHandler, notification buttons via onStartCommand and handleIntent,
 * media-session callbacks, handleMediaKey, headset and Bluetooth broadcasts, and audio-focus
 * changes. All of them end in Play, Pause or Stop. The ExoPlayer listener then turns player events
 * into the static isPlayerLoading and isPlayerPlaying flags, string messages to registered
 * clients, session state and a notification rebuilt by update(). The station list, selected index
 * and current item live in static fields of Application, which these methods read and write.
 * onCreate must run first, because every other path uses the player, session, preferences and
 * receivers it builds.
 */
package de.garvitec.radionerd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import saschpe.exoplayer2.ext.icy.IcyHttpDataSource;
import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

/**
 * Handles all media player functionality
 */
public class MusicService extends MediaBrowserServiceCompat {
    //Player para
    public static SimpleExoPlayer mediaPlayer;
    /**
     * True from the moment Play starts preparing a stream, or the player reports buffering, until
     * STATE_READY, an error or reset() clears it. update() uses it to choose the notification
     * layout, and the key handlers use it to decide whether a press should pause.
     */
    public static boolean isPlayerLoading = false;
    /**
     * Set only when the player reaches STATE_READY with playWhenReady, and cleared by errors,
     * reset() and the failure paths of Play.
     */
    public static boolean isPlayerPlaying = false;
    /**
     * Records that playback was active when audio focus was lost, so that a later AUDIOFOCUS_GAIN
     * can resume it if the resume preference allows. It is cleared on every gain.
     */
    public static boolean playingBefore = false;
    /**
     * Holds the last string sent to clients. The loading paths compare against it so that repeated
     * loading and buffering events don't send "loading" again or rebuild the notification each
     * time.
     */
    private String lastSendMessage = "";
    /**
     * Counts automatic replays after player errors. It returns to 0 whenever a stream reaches the
     * playing state, so each successful connection earns a fresh set of attempts.
     */
    private int reconnect_try = 0;

    private AudioManager audioManager;
    /**
     * Created in onCreate and registered once there. onTaskRemoved abandons focus with the same
     * instance, so that instance must be kept.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    //BroadcastReceiver
    private headsetIntentReceiver headsetReceiver;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so their lifetimes
     * follow the service.
     */
    private btIntentReceiver btReceiver;
    /**
     * Passed by class name to the media session as its media-button receiver component. The field
     * itself is not assigned in this class.
     */
    RemoteReceiver remoteReceiver;

    //Media Session
    private MediaSessionCompat mediaSession;

    //Notification
    private boolean notificationActive;
    /**
     * Used by Stop and onTaskRemoved to cancel all of this app's notifications, not only the one
     * with id 1.
     */
    private NotificationManager mNotificationManager;
    /**
     * Opens MainActivity when the notification body is tapped.
     */
    private PendingIntent intentApp;
    /**
     * Starts this service with "action_stop", which handleIntent turns into Stop().
     */
    private PendingIntent closeIntent;
    /**
     * Must match the id of the channel that createChannel registers. On Android O and later,
     * notifications built with an unregistered channel id are not shown.
     */
    private static final String CHANNEL_ID = "media_playback";
    /**
     * Decoded once in onCreate and used whenever the current item has no image URL or its image
     * fails to load.
     */
    private Bitmap placeholderIcon;
    /**
     * Large icon of the most recently built notification. It is written from the background
     * notification task.
     */
    private Bitmap icon;

    /**
     * Read for buffer sizes, reconnect, resume-after-call and headset-pause settings. Each read
     * supplies a default, so a missing key never fails.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    /**
     * Builds, in order, the channel, preferences, receivers, pending intents, player, player
     * listener, media session, audio-focus handling and the first notification. Play, Pause, Stop
     * and the listener dereference mediaSession and mediaPlayer without null checks, so nothing
     * may call them before this method has finished.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // NotificationChannel exists only from API 26, so the channel is created only on those
        // versions. Older versions ignore the channel id passed to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            createChannel();
        }

        sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        editor = sharedPref.edit();

        //Register BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        IntentFilter iFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        headsetReceiver = new headsetIntentReceiver();
        btReceiver = new btIntentReceiver();

        // Registered dynamically, so the broadcasts reach this service only while it is alive.
        // onDestroy unregisters both.
        registerReceiver(headsetReceiver, intentFilter);
        registerReceiver(btReceiver, iFilter);

        placeholderIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon_logo_placeholder);

        //Intents
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // REORDER_TO_FRONT, CLEAR_TOP and SINGLE_TOP together bring an existing MainActivity
        // forward instead of stacking a new one on each tap.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 0 rather than keeping stale ones.
        intentApp = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent stopIntent = new Intent(getApplicationContext(), MusicService.class);
        stopIntent.setAction("action_stop");
        // Pending intents are told apart by their intent action as well as their request code.
        // Reusing request code 1 here and in createAction therefore still gives a separate intent
        // for each action.
        closeIntent = PendingIntent.getService(getApplicationContext(), 1, stopIntent, 0);

        //Init ExoPlayer
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Arguments in order: an allocator that trims on reset and uses 64 KiB segments, then a
        // minimum buffer of 15000 ms and a maximum of 30000 ms. Next come the ms needed before
        // playback starts and after a rebuffer, taken from preferences with defaults 2500 and
        // 5000. A target size of -1 leaves the byte target to the library, and false stops time
        // limits from taking priority over the size limit.
        DefaultLoadControl defaultLoadControl = new DefaultLoadControl(
                new DefaultAllocator(true, 65536),
                15000,
                30000,
                sharedPref.getInt("pref_buffer_for_playback", 2500),
                PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("pref_buffer_for_playback_after_rebuffer", 5000),
                -1,
                false
        );

        // An adaptive selector built from the bandwidth meter. For a single audio stream it has
        // only one track to choose.
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Static, so other classes can reach the same player instance. It is released only in
        // onTaskRemoved.
        mediaPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, defaultLoadControl);
        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Maps player events to the flags, client messages, session state and notification.
        // Together with Play, Pause and Stop it is the only code that changes isPlayerPlaying.
        mediaPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Only the start of loading before playback is handled here. The end of loading is
                // reported through STATE_READY in onPlayerStateChanged, which does not come again
                // when a playing stream's player resumes loading.
                if (isLoading && !isPlayerPlaying) {
                    // Only the first loading event after some other message is acted on. Later
                    // ones are dropped until a different message has been sent.
                    if (!lastSendMessage.equals("loading")) {
                        sendMessageToUI("loading");
                        isPlayerLoading = true;
                        update();
                    }
                }
            }

            // STATE_READY covers both playing and paused, depending on playWhenReady. STATE_IDLE
            // falls to default and is ignored, because errors arrive separately through
            // onPlayerError.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // Reaching READY with playWhenReady means audio is flowing. This is the only
                    // place isPlayerPlaying becomes true and the only place the reconnect counter
                    // is reset.
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            isPlayerLoading = false;
                            isPlayerPlaying = true;
                            reconnect_try = 0;
                            sendMessageToUI("playing");
                            update();

                            // The station name becomes the session title and the current ICY
                            // stream title becomes the artist, so lock screens and car displays
                            // show the song. The ICY listener in Play updates this again on each
                            // new title.
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Application.currentStreamItem.getName())
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Application.currentStreamItem.getMetadata())
                                    .build());

                            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                                    .build());

                        } else {
                            // Paused while ready. The session is moved to PAUSED only from
                            // PLAYING, so a session already STOPPED or PAUSED keeps its state.
                            if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                        .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                                        .build());
                            }

                            sendMessageToUI("pause");
                            update();
                        }
                        break;
                    // A stream that ends is treated like a pause. The stored ICY title is cleared,
                    // so the notification falls back to the app name.
                    case Player.STATE_ENDED:
                        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                                    .build());
                        }

                        stopRefreshMetaData();

                        sendMessageToUI("pause");
                        update();
                        break;
                    // Rebuffering during playback shows the loading state again. isPlayerPlaying
                    // is left as it was, so the notification's loading layout wins because
                    // update() tests isPlayerLoading for that case.
                    case Player.STATE_BUFFERING:
                        if (!lastSendMessage.equals("loading")) {
                            sendMessageToUI("loading");
                            isPlayerLoading = true;
                            update();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Left empty: repeat, shuffle, timeline, track, speed, discontinuity and seek events
            // don't affect a live radio stream's state here.
            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroup, TrackSelectionArray trackSelection) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            // Clears the playing state and the song title, tells clients "error" and moves a
            // PLAYING session to STOPPED. It then either replays the same station or shows a
            // toast, and finally leaves the foreground while keeping the notification.
            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Application.releaseWifiLock();

                isPlayerLoading = false;
                isPlayerPlaying = false;
                update();

                stopRefreshMetaData();

                sendMessageToUI("error");

                if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0)
                            .build());
                }

                // With reconnect enabled, each error triggers a new Play of the same index while
                // fewer than 10 attempts have been counted since the stream last played. Only after
                // that is the error shown as a toast. With reconnect disabled, the toast is shown on
                // the first error.
                if (sharedPref.getBoolean("pref_reconnect", false)) {
                    // Example: the first error finds reconnect_try at 0, calls Play and raises it
                    // to 1. After ten errors in a row with no STATE_READY between them it is 10,
                    // and the eleventh error shows a toast instead.
                    if (reconnect_try < 10) {
                        Play(Application.currentMediaListId, true);

                        reconnect_try++;
                    } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                        // For source errors, a message containing "Response code: -1" is replaced
                        // by a localized string saying the format isn't supported on this OS
                        // version. Any other source message is shown as it is.
                        Toast.makeText(getApplicationContext(), "Error: " + (e.getSourceException().getLocalizedMessage().contains("Response code: -1") ? getResources().getString(R.string.error_format_not_supported_on_os_version) : e.getSourceException().getLocalizedMessage()), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getCause().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Same toast logic as above, reached on the first error when reconnect is
                    // switched off.
                    if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                        Toast.makeText(getApplicationContext(), "Error: " + (e.getSourceException().getLocalizedMessage().contains("Response code: -1") ? getResources().getString(R.string.error_format_not_supported_on_os_version) : e.getSourceException().getLocalizedMessage()), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + e.getCause().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                // The service leaves the foreground so the system may stop it, but the last
                // notification stays visible.
                stopForeground(false);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        //Init MediaSession objects
        ComponentName receiver = new ComponentName(getPackageName(), RemoteReceiver.class.getName());
        // The RemoteReceiver component is the session's media-button receiver, and the flags let
        // the session receive hardware buttons and transport controls.
        mediaSession = new MediaSessionCompat(this, "MusicService", receiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Publishes the session token to media browser clients and controllers.
        setSessionToken(mediaSession.getSessionToken());
        // Starts in STOPPED with only play/pause advertised. The state checks in Play, Pause and
        // Stop all compare against this session state.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0)
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build());
        // Fixed placeholder metadata shown until the first STATE_READY or ICY title replaces it.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Test Artist")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test Track Name")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_logo_placeholder))
                .build()
        );

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Transport controls from controllers and the notification's media style are routed
            // into the same Play, Pause and Stop used by every other input.
            @Override
            public void onPlay() {
                super.onPlay();
                Play(Application.currentMediaListId);
            }

            @Override
            public void onPause() {
                super.onPause();
                Pause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // Moves forward only when a later item exists. Example: with 5 items and index 4,
                // 4 > 4 is false, so nothing happens.
                if (Application.streamItems.size() - 1 > Application.currentMediaListId) {
                    Application.currentMediaListId++;
                    Play(Application.currentMediaListId);
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // Moves back only above index 0, so previous never produces a negative index here.
                if (Application.currentMediaListId > 0) {
                    Application.currentMediaListId--;
                    Play(Application.currentMediaListId);
                }
            }

            @Override
            public void onStop() {
                // Stop runs before the base call, so the player and session are torn down first.
                Stop();
                super.onStop();
            }

            // Media-button intents go to handleMediaKey, whose return value tells the session
            // whether the key was consumed. Only a null intent reaches the default handling.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (mediaButtonEvent != null)
                    return handleMediaKey((KeyEvent)mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));

                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Audio focus is requested once below and given up in onTaskRemoved. Pause and Stop don't
        // release it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Transient loss, for example an incoming call, pauses and remembers whether audio
                // was playing.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (isPlayerPlaying) {
                        playingBefore = true;
                    }
                    Pause();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resumes only if nothing is playing now, audio was playing before the loss,
                    // and the user enabled resume after call (default false). playingBefore is
                    // cleared either way.
                    if (!isPlayerPlaying && playingBefore && sharedPref.getBoolean("pref_resume_after_call", false)) {
                        Play(Application.currentMediaListId);
                    }

                    playingBefore = false;

                    // From Android O the system ducks audio by itself, so the volume is set by
                    // hand only on older versions. This restores full volume after ducking.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && mediaPlayer != null) {
                        mediaPlayer.setVolume(1);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (isPlayerPlaying) {
                        playingBefore = true;
                    }

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && mediaPlayer != null) {
                        // Lowers volume to 20% instead of pausing when another app only needs to
                        // duck us.
                        mediaPlayer.setVolume(0.2f);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Permanent loss also pauses. playingBefore is still recorded, so a later gain
                    // can resume if the preference is on.
                    if (isPlayerPlaying) {
                        playingBefore = true;
                    }
                    Pause();
                }
            }
        };

        // Requests permanent focus for the music stream. The result is not checked, so the service
        // starts the same way whether focus is granted or not.
        audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mediaSession.setActive(true);

        // update() and the notification task post anything only while this is true.
        notificationActive = true;

        // Posts the first, idle notification. At this point currentStreamItem may be null, and
        // update() then fills in an empty placeholder item.
        update();

        // Keeps the service out of the foreground at startup. The task launched by update()
        // promotes and demotes it again once its notification is built.
        stopForeground(false);
    }

    /**
     * Each notification button starts this service with its action string. onStartCommand passes
     * that string to handleIntent, which chooses Play, Pause, Stop, previous or next.
     */
    private NotificationCompat.Action createAction(int iconId, String description, String intentAction) {
        Intent actionIntent = new Intent(getApplicationContext(), MusicService.class);
        actionIntent.setAction(intentAction);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, actionIntent, 0);

        return new NotificationCompat.Action.Builder(iconId, description, pendingIntent).build();
    }

    /**
     * Acts only on the first ACTION_DOWN of a press. The matching ACTION_UP and auto-repeats of a
     * held key are ignored, so one press triggers one action. It returns true for the keys it
     * knows, and false for everything else, including a null event.
     */
    public boolean handleMediaKey(KeyEvent keyEvent) {
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
            switch (keyEvent.getKeyCode()) {
                // The headset hook tests only isPlayerPlaying. A press during loading therefore
                // calls Play again, which stops and re-prepares the same station.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (isPlayerPlaying) {
                        Pause();
                    } else {
                        Play(Application.currentMediaListId);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Play(Application.currentMediaListId);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause and stop act only while something is loading or playing, but the key
                    // is reported as handled either way.
                    if (isPlayerPlaying || isPlayerLoading) {
                        Pause();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (isPlayerPlaying || isPlayerLoading) {
                        Stop();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // Same bounds as the session's skip callbacks. Example: with 3 items, next
                    // from index 2 does nothing, and previous from 0 does nothing.
                    if (Application.streamItems.size() - 1 > Application.currentMediaListId) {
                        Application.currentMediaListId++;

                        Play(Application.currentMediaListId);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (Application.currentMediaListId > 0) {
                        Application.currentMediaListId--;

                        Play(Application.currentMediaListId);
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Loading counts as active here, so a press while connecting pauses instead of
                    // starting over.
                    if (!isPlayerPlaying && !isPlayerLoading) {
                        Play(Application.currentMediaListId);
                    } else {
                        Pause();
                    }
                    return true;

            }
        }
        return false;
    }

    /**
     * Rebuilds and posts the notification. synchronized guards only the scheduling; the build
     * itself runs later on a background thread. Tasks go to SERIAL_EXECUTOR, so they finish in the
     * order update() was called and the last state posted wins. Nothing happens only when
     * notificationActive is false and the player is neither loading nor playing.
     */
    private synchronized void update() {
        if (notificationActive || isPlayerLoading || isPlayerPlaying) {
            new AsyncTask<Void, Void, Notification>() {
                @Override
                protected Notification doInBackground(Void... voids) {
                    // Without a current item, an empty item with index -1 is installed in
                    // Application, so the builder below never dereferences null. This changes
                    // shared state from the background thread.
                    if (Application.currentStreamItem == null) {
                        Application.currentMediaListId = -1;
                        Application.currentStreamItem = new StreamItem();
                        Application.currentStreamItem.setName("");
                        Application.currentStreamItem.setUrl("");
                        Application.currentStreamItem.setImageUrl("");
                        Application.currentStreamItem.setMetadata("");
                    }

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Application.getContext(), CHANNEL_ID);

                    // The image is loaded synchronously, which is allowed because this runs off
                    // the main thread. A blank URL or a failed load falls back to the placeholder
                    // bitmap.
                    if (Application.currentStreamItem.getImageUrl() != null && !Application.currentStreamItem.getImageUrl().isEmpty()) {
                        icon = Application.imageLoader.loadImageSync(Application.currentStreamItem.getImageUrl(), Application.imageSize);

                        if (icon == null) {
                            icon = placeholderIcon;
                        }
                    } else {
                        icon = placeholderIcon;
                    }

                    // With an ICY song title, the title is the content text and the app name, with
                    // a loading suffix while loading, moves to the sub text. Without one, the app
                    // name or loading text becomes the content text and the sub text is cleared.
                    if (Application.currentStreamItem.getMetadata() != null && !Application.currentStreamItem.getMetadata().isEmpty()) {
                        notificationBuilder.setContentText(Application.currentStreamItem.getMetadata());

                        if (isPlayerLoading) {
                            notificationBuilder.setSubText(getResources().getText(R.string.app_name) + " - " + getResources().getString(R.string.player_loading) + "...");
                        } else {
                            notificationBuilder.setSubText(Application.getContext().getResources().getText(R.string.app_name));
                        }
                    } else {
                        if (isPlayerLoading) {
                            notificationBuilder.setContentText(getResources().getText(R.string.app_name) + " - " + getResources().getString(R.string.player_loading) + "...");
                        } else {
                            notificationBuilder.setContentText(Application.getContext().getResources().getText(R.string.app_name));
                        }

                        notificationBuilder.setSubText(null);
                    }

                    // There are three layouts: playing shows a pause button, idle shows a play
                    // button, and loading shows three empty slots. The compact view shows actions
                    // 0, 1 and 2, so every branch adds exactly three actions. An action built from
                    // (0, null, null) fills a slot when previous or next doesn't apply.
                    if (!isPlayerLoading && isPlayerPlaying) {
                        notificationBuilder.setContentTitle(Application.currentStreamItem.getName())
                                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                        .setMediaSession(mediaSession.getSessionToken())
                                        .setShowCancelButton(true)
                                        .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                        .setShowActionsInCompactView(0,1,2))
                                .setSmallIcon(R.drawable.icon_notification)
                                .setLargeIcon(icon)
                                .setContentIntent(intentApp)
                                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                .setAutoCancel(false)
                                .setOngoing(false)
                                .setDeleteIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setWhen(0);

                        // Index -1 means no station has been chosen, so all three buttons are
                        // offered.
                        if (Application.currentMediaListId == -1) {
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.media_pause_button), "action_pause"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else if (Application.currentMediaListId == 0) {
                            // First station: the previous slot is left blank. Example: with a
                            // single station at index 0, this branch matches before the last-item
                            // test, so the next button is still shown.
                            notificationBuilder.addAction(0, null, null);
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.media_pause_button), "action_pause"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else if (Application.currentMediaListId == (Application.streamItems.size() - 1)) {
                            // Last station: the next slot is left blank.
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.media_pause_button), "action_pause"));
                            notificationBuilder.addAction(0, null, null);

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else {
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.media_pause_button), "action_pause"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        }
                    } else if (!isPlayerLoading && !isPlayerPlaying) {
                        // The idle layout has the same fields and the same slot rules as the
                        // playing one, but action_play replaces action_pause.
                        notificationBuilder.setContentTitle(Application.currentStreamItem.getName())
                                .setSmallIcon(R.drawable.icon_notification)
                                .setLargeIcon(icon)
                                .setContentIntent(intentApp)
                                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                .setAutoCancel(false)
                                .setOngoing(false)
                                .setDeleteIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setWhen(0);

                        if (Application.currentMediaListId == -1) {
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_play, getResources().getString(R.string.media_play_button), "action_play"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else if (Application.currentMediaListId == 0) {
                            // First station when idle: the previous slot is blank and play and
                            // next remain.
                            notificationBuilder.addAction(0, null, null);
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_play, getResources().getString(R.string.media_play_button), "action_play"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else if (Application.currentMediaListId == (Application.streamItems.size() - 1)) {
                            // Last station when idle: the next slot is blank.
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_play, getResources().getString(R.string.media_play_button), "action_play"));
                            notificationBuilder.addAction(0, null, null);

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        } else {
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_previous, getResources().getString(R.string.media_prev_button), "action_previous"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_play, getResources().getString(R.string.media_play_button), "action_play"));
                            notificationBuilder.addAction(createAction(android.R.drawable.ic_media_next, getResources().getString(R.string.media_next_button), "action_next"));

                            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mediaSession.getSessionToken())
                                    .setShowCancelButton(true)
                                    .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                    .setShowActionsInCompactView(0,1,2));
                        }
                    } else if (isPlayerLoading) {
                        // While loading, all three slots are blank, so the notification offers no
                        // controls until the player is ready or fails.
                        notificationBuilder.setContentTitle(Application.currentStreamItem.getName())
                                .setSmallIcon(R.drawable.icon_notification)
                                .setLargeIcon(icon)
                                .setContentIntent(intentApp)
                                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                .setAutoCancel(false)
                                .setOngoing(false)
                                .setDeleteIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                .setWhen(0);

                        notificationBuilder.addAction(0, null, null);
                        notificationBuilder.addAction(0, null, null);
                        notificationBuilder.addAction(0, null, null);

                        notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowCancelButton(true)
                                .setCancelButtonIntent(createOnDismissedIntent(getApplicationContext(), 1))
                                .setShowActionsInCompactView(0,1,2));
                    }

                    // Priority matters only before Android O. From O on, the channel's
                    // IMPORTANCE_LOW decides how the notification is shown.
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    return notificationBuilder.build();
                }

                // Runs on the main thread. startForeground with id 1 posts or replaces the
                // notification. When idle, the service leaves the foreground right away but keeps
                // the notification, so the user can swipe it away.
                @Override
                protected void onPostExecute(Notification result) {
                    super.onPostExecute(result);

                    if (notificationActive) {
                        startForeground(1, result);

                        if (!isPlayerLoading && !isPlayerPlaying) {
                            stopForeground(false);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Sends the action string to every registered client Messenger and remembers it in
     * lastSendMessage. The loop runs from the end so that removing a dead client at index i does
     * not skip the next one.
     */
    private void sendMessageToUI(String action) {
        lastSendMessage = action;

        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Bundle b = new Bundle();
                b.putString("message", action);

                // The payload is the "message" string in the bundle.
                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                // A fresh Message is built for each client because a sent Message can't be reused.
                msg.setData(b);

                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // A RemoteException means the client's process is gone, so it is dropped from the
                // list.
                mClients.remove(i);
            }
        }
    }

    /**
     * Clients register and unregister with codes 1 and 2, passing their own Messenger as replyTo.
     * Code 4 carries a string both ways: the "action" key in requests to the service, and the
     * "message" key in updates sent back.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_INT_VALUE = 3;
    static final int MSG_SET_STRING_VALUE = 4;

    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    int mValue = 0;

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        /**
         * Receives client requests. The Handler is created in a field initializer, so it runs on
         * the thread that built the service, the main thread, and commands are handled one at a
         * time there.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle msgData = msg.getData();

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Registering the same Messenger twice adds it twice, and that client then
                    // receives every update twice. Unregister removes one entry.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_STRING_VALUE:
                    // A code-4 request must carry an "action" string. Unknown actions are ignored.
                    if (msgData.getString("action").equals("play")) {
                        Play(Application.currentMediaListId);
                    } else if (msgData.getString("action").equals("pause")) {
                        Pause();
                    } else if (msgData.getString("action").equals("stop")) {
                        Stop();
                    } else if (msgData.getString("action").equals("update")) {
                        update();
                    } else if (msgData.getString("action").equals("cancel")) {
                        // "cancel" calls onDestroy directly. That unregisters the receivers and
                        // goes through onTaskRemoved, which releases the player and session and
                        // stops the service.
                        onDestroy();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Returning null from onGetRoot refuses every media browser connection, so no browsable tree
     * is offered and onLoadChildren has nothing to serve.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    /**
     * Fired when the notification is swiped away or its cancel button is pressed. It sends
     * "cancel" to the service through the Messenger stored in Application.mService, and does
     * nothing when that is null.
     */
    public static class NotificationDismissedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle b = new Bundle();
                b.putString("action", "cancel");

                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                msg.setData(b);

                if(Application.mService != null ) {
                    Application.mService.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcast pending intent for NotificationDismissedReceiver. The notification id doubles as
     * the request code, and update() always passes 1.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("de.garvitec.radionerd.notificationId", notificationId);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context.getApplicationContext(),
                        notificationId, intent, 0);

        return pendingIntent;
    }

    /**
     * Low importance makes the channel silent and without badges, and its notifications stay
     * visible on the lock screen. Creating a channel that already exists doesn't duplicate it, so
     * calling this on every onCreate is harmless.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) Application.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel.
        CharSequence name = getResources().getString(R.string.channel_media_playback_title);
        // The user-visible description of the channel.
        String description = getResources().getString(R.string.channel_media_playback_description);

        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

        // Configure the notification channel.
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * onBind returns this Messenger's binder, so bound clients reach the service only through
     * IncomingHandler messages and not through MyBinder.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Returns the running service instance to callers in the same process that hold this binder.
     */
    public class MyBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed. The restart delivers
     * a null intent, which handleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        return START_STICKY;
    }

    /**
     * Forwards MediaIntents to the methods
     *
     * @param intent MediaIntent
     */
    private void handleIntent(Intent intent) {
        // Intents without an action, including the sticky restart, do nothing.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        // Without a key event, a placeholder KeyEvent is used whose key code and action match none
        // of the checks below. The action string alone then decides.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            event = new KeyEvent(0, "OK", 0, 0);
        }

        // The first matching branch wins, so an intent is handled by exactly one branch even if
        // both its action and its key event match.
        if (action.equalsIgnoreCase("action_play") || (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
            Play(Application.currentMediaListId);
            sendMessageToUI("update");
        } else if (action.equalsIgnoreCase("action_pause") || (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Unlike handleMediaKey, pausing here requires isPlayerPlaying, so a pause request
            // during loading does nothing.
            if (isPlayerPlaying) {
                Pause();
                sendMessageToUI("update");
            }
        } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isPlayerPlaying) {
                Pause();
            } else {
                Play(Application.currentMediaListId);
            }
            sendMessageToUI("update");
        } else if (action.equalsIgnoreCase("action_previous") || (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
            // No lower bound check: from index 0 this gives -1, which Play clamps back to 0, so
            // the first station restarts.
            Application.currentMediaListId--;

            Play(Application.currentMediaListId);
            sendMessageToUI("update");
        } else if (action.equalsIgnoreCase("action_next") || (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Bounded at the last index. From -1, the no-selection state, it jumps to 0. Example:
            // with 3 items, index -1 becomes 0, and index 2 stays put.
            if (Application.streamItems.size() - 1 > Application.currentMediaListId) {
                if (Application.currentMediaListId == -1) {
                    Application.currentMediaListId = 0;
                } else {
                    Application.currentMediaListId++;
                }

                Play(Application.currentMediaListId);
                sendMessageToUI("update");
            }
        } else if (action.equalsIgnoreCase("action_stop") || (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
            Stop();
            sendMessageToUI("update");
        }
    }

    /**
     * A plain play is never a reconnect, so only the error listener passes true.
     */
    void Play(int mediaListID) {
        Play(mediaListID, false);
    }

    /**
     * Startes or resumes the MediaPlayer
     */
    void Play(int mediaListID, boolean isReconnect) {
        // Nothing plays, and no client or notification update happens, until the privacy policy is
        // accepted.
        if (!Application.isPrivacypolicyAccepted)
            return;

        if (mediaListID < 0) {
            mediaListID = 0;
        }

        // The requested index is stored even if it turns out to be invalid below. Example: index 7
        // with 5 items keeps 7 and shows "could not play", while an empty list resets it to -1.
        Application.currentMediaListId = mediaListID;

        // Playback only starts when the index lies inside the stream list.
        boolean indexInList = 0 <= mediaListID && mediaListID < Application.streamItems.size();

        // Fails with a toast, leaving both flags false, when the list is empty or the index is
        // past its end.
        if (!(Application.streamItems.size() > 0) || !indexInList) {
            isPlayerLoading = false;
            isPlayerPlaying = false;

            if (Application.streamItems.size() > 0) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_could_not_play_station), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.media_list_empty), Toast.LENGTH_SHORT).show();
                Application.currentMediaListId = -1;
            }
        } else {
            // The chosen item becomes currentStreamItem, which the notification, session metadata
            // and ICY listener all read.
            Application.currentStreamItem = Application.streamItems.get(mediaListID);

            if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0)
                        .build());
            }

            isPlayerLoading = true;

            sendMessageToUI("update");

            if (mediaPlayer != null) {
                // Stopping first releases the previous stream before a new one is prepared. Any
                // failure here is ignored.
                try {
                    mediaPlayer.stop();
                }catch (Exception exce){}

                // Held from here until reset() or onPlayerError releases it, so Wi-Fi stays awake
                // while streaming.
                Application.acquireWifiLock();

                // Without a connection, nothing is prepared and a toast is shown. The trailing
                // update then shows the idle notification.
                if (Application.isConnected())
                {
                    // The data source asks the server for ICY metadata and reports stream title
                    // changes while audio loads. The header callback is left empty.
                    IcyHttpDataSourceFactory icyHttpDataSourceFactory = new IcyHttpDataSourceFactory.Builder(Util.getUserAgent(getApplicationContext(), "RadioStreamApp"))
                            .setIcyHeadersListener(new IcyHttpDataSource.IcyHeadersListener() {
                                @Override
                                public void onIcyHeaders(IcyHttpDataSource.IcyHeaders icyHeaders) {
                                }
                            })
                            .setIcyMetadataChangeListener(new IcyHttpDataSource.IcyMetadataListener() {
                                @Override
                                public void onIcyMetaData(IcyHttpDataSource.IcyMetadata icyMetadata) {
                                    // Each new title is stored on the current item, pushed to the
                                    // session as the artist, shown in a rebuilt notification and
                                    // announced to clients as "updateMetadata".
                                    Application.currentStreamItem.setMetadata(icyMetadata.getStreamTitle());

                                    mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Application.currentStreamItem.getName())
                                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Application.currentStreamItem.getMetadata())
                                            .build());

                                    update();
                                    sendMessageToUI("updateMetadata");
                                }
                            })
                            .build();

                    // The ICY factory is the base HTTP factory, while other URI schemes use the
                    // default factory's built-in sources. The null argument means no transfer
                    // listener.
                    DefaultDataSourceFactory dataSourceFactory =
                            new DefaultDataSourceFactory(
                                    Application.getContext(), null, icyHttpDataSourceFactory);
                    // This is the MediaSource representing the media to be played.
                    ExtractorMediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(Uri.parse(Application.currentStreamItem.getUrl()));

                    // playWhenReady is set before prepare, so playback starts as soon as the
                    // buffer fills. The listener then sets isPlayerPlaying.
                    mediaPlayer.setPlayWhenReady(true);
                    mediaPlayer.prepare(audioSource);

                    sendMessageToUI("loading");

                    isPlayerLoading = true;
                    isPlayerPlaying = false;
                }
                else {
                    isPlayerLoading = false;
                    isPlayerPlaying = false;

                    Toast.makeText(getApplication(), getResources().getString(R.string.error_connection), Toast.LENGTH_LONG).show();
                }
            }
        }

        // Every path except the privacy-policy return ends by telling clients to refresh and
        // rebuilding the notification.
        sendMessageToUI("update");
        update();
    }

    /**
     * Unregisters both receivers, then runs the full teardown in onTaskRemoved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(headsetReceiver);
        unregisterReceiver(btReceiver);

        onTaskRemoved(null);
    }

    /**
     * Also runs when the app is swiped from recents. Stop must come before the releases because it
     * reads and updates the session and the player. After release the player and session can't be
     * used again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        audioManager.abandonAudioFocus(afChangeListener);

        Stop();

        mediaPlayer.release();
        mediaSession.release();

        mNotificationManager.cancelAll();

        sendMessageToUI("stop");

        // Removes the foreground notification and ends the service.
        stopForeground(true);
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Pauses the MediaPlayer
     */
    void Pause() {
        // Only a PLAYING session moves to PAUSED. reset() does the actual stopping, and it sends
        // "pause" as well, so clients receive it twice.
        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                    .build());
        }

        reset();

        sendMessageToUI("pause");
    }

    /**
     * Stops the MediaPlayer
     */
    void Stop() {
        // Like Pause, but the session goes to STOPPED, every notification of the app is cancelled
        // and the session is deactivated before reset() runs.
        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0)
                    .build());
        }

        mNotificationManager.cancelAll();
        mediaSession.setActive(false);

        reset();

        sendMessageToUI("stop");
    }

    /**
     * Shared teardown for Pause and Stop. It releases the Wi-Fi lock, stops the player when it is
     * playing, clears both flags and the song title, rebuilds the notification and leaves the
     * foreground while keeping the notification.
     */
    void reset() {
        Application.releaseWifiLock();

        if (mediaPlayer != null && isPlayerPlaying) {
            mediaPlayer.stop();
        }

        isPlayerLoading = false;
        isPlayerPlaying = false;

        stopRefreshMetaData();

        sendMessageToUI("pause");

        update();

        stopForeground(false);
    }

    /**
     * Static so that callers outside the service can clear the title. It does nothing when no
     * current item exists.
     */
    public static void stopRefreshMetaData() {
        if (Application.currentStreamItem != null)
            Application.currentStreamItem.setMetadata("");
    }

    /**
     * Broadcastreceiver for incoming headset intets
     */
    private class headsetIntentReceiver extends BroadcastReceiver {
        /**
         * Reacts only to unplugging: state 0 of ACTION_HEADSET_PLUG means disconnected. A missing
         * extra reads as -1 and, like plugging in, falls to the empty default.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Pausing on unplug can be switched off in preferences and is on by default.
                int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0: {
                        if (sharedPref.getBoolean("pref_pause_on_headset", true)) {
                            Pause();
                        }
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    /**
     * Broadcastreceiver for incoming bluetooth intets
     */
    private class btIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A broadcast without a state extra pauses playback like a real disconnect.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

                // Every A2DP disconnect pauses, with no preference check. Other states, such as
                // connecting or connected, leave playback alone.
                switch (state) {
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        Pause();
                        break;
                    }
                }

                // Sent for every A2DP state change, since the volume shown may change when the
                // audio route switches.
                sendMessageToUI("updateVolumeBar");
            }
        }
    }
}
