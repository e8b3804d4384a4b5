/*
 * Builds the travel screen: the map fills one region and a strip of panels sits beside it on wide
 * landscape screens or below it otherwise. The strip holds a music panel and one user-chosen card,
 * which is saved in shared preferences and rebuilt in place to show fuel range, route status or a
 * camera preview. The owner calls setActive as the screen gains or loses focus, driveChanged with
 * each drive update, and close once at the end. The active flag gates both media-session listening
 * and preview playback. Track data comes from the first active media session, queried through the
 * notification listener component and refreshed by controller callbacks on the main thread.
 */
package pe.brimelix.demo;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class TravelDashboard {
    /**
     * ARGB colours shared by panel backgrounds, control backgrounds, text and buttons.
     */
    private static final int PANEL = 0xff122332, CONTROL = 0xff1b3446, TEXT = 0xfff0f7fb, MUTED = 0xffa7bdca,
            AMBER = 0xffffc46d, MINT = 0xff62e6c4;
    /**
     * The es-PE locale formats the fuel estimates and lowercases camera labels for menu items and
     * content descriptions.
     */
    private static final Locale NUMBER = new Locale("es", "PE");
    /**
     * Holds Card.name(); readCard falls back to AUTONOMY when the value is missing or no longer
     * matches a constant.
     */
    private static final String CARD_KEY = "travel_dashboard_card";

    /**
     * Each constant is one choice for the auxiliary card. camera is non-null only for the four
     * camera cards, and buildCard uses that to show a preview instead of text rows. The choice is
     * persisted by name, so renaming a constant makes a saved choice fall back to AUTONOMY.
     */
    enum Card {
        AUTONOMY("Autonomía", null), FRONT_CAMERA("Delantera", CameraSource.View.FRONT),
        REAR_CAMERA("Trasera", CameraSource.View.REAR), LEFT_CAMERA("Izquierda", CameraSource.View.LEFT),
        RIGHT_CAMERA("Derecha", CameraSource.View.RIGHT), ROUTE_STATUS("Estado de ruta", null);

        final String label;
        final CameraSource.View camera;

        Card(String label, CameraSource.View camera) {
            this.label = label;
            this.camera = camera;
        }
    }

    private final MainActivity host;
    private final View map;
    private final CameraSource cameras;
    private final Consumer<CameraSource.View> openCamera;
    private final Runnable openFuelStops;
    private final MediaSessionManager media;
    private final ComponentName listenerComponent;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout root, mapFrame;
    private final LinearLayout panels, auxiliary;
    private final TextView auxiliaryTitle, trackLabel, trackDetail;
    private final Button editCard, playPause, mediaAccess;
    private Card card;
    /**
     * These are null while a camera card is shown, and refreshFuel and renderStatus return early
     * in that case.
     */
    private TextView primaryValue, secondaryValue, detail;
    private CameraPreview preview;
    /**
     * closed makes setActive and session callbacks no-ops after close. listeningToSessions is true
     * only while the sessions listener is registered, and renderTrack also uses it to pick its
     * texts.
     */
    private boolean active, closed, listeningToSessions;
    /**
     * The controller that currently has musicCallback registered; it must be unregistered before
     * it is replaced or dropped.
     */
    private MediaController player;
    /**
     * The last state passed to driveChanged; it stays null until the first update.
     */
    private DriveService.State driveState;

    private final MediaSessionManager.OnActiveSessionsChangedListener sessions = this::selectSession;
    /**
     * Metadata and playback changes only re-render. When the session is destroyed, the sessions
     * are queried again so the next one can be picked.
     */
    private final MediaController.Callback musicCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            renderTrack();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            renderTrack();
        }

        @Override
        public void onSessionDestroyed() {
            readSessions();
        }
    };

    /**
     * The layout decision is made once from width and height. sideWidth's result is passed through
     * dp, so the caller's sizes are treated as dp. Sessions are not read here; that waits for
     * setActive(true).
     */
    TravelDashboard(MainActivity host, View map, CameraSource cameras, int width, int height,
                    Consumer<CameraSource.View> openCamera, Runnable openFuelStops) {
        this.host = host;
        this.map = map;
        this.cameras = cameras;
        this.openCamera = openCamera;
        this.openFuelStops = openFuelStops;
        card = readCard(host);
        media = host.getSystemService(MediaSessionManager.class);
        listenerComponent = new ComponentName(host, TravelMediaListener.class);
        boolean sidePanel = sidePanel(width, height);
        // panels is assigned later in this constructor, but onSizeChanged runs only after layout,
        // by which time it is set.
        root = new FrameLayout(host) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Below 268 dp of height the panels are hidden so the map gets the whole view.
                // syncPreview then pauses any camera preview that can no longer be seen.
                int visibility = h >= dp(268) ? View.VISIBLE : View.GONE;
                if (panels.getVisibility() != visibility) {
                    panels.setVisibility(visibility);
                    syncPreview();
                }
            }
        };
        LinearLayout layout = column();
        // A horizontal outer row puts the map and the panels side by side; otherwise they are
        // stacked.
        if (sidePanel) layout.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mapFrame = new FrameLayout(host);
        mapFrame.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The weight of 1 along the layout's axis lets the map take whatever space the fixed-size
        // panel strip leaves.
        layout.addView(mapFrame, sidePanel ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1) :
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        panels = column();
        // Panels stack vertically in the side column, and music and card sit side by side in the
        // bottom strip.
        if (!sidePanel) panels.setOrientation(LinearLayout.HORIZONTAL);
        panels.setPadding(dp(6), dp(5), dp(6), dp(5));
        // The side column is sideWidth dp wide; for example, a width of 800 gives 240 dp. The
        // bottom strip is fixed at 165 dp high.
        layout.addView(panels, sidePanel ? new LinearLayout.LayoutParams(dp(sideWidth(width)), ViewGroup.LayoutParams.MATCH_PARENT) :
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(165)));

        LinearLayout musicPanel = panel();
        LinearLayout musicHeader = header();
        musicHeader.addView(text("Música", 14, TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        musicHeader.addView(button("↗", "Abrir reproductor", this::openPlayer),
                new LinearLayout.LayoutParams(dp(43), dp(40)));
        musicPanel.addView(musicHeader);
        trackLabel = text("", 14, TEXT, true);
        trackDetail = text("", 12, MUTED, false);
        musicPanel.addView(trackLabel, wrap());
        musicPanel.addView(trackDetail, wrap());
        LinearLayout controlsRow = header();
        controlsRow.addView(button("‹‹", "Pista anterior", () -> command(Commands.Kind.MUSIC_PREVIOUS)),
                controlSize(sidePanel));
        // Kept as a field so renderTrack can swap its glyph and description with the playback
        // state.
        playPause = button("▶", "Reproducir o pausar", () -> command(Commands.Kind.MUSIC_TOGGLE));
        controlsRow.addView(playPause, controlSize(sidePanel));
        controlsRow.addView(button("››", "Siguiente pista", () -> command(Commands.Kind.MUSIC_NEXT)),
                controlSize(sidePanel));
        musicPanel.addView(controlsRow, spaced(4));
        // renderTrack hides this button while sessions are being listened to or when no session
        // manager exists.
        mediaAccess = button("Datos de pista", "Dar acceso a los datos de la sesión musical", this::askMediaAccess);
        musicPanel.addView(mediaAccess, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
        LinearLayout.LayoutParams musicParams = sidePanel ?
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // The gap between music and card is a right margin in the bottom row and a bottom margin
        // in the side column.
        musicParams.setMargins(0, 0, sidePanel ? 0 : dp(6), sidePanel ? dp(6) : 0);
        panels.addView(musicPanel, musicParams);

        LinearLayout cardPanel = panel();
        LinearLayout cardHeader = header();
        auxiliaryTitle = text("", 14, TEXT, true);
        cardHeader.addView(auxiliaryTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // driveChanged disables this button while the vehicle is moving.
        editCard = button("+", "Elegir tarjeta del tablero", () -> chooseCard(cardHeader));
        cardHeader.addView(editCard, new LinearLayout.LayoutParams(dp(43), dp(40)));
        cardPanel.addView(cardHeader);
        auxiliary = column();
        cardPanel.addView(auxiliary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panels.addView(cardPanel, sidePanel ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1) :
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        buildCard();
        renderTrack();
    }

    /**
     * Returns the width left for the map. For example, 800×480 gets a side panel, so 800 − 240 =
     * 560; a width of 500 stays 500.
     */
    static int mapWidth(int width, int height) {
        return sidePanel(width, height) ? width - sideWidth(width) : width;
    }

    private static boolean sidePanel(int width, int height) {
        // Requires landscape with a width of at least 540 and a height of at least 300. For
        // example, 800×480 qualifies, but 800×280 does not.
        return width >= 540 && width > height && height >= 300;
    }

    private static int sideWidth(int width) {
        // Returns 30% of the width, clamped to 190–270. For example, 540 → 162 → 190, and 1000 →
        // 300 → 270.
        return Math.max(190, Math.min(270, Math.round(width * .30f)));
    }

    static void saveCard(Context context, Card card) {
        layoutSettings(context).edit().putString(CARD_KEY, card.name()).apply();
    }

    /**
     * valueOf throws IllegalArgumentException for a name that is not a constant, so stale saved
     * values also give AUTONOMY.
     */
    private static Card readCard(Context context) {
        try {
            return Card.valueOf(layoutSettings(context).getString(CARD_KEY, Card.AUTONOMY.name()));
        } catch (IllegalArgumentException ignored) {
            return Card.AUTONOMY;
        }
    }

    private static SharedPreferences layoutSettings(Context context) {
        return context.getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE);
    }

    View view() {
        return root;
    }

    /**
     * Returning early when the value is unchanged keeps the sessions listener from being
     * registered twice. Activating queries sessions and registers the listener; deactivating
     * unregisters it and drops the controller. Preview playback then follows the new flag.
     */
    void setActive(boolean active) {
        if (closed || this.active == active) return;
        this.active = active;
        if (this.active) readSessions();
        else clearSessions();
        syncPreview();
    }

    void driveChanged(DriveService.State state) {
        driveState = state;
        // Editing counts as unsafe only with a fresh GPS fix that reports a speed of at least 1.4.
        // For example, a speed of 2.0 with fresh GPS disables the button at half alpha, while
        // stale GPS leaves it enabled.
        boolean movingHard = state != null && state.gpsFresh && state.fix != null
                && state.fix.hasSpeed && state.fix.speed >= 1.4;
        editCard.setEnabled(!movingHard);
        editCard.setAlpha(movingHard ? .5f : 1f);
        // Both refreshers are called unconditionally here or guarded by card, and each returns
        // early when its card is not shown.
        refreshFuel();
        if (card == Card.ROUTE_STATUS) renderStatus();
    }

    /**
     * The fuel preferences are reread on each call. The stop line shows only for an unfinished
     * drive that has a planned stop.
     */
    void refreshFuel() {
        if (card != Card.AUTONOMY || primaryValue == null) return;
        SharedPreferences preferences = host.getSharedPreferences("jarvis-fuel", Context.MODE_PRIVATE);
        primaryValue.setText(estimate(preferences, DemoData.Fuel.GASOLINE));
        secondaryValue.setText(estimate(preferences, DemoData.Fuel.LPG));
        if (driveState == null || driveState.finished || driveState.stop == null) detail.setVisibility(View.GONE);
        else {
            detail.setText("Parada · " + driveState.stop.name);
            detail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * close can be called more than once. Removing the map from mapFrame frees the view to be
     * added to another parent, since an Android view can have only one parent.
     */
    void close() {
        if (closed) return;
        closed = true;
        active = false;
        clearSessions();
        releasePreview();
        mapFrame.removeView(map);
    }

    private void chooseCard(View anchor) {
        PopupMenu menu = new PopupMenu(host, anchor);
        Card[] cards = Card.values();
        // Menu item ids are indexes into cards, which lets the click listener map an id straight
        // back to its Card.
        for (int i = 0; i < cards.length; i++) {
            Card option = cards[i];
            String label = option.camera == null ? option.label :
                    "Cámara " + option.label.toLowerCase(NUMBER);
            menu.getMenu().add(0, i, i, label).setCheckable(true).setChecked(option == card);
        }
        menu.setOnMenuItemClickListener(item -> {
            // The choice is saved before rebuilding, so readCard restores it in the next
            // dashboard.
            card = cards[item.getItemId()];
            saveCard(host, card);
            buildCard();
            return true;
        });
        menu.show();
    }

    /**
     * The previous preview is released first so a camera clip does not keep running behind a text
     * card. The rows are nulled so refreshFuel and renderStatus skip while a camera card is shown.
     */
    private void buildCard() {
        releasePreview();
        auxiliary.removeAllViews();
        detail = secondaryValue = primaryValue = null;
        auxiliaryTitle.setText(card.label);
        if (card.camera != null) {
            showCamera();
            return;
        }
        primaryValue = text("", 13, TEXT, true);
        secondaryValue = text("", 12, MUTED, false);
        detail = text("", 12, AMBER, false);
        auxiliary.addView(primaryValue, wrap());
        auxiliary.addView(secondaryValue, spaced(3));
        auxiliary.addView(detail, spaced(3));
        // The autonomy card gets the fuel-stops button and fuel figures; any other non-camera
        // card, which can only be ROUTE_STATUS, shows route status.
        if (card == Card.AUTONOMY) {
            Button stops = button("Grifos", "Buscar grifos y planear parada", openFuelStops);
            auxiliary.addView(stops, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(39)));
            refreshFuel();
        } else renderStatus();
    }

    /**
     * The preview and a status overlay sit in a rounded, clipped frame. Tapping the frame hands
     * the camera view to openCamera. The clip is loaded right away, but syncPreview decides
     * whether it plays.
     */
    private void showCamera() {
        CameraSource.View view = card.camera;
        TextView note = text("Simulación", 11, AMBER, true);
        auxiliary.addView(note, wrap());
        FrameLayout frame = new FrameLayout(host);
        frame.setBackground(shape(0xff0a1520));
        frame.setClipToOutline(true);
        TextView status = text("Cargando…", 12, MUTED, false);
        status.setGravity(Gravity.CENTER);
        preview = new CameraPreview(host, state -> {
            // An empty state hides the overlay, a state starting with "Cargando" shows loading,
            // and any other text shows the unavailable message.
            status.setText(state.isEmpty() ? "" : state.startsWith("Cargando") ? "Cargando…" : "Vista no disponible");
            status.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        });
        // The preview is hidden from accessibility because the clickable frame carries the content
        // description.
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setContentDescription("Ampliar vista de simulación de la cámara " +
                view.label.toLowerCase(NUMBER));
        frame.setClickable(true);
        frame.setFocusable(true);
        frame.setOnClickListener(ignored -> openCamera.accept(view));
        auxiliary.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        preview.show(cameras.clipFor(view));
        syncPreview();
    }

    /**
     * Plays only when the dashboard is active and the panels are visible.
     */
    private void syncPreview() {
        if (preview != null) preview.setPlaybackActive(active && panels.getVisibility() == View.VISIBLE);
    }

    private void releasePreview() {
        if (preview == null) return;
        // Clears, then closes, then nulls the preview, so syncPreview and later releases skip it.
        preview.clear();
        preview.close();
        preview = null;
    }

    private void renderStatus() {
        if (primaryValue == null) return;
        // Detail is hidden by default and shown only when a zone is known.
        detail.setVisibility(View.GONE);
        if (driveState == null || driveState.finished) {
            primaryValue.setText("Sin ruta activa");
            secondaryValue.setText("Elige un destino en el mapa");
            return;
        }
        // Recalculating takes priority over the GPS freshness text.
        primaryValue.setText(driveState.recalculating ? "Recalculando" :
                driveState.gpsFresh ? "GPS activo" : "Esperando GPS");
        secondaryValue.setText(driveState.route.offline ? "Ruta calculada sin internet" : "Guía en curso");
        if (driveState.zone != null) {
            detail.setText(driveState.zone.info.name);
            detail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For example, an amount of 40 with an efficiency of 12.5 gives "<label> 500 km · demo" when
     * no amount is saved for that fuel.
     */
    private static String estimate(SharedPreferences preferences, DemoData.Fuel fuel) {
        TripFuel trip = TripFuel.read(preferences, fuel);
        return String.format(NUMBER, "%s %.0f km · %s", fuel.label, trip.rangeKm(),
                trip.demo ? "demo" : "manual");
    }

    /**
     * Explains the notification-access requirement and opens the listener settings screen. If no
     * activity handles that intent, the message is shown in trackDetail instead.
     */
    private void askMediaAccess() {
        new AlertDialog.Builder(host).setTitle("Datos de la canción")
                .setMessage("Android ofrece acceso a la sesión musical mediante el permiso de acceso a " +
                        "notificaciones. Argos usa el título, el artista y el estado de la reproducción " +
                        "de la sesión activa.").setNegativeButton("Ahora no", null)
                .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                    try {
                        host.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (ActivityNotFoundException ignored) {
                        trackDetail.setText("Acceso multimedia no disponible en este equipo");
                    }
                }).show();
    }

    /**
     * getActiveSessions throws SecurityException until notification access is granted. In that
     * case everything is cleared and the fallback texts are rendered. The change listener is
     * registered once, after the first successful query.
     */
    private void readSessions() {
        if (!active || closed || media == null) return;
        try {
            List<MediaController> current = media.getActiveSessions(listenerComponent);
            if (!listeningToSessions) {
                media.addOnActiveSessionsChangedListener(sessions, listenerComponent, main);
                listeningToSessions = true;
            }
            selectSession(current);
        } catch (SecurityException ignored) {
            clearSessions();
            renderTrack();
        }
    }

    private void clearSessions() {
        // listeningToSessions is true only after readSessions has checked that media is non-null,
        // so this call cannot reach a null manager.
        if (listeningToSessions) media.removeOnActiveSessionsChangedListener(sessions);
        listeningToSessions = false;
        if (player != null) player.unregisterCallback(musicCallback);
        player = null;
    }

    /**
     * Takes the first controller in the list. The controller is replaced only when either side is
     * null or the session tokens differ, so the same session keeps its single callback
     * registration.
     */
    private void selectSession(List<MediaController> current) {
        if (!active || closed) return;
        MediaController next = current == null || current.isEmpty() ? null : current.get(0);
        if (player == null || next == null || !player.getSessionToken().equals(next.getSessionToken())) {
            if (player != null) player.unregisterCallback(musicCallback);
            player = next;
            if (player != null) player.registerCallback(musicCallback, main);
        }
        renderTrack();
    }

    /**
     * Fallback texts depend on whether sessions are being listened to. The title prefers the
     * display title over the plain title, and the artist prefers artist, then display subtitle,
     * then a playing or paused word. Only STATE_PLAYING counts as playing, so buffering still
     * shows the play glyph.
     */
    private void renderTrack() {
        String title = "Reproductor";
        String artist = listeningToSessions ? "Inicia música en tu app" : "Controles multimedia";
        boolean playing = false;
        if (player != null) {
            MediaMetadata metadata = player.getMetadata();
            PlaybackState state = player.getPlaybackState();
            playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
            if (metadata != null) {
                title = firstText(metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
                        metadata.getString(MediaMetadata.METADATA_KEY_TITLE), "Reproductor");
                artist = firstText(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                        metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
                        playing ? "Reproduciendo" : "En pausa");
            }
        }
        trackLabel.setText(title);
        trackDetail.setText(artist);
        trackDetail.setVisibility(listeningToSessions ? View.VISIBLE : View.GONE);
        playPause.setText(playing ? "Ⅱ" : "▶");
        playPause.setContentDescription(playing ? "Pausar" : "Reproducir o pausar");
        mediaAccess.setVisibility(media == null || listeningToSessions ? View.GONE : View.VISIBLE);
    }

    /**
     * For example, ("", "Song", "X") gives "Song", and (null, null, "X") gives "X".
     */
    private static String firstText(String first, String second, String fallback) {
        return !TextUtils.isEmpty(first) ? first : TextUtils.isEmpty(second) ? fallback : second;
    }

    /**
     * The control buttons dispatch without needing a session or notification access.
     */
    private void command(Commands.Kind kind) {
        MusicControls.dispatch(host, kind);
    }

    /**
     * Prefers the active session's own activity. If there is none or it was cancelled, the
     * music-app command is dispatched. Any non-null result not starting with "Abriendo" is shown
     * as a message.
     */
    private void openPlayer() {
        PendingIntent sessionActivity = player == null ? null : player.getSessionActivity();
        if (sessionActivity != null) {
            try {
                sessionActivity.send();
                return;
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
        String result = MusicControls.dispatch(host, Commands.Kind.MUSIC_APP);
        if (result != null && !result.startsWith("Abriendo")) {
            trackDetail.setText(result);
            trackDetail.setVisibility(View.VISIBLE);
        }
    }

    private LinearLayout panel() {
        LinearLayout result = column();
        result.setPadding(dp(7), 0, dp(7), dp(5));
        result.setBackground(shape(PANEL));
        return result;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(host);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout header() {
        LinearLayout result = new LinearLayout(host);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * Single-line and end-ellipsized, so long track titles never grow the panel.
     */
    private TextView text(String value, int sp, int color, boolean medium) {
        TextView result = new TextView(host);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        result.setSingleLine(true);
        result.setEllipsize(TextUtils.TruncateAt.END);
        if (medium) result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return result;
    }

    private Button button(String value, String accessibilityLabel, Runnable action) {
        Button result = new Button(host);
        result.setText(value);
        result.setTextSize(13);
        result.setTextColor(MINT);
        result.setAllCaps(false);
        result.setContentDescription(accessibilityLabel);
        // Zeroing the minimum sizes lets the layout params alone set button size.
        result.setMinHeight(0); result.setMinWidth(0); result.setMinimumHeight(0);
        result.setMinimumWidth(0); result.setPadding(dp(3), 0, dp(3), 0);
        // Removing the state list animator drops the default press elevation, leaving only the
        // ripple over the rounded control shape.
        result.setStateListAnimator(null);
        result.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4054dabe), shape(CONTROL), null));
        result.setOnClickListener(ignored -> action.run());
        return result;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(10));
        return result;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams result = wrap();
        result.topMargin = dp(top);
        return result;
    }

    private LinearLayout.LayoutParams controlSize(boolean sidePanel) {
        LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(0, dp(sidePanel ? 48 : 42), 1);
        result.setMargins(dp(2), 0, dp(2), dp(3));
        return result;
    }

    /**
     * Rounds value × density. For example, 10 at a density of 2.75 gives 27.5, which rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }
}
