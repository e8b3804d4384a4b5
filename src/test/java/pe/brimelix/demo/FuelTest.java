/*
 * Robolectric tests that drive MainActivity's fuel screens against the local stub server: the
 * station list dialog (product, text filter, sort, range, voice command), the price-cut update
 * with its resume-time gating, and the local CSV price comparison. Each test starts on the main
 * window and opens dialogs by tapping labels through Ui. The helpers locate the open "Grifos por
 * combustible" dialog among the shown dialogs, so chooser dialogs stacked on top of it do not hide
 * it. The stub server must be running and FuelPrices reset before the activity is built, because
 * setup already triggers the screen's first loads.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.FuelPrices;
import stubs.server.LocalServer;

/** J3 fuel stations, J4 price update and J5 imported prices, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FuelTest {
    /**
     * Kept so the update test can pause and resume the same activity to trigger the on-resume
     * price check.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    /**
     * Order matters here: the server and FuelPrices are ready before setup(), so any request the
     * activity makes while being created reaches the stub in its reset state.
     */
    @Before public void start() throws Exception {
        LocalServer.start();
        FuelPrices.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    /**
     * The list opens on GLP with 29 rows; the steps that follow change product, sort, text filter
     * and range in turn, asserting the row count after each.
     */
    @Test public void stationsFollowProductRangeSortAndText() {
        Ui.tap(root, "Ruta");
        Ui.tap(root, "Grifos ·");
        assertTrue(Ui.waitFor(() -> rows().size() == 29, 5000));
        List<String> rows = rows();
        assertTrue(rows.get(0), rows.get(0).startsWith("ESTACION BOLOGNESI S.R.L.\nS/ 6.39/gal"));

        // The product button opens a chooser dialog and the product is picked in two levels, group
        // then grade; stations() is still found beneath the chooser.
        Ui.tap(stations(), "GLP vehicular");
        Ui.tap(Ui.dialogView(), "Gasolina");
        Ui.tap(Ui.dialogView(), "Gasolina 84");
        // After this tap the 17 rows run from 13.99 at index 0 to 14.49 at index 16, i.e. cheapest
        // first.
        Ui.tap(stations(), "Distancia");
        rows = rows();
        assertEquals(17, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("ESTACION GULLMAN S.A.C.\nS/ 13.99/gal"));
        assertTrue(rows.get(16), rows.get(16).contains("S/ 14.49/gal"));
        // Matching is checked on the location suffix: every one of the 5 remaining rows ends with
        // the district and region.
        filter("Chiclayo");
        assertEquals(5, rows().size());
        for (String row : rows()) assertTrue(row, row.endsWith("CHICLAYO · LAMBAYEQUE"));
        Ui.tap(stations(), "Listo");

        // The command reopens the list already set to GLP and filtered to Castilla; the later
        // empty filter gives 29 rows again, the same count as GLP at the start.
        Ui.command(activity, "grifos de GLP más baratos en Castilla");
        rows = rows();
        assertEquals(6, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("GRIFO EL BOSQUE E.I.R.L.\nS/ 5.99/gal"));
        for (String row : rows) assertTrue(row, row.endsWith("CASTILLA · PIURA"));
        filter("");
        assertEquals(29, rows().size());

        // Permission has to be granted before the range can be narrowed; the fix is what makes the
        // range button read "15 km" and cuts the list to 14 rows.
        Ui.grantLocation();
        Ui.tap(stations(), "Todo Perú");
        Ui.fix(-5.21, -80.60);
        assertEquals(14, rows().size());
        // Choosing 5 km leaves 9 rows, and each one now shows a distance in km and belongs to
        // Piura.
        Ui.tap(stations(), "15 km");
        Ui.tap(Ui.dialogView(), "5 km");
        rows = rows();
        assertEquals(9, rows.size());
        for (String row : rows) assertTrue(row, row.contains(" km\n") && row.contains("PIURA"));

        // Clicks position 0 with no view through the ListView; the activity's card then shows that
        // station's price and address, plus the selection notice.
        list().performItemClick(null, 0, 0);
        Ui.idle();
        String card = Ui.screen(activity);
        assertTrue(card, card.contains("GRIFO EL BOSQUE E.I.R.L.\nS/ 5.99/gal · AV. PROGRESO 1030")
                && card.contains("Grifo seleccionado."));
    }

    /**
     * Three manual updates in a row: a newer cut is applied, the same cut again changes nothing,
     * and a newer cut with a station list cut short at 499 is refused so the old price stays.
     */
    @Test public void updateReplacesCutOnlyWhenNewerAndComplete() {
        Ui.tap(root, "Ruta");
        FuelPrices.setCut("2026-11-26 17:00");
        update("Corte de precios actualizado.");
        assertTrue(bosque(), bosque().contains("S/ 6.04/gal"));
        update("La fuente aún tiene el corte mostrado.");
        FuelPrices.setCut("2026-11-27 17:00");
        FuelPrices.limitStations(499);
        update("No pude consultar un corte nuevo. Se conservan los datos disponibles.");
        assertTrue(bosque(), bosque().contains("S/ 6.04/gal"));

        // On resume: a check needs a new half-day slot and 45 minutes since the last attempt.
        FuelPrices.reset();
        FuelPrices.setCut("2026-11-28 17:00");
        Ui.online(true);
        SharedPreferences checks = activity.getSharedPreferences("argos-fuel-updates", Context.MODE_PRIVATE);
        // Removing this key is what lets a resume count as a new slot; the only thing still
        // holding the check back is the recent "attempt" time.
        checks.edit().remove("checked").commit();
        // Clears the stub's log so the empty-list assertion below counts only requests made by
        // this resume.
        LocalServer.clearRequests();
        controller.pause().resume();
        // The condition never holds; the call only lets about a second pass so a check, had one
        // started, would have reached the server.
        Ui.waitFor(() -> false, 1000);
        assertEquals(new ArrayList<String>(), LocalServer.requests());
        // Moves the last attempt 46 minutes back, past the 45-minute gap, so the next resume does
        // reach the server.
        checks.edit().putLong("attempt", System.currentTimeMillis() - 46 * 60 * 1000).commit();
        controller.pause().resume();
        assertTrue(Ui.waitFor(() -> bosque().contains("S/ 6.14/gal"), 10000));
    }

    /**
     * The first file uses semicolons and decimal commas, and two rows have an empty date; the
     * screen reports 4 records for its 5 data rows.
     */
    @Test public void importedCsvIsListedByProductAndBadFilesAreRefused() {
        Ui.tap(root, "Ruta");
        Ui.tap(root, "Opciones");
        Ui.tap(Ui.dialogView(), "Comparar CSV local");
        answerPick("producto;grifo;ubicación;unidad;precio;fecha\n"
                + "Gasolina regular;Grifo Alba;Av. Grau 120, Piura;galón;15,59;2026-11-20\n"
                + "Gasolina regular;Grifo Zeta;Av. Progreso 40, Castilla;galón;15,29;\n"
                + "Gasohol premium;Grifo Alba;Av. Grau 120, Piura;galón;16,99;2026-11-20\n"
                + "GLP vehicular;Gas Norte;Av. Sullana 880, Piura;galón;6,15;2026-11-21\n"
                + "Diésel B5;Grifo Alba;Av. Grau 120, Piura;galón;14,10;\n");
        assertTrue(Ui.waitFor(() -> Ui.screen(activity).contains("Precios importados · 4 registros."), 5000));
        // Products are grouped under "product / unit" headings in alphabetical order, prices print
        // with a decimal point, and an empty date reads "Sin fecha declarada".
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Gasohol premium / galón\n"
                + "Grifo Alba  ·  S/ 16.99\nAv. Grau 120, Piura  ·  2026-11-20\n"
                + "Gasolina regular / galón\nGrifo Alba  ·  S/ 15.59\nAv. Grau 120, Piura  ·  2026-11-20\n"
                + "Grifo Zeta  ·  S/ 15.29\nAv. Progreso 40, Castilla  ·  Sin fecha declarada\n"));
        // Sorting by lowest price puts the 15.29 row ahead of the 15.59 row within the same
        // product.
        Ui.tap(root, "Menor precio");
        String screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("Gasolina regular / galón\nGrifo Zeta  ·  S/ 15.29\n"));
        // The lowercase text still matches "Castilla" in the location column, so matching ignores
        // case.
        Ui.field(root, "Distrito, grifo o producto").setText("castilla");
        Ui.tap(root, "Filtrar");
        screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("Grifo Zeta") && !screen.contains("Grifo Alba"));
        // The product chip combines with the text filter; GLP has no Castilla row in the file, so
        // the empty-result notice appears.
        Ui.tap(root, "GLP");
        assertTrue(Ui.screen(activity).contains("El archivo no tiene resultados para este filtro."));

        // This file lacks the price and date columns; it is refused, and clearing the filter then
        // shows that the first file's GLP row is still listed.
        answerPick("producto,grifo,ubicacion,unidad\nGLP,Gas Norte,Piura,galón\n");
        assertTrue(Ui.waitFor(() -> Ui.screen(activity).contains(
                "No pude importar el CSV. Faltan columnas en el CSV de precios."), 5000));
        Ui.field(root, "Distrito, grifo o producto").setText("");
        Ui.tap(root, "Filtrar");
        assertTrue(Ui.screen(activity).contains("Gas Norte  ·  S/ 6.15"));
    }

    /** Taps Importar precios and answers the document picker with the given file. */
    private void answerPick(String csv) {
        Ui.tap(root, "Importar precios");
        // Robolectric does not launch the picker; the started intent is only recorded, and is
        // checked to be a document-open request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Uri file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aprecios.csv");
        // The content resolver serves the CSV bytes for this URI, and receiveResult hands the URI
        // back as if the user had picked it.
        shadowOf(activity.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Opciones › Actualizar precios, then waits for the panel's notice. */
    private void update(String notice) {
        Ui.tap(root, "Opciones");
        Ui.tap(Ui.dialogView(), "Actualizar precios");
        // Waits up to 15 s, since the update goes through the stub server and is asynchronous.
        assertTrue(notice, Ui.waitFor(() -> Ui.screen(activity).contains(notice), 15000));
    }

    /** The Castilla station's row in Grifos, GLP, as the list shows it. */
    private String bosque() {
        // Opens the list on whatever product it shows, takes the last row whose name matches
        // (empty string if none), and closes it with Listo so the caller is back on the main
        // window.
        Ui.tap(root, "Grifos ·");
        String found = "";
        for (String row : rows()) if (row.startsWith("GRIFO EL BOSQUE")) found = row;
        Ui.tap(stations(), "Listo");
        return found;
    }

    /** The open "Grifos por combustible" dialog, under any chooser opened from it. */
    private static View stations() {
        // The shown-dialog list can also hold dialogs already closed, so isShowing and the title
        // decide which one is the live station list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && Ui.text(view).startsWith("Grifos por combustible")) return view;
        }
        throw new AssertionError("The station list is not open");
    }

    private static ListView list() {
        for (View view : Ui.views(stations())) if (view instanceof ListView) return (ListView) view;
        throw new AssertionError("No station list");
    }

    /** Every row of the station list in the open dialog, through its adapter, one text each. */
    private static List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        // Every row is built through the adapter with no recycled view, so rows that are not laid
        // out on screen are read too.
        for (int position = 0; position < list.getCount(); position++)
            rows.add(Ui.text(list.getAdapter().getView(position, null, list)).trim());
        return rows;
    }

    private static void filter(String text) {
        Ui.field(stations(), "Distrito o grifo").setText(text);
        Ui.tap(stations(), "Filtrar");
    }
}
