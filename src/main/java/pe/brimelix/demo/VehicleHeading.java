/*
 * Keeps a smoothed vehicle heading in degrees within [0, 360) from successive GPS fixes. A fix's
 * own bearing is used when it is fast and accurate; otherwise a bearing comes from the distance
 * moved since a stored reference fix. Each new value is blended into the heading. The heading
 * stays NaN until the first usable value.
 */
package pe.brimelix.demo;

/** Estima el rumbo real del vehículo a partir del movimiento GPS. */
final class VehicleHeading {
    private DriveProgress.Fix reference;
    private long latest = Long.MIN_VALUE;
    private double heading = Double.NaN;

    double update(DriveProgress.Fix fix) {
        // Fixes that repeat or arrive out of time order change nothing.
        if (fix.time <= latest) return heading;
        latest = fix.time;
        // Accuracy must lie in (0, 65]; NaN fails this test as well.
        if (!(fix.accuracy > 0 && fix.accuracy <= 65)) return heading;

        double instant = fix.speed >= 2.5 && fix.accuracy <= 40 ? fix.bearing : Double.NaN;
        // A reference older than 12 s is replaced instead of measured against.
        if (reference == null || fix.time - reference.time > 12_000) {
            reference = fix;
        } else if (fix.time - reference.time >= 800) {
            double moved = reference.point.distanceKm(fix.point) * 1_000;
            // For example, accuracies of 20 and 25 give max(12, 36) = 36 m.
            double minimum = Math.max(12, (fix.accuracy + reference.accuracy) * 0.8);
            if (moved >= minimum) {
                double seconds = (fix.time - reference.time) / 1_000.0;
                // Average speed must be 1.6 to 58 m/s, so 10 s needs between 16 and 580 m.
                boolean plausible = moved >= seconds * 1.6 && moved <= seconds * 58;
                if (!Double.isFinite(instant) && plausible
                        && (!Double.isFinite(fix.bearing) || !(fix.speed < 1))) {
                    instant = bearingBetween(reference.point, fix.point);
                }
                reference = fix;
            }
        }
        if (!Double.isFinite(instant)) return heading;
        if (!Double.isFinite(heading)) {
            heading = instant;
        } else {
            double turn = MapRotation.shortestTurn(heading, instant);
            // Turns under 2.5° are ignored, turns of 42° or more apply in full, and others apply
            // at 72%, so a turn of 20 moves the heading by 14.4.
            if (Math.abs(turn) >= 2.5) heading += Math.abs(turn) >= 42 ? turn : turn * 0.72;
        }
        heading = ((heading % 360) + 360) % 360;
        return heading;
    }

    /**
     * Initial great-circle bearing, in degrees from −180 to 180; update normalises it afterwards.
     */
    private static double bearingBetween(FuelDirectory.Point from, FuelDirectory.Point to) {
        double lat1 = Math.toRadians(from.lat);
        double lat2 = Math.toRadians(to.lat);
        double lon = Math.toRadians(to.lon - from.lon);
        return Math.toDegrees(Math.atan2(
                Math.sin(lon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2)
                        - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon)));
    }
}
