/*
 * Builds the whole driving screen in code: a map filling a FrameLayout, a guidance card pinned to
 * the top and a trip card pinned to the bottom holding metrics, Plan/Audio/Terminar buttons and a
 * status line. The constructor reads two map-appearance flags from shared preferences and builds
 * every view through render, so view() and resize() work right after construction. DriveService
 * pushes state through driveChanged, which stores it and calls update, and recenter and the
 * appearance dialog re-run update with that stored state. The following flag decides whether the
 * map tracks the vehicle: a drag or the Ruta button clears it, and GPS or an orientation change
 * sets it again.
 */
package pe.brimelix.demo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** Navigation panels kept visible over the resizable map. */
final class DrivePanel {
    private static final int BASE = 0xFF081420;
    private static final int PANEL = 0xFF122332;
    private static final int CONTROL = 0xFF20384B;
    private static final int MINT = 0xFF62E6C4;
    private static final int BLUE = 0xFF92D5FF;
    private static final int LIGHT = 0xFFF0F7FB;
    private static final int MUTED = 0xFFA7BDCA;
    /**
     * Preference keys in the "jarvis-settings" file; both flags default to true when the key is
     * absent.
     */
    private static final String VEHICLE_UP = "drive_vehicle_up";
    private static final String CAR_ICON = "drive_car_icon";

    private final MainActivity host;
    /**
     * Fed each fresh fix in update; its result is the heading passed to the map.
     */
    private final VehicleHeading heading = new VehicleHeading();
    private FrameLayout root;
    private View tripCard;
    private View maneuverCard;
    private FrameLayout.LayoutParams tripLayout;
    private FrameLayout.LayoutParams maneuverLayout;
    private TextView sign;
    private TextView distance;
    private TextView turn;
    private TextView road;
    private TextView destination;
    private TextView time;
    private TextView left;
    private TextView eta;
    private TextView message;
    private FuelMapView map;
    private SharedPreferences settings;
    private boolean vehicleUp;
    private boolean carIcon;
    private Button stop;
    /**
     * Last state received through driveChanged; null until the first one arrives, and update
     * treats null as "no guidance yet".
     */
    private DriveService.State state;
    /**
     * Route last drawn on the map, compared by reference in update.
     */
    private MapServices.Route shownRoute;
    private boolean following = true;
    /**
     * Starts empty so an empty first reply leaves the message line untouched and hidden.
     */
    private String lastReply = "";

