/*
 * Builds the app's main frame. A header sits on top; below it, portrait puts the tab dock under
 * the content, and landscape puts a fixed-width rail dock beside it. Dock clicks and horizontal
 * swipes only report the chosen tab through select. The caller must then call showTab, which
 * updates the highlighted button, the tab that swipes move from, and whether touches inside
 * content may swipe. Swipe handling runs in two stages: onInterceptTouchEvent records the down
 * point and decides whether a swipe may start, then claims the gesture once it qualifies;
 * onTouchEvent moves to the neighbouring tab on release. Icons are stroked lines drawn by LineIcon
 * on a 24-unit grid.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.EnumMap;
import java.util.function.Consumer;

/**
 * Frame with a header, a content area and a four-entry tab dock; horizontal
 * swipes across the screen switch to the neighbouring tab.
 */
final class ArgosShell extends FrameLayout {
    /**
     * Width of the landscape dock rail in dp.
     */
    static final int RAIL_WIDTH_DP = 91;

    /**
     * Declaration order is both dock order and swipe order, so swiping left from HOME selects MAP.
     */
    enum Tab {
        HOME("Inicio", Icon.HOME),
        MAP("Ruta", Icon.MAP),
        CAMERAS("Cámaras", Icon.CAMERA),
        VEHICLE("Vehículo", Icon.VEHICLE);

        final String label;
        final Icon icon;

        Tab(String label, Icon icon) { this.label = label; this.icon = icon; }
    }

    /**
     * Tabs use only some of these; the rest are reachable through the static icon() method.
     */
    enum Icon { HOME, CAMERA, MAP, SEARCH, MIC, SETTINGS, VEHICLE }

    /**
     * Filled by buildDock from the constructor, so showTab finds a button for every Tab.
     */
    private final EnumMap<Tab, Button> tabs = new EnumMap<>(Tab.class);
    private final Consumer<Tab> select;
    private final FrameLayout content;
    /**
     * Reused buffer for getLocationOnScreen, so hit tests during touch handling allocate nothing.
     */
    private final int[] screenPosition = new int[2];

    private float startX;
    private float startY;
    private boolean maySwipe;
    /**
     * Set by showTab: when true, touches that start inside the content area never become swipes.
     */
    private boolean protectContent;

    /**
     * Swipes step from this tab, and only showTab changes it; a select callback that skips showTab
     * leaves swipes relative to the old tab.
     */
    private Tab current = Tab.HOME;

