/*
 * Runs the whole app under Robolectric, then replays typed commands taken from a system property,
 * printing each screen's text and saving a PNG after launch and after every command. settle() acts
 * for the device between steps: it waits, reports a fixed GPS position, hands each TextureView a
 * surface and a frame, and starts any service the app asked for. The texture map is shared across
 * settle() calls, so each view gets its surface once and only new frames after that.
 */
package pe.brimelix.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import stubs.server.LocalServer;

/**
 * The start: launches Argos under Robolectric as a user would, then types each phrase of
 * -Dargos.say (separated by '|') into Ajustes › Escribir comando. After each step it prints the
 * screen's text and writes a PNG screenshot to target/start/. The replacement web server runs
 * in-process. Where the app asks Android for a service, a permission, a GPS fix, a network or a
 * video surface, this does Android's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class ArgosStart {
    @Test public void start() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so no permission prompt stops the run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
        // The device is online, and every clip the app opens plays for a second, as MediaPlayer
        // would report it.
        Ui.online(true);
        // The second argument is the preparation delay, so with 0 each prepareAsync completes as
        // soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File out = new File("target/start");
        out.mkdirs();
        // setup() takes the activity through create, start and resume before the first settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        show(activity, out, 0, "inicio");
        // Phrases are split on '|', escaped because split takes a regex. Blank phrases are skipped
        // without using a step number, and an unset property leaves only the launch screen.
        // Example: "mapa| |ayuda" saves 00.png, 01.png and 02.png.
        String said = System.getProperty("argos.say", "");
        int step = 1;
        for (String phrase : said.split("\\|")) {
            if (phrase.trim().isEmpty()) continue;
            Ui.command(activity, phrase.trim());
            settle(activity);
            show(activity, out, step++, phrase.trim());
        }
    }

    /**
     * Keyed by identity, so a TextureView that the app recreates counts as new and gets its own
     * onSurfaceTextureAvailable; the map is never cleared during the run.
     */
    private static final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();

    /**
     * Lets background work finish, starts the services the app asked Android for and gives each
     * video view its surface and frames.
     */
    private static void settle(Activity activity) {
        // Measured in wall-clock time, so the loop runs for about 2.5 s whatever the app does.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            // Passes a condition that never holds, so this serves only as a timed wait.
            Ui.waitFor(() -> false, 100);
            // The GPS reports the car standing near Piura's Plaza de Armas.
            Ui.fix(-5.1990, -80.6300);
            for (View view : Ui.views(activity.getWindow().getDecorView())) {
                if (!(view instanceof TextureView)) continue;
                TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
                if (listener == null) continue;
                SurfaceTexture texture = surfaces.get(view);
                if (texture == null) {
                    // Sides of 0 are raised to 1, since a view that is not laid out yet still gets
                    // its surface.
                    surfaces.put((TextureView) view, texture = new SurfaceTexture(0));
                    listener.onSurfaceTextureAvailable(texture, Math.max(1, view.getWidth()),
                            Math.max(1, view.getHeight()));
                }
                // Every pass reports a new frame, so views that copy frames keep receiving them.
                listener.onSurfaceTextureUpdated(texture);
            }
            Intent started;
            // Drains every service start queued since the last pass.
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                startService(started);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            // Runs create and then one start command with flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException | RuntimeException error) {
            System.out.println("(servicio no iniciado: " + error + ")");
        }
    }

    private static void show(Activity activity, File out, int step, String phrase) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + step + ": " + phrase + " ===");
        System.out.println(Ui.text(root));
        Dialog dialog = Ui.dialog();
        if (dialog != null) {
            System.out.println("--- diálogo ---");
            System.out.println(Ui.text(dialog.getWindow().getDecorView()));
        }
        // At least 1x1, because a bitmap cannot be created with a zero side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Two-digit names keep screenshots in step order: step 3 writes 03.png.
        File png = new File(out, String.format("%02d.png", step));
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("(captura: " + png.getPath() + ")");
    }
}