    DrivePanel(MainActivity host) {
        this.host = host;
        settings = host.getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE);
        // These reads must come before render, because mapArea calls applyMapAppearance, which
        // uses both flags.
        vehicleUp = settings.getBoolean(VEHICLE_UP, true);
        carIcon = settings.getBoolean(CAR_ICON, true);
        render();
    }

    void close() {
        if (map != null) map.close();
    }

    View view() { return root; }

    /**
     * The width is compared raw against 500, not converted with dp; e.g. 600 gives cards of 342dp
     * and 390dp, while 400 stretches both to the parent width minus their margins. It relies on
     * render having created both cards and their layout params.
     */
    void resize(int width) {
        boolean wide = width >= 500;
        maneuverLayout.width = wide ? dp(342) : ViewGroup.LayoutParams.MATCH_PARENT;
        tripLayout.width = wide ? dp(390) : ViewGroup.LayoutParams.MATCH_PARENT;
        maneuverCard.setLayoutParams(maneuverLayout);
        tripCard.setLayoutParams(tripLayout);
    }

    private void render() {
        root = new FrameLayout(host);
        root.setBackgroundColor(BASE);
        // The map is added first so both cards, added later, draw above it.
        root.addView(mapArea(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        maneuverCard = guidancePanel();
        // The 83dp right margin keeps the card clear of the button rail: 63dp rail width plus its
        // 10dp end margin plus a 10dp gap.
        maneuverLayout = overlay(Gravity.TOP | Gravity.START, 10, 10, 83, 0);
        root.addView(maneuverCard, maneuverLayout);

        LinearLayout controls = column();
        controls.setBackground(shape(PANEL, 15));
        controls.setPadding(dp(7), dp(4), dp(7), dp(8));
        controls.addView(metrics(), fill());
        LinearLayout actions = row();
        actions.addView(button("Plan", false, host::openMapPlanning), weight(1));
        actions.addView(button("Audio", false, this::audioOptions), weight(1));
        stop = button("Terminar", false, () -> {
            // When DriveService does not handle the stop command, the button falls back to opening
            // the planner.
            if (!DriveService.handle(host, Commands.Kind.GUIDE_STOP)) host.openMapPlanning();
        });
        actions.addView(stop, weight(1.15f));
        controls.addView(actions, withTopMargin(dp(4)));
        message = text("", 13, MUTED, false);
        message.setMaxLines(2);
        message.setVisibility(View.GONE);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        controls.addView(message, withTopMargin(dp(4)));
        tripCard = controls;
        tripLayout = overlay(Gravity.BOTTOM | Gravity.START, 10, 0, 10, 24);
        root.addView(tripCard, tripLayout);
        // At this point state is still null, so this fills the cards with the placeholder texts.
        update(state);
    }

    void recenter() {
        // Only sets the flag and redraws; the camera follows again on the next fresh fix passed to
        // drivePosition.
        following = true;
        update(state);
    }

    private FrameLayout.LayoutParams overlay(int gravity, int left, int top,
                                             int right, int bottom) {
        // Full width by default; resize later narrows the width on wide screens.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private View mapArea() {
        FrameLayout area = new FrameLayout(host);
        area.setBackground(shape(PANEL, 15));
        area.setClipToOutline(true);
        // Station taps are ignored on this screen.
        map = new FuelMapView(host, station -> { });
        applyMapAppearance();
        map.setOnTouchListener((view, event) -> {
            // Only the first move while following pauses it; a tap without movement keeps
            // following.
            if (following && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                following = false;
                map.pauseFollowing();
            }
            // Returning false leaves the event unconsumed, so the map still pans and zooms.
            return false;
        });
        area.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout mapControls = column();
        Button gps = button("GPS", true, this::recenter);
        gps.setContentDescription("Centrar vehículo");
        mapControls.addView(gps, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        mapControls.addView(button("Ruta", false, () -> {
            following = false;
            // Stops following so the next fix doesn't pull the camera away from the whole-route
            // view; does nothing before the first state.
            if (state != null) map.fitRoute(state.route.path);
        }), withTopMargin(dp(5), dp(50)));
        Button vista = button("Vista", false, this::chooseMapAppearance);
        vista.setContentDescription("Cambiar icono y orientación del mapa");
        mapControls.addView(vista, withTopMargin(dp(5), dp(50)));
        FrameLayout.LayoutParams rail =
                new FrameLayout.LayoutParams(dp(63), ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.END | Gravity.TOP);
        rail.setMargins(0, dp(10), dp(10), 0);
        area.addView(mapControls, rail);

        TextView attribution = text("© OpenStreetMap · OSRM / BRouter", 11, LIGHT, false);
        attribution.setPadding(dp(7), dp(5), dp(7), dp(5));
        attribution.setBackground(shape(0xE5162736, 8));
        attribution.setOnClickListener(ignored -> new AlertDialog.Builder(host)
                .setTitle("Datos de navegación")
                .setMessage("Cartografía de OpenStreetMap. Rutas con OSRM o BRouter y los datos descargados.")
                .setNeutralButton("Corregir mapa", (dialog, which) -> openAttribution())
                .setPositiveButton("Cerrar", null)
                .show());
        area.addView(attribution, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        return area;
    }

    private void applyMapAppearance() {
        // Pushes both flags to the map and rewrites the accessibility description to match them.
        map.driveAppearance(vehicleUp, carIcon);
        map.setContentDescription("Mapa de la ruta. "
                + (vehicleUp ? "Rumbo arriba" : "Norte arriba")
                + ". El vehículo se muestra como "
                + (carIcon ? "un auto." : "una flecha."));
    }

    private void chooseMapAppearance() {
        LinearLayout content = column();
        content.setPadding(dp(20), dp(6), dp(20), dp(8));
        content.addView(text("Orientación", 16, LIGHT, true), fill());
        RadioGroup orientation = new RadioGroup(host);
        int up = addMapChoice(orientation, "Rumbo arriba");
        int north = addMapChoice(orientation, "Norte arriba");
        // The initial check is made before the listener is attached, so opening the dialog doesn't
        // write preferences.
        orientation.check(vehicleUp ? up : north);
        orientation.setOnCheckedChangeListener((group, id) -> {
            // Each choice is saved at once with apply(), so closing with Listo has nothing left to
            // commit.
            vehicleUp = id == up;
            settings.edit().putBoolean(VEHICLE_UP, vehicleUp).apply();
            // Changing orientation resumes following and redraws; the icon choice below only
            // restyles the map.
            following = true;
            applyMapAppearance();
            update(state);
        });
        content.addView(orientation, fill());
        content.addView(text("Icono del vehículo", 16, LIGHT, true),
                withTopMargin(dp(8)));
        RadioGroup icon = new RadioGroup(host);
        int auto = addMapChoice(icon, "Auto");
        int arrow = addMapChoice(icon, "Flecha");
        icon.check(carIcon ? auto : arrow);
        icon.setOnCheckedChangeListener((group, id) -> {
            carIcon = id == auto;
            settings.edit().putBoolean(CAR_ICON, carIcon).apply();
            applyMapAppearance();
        });
        content.addView(icon, fill());
        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        new AlertDialog.Builder(host)
                .setTitle("Vista del mapa")
                .setView(scroll)
                .setPositiveButton("Listo", null)
                .show();
    }

    private int addMapChoice(RadioGroup group, String label) {
        RadioButton choice = new RadioButton(host);
        // A generated id lets the RadioGroup track the checked button; the returned id is what the
        // listeners compare against.
        choice.setId(View.generateViewId());
        choice.setText(label);
        choice.setMinHeight(dp(45));
        group.addView(choice, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return choice.getId();
    }

    private void openAttribution() {
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.openstreetmap.org/fixthemap")));
        } catch (ActivityNotFoundException ignored) {
            message.setText("El equipo necesita un navegador para abrir el enlace de OpenStreetMap.");
            message.setVisibility(View.VISIBLE);
        }
    }

    private View guidancePanel() {
        LinearLayout card = column();
        card.setPadding(dp(12), dp(8), dp(11), dp(8));
        card.setBackground(shape(PANEL, 14));
        // guidancePanel assigns destination, sign, distance, turn and road; update uses all of
        // them and checks destination to know they exist.
        destination = text("", 13, BLUE, true);
        destination.setSingleLine();
        destination.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(destination, fill());

        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The sign starts as an up arrow; update replaces it with the maneuver symbol or the
        // arrival flag.
        sign = text("↑", 40, BASE, true);
        sign.setGravity(Gravity.CENTER);
        sign.setBackground(shape(MINT, 11));
        row.addView(sign, new LinearLayout.LayoutParams(dp(65), dp(65)));

        LinearLayout texts = column();
        texts.setPadding(dp(11), 0, 0, 0);
        distance = text("", 26, MINT, true);
        texts.addView(distance, fill());
        turn = text("", 17, LIGHT, true);
        turn.setMaxLines(2);
        texts.addView(turn, fill());
        road = text("", 13, MUTED, false);
        road.setMaxLines(2);
        texts.addView(road, fill());
        // Zero width with weight 1 lets the text column take whatever space the 65dp sign leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row, withTopMargin(dp(5)));
        return card;
    }

    private View metrics() {
        LinearLayout row = row();
        row.setPadding(dp(8), dp(5), dp(5), dp(5));
        row.setBackground(shape(PANEL, 12));
        // Three equal-weight columns; update writes into the returned value views.
        time = stat(row, "Tiempo");
        left = stat(row, "Distancia");
        eta = stat(row, "Llegada est.");
        return row;
    }

    private TextView stat(LinearLayout parent, String label) {
        LinearLayout column = column();
        column.setPadding(dp(4), 0, dp(4), 0);
        // Each value starts as a dash placeholder, with its label below it.
        TextView value = text("—", 18, LIGHT, true);
        value.setSingleLine();
        value.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(value, fill());
        column.addView(text(label, 11, MUTED, false), fill());
        parent.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return value;
    }

    private void audioOptions() {
        // A null state counts as not muted, so the first item then offers silencing.
        boolean muted = state != null && state.muted;
        String actionLabel = muted ? "Activar indicaciones" : "Silenciar indicaciones";
        // Item order must match the label array below, since the click index picks the command
        // from this array.
        Commands.Kind[] kinds = new Commands.Kind[]{
                muted ? Commands.Kind.GUIDE_SOUND : Commands.Kind.GUIDE_SILENCE,
                Commands.Kind.MUSIC_PREVIOUS,
                Commands.Kind.MUSIC_TOGGLE,
                Commands.Kind.MUSIC_NEXT,
                Commands.Kind.MUSIC_APP
        };
        new AlertDialog.Builder(host)
                .setTitle("Audio del viaje")
                .setItems(new String[]{actionLabel, "Pista anterior",
                                "Reproducir o pausar", "Siguiente pista", "Abrir reproductor"},
                        (dialog, index) -> {
                            // DriveService gets the first chance at each command; otherwise
                            // MusicControls runs it and any non-null status text is shown.
                            if (DriveService.handle(host, kinds[index])) return;
                            String status = MusicControls.dispatch(host, kinds[index]);
                            if (status != null) {
                                message.setText(status);
                                message.setVisibility(View.VISIBLE);
                            }
                        })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    void driveChanged(DriveService.State driveState) {
        state = driveState;
        update(driveState);
    }

    private void update(DriveService.State driveState) {
        if (destination == null) return;
        // With no state, only the guidance card changes; the metrics and message keep whatever
        // they showed before.
        if (driveState == null) {
            destination.setText(DriveService.active() ? "Preparando guía…" : "Sin una guía activa");
            turn.setText(DriveService.active() ? "Esperando ubicación" : "Vuelve al mapa y elige un destino");
            distance.setVisibility(View.GONE);
            road.setVisibility(View.GONE);
            return;
        }
        DriveProgress.Snapshot p = driveState.progress;
        // Maneuver details, remaining time and ETA are shown only while this holds; otherwise the
        // card falls back to the service's guidance text.
        boolean tracking = driveState.gpsFresh && p.hasPosition
                && !p.searchingRoute && !driveState.finished
                && !driveState.recalculating;
        destination.setText(driveState.destination.name
                + (driveState.route.offline ? " · Sin conexión" : ""));

        // Redraw zone, destination and path only when the route object changes.
        if (driveState.route != shownRoute) {
            // Reference comparison: a new Route object redraws even with identical content, while
            // changes inside the same object are not redrawn.
            shownRoute = driveState.route;
            map.showZone(driveState.zone);
            map.showDestination(driveState.destination.point);
            map.route(driveState.route.path);
        }
        // Updated on every state; null is passed when there is no stop.
        map.showStop(driveState.stop == null ? null : driveState.stop.point);
        // Stale fixes are skipped, so the map keeps the last drawn position; following is turned
        // off once the trip is finished.
        if (driveState.fix != null && driveState.gpsFresh) {
            map.drivePosition(driveState.fix, heading.update(driveState.fix),
                    p.pathSegment, following && !driveState.finished);
        }
        if (tracking && p.next != null) {
            sign.setText(p.next.turn.symbol);
            distance.setText(Maneuver.metricDistance(p.toNext));
            turn.setText(p.next.instruction);
            road.setText(p.next.road);
        } else {
            // Not tracking: a flag after arrival, otherwise a plain up arrow.
            sign.setText(p.arrived ? "⚑" : "↑");
            distance.setText("");
            turn.setText(driveState.guidance);
            road.setText("");
        }
        // Visibility follows the text, so an empty road name or distance collapses its line.
        distance.setVisibility(distance.getText().length() == 0 ? View.GONE : View.VISIBLE);
        road.setVisibility(road.getText().length() == 0 ? View.GONE : View.VISIBLE);

        // Arrival forces zeros; remaining distance is shown even when not tracking, while time and
        // ETA fall back to a dash.
        time.setText(p.arrived ? "0 min" : tracking ? compactTime(p.remainingSeconds) : "—");
        left.setText(p.arrived ? "0 km" : Maneuver.metricDistance(p.remainingMeters));
        eta.setText(tracking ? DriveService.arrival(host, p.remainingSeconds) : "—");
        stop.setText(driveState.finished ? "Cerrar" : "Terminar");

        // Only a changed reply overwrites the message, so a status set by the audio menu or the
        // link fallback stays until the service's reply changes.
        if (!driveState.reply.equals(lastReply)) {
            lastReply = driveState.reply;
            message.setText(driveState.reply);
            message.setVisibility(driveState.reply.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private static String compactTime(double seconds) {
        // Rounds up to whole minutes with a minimum of one; e.g. 3725 s is 62.08, ceiled to 63,
        // giving "1 h 3 min", and 0 or 30 s gives "1 min".
        int minutes = Math.max(1, (int) Math.ceil(seconds / 60.0));
        return (minutes < 60 ? minutes + "" : (minutes / 60) + " h " + (minutes % 60)) + " min";
    }

    private Button button(String label, boolean filled, Runnable action) {
        Button button = new Button(host);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(filled ? BASE : LIGHT);
        // Removing the state-list animator drops the default press elevation, so buttons stay flat
        // over the cards.
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        // Both minimum widths are cleared so layout weights alone set button widths.
        button.setMinimumWidth(0);
        button.setPadding(dp(7), 0, dp(7), 0);
        // The ripple is drawn over the rounded shape; a null mask lets the content shape bound it.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), shape(filled ? MINT : CONTROL, 9), null));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private TextView text(String content, int sp, int color, boolean medium) {
        TextView view = new TextView(host);
        view.setText(content);
        // Sizes are in sp, so they scale with the user's font setting.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(
                medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams withTopMargin(int top) {
        return withTopMargin(top, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Full-width params with the given height; the one-argument form wraps its content.
     */
    private static LinearLayout.LayoutParams withTopMargin(int top, int height) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = top;
        return params;
    }

    private LinearLayout.LayoutParams weight(float value) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(43), value);
        params.rightMargin = dp(4);
        return params;
    }

    /**
     * LinearLayout defaults to horizontal, so no orientation is set here.
     */
    private LinearLayout row() { return new LinearLayout(host); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // Scales by screen density and rounds; e.g. at density 2.625, 10dp becomes 26.25 and
        // rounds to 26 pixels.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }
}
