/*
 * Draws a schematic map on a 0–100 grid inside a 16dp padding, with roads, station markers, an
 * optional highlighted route and a vehicle dot. The user can pinch-zoom, pan, double-tap to reset
 * and tap a station. Every coordinate goes through x() and y(), which apply the current zoom and
 * pan, so drawing and hit tests share one transform. show() sets the data, animateRoute() moves
 * the vehicle along the route by animating progress, and stopDrive() cancels that animation.
 * onDraw reads all of this state on each invalidate.
 */
package pe.brimelix.demo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

final class RoadMapView extends View {
	private final Consumer<DemoData.Place> onMarker;
	/**
	 * One Paint is reused by every draw helper, so each helper sets style and color through fill()
	 * before drawing.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scale;
	private final GestureDetector gesture;
	private final float density;
	private List<DemoData.Station> stations = Collections.emptyList();
	private DemoData.Route route;
	private ValueAnimator animator;
	/**
	 * Fractional position along route.nodes: the integer part is the segment index and the
	 * fraction is how far along it; 0 keeps the vehicle at the first point.
	 */
	private float progress;
	/**
	 * zoom stays in [1, 2.7], and panX and panY are screen-pixel offsets kept within
	 * constrainPan's range.
	 */
	private float zoom = 1f, panX, panY;

