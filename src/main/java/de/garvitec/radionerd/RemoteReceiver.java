package de.garvitec.radionerd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The media session's media button receiver: hands the button's KeyEvent to MusicService, whose
 * handleIntent reads EXTRA_KEY_EVENT.
 */
public class RemoteReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      Intent serviceIntent = new Intent(context, MusicService.class);
      serviceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
      KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
      context.startService(serviceIntent);
    }
  }
}
