/*
 * Boots the app once through Host and prints the toolbar title, the station rows and the media
 * panel texts read from MainActivity's views. It then draws the decor view into a bitmap and
 * writes it out as a PNG.
 */
package de.garvitec.radionerd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, as Android starts it (the manifest's
 * Application, MusicService created and bound, then MainActivity), prints what the main screen
 * shows and saves a screenshot to target/screenshot.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started-service intents queue up in Robolectric, so they are handed to the bound
        // MusicService before MainActivity is built.
        Host.deliverStartedServices();
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== RadioNerd main screen ==");
        System.out.println("Toolbar: " + MainActivity.toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.list_media);
        // When the empty-list layout is visible, its string is printed in place of station rows.
        if (activity.findViewById(R.id.layout_empty_media_list).getVisibility() == View.VISIBLE) {
            System.out.println("Stations: " + activity.getString(R.string.media_list_empty));
        }
        // Only the child views the RecyclerView has laid out are listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Station: " + ((TextView) list.getChildAt(i).findViewById(R.id.media_name)).getText());
        }
        System.out.println("Media panel: " + ((TextView) activity.findViewById(R.id.media_title)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.media_metadata)).getText());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory is relative to the working directory and must exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
