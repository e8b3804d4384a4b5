/*
 * Robolectric tests of turn-by-turn guidance: a route to the Plaza de Armas is planned on the Ruta
 * tab, DriveService is started by hand from the intent the app asked for, and position fixes plus
 * main-looper time stand in for a moving car. Text-to-speech is captured through
 * ShadowTextToSpeech into the spoken list, and the engines set makes sure each engine is
 * initialised and read only once. The normal order in a test is planRoute, tapping or commanding
 * the start, startService, then fix/later/drive steps, each followed by speech() so utterances are
 * collected as they happen. Assertions read the maneuver card, the message line, notifications and
 * the service's stop state.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stubs.server.LocalServer;

/** J8: turn-by-turn guidance, from a route planned on the Ruta tab to arrival or stop. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    /**
     * The first fix is set here in open(), and planRoute recomputes its expected route from this
     * point, so both must stay equal.
     */
    private static final FuelDirectory.Point START = new FuelDirectory.Point(-5.20, -80.64);
    private static final FuelDirectory.Point PLAZA = new FuelDirectory.Point(-5.1946, -80.6328);

    private Application app;
    private ActivityController<MainActivity> main;
    private ServiceController<DriveService> drive;
    /**
     * Utterances in the order they were read; tests take its size beforehand to look only at what
     * was said after a given step.
     */
    private final List<String> spoken = new ArrayList<>();
    /**
     * Keyed by identity, so an engine is counted once even if the class defines equals.
     */
    private final Set<TextToSpeech> engines = Collections.newSetFromMap(new IdentityHashMap<>());

    @Before public void open() throws Exception {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        // Notification permission is granted too, so the foreground notification can be read back
        // from NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Ajustes › Voz de Android: what is said can then be read from the system TTS.
        app.getSharedPreferences("jarvis-settings", 0).edit()
                .putString("voice_preset", "ANDROID").commit();
        // A Spanish voice for Peru is registered so the Android voice preset finds one to use.
        ShadowTextToSpeech.addVoice(new Voice("es-pe", new Locale("es", "PE"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, new HashSet<>()));
        Ui.online(true);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first fix is given before the activity exists, so the trip starts from START.
        fix(START, 0, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void close() throws Exception {
        // The service is torn down before the activity; drive stays null in tests that never start
        // it.
        if (drive != null) drive.destroy();
        main.pause().stop().destroy();
        // The app's statics outlive a test in this JVM: forget the trip, as a new process would.
        for (String name : new String[] {"pending", "lastState"}) {
            // Both statics are cleared through reflection because they are private; leaving them
            // set would let the next test resume this trip.
            Field field = DriveService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test public void iniciarGuiaRunsInForegroundAndFixesLeadToArrival() throws Exception {
        MapServices.Route route = planRoute();
        Ui.tap(screen(), "Iniciar guía");
        assertTrue(text(), text().contains("Preparando guía…"));
        DriveService service = startService();
        // 19 is the id the foreground notification is posted under; the same id reads it back from
        // NotificationManager below.
        assertEquals(19, shadowOf(service).getLastForegroundNotificationId());
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(19);
        assertEquals("argos-navigation", note.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel("argos-navigation"));
        assertEquals("Terminar", note.actions[0].title.toString());

        List<String> cards = drive(route.path);
        note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(19);
        assertTrue(note.extras.getString(Notification.EXTRA_TITLE).startsWith("Argos · Plaza de Armas"));
        // Cards are recorded only when they change, so three or more cards that all keep "Llegas
        // al destino" mean the distance part was updated on the way.
        assertTrue("distance never changed: " + cards, cards.size() >= 3
                && cards.stream().allMatch(card -> card.contains("Llegas al destino")));
        assertTrue(spoken.toString(), spoken.stream().anyMatch(said ->
                said.startsWith("En ") && said.endsWith("llegas al destino")));
        assertTrue(spoken.toString(), spoken.contains("Te estás acercando al destino."));

        FuelDirectory.Point end = route.path.get(route.path.size() - 1);
        // Two fixes at the final point, 1.2 s of looper time apart, come before arrival is
        // expected.
        fix(end, 0, 0);
        later(1200);
        fix(end, 0, 0);
        assertEquals("Llegaste al destino.", last());
        assertTrue(text(), text().contains("Llegaste al destino") && text().contains("Cerrar"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DriveService.active());
    }

    @Test public void leavingTheRouteReroutesOverSavedRoadsAndTurnsAreAnnounced() throws Exception {
        MapServices.Route route = planRoute();
        // Detalles › Guardar viaje, then the offered road download for recalculating without signal.
        Ui.tap(screen(), "Detalles");
        Ui.tap(Ui.dialogView(), "Guardar viaje");
        assertTrue(Ui.waitFor(() -> Ui.dialog() != null && Ui.find(Ui.dialogView(), "Descargar") != null, 5000));
        Ui.tap(Ui.dialogView(), "Descargar");
        assertTrue(text(), Ui.waitFor(() -> text().contains("Carreteras guardadas."), 15000));
        Ui.tap(screen(), "Iniciar guía");
        startService();
        // A fix at the second path point, at 12 m/s and heading along the first segment, puts the
        // car moving on the route before it leaves it.
        fix(route.path.get(1), 12, bearing(route.path.get(0), route.path.get(1)));

        Ui.online(false);
        FuelDirectory.Point away = new FuelDirectory.Point(-5.206, -80.644);
        // Three fixes 2.5 s apart at a point off the path come before the off-route announcement
        // is expected.
        for (int i = 0; i < 3; i++) { later(2500); fix(away, 0, 0); }
        assertEquals("Te saliste de la ruta. Estoy recalculando.", last());
        assertTrue(text(), Ui.waitFor(() -> text().contains("Ruta actualizada."), 15000));
        assertTrue(text(), text().contains("· Sin conexión"));
        command("recalcula la ruta");
        assertEquals("Recalculando desde tu posición.", last());
        assertTrue(text(), Ui.waitFor(() -> message().equals("Ruta actualizada."), 15000));

        // The expected detour is computed with OfflineRoutes from the same point to PLAZA, the
        // roads the app has saved, so driving it should keep the car on the new route.
        MapServices.Route detour = new OfflineRoutes(app).drive(away, null, PLAZA);
        int heard = spoken.size();
        List<String> cards = drive(detour.path);
        List<String> turns = new ArrayList<>();
        for (String card : cards) {
            String turn = card.split("\n")[1];
            if (turns.isEmpty() || !turns.get(turns.size() - 1).equals(turn)) turns.add(turn);
        }
        assertEquals(cards.toString(), Arrays.asList("Mantente a la derecha", "Gira a la derecha",
                "Gira a la izquierda", "Llegas al destino"), turns);
        List<String> said = spoken.subList(heard, spoken.size());
        // Only the utterances after the detour began are searched, for a right-turn warning with a
        // distance in metres.
        assertTrue(said.toString(), said.stream().anyMatch(line -> line.matches("En \\d+ metros, gira a la derecha")));
    }

    @Test public void gpsSwitchedOnDuringGuidanceIsFollowed() throws Exception {
        MapServices.Route route = planRoute();
        // Satellite positioning is off when the guide starts, so only the network provider serves.
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // Fixes reach the app through the network provider while GPS is off; GPS is then enabled
        // and 2.5 s pass before driving, so the guide has to pick up the provider change to keep
        // following.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Ui.tap(screen(), "Iniciar guía");
        startService();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        later(2500);
        drive(route.path);
        assertTrue(spoken.toString(), spoken.contains("Te estás acercando al destino."));
    }

    @Test public void travelQuestionsAnswerAndCancelaLaRutaEndsTheTrip() throws Exception {
        MapServices.Route route = planRoute();
        Ui.tap(screen(), "Iniciar guía");
        DriveService service = startService();
        fix(route.path.get(1), 12, bearing(route.path.get(0), route.path.get(1)));
        later(2500);

        command("cuánto falta");
        // The reply is both shown in the message line and spoken, so the last utterance must equal
        // it.
        assertTrue(text(), message().startsWith("Faltan ") && message().contains("Llegada estimada"));
        assertEquals(message(), last());
        command("qué sigue");
        assertTrue(text(), message().toLowerCase(Locale.ROOT)
                .contains(maneuver().split("\n")[1].toLowerCase(Locale.ROOT)));
        assertEquals(message(), last());
        command("autonomía del viaje");
        assertTrue(text(), message().contains("el alcance restante estimado con reserva es de"));

        command("silencia las indicaciones");
        assertEquals("Indicaciones silenciadas.", message());
        int heard = spoken.size();
        drive(route.path);
        // The whole route is driven while muted, and not one utterance may be added.
        assertEquals("muted guidance spoke", heard, spoken.size());
        Ui.tap(screen(), "Audio");
        // While muted, the Audio dialog offers to turn guidance back on; it is dismissed before
        // the voice command does that.
        assertNotNull(Ui.find(Ui.dialogView(), "Activar indicaciones"));
        Ui.dialog().dismiss();
        command("activa las indicaciones");
        assertEquals("Indicaciones de voz activadas.", message());
        assertEquals("Indicaciones de voz activadas.", last());

        command("cancela la ruta");
        assertEquals("Terminaste la guía.", message());
        assertTrue(text(), text().contains("Guía finalizada") && text().contains("Cerrar"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DriveService.active());
    }

    @Test public void guideReopensFromRutaCommandAndNotification_andTerminarStopsIt() throws Exception {
        planRoute();
        command("inicia la guía");
        assertTrue(text(), text().contains("Preparando guía…"));
        DriveService service = startService();
        Notification note = shadowOf(service).getLastForegroundNotification();

        // The guide is bound to the Ruta tab: it is hidden on Inicio and comes back on Ruta or by
        // voice.
        Ui.tap(screen(), "Inicio");
        assertFalse(guideShown());
        Ui.tap(screen(), "Ruta");
        assertTrue(text(), guideShown());
        Ui.tap(screen(), "Inicio");
        command("vuelve a la ruta");
        assertTrue(text(), guideShown());

        // The user leaves the app and taps the notification.
        Ui.tap(screen(), "Inicio");
        main.pause().stop();
        // The notification opens DriveActivity, which finishes at once and starts MainActivity;
        // the test delivers that forwarded intent to the existing activity as a new intent.
        note.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DriveActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<DriveActivity> forward = Robolectric.buildActivity(DriveActivity.class, open).create();
        assertTrue(forward.get().isFinishing());
        main.newIntent(shadowOf(forward.get()).getNextStartedActivity()).restart().resume();
        Ui.idle();
        assertTrue(text(), guideShown());

        // The assist gesture during the trip shows the guide as well.
        Ui.tap(screen(), "Inicio");
        // The assist entry also forwards to MainActivity, and during a trip that intent brings the
        // guide up.
        ActivityController<AssistEntryActivity> assist = Robolectric.buildActivity(
                AssistEntryActivity.class, new Intent(Intent.ACTION_ASSIST)).create();
        main.newIntent(shadowOf(assist.get()).getNextStartedActivity());
        Ui.idle();
        assertTrue(text(), guideShown());

        // The Terminar action sends a service intent; it is delivered to the running service with
        // start id 2, after the first start's id 1.
        note.actions[0].actionIntent.send();
        Intent end = shadowOf(app).getNextStartedService();
        assertEquals("pe.brimelix.demo.END_NAVIGATION", end.getAction());
        drive.withIntent(end).startCommand(0, 2);
        Ui.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DriveService.active());
        assertTrue(text(), text().contains("Guía finalizada"));
    }

    // --- the user's steps and Android's part ---

    /** Ruta tab › search "Plaza de Armas Piura" › Ruta; the same route the app asked for. */
    private MapServices.Route planRoute() throws Exception {
        Ui.tap(screen(), "Ruta");
        EditText query = Ui.field(screen(), "Dirección o lugar");
        // The query field's grandparent is the search panel; scoping the taps to it keeps "Ruta"
        // from hitting the tab button of the same name.
        View panel = (View) query.getParent().getParent();
        query.setText("Plaza de Armas Piura");
        Ui.tap(panel, "Buscar");
        // "Ruta" appears only after the search returns a place, and "Iniciar guía" only after the
        // route is ready.
        assertTrue(text(), Ui.waitFor(() -> Ui.find(panel, "Ruta") != null, 5000));
        Ui.tap(panel, "Ruta");
        assertTrue(text(), Ui.waitFor(() -> Ui.find(panel, "Iniciar guía") != null, 15000));
        // Recomputes the route from the same endpoints, so the test drives the path the stub
        // server also gave the app.
        return new MapServices().drive(START, null, PLAZA);
    }

    /** Ui.command, then what the app says is heard. */
    private void command(String phrase) {
        Ui.command(main.get(), phrase);
        speech();
    }

    /** Android creates the service the app asked for, with the app's intent. */
    private DriveService startService() {
        // Robolectric only records startService; the service is built here from that intent with
        // start id 1, and idling lets its start-up work and first speech run.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DriveService.class.getName(), intent.getComponent().getClassName());
        drive = Robolectric.buildService(DriveService.class, intent).create().startCommand(0, 1);
        Ui.idle();
        speech();
        return drive.get();
    }

    /** Fixes every 40 m along the path at 16 m/s; the maneuver cards shown on the way, in order. */
    private List<String> drive(List<FuelDirectory.Point> path) {
        List<String> cards = new ArrayList<>();
        // With 40 m between points and 2.5 s of looper time between fixes, the car moves at the 16
        // m/s the fixes report.
        List<FuelDirectory.Point> points = walk(path, 40);
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) later(2500);
            // The heading uses the segment that ends at this point; for the first fix Math.max
            // keeps it on segment 0→1 so it is never taken from a point to itself.
            fix(points.get(i), 16, bearing(points.get(Math.max(0, i - 1)), points.get(Math.max(1, i))));
            String card = maneuver();
            // An empty string or a card without a second line is skipped, and an unchanged card is
            // not added twice.
            if (card.contains("\n") && (cards.isEmpty() || !cards.get(cards.size() - 1).equals(card))) cards.add(card);
        }
        return cards;
    }

    private void fix(FuelDirectory.Point point, float speed, float bearing) {
        Ui.fix(point.lat, point.lon, speed, bearing);
        speech();
    }

    private void later(long millis) {
        // Runs the main looper's delayed tasks for the given time, then collects what was spoken
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        speech();
    }

    /** Android's TTS engine finishes starting for each engine the app opens; what it says is kept. */
    private void speech() {
        TextToSpeech engine;
        // The loop goes on only while the latest engine is new, since idling after onInit may open
        // yet another engine; for each new engine just its last spoken text is kept, and an engine
        // already seen ends the loop without being read.
        while ((engine = ShadowTextToSpeech.getLastTextToSpeechInstance()) != null && engines.add(engine)) {
            if (shadowOf(engine).getOnInitListener() != null) {
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            Ui.idle();
            if (shadowOf(engine).getLastSpokenText() != null) spoken.add(shadowOf(engine).getLastSpokenText());
        }
    }

    private String last() { return spoken.isEmpty() ? "" : spoken.get(spoken.size() - 1); }

    private View screen() { return main.get().getWindow().getDecorView(); }

    /**
     * Speech is collected first so utterances caused by earlier steps are not left unread when the
     * screen is checked.
     */
    private String text() { speech(); return Ui.screen(main.get()); }

    private boolean guideShown() {
        String shown = text();
        // The three labels together appear only on the guide view, none of them on Inicio.
        return shown.contains("Audio") && shown.contains("Llegada est.") && shown.contains("Plaza de Armas");
    }

    /** The guide's maneuver card (distance, instruction, road), found next to its turn sign. */
    private String maneuver() {
        // The turn sign is the TextView whose whole text equals a Maneuver.Turn symbol; the card
        // text is the sibling at index 1 in the same parent, and "" is returned when no sign is on
        // screen.
        for (View view : Ui.views(screen())) {
            if (!(view instanceof TextView)) continue;
            String sign = ((TextView) view).getText().toString();
            for (Maneuver.Turn turn : Maneuver.Turn.values()) {
                if (turn.symbol.equals(sign)) {
                    return Ui.text(((ViewGroup) view.getParent()).getChildAt(1)).trim();
                }
            }
        }
        return "";
    }

    /** The guide's message line (the last reply). */
    private String message() {
        View audio = Ui.find(screen(), "Audio");
        // The message line is the last child of the Audio button's grandparent; a hidden line
        // reads as "".
        ViewGroup controls = (ViewGroup) audio.getParent().getParent();
        View line = controls.getChildAt(controls.getChildCount() - 1);
        return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString() : "";
    }

    /** Points every step metres along the path, from its start to its end. */
    private static List<FuelDirectory.Point> walk(List<FuelDirectory.Point> path, double step) {
        // Example with a step of 40 and legs of 100 m and 60 m: the first leg gives points at 40
        // and 80 m and leaves carry 20, so the second leg starts at 20 m, i.e. 120 m overall, the
        // next 40 m mark.
        List<FuelDirectory.Point> out = new ArrayList<>();
        out.add(path.get(0));
        double carry = 0;
        for (int i = 1; i < path.size(); i++) {
            FuelDirectory.Point a = path.get(i - 1), b = path.get(i);
            double length = a.distanceKm(b) * 1000;
            // Points are placed by straight interpolation of lat and lon, which is close enough
            // over legs of this length.
            for (double at = step - carry; at < length; at += step) {
                double t = at / length;
                out.add(new FuelDirectory.Point(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t));
            }
            // Carry is the distance from the last emitted point to the end of this leg; each leg's
            // first point sits at step minus carry.
            carry = (carry + length) % step;
        }
        // The end point is always added, even if it falls closer than a step to the point before
        // it.
        out.add(path.get(path.size() - 1));
        return out;
    }

    private static float bearing(FuelDirectory.Point from, FuelDirectory.Point to) {
        // Longitude difference is scaled by cos(latitude) so east and north are in comparable
        // units; atan2(east, north) is the angle clockwise from north.
        double east = (to.lon - from.lon) * Math.cos(Math.toRadians(from.lat)), north = to.lat - from.lat;
        // Adding 360 before the modulo maps negative angles into 0–360: due west gives −90,
        // reported as 270.
        return (float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
    }
}
