// Stand-in for BRouter's btools.router.RoutingEngine (offline car routing over downloaded road
// segments), written for Argos from its use in OfflineRoadEngine. It is not BRouter: it reads the
// two small plain-text formats below, follows their roads where they join the waypoints, and
// otherwise drives straight lines. Real distances (haversine) and times (profile speed).
//
// Segment file "<tile>.rd5" (the stand-in's own format; plain ASCII text, one item a line):
//   line 1:  RD5 <tile>              the file's tile, e.g. "RD5 W85_S10" in W85_S10.rd5: the 5°×5°
//                                    square named by its south-west corner, as OfflineRoadEngine.segment
//   way <lat>,<lon> <lat>,<lon> …    one road, two or more points in decimal degrees, two-way
//   # …                              comment; blank lines are skipped too
//   Anything else makes the file unreadable. Points equal to the microdegree join roads, across
//   files too, so a road leaving its tile continues in the next file when both carry the shared
//   point. A tile without roads is just its first line (the app keeps downloads of 100 bytes or
//   more, so a server pads with a comment). Example:
//     RD5 W80_S10
//     # Panamericana Norte, Lambayeque
//     way -6.5400,-79.9700 -6.7000,-79.9000 -6.7710,-79.8410
//
// Profile (RoutingContext.localFunction, e.g. car-fast.brf): lines "assign <name> = <value>",
//   '#' starts a comment. Read: cruisespeed, the speed in km/h for every road and straight leg.
//
// Routing: every tile that the straight line between two consecutive waypoints crosses must have
// its file, else the run fails ("segment file missing"). Each waypoint snaps to the nearest road
// point within SNAP_METERS; when roads join both snapped points the leg follows the shortest road
// path, else the leg is a straight line sampled every STEP_METERS. With turnInstructionMode > 0
// the track gets a hint at each via waypoint (from the bearing change there) and at each road
// junction where it turns; FormatJson writes them.
package btools.router;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/** Finds a car track through the waypoints over the segment files in one directory. */
public final class RoutingEngine {
    static final double SNAP_METERS = 5_000;
    static final double STEP_METERS = 500;
    private static final int PLAIN = 0, JUNCTION = 1, VIA = 2;
    private static final double EARTH = 6_371_000;

    /** Prints a summary line to standard output when false. */
    public boolean quite;

    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext context;
    private final Set<String> loaded = new HashSet<>();
    private final Map<Long, Node> graph = new HashMap<>();
    private double metersPerSecond;
    private OsmTrack track;
    private String error;
    private long deadline;

