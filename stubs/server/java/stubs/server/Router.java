package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the OSRM car router of FOSSGIS (routing.openstreetmap.de/routed-car): the route
 * service (…/route/v1/driving/lon,lat;lon,lat…, GeoJSON geometry) and the table service
 * (…/table/v1/driving/…, sources, destinations, annotations). A leg runs straight from one
 * coordinate to the next, sampled every STEP_METERS; its length is the haversine distance and its
 * time that length at SPEED_KMH. Each leg's steps are: depart (first leg) or a turn at the via
 * point from the change of bearing there (modifier straight, slight, plain or sharp left/right,
 * uturn), then arrive. A step is named after the server's road (MapData.roads) passing within
 * NAME_METERS of its point.
 */
final class Router implements HttpHandler {
    static final double SPEED_KMH = 45;
    static final double STEP_METERS = 500;
    static final double NAME_METERS = 300;
    private static final Pattern PATH = Pattern.compile("/routed-car/(route|table)/v1/driving/([^/?]+)");

    Router() {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            fail(exchange, 400, "InvalidUrl", "URL no válida para este servidor");
            return;
        }
        List<double[]> points = new ArrayList<>();
        // Coordinates are read only as lon,lat pairs split on ';'. OSRM also accepts them as
        // polyline(…) in the URL, which fails here with InvalidValue.
        for (String pair : matcher.group(2).split(";")) {
            String[] parts = pair.split(",");
            try {
                double lon = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
                if (parts.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
                points.add(new double[] {lat, lon});
            } catch (RuntimeException bad) {
                fail(exchange, 400, "InvalidValue", "Coordenada no válida: " + pair);
                return;
            }
        }
        if (points.size() < 2) {
            fail(exchange, 400, "InvalidQuery", "Se necesitan al menos dos coordenadas");
            return;
        }
        Map<String, String> params = MapData.params(exchange.getRequestURI());
        String answer = matcher.group(1).equals("route") ? route(points, params) : table(points, params);
        if (answer == null) fail(exchange, 400, "InvalidOptions", "Opciones no disponibles");
        else LocalServer.send(exchange, 200, "application/json", answer);
    }

    private static String route(List<double[]> points, Map<String, String> params) throws IOException {
        // Only GeoJSON geometry is served. Polyline, which is OSRM's default, and polyline6 both
        // get InvalidOptions here.
        if (!"geojson".equals(params.getOrDefault("geometries", "polyline"))) return null;
        // Of the route options only geometries, steps and overview are read. Alternatives and
        // annotations are ignored, so the answer never holds more than one route or any annotation
        // object.
        boolean steps = "true".equals(params.get("steps"));
        // Any overview value but false gives every sample point, so simplified and full return the
        // same line, where OSRM simplifies the first.
        boolean overview = !"false".equals(params.getOrDefault("overview", "simplified"));
        StringBuilder coordinates = new StringBuilder();
        StringBuilder legs = new StringBuilder();
        double total = 0;
        for (int leg = 0; leg + 1 < points.size(); leg++) {
            double[] a = points.get(leg), b = points.get(leg + 1);
            double meters = MapData.meters(a[0], a[1], b[0], b[1]), seconds = seconds(meters);
            int samples = Math.max(1, (int) Math.ceil(meters / STEP_METERS));
            for (int s = leg == 0 ? 0 : 1; s <= samples; s++) {
                if (coordinates.length() > 0) coordinates.append(',');
                coordinates.append(pair(a[0] + (b[0] - a[0]) * s / samples, a[1] + (b[1] - a[1]) * s / samples));
            }
            double out = MapData.bearing(a[0], a[1], b[0], b[1]);
            StringBuilder list = new StringBuilder();
            if (steps) {
                String maneuver;
                if (leg == 0) {
                    maneuver = "\"type\":\"depart\",\"bearing_before\":0,\"bearing_after\":" + Math.round(out);
                } else {
                    double[] before = points.get(leg - 1);
                    double in = MapData.bearing(before[0], before[1], a[0], a[1]);
                    double change = ((out - in) % 360 + 540) % 360 - 180;
                    maneuver = turn(change) + ",\"bearing_before\":" + Math.round(in)
                            + ",\"bearing_after\":" + Math.round(out);
                }
                list.append(step(maneuver, a, meters, seconds)).append(',')
                        .append(step("\"type\":\"arrive\",\"bearing_before\":" + Math.round(out)
                                + ",\"bearing_after\":0", b, 0, 0));
            }
            if (leg > 0) legs.append(',');
            legs.append("{\"distance\":").append(round(meters)).append(",\"duration\":").append(round(seconds))
                    .append(",\"weight\":").append(round(seconds)).append(",\"summary\":\"\",\"steps\":[")
                    .append(list).append("]}");
            total += meters;
        }
        return "{\"code\":\"Ok\",\"routes\":[{" + (overview ? "\"geometry\":{\"type\":\"LineString\",\"coordinates\":["
                + coordinates + "]}," : "") + "\"legs\":[" + legs + "],\"distance\":" + round(total)
                + ",\"duration\":" + round(seconds(total)) + ",\"weight_name\":\"routability\",\"weight\":"
                + round(seconds(total)) + "}],\"waypoints\":" + waypoints(points) + "}";
    }

