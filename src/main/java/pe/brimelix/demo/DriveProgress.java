/*
 * Tracks progress along a planned route from a stream of location fixes. The constructor converts
 * the path once into flat local meters, with a running distance for each vertex, and places each
 * maneuver at a distance along it. Each call to update filters the fix by time order and accuracy,
 * then snaps it onto a window around the current progress. The fix is then counted as outside, as
 * uncertain, or used to advance progress, which never moves backward. It returns a Snapshot built
 * from the shared counters, the turn index and the progress value.
 */
package pe.brimelix.demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Follows a route while protecting it from phone noise. Location fixes are
 * snapped onto the planned path before progress, turn prompts or a possible
 * deviation are raised. The guard distinguishes poor location quality from a
 * sustained separation, so out-of-order timestamps, weak accuracy and isolated
 * jumps cannot confirm an off-route state.
 */
final class DriveProgress {
    /**
     * Meters in one degree of latitude; longitudes are further scaled by longitudeScale.
     */
    private static final double METERS_PER_DEGREE = 111_195.0;

    private final MapServices.Route route;
    private final FuelDirectory.Point stop;
    private final double[] latMeters;
    private final double[] lonMeters;
    /**
     * Cumulative path length in meters up to each vertex; it never decreases, so project can
     * binary-search it.
     */
    private final double[] milestones;
    private final double longitudeScale;
    private final double total;
    private final List<Mark> turns;
    /**
     * NaN when there is no stop.
     */
    private final double stopAlong;

    /**
     * Last fix that passed the time-order and accuracy checks.
     */
    private Fix previous;
    private int nextIndex;
    /**
     * Progress in path meters; it only grows.
     */
    private double along;
    private int segment;
    private boolean positioned;
    private boolean passedStop;
    private boolean uncertain;
    private boolean arrived;
    /**
     * Turn index last given a far or near prompt, -1 for none, so each prompt fires at most once
     * per turn.
     */
    private int announcedFar = -1;
    private int announcedNear = -1;
    /**
     * Time of the first fix in the current run of rejected fixes, or -1 when the last usable fix
     * matched the path.
     */
    private long outsideSince = -1L;
    private int outsideFixes;
    private long firstArrivalFix = -1L;

    /**
     * The path must hold at least one point, since the last vertex and the middle vertex are read
     * directly.
     */
    DriveProgress(MapServices.Route route, FuelDirectory.Point stop) {
        this.route = route;
        this.stop = stop;
        int size = route.path.size();
        latMeters = new double[size];
        lonMeters = new double[size];
        milestones = new double[size];
        // Uses a single scale taken from the middle point's latitude; at latitude 60, cos is 0.5,
        // so one degree of longitude counts as about 55,598 m.
        longitudeScale = Math.cos(Math.toRadians(route.path.get(size / 2).lat)) * METERS_PER_DEGREE;
        for (int i = 0; i < size; i++) {
            FuelDirectory.Point point = route.path.get(i);
            latMeters[i] = point.lat * METERS_PER_DEGREE;
            lonMeters[i] = point.lon * longitudeScale;
            if (i > 0) {
                milestones[i] = milestones[i - 1] + Math.hypot(latMeters[i] - latMeters[i - 1], lonMeters[i] - lonMeters[i - 1]);
            }
        }
        total = milestones[size - 1];
        turns = locateTurns();
        // The stop is searched across the whole route with no distance bias and no heading.
        Projection stopProjection = stop == null ? null : project(stop, 0, total, 0, Double.NaN, false);
        stopAlong = stopProjection == null ? Double.NaN : stopProjection.along;
        // Adds a STOP mark only for a stop within 100 m of the path when no STOP maneuver exists.
        // Its time is prorated: a stop at 3,000 m of 10,000 m on a 1,200 s route gets 360 s.
        if (stopProjection != null && stopProjection.off < 100
                && turns.stream().noneMatch(mark -> mark.maneuver.turn == Maneuver.Turn.STOP)) {
            Maneuver arrivalAtStop = new Maneuver(Maneuver.Turn.STOP, "Llegas a la parada", "", stop, -1, 0, Double.NaN);
            turns.add(new Mark(arrivalAtStop, stopAlong, total > 0 ? route.seconds * stopAlong / total : 0));
            turns.sort(Comparator.comparingDouble(mark -> mark.meters));
        }
    }