	RoadMapView(Context context, Consumer<DemoData.Place> onMarker) {
		super(context);
		this.onMarker = onMarker;
		density = getResources().getDisplayMetrics().density;
		setContentDescription("Mapa esquemático de demostración. Selecciona un grifo o amplía el mapa.");
		scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float previous = zoom;
				zoom = Math.max(1f, Math.min(2.7f, zoom * detector.getScaleFactor()));
				float ratio = zoom / previous;
				// Pan is rescaled about the focus so the map point under the fingers stays put: at
				// zoom 1→2 with focusX 100 and panX 0, panX becomes 100 - 100×2 = -100, and
				// content x 100 still lands at 100×2 - 100 = 100.
				panX = detector.getFocusX() - (detector.getFocusX() - panX) * ratio;
				panY = detector.getFocusY() - (detector.getFocusY() - panY) * ratio;
				constrainPan();
				invalidate();
				return true;
			}
		});
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent event) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Ignore taps while a pinch is still in progress.
				if (scale.isInProgress()) return true;
				// Stations are tested in list order, and only the first one within the touch
				// radius is reported.
				for (DemoData.Station station : stations)
					if (hit(event, station.node)) {
						onMarker.accept(station);
						break;
					}
				// performClick runs whether or not a station was hit, so accessibility click
				// handling sees every tap.
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				resetViewport();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent start, MotionEvent current, float dx, float dy) {
				// Panning only applies when zoomed in, since at zoom 1 the pan range is zero;
				// scrolling during a pinch is left to the scale handler.
				if (zoom <= 1f || scale.isInProgress()) return false;
				// GestureDetector reports distance as previous minus current, so subtracting moves
				// the map with the finger.
				panX -= dx;
				panY -= dy;
				constrainPan();
				invalidate();
				return true;
			}
		});
	}

	void show(List<DemoData.Station> markers, DemoData.Route activeRoute) {
		// Any running drive is cancelled and progress is reset, so the vehicle returns to the
		// start point for the new route.
		stopDrive();
		stations = markers;
		route = activeRoute;
		progress = 0;
		invalidate();
	}

	void resetViewport() {
		zoom = 1f;
		panX = 0f;
		panY = 0f;
		invalidate();
	}

	void animateRoute(Runnable completed) {
		stopDrive();
		// With no route or fewer than two nodes nothing animates, and completed is not run.
		if (route == null || route.nodes.size() < 2) return;
		// Animating from 0 to size-1 makes the value's integer part the index of the current
		// segment's start, as drawVehicle expects.
		animator = ValueAnimator.ofFloat(0f, route.nodes.size() - 1f);
		// Duration is 1.8 s per km clamped to 3.5–12 s: 4 km gives 7,200 ms, 1 km gives 3,500 ms
		// and 10 km gives 12,000 ms.
		animator.setDuration((long) Math.max(3_500.0, Math.min(route.km * 1_800.0, 12_000.0)));
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(value -> {
			progress = (float) value.getAnimatedValue();
			invalidate();
		});
		animator.addListener(new AnimatorListenerAdapter() {
			// A cancelled ValueAnimator still calls onAnimationEnd after onAnimationCancel, so
			// this flag keeps stopDrive or a new drive from running the completion callback; each
			// drive gets a fresh listener and flag.
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) completed.run();
			}
		});
		animator.start();
	}

	void stopDrive() {
		if (animator == null) return;
		// progress is not reset here, so the vehicle stays where the drive stopped until show() is
		// called.
		animator.cancel();
		animator = null;
	}

	private void constrainPan() {
		// Pan is limited to [(1 - zoom) × size, 0] so the scaled map keeps covering the view: at
		// width 1000 and zoom 2, panX lies in [-1000, 0], and at zoom 1 it is forced to 0.
		panX = Math.max((1f - zoom) * getWidth(), Math.min(0f, panX));
		panY = Math.max((1f - zoom) * getHeight(), Math.min(0f, panY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once two fingers are down or the map is zoomed, parents are told not to intercept, so a
		// scrolling container does not take over pinches or pans.
		if (event.getPointerCount() > 1 || zoom > 1f) getParent().requestDisallowInterceptTouchEvent(true);
		scale.onTouchEvent(event);
		gesture.onTouchEvent(event);
		// Returning true for every event keeps the whole gesture stream, including the initial
		// down event, flowing to both detectors.
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the animator so it stops invalidating a view that is no longer attached.
		stopDrive();
		super.onDetachedFromWindow();
	}

	private float x(double value) {
		float padding = 16 * density;
		// Maps a 0–100 grid value into the padded width, then scales by zoom and shifts by pan: a
		// width of 1000 px at density 2 gives padding 32, so 50 maps to 32 + 936 × 0.5 = 500, and
		// at zoom 2 with panX -500 it is still 500.
		return (padding + ((getWidth() - padding * 2f) * (float) value / 100f)) * zoom + panX;
	}

	private float y(double value) {
		float padding = 16 * density;
		return (padding + ((getHeight() - padding * 2f) * (float) value / 100f)) * zoom + panY;
	}

	private boolean hit(MotionEvent event, int node) {
		double[] point = DemoData.POINTS[node];
		// The 24dp tap radius is measured in screen pixels and does not grow with zoom.
		return Math.hypot(event.getX() - x(point[0]), event.getY() - y(point[1])) < 24 * density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layers are painted back to front: background, blocks, river, roads, labels, route,
		// markers and vehicle, then the compass and title at fixed screen positions that ignore
		// zoom and pan.
		canvas.drawColor(0xFF15242e);
		block(canvas, 24, 44, 43, 57, 0xFF203b3b);
		block(canvas, 52, 21, 70, 37, 0xFF1d373b);
		block(canvas, 52, 66, 67, 79, 0xFF1d3736);
		block(canvas, 8, 42, 18, 57, 0xFF23343c);
		block(canvas, 77, 49, 90, 59, 0xFF25373e);
		block(canvas, 24, 22, 43, 36, 0xFF223139);
		block(canvas, 10, 65, 18, 80, 0xFF223139);
		block(canvas, 23, 65, 42, 77, 0xFF253840);
		block(canvas, 76, 26, 88, 37, 0xFF21323a);
		Path river = new Path();
		// River coordinates past 100 or below 0 reach beyond the padded grid, so the shape runs
		// off the bottom and sides of the view.
		river.moveTo(x(0), y(89));
		river.cubicTo(x(23), y(108), x(37), y(93), x(55), y(105));
		river.lineTo(x(108), y(110));
		river.lineTo(x(-12), y(122));
		river.close();
		fill(0xFF172e41);
		canvas.drawPath(river, paint);
		for (int[] road : DemoData.ROADS) {
			// Each road is drawn wide and dark, then narrow and light on top, giving an outlined
			// line; the route below uses the same two passes.
			segment(canvas, road[0], road[1], 0xFF24323b, 6);
			segment(canvas, road[0], road[1], 0xFF49616d, 2.2f);
		}
		label(canvas, "AV. ALAMEDA", x(50), y(59), 0xFF9bafb6, 8);
		label(canvas, "PARQUE", x(26), y(49), 0xFF7da7a0, 8);
		if (route != null) {
			for (int index = 1; index < route.nodes.size(); index++) {
				int from = route.nodes.get(index - 1);
				int to = route.nodes.get(index);
				segment(canvas, from, to, 0xFF284e4d, 10);
				segment(canvas, from, to, 0xFF5fe6c7, 4.5f);
			}
		}
		for (DemoData.Station station : stations) marker(canvas, station.node, 0xFFffcd84, 6);
		// The destination marker is drawn after the station markers and larger, so it stays
		// visible if it shares a node with a station.
		if (route != null) marker(canvas, route.destination.node, 0xFF5fe6c7, 8);
		drawVehicle(canvas);
		label(canvas, "N ↑", getWidth() - 42f * density, 27f * density, 0xFFdce8ed, 11);
		label(canvas, "MAPA DE PRUEBA", 15f * density, getHeight() - 12f * density, 0xFFafc0c7, 9);
	}

	private void drawVehicle(Canvas canvas) {
		double[] origin = DemoData.POINTS[0];
		double vehicleX = origin[0];
		double vehicleY = origin[1];
		// Progress 1.25 gives index 1 and local 0.25, a quarter of the way from nodes[1] to
		// nodes[2]; at the final value, index is last and the target clamps to last, so no index
		// runs past the list.
		if (route != null && progress > 0) {
			int last = route.nodes.size() - 1;
			int index = Math.min((int) progress, last);
			float local = progress - index;
			double[] from = DemoData.POINTS[route.nodes.get(index)];
			double[] to = DemoData.POINTS[route.nodes.get(Math.min(index + 1, last))];
			vehicleX = from[0] + local * (to[0] - from[0]);
			vehicleY = from[1] + local * (to[1] - from[1]);
		}
		fill(0xFF27516a);
		canvas.drawCircle(x(vehicleX), y(vehicleY), 12 * density, paint);
		fill(Color.WHITE);
		canvas.drawCircle(x(vehicleX), y(vehicleY), 7 * density, paint);
		fill(0xFF69b5ff);
		canvas.drawCircle(x(vehicleX), y(vehicleY), 4.9f * density, paint);
	}

	private void block(Canvas canvas, int left, int top, int right, int bottom, int color) {
		fill(color);
		canvas.drawRoundRect(new RectF(x(left), y(top), x(right), y(bottom)), 5 * density, 5 * density, paint);
	}

	private void segment(Canvas canvas, int from, int to, int color, float width) {
		double[] source = DemoData.POINTS[from];
		double[] target = DemoData.POINTS[to];
		fill(color);
		// drawLine uses the stroke width even with FILL style, so the width is scaled by density
		// on every segment.
		paint.setStrokeWidth(width * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(x(source[0]), y(source[1]), x(target[0]), y(target[1]), paint);
	}

	private void marker(Canvas canvas, int node, int color, float radius) {
		double[] point = DemoData.POINTS[node];
		fill(0xFF101d25);
		canvas.drawCircle(x(point[0]), y(point[1]), (radius + 3) * density, paint);
		fill(color);
		canvas.drawCircle(x(point[0]), y(point[1]), radius * density, paint);
	}

	private void label(Canvas canvas, String text, float left, float top, int color, int size) {
		fill(color);
		paint.setTextSize(size * density);
		paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		// Canvas.drawText treats the y argument as the text baseline, not its top edge.
		canvas.drawText(text, left, top, paint);
	}

	private void fill(int color) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}
}