    /** The OSRM maneuver type and modifier for a change of bearing in degrees (positive: right). */
    private static String turn(double change) {
        double size = Math.abs(change);
        String side = change < 0 ? "left" : "right";
        if (size < 20) return "\"type\":\"continue\",\"modifier\":\"straight\"";
        String modifier = size < 60 ? "slight " + side : size < 140 ? side : size < 170 ? "sharp " + side : "uturn";
        return "\"type\":\"turn\",\"modifier\":\"" + modifier + "\"";
    }

    private static String step(String maneuver, double[] at, double meters, double seconds) throws IOException {
        return "{\"name\":" + MapData.quote(roadNear(at)) + ",\"mode\":\"driving\",\"distance\":" + round(meters)
                + ",\"duration\":" + round(seconds) + ",\"weight\":" + round(seconds)
                + ",\"maneuver\":{" + maneuver + ",\"location\":" + pair(at[0], at[1]) + "}}";
    }

    private static String roadNear(double[] at) throws IOException {
        String name = "";
        double best = NAME_METERS;
        for (MapData.Road road : MapData.roads()) {
            for (int i = 0; i + 1 < road.points.size(); i++) {
                double meters = toSegment(at, road.points.get(i), road.points.get(i + 1));
                if (meters <= best) { best = meters; name = road.name; }
            }
        }
        return name;
    }

    /** Metres from a point to a short road piece, on a local flat projection. */
    private static double toSegment(double[] p, double[] a, double[] b) {
        double scale = Math.cos(Math.toRadians(p[0]));
        double ax = (a[1] - p[1]) * scale, ay = a[0] - p[0], bx = (b[1] - p[1]) * scale, by = b[0] - p[0];
        double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
        return Math.toRadians(Math.hypot(ax + t * dx, ay + t * dy)) * MapData.EARTH;
    }

    private static String table(List<double[]> points, Map<String, String> params) {
        List<Integer> sources = indexes(params.get("sources"), points.size());
        List<Integer> targets = indexes(params.get("destinations"), points.size());
        if (sources == null || targets == null) return null;
        String annotations = params.getOrDefault("annotations", "duration");
        StringBuilder out = new StringBuilder("{\"code\":\"Ok\"");
        for (String kind : new String[] {"distance", "duration"}) {
            if (!annotations.contains(kind)) continue;
            out.append(",\"").append(kind).append("s\":[");
            for (int s = 0; s < sources.size(); s++) {
                out.append(s > 0 ? ",[" : "[");
                for (int t = 0; t < targets.size(); t++) {
                    double[] a = points.get(sources.get(s)), b = points.get(targets.get(t));
                    double meters = MapData.meters(a[0], a[1], b[0], b[1]);
                    out.append(t > 0 ? "," : "").append(round(kind.equals("distance") ? meters : seconds(meters)));
                }
                out.append(']');
            }
            out.append(']');
        }
        List<double[]> from = new ArrayList<>(), to = new ArrayList<>();
        for (int index : sources) from.add(points.get(index));
        for (int index : targets) to.add(points.get(index));
        return out.append(",\"sources\":").append(waypoints(from))
                .append(",\"destinations\":").append(waypoints(to)).append('}').toString();
    }

    /** "all" or absent: every index; else indexes separated by ';'. Null when one is out of range. */
    private static List<Integer> indexes(String value, int count) {
        List<Integer> out = new ArrayList<>();
        if (value == null || value.equals("all")) {
            for (int i = 0; i < count; i++) out.add(i);
            return out;
        }
        try {
            for (String item : value.split(";")) {
                int index = Integer.parseInt(item);
                if (index < 0 || index >= count) return null;
                out.add(index);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    private static String waypoints(List<double[]> points) {
        StringBuilder out = new StringBuilder("[");
        for (double[] point : points) {
            if (out.length() > 1) out.append(',');
            // Each waypoint keeps the coordinate as sent, with an empty name and no hint or
            // distance. OSRM snaps each one to the nearest road and reports that road's name and
            // the snapping distance.
            out.append("{\"name\":\"\",\"location\":").append(pair(point[0], point[1])).append('}');
        }
        return out.append(']').toString();
    }

    private static double seconds(double meters) {
        return meters / (SPEED_KMH / 3.6);
    }

    private static String round(double value) {
        return MapData.number(Math.round(value * 10) / 10.0);
    }

    private static String pair(double lat, double lon) {
        return "[" + MapData.number(lon) + "," + MapData.number(lat) + "]";
    }

    private static void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        LocalServer.send(exchange, status, "application/json",
                "{\"code\":\"" + code + "\",\"message\":" + MapData.quote(message) + "}");
    }
}
