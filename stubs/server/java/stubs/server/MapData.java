package stubs.server;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The small map data the replacements of OpenStreetMap's services share (Nominatim, OSRM,
 * Overpass, BRouter segments): data/maps/places.tsv (a gazetteer of real places of Piura, Castilla,
 * Chiclayo and Lima) and data/maps/roads.tsv (a few of their roads), read once, plus the helpers
 * those services need (query parameters, word keys, distances, JSON text).
 */
final class MapData {
    static final double EARTH = 6_371_000;

    static final class Place {
        final String name, area, category, type;
        final double lat, lon;
        final String words;

        Place(String[] field) {
            name = field[0];
            area = field[1];
            category = field[2];
            type = field[3];
            lat = Double.parseDouble(field[4]);
            lon = Double.parseDouble(field[5]);
            words = " " + words(name + " " + area + " peru") + " ";
        }
    }

    static final class Road {
        final String name, highway;
        /** Points as {lat, lon}, in the road's order. */
        final List<double[]> points = new ArrayList<>();

        Road(String[] field) {
            name = field[0];
            highway = field[1];
            for (String pair : field[2].trim().split("\\s+")) {
                String[] parts = pair.split(",");
                points.add(new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
            }
        }
    }

    private static List<Place> places;
    private static List<Road> roads;

    private MapData() {}

    static synchronized List<Place> places() throws IOException {
        if (places == null) {
            List<Place> loaded = new ArrayList<>();
            for (String[] field : rows("maps/places.tsv", 6)) loaded.add(new Place(field));
            places = loaded;
        }
        return places;
    }

    static synchronized List<Road> roads() throws IOException {
        if (roads == null) {
            List<Road> loaded = new ArrayList<>();
            for (String[] field : rows("maps/roads.tsv", 3)) loaded.add(new Road(field));
            roads = loaded;
        }
        return roads;
    }

    private static List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(LocalServer.data(name), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] field = line.split("\t");
            if (field.length != fields) throw new IOException(name + ": línea inválida: " + line);
            rows.add(field);
        }
        return rows;
    }

    /** The decoded query parameters of a request; a repeated name keeps its last value. */
    static Map<String, String> params(URI uri) {
        Map<String, String> out = new HashMap<>();
        String query = uri.getRawQuery();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Lower case, no accents or punctuation, "av"/"avda" as "avenida", "jr" as "jiron". */
    static String words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
        return plain.replaceAll("\\b(av|avda)\\b", "avenida").replaceAll("\\bjr\\b", "jiron");
    }

    /** Haversine distance in metres. */
    static double meters(double lat0, double lon0, double lat1, double lon1) {
        double p0 = Math.toRadians(lat0), p1 = Math.toRadians(lat1);
        double dLat = p1 - p0, dLon = Math.toRadians(lon1 - lon0);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p0) * Math.cos(p1) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from the first point to the second, degrees clockwise from north (0..360). */
    static double bearing(double lat0, double lon0, double lat1, double lon1) {
        double p0 = Math.toRadians(lat0), p1 = Math.toRadians(lat1), dLon = Math.toRadians(lon1 - lon0);
        double degrees = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(p1),
                Math.cos(p0) * Math.sin(p1) - Math.sin(p0) * Math.cos(p1) * Math.cos(dLon)));
        return (degrees + 360) % 360;
    }

    /**
     * The part of the straight piece a→b ({lat, lon}) inside the box, as the fractions {t0, t1} of
     * its length (Liang–Barsky), or null when it stays outside. A piece is always cut from its own
     * a→b, so two boxes sharing an edge get the same crossing point.
     */
    static double[] clip(double[] a, double[] b, double south, double west, double north, double east) {
        double t0 = 0, t1 = 1;
        double[][] sides = {{-(b[1] - a[1]), a[1] - west}, {b[1] - a[1], east - a[1]},
                {-(b[0] - a[0]), a[0] - south}, {b[0] - a[0], north - a[0]}};
        for (double[] side : sides) {
            double p = side[0], q = side[1];
            if (p == 0) {
                if (q < 0) return null;
            } else {
                double t = q / p;
                if (p < 0) t0 = Math.max(t0, t);
                else t1 = Math.min(t1, t);
            }
        }
        return t0 <= t1 ? new double[] {t0, t1} : null;
    }

    /** A JSON string literal. */
    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** A coordinate as JSON or text, six decimals, '.' as separator. */
    static String number(double value) {
        return String.format(Locale.ROOT, "%.6f", value).replaceFirst("0+$", "").replaceFirst("\\.$", "");
    }
}
