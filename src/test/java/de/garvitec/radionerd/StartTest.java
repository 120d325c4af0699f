/*
 * Robolectric tests of MainActivity's startup and navigation: the launch itself, the
 * privacy-policy round trip, shared-URL intake, drawer items, back-button handling, and prompts
 * chosen by stored counters and versions. Static helpers read default shared preferences and
 * string resources, find the fragment in R.id.fragment_main after idling, and pull WebViews or
 * text out of the latest dialog. Tests write preferences or seed the stream database before
 * launching, because the activity reads them during setup. Static fields on Application,
 * MainActivity and MusicService carry state such as the drawer, toolbar, service and playing flag
 * between the activity and the assertions.
 */
package de.garvitec.radionerd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class StartTest extends HostedTest {

    /**
     * Tests write counters such as open_count and version into these default preferences before
     * launching, so the activity sees them at startup.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Idles first so that pending fragment transactions are committed; otherwise a drawer
     * selection or back press could still show the previous fragment.
     */
    static Fragment main(MainActivity a) {
        Host.idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /**
     * Returns null when no dialog has been shown yet; otherwise the view with this id is cast to
     * TextView, so a missing view throws.
     */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, otherwise recurses into each
     * child of a ViewGroup in order and returns the first hit; a non-WebView leaf yields null.
     */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Advances the main looper in 20 steps of 50 ms, one second in all, drawing the decor view
     * after each step so that drawer animations run to completion before state is checked.
     */
    static void frames(Activity a) {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            a.getWindow().getDecorView().draw(new Canvas());
        }
    }

    static void addStations(String... names) {
        for (String n : names) Application.datasource.createStream(new StreamItem(n, "http://127.0.0.1:1/" + n, ""));
    }

    @Test
    public void startShowsStationListAndRegistersWithService() {
        // The service start is checked before the activity is launched, so the request must
        // already be queued at this point.
        assertEquals(MusicService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        MainActivity a = launchAccepted();
        assertEquals(str(R.string.app_name), MainActivity.toolbar.getTitle());
        assertEquals(6, MainActivity.menu.getDrawerItems().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_media_panel).getVisibility());
        assertTrue(main(a) instanceof MediaListFragment);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(Application.mService);
        // The application's messenger must appear in the service's client list, which shows that
        // registration finished during launch.
        assertTrue(Host.musicService().mClients.contains(Application.mMessenger));
    }

    /**
     * Drives one PrivacyPolicy round trip: it checks the launched intent and its needsUpdate
     * extra, builds the policy activity from that same intent, clicks accept or decline, and hands
     * the result code back to MainActivity. The default passed to getBooleanExtra is the opposite
     * of the expected value, so a missing extra fails instead of passing by default.
     */
    private void policyRequest(MainActivity a, boolean updated, boolean accept) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PrivacyPolicy.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(updated, r.intent.getBooleanExtra("needsUpdate", !updated));
        PrivacyPolicy p = Robolectric.buildActivity(PrivacyPolicy.class, r.intent).setup().get();
        assertEquals(updated, p.findViewById(R.id.privacy_policy_txt_updated).getVisibility() == View.VISIBLE);
        p.findViewById(accept ? R.id.privacy_policy_btn_accept : R.id.privacy_policy_btn_decline).performClick();
        assertTrue(p.isFinishing());
        assertEquals(accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(r.intent, shadowOf(p).getResultCode(), null);
    }

    @Test
    public void privacyPolicyDeclineClosesAcceptStoresVersionAndAllowsPlay() {
        // Without acceptance, Play(0) shows no toast, and declining the policy finishes the main
        // activity.
        MainActivity a = launch();
        Host.musicService().Play(0);
        assertNull(ShadowToast.getTextOfLatestToast());
        policyRequest(a, false, false);
        assertTrue(a.isFinishing());
        assertFalse(Application.isPrivacypolicyAccepted);

        // With privacypolicy stored as 1 and setpolicyversion set to 1, the policy is requested
        // with needsUpdate true, and accepting it stores 2.
        prefs().edit().putInt("privacypolicy", 1).commit();
        Application.setpolicyversion = 1;
        a = launch();
        policyRequest(a, true, true);
        assertFalse(a.isFinishing());
        assertEquals(2, prefs().getInt("privacypolicy", 0));
        assertTrue(Application.isPrivacypolicyAccepted);
        // After acceptance, Play(0) on an empty list now reports the empty-list toast.
        Host.musicService().Play(0);
        assertEquals(str(R.string.media_list_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedUrlOpensPrefilledAddSheet() {
        // This test builds the activity itself to pass an ACTION_SEND intent, so policy acceptance
        // and service delivery are done by hand first.
        Application.privacypolicyAccepted();
        Host.deliverStartedServices();
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/s.m3u");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        MediaAddFragment add = addSheet(c.get());
        assertNotNull(add);
        assertEquals("http://127.0.0.1/s.m3u",
                ((TextView) add.getDialog().findViewById(R.id.media_add_txt_url)).getText().toString());
        add.dismiss();
        // After a full stop and restart cycle the add sheet must not reappear, so the shared text
        // may be handled only once.
        c.pause().stop().restart().start().resume();
        assertNull(addSheet(c.get()));
    }

    /**
     * Keeps the last MediaAddFragment among the main fragment's children, or null if there is
     * none.
     */
    private static MediaAddFragment addSheet(MainActivity a) {
        MediaAddFragment add = null;
        for (Fragment f : main(a).getChildFragmentManager().getFragments())
            if (f instanceof MediaAddFragment) add = (MediaAddFragment) f;
        return add;
    }

    @Test
    public void drawerItemsOpenScreensDialogsAndShare() {
        MainActivity a = launchAccepted();
        // Drawer identifiers drive the selections: 1 opens settings, 0 the list, 3 a share
        // chooser, and 2 and 4 dialogs loading HTML assets.
        MainActivity.menu.setSelection(1, true);
        assertTrue(main(a) instanceof SettingsFragment);
        MainActivity.menu.setSelection(0, true);
        assertTrue(main(a) instanceof MediaListFragment);

        MainActivity.menu.setSelection(3, true);
        Intent c = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Each pair holds a drawer id as a string and the asset base name that the dialog's
        // WebView must load.
        String[][] dialogs = {{"2", "licenses"}, {"4", "privacy_policy"}};
        for (String[] d : dialogs) {
            MainActivity.menu.setSelection(Long.parseLong(d[0]), true);
            Host.idle();
            WebView w = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals("file:///android_asset/" + d[1] + ".html", shadowOf(w).getLastLoadedUrl());
        }
    }

    @Test
    public void backClosesDrawerLeavesSortModePopsStackAndExitsOnSecondBackWhilePlaying() throws Exception {
        MainActivity a = launchAccepted();
        MainActivity.menu.openDrawer();
        frames(a);
        assertTrue(MainActivity.menu.isDrawerOpen());
        a.onBackPressed();
        frames(a);
        assertFalse(MainActivity.menu.isDrawerOpen());

        // Once the list holds stations, the sort menu item must be visible; entering sort mode is
        // then undone by one back press.
        addStations("A", "B");
        ((MediaListFragment) main(a)).refreshList();
        assertTrue(MediaListFragment.menuSort.isVisible());
        shadowOf(a).clickMenuItem(R.id.action_streamlist_sort);
        assertTrue(MediaListFragment.sortModeOn);
        a.onBackPressed();
        assertFalse(MediaListFragment.sortModeOn);

        MainActivity.menu.setSelection(1, true);
        assertTrue(main(a) instanceof SettingsFragment);
        a.onBackPressed();
        assertTrue(main(a) instanceof MediaListFragment);
        assertFalse(a.isFinishing());

        // While the player is flagged as playing, the first back press on the list only shows the
        // press-again toast and the second one finishes; with playback off, one press finishes.
        MusicService.isPlayerPlaying = true;
        a.onBackPressed();
        assertEquals(str(R.string.tip_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        MusicService.isPlayerPlaying = false;
        a = launchAccepted();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void ratingDialogAtFifthOpen() {
        // A stored open_count of 4 makes this launch the fifth open, which must show the rate
        // dialog.
        prefs().edit().putInt("open_count", 4).commit();
        launchAccepted();
        assertEquals(str(R.string.dialog_title_rate), dialogText(R.id.alertTitle));
    }

    @Test
    public void recommendSnackbarOnFirstPlayAfterTenthOpen() throws Exception {
        // A stored open_count of 9 makes this the tenth open; the first tap on the only row plays
        // it, shows the recommend snackbar and stores notice_recommend as false.
        prefs().edit().putInt("open_count", 9).commit();
        addStations("A");
        MainActivity a = launchAccepted();
        RecyclerView list = a.findViewById(R.id.list_media);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        await(() -> a.findViewById(R.id.snackbar_text) != null);
        assertEquals(str(R.string.snackbar_recommend), ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(prefs().getBoolean("notice_recommend", true));
        // Waits for loading to end so that the playback started by the tap settles before the test
        // ends.
        await(() -> !MusicService.isPlayerLoading);
    }

    @Test
    public void updateMessageByStoredVersion() {
        launchAccepted();
        assertNull(ShadowDialog.getLatestDialog());
        // Each case pairs a stored version with the update message that launching must show; after
        // every launch the stored version reads 1758.
        int[][] cases = {{1577, R.string.dialog_update_buffersize_message},
                {1578, R.string.dialog_update_theme_message}, {1612, R.string.dialog_update_1000downloads_message}};
        for (int[] c : cases) {
            prefs().edit().putInt("version", c[0]).commit();
            launch();
            assertEquals(str(c[1]), dialogText(android.R.id.message));
            assertEquals(1758, prefs().getInt("version", 0));
        }
    }
}
