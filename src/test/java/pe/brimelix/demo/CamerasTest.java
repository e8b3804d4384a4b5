/*
 * Drives the camera pages of MainActivity under Robolectric and checks which clip plays and what
 * text is shown. MediaPlayer is the Robolectric shadow: clips() registers the sources that may
 * open, the create listener records every player in creation order, and playing() reports the
 * newest started one. surfaces() gives each new TextureView a surface and every one a frame, and
 * it must run after a page change before asking what plays. A last test covers the travel
 * dashboard's media session controls and its saved card.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.LocalServer;

/** Parking cameras, the 360° view and the travel dashboard, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    /**
     * Filled by the create listener in the order players are made; playing() reads it backwards.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Identity keys, so each view instance is given exactly one surface.
     */
    private final Map<View, SurfaceTexture> textures = new IdentityHashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        LocalServer.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After public void stop() {
        // Torn down only when a test launched the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static Uri clip(int raw) {
        // clips() registers sources built from this same URI form, with the numeric raw id as the
        // path.
        return Uri.parse("android.resource://pe.brimelix.demo/" + raw);
    }

    /** The clips the radio holds, as Android's media framework would find them. */
    private static void clips(int... raws) {
        Context context = RuntimeEnvironment.getApplication();
        for (int raw : raws) {
            // Each registered clip reports 1000 ms with no preparation delay; the clips left out
            // are the ones a test expects to fail.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip(raw)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** Gives each new texture view on screen its surface, then every one a new frame, as Android would. */
    private void surfaces() {
        for (View view : Ui.views(root())) {
            if (!(view instanceof TextureView)) continue;
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            SurfaceTexture texture = textures.get(view);
            if (texture == null) {
                texture = new SurfaceTexture(0);
                textures.put(view, texture);
                // Reported at 320x180, the atlas size.
                listener.onSurfaceTextureAvailable(texture, 320, 180);
            }
            // Lets the prepared callback and other posted work run first, since a view that is not
            // prepared yet ignores the frame.
            Ui.idle();
            listener.onSurfaceTextureUpdated(texture);
        }
        Ui.idle();
    }

    /** The clip now playing. */
    private Uri playing() {
        for (int i = players.size() - 1; i >= 0; i--) {
            ShadowMediaPlayer player = players.get(i);
            // Newest first, so a player that replaced an older one wins even if both are still
            // STARTED.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) return player.getSourceUri();
        }
        return null;
    }

    private static void pick(String title) {
        // Uses the last popup shown, and fails the test if no item has exactly this title.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title)) {
                // Calls the click listener directly, as choosing the item would.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                Ui.idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private <T extends View> T find(Class<T> type) {
        for (View view : Ui.views(root())) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /**
     * Matched by simple class name only.
     */
    private static boolean guides(View root) {
        for (View view : Ui.views(root)) {
            if (view.getClass().getSimpleName().equals("ParkingGuides")) return true;
        }
        return false;
    }

    private static String frameText(SurroundFrame frame) {
        // Builds the caption the screen is expected to show for a frame.
        return "Principal " + frame.primary.label + ". " + frame.foreAft.label + " y " + frame.lateral.label + ".";
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void camerasTabPlaysViewsReverseAndOrbit() {
        clips(R.raw.camera_front, R.raw.camera_left, R.raw.camera_right, R.raw.camera_rear,
                R.raw.camera_surround, R.raw.camera_reverse_split, R.raw.camera_reverse_portrait,
                R.raw.camera_orbit_atlas);
        launch();
        Ui.tap(root(), "Cámaras");
        surfaces();
        // The tab opens on the reverse view.
        assertEquals(clip(R.raw.camera_reverse_portrait), playing());
        assertTrue(guides(root()) && Ui.text(root()).contains("Sensores traseros · muestra"));
        assertTrue(Ui.text(root()), !Ui.text(root()).contains("Cargando vista…"));

        String[][] views = {{"Izquierda", "Cámara Izquierda"}, {"Derecha", "Cámara Derecha"},
                {"Cenital", "Vista cenital"}};
        int[] raws = {R.raw.camera_left, R.raw.camera_right, R.raw.camera_surround};
        for (int i = 0; i < views.length; i++) {
            Ui.tap(root(), "Vistas");
            pick(views[i][0]);
            surfaces();
            // The view name is the assertion message, so a failure says which view played the
            // wrong clip.
            assertEquals(views[i][0], clip(raws[i]), playing());
            assertTrue(Ui.text(root()).contains(views[i][1]) && !guides(root()));
        }

        Ui.tap(root(), "Retroceso");
        surfaces();
        assertEquals(clip(R.raw.camera_reverse_portrait), playing());
        assertTrue(guides(root()));

        Ui.tap(root(), "Vista 360°");
        // Looked up before surfaces(), since the view must exist as soon as the tab is tapped.
        VehicleOrbitView orbit = find(VehicleOrbitView.class);
        assertNotNull(Ui.text(root()), orbit);
        surfaces();
        assertEquals(clip(R.raw.camera_orbit_atlas), playing());
        assertTrue(!Ui.text(root()).contains("Cargando las dos cámaras…"));
        SurroundFrame front = SurroundFrame.at(0f, null);
        assertTrue(Ui.text(root()).contains(frameText(front)));

        // A swipe to the left across two thirds of the view turns it by 120°.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int width = orbit.getWidth();
        assertTrue(width > 0);
        // Twice the slop, so the first move surely crosses it.
        float slop = ViewConfiguration.get(activity).getScaledTouchSlop() * 2f;
        float x = width * 0.9f, y = orbit.getHeight() / 2f;
        touch(orbit, MotionEvent.ACTION_DOWN, x, y);
        // Crossing the slop starts the drag here with dx reset to 0, so this move requests the
        // starting angle, 0°.
        touch(orbit, MotionEvent.ACTION_MOVE, x - slop, y);
        // dx = -width/3, so the request is 0 + (width/3) * 180 / width = 60°.
        touch(orbit, MotionEvent.ACTION_MOVE, x - slop - width / 3f, y);
        // Two thirds of the width gives 120°.
        touch(orbit, MotionEvent.ACTION_MOVE, x - slop - width * 2 / 3f, y);
        touch(orbit, MotionEvent.ACTION_UP, x - slop - width * 2 / 3f, y);
        // Built from the same requests the drag sent, 60° and then 120°.
        SurroundFrame turned = SurroundFrame.at(120f, SurroundFrame.at(60f, front));
        assertEquals(120f, turned.degrees, 0.01f);
        assertTrue(Ui.text(root()), Ui.text(root()).contains(frameText(turned)));
    }

    @Test public void failedClipsShowTheFallbacks() {
        // The atlas and the front clip are left unregistered, so both fail to open.
        clips(R.raw.camera_surround, R.raw.camera_reverse_portrait);
        launch();
        Ui.tap(root(), "Cámaras");
        Ui.tap(root(), "Vista 360°");
        surfaces();
        // With the atlas missing, no orbit view stays on screen and the top-down clip plays
        // instead.
        assertTrue(find(VehicleOrbitView.class) == null);
        assertTrue(Ui.text(root()).contains("Cenital · vista doble no disponible"));
        assertEquals(clip(R.raw.camera_surround), playing());

        Ui.tap(root(), "Vistas");
        pick("Delantera");
        surfaces();
        assertTrue(Ui.text(root()).contains("No pude reproducir esta vista. Elige otra cámara."));
    }

    @Test public void camerasByCommand() {
        clips(R.raw.camera_reverse_portrait, R.raw.camera_orbit_atlas);
        launch();
        Ui.command(activity, "cámara trasera");
        surfaces();
        assertEquals(clip(R.raw.camera_reverse_portrait), playing());
        assertTrue(Ui.text(root()).contains("Vista de retroceso.") && guides(root()));
        Ui.command(activity, "vista 360");
        // No surfaces are given here, so only the view and the heading text are checked.
        assertNotNull(find(VehicleOrbitView.class));
        assertTrue(Ui.text(root()).contains("Vista 360."));
    }

    @Test public void travelDashboardShowsTheSessionAndSavesTheCard() {
        clips(R.raw.camera_rear);
        Application app = RuntimeEnvironment.getApplication();
        // A framework session whose controller is registered with the session manager, so the
        // dashboard can find it as the active player.
        MediaSession session = new MediaSession(app, "t");
        MediaController music = session.getController();
        // The session service hands the player's metadata and state to its controllers.
        shadowOf(music).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Cumbia del Sol")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Los Andes").build());
        shadowOf(music).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(music);
        launch();
        Ui.tap(root(), "Ruta");
        String route = Ui.text(root());
        assertTrue(route, route.contains("Cumbia del Sol") && route.contains("Los Andes") && route.contains("Ⅱ"));

        // The three transport buttons in order; each tap must send one media key through
        // AudioManager.
        Ui.tap(root(), "‹‹");
        Ui.tap(root(), "Ⅱ");
        Ui.tap(root(), "››");
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent key : shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()) {
            // Only key-down events are kept, giving one entry per tap.
            if (key.getAction() == KeyEvent.ACTION_DOWN) keys.add(key.getKeyCode());
        }
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT), keys);
        // A track change reported by the player must reach the screen.
        shadowOf(music).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Vals criollo").build());
        Ui.idle();
        assertTrue(Ui.text(root()).contains("Vals criollo"));

        Ui.tap(root(), "+");
        pick("Cámara trasera");
        surfaces();
        assertEquals(clip(R.raw.camera_rear), playing());
        assertTrue(Ui.text(root()).contains("Trasera") && Ui.text(root()).contains("Simulación"));
        Ui.tap(root(), "+");
        pick("Estado de ruta");
        assertTrue(Ui.text(root()).contains("Sin ruta activa"));
        // The chosen card is kept in preferences and must be shown again after the activity is
        // recreated.
        assertEquals("ROUTE_STATUS", app.getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE)
                .getString("travel_dashboard_card", null));
        controller.recreate();
        activity = controller.get();
        assertTrue(Ui.text(root()), Ui.text(root()).contains("Estado de ruta"));
        session.release();
    }
}