    ArgosShell(Context context, View header, boolean landscape,
               Consumer<Tab> select) {
        super(context);
        this.select = select;
        setBackgroundColor(0xFF08121E);
        setFocusableInTouchMode(true);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        // Content takes the leftover height through weight 1 with a zero base size.
        main.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new FrameLayout(context);
        LinearLayout dock = buildDock(landscape);
        // Landscape puts the dock at the left as a rail, and content takes the remaining width
        // through weight 1.
        if (landscape) {
            LinearLayout row = new LinearLayout(context);
            row.addView(dock, new LinearLayout.LayoutParams(dp(RAIL_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            main.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            main.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Portrait places the dock below the content at a fixed 65 dp height.
            main.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(65)));
        }
        addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    FrameLayout content() { return content; }

    /**
     * Restyles every button: the active one gets cyan text and icon and a darker surface, and the
     * others get the muted colours.
     */
    void showTab(Tab tab, boolean withControls) {
        current = tab;
        protectContent = withControls;
        for (Tab destination : Tab.values()) {
            Button button = tabs.get(destination);
            boolean active = destination == tab;
            int color = active ? 0xFF6EEEFF : 0xFFC5D2DF;
            button.setSelected(active);
            button.setTextColor(color);
            // The icon is rebuilt because its colour is fixed into the drawable's paint when it is
            // created.
            button.setCompoundDrawables(null, icon(getContext(), destination.icon, color, 23),
                    null, null);
            button.setBackground(ripple(active ? 0xFF163746 : 0xFF0D1F2D, dp(13)));
        }
    }

    private LinearLayout buildDock(boolean vertical) {
        LinearLayout dock = new LinearLayout(getContext());
        dock.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dock.setPadding(dp(5), dp(4), dp(5), dp(4));
        dock.setBackgroundColor(0xFF0D1F2D);

        for (Tab destination : Tab.values()) {
            Button button = new Button(getContext());
            button.setText(destination.label);
            button.setTextSize(13);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinHeight(0);
            button.setMaxLines(1);
            button.setPadding(dp(3), dp(6), dp(3), dp(4));
            button.setCompoundDrawablePadding(dp(3));
            button.setGravity(Gravity.CENTER);
            button.setStateListAnimator(null);
            // A click only reports the tab; the highlight changes when the caller answers with
            // showTab.
            button.setOnClickListener(view -> select.accept(destination));
            // Weight 1 with zero size along the dock's axis gives all four buttons equal space in
            // either orientation.
            LinearLayout.LayoutParams params = vertical
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            dock.addView(button, params);
            tabs.put(destination, button);
        }
        return dock;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                float screenX = event.getRawX();
                float screenY = event.getRawY();
                // Touches within 22 dp of either side edge never swipe. With density 2 that is 44
                // px, so a down at x=30 is excluded. Touches in protected content or on an editing
                // widget are excluded too.
                maySwipe = startX > dp(22) && startX < getWidth() - dp(22)
                        && (!protectContent || !contains(content, screenX, screenY))
                        && !isEditing(this, screenX, screenY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true claims the rest of the gesture: the child receives ACTION_CANCEL
                // and later events go to onTouchEvent.
                if (isSwipe(event)) return true;
                break;
            // A second finger or a cancelled gesture rules out a swipe until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                maySwipe = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checked again here because, once the gesture is claimed, its events no longer pass
        // through onInterceptTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) maySwipe = false;
        if (!maySwipe) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (isSwipe(event)) {
                // Finishing left of the start moves forward. From MAP (ordinal 1), a leftward
                // swipe gives 2, CAMERAS, and a rightward swipe gives 0, HOME; from HOME, a
                // rightward swipe gives -1 and is ignored.
                int next = event.getX() < startX ? current.ordinal() + 1
                        : current.ordinal() - 1;
                if (next >= 0 && next < Tab.values().length) {
                    select.accept(Tab.values()[next]);
                }
            }
            maySwipe = false;
        }
        // Consuming every event keeps the gesture coming here until ACTION_UP.
        return true;
    }

    private boolean isSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - startX);
        float dy = Math.abs(event.getY() - startY);
        // Needs one pointer, at least 46 dp of horizontal travel, and horizontal travel above 1.55
        // times the vertical. With density 2, dx=100 and dy=60 passes (limit 93), but dy=70 fails
        // (limit 108.5).
        return maySwipe && event.getPointerCount() == 1 && dx >= dp(46) && dx > dy * 1.55f;
    }

