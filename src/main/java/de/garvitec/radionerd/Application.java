/*
 * Sets up process-wide state when the app starts: it opens the stream database, reads preferences
 * and the saved stream list, gets system services, creates a Wi-Fi lock, configures the image
 * loader, and starts and binds the music service. Most of this lives in public static fields so
 * other classes can reach it without a reference, and those fields are usable only after onCreate
 * has run. On connect, the service connection registers mMessenger with the service. The service's
 * status messages then arrive in IncomingHandler, which passes them on to MainActivity's static
 * update methods. onTerminate closes the database, then unregisters and unbinds.
 */
package de.garvitec.radionerd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.preference.PreferenceManager;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class Application extends android.app.Application {

  public static Application mContext;
  public static AudioManager audioManager;
  public static StreamsDataSource datasource;
  public static ConnectivityManager cm;
  public static ImageLoader imageLoader;
  public static IconicsDrawable drawable_error;
  private ImageLoaderConfiguration imageLoaderConfig;
  public static WifiManager.WifiLock wifiLock;
  public static WifiManager wifiManager;
  public static SharedPreferences sharedPref;
  public static SharedPreferences.Editor editor;
  /**
   * Within this class it becomes true only through privacypolicyAccepted; onCreate reads the
   * stored version into setpolicyversion but leaves this flag alone.
   */
  public static boolean isPrivacypolicyAccepted;
  public static List<StreamItem> streamItems;
  //Preferences
  public static int setpolicyversion;
  /**
   * Written to the "privacypolicy" preference on acceptance; setpolicyversion holds the stored
   * value, which is 0 when none was ever saved.
   */
  public static final int CURRENTPOLICYVERSION = 2;

  /**
   * Needs editor, which onCreate creates. commit writes synchronously, so the version is on disk
   * before the static fields say the policy is accepted.
   */
  public static void privacypolicyAccepted() {
    editor.putInt("privacypolicy", CURRENTPOLICYVERSION);
    editor.commit();
    setpolicyversion = CURRENTPOLICYVERSION;
    isPrivacypolicyAccepted = true;
  }

  //media support

  /** Flag indicating whether we have called bind on the service. */
  public static boolean mIsBound;
  /**
   * Target we publish for clients to send messages to IncomingHandler.
   */
  public static final Messenger mMessenger = new Messenger(new IncomingHandler());
  /**
   * Wraps the binder in a Messenger and sends MSG_REGISTER_CLIENT with replyTo set to mMessenger,
   * so the service knows where to send its status messages. If the send fails, mService stays set.
   */
  public ServiceConnection myConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = new Messenger(service);
      try {
        // Register this client with the service
        Message msg = Message.obtain(null, MusicService.MSG_REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        mService.send(msg);
      } catch (RemoteException e) {

      }

    }

    // Clearing mService makes doUnbindService and sendMessageToService skip sending to a service
    // that is gone.
    public void onServiceDisconnected(ComponentName className) {
      mService = null;
    }
  };
  public static Messenger mService = null;


  @Override
  public void onCreate() {
    super.onCreate();

    // Must be assigned first because getContext(), used for the preferences just below, returns
    // this field.
    mContext = this;

    //Set up database
    datasource = new StreamsDataSource(getApplicationContext());
    // The database must be open before getAllStreams loads the list below.
    datasource.open();
    sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
    editor = sharedPref.edit();

    // Shared Preferences
    setpolicyversion = sharedPref.getInt("privacypolicy", 0);

    // A snapshot taken once at startup; later database writes do not update this list by
    // themselves.
    streamItems = datasource.getAllStreams();

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    // When there is no WifiManager, wifiLock stays null; acquireWifiLock and releaseWifiLock both
    // check for that.
    if (wifiManager != null) {
      wifiLock =
          wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
    }

    // Images fade in over 200 ms; the displayer goes into the default options, so every load
    // through imageLoader uses it.
    bitmapDisplayer = new FadeInBitmapDisplayer(200);

    DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(bitmapDisplayer)
        .build();
    imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
        .defaultDisplayImageOptions(options).build();
    imageLoader = ImageLoader.getInstance();
    // The ImageLoader singleton has to be initialised before any display call; its defaults cache
    // in memory and on disk.
    imageLoader.init(imageLoaderConfig);

    drawable_error = new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_error).color(Color.RED).sizeDp(50);

    // mService is static, so binding is skipped when a connection already exists in this process.
    if (mService == null) {
      doBindService();
    }

  }

  public static StreamItem currentStreamItem;
  public static ImageSize imageSize = new ImageSize(400, 400);
  public static Integer currentMediaListId = -1;
  private FadeInBitmapDisplayer bitmapDisplayer;

  public static Context getContext() {
    return mContext;
  }

  public void doBindService() {

    Intent serviceIntent = new Intent(getApplicationContext(), MusicService.class);
    // From API 26 (O) a background app cannot simply start a service, so startForegroundService is
    // used there; the platform then expects the service to call startForeground soon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }
    // The service is both started and bound, so unbinding alone does not stop it.
    bindService(serviceIntent, myConnection, BIND_AUTO_CREATE);
    // Set as soon as bindService is called, before the connection callback, so mService can still
    // be null while this is true; callers check both.
    mIsBound = true;
  }

  void doUnbindService() {
    // The mIsBound guard keeps a second call from calling unbindService on a connection that is no
    // longer registered, which would throw. Unregistering is attempted only when the connection
    // actually arrived.
    if (mIsBound) {
      // If we have received the service, and hence registered with it, then now is the time to unregister.
      if (mService != null) {
        try {
          Message msg = Message.obtain(null, MusicService.MSG_UNREGISTER_CLIENT);
          msg.replyTo = mMessenger;
          mService.send(msg);
        } catch (RemoteException e) {
          // There is nothing special we need to do if the service has crashed.
        }
      }
      // Detach our existing connection.
      unbindService(myConnection);
      mIsBound = false;
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    datasource.close();
    doUnbindService();

  }

  public static void acquireWifiLock() {
    // WifiLock is reference-counted by default, so it is acquired only when not already held; this
    // keeps one release enough. The "pref_wifilock" preference defaults to true, so the lock is
    // taken unless the user turned it off.
    if ((wifiLock != null) && (!wifiLock.isHeld())) {
      if (sharedPref.getBoolean("pref_wifilock", true)) {
        wifiLock.acquire();
      }
    }
  }

  public static void releaseWifiLock() {
    // Released only while held, which balances the single acquire above.
    if (wifiLock != null && wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  //Check connection
  public static boolean isConnected() {

    // Needs cm from onCreate. No active network gives null and counts as offline; a network that
    // is still connecting counts as connected.
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
  }

  //Restart the app
  public static void restart() {
    //Reduce open_count
    int open_count = sharedPref.getInt("open_count", 0);
    // Lowers open_count by one with a floor of 0: for example, 3 becomes 2, and 0 stays 0 with
    // nothing written.
    if (open_count > 0) {
      editor.putInt("open_count", open_count - 1);
      editor.commit();
    }

    //Restart
    Intent mStartActivity = new Intent(mContext, MainActivity.class);
    // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK drops
    // the existing task. exit(0) then ends this process, so the launch happens in a fresh one.
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    mContext.startActivity(mStartActivity);
    Runtime.getRuntime().exit(0);
  }

  /**
   * Handler of incoming messages from clients.
   */
  static class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Only MSG_SET_STRING_VALUE carries a "message" string. MSG_SET_INT_VALUE is swallowed, and
        // every other code goes to the base Handler.
        case MusicService.MSG_SET_STRING_VALUE: {
          // The text travels in the message's data Bundle; null text, or a value not listed below,
          // is ignored.
          String messageText = msg.getData().getString("message");
          if (messageText != null) {
            if (messageText.equals("playing")) {
              MainActivity.updateMediaButtons();
            } else if (messageText.equals("error")) {
              MainActivity.updateMediaButtons();
              MainActivity.updateMetaData();
            } else if (messageText.equals("loading")) {
              MainActivity.updateMediaButtons();
              MainActivity.updateMetaData();
            } else if (messageText.equals("pause")) {
              MainActivity.updateMediaButtons();
              MainActivity.updateMetaData();
            } else if (messageText.equals("update")) {
              MainActivity.updateMediaButtons();
            } else if (messageText.equals("updateMetadata")) {
              MainActivity.updateMetaData();
            } else if (messageText.equals("stop")) {
              // "stop" kills the whole app process, not just the UI.
              android.os.Process.killProcess(android.os.Process.myPid());
            }
          }
          break;
        }
        case MusicService.MSG_SET_INT_VALUE:
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Sends the value as arg1 with replyTo set; nothing is sent unless the service is both bound and
   * connected.
   */
  private void sendMessageToService(int intvaluetosend) {
    if (mIsBound) {
      if (mService != null) {
        try {
          Message msg = Message.obtain(null, MusicService.MSG_SET_INT_VALUE, intvaluetosend, 0);
          msg.replyTo = mMessenger;
          mService.send(msg);
        } catch (RemoteException e) {
        }
      }
    }
  }
}
