// Stand-in for BRouter's btools.router.FormatJson (the track as GeoJSON), written for Argos from
// OfflineRoadEngine and OfflineRoutes, which read features[0].properties "voicehints" and "times".
package btools.router;

import java.util.Locale;

/**
 * Writes a track as a GeoJSON FeatureCollection with one LineString feature ([lon, lat] pairs).
 * Its properties: "track-length" (m), "total-time" (s), "times" (seconds driven to each track
 * point) and, when the context's turnInstructionMode is above 0, "voicehints": one
 * [point index, command, exit number, metres to the next hint, angle in degrees (right positive)]
 * per hint. Commands: 1 straight, 2 left, 3 keep left, 4 sharp left, 5 right, 6 keep right,
 * 7 sharp right, 10 U-turn; the exit number is 0 (the stand-in has no roundabouts).
 */
public final class FormatJson {
    private final RoutingContext context;

    public FormatJson(RoutingContext context) {
        this.context = context;
    }

    /** Throws IllegalArgumentException for a missing track or one of fewer than two points. */
    public String format(OsmTrack track) {
        if (track == null || track.nodes.size() < 2) throw new IllegalArgumentException("no track to format");
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",");
        // BRouter writes "track-length" and "total-time" as quoted strings, while this stub writes
        // them as bare JSON numbers.
        json.append("\"properties\":{\"track-length\":").append(track.distance)
                .append(",\"total-time\":").append(track.getTotalSeconds()).append(",\"times\":[");
        for (int i = 0; i < track.nodes.size(); i++) {
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.1f", track.nodes.get(i).seconds));
        }
        json.append(']');
        if (context.turnInstructionMode > 0) {
            json.append(",\"voicehints\":[");
            for (int h = 0; h < track.hints.size(); h++) {
                int[] hint = track.hints.get(h);
                json.append(h > 0 ? "," : "").append('[').append(hint[0]).append(',').append(hint[1])
                        .append(',').append(hint[2]).append(',').append(hint[3]).append(',').append(hint[4]).append(']');
            }
            json.append(']');
        }
        json.append("},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[");
        for (int i = 0; i < track.nodes.size(); i++) {
            OsmPathElement node = track.nodes.get(i);
            // BRouter adds each point's elevation as a third coordinate, while this stub writes
            // only longitude and latitude.
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "[%.6f,%.6f]",
                    node.getILon() / 1e6 - 180, node.getILat() / 1e6 - 90));
        }
        return json.append("]}}]}").toString();
    }
}