    /** The two file bases are for BRouter's own output and log files; the stand-in writes none. */
    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
            List<OsmNodeNamed> waypoints, RoutingContext context) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.context = context;
        try {
            metersPerSecond = readSpeed(context.localFunction) / 3.6;
        } catch (IOException e) {
            error = e.getMessage();
        }
    }

    /** Runs synchronously; a failure is kept in getErrorMessage() and leaves no track. */
    public void doRun(long maxRunningTime) {
        // BRouter's RoutingEngine is a Thread whose run() calls doRun, but this stub is a plain
        // class, so callers must call doRun themselves.
        if (error != null) return;
        deadline = System.currentTimeMillis() + (maxRunningTime > 0 ? maxRunningTime : Long.MAX_VALUE / 2);
        try {
            track = route();
            if (!quite) System.out.println("route: " + track.distance + " m, " + track.getTotalSeconds() + " s");
        } catch (IOException e) {
            error = e.getMessage();
            track = null;
            if (!quite) System.out.println("route failed: " + error);
        }
    }

    public OsmTrack getFoundTrack() { return track; }

    public String getErrorMessage() { return error; }

    private static double readSpeed(String profile) throws IOException {
        if (profile == null || !new File(profile).isFile()) throw new IOException("profile not found: " + profile);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(profile), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.replaceFirst("#.*", "").trim().split("[\\s=]+");
                if (words.length == 3 && words[0].equals("assign") && words[1].equals("cruisespeed")) {
                    double speed = Double.parseDouble(words[2]);
                    if (speed > 0 && speed < 300) return speed;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad cruisespeed in profile " + profile);
        }
        throw new IOException("profile has no cruisespeed: " + profile);
    }

    private OsmTrack route() throws IOException {
        if (waypoints == null || waypoints.size() < 2) throw new IOException("at least two waypoints needed");
        for (int i = 1; i < waypoints.size(); i++) {
            for (String tile : crossedTiles(waypoints.get(i - 1), waypoints.get(i))) load(tile);
        }
        // kinds: PLAIN, JUNCTION (a road point with three or more neighbours) or VIA (a waypoint
        // between two legs).
        List<Node> points = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        add(points, kinds, new Node(waypoints.get(0).ilat, waypoints.get(0).ilon), PLAIN);
        for (int i = 1; i < waypoints.size(); i++) {
            OsmNodeNamed from = waypoints.get(i - 1), to = waypoints.get(i);
            Node start = nearest(from), end = nearest(to);
            List<Node> roads = start == null || end == null ? null : shortest(start, end);
            if (roads != null) {
                for (Node node : roads) add(points, kinds, node, node.next.size() > 2 ? JUNCTION : PLAIN);
            } else {
                double length = distance(from.ilat, from.ilon, to.ilat, to.ilon);
                int steps = (int) Math.ceil(length / STEP_METERS);
                for (int s = 1; s < steps; s++) {
                    add(points, kinds, new Node((int) Math.round(from.ilat + (to.ilat - from.ilat) * (double) s / steps),
                            (int) Math.round(from.ilon + (to.ilon - from.ilon) * (double) s / steps)), PLAIN);
                }
            }
            add(points, kinds, new Node(to.ilat, to.ilon), i < waypoints.size() - 1 ? VIA : PLAIN);
        }
        OsmTrack found = new OsmTrack();
        double meters = 0;
        for (int i = 0; i < points.size(); i++) {
            Node node = points.get(i);
            if (i > 0) meters += distance(points.get(i - 1), node);
            OsmPathElement element = new OsmPathElement(node.ilat, node.ilon);
            element.seconds = meters / metersPerSecond;
            found.nodes.add(element);
        }
        found.distance = (int) Math.round(meters);
        if (context.turnInstructionMode > 0) hints(found, points, kinds);
        return found;
    }

    /** Appends a point unless it repeats the last one; a repeat keeps the higher kind. */
    private static void add(List<Node> points, List<Integer> kinds, Node node, int kind) {
        int last = points.size() - 1;
        if (last >= 0 && points.get(last).ilat == node.ilat && points.get(last).ilon == node.ilon) {
            kinds.set(last, Math.max(kinds.get(last), kind));
            return;
        }
        points.add(node);
        kinds.add(kind);
    }

    /** Tiles met by the straight line a→b, found from where it crosses each 5° line. */
    static List<String> crossedTiles(OsmNodeNamed a, OsmNodeNamed b) {
        double lat0 = a.ilat / 1e6 - 90, lon0 = a.ilon / 1e6 - 180;
        double lat1 = b.ilat / 1e6 - 90, lon1 = b.ilon / 1e6 - 180;
        TreeSet<Double> cuts = new TreeSet<>();
        cuts.add(0.0);
        cuts.add(1.0);
        for (double[] span : new double[][] {{lat0, lat1}, {lon0, lon1}}) {
            double low = Math.min(span[0], span[1]), high = Math.max(span[0], span[1]);
            for (double line = (Math.floor(low / 5) + 1) * 5; line < high; line += 5) {
                cuts.add((line - span[0]) / (span[1] - span[0]));
            }
        }
        List<String> tiles = new ArrayList<>();
        tiles.add(tile(lat0, lon0));
        Double previous = null;
        for (double cut : cuts) {
            if (previous != null) {
                double middle = (previous + cut) / 2;
                String name = tile(lat0 + (lat1 - lat0) * middle, lon0 + (lon1 - lon0) * middle);
                if (!tiles.contains(name)) tiles.add(name);
            }
            previous = cut;
        }
        String last = tile(lat1, lon1);
        if (!tiles.contains(last)) tiles.add(last);
        return tiles;
    }

    static String tile(double lat, double lon) {
        int south = (int) Math.floor(lat / 5) * 5, west = (int) Math.floor(lon / 5) * 5;
        return (west < 0 ? "W" : "E") + Math.abs(west) + (south < 0 ? "_S" : "_N") + Math.abs(south);
    }

    private void load(String tile) throws IOException {
        if (loaded.contains(tile)) return;
        File file = new File(segmentDir, tile + ".rd5");
        if (!file.isFile()) throw new IOException("segment file missing: " + file.getName());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.US_ASCII))) {
            String header = reader.readLine();
            if (header == null || !header.trim().equals("RD5 " + tile)) {
                throw new IOException("segment file damaged: " + file.getName());
            }
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] words = line.split("\\s+");
                if (!words[0].equals("way") || words.length < 3) {
                    throw new IOException("segment file damaged: " + file.getName());
                }
                Node previous = null;
                for (int i = 1; i < words.length; i++) {
                    Node node = node(words[i], file);
                    if (previous != null && previous != node) {
                        if (!previous.next.contains(node)) previous.next.add(node);
                        if (!node.next.contains(previous)) node.next.add(previous);
                    }
                    previous = node;
                }
            }
        }
        loaded.add(tile);
    }

    private Node node(String pair, File file) throws IOException {
        String[] parts = pair.split(",");
        try {
            double lat = Double.parseDouble(parts[0]), lon = Double.parseDouble(parts[1]);
            if (parts.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
            Node node = new Node((int) Math.round((lat + 90) * 1e6), (int) Math.round((lon + 180) * 1e6));
            Node known = graph.putIfAbsent(node.key(), node);
            return known != null ? known : node;
        } catch (RuntimeException bad) {
            throw new IOException("segment file damaged: " + file.getName());
        }
    }

    private Node nearest(OsmNodeNamed point) {
        Node best = null;
        double bestMeters = SNAP_METERS;
        for (Node node : graph.values()) {
            double meters = distance(point.ilat, point.ilon, node.ilat, node.ilon);
            if (meters <= bestMeters) { best = node; bestMeters = meters; }
        }
        return best;
    }

    /** A* over the roads; null when no road joins the two points. */
    private List<Node> shortest(Node start, Node end) throws IOException {
        Map<Node, Double> cost = new HashMap<>();
        Map<Node, Node> came = new HashMap<>();
        // Entries are {node, cost so far, cost so far plus the straight distance left}.
        PriorityQueue<Object[]> open = new PriorityQueue<>((x, y) -> Double.compare((Double) x[2], (Double) y[2]));
        cost.put(start, 0.0);
        open.add(new Object[] {start, 0.0, distance(start, end)});
        int visits = 0;
        while (!open.isEmpty()) {
            if (++visits % 1024 == 0 && System.currentTimeMillis() > deadline) {
                throw new IOException("operation timed out");
            }
            Object[] entry = open.poll();
            Node node = (Node) entry[0];
            if (node == end) {
                List<Node> path = new ArrayList<>();
                for (Node at = end; at != null; at = came.get(at)) path.add(0, at);
                return path;
            }
            if ((Double) entry[1] > cost.get(node)) continue;
            for (Node next : node.next) {
                double through = cost.get(node) + distance(node, next);
                Double known = cost.get(next);
                if (known == null || through < known) {
                    cost.put(next, through);
                    came.put(next, node);
                    open.add(new Object[] {next, through, through + distance(next, end)});
                }
            }
        }
        return null;
    }

    /** Hints at via waypoints always, at road junctions when the track turns there. */
    private static void hints(OsmTrack found, List<Node> points, List<Integer> kinds) {
        int last = points.size() - 1;
        for (int i = 1; i < last; i++) {
            if (kinds.get(i) == PLAIN) continue;
            boolean via = kinds.get(i) == VIA;
            Node node = points.get(i);
            int before = i - 1, after = i + 1;
            while (before > 0 && distance(points.get(before), node) < 10) before--;
            while (after < last && distance(node, points.get(after)) < 10) after++;
            double in = bearing(points.get(before), node), out = bearing(node, points.get(after));
            int angle = (int) Math.round(((out - in) % 360 + 540) % 360 - 180);
            int turn = Math.abs(angle);
            if (!via && turn < 20) continue;
            int command = turn < 20 ? 1 : turn < 45 ? (angle < 0 ? 3 : 6) : turn < 135 ? (angle < 0 ? 2 : 5)
                    : turn < 170 ? (angle < 0 ? 4 : 7) : 10;
            found.hints.add(new int[] {i, command, 0, 0, angle});
        }
        double[] along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        for (int h = 0; h < found.hints.size(); h++) {
            int next = h + 1 < found.hints.size() ? found.hints.get(h + 1)[0] : last;
            found.hints.get(h)[3] = (int) Math.round(along[next] - along[found.hints.get(h)[0]]);
        }
    }

    private static double bearing(Node a, Node b) {
        double lat0 = Math.toRadians(a.ilat / 1e6 - 90), lat1 = Math.toRadians(b.ilat / 1e6 - 90);
        double dLon = Math.toRadians((b.ilon - a.ilon) / 1e6);
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat1),
                Math.cos(lat0) * Math.sin(lat1) - Math.sin(lat0) * Math.cos(lat1) * Math.cos(dLon)));
    }

    private static double distance(Node a, Node b) { return distance(a.ilat, a.ilon, b.ilat, b.ilon); }

    /** Haversine distance in metres between two offset-microdegree points. */
    static double distance(int ilat0, int ilon0, int ilat1, int ilon1) {
        double lat0 = Math.toRadians(ilat0 / 1e6 - 90), lat1 = Math.toRadians(ilat1 / 1e6 - 90);
        double dLat = lat1 - lat0, dLon = Math.toRadians((ilon1 - ilon0) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat0) * Math.cos(lat1) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A road point, or a waypoint/sample (which has no roads). */
    private static final class Node {
        final int ilat;
        final int ilon;
        final List<Node> next = new ArrayList<>(2);

        Node(int ilat, int ilon) { this.ilat = ilat; this.ilon = ilon; }

        long key() { return ((long) ilat << 32) | (ilon & 0xffffffffL); }
    }
}
