/*
 * Drives place search, favourites, hand-offs to other apps, incoming map links and the demo map,
 * using typed commands and taps against LocalServer. Each test starts from a fresh MainActivity
 * built in start. Helpers read the whole screen as text, wait for up to 10 s on it or on the
 * latest dialog, and catch the intents the activity starts through its Robolectric shadow.
 * External entry activities are built with forwarded, which checks that they finish at once and
 * returns the intent they pass on. The test then hands that intent to MainActivity as a new or
 * starting intent.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.server.LocalServer;

/** Places, favourites, hand-offs, external entries and the demo map (issue 4: J6, J10, J12–J14). */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The server is started but its log is not cleared here; tests that read the log clear it
     * themselves.
     */
    @Before public void start() throws Exception {
        LocalServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test public void placeSearchOffersChoicesAndVoicePicksTheSecond() {
        Ui.command(activity, "busca en el mapa Plaza de Armas");
        waitScreen("Lugares para «Plaza de Armas»");
        assertTrue(screen(), screen().contains("Plaza de Armas, Chiclayo"));
        Ui.tap(root(), "Plaza de Armas, Piura");
        // The surrounding newlines make this match a whole line, so a longer line merely
        // containing the name does not count.
        assertTrue(screen(), screen().contains("\nPlaza de Armas, Piura\n"));

        search("Av. Balta");
        waitDialog("Av. Balta 512");
        Ui.tap(Ui.dialogView(), "Av. Balta 512");
        assertTrue(screen(), screen().contains("Av. Balta 512, Chiclayo\n"));

        Ui.online(true);
        LocalServer.clearRequests();
        search("Palacio de Gobierno");
        waitScreen("Palacio de Gobierno, Cercado de Lima, Lima, Perú\n");
        // After switching online, the very first request must be a Nominatim search.
        assertTrue(LocalServer.requests().get(0).startsWith("nominatim.openstreetmap.org/search?"));

        Ui.command(activity, "llévame a Plaza de Armas");
        waitDialog("2. Plaza de Armas, Chiclayo");
        // The ordinal reply picks the second numbered choice of the dialog the previous command
        // opened.
        Ui.command(activity, "la segunda");
        assertTrue(screen(), screen().contains("\nPlaza de Armas, Chiclayo\n"));
    }

    @Test public void favouriteCasaIsSavedEditedRoutedAndDeleted() {
        Ui.online(true);
        gpsFix(-5.1712, -80.6386);
        Ui.command(activity, "guarda mi ubicación como casa");
        EditText name = Ui.field(Ui.dialogView(), "Nombre");
        name.setText("Casa");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(screen(), screen().contains("Favorito guardado · Casa"));

        Ui.tap(root(), "★");
        Ui.tap(Ui.dialogView(), "Casa");
        Ui.tap(Ui.dialogView(), "Editar nombre y alias");
        Ui.field(Ui.dialogView(), "Alias").setText("hogar");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // A fresh SavedPlaces reads what the dialog stored, and the alias alone must find the
        // single favourite.
        assertEquals(1, new SavedPlaces(activity).matching("hogar").size());

        gpsFix(-5.1946, -80.6328);
        Ui.command(activity, "llévame a casa");
        waitScreen("Preparando guía"); // a spoken destination routes, then starts the guide
        // The route runs from the new fix to the saved Casa point, longitude first.
        assertTrue(LocalServer.requests().toString(), LocalServer.requests().stream().anyMatch(request -> request
                .startsWith("routing.openstreetmap.de/routed-car/route/v1/driving/-80.632800,-5.194600;-80.638600,-5.171200?")));
        activity.onBackPressed();
        Ui.idle();
        // Back leaves the guide and shows the route summary under the favourite's name.
        assertTrue(screen(), screen().contains("Casa\n2.7 km · 4 min estimados"));

        Ui.tap(root(), "★");
        Ui.tap(Ui.dialogView(), "Casa");
        Ui.tap(Ui.dialogView(), "Eliminar");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(new SavedPlaces(activity).all().isEmpty());

        Ui.command(activity, "llévame a mi casa");
        // Once deleted, the spoken favourite is reported as not saved.
        assertTrue(screen(), screen().contains("Ese favorito todavía no está guardado"));
    }

    @Test public void handOffsSendTheirIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Ui.command(activity, "llévame a Catedral de Piura en Google Maps");
        // The started intent may appear only after queued work runs, so it is polled for up to 10
        // s.
        assertTrue(Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent maps = next();
        // A navigation URI beginning with the destination's latitude, aimed at the Maps package.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("google.navigation:q=-5.1949"));
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        // With activity checking on, Robolectric makes startActivity fail when nothing handles the
        // intent, so the app must show its unavailable dialog. The positive button then shows the
        // place inside the app instead.
        shadowOf(app).checkActivities(true);
        Ui.command(activity, "llévame a Catedral de Piura en Google Maps");
        waitDialog("Google Maps no está disponible");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(screen(), screen().contains("Catedral de Piura"));
        // Checking is turned off again so later hand-offs are recorded normally.
        shadowOf(app).checkActivities(false);

        Ui.command(activity, "busca en internet precio del GLP");
        // Spaces in the query are encoded as %20.
        assertEquals("https://www.google.com/search?q=precio%20del%20GLP", next().getDataString());

        Ui.command(activity, "pregunta a chatgpt cuánto rinde un galón");
        assertEquals("https://chatgpt.com/", next().getDataString());
        // The question goes to the clipboard while only the site itself is opened.
        assertEquals("cuánto rinde un galón", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        Ui.tap(root(), "Ruta");
        Ui.tap(root(), "Opciones");
        Ui.tap(Ui.dialogView(), "Fuentes de datos");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        // The negative button of the data-sources dialog opens the map-correction page.
        assertEquals("https://www.openstreetmap.org/fixthemap", next().getDataString());
    }

    @Test public void geoLinksAndFuelMapReachTheMap() {
        // newIntent delivers the forwarded link to the running activity; coordinates with a label
        // show that place directly.
        controller.newIntent(forwarded(MapLinkActivity.class, link("geo:0,0?q=-5.1946,-80.6328(Plaza de Armas)")));
        Ui.idle();
        assertTrue(screen(), screen().contains("\nPlaza de Armas\n"));

        // A text query next to coordinates offers a list of matches instead.
        controller.newIntent(forwarded(MapLinkActivity.class, link("geo:-5.19,-80.63?q=Plaza")));
        waitDialog("Plaza de Armas, Piura");
        Ui.dialog().dismiss();

        controller.newIntent(forwarded(MapLinkActivity.class, link("geo:0,0?q=Av. Grau Piura")));
        waitDialog("Av. Grau, Piura");
        Ui.dialog().dismiss();

        // A cold start: MainActivity built with the forwarded intent.
        Intent fuel = new Intent().putExtra("product", "REGULAR").putExtra("cheapest", true).putExtra("filter", "Castilla");
        // activity is replaced, so root and screen read the cold-started one.
        activity = Robolectric.buildActivity(MainActivity.class, forwarded(FuelMapActivity.class, fuel)).setup().get();
        waitScreen("Grifos · Gasohol regular");
        Ui.tap(root(), "Grifos · Gasohol regular");
        waitDialog("grifos · Gasohol regular");
        // The list must show the cheapest-first order and the Castilla filter carried in the
        // extras.
        assertTrue(Ui.text(Ui.dialogView()), Ui.text(Ui.dialogView()).contains("Menor precio\nCastilla\n"));
    }

    @Test public void demoMapSimulatesTheDriveToArrival() {
        Ui.settings(activity, "Mapa de demostración");
        assertTrue(screen(), screen().contains("Estaciones de prueba"));
        RoadMapView map = find(root(), RoadMapView.class);
        // The first gasoline station of fresh demo data; its node indexes DemoData.POINTS.
        DemoData.Station station = new DemoData().stations(DemoData.Fuel.GASOLINE, false).get(0);
        tapAt(map, station.node);
        assertTrue(screen(), screen().contains("Simular recorrido"));
        assertTrue(screen(), screen().contains(station.name + "  ·  "));
        Ui.find(root(), "Simular recorrido").performClick(); // no idle yet: the drive has just begun
        assertTrue(screen(), screen().contains("Simulando el recorrido a " + station.name));
        // Advancing the main looper clock 13 s lets the simulated drive reach arrival.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(screen(), screen().contains("Llegaste a " + station.name));
    }

    private void waitScreen(String words) {
        assertTrue(screen(), Ui.waitFor(() -> screen().contains(words), 10000));
    }

    private static void waitDialog(String words) {
        assertTrue(Ui.dialog() == null ? "no dialog" : Ui.text(Ui.dialogView()), Ui.waitFor(() ->
                Ui.dialog() != null && Ui.text(Ui.dialogView()).contains(words), 10000));
    }

    private View root() { return activity.getWindow().getDecorView(); }

    private String screen() { return Ui.screen(activity); }

    private Intent next() { return shadowOf(activity).getNextStartedActivity(); }

    private void search(String words) {
        Ui.tap(root(), "Ruta");
        Ui.field(root(), "Dirección o lugar").setText(words);
        Ui.tap(root(), "Buscar");
    }

    /** Location allowed, the Ruta tab's map open, then a fix there. */
    private void gpsFix(double lat, double lon) {
        Ui.grantLocation();
        Ui.tap(root(), "Ruta");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // updates come >= 3.5 s apart
        Ui.fix(lat, lon);
    }

    private static Intent link(String geo) { return new Intent(Intent.ACTION_VIEW, Uri.parse(geo)); }

    /** Builds the external activity with the intent and returns the intent it sends on. */
    private static Intent forwarded(Class<? extends android.app.Activity> entry, Intent intent) {
        // Only create runs, which is enough for the entry activity to forward its intent and
        // finish.
        android.app.Activity trampoline = Robolectric.buildActivity(entry, intent).create().get();
        Intent sent = shadowOf(trampoline).getNextStartedActivity();
        assertNotNull(sent);
        assertTrue(trampoline.isFinishing());
        return sent;
    }

    private static <T> T find(View root, Class<T> type) {
        for (View view : Ui.views(root)) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * Maps a node's POINTS values, 0 to 100 on each axis, into the view inside a 16 dp margin. At
     * density 2 and width 1000, pad is 32, so x 50 lands at 32 + 936·0.5 = 500.
     */
    private static void tapAt(View view, int node) {
        float density = view.getResources().getDisplayMetrics().density, pad = 16 * density;
        float x = pad + (view.getWidth() - 2 * pad) * (float) DemoData.POINTS[node][0] / 100f;
        float y = pad + (view.getHeight() - 2 * pad) * (float) DemoData.POINTS[node][1] / 100f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle();
    }
}
