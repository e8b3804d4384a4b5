/*
 * Starts MainActivity under Robolectric and drives it through Ui by visible text. The first test
 * checks that the home page shows the fuel figures and all four tab labels, and that tapping tabs
 * switches pages. The second test checks that horizontal swipes on the ArgosShell move between
 * neighbouring tabs. It also checks that the page shown survives activity recreation and that back
 * then returns to the home content.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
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
        // The whole home text is the assertion message, so a failure prints the screen.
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

    @Test public void swipeBackAndRecreationKeepThePageChain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        Ui.tap(root, "Vehículo");
        // A swipe ending right of its start moves to the tab on the left.
        ArgosShell shell = (ArgosShell) Ui.views(root).stream()
                .filter(view -> view instanceof ArgosShell).findFirst().get();
        swipe(shell, 0.2f, 0.8f);
        // Tabs run Inicio, Ruta, Cámaras, Vehículo, so the left neighbour of Vehículo is Cámaras,
        // and the vehicle header must be gone.
        assertTrue(Ui.text(root).contains("Cámaras") && !Ui.text(root).contains("Vehículo · JAC JS2"));
        swipe(shell, 0.8f, 0.2f);
        assertTrue(Ui.text(root).contains("Vehículo · JAC JS2"));

        controller.recreate();
        // recreate builds a new activity, so lookups must read its decor view rather than the
        // destroyed one's.
        root = controller.get().getWindow().getDecorView();
        Ui.idle();
        assertTrue(Ui.text(root).contains("Vehículo · JAC JS2"));
        controller.get().onBackPressed();
        Ui.idle();
        assertTrue(Ui.text(root).contains("Autonomía estimada"));
    }

    /**
     * Sends one drag along the view's vertical middle: down, one move at the midpoint 20 ms later,
     * up at 40 ms, then runs the looper. from and to are fractions of the width; 0.2 to 0.8 on a
     * 1000 px view goes through 200, 500 and 800.
     */
    private static void swipe(View view, float from, float to) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float start = view.getWidth() * from;
        float end = view.getWidth() * to;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (start + end) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, end, y, 0));
        Ui.idle();
    }
}
