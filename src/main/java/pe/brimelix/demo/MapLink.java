/*
 * Turns a geo: URI into either a labelled coordinate or a free-text query, returning null for
 * anything it rejects. parse strips the scheme, prefers a q= option when present and otherwise
 * reads the coordinate part before any ';' parameters. point matches the coordinate pattern and
 * range-checks it through MapServices.point. Any exception, including an out-of-range coordinate,
 * is caught in parse and becomes null.
 */
package pe.brimelix.demo;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative validation for externally supplied geo URIs. */
final class MapLink {
    private static final String DECIMAL = "([-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))";
    /**
     * Group 1 is latitude, 2 longitude, 3 an optional ignored altitude, 4 an optional
     * parenthesized label, e.g. "-12.05,-77.04(Lima)".
     */
    private static final Pattern COORDINATES = Pattern
            .compile("^" + DECIMAL + "\\s*,\\s*" + DECIMAL + "(?:\\s*,\\s*" + DECIMAL + ")?(?:\\s*\\(([^()]*)\\))?$");

    final FuelDirectory.Point point;
    final String text;

    private MapLink(FuelDirectory.Point point, String text) {
        this.point = point;
        this.text = text;
    }

    static MapLink parse(String raw) {
        if (raw == null || raw.length() > 2048 || !raw.startsWith("geo:")) return null;
        String[] body = raw.substring(4).split("\\?", 2);
        try {
            if (body.length == 2)
                for (String option : body[1].split("&"))
                    if (option.startsWith("q=")) {
                        String q = URLDecoder.decode(option.substring(2), StandardCharsets.UTF_8.name()).trim();
                        if (q.isEmpty() || q.length() > 180 || q.matches("(?s).*[\\p{Cntrl}].*")) return null;
                        MapLink parsed = point(q);
                        // A q value that is not coordinates becomes a text-only link with a null
                        // point.
                        return parsed == null ? new MapLink(null, q) : parsed;
                    }
            return point(body[0].split(";", 2)[0]);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static MapLink point(String raw) throws IOException {
        Matcher matcher = COORDINATES.matcher(raw);
        if (!matcher.matches()) return null;
        double lat = Double.parseDouble(matcher.group(1)), lon = Double.parseDouble(matcher.group(2));
        String label = matcher.group(4);
        if (label == null || label.trim().isEmpty()) label = "Ubicación del enlace";
        return new MapLink(MapServices.point(lat, lon), label.trim());
    }
}