    /** Text fields, sliders and horizontal scrollers keep the touch instead of it becoming a tab swipe. */
    private boolean isEditing(View view, float screenX, float screenY) {
        // Views whose bounds miss the point are skipped with their whole subtree. Children are
        // searched last-added first, and any hit returns true.
        if (!contains(view, screenX, screenY)) return false;
        if (view instanceof EditText || view instanceof SeekBar
                || view instanceof android.widget.HorizontalScrollView) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                if (isEditing(group.getChildAt(index), screenX, screenY)) return true;
            }
        }
        return false;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, right and bottom edges
     * exclusive; a view that is not shown never contains the point.
     */
    private boolean contains(View view, float screenX, float screenY) {
        if (!view.isShown()) return false;
        view.getLocationOnScreen(screenPosition);
        return screenX >= screenPosition[0]
                && screenX < screenPosition[0] + view.getWidth()
                && screenY >= screenPosition[1]
                && screenY < screenPosition[1] + view.getHeight();
    }

    private int dp(int value) {
        // Converts dp to whole pixels, rounding to nearest: 22 dp at density 2.625 gives 57.75,
        // which becomes 58.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Bounds are set here because setCompoundDrawables draws a drawable at the bounds it already
     * has.
     */
    static Drawable icon(Context context, Icon icon, int color, int dp) {
        int size = Math.round(dp * context.getResources().getDisplayMetrics().density);
        Drawable drawable = new LineIcon(icon, color, size);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    private static Drawable ripple(int color, int radius) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(color);
        surface.setCornerRadius(radius);
        // With no mask layer, the ripple is clipped to the rounded surface beneath it.
        return new RippleDrawable(ColorStateList.valueOf(0x376AEACF), surface, null);
    }

    /**
     * Draws one Icon as round-capped strokes. Every coordinate is on a 24 by 24 grid that draw()
     * scales to the bounds.
     */
    private static final class LineIcon extends Drawable {
        private final Icon icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int side;

        LineIcon(Icon icon, int color, int side) {
            this.icon = icon;
            this.side = side;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units and scales with the canvas: a 23 dp icon at density 2 is
            // 46 px, so strokes are about 3.3 px.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public int getIntrinsicWidth() { return side; }
        @Override public int getIntrinsicHeight() { return side; }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 24-unit design grid onto the current bounds, whatever size they are.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);

            switch (icon) {
                case HOME:
                    lines(canvas, 3, 11, 12, 3, 21, 11);
                    lines(canvas, 5, 10, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 10);
                    break;
                case CAMERA:
                    lines(canvas, 3, 7, 7, 7, 9, 4, 15, 4, 17, 7, 21, 7, 21, 20, 3, 20, 3, 7);
                    canvas.drawCircle(12, 13, 3.5f, paint);
                    break;
                case MAP:
                    lines(canvas, 3, 5, 9, 3, 15, 6, 21, 4, 21, 19, 15, 21, 9, 18, 3, 20, 3, 5);
                    canvas.drawLine(9, 3, 9, 18, paint);
                    canvas.drawLine(15, 6, 15, 21, paint);
                    break;
                case SEARCH:
                    canvas.drawCircle(10.5f, 10.5f, 5.8f, paint);
                    canvas.drawLine(15, 15, 21, 21, paint);
                    break;
                case VEHICLE:
                    lines(canvas, 4, 15, 4, 12, 7, 6, 17, 6, 20, 12, 20, 17, 4, 17, 4, 15);
                    canvas.drawLine(5, 12, 19, 12, paint);
                    canvas.drawLine(6, 17, 6, 20, paint);
                    canvas.drawLine(18, 17, 18, 20, paint);
                    canvas.drawLine(7, 14.5f, 9, 14.5f, paint);
                    canvas.drawLine(15, 14.5f, 17, 14.5f, paint);
                    break;
                case MIC:
                    canvas.drawRoundRect(9, 3, 15, 15, 3, 3, paint);
                    canvas.drawArc(6, 8, 18, 18, 0, 180, false, paint);
                    canvas.drawLine(12, 18, 12, 22, paint);
                    break;
                case SETTINGS:
                    canvas.drawLine(4, 6, 20, 6, paint);
                    canvas.drawLine(4, 12, 20, 12, paint);
                    canvas.drawLine(4, 18, 20, 18, paint);
                    canvas.drawLine(8, 3.5f, 8, 8.5f, paint);
                    canvas.drawLine(16, 9.5f, 16, 14.5f, paint);
                    canvas.drawLine(10, 15.5f, 10, 20.5f, paint);
                    break;
            }
            canvas.restore();
        }

        /**
         * Values are x,y pairs joined into one open polyline; there must be at least one pair and
         * an even count, or indexing runs past the end.
         */
        private void lines(Canvas canvas, float... values) {
            path.reset();
            path.moveTo(values[0], values[1]);
            for (int index = 2; index < values.length; index += 2) {
                path.lineTo(values[index], values[index + 1]);
            }
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent, because the strokes leave most of the bounds uncovered.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
