package pe.brimelix.demo;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void homeShowsFuelAndTabsSwitchPages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        String home = Ui.text(root);
        assertTrue(home, home.contains("Gasolina") && home.contains("GLP")
                && home.contains("Autonomía estimada") && home.contains("Datos del vehículo"));
        for (String tab : new String[] {"Inicio", "Ruta", "Cámaras", "Vehículo"}) {
            assertTrue(tab, Ui.find(root, tab) != null);
        }
        Ui.tap(root, "Vehículo");
        assertTrue(Ui.text(root).contains("Vehículo · JAC JS2"));
        Ui.tap(root, "Ruta");
        Ui.tap(root, "Inicio");
        assertTrue(Ui.text(root).contains("Autonomía estimada"));
    }
}
