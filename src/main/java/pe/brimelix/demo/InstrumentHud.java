/*
 * Four custom Views draw dashboard instruments straight onto the canvas in onDraw, with no child
 * views. VoiceTrace, Meter and Speed keep their reading in fields changed by capture, record or
 * show. Each of those calls invalidate() so the next frame shows the new value, and show and
 * capture return early when nothing changed. Grid, VoiceTrace and Meter opt out of accessibility,
 * while Speed puts its reading into a content description. Each view reuses one Paint, and a Path
 * or RectF where it needs one, and sets style, width and colour again before each stroke.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;

/** Custom-drawn dashboard instruments: background grid, voice trace, segment meter and speed gauge. */
final class InstrumentHud {
    /**
     * Opaque ARGB colours shared by VoiceTrace and Speed.
     */
    static final int CYAN = 0xFF6EEEFF, DIM = 0xFF8BABB9;

    private InstrumentHud() {}

    /**
     * Background layer: a faint square grid plus two chamfered outlines, one along the top edge
     * and one along the bottom.
     */
    static final class Grid extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path edge = new Path();

        Grid(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        @Override protected void onDraw(Canvas canvas) {
            // The grid spacing is 23 dp turned into pixels, so at density 2 lines fall every 46
            // px; starting at step leaves the left and top borders without a line.
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density, step = 23f * d;
            paint.setStrokeWidth(d); paint.setStyle(Paint.Style.STROKE); paint.setColor(0x1241DAEF);
            for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, h, paint);
            for (float y = step; y < h; y += step) canvas.drawLine(0, y, w, y, paint);
            // The top outline starts with a diagonal corner, runs to 56% of the width, steps down
            // by 0.6 corner, runs on and slopes down at the right end. The bottom outline mirrors
            // this with its step at 30%.
            float inset = 8 * d, corner = 13 * d;
            // The one Path is reset before each outline; without the reset the second drawPath
            // would also repaint the first shape.
            edge.reset(); edge.moveTo(inset, inset + corner); edge.lineTo(inset + corner, inset);
            edge.lineTo(w * 0.56f, inset); edge.lineTo(w * 0.56f + .6f * corner, inset + .6f * corner);
            edge.lineTo(w - inset - corner, inset + .6f * corner); edge.lineTo(w - inset, inset + 1.5f * corner);
            paint.setColor(0x8460DCEB); canvas.drawPath(edge, paint);
            edge.reset(); edge.moveTo(inset, h - inset - corner); edge.lineTo(inset + corner, h - inset);
            edge.lineTo(w * 0.30f, h - inset); edge.lineTo(w * 0.30f + .6f * corner, h - inset - .6f * corner);
            edge.lineTo(w - inset, h - inset - .6f * corner);
            paint.setColor(0x5149A5B4); canvas.drawPath(edge, paint);
        }
    }

    /** Low-rate microphone trace: one small mirrored bar per recent audio level. */
    static final class VoiceTrace extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A ring buffer of the last 11 levels; next is both the slot for the next write and the
         * position of the oldest sample.
         */
        private final float[] history = new float[11];
        private int next;
        private boolean capturing;

        VoiceTrace(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Switching state clears the history so each session starts from flat bars; repeating the
         * current state keeps the history.
         */
        void capture(boolean active) {
            if (capturing == active) return;
            capturing = active;
            Arrays.fill(history, 0f);
            invalidate();
        }

        /**
         * Levels arriving while not capturing are dropped; otherwise the oldest slot is
         * overwritten and next wraps modulo 11.
         */
        void record(float level) {
            if (!capturing) return;
            history[next] = level;
            next = (next + 1) % history.length;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float mid = getHeight() / 2f, slot = getWidth() / (float) history.length;
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Bars take about half their slot, never thinner than 1 px, leaving a gap between
            // neighbours.
            paint.setStrokeWidth(Math.max(1f, slot * .49f));
            paint.setColor(capturing ? CYAN : 0x736EABB5);
            for (int index = 0; index < history.length; index++) {
                // Reading from (next + index) puts the oldest sample at the left and the newest at
                // the right. A level of 0 still draws 10% of the half height, and 0.5 gives 0.10 +
                // 0.41 = 0.51.
                float value = 0.10f + history[(next + index) % history.length] * 0.82f;
                float x = slot * (index + .5f), half = mid * value;
                canvas.drawLine(x, mid - half, x, mid + half, paint);
            }
        }
    }

    /** Percentage shown as twenty instrument segments. */
    static final class Meter extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Colour for filled segments; empty segments use a fixed dark colour.
         */
        private final int accent;
        private double percent;

        Meter(Context context, int accent, double percent) {
            super(context);
            this.accent = accent;
            this.percent = percent;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(double value) {
            // Double.compare treats NaN as equal to NaN, so repeated NaN readings do not trigger
            // redraws.
            if (Double.compare(percent, value) == 0) return;
            percent = value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Each segment stands for 5%: 47 gives round(9.4) = 9 filled and 48 gives 10. NaN or
            // infinity fills none, anything at or above 100 fills all 20, and negatives fill none.
            int segments = 20, filled = Double.isFinite(percent) ? (int) Math.round(percent / 5) : 0;
            float slot = getWidth() / (float) segments;
            for (int index = 0; index < segments; index++) {
                paint.setColor(index < filled ? accent : 0xFF203B48);
                // Each segment covers 72% of its slot; the remaining 28% is the gap.
                canvas.drawRoundRect(index * slot, 0, index * slot + slot * .72f, getHeight(), 1, 1, paint);
            }
        }
    }

    /** Speed gauge: arc scale, ticks, numeric readout and reading source. */
    static final class Speed extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF ring = new RectF();
        /**
         * NaN means no reading yet: onDraw then skips the value arc and shows a dash.
         */
        private double speed = Double.NaN;
        private String source = "Sin lectura";

        Speed(Context context) { super(context); }

        void show(double kilometersPerHour, String provider) {
            // Nothing is redrawn when both the speed, compared so that NaN equals NaN, and the
            // provider text are unchanged.
            if (Double.compare(kilometersPerHour, speed) == 0 && source.equals(provider)) return;
            speed = kilometersPerHour;
            source = provider;
            // Screen readers get the rounded speed followed by the provider text, or a no-reading
            // phrase when speed is not finite.
            setContentDescription((Double.isFinite(speed) ? Math.round(speed) + " kilómetros por hora. " : "Velocidad sin lectura. ") + source);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The gauge is centred, with a radius of 84% of the smaller half-dimension.
            float cx = getWidth() / 2f, cy = getHeight() * .50f, r = Math.min(cx, cy) * .84f;
            // Before layout the view has zero size, so nothing is drawn.
            if (r <= 0) return;
            ring.set(cx - r, cy - r, cx + r, cy + r);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * .055f); paint.setColor(0x73546773);
            // Android angles run clockwise from 3 o'clock. Starting at 146° and sweeping 248° ends
            // at 34°, so the 112° gap is centred on the bottom.
            canvas.drawArc(ring, 146, 248, false, paint);
            if (Double.isFinite(speed)) {
                // The scale is 0–160 km/h: 80 gives 124°. Higher speeds stop at the full arc, and
                // 0 or less still draws a 1.8° dot at the start.
                float sweep = (float) Math.max(0, Math.min(1, speed / 160)) * 248f;
                // A wide translucent stroke goes down first as a glow, and a thin solid cyan
                // stroke is drawn over the same arc.
                paint.setColor(0x466EEEFF); paint.setStrokeWidth(r * .16f);
                canvas.drawArc(ring, 146, Math.max(1.8f, sweep), false, paint);
                paint.setColor(CYAN); paint.setStrokeWidth(r * .057f);
                canvas.drawArc(ring, 146, Math.max(1.8f, sweep), false, paint);
            }
            // There are 33 ticks, 0 through 32 inclusive, spaced 7.75° over the same arc, so each
            // step is 5 km/h. Every fourth tick starts further in and is brighter, which marks
            // every 20 km/h.
            for (int index = 0; index <= 32; index++) {
                double angle = Math.toRadians(146 + index * 248f / 32);
                float ux = (float) Math.cos(angle), uy = (float) Math.sin(angle), inner = r * (index % 4 == 0 ? .79f : .86f);
                paint.setStrokeWidth(r * .022f); paint.setColor(index % 4 == 0 ? 0xB385C6CF : 0x527AADB8);
                canvas.drawLine(cx + ux * inner, cy + uy * inner, cx + ux * r * .94f, cy + uy * r * .94f, paint);
            }
            // Text uses fill style, and its size and offsets are fractions of r, so the labels
            // scale with the gauge.
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextSize(r * .62f); paint.setColor(0xFFF1FBFF);
            // The readout is rounded to whole km/h; a non-finite speed shows a dash.
            canvas.drawText(Double.isFinite(speed) ? Long.toString(Math.round(speed)) : "—", cx, cy + r * .14f, paint);
            paint.setTextSize(r * .22f); paint.setColor(DIM); canvas.drawText("km/h", cx, cy + r * .47f, paint);
            paint.setTextSize(r * .20f); paint.setColor(CYAN); canvas.drawText(source, cx, cy + r * .87f, paint);
        }
    }
}
