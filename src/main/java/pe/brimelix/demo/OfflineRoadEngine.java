/*
 * Maps coordinates to 5-degree BRouter segment files and runs an offline car route through them.
 * segment names a tile by its south-west corner, and corridor and rectangle collect tile names for
 * a route or a map region. drive checks that each stop's tile is saved, runs the routing engine
 * and converts its track back into points. Result carries the path, the distance, the duration and
 * optional guide JSON.
 */
package pe.brimelix.demo;

import btools.router.FormatJson;
import btools.router.OsmNodeNamed;
import btools.router.OsmPathElement;
import btools.router.OsmTrack;
import btools.router.RoutingContext;
import btools.router.RoutingEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** BRouter segment lookup and car routing. */
final class OfflineRoadEngine {
    private static final int DEGREES = 5;

    private OfflineRoadEngine() {}

    /** Derives the BRouter rd5 tile from WGS84 coordinates. */
    static String segment(double latitude, double longitude) {
        // floor rounds toward the south-west corner for negative values too: latitude −12.05 gives
        // floor(−2.41) = −3, so south is −15, and longitude −77.04 gives west −80, making
        // "W80_S15.rd5".
        int south = (int) Math.floor(latitude / DEGREES) * DEGREES;
        int west = (int) Math.floor(longitude / DEGREES) * DEGREES;
        return (west < 0 ? "W" : "E") + Math.abs(west)
                + (south < 0 ? "_S" : "_N") + Math.abs(south) + ".rd5";
    }

    /** Returns the unique segments holding the route's points. */
    static Set<String> corridor(List<FuelDirectory.Point> route) {
        // The linked set drops repeats and keeps the order of first appearance. Only tiles holding
        // a point are listed, not tiles crossed between points.
        Set<String> files = new LinkedHashSet<>();
        for (FuelDirectory.Point point : route) files.add(segment(point.lat, point.lon));
        return files;
    }

    /** Returns every unique segment in a saved rectangular map region. */
    static Set<String> rectangle(double south, double west, double north, double east) {
        Set<String> files = new LinkedHashSet<>();
        // Each step jumps to the next multiple of 5, so each tile row is visited once and both
        // edges are inclusive. South −17 to north −8 visits latitudes −17, −15 and −10, giving
        // rows S20, S15 and S10.
        for (double latitude = south; latitude <= north;
             latitude = (Math.floor(latitude / DEGREES) + 1) * DEGREES) {
            for (double longitude = west; longitude <= east;
                 longitude = (Math.floor(longitude / DEGREES) + 1) * DEGREES) {
                files.add(segment(latitude, longitude));
            }
        }
        return files;
    }

    /** Routes through the given points offline. */
    static Result drive(File segmentsDirectory, File car, List<FuelDirectory.Point> points)
            throws IOException {
        // Runs without turn instructions, so the result's guide is null.
        return drive(segmentsDirectory, car, points, false);
    }

    static Result drive(File segmentsDirectory, File car,
            List<FuelDirectory.Point> points, boolean turnByTurn) throws IOException {
        RoutingContext configuration = new RoutingContext();
        configuration.localFunction = car.getAbsolutePath();
        configuration.memoryclass = 64;
        configuration.turnInstructionMode = turnByTurn ? 2 : 0;
        configuration.carMode = true;
        configuration.considerTurnRestrictions = true;

        List<OsmNodeNamed> targets = new ArrayList<>(points.size());
        for (int index = 0; index < points.size(); index++) {
            FuelDirectory.Point point = points.get(index);
            // Each stop's own tile is checked before routing, so a missing download fails early
            // with a user-facing message; tiles between stops are not checked here.
            if (!new File(segmentsDirectory, segment(point.lat, point.lon)).isFile()) {
                throw new IOException("Faltan carreteras descargadas cerca de uno de los puntos.");
            }
            OsmNodeNamed node = new OsmNodeNamed();
            node.name = "parada" + (index + 1);
            // Microdegrees are shifted by +90 and +180 so they stay non-negative, and toIntExact
            // throws ArithmeticException instead of wrapping around.
            node.ilat = Math.toIntExact(Math.round((point.lat + 90.0) * 1_000_000));
            node.ilon = Math.toIntExact(Math.round((point.lon + 180.0) * 1_000_000));
            targets.add(node);
        }

        RoutingEngine engine = new RoutingEngine(null, null, segmentsDirectory, targets, configuration);
        engine.quite = true;
        engine.doRun(22_000);
        OsmTrack track = engine.getFoundTrack();
        // A route needs at least two nodes. An engine error, a missing track and a single-node
        // track all raise the same IOException.
        if (engine.getErrorMessage() != null || track == null || track.nodes.size() < 2) {
            throw new IOException("No se encontró una ruta con los segmentos guardados.");
        }
        List<FuelDirectory.Point> geometry = new ArrayList<>(track.nodes.size());
        for (OsmPathElement node : track.nodes) {
            // Reverses the shift and scaling applied to the stops above.
            geometry.add(new FuelDirectory.Point(
                    node.getILat() / 1_000_000.0 - 90.0, node.getILon() / 1_000_000.0 - 180.0));
        }
        String guide = null;
        if (turnByTurn) {
            // A formatting failure leaves guide null instead of failing the route.
            try { guide = new FormatJson(configuration).format(track); }
            catch (IllegalArgumentException noInstructions) { guide = null; }
        }
        return new Result(geometry, track.distance, track.getTotalSeconds(), guide);
    }

    static final class Result {
        final List<FuelDirectory.Point> path;
        final int meters;
        final int seconds;
        final String guide;

        Result(List<FuelDirectory.Point> path, int meters, int seconds, String guide) {
            this.path = path;
            this.meters = meters;
            this.seconds = seconds;
            this.guide = guide;
        }
    }
}
