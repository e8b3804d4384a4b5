package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for BRouter's segment downloads (brouter.de/brouter/segments4/{tile}.rd5). The file
 * is written in the plain-text format of the offline engine stand-in (stubs/java/btools/router,
 * described at the top of RoutingEngine.java): "RD5 <tile>", a comment, then one "way lat,lon …"
 * line for each piece of the server's roads (MapData.roads) inside the tile's 5°×5° square. A road
 * leaving the square is cut where it crosses the edge, and the next tile cuts the same piece at
 * the same point, so the engine joins them. The comment is padded so the file has at least
 * MINIMUM bytes (the app rejects shorter downloads), also for a tile without roads.
 */
final class RoadSegments implements HttpHandler {
    static final int MINIMUM = 100;
    private static final Pattern PATH = Pattern.compile("/brouter/segments4/([EW])(\\d{1,3})_([NS])(\\d{1,2})\\.rd5");

    RoadSegments() {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        int west = matcher.matches() ? Integer.parseInt(matcher.group(2)) * (matcher.group(1).equals("W") ? -1 : 1) : 1;
        int south = matcher.matches() ? Integer.parseInt(matcher.group(4)) * (matcher.group(3).equals("S") ? -1 : 1) : 1;
        if (west % 5 != 0 || south % 5 != 0 || west < -180 || west > 175 || south < -90 || south > 85) {
            LocalServer.send(exchange, 404, "text/plain", "Segmento no disponible");
            return;
        }
        // The name is rebuilt from the parsed numbers, so a request for E005_N45.rd5 is served as
        // tile E5_N45. BRouter's server holds files only under the unpadded name and answers the
        // padded one with 404.
        String tile = (west < 0 ? "W" : "E") + Math.abs(west) + (south < 0 ? "_S" : "_N") + Math.abs(south);
        List<String> ways = new ArrayList<>();
        for (MapData.Road road : MapData.roads()) {
            StringBuilder piece = new StringBuilder();
            String last = null;
            for (int i = 0; i + 1 < road.points.size(); i++) {
                double[] a = road.points.get(i), b = road.points.get(i + 1);
                double[] cut = MapData.clip(a, b, south, west, south + 5, west + 5);
                String start = cut == null ? null : point(a, b, cut[0]), end = cut == null ? null : point(a, b, cut[1]);
                // A piece ends where the road leaves the square (or only touches it).
                if (cut == null || !start.equals(last) || start.equals(end)) {
                    if (piece.indexOf(" ", 4) > 0) ways.add(piece.toString());
                    piece.setLength(0);
                    last = null;
                }
                if (cut == null || start.equals(end)) continue;
                if (last == null) piece.append("way ").append(start);
                piece.append(' ').append(end);
                last = end;
            }
            if (piece.indexOf(" ", 4) > 0) ways.add(piece.toString());
        }
        StringBuilder comment = new StringBuilder("# Argos local road segment " + tile + ": " + ways.size() + " ways");
        String head = "RD5 " + tile + "\n";
        int length = head.length() + comment.length() + 1;
        for (String way : ways) length += way.length() + 1;
        while (length < MINIMUM) {
            comment.append('.');
            length++;
        }
        StringBuilder out = new StringBuilder(head).append(comment).append('\n');
        for (String way : ways) out.append(way).append('\n');
        LocalServer.send(exchange, 200, "application/octet-stream", out.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String point(double[] a, double[] b, double t) {
        return MapData.number(a[0] + (b[0] - a[0]) * t) + "," + MapData.number(a[1] + (b[1] - a[1]) * t);
    }
}
