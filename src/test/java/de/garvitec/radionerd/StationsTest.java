/*
 * Robolectric tests of station management in MainActivity: listing, adding through the add sheet,
 * checking and parsing stream or playlist URLs, editing, deleting, and exporting and importing the
 * station file. A com.sun HttpServer on an ephemeral loopback port answers from the files map, so
 * each test picks the content type and body for a path before it triggers a request. Helpers
 * render the database as "name|url|imageUrl" strings, find list rows and the latest dialog, and
 * idle the main looper after clicks. Tests seed the database before launchAccepted and poll with
 * await where results arrive asynchronously.
 */
package de.garvitec.radionerd;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationsTest extends HostedTest {
    private HttpServer server;
    /**
     * Maps a request path to {content type, body}; a path that is not in the map is answered with
     * 404.
     */
    private final Map<String, String[]> files = new HashMap<>();
    /**
     * Activity under test; each test sets it before any row helper is used.
     */
    private MainActivity a;
    /**
     * Sheet dialog that fill() types into; open() sets it, and some tests assign it directly.
     */
    private Dialog sheet;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 selects the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String[] f = files.get(ex.getRequestURI().getPath());
            byte[] b = f == null ? new byte[0] : f[1].getBytes();
            if (f != null) ex.getResponseHeaders().set("Content-Type", f[0]);
            // For an empty body, whether a 404 or an empty file, length -1 tells HttpServer that
            // no body follows; otherwise the exact byte count is sent.
            ex.sendResponseHeaders(f == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Every test starts with "/s" serving a small audio/mpeg body, which these tests use as a
        // stream URL that passes the add check.
        files.put("/s", new String[]{"audio/mpeg", "x"});
    }

    @After
    public void stop() {
        // Stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void seed(String... nui) {
        for (int i = 0; i < nui.length; i += 3) {
            Application.datasource.createStream(new StreamItem(nui[i], nui[i + 1], nui[i + 2]));
        }
    }

    private static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static List<String> db() {
        List<String> out = new ArrayList<>();
        for (StreamItem i : Application.datasource.getAllStreams()) {
            out.add(i.getName() + "|" + i.getUrl() + "|" + i.getImageUrl());
        }
        return out;
    }

    /**
     * Returns the laid-out child at position i, or null when fewer rows are attached.
     */
    private View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.list_media)).getChildAt(i);
    }

    /**
     * Idles first so that pending adapter updates are laid out; returns null if the row does not
     * exist.
     */
    private String rowName(int i) {
        Host.idle();
        View r = row(i);
        return r == null ? null : ((TextView) r.findViewById(R.id.media_name)).getText().toString();
    }

    /**
     * Only a showing AlertDialog counts; a sheet or a dismissed dialog gives null, which
     * playlist() uses to tell whether the selection dialog appeared.
     */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the click so that work posted by the button's handler runs before the next
     * assertion.
     */
    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        Host.idle();
    }

    /**
     * Fills both fields of the current sheet and presses add, so sheet must already point at an
     * open add sheet.
     */
    private void fill(String name, String url) {
        ((EditText) sheet.findViewById(R.id.media_add_txt_name)).setText(name);
        ((EditText) sheet.findViewById(R.id.media_add_txt_url)).setText(url);
        sheet.findViewById(R.id.media_add_btn_add).performClick();
        Host.idle();
    }

    private void open(View v) {
        v.performClick();
        Host.idle();
        sheet = ShadowDialog.getLatestDialog();
    }

    /**
     * Resets toasts first, so the later latest-toast checks and showedToast see only toasts from
     * this add.
     */
    private void add(String name, String url) {
        ShadowToast.reset();
        open(a.findViewById(R.id.fab_station_add));
        fill(name, url);
    }

    /** Adds a URL serving the given playlist; presses Import if the selection dialog opens. */
    private List<String> playlist(String type, String body) throws Exception {
        // The database is cleared first so that the returned list holds only what this playlist
        // produced; the wait ends at the first of a selection dialog, stored stations or the
        // no-stations toast.
        Application.datasource.deleteAllStreams();
        files.put("/p", new String[]{type, body});
        add("N", url("/p"));
        await(() -> alert() != null || !db().isEmpty() || ShadowToast.showedToast(s(R.string.error_no_stations_found)));
        if (alert() != null) {
            assertEquals(s(R.string.dialog_title_import_select_stations),
                    ((TextView) alert().findViewById(R.id.alertTitle)).getText().toString());
            press(alert(), BUTTON_POSITIVE);
        }
        return db();
    }

    @Test
    public void listShowsNameWithImageOrLetter() {
        // The first station has an image URL and the second has none: the image row hides the
        // letter layout, while the other shows it and hides its image view.
        seed("A", "http://a", url("/i"), "B", "http://b", "");
        a = launchAccepted();
        assertEquals("A", rowName(0));
        assertEquals("B", rowName(1));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.rlv_logo).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.rlv_logo).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.img_logo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_empty_media_list).getVisibility());
    }

    @Test
    public void addRefusesEmptyNameOrUrl() {
        a = launchAccepted();
        // An empty name is rejected first and the sheet stays open, so fill() can retry on it with
        // an empty URL.
        add("", "http://x");
        assertEquals(s(R.string.error_invalid_name), ShadowToast.getTextOfLatestToast());
        fill("X", "");
        assertEquals(s(R.string.error_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(db().isEmpty());
    }

    @Test
    public void addSavesStreamAndShowsIt() throws Exception {
        a = launchAccepted();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty_media_list).getVisibility());
        add("Jazz", url("/s"));
        await(() -> "Jazz".equals(rowName(0)));
        assertEquals(List.of("Jazz|" + url("/s") + "|"), db());
        assertEquals(View.GONE, a.findViewById(R.id.layout_empty_media_list).getVisibility());

        // A MediaAddFragment shown with no arguments: tapping the name-edit icon opens a dialog
        // that is cancelled, and adding still stores Blues as the second entry.
        MediaAddFragment plain = new MediaAddFragment();
        plain.show(StartTest.main(a).getChildFragmentManager(), null);
        Host.idle();
        sheet = plain.getDialog();
        sheet.findViewById(R.id.media_add_img_name_edit).performClick();
        Host.idle();
        press(alert(), BUTTON_NEGATIVE);
        fill("Blues", url("/s"));
        await(() -> db().size() == 2);
        assertEquals("Blues|" + url("/s") + "|", db().get(1));
    }

    @Test
    public void playlistsAreParsed() throws Exception {
        a = launchAccepted();
        assertEquals(List.of("A|http://a|" + url("/i"), "B|http://b|"),
                playlist("text/plain", "####Stations####\nA,http://a," + url("/i") + "\nB,http://b\n"));
        assertEquals(List.of("P1|http://p1|", "N|http://p2|"), playlist("audio/x-scpls",
                "[playlist]\nNumberOfEntries=2\nFile1=http://p1\nTitle1=P1\nFile2=http://p2\n"));
        assertEquals(List.of("Q|http://q/s?a=1&b=2|"), playlist("audio/x-scpls",
                "[playlist]\nFile1=http://q/s?a=1&b=2\nTitle1=Q\nNumberOfEntries=1\nVersion=2\n"));
        assertEquals(List.of("M1|http://m1|", "M2|http://m2|"), playlist("audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1:M1\nhttp://m1\n#EXTINF:-1,M2\nhttp://m2\n"));
        assertEquals(List.of("E1|http://e1|"), playlist("audio/x-mpegurl", "#EXTM3U8\n#EXTINF:-1:E1\nhttp://e1"));
        assertEquals(List.of("N|http://u1|"), playlist("text/plain", "http://u1"));
        assertEquals(List.of(), playlist("text/html", "<html>"));
    }

    @Test
    public void failedCheckAsksOrToasts() throws Exception {
        a = launchAccepted();
        add("Gone", url("/missing"));
        await(() -> alert() != null);
        assertEquals(s(R.string.dialog_message_invalid_station), message(alert()));
        press(alert(), BUTTON_POSITIVE);
        assertEquals(List.of("Gone|" + url("/missing") + "|"), db());

        int port;
        // Binding port 0 and then closing the socket leaves a local port with no listener, so the
        // add fails with the connection-error toast.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        add("Closed", "http://127.0.0.1:" + port + "/");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(s(R.string.error_connection), ShadowToast.getTextOfLatestToast());

        // With no active network, the next add only toasts the connection error; the database
        // keeps the one station confirmed in the first case.
        shadowOf(Application.cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        // Reuses the sheet that is still open from the previous failed add.
        fill("Off", url("/s"));
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(s(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().size());
    }

    @Test
    public void editChangesStationAndDeletesIt() throws Exception {
        seed("A", url("/s"), "", "B", url("/missing"), "");
        a = launchAccepted();
        // A long press opens the sheet in edit mode with the button reading action_update; here
        // the name-edit dialog's input sets the image URL, as the stored result shows.
        row(0).performLongClick();
        Host.idle();
        sheet = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.action_update), ((TextView) sheet.findViewById(R.id.media_add_btn_add)).getText().toString());
        sheet.findViewById(R.id.media_add_img_name_edit).performClick();
        Host.idle();
        ((EditText) alert().findViewById(R.id.input)).setText(url("/i"));
        press(alert(), BUTTON_POSITIVE);
        fill("A2", url("/s"));
        assertEquals(List.of("A2|" + url("/s") + "|" + url("/i"), "B|" + url("/missing") + "|"), db());

        row(1).performClick(); // B becomes current; deleting it makes the first station current
        open(row(1).findViewById(R.id.media_options));
        sheet.findViewById(R.id.media_add_btn_delete).performClick();
        Host.idle();
        press(alert(), BUTTON_POSITIVE);
        assertEquals(List.of("A2|" + url("/s") + "|" + url("/i")), db());
        await(() -> row(1) == null && "A2".equals(rowName(0)));
        // After the deletion, play/pause must make A2 the current item.
        a.findViewById(R.id.btn_media_playpause).performClick();
        await(() -> Application.currentStreamItem.getName().equals("A2"));

        // With the database cleared while the row is still shown, a long press toasts
        // error_unknown, and submitting the sheet still closes it.
        Application.datasource.deleteAllStreams();
        ShadowToast.reset();
        row(0).performLongClick();
        Host.idle();
        assertTrue(ShadowToast.showedToast(s(R.string.error_unknown)));
        sheet = ShadowDialog.getLatestDialog();
        fill("X", url("/s"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void deleteAllAsksFirst() throws Exception {
        // Negative keeps both stations and positive deletes them; export on an empty list then
        // toasts an error even with permissions granted.
        seed("A", "http://a", "", "B", "http://b", "");
        a = launchAccepted();
        shadowOf(a).clickMenuItem(R.id.action_streamlist_delete);
        press(alert(), BUTTON_NEGATIVE);
        assertEquals(2, db().size());
        shadowOf(a).clickMenuItem(R.id.action_streamlist_delete);
        press(alert(), BUTTON_POSITIVE);
        assertTrue(db().isEmpty());
        await(() -> row(0) == null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty_media_list).getVisibility());
        grant();
        shadowOf(a).clickMenuItem(R.id.action_streamlist_export);
        assertEquals(s(R.string.error_no_stations_for_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAsksPermissionAndOverwriteThenImportReadsIt() throws Exception {
        seed("A", "http://a", "", "B", "http://b", url("/i"));
        a = launchAccepted();
        // Export target: stations.txt in the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "stations.txt");
        // as after the user denied it once
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, export toasts the missing permission and requests
        // WRITE_EXTERNAL_STORAGE; granting it in the callback performs the export.
        shadowOf(a).clickMenuItem(R.id.action_streamlist_export);
        assertEquals(s(R.string.error_no_permission), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(req.requestedPermissions));
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(s(R.string.stations_exported_to, file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        // Export format: a header line, then name,url,imageUrl for each station; an empty image
        // URL leaves a trailing comma.
        String text = "####Stations####\nA,http://a,\nB,http://b," + url("/i") + "\n";
        assertEquals(text, new String(Files.readAllBytes(file.toPath())));

        // An existing file with other content makes export ask before overwriting; positive
        // rewrites it with the same text.
        Files.write(file.toPath(), "old".getBytes());
        grant();
        shadowOf(a).clickMenuItem(R.id.action_streamlist_export);
        press(alert(), BUTTON_POSITIVE);
        assertEquals(text, new String(Files.readAllBytes(file.toPath())));

        // Importing that file into the emptied database and confirming the selection restores both
        // stations in order.
        Application.datasource.deleteAllStreams();
        shadowOf(a).clickMenuItem(R.id.action_streamlist_import);
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.media_import_btn_import).performClick();
        Host.idle();
        press(alert(), BUTTON_POSITIVE);
        assertEquals(List.of("A|http://a|", "B|http://b|" + url("/i")), db());
    }

    @Test
    public void importFromUrlOrMissingFile() throws Exception {
        a = launchAccepted();
        grant();
        shadowOf(a).clickMenuItem(R.id.action_streamlist_import);
        Host.idle();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.media_import_btn_import).performClick();
        // Without a stations file, file import shows the literal "Error opening file" toast;
        // switching the radio to URL then imports /s under the name Import.
        assertEquals("Error opening file", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.media_import_radio_url).performClick();
        ((EditText) sheet.findViewById(R.id.media_import_txt_url)).setText(url("/s"));
        sheet.findViewById(R.id.media_import_btn_import).performClick();
        await(() -> !db().isEmpty());
        assertEquals(List.of("Import|" + url("/s") + "|"), db());
    }

    /**
     * Grants both read and write storage up front, so export and import skip the permission
     * request.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
