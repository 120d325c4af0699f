/*
 * Reads the dark theme setting from the default shared preferences through Application's static
 * context.
 */
package de.garvitec.radionerd.tools;

import android.support.v7.preference.PreferenceManager;

import de.garvitec.radionerd.Application;

public class Utility {

  /**
   * The "pref_theme_dark" setting, off by default.
   */
  public static boolean getUseDarkTheme() {
    return PreferenceManager.getDefaultSharedPreferences(Application.getContext())
        .getBoolean("pref_theme_dark", false);
  }
}
