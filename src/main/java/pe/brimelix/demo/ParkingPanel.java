/*
 * Builds a parking-camera screen with a top bar of three buttons, a media area and a sample
 * rear-sensor footer. The media area switches between a camera feed (with a guide overlay in
 * reverse mode) and a 360° orbit view with captions. Button clicks change the shared ParkingState
 * and then call refresh, which works out button highlights, which views are visible and which clip
 * plays from that state, so refresh must follow every state change. The orbit view is created only
 * when it is shown, and it is released when it is hidden or on close. A creation failure or the
 * orbit's failure callback sets orbitFailed, so the camera feed takes its place until 360 is
 * pressed again. setActive passes the playback state to whichever views exist.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

final class ParkingPanel {
    private static final int BASE = 0xFF0B141E;
    private static final int PANEL = 0xFF142330;
    private static final int TEXT = 0xFFEFF7F8;
    private static final int MUTED = 0xFFA6B8C3;
    private static final int MINT = 0xFF60E6C8;
    private static final int AMBER = 0xFFFFC46D;
    private static final int RED = 0xFFFF7E81;
    /**
     * showViews uses each entry's index as its menu item id and looks the view back up by that id.
     * MODEL is not listed, so it can only be reached through the 360 button.
     */
    private static final CameraSource.View[] DIRECT_VIEWS = {
            CameraSource.View.FRONT, CameraSource.View.LEFT, CameraSource.View.RIGHT,
            CameraSource.View.REAR, CameraSource.View.SURROUND};
    /**
     * SENSORS, EXAMPLE_RANGES and EXAMPLE_COLORS are parallel arrays read with the same index in
     * sensorReadings, so they must keep the same length. drawSensors also splits its bar group
     * into four slots for EXAMPLE_COLORS.
     */
    private static final String[] SENSORS = {
            "Izq.", "Centro izq.", "Centro der.", "Der."};
    private static final String[] EXAMPLE_RANGES = {"1,4 m", "0,8 m", "0,5 m", "1,2 m"};
    private static final int[] EXAMPLE_COLORS = {MINT, AMBER, RED, MINT};

    private final Context context;
    private final CameraSource cameras;
    private final ParkingState state;
    private final boolean sideBySide;
    private final LinearLayout root;
    private final Button reverse;
    private final Button surround;
    private final Button views;
    private final FrameLayout camera;
    private final CameraPreview video;
    private final ParkingGuides guides;
    private final TextView feedLabel;
    private final View sensors;
    private final FrameLayout panorama;
    private final SurroundCaptions captions;
    private final TextView panoramaStatus;
    private VehicleOrbitView orbit;
    private SurroundFrame surroundFrame;
    /**
     * Once set, this keeps refresh from rebuilding the orbit. Only the 360 button clears it.
     */
    private boolean orbitFailed;
    /**
     * Kept so that an orbit created later starts in the current playback state.
     */
    private boolean playing;
    /**
     * After close, orient and showModelFallback return early, so late callbacks from the orbit
     * cannot touch released views.
     */
    private boolean closed;

    ParkingPanel(Context context, CameraSource cameras,
                 ParkingState state, boolean sideBySide) {
        this.context = context;
        this.cameras = cameras;
        this.state = state;
        this.sideBySide = sideBySide;
        root = stack();
        root.setPadding(dp(10), dp(4), dp(10), dp(8));
        LinearLayout topBar = row();
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // open(REAR) also sets state.reverse, which refresh reads to show the guides and the
        // sensors.
        reverse = action("Retroceso", () -> {
            state.open(CameraSource.View.REAR);
            refresh();
        });
        surround = action("Vista 360°", () -> {
            // While the orbit is already showing, pressing 360 only turns it back to azimuth 0
            // without rebuilding it. Otherwise the earlier failure is cleared so the orbit gets
            // another try.
            if (orbit != null && !state.reverse && state.view == CameraSource.View.MODEL) {
                orient(0f);
                return;
            }
            orbitFailed = false;
            state.open(CameraSource.View.MODEL);
            refresh();
        });
        topBar.addView(reverse, new LinearLayout.LayoutParams(dp(85), dp(48)));
        LinearLayout.LayoutParams surroundParams =
                new LinearLayout.LayoutParams(dp(85), dp(48));
        surroundParams.leftMargin = dp(5);
        topBar.addView(surround, surroundParams);
        views = action("Vistas", this::showViews);
        LinearLayout.LayoutParams viewsParams =
                new LinearLayout.LayoutParams(dp(58), dp(48));
        viewsParams.leftMargin = dp(5);
        topBar.addView(views, viewsParams);
        TextView mode = text("Simulación", 12, AMBER, true);
        mode.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        topBar.addView(mode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        FrameLayout media = new FrameLayout(context);
        camera = new FrameLayout(context);
        camera.setBackground(shape(0xFF070E17, 14));
        camera.setClipToOutline(true);
        TextView loading = text("Cargando vista…", 15, TEXT, false);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xFF0B1521);
        // An empty status hides the loading overlay, and any other text shows it as the message.
        video = new CameraPreview(context, status -> {
            loading.setText(status);
            loading.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        });
        camera.addView(video, fill());
        guides = new ParkingGuides(context, sideBySide);
        camera.addView(guides, fill());
        feedLabel = text("", 13, TEXT, true);
        feedLabel.setPadding(dp(10), dp(6), dp(10), dp(6));
        feedLabel.setBackground(shape(0xE50B141E, 8));
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        labelParams.setMargins(dp(9), dp(9), dp(9), 0);
        camera.addView(feedLabel, labelParams);
        // Added last so the loading overlay sits above the video, the guides and the label.
        camera.addView(loading, fill());
        media.addView(camera, fill());
        // The panorama shares the media frame with the camera. refresh makes exactly one of the
        // two visible.
        panorama = new FrameLayout(context);
        captions = new SurroundCaptions(context);
        panorama.addView(captions, fill());
        panoramaStatus = text("Cargando las dos cámaras…", 15, TEXT, false);
        panoramaStatus.setGravity(Gravity.CENTER);
        panoramaStatus.setBackgroundColor(0xFF0B1521);
        panorama.addView(panoramaStatus, fill());
        media.addView(panorama, fill());
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        mediaParams.topMargin = dp(5);
        root.addView(media, mediaParams);

        sensors = sensorReadings();
        root.addView(sensors, footer());
        // ParkingState starts in reverse on REAR, so this first refresh opens with the rear
        // overview, the guides and the sensors.
        refresh();
    }

    View view() {
        return root;
    }

    void refresh() {
        // The model view only counts outside reverse mode. A failed orbit still counts as
        // requested, so the fallback label can say so.
        boolean modelRequested = !state.reverse && state.view == CameraSource.View.MODEL;
        boolean shouldOrbit = modelRequested && !orbitFailed;
        selected(reverse, state.reverse);
        selected(surround, shouldOrbit);
        selected(views, !state.reverse && !modelRequested);
        // Any orbit that will not be shown is released here, including right after a failure.
        if (!shouldOrbit) releaseOrbit();
        camera.setVisibility(shouldOrbit ? View.GONE : View.VISIBLE);
        panorama.setVisibility(shouldOrbit ? View.VISIBLE : View.GONE);
        guides.setVisibility(state.reverse ? View.VISIBLE : View.GONE);
        feedLabel.setVisibility(state.reverse ? View.GONE : View.VISIBLE);
        sensors.setVisibility(state.reverse ? View.VISIBLE : View.GONE);
        // This branch stops the camera clip and builds the orbit only if none exists. It returns
        // before video.show, so no clip plays under the orbit.
        if (shouldOrbit) {
            video.clear();
            if (orbit == null) createOrbit();
            return;
        }
        // When the model view was requested but the orbit failed, the overhead SURROUND clip
        // stands in. For example, view MODEL with orbitFailed true plays SURROUND under the label
        // "Cenital · vista doble no disponible".
        CameraSource.View selected = modelRequested ? CameraSource.View.SURROUND : state.view;
        String label = modelRequested ? "Cenital · vista doble no disponible" :
                selected == CameraSource.View.SURROUND ? "Vista cenital" : "Cámara " + selected.label;
        feedLabel.setText(label);
        video.setContentDescription(state.reverse
                ? "Retroceso con vista trasera y cenital de demostración"
                : label);
        // Reverse mode ignores state.view and plays the combined overview in the layout chosen by
        // sideBySide.
        video.show(state.reverse
                ? cameras.reverseOverview(sideBySide)
                : cameras.clipFor(selected));
    }

    /**
     * The status overlay stays visible until the orbit's ready callback hides it. orient is passed
     * as the drag callback and showModelFallback as the failure callback.
     */
    private void createOrbit() {
        try {
            panoramaStatus.setVisibility(View.VISIBLE);
            orbit = new VehicleOrbitView(context, cameras.orbitAtlas(),
                    this::orient, () -> panoramaStatus.setVisibility(View.GONE),
                    this::showModelFallback);
            // Index 0 puts the orbit under the captions and the status overlay.
            panorama.addView(orbit, 0, fill());
            // Restores the angle the user left the orbit at, and builds the first frame and the
            // captions.
            orient(state.azimuth);
            orbit.setPlaybackActive(playing);
        } catch (RuntimeException e) {
            showModelFallback();
        }
    }

    private void orient(float requested) {
        if (closed || orbit == null) return;
        // state.orbit wraps the request into the range 0 to 360. For example, dragging to -90
        // stores 270, and the frame is built from that stored value.
        state.orbit(requested);
        SurroundFrame previous = surroundFrame;
        // The previous frame is passed along so SurroundFrame.at can build on it. It is null right
        // after releaseOrbit.
        surroundFrame = SurroundFrame.at(state.azimuth, previous);
        orbit.orient(surroundFrame);
        captions.show(surroundFrame);
        // The accessibility text is rebuilt only when the primary, fore-aft or lateral camera
        // changes, not on every small drag.
        if (previous == null || previous.foreAft != surroundFrame.foreAft ||
                previous.lateral != surroundFrame.lateral ||
                previous.primary != surroundFrame.primary) {
            orbit.setContentDescription("Vista 360 del JAC. Principal "
                    + surroundFrame.primary.label + ". "
                    + surroundFrame.foreAft.label + " y "
                    + surroundFrame.lateral.label
                    + ". Desliza para girar el vehículo o toca Vista 360 para volver al frente.");
        }
    }

    private void showModelFallback() {
        // The guard keeps repeated failure reports from refreshing again. With orbitFailed set,
        // refresh releases the orbit and shows the camera.
        if (closed || orbitFailed) return;
        orbitFailed = true;
        refresh();
    }

    private void releaseOrbit() {
        if (orbit == null) return;
        orbit.close();
        panorama.removeView(orbit);
        orbit = null;
        // Clearing the frame makes the next orbit start with no previous frame, so its description
        // is set anew.
        surroundFrame = null;
    }

    void setActive(boolean playing) {
        this.playing = playing;
        video.setPlaybackActive(playing);
        // An orbit that does not exist yet takes this value from playing when createOrbit builds
        // it.
        if (orbit != null) orbit.setPlaybackActive(playing);
    }

    void close() {
        // closed is set before the orbit is released, so any callback fired while releasing is
        // ignored.
        closed = true;
        releaseOrbit();
        video.close();
    }

    private void showViews() {
        PopupMenu menu = new PopupMenu(context, views);
        for (int i = 0; i < DIRECT_VIEWS.length; i++) {
            CameraSource.View direct = DIRECT_VIEWS[i];
            // The item id and order are the array index, which the click listener maps back
            // through DIRECT_VIEWS.
            menu.getMenu().add(Menu.NONE, i, i, direct.label);
        }
        menu.setOnMenuItemClickListener(item -> {
            state.open(DIRECT_VIEWS[item.getItemId()]);
            refresh();
            return true;
        });
        menu.show();
    }

    /**
     * This footer holds only the fixed sample values. refresh shows it only in reverse mode.
     */
    private View sensorReadings() {
        LinearLayout layout = stack();
        layout.setPadding(dp(8), dp(4), dp(8), dp(4));
        layout.setBackground(shape(PANEL, 12));
        layout.addView(text("Sensores traseros · muestra", 12, MUTED, false));
        LinearLayout readings = row();
        for (int i = 0; i < SENSORS.length; i++) {
            LinearLayout sensor = stack();
            sensor.addView(text(SENSORS[i], 11, MUTED, false));
            sensor.addView(text(EXAMPLE_RANGES[i], 16, EXAMPLE_COLORS[i], true));
            readings.addView(sensor, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        layout.addView(readings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Buttons get their background and text color from selected(), which refresh calls on every
     * state change.
     */
    private Button action(String label, Runnable click) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        // Removing the state list animator drops the default press elevation. A minimum width of 0
        // lets the fixed dp widths from the constructor apply.
        button.setStateListAnimator(null);
        button.setOnClickListener(clicked -> click.run());
        return button;
    }

    private void selected(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? BASE : TEXT);
        // A new ripple and shape are built on each call, with a mint fill when the button is
        // selected and the panel color otherwise.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x38FFFFFF),
                shape(selected ? MINT : PANEL, 11), null));
    }

    private TextView text(String value, int size, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(
                medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout.LayoutParams footer() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(7);
        return params;
    }

    private FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout row() {
        return new LinearLayout(context);
    }

    private LinearLayout stack() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel. For example,
     * at density 2.75, dp(10) gives 27.5, which rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the reverse-mode overlay on top of the video, inside the same frame as the clip. It
     * holds the rear lane lines, the sample sensor bars, a divider and two labels.
     */
    private static final class ParkingGuides extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF clip = new RectF();
        private final boolean horizontal;

        ParkingGuides(Context context, boolean horizontal) {
            super(context);
            this.horizontal = horizontal;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Largest centered frame with the source aspect ratio that fits the view.
            float aspect = horizontal ? 16f / 9f : 2f / 3f;
            // For example, a horizontal 1080×600 view gives width = min(1080, 600×16/9 ≈ 1066.7) ≈
            // 1066.7 and height 600, so left ≈ 6.7 and top = 0.
            float width = Math.min(getWidth(), getHeight() * aspect);
            float height = width / aspect;
            float left = (getWidth() - width) / 2f;
            float top = (getHeight() - height) / 2f;
            clip.set(left, top, left + width, top + height);
            canvas.save();
            canvas.clipRect(clip);
            // The rear part takes 928/1280 of the width when horizontal, or 404/1080 of the height
            // when vertical. The overhead part fills the rest, right of it or below it. With width
            // ≈ 1066.7, rearWidth ≈ 773.3.
            float rearHeight = horizontal ? height : height * 404f / 1080f;
            float rearWidth = horizontal ? width * 928f / 1280f : width;
            drawLane(canvas, left, top, rearWidth, rearHeight);
            if (horizontal) {
                drawSensors(canvas, left + rearWidth, top, width - rearWidth, height);
            } else {
                drawSensors(canvas, left, top + rearHeight, width, height - rearHeight);
            }
            paint.setColor(BASE);
            // The divider is 2×line thick, centered on the seam, and never thinner than 4 px.
            float line = Math.max(2f, width * 0.003f);
            if (horizontal) {
                float edge = left + rearWidth;
                canvas.drawRect(edge - line, top, edge + line, top + height, paint);
            } else {
                float edge = top + rearHeight;
                canvas.drawRect(left, edge - line, left + width, edge + line, paint);
            }
            // The label size scales with the rear part but never falls below 10 px.
            float labelSize = Math.max(10f, Math.min(rearWidth * 0.038f, rearHeight * 0.095f));
            label(canvas, "Trasera", left, top, labelSize);
            label(canvas, "Cenital 360°", horizontal ? left + rearWidth : left,
                    horizontal ? top : top + rearHeight, labelSize);
            canvas.restore();
        }

        private void drawSensors(Canvas canvas, float left, float top,
                                 float width, float height) {
            // Four bars share one group centered across the part, placed at 85.5% of its height.
            // Each bar fills the middle 86% of its slot, from 0.07 to 0.93.
            float centerX = left + width * 0.5f;
            float baseY = top + height * 0.855f;
            float groupWidth = Math.min(width * 0.54f, height * 0.47f);
            float slot = groupWidth / 4f;
            float barHeight = Math.max(2f, height * 0.016f);
            for (int i = 0; i < EXAMPLE_COLORS.length; i++) {
                float barLeft = centerX - groupWidth / 2f + i * slot;
                paint.setColor(EXAMPLE_COLORS[i]);
                canvas.drawRoundRect(barLeft + slot * 0.07f, baseY,
                        barLeft + slot * 0.93f, baseY + barHeight,
                        barHeight / 2f, barHeight / 2f, paint);
            }
        }

        private void drawLane(Canvas canvas, float left, float top,
                              float width, float height) {
            float centerX = left + width / 2f;
            // Segment i joins entry i to entry i+1, so y and x need one more entry than colors.
            // For i = 0, the rail runs from 54% to 64% of the height and from 14% to 19% of the
            // width off center.
            float[] y = {0.54f, 0.64f, 0.76f, 0.89f};
            float[] x = {0.14f, 0.19f, 0.26f, 0.36f};
            int[] colors = {MINT, AMBER, RED};
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(2f, width * 0.008f));
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                float sourceY = top + y[i] * height;
                float targetY = top + y[i + 1] * height;
                float sourceX = centerX - x[i] * width;
                float targetX = centerX - x[i + 1] * width;
                canvas.drawLine(sourceX, sourceY, targetX, targetY, paint);
                // The right rail mirrors the left rail about centerX.
                sourceX = centerX + x[i] * width;
                targetX = centerX + x[i + 1] * width;
                canvas.drawLine(sourceX, sourceY, targetX, targetY, paint);
                // The crossbar joins both rails at the far end of each segment.
                canvas.drawLine(centerX - x[i + 1] * width, targetY,
                        targetX, targetY, paint);
            }
        }

        private void label(Canvas canvas, String value, float x, float y, float size) {
            paint.setTextSize(size);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setColor(0xE50B141E);
            // The backdrop is inset by margin from the part's corner and is one size wider than
            // the text, which sits half a size inside it.
            float margin = size * 0.55f;
            float right = x + margin + paint.measureText(value) + size;
            float bottom = y + margin + size * 1.65f;
            canvas.drawRoundRect(x + margin, y + margin, right, bottom,
                    size * 0.35f, size * 0.35f, paint);
            paint.setColor(TEXT);
            canvas.drawText(value, x + margin + size * 0.5f, y + margin + size * 1.16f, paint);
        }
    }

    /**
     * Draws, over the orbit, one chip for the fore-aft camera and one for the lateral camera, with
     * the primary camera's chip highlighted, plus a ring whose triangle marker turns with the
     * frame's degrees.
     */
    private static final class SurroundCaptions extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path marker = new Path();
        private final float density;
        private SurroundFrame frame;
        private SurroundLayout layout;

        SurroundCaptions(Context context) {
            super(context);
            density = getResources().getDisplayMetrics().density;
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(SurroundFrame next) {
            frame = next;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Sizes are clamped to at least 1, so a zero-sized view still yields a layout.
            layout = SurroundLayout.measure(Math.max(1, width), Math.max(1, height),
                    Math.round(density * 31f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until both a frame from show and a layout from onSizeChanged exist.
            if (frame == null || layout == null) return;
            caption(canvas, frame.foreAft, layout.first);
            caption(canvas, frame.lateral, layout.second);
            nose(canvas, layout.vehicle);
        }

        private void caption(Canvas canvas, CameraSource.View camera,
                             SurroundLayout.Bounds bounds) {
            String label = camera.label;
            boolean primary = frame.primary == camera;
            float left = bounds.left;
            // The chip sits 28 dp above its bounds, clamped so it never starts above the view's
            // top.
            float top = Math.max(0f, bounds.top - density * 28f);
            paint.setTextSize(density * 13f);
            float right = left + density * 16f + paint.measureText(label);
            paint.setColor(primary ? 0xFF1F4F53 : PANEL);
            canvas.drawRoundRect(left, top, right, top + density * 24f,
                    density * 7f, density * 7f, paint);
            paint.setColor(primary ? MINT : TEXT);
            canvas.drawText(label, left + density * 8f, top + density * 16f, paint);
        }

        private void nose(Canvas canvas, SurroundLayout.Bounds bounds) {
            float centerX = bounds.left + bounds.width / 2f;
            float centerY = bounds.top + bounds.height / 2f;
            float radius = Math.min(bounds.width, bounds.height) * 0.45f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, density));
            paint.setColor(0x5272AABA);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(MINT);
            float width = Math.max(2f, 0.19f * radius);
            canvas.save();
            // The marker is drawn pointing up, then turned by frame.degrees about the ring's
            // center. The canvas is restored so later drawing is not turned.
            canvas.rotate(frame.degrees, centerX, centerY);
            marker.reset();
            marker.moveTo(centerX, centerY - radius - width / 2f);
            marker.lineTo(centerX - width * 0.6f, centerY - radius + width * 0.65f);
            marker.lineTo(centerX + width * 0.6f, centerY - radius + width * 0.65f);
            marker.close();
            canvas.drawPath(marker, paint);
            canvas.restore();
        }
    }
}
