/*
 * Runs the app once under Robolectric with native graphics so the screen can be drawn into a real
 * bitmap. A BackendServer is started and its URL put into ServiceManager.serverUrl before
 * MainActivity is built, because each ServiceManager URL is read from that field when it is
 * requested. The main looper is then advanced until the station grid has rows, and the window's
 * decor view is drawn for the PNG. The server is stopped at the end, but only if nothing before it
 * threw.
 */
package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app as its host would: the stand-in backend, Picasso's content provider, then
 * MainActivity. Once the dashboard's grid has loaded it prints the stations shown and writes a
 * picture of the screen to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        ServiceManager.serverUrl = server.url();
        // Registers Picasso's provider, which Robolectric does not start by itself; Picasso's
        // default instance takes its context from it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.listStations);
        // The real sleep lets network answers arrive, and idleFor runs what they posted to the
        // main looper. After 100 rounds, about 5 s, it moves on and prints whatever rows exist,
        // possibly none.
        for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.name_txt)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor view has not been laid out and its width or
        // height is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