    /**
     * Maps each maneuver to a distance along the path: ARRIVE goes to the end, a valid pathIndex
     * uses its milestone, and otherwise a recorded-distance estimate is refined by a local search.
     */
    private List<Mark> locateTurns() {
        List<Mark> located = new ArrayList<>();
        double cursor = 0;
        for (Maneuver maneuver : route.maneuvers) {
            double meters;
            if (maneuver.turn == Maneuver.Turn.ARRIVE) {
                meters = total;
            } else if (maneuver.pathIndex >= 0 && maneuver.pathIndex < milestones.length) {
                meters = milestones[maneuver.pathIndex];
            } else {
                // Example: recordedMeters 2,500 on a 5 km route measuring 5,100 m gives an
                // estimate of 2,550. The radius is max(100, 20.4) = 100, so the search runs over
                // 2,450 to 2,650.
                double estimate = route.km <= 0 ? cursor : maneuver.recordedMeters / (route.km * 1000) * total;
                double radius = Math.max(100, total * 0.004);
                Projection near = project(maneuver.point, Math.max(cursor - 6, estimate - radius), Math.min(total, estimate + radius), estimate, Double.NaN, true);
                meters = near == null ? estimate : near.along;
            }
            // Clamping keeps the marks in distance order and within the path, even when the search
            // lands slightly behind.
            cursor = Math.min(total, Math.max(cursor, meters));
            located.add(new Mark(maneuver, cursor, maneuver.elapsedSeconds));
        }
        return located;
    }

    /**
     * Returns a snapshot for every fix; the announcement is empty when there is nothing new to
     * say.
     */
    Snapshot update(Fix fix) {
        // Once arrived, or for a fix not newer than the last accepted one, state stays unchanged.
        if (arrived || previous != null && fix.time <= previous.time) return snapshot("");
        boolean usable = Double.isFinite(fix.accuracy) && fix.accuracy > 0 && fix.accuracy <= 65;
        // A poor fix clears the outside streak, so bad accuracy cannot add up to a confirmed
        // deviation.
        if (!usable) {
            uncertain = true;
            resetOutside();
            return snapshot("");
        }
        double movementMeters = previous == null ? 0 : fix.point.distanceKm(previous.point) * 1000;
        // The first fix searches 2,200 m ahead. Later fixes search at least 600: 50 m moved plus
        // 1,000 time units gives 50 + 45 + 230 = 325, which becomes 600.
        double window = previous == null ? 2200 : Math.max(600, movementMeters + (fix.time - previous.time) * 0.045 + 230);
        previous = fix;
        // Bearing is used only at speed 3 or more.
        double bearing = fix.speed >= 3 ? fix.bearing : Double.NaN;
        Projection projection = project(fix.point, Math.max(0, along - 220), Math.min(total, along + window), along, bearing, positioned);
        // At speed 4 or more, a snap more than 95 m behind current progress is treated as leaving
        // the route.
        boolean reverseJump = projection != null && fix.speed >= 4 && projection.along < along - 95;
        // The outside limit is max(55, 1.95 × accuracy); accuracy 40 gives 78 m.
        if (projection == null || projection.off > Math.max(55, fix.accuracy * 1.95) || reverseJump) {
            if (outsideSince < 0) outsideSince = fix.time;
            outsideFixes++;
            uncertain = false;
            firstArrivalFix = -1;
            return snapshot("");
        }
        resetOutside();
        // Between the inside and outside limits, the fix is uncertain and does not move progress;
        // accuracy 20 gives 29 m.
        uncertain = projection.off > Math.max(23, fix.accuracy * 1.45);
        if (uncertain) { firstArrivalFix = -1; return snapshot(""); }
        positioned = true;
        // A snap behind current progress keeps along and segment unchanged.
        if (projection.along >= along) {
            along = projection.along;
            segment = projection.segment;
        }
        // The flag latches once the fix is within 125 m of the stop along the path and 90 m in a
        // straight line.
        if (!passedStop && stop != null && Math.abs(along - stopAlong) < 125 && fix.point.distanceKm(stop) < 0.09) passedStop = true;
        while (nextIndex + 1 < turns.size() && along - turns.get(nextIndex).meters > 16) nextIndex++;
        FuelDirectory.Point destination = route.path.get(route.path.size() - 1);
        // Arrival needs a run of destination fixes spanning at least 900 time units; any fix
        // failing the test restarts the run.
        boolean atDestination = total - along <= 32 && fix.accuracy <= 35 && fix.point.distanceKm(destination) <= 0.028;
        if (atDestination) {
            if (firstArrivalFix < 0) firstArrivalFix = fix.time;
            if (fix.time - firstArrivalFix >= 900) { arrived = true; return snapshot("Llegaste al destino."); }
        } else firstArrivalFix = -1;
        return snapshot(announcement(fix.speed));
    }

