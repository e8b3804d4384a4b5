/*
 * Exercises the OBD-II link, the vehicle page, the equipment info and every settings entry through
 * MainActivity, with ObdAdapter plugging a bonded adapter named OBDII whose ECU either answers or
 * stays silent. Each test starts the local server and grants BLUETOOTH_CONNECT before the activity
 * is built. Afterwards the activity is torn down first and the adapter is unplugged second.
 * Readings are parsed from the screen text with regexes and checked against ranges, since the
 * values come from a live adapter.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.device.ObdAdapter;
import stubs.server.LocalServer;

/** OBD-II link, vehicle page, equipment info and the settings list, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest {
    /**
     * controller is kept so teardown can drive the whole lifecycle. adapter stays null in tests
     * that plug none, hence the null check in stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ObdAdapter adapter;

    @Before public void start() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before setup, so it already holds when the activity's first
        // lifecycle calls run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() {
        controller.pause().stop().destroy();
        if (adapter != null) adapter.unplug();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** In the open "Vehículo OBD-II" dialog: Elegir adaptador, then the bonded adapter. */
    private void chooseAdapter() {
        Ui.tap(Ui.dialogView(), "Elegir adaptador");
        // The adapter list must be showing before the bonded device is picked by its name.
        assertTrue(Ui.text(Ui.dialogView()).contains("Selecciona el OBD-II"));
        Ui.tap(Ui.dialogView(), "OBDII");
    }

    private static String value(String screen, String pattern) {
        // Returns group 1 of the first match, and fails with the pattern and the whole screen if
        // nothing matches. For example, \n(\d+) rpm on "…\n850 rpm" gives "850".
        Matcher matcher = Pattern.compile(pattern).matcher(screen);
        assertTrue(pattern + " in:\n" + screen, matcher.find());
        return matcher.group(1);
    }

    @Test public void adapterFeedsHomeReadingsAndEngineReply() throws Exception {
        adapter = ObdAdapter.plug(activity, "OBDII", true);
        Ui.tap(root(), "Vehículo");
        Ui.tap(root(), "Conectar OBD-II");
        assertTrue(Ui.text(Ui.dialogView()).contains("Vehículo OBD-II"));
        Dialog obd = Ui.dialog();
        chooseAdapter();
        // The wait reads the dialog's own window, because the dialog is still open; it is
        // dismissed only after 8 signals are reported.
        assertTrue(Ui.waitFor(() -> Ui.text(obd.getWindow().getDecorView()).contains("OBD-II · 8 señales"), 10_000));
        obd.dismiss();

        Ui.tap(root(), "Inicio");
        assertTrue(Ui.waitFor(() -> Ui.text(root()).contains("% · sensor OBD-II"), 5000));
        String home = Ui.text(root());
        assertTrue(home, home.contains("OBD-II · 8 señales"));
        int rpm = Integer.parseInt(value(home, "\\n(\\d+) rpm"));
        int coolant = Integer.parseInt(value(home, "\\n(\\d+) °C"));
        // The decimal separator can be a comma, so "14,1" is turned into 14.1 before parsing.
        double volts = Double.parseDouble(value(home, "\\n(\\d+[.,]\\d) V").replace(',', '.'));
        int load = Integer.parseInt(value(home, "\\n(\\d+) %"));
        int fuel = Integer.parseInt(value(home, "(\\d+)% · sensor OBD-II"));
        // These ranges bound the values the adapter is expected to produce while idling.
        assertTrue(home, rpm >= 700 && rpm <= 1700 && coolant >= 40 && coolant <= 90
                && volts >= 13.9 && volts <= 14.3 && load >= 17 && load <= 59 && fuel >= 55 && fuel <= 63);

        Ui.command(activity, "datos del motor");
        String said = Ui.text(root());
        assertTrue(said, said.contains("Datos del motor.") && said.contains("revoluciones por minuto")
                && said.contains("grados de refrigerante") && said.contains("voltios en la ECU")
                && said.contains("por ciento de carga"));
    }

    @Test public void silentEcuGivesTheLinkError() throws Exception {
        adapter = ObdAdapter.plug(activity, "OBDII", false);
        Ui.settings(activity, "Vehículo OBD-II");
        View obd = Ui.dialogView();
        chooseAdapter();
        // Once the adapter has heard the 0100 request, the main looper is moved 10 s ahead, past
        // the app's 9 s reply timeout.
        assertTrue(Ui.waitFor(() -> adapter.heard("0100"), 5000));
        // The adapter stays silent: the app's 9 s reply timeout closes the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Ui.waitFor(() -> Ui.text(obd)
                .contains("Sin comunicación OBD-II. Revisa el adaptador y el contacto del carro."), 5000));
    }

    @Test public void vehiclePageFollowsTheLink() throws Exception {
        adapter = ObdAdapter.plug(activity, "OBDII", true);
        Ui.tap(root(), "Vehículo");
        assertTrue(Ui.text(root()).contains("Vehículo sin enlace"));
        Ui.tap(root(), "Conectar OBD-II");
        Dialog obd = Ui.dialog();
        chooseAdapter();
        obd.dismiss();
        assertTrue(Ui.waitFor(() -> Ui.text(root()).contains("OBD-II · 8 señales"), 10_000));
        // The rpm TextView is found by its " rpm" text, and its first value must not be the "—
        // rpm" placeholder.
        TextView rpm = (TextView) Ui.find(root(), " rpm");
        String first = rpm.getText().toString();
        assertNotEquals("— rpm", first);
        // (?s) lets .* cross line breaks, so the pattern requires a coolant line and a voltage
        // line anywhere on the page.
        assertTrue(Ui.text(root()), Ui.text(root()).matches("(?s).*\\n\\d+ °C\\n.*\\n\\d+[.,]\\d V\\n.*"));
        // The engine revs: the next pass shows a new value.
        assertTrue(Ui.waitFor(() -> !rpm.getText().toString().equals(first), 10_000));
    }

    @Test public void equipmentInfoFromSettingsAndVehiclePage() {
        Ui.settings(activity, "Datos de la radio");
        String info = Ui.text(Ui.dialogView());
        assertTrue(info, info.contains("Datos de la radio") && info.contains("API 35")
                && info.contains("RAM · "));
        Ui.dialog().dismiss();
        Ui.tap(root(), "Vehículo");
        Ui.tap(root(), "Datos de la radio y cámaras");
        assertTrue(Ui.text(Ui.dialogView()).contains("Android "));
    }

    @Test public void everySettingsEntryOpensItsScreen() {
        // Each pair holds a settings label and a text that must appear on whatever that entry
        // opens.
        String[][] entries = {
            {"IA local · Qwen3", "IA local · Qwen3"},
            {"Vehículo OBD-II", "Elegir adaptador"},
            {"Voz y asistente", "Voz y comandos"},
            {"Escribir comando", "Escribir comando"},
            {"Datos de la radio", "Compilación Android"},
            {"Actualizaciones", "Actualizaciones"},
            {"Mapa de demostración", "Rutas, precios y calles de demostración"},
            {"Música", "Reproductor para buscar canciones"},
        };
        for (String[] entry : entries) {
            Ui.settings(activity, entry[0]);
            // Some entries open a dialog and others change the main screen. Any dialog is
            // dismissed and the looper idled, so the next entry starts with none open.
            View shown = Ui.dialog() != null ? Ui.dialogView() : root();
            assertTrue(entry[0] + ":\n" + Ui.text(shown), Ui.text(shown).contains(entry[1]));
            if (Ui.dialog() != null) Ui.dialog().dismiss();
            Ui.idle();
        }
    }
}
