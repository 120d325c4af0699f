/*
 * Preference screen that loads R.xml.preferences and listens for setting changes while resumed.
 * Two keys get a reaction: one changes MainActivity's static state and the other restarts the app.
 * BufferPreference entries go to BufferPreferenceDialog, which stores the typed number only when
 * it parses and the preference's change listener accepts it.
 */
package de.garvitec.radionerd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;

/**
 * The settings screen. A change of the volume slider setting shows or hides the slider at once;
 * a change of the theme restarts the app, since the theme is set when an activity is created.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes written while the screen is not
        // resumed get no reaction here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Comparing with the constant first keeps a null key from throwing.
        if ("pref_show_volume_slider".equals(key)) {
            if (sharedPreferences.getBoolean(key, false)) {
                // Uses MainActivity's static view, so a MainActivity must have set it before this
                // setting can change.
                MainActivity.layout_media_panel_vol.setVisibility(View.VISIBLE);
                MainActivity.registerVolumeOberver();
            } else {
                MainActivity.layout_media_panel_vol.setVisibility(View.GONE);
                MainActivity.unregisterVolumeOberver();
            }
        } else if ("pref_theme_dark".equals(key)) {
            Application.restart();
        }
    }

    /**
     * The preference library shows a DialogPreference only through a dialog fragment supplied
     * here.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof BufferPreference) {
            BufferPreferenceDialog dialog = BufferPreferenceDialog.newInstance(preference.getKey());
            // The dialog's getPreference() finds the preference by its key through this target
            // fragment.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "BufferPreferenceDialog");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Edits a BufferPreference's number in the pref_dialog_buffer layout; OK saves it.
     */
    public static class BufferPreferenceDialog extends PreferenceDialogFragmentCompat {

        private EditText editBuffer;

        static BufferPreferenceDialog newInstance(String key) {
            BufferPreferenceDialog dialog = new BufferPreferenceDialog();
            Bundle args = new Bundle();
            // ARG_KEY is the argument under which PreferenceDialogFragmentCompat expects the
            // preference key.
            args.putString(ARG_KEY, key);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            editBuffer = (EditText) view.findViewById(R.id.edit_buffer);
            // The field shows the preference's current number each time the dialog view is bound.
            editBuffer.setText(String.valueOf(((BufferPreference) getPreference()).getBufferValue()));
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                try {
                    // An empty field, non-digit text or a number beyond int range throws
                    // NumberFormatException, which is swallowed, so the stored value stays as it
                    // was.
                    int value = Integer.parseInt(editBuffer.getText().toString());
                    BufferPreference preference = (BufferPreference) getPreference();
                    // callChangeListener returns true when no change listener is set; a listener
                    // returning false keeps the old value.
                    if (preference.callChangeListener(value)) {
                        preference.setBufferValue(value);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}