    /**
     * The near range is 4.2 × speed, clamped to 42..125; speed 15 gives 63 m. The far range is 700
     * above speed 19, else 300. The near prompt also marks the far one as done.
     */
    private String announcement(double speedMps) {
        if (turns.isEmpty()) return "";
        Mark target = turns.get(nextIndex);
        double distance = Math.max(0, target.meters - along);
        double near = Math.max(42, Math.min(125, speedMps * 4.2));
        double far = speedMps > 19 ? 700 : 300;
        if (distance <= near && announcedNear != nextIndex) {
            announcedNear = nextIndex;
            announcedFar = nextIndex;
            return target.maneuver.turn == Maneuver.Turn.ARRIVE ? "Te estás acercando al destino." : target.maneuver.in(distance);
        }
        if (distance <= far && announcedFar != nextIndex) {
            announcedFar = nextIndex;
            return target.maneuver.in(distance);
        }
        return "";
    }

    private void resetOutside() { outsideSince = -1; outsideFixes = 0; }

    Snapshot snapshot(String announcement) {
        Mark current = turns.isEmpty() ? null : turns.get(nextIndex);
        // Scales remaining path meters to route.km. With total 4,900, route.km 5 and along 2,450,
        // 2,500 m remain.
        double remainingMeters = arrived || total == 0 ? 0 : route.km * 1000 * (total - along) / total;
        double immediate = current == null ? remainingMeters : Math.max(0, current.meters - along);
        double elapsed = estimateElapsed();
        // Deviation is confirmed after at least three consecutive outside fixes spanning 4,500
        // time units or more.
        boolean strongDeviation = outsideFixes >= 3 && previous != null && outsideSince >= 0 && previous.time - outsideSince >= 4_500;
        return new Snapshot(current == null ? null : current.maneuver, announcement,
                immediate, remainingMeters, arrived ? 0 : Math.max(0, route.seconds - elapsed),
                total > 0 ? route.km * 1000 * along / total : 0, segment,
                strongDeviation, uncertain || outsideFixes != 0, arrived, positioned, passedStop);
    }

    /**
     * Interpolates elapsed seconds linearly between marks. Marks with non-finite or decreasing
     * seconds, seconds beyond the route total, or less than 1 m past the previous mark are
     * skipped. Marks at (1,000 m, 100 s) and (3,000 m, 260 s) with along 2,000 give 180.
     */
    private double estimateElapsed() {
        double previousMeters = 0, previousSeconds = 0;
        for (Mark mark : turns) {
            if (!Double.isFinite(mark.seconds) || mark.seconds < previousSeconds
                    || mark.seconds > route.seconds || mark.meters <= previousMeters + 1) continue;
            if (along <= mark.meters) return previousSeconds + (mark.seconds - previousSeconds)
                    * (along - previousMeters) / (mark.meters - previousMeters);
            previousMeters = mark.meters;
            previousSeconds = mark.seconds;
        }
        if (total <= previousMeters) return route.seconds;
        return previousSeconds + (route.seconds - previousSeconds) * (along - previousMeters) / (total - previousMeters);
    }

