/*
 * Hosts the radio player screen: it builds the toolbar, navigation drawer and media panel, shows
 * MediaListFragment in the main container, and forwards play, pause and stop requests to
 * MusicService as Messenger messages. Control runs from the button listeners through Play, Pause
 * and Stop into Application.mService. The service's replies come back through mMessenger to
 * IncomingHandler, which calls the static refresh methods updateMediaButtons, updateMetaData and
 * updateVolumeBar. Those methods read shared state in Application and MusicService fields and
 * write to views kept in static fields, which stay null until onCreate assigns them. onCreate also
 * does start-up bookkeeping in shared preferences and runs the privacy policy check, whose result
 * arrives in onActivityResult.
 */
package de.garvitec.radionerd;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rey.material.widget.ProgressView;

import de.garvitec.radionerd.tools.Utility;

public class MainActivity extends AppCompatActivity implements MediaImportFragment.DialogListener {

    /**
     * Window in milliseconds within which a second back press exits while audio is loading or
     * playing; onBackPressed adds it to the time of the earlier press.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Views and the drawer are held in static fields so the static update methods can reach them
     * without an activity instance; onCreate reassigns them each time it runs, so they point at
     * the views of the most recently created instance.
     */
    public static LinearLayout layout_media_panel;
    public static LinearLayout layout_media_panel_vol;
    public static Drawer menu;
    public static Toolbar toolbar;
    public static View view_shadow;
    /**
     * URL of the station image last handed to the image loader; updateMediaButtons starts a new
     * load only when the current item's URL differs from it.
     */
    private static String displayedImageURL = "";
    //media
    static CoordinatorLayout layout_main;
    static ImageButton btn_media_next, btn_media_prev, btn_media_playpause;
    static IconicsImageView img_logo;
    static TextView txt_title, txt_mediadata;
    static ProgressView progress_media;
    static SeekBar volControl;
    /**
     * When set, updateMetaData overwrites the title and metadata text with fixed sample strings.
     */
    private static boolean isDemoModeActive;
    /**
     * Created in onCreate; the static register and unregister methods pass it to the content
     * resolver, so they need onCreate to have run first.
     */
    private static SettingsContentObserver mSettingsContentObserver;
    /**
     * Request code that ties the PrivacyPolicy result in onActivityResult to the launch in
     * showPrivacyPolicy.
     */
    private final static int REQUESTPOLICYDECISION = 1000;
    /**
     * Intent naming MusicService, built in onCreate and used by onPause and onDestroy to stop the
     * service.
     */
    private static Intent musicserviceintent;
    private NotificationManager mNotificationManager;
    /**
     * Reply address put into every message sent to the service. The no-argument Handler binds to
     * the thread constructing the activity, the main thread, so replies are handled there and may
     * touch views directly.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Time in milliseconds of the back press that showed the exit hint; it starts at 0, so the
     * first press can never fall inside the window.
     */
    private long doubleBackToExitPressedOnce;
    private AlertDialog mLicensesDialog;
    private FragmentManager fragmentManager;
    private SharedPreferences sharedPref;
    /**
     * One editor on the default preferences, shared by the start-up code in onCreate and the
     * rating dialog's button callbacks.
     */
    private SharedPreferences.Editor editor;

    private AudioManager audioManager;
    /**
     * Connection callbacks for MusicService; the service Messenger is stored in
     * Application.mService, where Play, Pause, Stop and sendMessageToService look for it before
     * sending.
     */
    public ServiceConnection myConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // Wrapping the binder gives a Messenger whose messages are delivered to the service's
            // handler.
            Application.mService = new Messenger(service);

            try {
                //register this client at the service
                Message msg = Message.obtain(null, MusicService.MSG_REGISTER_CLIENT);
                // Registering with replyTo set lets the service send its status messages back to
                // IncomingHandler; without this step the panel would never hear about loading,
                // playing or errors.
                msg.replyTo = mMessenger;
                Application.mService.send(msg);
            } catch (RemoteException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {

            // With the reference cleared, every send method skips sending until a new connection
            // arrives.
            Application.mService = null;
        }
    };

