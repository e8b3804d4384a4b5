/*
 * Lets tests treat the view hierarchy like a user's screen. views walks the visible views
 * depth-first, text and find read each view's text or content description, and tap clicks the
 * matching view, its nearest clickable ancestor or a list item. Dialog helpers only see the latest
 * dialog while it is showing. The remaining methods set device state through Robolectric shadows:
 * connectivity, location permission and GPS fixes. Each action ends with idle so its effects are
 * on screen before the next check.
 */
package pe.brimelix.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens the way a user does: finds views by their text and taps them. */
final class Ui {
    private Ui() {}

    /**
     * Runs every task due now on the main looper without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, letting background work finish. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // Uses the wall clock, not the looper's, because background work runs in real time; the
        // condition is checked after each idle, so work already queued counts.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // An interruption ends the wait as a failure.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        // Invisible and gone views are skipped together with all their children, so hidden pages
        // are never read.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        all.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
        }
    }

    /** All visible text of a view tree, one line per view, as a reader of the screen sees it. */
    static String text(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root)) {
            // EditText is a TextView, so typed input is read too; other views contribute their
            // content description, which covers icon buttons.
            CharSequence value = view instanceof TextView ? ((TextView) view).getText()
                    : view.getContentDescription();
            // Each value ends with a newline, so a check for a value wrapped in newlines matches
            // only a whole line.
            if (value != null && value.length() > 0) out.append(value).append('\n');
        }
        return out.toString();
    }

    static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The first visible view whose text or description is the words, else one that contains them. */
    static View find(View root, String words) {
        View containing = null;
        for (View view : views(root)) {
            CharSequence value = view instanceof TextView ? ((TextView) view).getText()
                    : view.getContentDescription();
            if (value == null) continue;
            // An exact match wins even when a containing one came earlier: for "Vehículo", the tab
            // label beats a preceding "Vehículo · JAC JS2".
            if (value.toString().equals(words)) return view;
            if (containing == null && value.toString().contains(words)) containing = view;
        }
        return containing;
    }

    static void tap(View root, String words) {
        View view = find(root, words);
        // List entries without a drawn view are tried only when no visible view matches.
        if (view == null && pick(root, words)) return;
        if (view == null) throw new AssertionError("No \"" + words + "\" on screen:\n" + text(root));
        // Climbs from a label to its first clickable ancestor.
        while (!view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            // A list entry is tapped through its list, as a touch on the row would be.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // The row's position comes from the list, so the click reports the entry that was
                // actually drawn.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        idle();
    }

    /** Picks a list entry that is not drawn yet, as scrolling to it and tapping it would. */
    private static boolean pick(View root, String words) {
        for (View view : views(root)) {
            if (!(view instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++) {
                Object item = list.getItemAtPosition(position);
                if (item == null || !item.toString().contains(words)) continue;
                // A fresh row view is built from the adapter to pass along, since the entry has no
                // drawn row.
                list.performItemClick(list.getAdapter().getView(position, null, list), position,
                        list.getItemIdAtPosition(position));
                idle();
                return true;
            }
        }
        return false;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog yields null even if it was the latest shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static View dialogView() {
        Dialog dialog = dialog();
        if (dialog == null) throw new AssertionError("No dialog is showing");
        return dialog.getWindow().getDecorView();
    }

    /** Taps an entry of the gear button's settings list. */
    static void settings(Activity activity, String entry) {
        tap(activity.getWindow().getDecorView(), "Ajustes y comandos");
        tap(dialogView(), entry);
    }

    /** Types a command into Ajustes › Escribir comando and sends it. */
    static void command(Activity activity, String phrase) {
        settings(activity, "Escribir comando");
        AlertDialog entry = (AlertDialog) dialog();
        EditText input = null;
        // The last text field of the dialog receives the phrase.
        for (View view : views(entry.getWindow().getDecorView())) {
            if (view instanceof EditText) input = (EditText) view;
        }
        input.setText(phrase);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first visible text field whose hint starts with the words. */
    static EditText field(View root, String hint) {
        for (View view : views(root)) {
            // String.valueOf turns a missing hint into "null" instead of throwing.
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(hint))
                return (EditText) view;
        }
        throw new AssertionError("No field " + hint + ":\n" + text(root));
    }

    /** The device's connection: with or without internet. */
    static void online(boolean internet) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh capability set replaces the active network's, so with internet false it carries
        // no capabilities at all.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The user allows Argos the device's location. */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix at the place, taken now, 8 m accurate. */
    static void fix(double lat, double lon) {
        fix(lat, lon, 0, 0);
    }

    /** A GPS fix, moving at the speed (m/s) and bearing when the speed is above 0. */
    static void fix(double lat, double lon, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        // At zero speed, speed and bearing stay unset on the Location.
        if (speed > 0) { location.setSpeed(speed); location.setBearing(bearing); }
        // Both the wall time and the elapsed-realtime stamp are taken from now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // idle runs whatever the simulated update queued on the main looper.
        idle();
    }
}
