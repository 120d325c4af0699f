/*
 * Tests swipe-to-delete and sort-mode dragging in the station list against the database, and the
 * volume slider following the music volume. It also covers the settings screen's switches and
 * buffer dialogs, and the restart on a theme change. Touches are dispatched straight to
 * MediaListFragment.list_media in list coordinates, and settle() finishes ItemTouchHelper's
 * animations after each gesture.
 */
package de.garvitec.radionerd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tall screen, so the list and preference rows the tests look up are laid out at once.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsAndSortTest extends HostedTest {

    private static List<String> names(List<StreamItem> items) {
        List<String> n = new ArrayList<>();
        for (StreamItem s : items) n.add(s.getName());
        return n;
    }

    private static RecyclerView.ViewHolder row(int i) {
        Host.idle();
        // Null when the position has no laid-out view; idling first lets pending layout finish.
        return MediaListFragment.list_media.findViewHolderForAdapterPosition(i);
    }

    private static void touch(int action, float x, float y) {
        // Coordinates are relative to the list view, since the event is dispatched to it directly.
        MediaListFragment.list_media.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        Host.idle();
    }

    private static void drag(int from, int to) {
        // Row spacing, taken from the top edges of the first two rows.
        float step = row(1).itemView.getTop() - row(0).itemView.getTop();
        View handle = row(from).itemView.findViewById(R.id.media_img_drag);
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        MediaListFragment.list_media.getLocationInWindow(l);
        // Centre of the drag handle in the list's coordinates: the handle's window position minus
        // the list's, plus half the handle's size.
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + 1);
        // Overshoots the target by half a row: from 0 to 3 moves 3.5 rows and from 3 to 1 moves
        // −2.5 rows, with Math.signum giving the direction.
        y += (to - from + Math.signum(to - from) / 2) * step;
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Lets animations end and draws a frame, as a device does: ItemTouchHelper drops ended animations in onDraw. */
    private static void settle() {
        // idleFor advances the main looper's clock by a second so running animations can end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView l = MediaListFragment.list_media;
        l.draw(new Canvas(Bitmap.createBitmap(l.getWidth(), l.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void swipeDeletesAndSortModeDragReordersInDatabase() throws Exception {
        for (String n : new String[]{"anna", "bert", "carl", "dora", "emil"}) {
            Application.datasource.createStream(new StreamItem(n, "http://127.0.0.1:9/" + n, ""));
        }
        MainActivity activity = launchAccepted();
        RecyclerView list = MediaListFragment.list_media;
        await(() -> list.getChildCount() == 5);
        View first = list.getChildAt(0);
        // Outside sort mode the drag handle is gone, rlv_logo shows and img_logo is invisible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.rlv_logo).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.img_logo).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.media_img_drag).getVisibility());

        // The sort action turns on sort mode, which shows a drag handle on every row.
        assertTrue(MainActivity.toolbar.findViewById(R.id.action_streamlist_sort).performClick());
        Host.idle();
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, row(i).itemView.findViewById(R.id.media_img_drag).getVisibility());
        }

        // Swipes the last row, emil, across a full row width.
        View r = row(4).itemView;
        float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y);
        touch(MotionEvent.ACTION_MOVE, x + r.getWidth(), y);
        touch(MotionEvent.ACTION_UP, x + r.getWidth(), y);
        settle();
        // The swipe removed emil from the database, not only from the list.
        assertEquals(Arrays.asList("anna", "bert", "carl", "dora"), names(Application.datasource.getAllStreams()));
        // Marks position 1, bert, as current; each moves entry is from, to and the index expected
        // after that drag as it follows bert. For example, {0, 1, 0} drags anna below bert, so
        // bert and the index go to 0.
        Application.currentMediaListId = 1;
        int[][] moves = {{0, 1, 0}, {0, 3, 3}, {3, 1, 1}, {0, 2, 0}, {3, 0, 1}, {2, 3, 1}};
        String[][] orders = {
                {"bert", "anna", "carl", "dora"},
                {"anna", "carl", "dora", "bert"},
                {"anna", "bert", "carl", "dora"},
                {"bert", "carl", "anna", "dora"},
                {"dora", "bert", "carl", "anna"},
                {"dora", "bert", "anna", "carl"}};
        for (int m = 0; m < moves.length; m++) {
            drag(moves[m][0], moves[m][1]);
            assertEquals(Arrays.asList(orders[m]), names(Application.datasource.getAllStreams()));
            assertEquals("move " + m, moves[m][2], (int) Application.currentMediaListId);
        }
        // A second data source reads the rows afresh, showing that the order is stored in the
        // database and not only in the adapter.
        StreamsDataSource reread = new StreamsDataSource(activity);
        reread.open();
        assertEquals(Arrays.asList(orders[5]), names(reread.getAllStreams()));
        reread.close();
        for (int i = 0; i < 4; i++) {
            // The visible rows show the same final order.
            assertEquals(orders[5][i], ((TextView) row(i).itemView.findViewById(R.id.media_name)).getText().toString());
        }
    }

    @Test
    public void volumeSliderShowsSetsAndFollowsMusicVolume() throws Exception {
        Application.sharedPref.edit().putBoolean("pref_show_volume_slider", true).commit();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Max 12 and volume 4 are the slider's expected max and position.
        shadowOf(am).setStreamMaxVolume(12);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        SeekBar bar = launchAccepted().findViewById(R.id.seekBar_volume);
        assertEquals(View.VISIBLE, MainActivity.layout_media_panel_vol.getVisibility());
        assertEquals(12, bar.getMax());
        assertEquals(4, bar.getProgress());
        // The right arrow key moves the slider by its key increment, and the test expects that
        // step written to the music stream volume.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4 + bar.getKeyProgressIncrement(), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Notifying Settings.System.CONTENT_URI lets the slider's content observer read the new
        // volume 2.
        Application.mContext.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        Host.idle();
        assertEquals(2, bar.getProgress());
    }

    private static SettingsFragment settings(MainActivity a) {
        // Menu entry 1 puts the settings screen into R.id.fragment_main, which the cast relies on.
        MainActivity.menu.setSelection(1, true);
        Host.idle();
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static void click(SettingsFragment f, String key) {
        // Rows are found by title text among the laid-out children; a preference that is not shown
        // fails with its key.
        CharSequence title = f.findPreference(key).getTitle();
        RecyclerView l = f.getListView();
        Host.idle();
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.equals(t.getText())) {
                l.getChildAt(i).performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    private static int observers() {
        // Counts content observers on Settings.System.CONTENT_URI, where the volume slider's
        // observer is expected.
        return shadowOf(Application.mContext.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
    }

    private static String buffer(SettingsFragment f, String key, String text) {
        click(f, key);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText e = d.findViewById(R.id.edit_buffer);
        String shown = e.getText().toString();
        e.setText(text);
        // The positive button closes the dialog with positiveResult true, so the typed text is
        // parsed and saved.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return shown;
    }

    @Test
    public void settingsStoreSwitchesAndBufferSizesAndToggleVolumeSlider() throws Exception {
        SettingsFragment f = settings(launchAccepted());
        assertEquals(8, f.getListView().getAdapter().getItemCount());
        String[] keys = {"pref_wifilock", "pref_reconnect", "pref_resume_after_call", "pref_pause_on_headset"};
        boolean[] flipped = {false, true, true, false};
        for (int i = 0; i < keys.length; i++) {
            click(f, keys[i]);
            // The default argument is the opposite of the expected value, so the check passes only
            // if the click stored that value.
            assertEquals(keys[i], flipped[i], Application.sharedPref.getBoolean(keys[i], !flipped[i]));
        }
        click(f, "pref_show_volume_slider");
        assertEquals(View.VISIBLE, MainActivity.layout_media_panel_vol.getVisibility());
        // Showing the slider adds one observer, and hiding it removes that observer.
        assertEquals(1, observers());
        click(f, "pref_show_volume_slider");
        assertEquals(View.GONE, MainActivity.layout_media_panel_vol.getVisibility());
        assertEquals(0, observers());

        assertEquals("2500", buffer(f, "pref_buffer_for_playback", "3000"));
        // An empty entry fails to parse and is ignored, so the next dialog still shows 5000.
        assertEquals("5000", buffer(f, "pref_buffer_for_playback_after_rebuffer", ""));
        assertEquals("5000", buffer(f, "pref_buffer_for_playback_after_rebuffer", "7000"));
        assertEquals(3000, Application.sharedPref.getInt("pref_buffer_for_playback", 0));
        assertEquals(7000, Application.sharedPref.getInt("pref_buffer_for_playback_after_rebuffer", 0));
    }

    @Test
    public void darkThemeStartsDarkAndTogglingItRestartsTheApp() throws Exception {
        // open_count must come through the restart unchanged.
        Application.sharedPref.edit().putBoolean("pref_theme_dark", true).putInt("open_count", 2).commit();
        MainActivity a = launchAccepted();
        assertEquals(R.style.AppThemeDark, (int) shadowOf(a).callGetThemeResId());
        assertEquals(R.drawable.shadow_dark, shadowOf(MainActivity.view_shadow.getBackground()).getCreatedFromResId());
        SettingsFragment f = settings(a);
        SecurityManager old = System.getSecurityManager();
        // Every permission is allowed except exit, which throws, so the restart's System.exit(0)
        // surfaces as a SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkPermission(Permission p, Object c) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(f, "pref_theme_dark");
            // Reached only if the restart did not call System.exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that later tests run without this manager.
            System.setSecurityManager(old);
        }
        // Since exit threw, this start came before it: MainActivity launched as a new, cleared
        // task.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertEquals(2, Application.sharedPref.getInt("open_count", -1));
        // The click stored the toggled theme setting as false.
        assertFalse(Application.sharedPref.getBoolean("pref_theme_dark", true));
    }
}