    /**
     * Called by MediaImportFragment when its dialog finishes; it reruns the refresh steps of
     * onResume (image cache reset, volume bar, buttons, metadata, observer) so the panel reflects
     * the changed list.
     */
    @Override
    public void onFinishDialog() {
        onResume();
    }

    static void updateMediaButtons() {
        //media
        if (Application.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (btn_media_playpause != null) {
                // -1 means no station is selected, so both buttons stay usable. With five
                // stations, id 0 hides prev, id 4 hides next and ids 1 to 3 show both. With a
                // single station, id 0 matches the earlier test, so prev is hidden and next stays
                // visible.
                if (Application.currentMediaListId == -1) {
                    //Show both
                    btn_media_prev.setEnabled(true);
                    btn_media_prev.setVisibility(View.VISIBLE);
                    btn_media_next.setEnabled(true);
                    btn_media_next.setVisibility(View.VISIBLE);

                } else if (Application.currentMediaListId == 0) {
                    //Hide the Prev Button
                    btn_media_prev.setEnabled(false);
                    btn_media_prev.setVisibility(View.INVISIBLE);
                    btn_media_next.setEnabled(true);
                    btn_media_next.setVisibility(View.VISIBLE);
                } else if (Application.currentMediaListId == Application.streamItems.size() - 1) {
                    //Hide the Next Button
                    btn_media_prev.setEnabled(true);
                    btn_media_prev.setVisibility(View.VISIBLE);
                    btn_media_next.setEnabled(false);
                    btn_media_next.setVisibility(View.INVISIBLE);
                } else {
                    //Show both
                    btn_media_prev.setEnabled(true);
                    btn_media_prev.setVisibility(View.VISIBLE);
                    btn_media_next.setEnabled(true);
                    btn_media_next.setVisibility(View.VISIBLE);
                }
            }
        }

        // The placeholder logo is shown when nothing is selected or the selected station has no
        // image URL; otherwise the image load further down sets the logo.
        if (img_logo != null && (Application.currentMediaListId == -1 || (Application.currentStreamItem != null && Application.currentStreamItem.getImageUrl().isEmpty()))) {
            img_logo.setImageDrawable(Application.getContext().getResources().getDrawable(R.drawable.icon_logo_placeholder));
        }

        // Nothing below runs until a MediaPlayer exists and the title view is bound. Loading is
        // tested before playing: while loading, the play/pause button is swapped for the progress
        // spinner.
        if (MusicService.mediaPlayer != null && txt_title != null) {
            if (MusicService.isPlayerLoading) {
                btn_media_playpause.setVisibility(View.INVISIBLE);
                progress_media.setVisibility(View.VISIBLE);

                if (!txt_title.getText().toString().equals(Application.currentStreamItem.getName())) {
                    txt_title.setText(Application.currentStreamItem.getName());
                }
            } else if (MusicService.isPlayerPlaying) {
                // While playing, the button shows the system pause icon so the next tap pauses; in
                // every other state it shows the play icon.
                btn_media_playpause.setImageDrawable(Resources.getSystem().getDrawable(android.R.drawable.ic_media_pause));
                progress_media.setVisibility(View.INVISIBLE);
                btn_media_playpause.setVisibility(View.VISIBLE);

                if (!txt_title.getText().toString().equals(Application.currentStreamItem.getName())) {
                    txt_title.setText(Application.currentStreamItem.getName());
                }
            } else {
                btn_media_playpause.setImageDrawable(Resources.getSystem().getDrawable(android.R.drawable.ic_media_play));
                progress_media.setVisibility(View.INVISIBLE);
                btn_media_playpause.setVisibility(View.VISIBLE);
            }

            // Title and image are filled only for a real selection (id not -1) whose item has a
            // name.
            if (Application.currentStreamItem != null && Application.currentMediaListId != -1) {
                if (Application.currentStreamItem.getName() != null) {
                    if (!txt_title.getText().toString().equals(Application.currentStreamItem.getName())) {
                        txt_title.setText(Application.currentStreamItem.getName());
                    }

                    if (!Application.currentStreamItem.getImageUrl().isEmpty()) {

                        // A load starts only when this URL is not the one cached in
                        // displayedImageURL, so repeated status messages do not reload the same
                        // image.
                        if (displayedImageURL != Application.currentStreamItem.getImageUrl()) {
                            // Loads asynchronously into img_logo; only the failure callback adds
                            // behaviour, and the other callbacks defer to the base listener.
                            Application.imageLoader.displayImage(Application.currentStreamItem.getImageUrl(), img_logo, null, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    super.onLoadingStarted(imageUri, view);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    // On failure the logo becomes the error icon and a long toast
                                    // names the station; the null checks cover the view or item
                                    // having been cleared before the callback arrives.
                                    if (img_logo != null) {
                                        img_logo.setIcon(Application.drawable_error);

                                        if (Application.currentStreamItem != null) {
                                            Toast.makeText(Application.getContext(), Application.getContext().getResources().getString(R.string.error_image_station, Application.currentStreamItem.getName()), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                }
                            });


                            // Recorded right after starting the load rather than on completion, so
                            // a failed image is not retried until the URL changes or onResume
                            // clears the cache.
                            displayedImageURL = Application.currentStreamItem.getImageUrl();
                        }
                    }
                }
            }

        }


    }

    @Override
    public void onStop() {
        super.onStop();



    }

    @Override
    protected void onResume() {


        //Reset the imageURL so the station image is loaded again
        displayedImageURL = "";

        // Refreshes the slider, panel and metadata from current state, because volume and playback
        // may have changed while the activity was not in front.
        updateVolumeBar();
        updateMediaButtons();
        updateMetaData();

        //register volume slider (if enabled)
        if (sharedPref.getBoolean("pref_show_volume_slider", false)) {
            // Registered only when the slider preference is on; onPause removes it again, so the
            // observer is active only while the activity is resumed.
            registerVolumeOberver();
        }

        // Hardware volume keys then adjust the music stream, the same stream the slider drives.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        super.onResume();
    }

    /**
     * Watches all of Settings.System including descendants, since that is where volume changes are
     * reported. It relies on mSettingsContentObserver having been created in onCreate. A
     * registration still in place is removed first, so the observer is never registered twice.
     */
    public static void registerVolumeOberver() {
        unregisterVolumeOberver();
        Application.mContext.getContentResolver().
                registerContentObserver(Settings.System.CONTENT_URI, true,
                        mSettingsContentObserver);
    }

    public static void unregisterVolumeOberver() {
        Application.mContext.getContentResolver()
                .unregisterContentObserver(mSettingsContentObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout, or the views would be
        // built with the manifest theme.
        setAppTheme(this);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();

        //init views
        layout_main = (CoordinatorLayout) findViewById(R.id.layout_main);
        // These static assignments are what updateMediaButtons, updateMetaData and setAppUITheme
        // later rely on.
        layout_media_panel = (LinearLayout) findViewById(R.id.layout_media_panel);
        layout_media_panel_vol = (LinearLayout) findViewById(R.id.layout_media_panel_vol);
        view_shadow = findViewById(R.id.shadow);

        //Init volume changed observer
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());

        img_logo = (IconicsImageView) findViewById(R.id.img_logo);

        txt_title = (TextView) findViewById(R.id.media_title);
        txt_mediadata = (TextView) findViewById(R.id.media_metadata);

        progress_media = (ProgressView) findViewById(R.id.progress_media);

        btn_media_prev = (ImageButton) findViewById(R.id.btn_media_prev);
        btn_media_next = (ImageButton) findViewById(R.id.btn_media_next);
        btn_media_playpause = (ImageButton) findViewById(R.id.btn_media_playpause);

        txt_mediadata.setHorizontallyScrolling(true);
        txt_mediadata.setSelected(true);

        //Get notification manager
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //init toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Needs toolbar and view_shadow, so it can only run after both have been found above.
        setAppUITheme(this);

        //Navigation Drawer / Menu
        PrimaryDrawerItem menu_item_player = new PrimaryDrawerItem().withIdentifier(0).withName(R.string.drawer_item_player).withIcon(GoogleMaterial.Icon.gmd_play_arrow).withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                if (fragmentManager != null) {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.fragment_main, new MediaListFragment()).addToBackStack(null).commit();

                }
                return false;
            }
        });

        PrimaryDrawerItem menu_item_settings = new PrimaryDrawerItem().withIdentifier(1).withName(R.string.drawer_item_settings).withIcon(GoogleMaterial.Icon.gmd_settings).withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().replace(R.id.fragment_main, new SettingsFragment()).addToBackStack(null).commit();
                }
                return false;
            }
        });

        SecondaryDrawerItem menu_item_licenses = new SecondaryDrawerItem().withIdentifier(2).withName(R.string.drawer_item_licenses).withSelectable(false).withIcon(GoogleMaterial.Icon.gmd_info).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                displayLicensesAlertDialog();

                return false;
            }
        });

        SecondaryDrawerItem menu_item_recommend = new SecondaryDrawerItem().withIdentifier(3).withName(R.string.drawer_item_recommend).withSelectable(false).withIcon(GoogleMaterial.Icon.gmd_share).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                shareApp();

                return false;
            }
        });

        SecondaryDrawerItem menu_item_privacy_policy = new SecondaryDrawerItem().withIdentifier(4).withName(R.string.drawer_item_privacy_policy).withSelectable(false).withIcon(GoogleMaterial.Icon.gmd_description).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                displayPrivacyStatement();

                return false;
            }
        });

        // Items appear in this order: the two primary items, a section header, then recommend,
        // privacy policy and licenses; their identifiers come from withIdentifier, not from
        // position.
        menu = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        menu_item_player,
                        menu_item_settings,
                        new SectionDrawerItem().withName(getResources().getString(R.string.miscellaneous)),
                        menu_item_recommend,
                        menu_item_privacy_policy,
                        menu_item_licenses
                )
                .build();

        //Init the musicService for later
        musicserviceintent = new Intent(this, MusicService.class);

        //media
        btn_media_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prev and next step the current list index by one; Play clamps a negative index
                // to 0 and rejects an index past the end.
                if (Application.mService != null) {
                    Play(Application.currentMediaListId - 1);
                }
            }
        });

        btn_media_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Application.mService != null) {
                    Play(Application.currentMediaListId + 1);
                }
            }
        });
        btn_media_playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles on the service's playing flag; on pause the play icon is set
                // immediately, while Play redraws through updateMediaButtons and later through the
                // service's status replies.
                if (MusicService.isPlayerPlaying) {
                    Pause();
                    btn_media_playpause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
                } else {
                    Play(Application.currentMediaListId);
                }
            }
        });



        // Get intent, action and MIME type
        Intent intent = getIntent();
        // A plain-text ACTION_SEND from another app is passed to MediaListFragment as the "url"
        // argument; any other launch intent starts the list with empty arguments.
        String action = intent.getAction();
        String type = intent.getType();

        MediaListFragment mediaListFragment = new MediaListFragment();

        Bundle mediaListArgs = new Bundle();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {

                String URL = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (URL != null) {
                    mediaListArgs.putString("url", URL);
                }

            }
        }

        mediaListFragment.setArguments(mediaListArgs);
        // Not added to the back stack, so this list is the root screen and onBackPressed sees a
        // count of 0 while it is shown.
        fragmentManager.beginTransaction().replace(R.id.fragment_main, mediaListFragment).commit();


        //Volume Controller
        audioManager = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
        volControl = (SeekBar) findViewById(R.id.seekBar_volume);
        volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser flag is not checked, so programmatic setProgress calls from
                // updateVolumeBar and the observer also write the volume, setting it to the value
                // just read; flag 0 shows no system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });

        /////////////////////////////////////////////
        /////// App Start ///////////////////////////
        /////////////////////////////////////////////
        sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // sharedPref must be set before onResume runs, since onResume reads the slider preference
        // from it.
        editor = sharedPref.edit();

        //Show (or hide) UI-elements if the user changed the setting
        //Set visibility of the volume slider
        if (sharedPref.getBoolean("pref_show_volume_slider", false)) {
            layout_media_panel_vol.setVisibility(View.VISIBLE);
        }

        //get current app open count
        int appOpenCounter = sharedPref.getInt("open_count", 0);
        // Counts every onCreate, including recreation after configuration changes. The fifth
        // creation stores 5 and sets notice_rating, the tenth sets notice_recommend, and all other
        // counts set neither flag.
        appOpenCounter++;
        editor.putInt("open_count", appOpenCounter);
        editor.apply();

        //Check for notifications

        if (appOpenCounter == 5) {
            editor.putBoolean("notice_rating", true);
            editor.apply();
        } else if (appOpenCounter == 10) {
            editor.putBoolean("notice_recommend", true);
            editor.apply();
        }

        //Get the current app version
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            //Inform the user when the app was updated (via shared preferences counter)
            if (sharedPref.getInt("version", pinfo.versionCode) < 1590) {

                SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor new_pref_editor = pref.edit();

                editor.putBoolean("tutorial_sort", pref.getBoolean("tutorial_sort", false)).commit();

                new_pref_editor.clear();
                new_pref_editor.commit();

            }

            if (sharedPref.getInt("version", pinfo.versionCode) < 1584) {
                // Clears the separate PrefShowCaseView preference file for stored versions below
                // this threshold.
                SharedPreferences showcase_pref = getSharedPreferences("PrefShowCaseView", Context.MODE_PRIVATE);
                SharedPreferences.Editor showcase_pref_editor = showcase_pref.edit();
                showcase_pref_editor.clear();
                showcase_pref_editor.commit();
            }

            if (sharedPref.getInt("version", pinfo.versionCode) < 1662) {
                // Removes the play_click_count key from the default preferences for stored
                // versions below this threshold.
                editor.remove("play_click_count").commit();
            }

            // Runs on every creation, before any of the one-time notices are chosen.
            showPrivacyPolicy();

            // At most one notice is shown per start, chosen by the lowest threshold the stored
            // version falls below. A stored version of 1600 is not below the first but is below
            // the second, so the theme message appears. The rating request shows only when no
            // version notice applies.
            if (sharedPref.getInt("version", pinfo.versionCode) < 1578) {
                //Show information about the buffer
                showBufferSizeMessage();
            } else if (sharedPref.getInt("version", pinfo.versionCode) < 1612) {
                showThemeMessage();
            } else if (sharedPref.getInt("version", pinfo.versionCode) < 1758) {
                show1000DownloadsMessage();
            } else if (sharedPref.getBoolean("notice_rating", false)) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.dialog_title_rate))
                        .setMessage(getResources().getString(R.string.dialog_message_rate))
                        .setPositiveButton(getResources().getText(R.string.dialog_button_yes_sure), new DialogInterface.OnClickListener() {
                            // Both buttons clear notice_rating and the dialog cannot be cancelled,
                            // so the request is shown until one of them is tapped and then not
                            // again unless the flag is set anew.
                            public void onClick(DialogInterface dialog, int which) {
                                //Write to preferences (update state)
                                editor.putBoolean("notice_rating", false);
                                editor.commit();

                                // Tries the store app's URI first; if no activity handles it,
                                // ActivityNotFoundException falls back to opening the store's web
                                // page.
                                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                // These flags open the store page in its own task and keep it out
                                // of the history stack.
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" +
                                                    getApplicationContext().getPackageName())));
                                }
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Write to preferences (update state)
                                editor.putBoolean("notice_rating", false);
                                editor.commit();

                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            //Save the current version in preferences
            if (sharedPref.getInt("version", 0) < pinfo.versionCode) {
                //Write to preferences (update state)
                editor.putInt("version", pinfo.versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Slides the media panel up into place from 200 pixels below over 800 ms on each creation.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(layout_media_panel, "translationY", 200, 0);
        objectAnimator.setDuration(800);
        objectAnimator.start();
    }

    public static void updateMetaData() {


        // Shows the current item's metadata text and hides the view when it is null or empty; with
        // no current item the view is left as it is.
        if (txt_mediadata != null) {


            if (Application.currentStreamItem != null) {

                if (Application.currentStreamItem.metadata != null && !Application.currentStreamItem.metadata.isEmpty()) {
                    txt_mediadata.setVisibility(View.VISIBLE);
                    if (!txt_mediadata.getText().toString().equals(Application.currentStreamItem.getMetadata())) {
                        txt_mediadata.setText(Application.currentStreamItem.getMetadata());
                    }

                } else {
                    txt_mediadata.setVisibility(View.GONE);
                }
            }
        }

        // Runs after the normal update, so in demo mode the sample text replaces whatever was just
        // shown.
        if (isDemoModeActive) {
            txt_title.setText("Radio Test");
            txt_mediadata.setVisibility(View.VISIBLE);

            txt_mediadata.setText("Supported metadata, like title etc.");
        }
    }

    private void updateVolumeBar() {

        // Max is set before progress because SeekBar clamps progress to its max; with a max of 15
        // and a volume of 10 the slider sits at two thirds.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volControl.setMax(maxVolume);
        volControl.setProgress(curVolume);

    }

    private void showThemeMessage() {
        // Informational dialog with a no-op OK button; it cannot be cancelled, so the user must
        // tap OK to dismiss it.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_update_theme_title))
                .setMessage(getResources().getString(R.string.dialog_update_theme_message))
                .setPositiveButton(getResources().getText(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setCancelable(false)
                .show();
    }

    private void show1000DownloadsMessage() {
        // Same pattern as showThemeMessage: a non-cancellable dialog dismissed only through its
        // no-op OK button.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_update_1000downloads_title))
                .setMessage(getResources().getString(R.string.dialog_update_1000downloads_message))
                .setPositiveButton(getResources().getText(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setCancelable(false)
                .show();
    }

    /**
     * Picks the light or dark theme from Utility.getUseDarkTheme; on Lollipop and newer it also
     * lets the window draw the status bar background and colours it with the matching primary dark
     * colour. Call it before the activity's content view is set.
     */
    public static void setAppTheme(Activity activity) {
        //set theme
        if (!Utility.getUseDarkTheme()) {
            activity.setTheme(R.style.AppThemeLight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Application.getContext().getResources().getColor(R.color.colorPrimaryDark));
            }

        } else {
            activity.setTheme(R.style.AppThemeDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Application.getContext().getResources().getColor(R.color.colorPrimaryDark_dark));
            }
        }
    }

    /**
     * Styles the toolbar popup and the shadow view for the chosen theme; it works on the static
     * toolbar and view_shadow whatever activity is passed, so both must have been assigned first.
     */
    public static void setAppUITheme(Activity activity) {
        //set Toolbars theme and color
        if (!Utility.getUseDarkTheme()) {
            toolbar.setPopupTheme(R.style.AppThemeLight);
            view_shadow.setBackground(Application.getContext().getResources().getDrawable(R.drawable.shadow));
        } else {
            toolbar.setPopupTheme(R.style.AppThemeDark);
            view_shadow.setBackground(Application.getContext().getResources().getDrawable(R.drawable.shadow_dark));
        }


    }
    /**
     * Sharing the app recommendation text to a share application chosen by the user at runtime
     *
     */
    public static void shareApp() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, Application.getContext().getResources().getString(R.string.recommend_title));  // Add data to the intent, the receiving app will decide
        sendIntent.putExtra(Intent.EXTRA_TEXT, Application.getContext().getResources().getString(R.string.recommend_message));
        Intent startShareIntent = Intent.createChooser(sendIntent, Application.getContext().getResources().getString(R.string.drawer_item_recommend));
        // Starting an activity from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        startShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.getContext().startActivity(startShareIntent);
    }

    private void showPrivacyPolicy() {

        // A policy version below the current one shows the policy screen. With 0 it is shown as
        // new; with 1 "needsUpdate" is true.
        if (Application.setpolicyversion < Application.CURRENTPOLICYVERSION) {
            Intent intent = new Intent(this, PrivacyPolicy.class);
            intent.putExtra("needsUpdate", !(Application.setpolicyversion == 0));
            startActivityForResult(intent, REQUESTPOLICYDECISION);

        } else {
            // When the stored policy version is already current, acceptance is recorded without
            // showing the screen.
            Application.isPrivacypolicyAccepted = true;
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Any result other than RESULT_OK, including backing out of the policy screen, finishes
        // this activity, so the app cannot be used without accepting.
        if (requestCode == REQUESTPOLICYDECISION) {

            if (resultCode == Activity.RESULT_OK) {
                Application.privacypolicyAccepted();
            } else {
                finish();
            }
        }
    }

    private void showBufferSizeMessage() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_title_information))
                .setMessage(getResources().getString(R.string.dialog_update_buffersize_message))
                .setPositiveButton(getResources().getText(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setCancelable(false)
                .show();
    }


    @Override
    protected void onDestroy() {
        // Cleanup runs only when the activity is really finishing, not when it is recreated; it
        // stops the service, sends a stop message and removes every notification the app posted.
        if (isFinishing()) {
            stopService(musicserviceintent);
            Stop();

            mNotificationManager.cancelAll();
        }

        super.onDestroy();
    }

    /**
     * Asks the service to play the station at the given list index and records it as current. With
     * three stations, -1 becomes 0 and plays station 0, while 3 fails the range test, shows the
     * error toast and still stores 3 as current. An empty list shows the empty-list toast and
     * resets the current id to -1.
     */
    void Play(Integer which) {

        if (which < 0) {
            which = 0;
        }

        boolean canPlay = (which >= 0) && (which < Application.streamItems.size());

        // The message is sent only when bound and in range; the index is stored as current even if
        // mService is null and nothing was sent.
        if (Application.mIsBound && Application.streamItems.size() > 0 && canPlay) {
            if (Application.mService != null) {
                try {
                    // The service reads action, id, name and url from this bundle; replyTo lets it
                    // answer with status messages.
                    Bundle b = new Bundle();
                    b.putString("action", "play");
                    b.putInt("id", which);
                    b.putString("name", Application.streamItems.get(which).getName());
                    b.putString("url", Application.streamItems.get(which).getUrl());
                    Message msg = Message.obtain(null, MusicService.MSG_SET_STRING_VALUE);
                    msg.setData(b);
                    msg.replyTo = mMessenger;

                    Application.mService.send(msg);


                } catch (RemoteException ignored) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_could_not_play_station), Toast.LENGTH_SHORT).show();
                }
            }

            Application.currentMediaListId = which;

        } else {

            if (Application.streamItems.size() > 0) {
                //error
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_could_not_play_station), Toast.LENGTH_SHORT).show();
                Application.currentMediaListId = which;
            } else {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.media_list_empty), Toast.LENGTH_SHORT).show();
                Application.currentMediaListId = -1;
            }
        }

        //update ui
        updateMediaButtons();
    }

    /**
     * Sends an "action" bundle the same way as Play; when not bound, or when sending fails, the
     * request is dropped without notice.
     */
    void Pause() {

        if (Application.mIsBound && Application.mService != null) {
            try {
                Bundle b = new Bundle();
                b.putString("action", "pause");
                Message msg = Message.obtain(null, MusicService.MSG_SET_STRING_VALUE);
                msg.setData(b);
                msg.replyTo = mMessenger;

                Application.mService.send(msg);

            } catch (RemoteException ignored) {
            }
        }

    }

    void Stop() {

        if (Application.mIsBound && Application.mService != null) {
            try {
                Bundle b = new Bundle();
                b.putString("action", "stop");
                Message msg = Message.obtain(null, MusicService.MSG_SET_STRING_VALUE);
                msg.setData(b);
                msg.replyTo = mMessenger;

                Application.mService.send(msg);

            } catch (RemoteException ignored) {
            }
        }

        // Skips the redraw while finishing, since onDestroy calls Stop as the activity goes away.
        if (!isFinishing()) {

            updateMediaButtons();
        }
    }

    @Override
    protected void onPause() {
        //unregister volume slider event
        unregisterVolumeOberver();

        if (Application.mService != null) {
            // The service is stopped when leaving for good or when nothing is loading or playing;
            // while audio is active and the activity is only paused, it keeps running.
            if (isFinishing() || !(MusicService.isPlayerLoading || MusicService.isPlayerPlaying)) {
                stopService(musicserviceintent);
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: open drawer, list sort mode, fragment back stack.
        // With an empty stack and active audio, a press at 10000 ms shows the hint; another at
        // 11500 exits because 12000 exceeds it, while one at 12500 shows the hint again.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        if (menu.isDrawerOpen()) {
            menu.closeDrawer();
        } else if (MediaListFragment.sortModeOn) {
            //disable the sort mode
            MediaListFragment.setSortModeEnabled(false);
        } else if (backStackEntryCount == 0) {
            if (doubleBackToExitPressedOnce + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed();
                return;
            }

            if (MusicService.isPlayerLoading || MusicService.isPlayerPlaying) {
                Toast.makeText(getBaseContext(), R.string.tip_back_again_to_exit, Toast.LENGTH_LONG).show();
                doubleBackToExitPressedOnce = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void displayLicensesAlertDialog() {

        // Inflates a WebView from the dialog layout and loads the bundled licenses page from
        // assets; the dialog is kept in mLicensesDialog.
        WebView webView = (WebView) LayoutInflater.from(this).inflate(R.layout.dialog_licenses, null);
        webView.loadUrl("file:///android_asset/licenses.html");

        mLicensesDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.action_licenses))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void displayPrivacyStatement() {

        // Same as displayLicensesAlertDialog but with the bundled privacy page, and it overwrites
        // mLicensesDialog with this dialog.
        WebView webView = (WebView) LayoutInflater.from(this).inflate(R.layout.dialog_licenses, null);
        webView.loadUrl("file:///android_asset/privacy_policy.html");

        mLicensesDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.drawer_item_privacy_policy))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Sends the value in arg1 of a MSG_SET_INT_VALUE message; IncomingHandler ignores replies with
     * that code.
     */
    private void sendMessageToService(int message) {
        if (Application.mService != null) {
            try {
                Message msg = Message.obtain(null, MusicService.MSG_SET_INT_VALUE, message, 0);
                msg.replyTo = mMessenger;

                Application.mService.send(msg);

            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Once registered, it is notified of any change under Settings.System; each call reads the
     * music stream volume and moves the slider to it, covering volume changes made outside the
     * app.
     */
    public class SettingsContentObserver extends ContentObserver {
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            //sync the slider with the current music volume
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            volControl.setProgress(currentVolume);

        }
    }

    /**
     * Reacts to status strings that the service sends under the "message" key of
     * MSG_SET_STRING_VALUE messages. Each string is tested on its own: "playing" and "update" only
     * redraw buttons, "error", "loading" and "pause" also refresh metadata, "updateMetadata" and
     * "updateVolumeBar" refresh one part each, and unknown strings are ignored.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {


            if (msg != null) {
                switch (msg.what) {
                    case MusicService.MSG_SET_STRING_VALUE:


                        String messageText = msg.getData().getString("message");

                        if (messageText != null) {


                            if (messageText.equals("playing")) {
                                updateMediaButtons();
                            }

                            if (messageText.equals("error")) {
                                updateMediaButtons();
                                updateMetaData();
                            }

                            if (messageText.equals("loading")) {
                                updateMediaButtons();
                                updateMetaData();
                            }

                            if (messageText.equals("pause")) {
                                updateMediaButtons();
                                updateMetaData();
                            }

                            if (messageText.equals("update")) {

                                updateMediaButtons();
                            }

                            if (messageText.equals("updateMetadata")) {

                                updateMetaData();
                            }

                            if (messageText.equals("updateVolumeBar")) {

                                updateVolumeBar();
                            }

                            if (messageText.equals("stop")) {

                                // finish leads to onPause and onDestroy with isFinishing true,
                                // which stop the service and cancel the notifications.
                                finish();

                            }
                        }
                        break;

                    // MSG_SET_INT_VALUE replies are deliberately ignored.
                    case MusicService.MSG_SET_INT_VALUE:
                        break;

                    default:
                        // Any other message code is passed to the base Handler.
                        super.handleMessage(msg);
                }
            }
        }
    }
}