    /**
     * Finds the lowest-cost snap within minMeters..maxMeters. Cost adds squared offset, a bias
     * toward around of 0.045 per meter (capped at 25), and a heading penalty up to 38. Returns
     * null for an empty window.
     */
    private Projection project(FuelDirectory.Point point, double minMeters, double maxMeters,
                               double around, double bearing, boolean temporalBias) {
        if (minMeters > maxMeters) return null;
        Projection best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        double x = point.lon * longitudeScale, y = point.lat * METERS_PER_DEGREE;
        int index = Arrays.binarySearch(milestones, minMeters);
        // A negative result encodes the insertion point; -index-2 picks the segment that contains
        // minMeters.
        if (index < 0) index = Math.max(0, -index - 2);
        index = Math.min(index, milestones.length - 2);
        for (int segment = index; segment < milestones.length - 1 && !(milestones[segment] > maxMeters); segment++) {
            double length = milestones[segment + 1] - milestones[segment];
            // Skipping near-zero segments avoids dividing by their length.
            if (length < 0.01) continue;
            double ux = lonMeters[segment + 1] - lonMeters[segment];
            double uy = latMeters[segment + 1] - latMeters[segment];
            double start = (x - lonMeters[segment]) * ux + (y - latMeters[segment]) * uy;
            double minT = Math.max(0, (minMeters - milestones[segment]) / length);
            double maxT = Math.max(minT, Math.min(1, (maxMeters - milestones[segment]) / length));
            double t = Math.max(minT, Math.min(maxT, start / (length * length)));
            double along = milestones[segment] + length * t;
            double off = Math.hypot(x - lonMeters[segment] - t * ux, y - latMeters[segment] - t * uy);
            double distancePenalty = temporalBias ? Math.min(25, Math.abs(along - around) * 0.045) : 0;
            double headingPenalty = 0;
            if (Double.isFinite(bearing)) {
                // ux is east and uy is north, so this angle is measured clockwise from north like
                // a compass bearing.
                double compass = Math.atan2(ux, uy);
                // A 90 degree mismatch gives 19, weighing the same as being 19 m off the path.
                headingPenalty = (1 - Math.cos(compass - Math.toRadians(bearing))) * 19;
            }
            double cost = off * off + distancePenalty * distancePenalty + headingPenalty * headingPenalty;
            if (cost < bestCost) { bestCost = cost; best = new Projection(along, off, segment); }
        }
        return best;
    }

    private static final class Mark {
        final Maneuver maneuver;
        final double meters;
        final double seconds;
        Mark(Maneuver maneuver, double meters, double seconds) { this.maneuver = maneuver; this.meters = meters; this.seconds = seconds; }
    }

    private static final class Projection {
        final double along; final double off; final int segment;
        Projection(double along, double off, int segment) { this.along = along; this.off = off; this.segment = segment; }
    }

    static final class Fix {
        final FuelDirectory.Point point;
        final double accuracy;
        final double speed;
        final boolean hasSpeed;
        final double bearing;
        final long time;
        Fix(FuelDirectory.Point point, double accuracy, double speed, double bearing, long time, boolean hasSpeed) {
            this.point = point; this.accuracy = accuracy; this.speed = speed; this.hasSpeed = hasSpeed; this.bearing = bearing; this.time = time;
        }
    }

    /**
     * searchingRoute is true while a fix is uncertain or any outside fixes are counted.
     */
    static final class Snapshot {
        final Maneuver next;
        final String announcement;
        final double toNext;
        final double remainingMeters;
        final double remainingSeconds;
        final double traveledMeters;
        final int pathSegment;
        final boolean confirmedOffRoute;
        final boolean searchingRoute;
        final boolean arrived;
        final boolean hasPosition;
        final boolean passedStop;
        Snapshot(Maneuver next, String announcement, double toNext, double remainingMeters,
                 double remainingSeconds, double traveledMeters, int pathSegment, boolean confirmedOffRoute,
                 boolean searchingRoute, boolean arrived, boolean hasPosition, boolean passedStop) {
            this.next = next; this.announcement = announcement; this.toNext = toNext;
            this.remainingMeters = remainingMeters; this.remainingSeconds = remainingSeconds;
            this.traveledMeters = traveledMeters; this.pathSegment = pathSegment;
            this.confirmedOffRoute = confirmedOffRoute; this.searchingRoute = searchingRoute;
            this.arrived = arrived; this.hasPosition = hasPosition; this.passedStop = passedStop;
        }
    }
}
