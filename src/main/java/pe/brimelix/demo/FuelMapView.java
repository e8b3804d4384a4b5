/*
 * Draws an interactive Web Mercator map of fuel station quotes, a route, the GPS fix and a drive
 * view, and turns touch gestures into pan, zoom, pin and station-selection callbacks. Positions
 * are kept as normalized world coordinates from 0 to 1 (longitude and latitude), scale() turns
 * them into pixels at the current fractional zoom, and a MapRotation converts offsets between the
 * screen and the north-up reference frame. Setters store new data and call invalidate, and gesture
 * handlers change centerX, centerY and zoom the same way. onDraw then paints tiles or zone roads
 * and the route on a rotated canvas, and stations, points, vehicle and compass upright at rotated
 * screen positions. close() stops the rotation animator and closes the tile source.
 */
package pe.brimelix.demo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class FuelMapView extends View {
    /**
     * latitude() clamps input to this range so that log((1 + sin) / (1 - sin)) stays finite; at 90
     * degrees the sine is 1 and the ratio would divide by zero.
     */
    private static final double MAX_LATITUDE = 85.0;
    private static final float MARKER_RADIUS_DP = 5f;
    private static final float LABEL_GAP_DP = 34f;
    /**
     * Caps the non-selected markers kept per frame; the selected station is appended after this
     * check, so visible can hold one more.
     */
    private static final int MAX_MARKERS = 180;

    /**
     * One paint is shared by every draw helper. Helpers that stroke switch back to FILL when done,
     * because stationMarker and drawPoint never set a style and rely on FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch objects reused on each frame to avoid allocation in onDraw; each use rewinds or
     * resets them first.
     */
    private final RectF rectangle = new RectF();
    private final Path road = new Path();
    private final Path positionArrow = new Path();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;
    private final Consumer<FuelDirectory.Station> select;
    /**
     * Rebuilt on every drawStations pass, so a tap is matched against the markers of the last
     * drawn frame.
     */
    private final List<Marker> visible = new ArrayList<>();
    private final MapTiles tiles;

    private List<FuelDirectory.Quote> quotes = Collections.emptyList();
    private List<FuelDirectory.Point> path = Collections.emptyList();
    private Consumer<FuelDirectory.Point> pin;
    private FuelDirectory.Point gps;
    private FuelDirectory.Point destination;
    private FuelDirectory.Point stop;
    /** Vehicle heading in the direction of travel, independently of the map rotation. */
    private double bearing = Double.NaN;
    private ValueAnimator rotationAnimation;
    /** Map rotation in the reference frame. Active both while following and interactively. */
    private MapRotation rotation = MapRotation.NORTH;
    /** Index of the last traveled point of [path]; -1 hides the traveled part. */
    private int traveledSegment = -1;
    private String selectedId;
    private boolean vehicleUp;
    private boolean followingDrive;
    private MapZones.Zone zone;
    /**
     * Center in normalized world coordinates; both axes are clamped to 0..1 whenever gestures move
     * them.
     */
    private double centerX = longitude(-75.0);
    private double centerY = latitude(-9.4);
    /**
     * Fractional zoom level; scale() is dp(256) * 2^zoom pixels for the whole world.
     */
    private double zoom = 5.1;
    /**
     * Field initializers run before the constructor body, so density is ready before any dp() call
     * from gestures or drawing.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /** Drive view appearance and the optional vehicle bitmap. */
    private boolean driveView;
    private boolean showCar;
    private Bitmap vehicleIcon;

    FuelMapView(Context context, Consumer<FuelDirectory.Station> select) {
        super(context);
        this.select = select;
        // Hands invalidate to MapTiles as a callback so it can ask this view to redraw.
        tiles = new MapTiles(context, this::invalidate);
        setContentDescription("Mapa de grifos y rutas. Los grifos también se pueden seleccionar en la lista.");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event is needed for the detector to report the later scroll, tap
            // and long-press events of the same gesture.
            @Override public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent second, float x, float y) {
                // Android reports the scroll distance as previous minus current position, so
                // adding it moves the center against the finger and the map follows the drag.
                // Dividing by scale turns pixels into world units, e.g. 82 px at zoom 5 with
                // density 1 is 82 / 8192, about 0.01. The move is skipped during a pinch so
                // panning does not fight the focal-point zoom.
                if (!scaling.isInProgress()) {
                    // The user drags the map on-screen; translate the drag to the
                    // reference frame.
                    centerX = clamp(centerX + rotation.mapX(x, y) / scale(), 0, 1);
                    centerY = clamp(centerY + rotation.mapY(x, y) / scale(), 0, 1);
                    invalidate();
                }
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent event) {
                // A double tap zooms in one level, keeping the tapped point fixed.
                changeZoom(1, event.getX(), event.getY());
                return true;
            }

            @Override public void onLongPress(MotionEvent event) {
                // Pins are only offered from zoom 12 up; writing !(zoom < 12) also rejects a NaN
                // zoom. The press offset from the view center is rotated back into the reference
                // frame, added to the center, and run through inverse Mercator. For example, mapY
                // 0.5 gives sinh(0) = 0, so latitude 0, and mapX 0.5 gives longitude 0.
                if (pin != null && !scaling.isInProgress() && !(zoom < 12)) {
                    float x = event.getX() - getWidth() / 2f;
                    float y = event.getY() - getHeight() / 2f;
                    double mapX = centerX + rotation.mapX(x, y) / scale();
                    double mapY = centerY + rotation.mapY(x, y) / scale();
                    var latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mapY))));
                    var longitude = mapX * 360 - 180;
                    pin.accept(new FuelDirectory.Point(latitude, longitude));
                }
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // Picks the marker whose center is nearest the tap, but only within a strict 26 dp
                // radius; if none qualifies the tap is not consumed.
                Marker best = null;
                double distance = dp(26);
                for (var marker : visible) {
                    var current = Math.hypot(marker.x - event.getX(), marker.y - event.getY());
                    if (current < distance) {
                        best = marker;
                        distance = current;
                    }
                }
                if (best != null) select.accept(best.station);
                return best != null;
            }
        });
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Converts the pinch factor to zoom levels with log2: a factor of 2 adds one level
                // and 0.5 removes one.
                changeZoom(Math.log(detector.getScaleFactor()) / Math.log(2), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Quick scale is the double-tap-and-drag zoom; turning it off leaves double taps to
        // onDoubleTap.
        scaling.setQuickScaleEnabled(false);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Stops parent containers from intercepting, so drags inside the map never scroll an
        // enclosing view.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The scale detector runs first so that isInProgress is current when the gesture callbacks
        // check it for the same event.
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    void showQuotes(List<FuelDirectory.Quote> quotes, String selected) {
        this.quotes = quotes;
        // The quote whose station id matches is drawn last, larger and always labeled.
        selectedId = selected;
        invalidate();
    }

    void onPin(Consumer<FuelDirectory.Point> pin) {
        this.pin = pin;
    }

    void showGps(FuelDirectory.Point point) {
        gps = point;
        invalidate();
    }

    /**
     * Switches the view to drive appearance. When [showCar] is true, draws the
     * vehicle bitmap instead of the arrow.
     */
    void driveAppearance(boolean vehicleUp, boolean showCar) {
        // Once set, driveView stays true, since nothing in this class clears it.
        driveView = true;
        this.vehicleUp = vehicleUp;
        this.showCar = showCar;
        if (showCar && vehicleIcon == null) {
            var options = new BitmapFactory.Options();
            // inSampleSize 2 decodes the bitmap at half width and height; it is decoded at most
            // once and then kept.
            options.inSampleSize = 2;
            vehicleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.vehicle_top, options);
        }
        // Without vehicle-up the map animates back to north.
        if (!vehicleUp) rotateTo(0, true);
        invalidate();
    }

    void drivePosition(DriveProgress.Fix fix, double heading, int segment, boolean following) {
        gps = fix.point;
        bearing = heading;
        followingDrive = following;
        traveledSegment = segment;
        if (following) {
            // Keep the vehicle centered and turn the map smoothly.
            centerX = longitude(fix.point.lon);
            centerY = latitude(fix.point.lat);
            // Zooms out to 14.4 when speed exceeds 19 and closes in to 16.1 otherwise.
            zoom = fix.speed > 19 ? 14.4 : 16.1;
            // Rotating by -bearing puts the heading straight up; a NaN or infinite bearing falls
            // back to north.
            rotateTo(vehicleUp && Double.isFinite(bearing) ? -bearing : 0, true);
        }
        invalidate();
    }

    void pauseFollowing() {
        followingDrive = false;
        // Cancels any turn in progress and leaves the map at the angle reached so far.
        stopRotation();
        invalidate();
    }

    /**
     * Rotates the map to a target angle following the shortest turn, animated
     * when requested and the turn is at least one degree.
     */
    private void rotateTo(double target, boolean animate) {
        // The animation runs from the current degrees to current plus delta, not to the target
        // itself, so the value may leave the target's range, e.g. a delta of 20 from 350 ends at
        // 370. Turns under one degree snap at once.
        var delta = MapRotation.shortestTurn(rotation.degrees, target);
        if (!animate || Math.abs(delta) < 1) {
            stopRotation();
            // Snapping to 0 reuses the NORTH constant instead of building a new rotation.
            rotation = target == 0 ? MapRotation.NORTH : new MapRotation(target);
            return;
        }
        // The previous animator must be cancelled first, or two animators would keep writing
        // rotation.
        stopRotation();
        rotationAnimation = ValueAnimator.ofFloat(rotation.degrees, (float) (rotation.degrees + delta));
        rotationAnimation.setDuration(260);
        rotationAnimation.setInterpolator(new DecelerateInterpolator());
        // Each frame builds a fresh MapRotation, so the draw code never sees a rotation changed
        // partway through a frame.
        rotationAnimation.addUpdateListener(animation -> {
            rotation = new MapRotation((float) animation.getAnimatedValue());
            invalidate();
        });
        rotationAnimation.start();
    }

    private void stopRotation() {
        if (rotationAnimation == null) return;
        rotationAnimation.cancel();
        rotationAnimation = null;
    }

    void showDestination(FuelDirectory.Point point) {
        destination = point;
        invalidate();
    }

    void showStop(FuelDirectory.Point point) {
        stop = point;
        invalidate();
    }

    void route(List<FuelDirectory.Point> line) {
        path = line;
        // A new route resets progress, so no part of it is drawn as traveled.
        traveledSegment = -1;
        // The fit is posted so it runs after layout, when getWidth and getHeight are known. The
        // identity check on line and the -1 check cancel it if a newer route or a drive position
        // came in meanwhile.
        if (!line.isEmpty()) post(() ->
                { if (path == line && traveledSegment == -1) fit(line); });
        invalidate();
    }

    void showZone(MapZones.Zone current) {
        zone = current;
        invalidate();
    }

    void zoomBy(double levels) {
        changeZoom(levels, getWidth() / 2f, getHeight() / 2f);
    }

    void fitRoute(List<FuelDirectory.Point> line) {
        if (line.isEmpty()) return;
        followingDrive = false;
        // Snaps to north without animation because fit computes its bounds in the unrotated frame.
        rotateTo(0, false);
        fit(line);
    }

    void center(FuelDirectory.Point point, double level) {
        // Unlike changeZoom, this takes the level and center as given, without clamping.
        zoom = level;
        centerX = longitude(point.lon);
        centerY = latitude(point.lat);
        invalidate();
    }

    /**
     * Keeps the world point under the focus fixed. It finds that point with the old scale, changes
     * zoom, then moves the center so the same pixel offset lands on it again. For example, a focus
     * 100 px right of center at scale 8192 is 100/8192 east of center; after +1 level the center
     * becomes focal minus 100/16384.
     */
    private void changeZoom(double levels, float focusX, float focusY) {
        var offsetX = rotation.mapX(focusX - getWidth() / 2f, focusY - getHeight() / 2f);
        var offsetY = rotation.mapY(focusX - getWidth() / 2f, focusY - getHeight() / 2f);
        var focalX = centerX + offsetX / scale();
        var focalY = centerY + offsetY / scale();
        zoom = clamp(zoom + levels, 3, 18);
        centerX = clamp(focalX - offsetX / scale(), 0, 1);
        centerY = clamp(focalY - offsetY / scale(), 0, 1);
        invalidate();
    }

    private void fit(List<FuelDirectory.Point> line) {
        // The inverted start values let the first point set every bound.
        double west = 1, east = 0, north = 1, south = 0;
        for (var point : line) {
            var x = longitude(point.lon);
            var y = latitude(point.lat);
            west = Math.min(west, x);
            east = Math.max(east, x);
            north = Math.min(north, y);
            south = Math.max(south, y);
        }
        // The zoom is log2 of the tighter of width/span and height/span divided by 256 dp, with 90
        // dp padding but at least 64 dp of room, and a 1e-7 span floor so a single-point line does
        // not divide by zero. For example, span 0.01 on a 1000 px wide view at density 1 gives 910
        // / 0.01 / 256 = 355.5, so level 8.47, if the height allows it.
        zoom = clamp(Math.log(Math.min(
            Math.max(dp(64), getWidth() - dp(90)) / Math.max(1e-7, east - west),
            Math.max(dp(64), getHeight() - dp(90)) / Math.max(1e-7, south - north)) / dp(256)) / Math.log(2), 3, 17);
        centerX = (west + east) / 2;
        centerY = (north + south) / 2;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF16222D);
        // Tiles, zone roads and the route are drawn in north-up pixel coordinates under this
        // canvas rotation. Markers, points and the vehicle come after the restore and are placed
        // through screenX and screenY, so their shapes and text stay upright.
        int save = canvas.save();
        canvas.rotate(rotation.degrees, getWidth() / 2f, getHeight() / 2f);
        if (insideZone()) drawZone(canvas);
        else drawTiles(canvas);
        drawRoute(canvas);
        canvas.restoreToCount(save);
        drawStations(canvas);
        if (stop != null) drawPoint(canvas, stop, 0xFF3ACB94, 7);
        if (destination != null) drawPoint(canvas, destination, 0xFFFFC77D, 7);
        if (gps != null) {
            if (driveView) drawVehicle(canvas);
            else drawPoint(canvas, gps, 0xFF1678F2, 8);
        }
        // Compass in drive view.
        if (driveView) drawCompass(canvas);
    }

    private boolean insideZone() {
        // Zone roads replace tiles only from zoom 10 up and only while the view center, converted
        // back to degrees, lies in the zone.
        if (zone == null || zoom < 10) return false;
        var longitude = centerX * 360 - 180;
        var latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
        return zone.contains(latitude, longitude);
    }

    private void drawZone(Canvas canvas) {
        canvas.drawColor(0xFF1A2832);
        // Culls roads against the view extents in world units, using the half sizes that rotation
        // reports for this view size.
        var scale = scale();
        var left = centerX - rotation.halfWidth(getWidth(), getHeight()) / scale;
        var right = centerX + rotation.halfWidth(getWidth(), getHeight()) / scale;
        var top = centerY - rotation.halfHeight(getWidth(), getHeight()) / scale;
        var bottom = centerY + rotation.halfHeight(getWidth(), getHeight()) / scale;
        var originX = getWidth() / 2.0 - centerX * scale;
        var originY = getHeight() / 2.0 - centerY * scale;
        var labels = new HashSet<String>();
        // Pass 0 draws minor roads and pass 1 draws main roads, so main roads end up on top.
        for (int pass = 0; pass < 2; pass++) {
            for (var item : zone.roads) {
                if (item.main != (pass == 1)) continue;
                if (item.west > right || item.east < left || item.north > bottom || item.south < top) continue;
                road.rewind();
                var coordinates = item.coordinates;
                // Coordinates hold interleaved world x and y pairs.
                for (int i = 0; i < coordinates.length; i += 2) {
                    var drawX = (float) (originX + coordinates[i] * scale);
                    var drawY = (float) (originY + coordinates[i + 1] * scale);
                    if (i == 0) road.moveTo(drawX, drawY);
                    else road.lineTo(drawX, drawY);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(item.main ? 0xFF9D947E : 0xFF455865);
                paint.setStrokeWidth(dp(item.main ? 2.8f : 1.3f));
                canvas.drawPath(road, paint);
                paint.setStyle(Paint.Style.FILL);
                // Labels go only on named main roads, from zoom 14 up, and stop at 28 distinct
                // names per frame.
                if (!item.main || zoom < 14 || item.name.isEmpty() || labels.size() >= 28) continue;
                // Takes the middle vertex: for 10 values (5 points), 10 / 4 * 2 = 4, the third
                // point.
                var labelIndex = coordinates.length / 4 * 2;
                var labelX = (float) (originX + coordinates[labelIndex] * scale);
                var labelY = (float) (originY + coordinates[labelIndex + 1] * scale);
                // The label anchor is in canvas coordinates, so it is rotated to screen space
                // before checking that it lies on the view.
                var drawX = screenX(labelX, labelY);
                var drawY = screenY(labelX, labelY);
                if (drawX < 0 || drawX > getWidth() || drawY < 0 || drawY > getHeight()) continue;
                // Skips names already labeled in this frame.
                if (!labels.add(item.name)) continue;
                paint.setColor(0xFFE0E7EB);
                paint.setTextSize(dp(10));
                paint.setTextAlign(Paint.Align.CENTER);
                int save = canvas.save();
                // Undoes the map rotation around the anchor so the text reads upright.
                canvas.rotate(-rotation.degrees, labelX, labelY);
                canvas.drawText(item.name, labelX, labelY - dp(3), paint);
                canvas.restoreToCount(save);
            }
        }
    }

    private void drawTiles(Canvas canvas) {
        // Both branches draw the floor of zoom; whether a pinch is running only changes the last
        // argument passed to MapTiles.
        if (scaling.isInProgress()) drawTilesAt(canvas, (int) Math.floor(zoom), false);
        else drawTilesAt(canvas, (int) Math.floor(zoom), true);
    }

    private void drawTilesAt(Canvas canvas, int level, boolean finalPass) {
        // count is tiles per side at this level. size is one tile's pixel size at the fractional
        // zoom, dp(256) * 2^(zoom - level), e.g. about 362 dp at zoom 5.5 and level 5.
        var count = 1 << level;
        var scale = scale();
        var size = scale / count;
        var halfX = rotation.halfWidth(getWidth(), getHeight()) / size;
        var halfY = rotation.halfHeight(getWidth(), getHeight()) / size;
        // The tile range is clamped to 0..count-1, so nothing is drawn beyond the world edges.
        var firstX = Math.max(0, (int) Math.floor(centerX * count - halfX));
        var firstY = Math.max(0, (int) Math.floor(centerY * count - halfY));
        var lastX = Math.min(count - 1, (int) Math.floor(centerX * count + halfX));
        var lastY = Math.min(count - 1, (int) Math.floor(centerY * count + halfY));
        var originX = getWidth() / 2.0 - centerX * count * size;
        var originY = getHeight() / 2.0 - centerY * count * size;
        for (var x = firstX; x <= lastX; x++) for (var y = firstY; y <= lastY; y++) {
            var drawX = (float) (originX + x * size);
            var drawY = (float) (originY + y * size);
            // The extra pixel overlaps neighbors to hide seams from float rounding.
            rectangle.set(drawX, drawY, drawX + (float) size + 1, drawY + (float) size + 1);
            var bitmap = tiles.tile(level, x, y, finalPass);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, rectangle, paint);
            else {
                paint.setColor(0xFF243846);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                canvas.drawRect(rectangle, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    private void drawRoute(Canvas canvas) {
        // Points are placed at north-up pixels because the canvas is already rotated when this
        // runs.
        if (path.isEmpty()) return;
        road.rewind();
        boolean first = true;
        for (var point : path) {
            var x = x(point);
            var y = y(point);
            if (first) road.moveTo(x, y);
            else road.lineTo(x, y);
            first = false;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A wide dark stroke under a narrower blue one gives the route a casing.
        paint.setColor(0xFF10283E);
        paint.setStrokeWidth(dp(8));
        canvas.drawPath(road, paint);
        paint.setColor(0xFF3EA6FF);
        paint.setStrokeWidth(dp(4));
        canvas.drawPath(road, paint);
        // Paint the traveled portion over line.
        if (traveledSegment > 0) {
            road.rewind();
            var start = path.get(0);
            road.moveTo(x(start), y(start));
            for (int i = 1; i <= Math.min(traveledSegment, path.size() - 1); i++) {
                var point = path.get(i);
                road.lineTo(x(point), y(point));
            }
            paint.setColor(0xFF657E91);
            canvas.drawPath(road, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawVehicle(Canvas canvas) {
        // The canvas is no longer rotated here, so the fix is moved to its rotated screen position
        // first.
        var absoluteX = x(gps);
        var absoluteY = y(gps);
        var x = screenX(absoluteX, absoluteY);
        var y = screenY(absoluteX, absoluteY);
        int save = canvas.save();
        canvas.translate(x, y);
        // While following in vehicle-up mode the whole map turns and the icon
        // points up; otherwise the icon shows the direction of travel.
        if (!(vehicleUp && followingDrive) && Double.isFinite(bearing)) {
            // Adding the map rotation to the bearing gives the heading on screen, e.g. bearing 90
            // on a map turned -30 points the icon at 60 degrees.
            canvas.rotate((float) bearing + rotation.degrees);
        }
        if (showCar && vehicleIcon != null) drawCar(canvas);
        else drawArrow(canvas);
        canvas.restoreToCount(save);
    }

    private void drawCar(Canvas canvas) {
        // Draws a 20 dp backing disk and ring, then the bitmap scaled to 42 dp high with its
        // aspect ratio kept.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xEE0C2134);
        canvas.drawCircle(0, 0, dp(20), paint);
        paint.setColor(0xFF70D8FF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        canvas.drawCircle(0, 0, dp(20), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        var height = dp(42);
        var width = height * vehicleIcon.getWidth() / vehicleIcon.getHeight();
        rectangle.set(-width / 2, -height / 2, width / 2, height / 2);
        canvas.drawBitmap(vehicleIcon, null, rectangle, paint);
    }

    private void drawArrow(Canvas canvas) {
        // Arrow pointing up before rotation.
        positionArrow.rewind();
        // The tip is 16 dp above the fix and the notch 6 dp below it. A 5 dp dark stroke under the
        // fill outlines the arrow.
        positionArrow.moveTo(0, -dp(16));
        positionArrow.lineTo(dp(10), dp(11));
        positionArrow.lineTo(0, dp(6));
        positionArrow.lineTo(-dp(10), dp(11));
        positionArrow.close();
        paint.setColor(0xFF0B2036);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(5));
        canvas.drawPath(positionArrow, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF54D0FF);
        canvas.drawPath(positionArrow, paint);
    }

    /** Small compass shown in drive view. */
    private void drawCompass(Canvas canvas) {
        // The compass sits at a fixed spot near the top-left corner, independent of the map.
        var x = dp(27);
        var y = dp(73);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xEE13293B);
        canvas.drawCircle(x, y, dp(16), paint);
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation.degrees); // The arrow always points to the reference frame north.
        positionArrow.rewind();
        positionArrow.moveTo(0, -dp(12));
        positionArrow.lineTo(dp(5), 0);
        positionArrow.lineTo(-dp(5), 0);
        positionArrow.close();
        paint.setColor(0xFFFFAE8E);
        canvas.drawPath(positionArrow, paint);
        canvas.restoreToCount(save);
        paint.setColor(0xFFF0F7FB);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(10));
        // The letter is drawn after the restore, so it stays upright while the needle turns.
        canvas.drawText("N", x, y + dp(4), paint);
    }

    private void drawStations(Canvas canvas) {
        // Greedy decluttering: each station is dropped if it falls within the gap of one already
        // kept, so the order of quotes decides which marker wins.
        visible.clear();
        // The margin keeps markers whose center lies just off screen, so partly visible ones are
        // still drawn.
        var margin = dp(18);
        // The wider gap is used from zoom 13 up, where price labels appear. The marker radius
        // halves below zoom 11.
        var gap = dp(zoom >= 13 ? LABEL_GAP_DP : 13f);
        var radius = dp(zoom >= 11 ? MARKER_RADIUS_DP : MARKER_RADIUS_DP / 2);
        FuelDirectory.Quote selected = null;
        for (var quote : quotes) {
            var station = quote.station;
            if (station.point == null) continue;
            // The selected station is held back and drawn last, skipping the bounds, gap and count
            // checks, so it stays on top and can always be tapped.
            if (station.id.equals(selectedId)) {
                selected = quote;
                continue;
            }
            var absoluteX = x(station.point);
            var absoluteY = y(station.point);
            var x = screenX(absoluteX, absoluteY);
            var y = screenY(absoluteX, absoluteY);
            if (x < -margin || y < -margin || x > getWidth() + margin || y > getHeight() + margin) continue;
            var near = false;
            for (var drawn : visible) if (Math.abs(drawn.x - x) < gap && Math.abs(drawn.y - y) < gap) {
                near = true;
                break;
            }
            if (near || visible.size() >= MAX_MARKERS) continue;
            visible.add(new Marker(station, x, y));
            stationMarker(canvas, x, y, radius, quote.price, false);
        }
        if (selected != null) {
            var absoluteX = x(selected.station.point);
            var absoluteY = y(selected.station.point);
            var x = screenX(absoluteX, absoluteY);
            var y = screenY(absoluteX, absoluteY);
            visible.add(new Marker(selected.station, x, y));
            stationMarker(canvas, x, y, dp(8), selected.price, true);
        }
    }

    private void stationMarker(Canvas canvas, float x, float y, float radius, double price, boolean selected) {
        paint.setColor(0xFF0B2832);
        canvas.drawCircle(x, y, radius + dp(2), paint);
        paint.setColor(selected ? 0xFFFFC77D : 0xFF62E4C5);
        canvas.drawCircle(x, y, radius, paint);
        // Price labels show from zoom 13 up, or always on the selected marker.
        if (!selected && zoom < 13) return;
        paint.setTextSize(dp(11));
        // Locale.ROOT keeps a dot as the decimal separator; two places, so 15.479 becomes "15.48".
        var label = String.format(Locale.ROOT, "%.2f", price);
        var boxRadius = paint.measureText(label) / 2 + dp(4);
        // The label box spans from 26 dp to 8 dp above the marker center and is 4 dp wider than
        // the text on each side.
        rectangle.set(x - boxRadius, y - dp(26), x + boxRadius, y - dp(8));
        paint.setColor(0xFF10202A);
        canvas.drawRoundRect(rectangle, dp(5), dp(5), paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFFEFF7F8);
        canvas.drawText(label, x, y - dp(13), paint);
    }

    /**
     * Draws a white disk 2 dp larger under the colored disk to outline it; size is in dp.
     */
    private void drawPoint(Canvas canvas, FuelDirectory.Point point, int color, int size) {
        var absoluteX = x(point);
        var absoluteY = y(point);
        var x = screenX(absoluteX, absoluteY);
        var y = screenY(absoluteX, absoluteY);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, dp(size + 2), paint);
        paint.setColor(color);
        canvas.drawCircle(x, y, dp(size), paint);
    }

    /**
     * Turns a north-up pixel position into its place on screen by rotating its offset about the
     * view center, matching the canvas rotation used in onDraw.
     */
    private float screenX(float absoluteX, float absoluteY) {
        var originX = getWidth() / 2f;
        var originY = getHeight() / 2f;
        return (float) (originX + rotation.screenX(absoluteX - originX, absoluteY - originY));
    }

    private float screenY(float absoluteX, float absoluteY) {
        var originX = getWidth() / 2f;
        var originY = getHeight() / 2f;
        return (float) (originY + rotation.screenY(absoluteX - originX, absoluteY - originY));
    }

    /**
     * North-up pixel position: the map center lands at the view center.
     */
    private float x(FuelDirectory.Point point) {
        return (float) ((longitude(point.lon) - centerX) * scale() + getWidth() / 2f);
    }

    private float y(FuelDirectory.Point point) {
        return (float) ((latitude(point.lat) - centerY) * scale() + getHeight() / 2f);
    }

    private double scale() {
        // The whole world's pixel width, e.g. at zoom 5.1 with density 2 it is 512 * 2^5.1, about
        // 17,560 px.
        return dp(256) * Math.pow(2, zoom);
    }

    private float dp(float value) {
        return value * density;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    static double longitude(double longitude) {
        // Maps -180..180 to 0..1; the initial -75 becomes 105 / 360, about 0.292.
        return (longitude + 180) / 360;
    }

    static double latitude(double latitude) {
        // Mercator y runs from about 0 in the north to about 1 in the south, with the equator at
        // 0.5.
        var radians = Math.toRadians(clamp(latitude, -MAX_LATITUDE, MAX_LATITUDE));
        var sine = Math.sin(radians);
        return .5 - Math.log((1 + sine) / (1 - sine)) / (4 * Math.PI);
    }

    void close() {
        // Cancels the rotation animator so it stops calling invalidate, then closes the tile
        // source.
        stopRotation();
        tiles.close();
    }

    /**
     * Snapshot of a drawn station and its screen position, used by tap hit-testing until the next
     * frame.
     */
    private static final class Marker {
        final FuelDirectory.Station station;
        final float x;
        final float y;

        Marker(FuelDirectory.Station station, float x, float y) {
            this.station = station;
            this.x = x;
            this.y = y;
        }
    }
}
