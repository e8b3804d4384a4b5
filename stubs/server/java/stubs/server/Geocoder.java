package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Nominatim geocoder (nominatim.openstreetmap.org/search, format json or jsonv2).
 * Searches the server's gazetteer (MapData.places): every word of q, accents and case aside and
 * articles dropped, must be a word of the place's name or area. countrycodes other than pe find
 * nothing (the gazetteer is Peruvian); a viewbox puts the places inside it first, or keeps only
 * those with bounded=1; then places whose name holds every word come before area-only matches.
 * At most limit results (default 10, at most 40), as a JSON array.
 */
final class Geocoder implements HttpHandler {
    private static final Set<String> ARTICLES = new HashSet<>(Arrays.asList(
            "de", "del", "la", "el", "los", "las", "en", "y", "a", "al"));

    Geocoder() {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/search") && !path.equals("/search.php")) {
            LocalServer.send(exchange, 404, "text/plain", "No existe: " + path);
            return;
        }
        Map<String, String> params = MapData.params(exchange.getRequestURI());
        String format = params.getOrDefault("format", "json");
        if (!format.equals("json") && !format.equals("jsonv2")) {
            LocalServer.send(exchange, 400, "text/plain", "Formato no disponible: " + format);
            return;
        }
        int limit;
        try {
            limit = Math.max(1, Math.min(40, Integer.parseInt(params.getOrDefault("limit", "10"))));
        } catch (NumberFormatException e) {
            LocalServer.send(exchange, 400, "text/plain", "limit inválido");
            return;
        }
        double[] box = null;
        if (params.containsKey("viewbox")) {
            String[] corner = params.get("viewbox").split(",");
            try {
                box = new double[4];
                for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(corner[i]);
            } catch (RuntimeException e) {
                LocalServer.send(exchange, 400, "text/plain", "viewbox inválido");
                return;
            }
        }
        boolean bounded = "1".equals(params.get("bounded"));
        String countries = params.getOrDefault("countrycodes", "pe").toLowerCase();
        List<String> wanted = new ArrayList<>();
        for (String word : MapData.words(params.getOrDefault("q", "")).split(" ")) {
            if (!word.isEmpty() && !ARTICLES.contains(word)) wanted.add(word);
        }
        List<MapData.Place> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        if (!wanted.isEmpty() && Arrays.asList(countries.split(",")).contains("pe")) {
            for (MapData.Place place : MapData.places()) {
                String name = " " + MapData.words(place.name) + " ";
                boolean all = true, inName = true;
                for (String word : wanted) {
                    if (!place.words.contains(" " + word + " ")) all = false;
                    if (!name.contains(" " + word + " ")) inName = false;
                }
                boolean inside = box != null && inside(box, place);
                if (!all || bounded && box != null && !inside) continue;
                int score = (inside ? 2 : 0) + (inName ? 1 : 0);
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) at++;
                found.add(at, place);
                scores.add(at, score);
            }
        }
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            MapData.Place place = found.get(i);
            if (i > 0) out.append(',');
            out.append("{\"place_id\":").append(MapData.places().indexOf(place) + 1)
                    .append(",\"lat\":\"").append(MapData.number(place.lat))
                    .append("\",\"lon\":\"").append(MapData.number(place.lon))
                    .append("\",").append(format.equals("jsonv2") ? "\"category\":" : "\"class\":")
                    .append(MapData.quote(place.category))
                    .append(",\"type\":").append(MapData.quote(place.type))
                    .append(",\"name\":").append(MapData.quote(place.name))
                    .append(",\"display_name\":").append(MapData.quote(place.name + ", " + place.area + ", Perú"))
                    .append('}');
        }
        LocalServer.send(exchange, 200, "application/json", out.append(']').toString());
    }

    /** The viewbox is two opposite corners lon,lat,lon,lat in any order. */
    private static boolean inside(double[] box, MapData.Place place) {
        return place.lon >= Math.min(box[0], box[2]) && place.lon <= Math.max(box[0], box[2])
                && place.lat >= Math.min(box[1], box[3]) && place.lat <= Math.max(box[1], box[3]);
    }
}
