/*
 * Exercises the map panel of the Ruta tab against LocalServer, which logs each outgoing request as
 * host and path without a scheme. Each test first calls open, which sets panel to the map's parent
 * so that searches, taps and text checks stay inside that panel. await keeps running the looper
 * for up to 20 s until the given words appear. Request checks either use requested, a prefix match
 * on any logged request, or read the order of LocalServer.requests after clearRequests. tilesDrawn
 * turns one draw pass into the set of tile keys it fetched.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.LocalServer;

/** J7 route and trip, J9 map and GPS, J11 offline maps and roads, on the Ruta tab's map. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private MainActivity activity;
    private View panel;

    /**
     * The server is started and its log emptied before every test, so requests left from an
     * earlier test cannot satisfy a prefix check.
     */
    @Before public void start() throws Exception {
        LocalServer.start();
        LocalServer.clearRequests();
    }

    @Test public void routeDetailsFuelStopSavedTripAndOfflineRoads() {
        open(true);
        Ui.fix(-5.1712, -80.6386); // Universidad de Piura
        search("Catedral de Piura");
        await("Catedral de Piura, Piura");
        Ui.tap(panel, "Ruta");
        await(" min estimados");
        // Coordinates run longitude,latitude with six decimals: the start is the fix set above,
        // the end is the geocoded cathedral.
        assertTrue(requested("routing.openstreetmap.de/routed-car/route/v1/driving/-80.638600,-5.171200;-80.632000,-5.194900?"));
        // (?s) lets .* cross the newlines Ui.text puts between views; the distance may use a dot
        // or a comma and has one decimal.
        assertTrue(Ui.text(panel), Ui.text(panel).matches("(?s).*\\d+[.,]\\d km · \\d+ min estimados.*"));

        Ui.tap(panel, "Detalles");
        Ui.tap(Ui.dialogView(), "Indicaciones");
        String steps = Ui.text(Ui.dialogView());
        assertTrue(steps, steps.contains("Sal por Av. Ramón Mugica") && steps.contains("Llegas"));
        Ui.tap(Ui.dialogView(), "Cerrar");

        Ui.tap(panel, "Detalles");
        Ui.tap(Ui.dialogView(), "Autonomía");
        Ui.tap(Ui.dialogView(), "Editar combustible");
        List<EditText> fields = edits(Ui.dialogView());
        // Values small enough that the range check reports a shortfall, the first written with a
        // decimal comma.
        fields.get(0).setText("0,2");
        fields.get(1).setText("10");
        Ui.tap(Ui.dialogView(), "Guardar");
        assertTrue(Ui.text(Ui.dialogView()).contains("El alcance queda corto"));
        Ui.tap(Ui.dialogView(), "Buscar parada");
        assertTrue(Ui.text(panel), Ui.waitFor(() -> Ui.dialog() != null
                && Ui.text(Ui.dialogView()).contains("Parada para cargar"), 20000));
        // The stop search sends a table query whose first point is the route start.
        assertTrue(requested("routing.openstreetmap.de/routed-car/table/v1/driving/-80.638600,-5.171200;"));
        // Clearing here makes the route request with the added stop the first entry of the log.
        LocalServer.clearRequests();
        Ui.tap(Ui.dialogView(), "Añadir parada");
        await("Parada · ");
        // Three semicolon-separated waypoints: start, the added stop and the destination.
        assertTrue(LocalServer.requests().get(0).matches("routing\\.openstreetmap\\.de/routed-car/route/v1/driving/[^;?]+;[^;?]+;[^;?]+\\?.*"));

        Ui.tap(panel, "Detalles");
        Ui.tap(Ui.dialogView(), "Guardar viaje");
        await("Viaje guardado");
        Ui.tap(Ui.dialogView(), "Descargar");
        await("Carreteras guardadas");
        // Saving the trip offers its roads for download, and the segment file must be fetched.
        assertTrue(requested("brouter.de/brouter/segments4/W85_S10.rd5"));

        search("Hospital Santa Rosa");
        await("Hospital Santa Rosa, Piura");
        // A new destination drops the old route summary, so the saved trip's return below is
        // visible.
        assertFalse(Ui.text(panel).contains("min estimados"));
        menu("Viaje guardado");
        await("Mostrando el recorrido guardado.");
        assertTrue(Ui.text(panel), Ui.text(panel).contains("Catedral de Piura") && Ui.text(panel).contains("Parada · "));

        // Offline and with an empty log, tracing with stored roads must finish without a single
        // request.
        Ui.online(false);
        LocalServer.clearRequests();
        menu("Mapas sin conexión", "Trazar con carreteras guardadas");
        await("min estimados · offline");
        assertTrue(LocalServer.requests().toString(), LocalServer.requests().isEmpty());
    }

    @Test public void tilesFollowPanAndZoomAndGpsShowsTheFixAfterPermission() {
        open(false);
        FuelMapView map = map();
        Set<String> first = tilesDrawn(map);
        assertTrue(first.toString(), !first.isEmpty() && first.stream().allMatch(tile -> tile.startsWith("5/")));
        long time = SystemClock.uptimeMillis();
        // A drag from x 310 to 10 in 50 px steps at y 75, one move every 50 ms, scrolls the map
        // 300 px, so every tile drawn afterwards must be new.
        touch(map, time, time, MotionEvent.ACTION_DOWN, 310);
        for (int x = 260; x >= 10; x -= 50) touch(map, time, time + 310 - x, MotionEvent.ACTION_MOVE, x);
        touch(map, time, time + 320, MotionEvent.ACTION_UP, 10);
        Set<String> panned = tilesDrawn(map);
        assertFalse(panned.isEmpty());
        for (String tile : panned) assertFalse(tile, first.contains(tile));
        time = SystemClock.uptimeMillis();
        // Two down/up pairs at the same spot 120 ms apart act as a double tap and must raise every
        // drawn tile from zoom 5 to 6.
        touch(map, time, time, MotionEvent.ACTION_DOWN, 160);
        touch(map, time, time + 30, MotionEvent.ACTION_UP, 160);
        touch(map, time + 120, time + 120, MotionEvent.ACTION_DOWN, 160);
        touch(map, time + 120, time + 150, MotionEvent.ACTION_UP, 160);
        Set<String> zoomed = tilesDrawn(map);
        assertTrue(zoomed.toString(), !zoomed.isEmpty() && zoomed.stream().allMatch(tile -> tile.startsWith("6/")));

        Ui.tap(panel, "GPS");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FuelMapPanel.LOCATION_PERMISSION, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Ui.grantLocation();
        // Location is granted in the shadow first, then the activity receives one granted result
        // per requested permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Ui.fix(-5.1946, -80.6328);
        // Once a fix arrives, the GPS button's description changes to the centring action.
        assertEquals("Centrar en mi ubicación", Ui.find(panel, "GPS").getContentDescription());
        // Standard web-mercator tile at zoom 13 (8192 tiles per side). For -80.6328, x is
        // floor(99.3672/360·8192) = 2261; for -5.1946, y is floor(0.51445·8192) = 4214. The map
        // must therefore have centred on the fix and drawn 13/2261/4214.
        int x = (int) Math.floor((-80.6328 + 180) / 360 * 8192);
        double lat = Math.toRadians(-5.1946);
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 8192);
        Set<String> located = tilesDrawn(map);
        assertTrue(located.toString(), located.contains("13/" + x + "/" + y));
    }

    @Test public void zoneDownloadedBundledInstalledOpenedAndUsedOffline() {
        open(true);
        Ui.fix(-12.1211, -77.0297); // Parque Kennedy, Miraflores
        search("Catedral de Lima");
        await("Catedral de Lima, Cercado de Lima, Lima, Perú");
        // Online place search is limited to Peru, six results and a viewbox.
        assertTrue(requested("nominatim.openstreetmap.org/search?format=jsonv2&countrycodes=pe&limit=6&viewbox="));
        menu("Mapas sin conexión", "Descargar alrededor del destino o del GPS");
        Ui.tap(Ui.dialogView(), "8 km alrededor del centro");
        await("Perú · zona disponible sin conexión.");
        // Downloading the 8 km zone queries Overpass for its data.
        assertTrue(requested("overpass-api.de/api/interpreter?data="));
        Ui.tap(Ui.dialogView(), "Descargar");
        await("Carreteras guardadas");
        assertTrue(requested("brouter.de/brouter/segments4/W80_S15.rd5"));

        // A bundled zone is saved as well; Después closes its follow-up dialog so the saved-zone
        // list can be opened.
        menu("Mapas sin conexión", "Guardar mapa de Piura centro");
        await("Piura centro · zona disponible sin conexión.");
        Ui.tap(Ui.dialogView(), "Después");
        menu("Mapas sin conexión", "Abrir una zona guardada");
        // The list must show both saved zones; choosing Lima makes it the open zone again.
        assertTrue(Ui.waitFor(() -> Ui.dialog() != null && Ui.text(Ui.dialogView()).contains("Piura centro · 8 km"), 5000));
        Ui.tap(Ui.dialogView(), "Catedral de Lima");
        await("Catedral de Lima, Cercado de Lima, Lima, Perú · zona disponible sin conexión.");

        Ui.online(false);
        LocalServer.clearRequests();
        // With the network off and the log cleared, the search and the route must both be answered
        // from the open zone, leaving the log empty.
        search("Palacio de Gobierno");
        await("Palacio de Gobierno, Catedral de Lima");
        menu("Mapas sin conexión", "Trazar con carreteras guardadas");
        await("min estimados · offline");
        assertTrue(LocalServer.requests().toString(), LocalServer.requests().isEmpty());
    }

    /** Starts the app online, with GPS on (and location granted when asked), on the Ruta tab. */
    private void open(boolean located) {
        // Granting happens before the activity is built, so any check at start-up already sees it.
        if (located) Ui.grantLocation();
        Ui.online(true);
        // The GPS provider is enabled whether or not permission is granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity.getWindow().getDecorView(), "Ruta");
        // panel is the map's parent, so later lookups ignore the tab bar and other pages.
        panel = (View) map().getParent();
    }

    private FuelMapView map() {
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            if (view instanceof FuelMapView) return (FuelMapView) view;
        }
        throw new AssertionError("No map on screen");
    }

    private void search(String place) {
        Ui.field(panel, "Dirección o lugar").setText(place);
        Ui.tap(panel, "Buscar");
    }

    private void menu(String... entries) {
        Ui.tap(panel, "Opciones");
        for (String entry : entries) Ui.tap(Ui.dialogView(), entry);
    }

    private void await(String words) {
        // Polls for up to 20 s, since geocoding and routing replies come from the server rather
        // than at once.
        assertTrue("No \"" + words + "\":\n" + Ui.text(panel), Ui.waitFor(() -> Ui.text(panel).contains(words), 20000));
    }

    private static boolean requested(String start) {
        // A prefix match: the query string after a path may differ freely.
        return LocalServer.requests().stream().anyMatch(request -> request.startsWith(start));
    }

    private static List<EditText> edits(View root) {
        List<EditText> out = new ArrayList<>();
        for (View view : Ui.views(root)) if (view instanceof EditText) out.add((EditText) view);
        return out;
    }

    /**
     * Every touch is at y 75; down is the gesture's start time, time is the event's own.
     */
    private static void touch(View view, long down, long time, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, 75, 0));
    }

    /** Draws the map as the screen would and returns the tiles it then asked the tile server for, "z/x/y". */
    private static Set<String> tilesDrawn(FuelMapView map) {
        LocalServer.clearRequests();
        // Drawing into an offscreen bitmap of the map's size starts the tile fetches a screen draw
        // would.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Waits for the first tile request, then idles about 600 ms more so the rest of the pass's
        // requests are logged.
        Ui.waitFor(() -> requested("tile.openstreetmap.org/"), 10000);
        Ui.waitFor(() -> false, 600);
        Set<String> tiles = new TreeSet<>();
        for (String request : LocalServer.requests()) {
            if (request.startsWith("tile.openstreetmap.org/")) {
                // Strips host and .png to leave z/x/y; the TreeSet keeps the keys unique and
                // sorted.
                tiles.add(request.replaceFirst("tile\\.openstreetmap\\.org/(\\d+/\\d+/\\d+)\\.png", "$1"));
            }
        }
        return tiles;
    }
}
