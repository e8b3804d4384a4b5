package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stands in for the Overpass API (overpass-api.de/api/interpreter and the fallback
 * overpass.private.coffee/api/interpreter) for the queries the map sends as data=<Overpass QL>:
 * way["highway"~"REGEX"](S,W,N,E) gives the server's roads (MapData.roads) whose highway value
 * matches and which cross the box, with their whole geometry ("out tags geom");
 * nwr["name"][~"KEYS"~"."](S,W,N,E) gives the gazetteer's places (MapData.places) inside the box
 * whose OSM category matches KEYS, as named nodes. Statements on other tags (addresses) find
 * nothing here. A query with neither statement, or without a box, is refused with 400.
 */
final class Overpass implements HttpHandler {
    private static final String NUMBER = "\\s*(-?\\d+(?:\\.\\d+)?)\\s*";
    private static final String BOX = "\\(" + NUMBER + "," + NUMBER + "," + NUMBER + "," + NUMBER + "\\)";
    private static final Pattern WAYS = Pattern.compile("way\\[\"highway\"~\"([^\"]+)\"\\]" + BOX);
    private static final Pattern NAMED = Pattern.compile("nwr\\[\"name\"\\]\\[~\"([^\"]+)\"~\"\\.\"\\]" + BOX);

    Overpass() {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/interpreter")) {
            LocalServer.send(exchange, 404, "text/plain", "No existe");
            return;
        }
        // The query is read only from the URL's data parameter. Overpass also takes it from a POST
        // form body; here such a request finds no statement and gets 400.
        String query = MapData.params(exchange.getRequestURI()).getOrDefault("data", "");
        Matcher ways = WAYS.matcher(query), named = NAMED.matcher(query);
        // Only the first statement of each kind is found, and neither the out statement nor
        // [out:json] is read. The answer is always JSON with tags and geometry, whereas Overpass
        // answers in XML unless the query asks for JSON.
        boolean hasWays = ways.find(), hasNamed = named.find();
        if (!hasWays && !hasNamed) {
            LocalServer.send(exchange, 400, "text/plain", "Consulta no disponible en este servidor: " + query);
            return;
        }
        StringBuilder elements = new StringBuilder();
        try {
            if (hasWays) {
                Pattern highway = Pattern.compile(ways.group(1));
                double[] box = box(ways);
                List<MapData.Road> roads = MapData.roads();
                for (int i = 0; i < roads.size(); i++) {
                    MapData.Road road = roads.get(i);
                    if (!highway.matcher(road.highway).find() || !crosses(road, box)) continue;
                    if (elements.length() > 0) elements.append(',');
                    // The ids are built from list positions (900001 plus the road's index, 800001
                    // plus the place's), not OSM ids.
                    elements.append("{\"type\":\"way\",\"id\":").append(900001 + i).append(",\"tags\":{\"highway\":")
                            .append(MapData.quote(road.highway)).append(",\"name\":").append(MapData.quote(road.name))
                            .append("},\"geometry\":[");
                    for (int p = 0; p < road.points.size(); p++) {
                        double[] point = road.points.get(p);
                        elements.append(p > 0 ? "," : "").append("{\"lat\":").append(MapData.number(point[0]))
                                .append(",\"lon\":").append(MapData.number(point[1])).append('}');
                    }
                    elements.append("]}");
                }
            }
            if (hasNamed) {
                Pattern keys = Pattern.compile(named.group(1));
                double[] box = box(named);
                List<MapData.Place> places = MapData.places();
                for (int i = 0; i < places.size(); i++) {
                    MapData.Place place = places.get(i);
                    if (!keys.matcher(place.category).find() || place.lat < box[0] || place.lat > box[2]
                            || place.lon < box[1] || place.lon > box[3]) continue;
                    if (elements.length() > 0) elements.append(',');
                    elements.append("{\"type\":\"node\",\"id\":").append(800001 + i)
                            .append(",\"lat\":").append(MapData.number(place.lat))
                            .append(",\"lon\":").append(MapData.number(place.lon))
                            .append(",\"tags\":{").append(MapData.quote(place.category)).append(':')
                            .append(MapData.quote(place.type)).append(",\"name\":")
                            .append(MapData.quote(place.name)).append("}}");
                }
            }
        } catch (PatternSyntaxException bad) {
            LocalServer.send(exchange, 400, "text/plain", "Expresión no válida: " + bad.getPattern());
            return;
        }
        LocalServer.send(exchange, 200, "application/json", "{\"version\":0.6,\"generator\":\"Argos local Overpass\","
                + "\"elements\":[" + elements + "]}");
    }

    /** {south, west, north, east} from the box groups after the first group. */
    private static double[] box(Matcher matcher) {
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(matcher.group(i + 2));
        return box;
    }

    private static boolean crosses(MapData.Road road, double[] box) {
        for (int i = 0; i + 1 < road.points.size(); i++) {
            if (MapData.clip(road.points.get(i), road.points.get(i + 1), box[0], box[1], box[2], box[3]) != null) {
                return true;
            }
        }
        return false;
    }
}
