/*
 * Queries the Nominatim search service and an OSRM routing server, throttling each to one request
 * per 1.1 s through shared static timestamps, and turns their JSON into Place and Route values.
 * All network reads go through text, download and read, which apply timeouts, require HTTP 200 and
 * cap the body size. parseRoute builds the path, spoken directions and Maneuver list from route
 * steps and merges optional offline hints. It ends the maneuvers with an ARRIVE entry whenever the
 * last one is not already ARRIVE. point range-checks every coordinate taken from a response.
 */
package pe.brimelix.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Geocoding and road routing used by the map. */
final class MapServices {
    /**
     * drive and roadDistances append the OSRM route and table service paths to this base.
     */
    private static final String ROUTER = "https://routing.openstreetmap.de/routed-car/";
    static final String USER_AGENT = "Argos/1.3 (pe.brimelix.demo; personal Android)";
    /**
     * Each timestamp has its own lock, so search and routing are throttled independently, and
     * across all instances because both are static.
     */
    private static final Object ADDRESS_RATE = new Object(), ROUTE_RATE = new Object();
    private static long lastAddress, lastRoute;


    /**
     * Returns the one candidate whose normalized locality equals the target after a leading
     * "ciudad de" or "la ciudad de" is removed. No match, a second match or an empty target gives
     * null, so an ambiguous name never picks a candidate.
     */
    static Place exactLocality(String target, List<Place> candidates) {
        String wanted = Commands.normalize(target).replaceFirst("^(?:la )?ciudad de ", "");
        if (wanted.isEmpty()) return null;
        Place match = null;
        for (Place candidate : candidates)
            if (wanted.equals(Commands.normalize(candidate.locality))) {
                if (match != null) return null;
                match = candidate;
            }
        return match;
    }


    /**
     * The two-argument constructor leaves locality empty; addresses fills it only for place, shop
     * and amenity results.
     */
    static final class Place { final String name; final String locality; final FuelDirectory.Point point;
        Place(String name, FuelDirectory.Point point) { this(name, point, ""); }
        Place(String name, FuelDirectory.Point point, String locality) { this.name = name; this.point = point; this.locality = locality; }
    }

    static final class Route {
        final String json; final List<FuelDirectory.Point> path; final double km, seconds;
        final int minutes; final List<String> directions; final List<Maneuver> maneuvers;
        final boolean offline, hasTurnData;
        Route(String json, List<FuelDirectory.Point> path, double km, double s,
              List<String> directions, List<Maneuver> maneuvers, boolean offline, boolean hasTurnData) {
            this.json = json; this.path = path; this.km = km; this.seconds = s;
            // Minutes round up, so 61 s becomes 2.
            minutes = (int) Math.ceil(s / 60); this.directions = directions; this.maneuvers = maneuvers;
            this.offline = offline; this.hasTurnData = hasTurnData;
        }
    }

    synchronized List<Place> addresses(String query) throws Exception { return addresses(query, null); }

    synchronized List<Place> addresses(String query, FuelDirectory.Point near) throws Exception {
        // Sleeping and recording the time happen under one lock, so concurrent callers queue for
        // their slots.
        synchronized (ADDRESS_RATE) { awaitSlot(lastAddress); lastAddress = System.nanoTime(); }
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        // The viewbox spans 0.18 degrees each way as left, top, right, bottom; near (-12.05,
        // -77.04) gives -77.22000,-11.87000,-76.86000,-12.23000. Locale.ROOT keeps '.' as the
        // decimal separator.
        String bias = near == null ? "" : String.format(Locale.ROOT, "&viewbox=%.5f,%.5f,%.5f,%.5f",
                near.lon - .18, near.lat + .18, near.lon + .18, near.lat - .18);
        String url = "https://nominatim.openstreetmap.org/search?format=jsonv2&countrycodes=pe&limit=6"
                + bias + "&q=" + encoded;
        JSONArray array = new JSONArray(text(url, 160 * 1024));
        List<Place> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String name = item.getString("display_name"), lookupName = "";
            String category = item.optString("category"), type = item.optString("type");
            if (category.matches("place|shop|amenity") && !type.equals("parking"))
                lookupName = item.optString("name", name.split(",", 2)[0]);
            out.add(new Place(name, point(item.getDouble("lat"), item.getDouble("lon")), lookupName));
        }
        return out;
    }

    synchronized Route drive(FuelDirectory.Point origin, FuelDirectory.Point via,
                             FuelDirectory.Point destination) throws Exception {
        reserveRouteQuery();
        // Coordinates are longitude,latitude pairs separated by ';', with the optional via point
        // between origin and destination.
        String points = coordinate(origin) + ";" + (via == null ? "" : coordinate(via) + ";")
                + coordinate(destination);
        String url = ROUTER + "route/v1/driving/" + points
                + "?overview=full&geometries=geojson&steps=true&generate_hints=false";
        // A full geometry with steps can be large, hence the 6 MiB cap.
        return parseRoute(text(url, 6 * 1024 * 1024));
    }

    synchronized double[] roadDistances(FuelDirectory.Point origin,
                                        List<FuelDirectory.Station> stations) throws Exception {
        reserveRouteQuery();
        StringBuilder points = new StringBuilder(coordinate(origin));
        for (FuelDirectory.Station station : stations) points.append(';').append(coordinate(station.point));
        // With sources=0 the only row holds distances from the origin, and column 0 is the origin
        // itself.
        String url = ROUTER + "table/v1/driving/" + points + "?sources=0&annotations=distance&generate_hints=false";
        JSONObject root = new JSONObject(text(url, 128 * 1024));
        if (!"Ok".equals(root.optString("code"))) throw new IOException("El servidor no devolvió distancias.");
        JSONArray row = root.getJSONArray("distances").getJSONArray(0);
        double[] out = new double[stations.size()];
        // Index i + 1 skips the origin column; a missing value becomes NaN, and meters become
        // kilometres.
        for (int i = 0; i < out.length; i++) out[i] = row.optDouble(i + 1, Double.NaN) / 1000;
        return out;
    }

    private static void awaitSlot(long last) throws InterruptedException {
        // Milliseconds still to wait, e.g. 1100 - 300 = 800 when the last request was 300 ms ago.
        // Results outside 1..1100, such as a negative nanoTime difference, skip the sleep.
        long wait = 1100 - (System.nanoTime() - last) / 1_000_000;
        if (wait > 0 && wait <= 1100) Thread.sleep(wait);
    }

    private static void reserveRouteQuery() throws InterruptedException {
        synchronized (ROUTE_RATE) { awaitSlot(lastRoute); lastRoute = System.nanoTime(); }
    }

    /**
     * Any missing required JSON field surfaces as an IOException, not a JSONException. Only the
     * first route is read.
     */
    static Route parseRoute(String body) throws IOException {
        try {
            JSONObject root = new JSONObject(body);
            if (!"Ok".equals(root.getString("code"))) throw new IOException("No hay una ruta disponible.");
            JSONObject route = root.getJSONArray("routes").getJSONObject(0);
            JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
            List<FuelDirectory.Point> path = new ArrayList<>(coordinates.length());
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray pair = coordinates.getJSONArray(i);
                // GeoJSON pairs are [longitude, latitude], so index 1 is the latitude.
                path.add(point(pair.getDouble(1), pair.getDouble(0)));
            }
            double meters = route.getDouble("distance"), seconds = route.getDouble("duration");
            // A usable route needs at least two points and finite, non-negative totals.
            if (path.size() < 2 || !Double.isFinite(meters) || meters < 0
                    || !Double.isFinite(seconds) || seconds < 0)
                throw new IOException("La ruta está incompleta.");
            List<String> directions = new ArrayList<>();
            List<Maneuver> maneuvers = new ArrayList<>();
            JSONArray legs = route.getJSONArray("legs");
            // Running totals are passed to each maneuver before its own step is added, so a
            // maneuver records the distance and time from the route start to where it occurs.
            double routeMeters = 0, routeSeconds = 0;
            for (int leg = 0; leg < legs.length(); leg++) {
                JSONArray steps = legs.getJSONObject(leg).getJSONArray("steps");
                for (int s = 0; s < steps.length(); s++) {
                    JSONObject step = steps.getJSONObject(s), man = step.getJSONObject("maneuver");
                    String type = man.optString("type"), modifier = man.optString("modifier");
                    String road = step.optString("name");
                    JSONArray loc = man.getJSONArray("location");
                    Maneuver maneuver = Maneuver.online(type, modifier, road, man.optInt("exit"),
                            point(loc.getDouble(1), loc.getDouble(0)), routeMeters, routeSeconds,
                            leg == legs.length() - 1);
                    double stepMeters = step.optDouble("distance", 0);
                    // A depart step adds a direction line but no maneuver.
                    if (type.equals("depart"))
                        directions.add((road.isEmpty() ? "Sal" : "Sal por " + road) + " · "
                                + Maneuver.metricDistance(stepMeters));
                    else if (isGuidedTurn(type, maneuver.turn)) {
                        maneuvers.add(maneuver);
                        directions.add(maneuver.spoken()
                                + (stepMeters > 0 ? " · " + Maneuver.metricDistance(stepMeters) : ""));
                    }
                    routeMeters += stepMeters;
                    routeSeconds += step.optDouble("duration", 0);
                }
            }
            // Offline hints are appended after any maneuvers from the steps.
            readOfflineHints(route, path, maneuvers, directions);
            // The ARRIVE entry sits at the last path index with the full route totals. Its
            // direction line is added only when there are already directions.
            if (maneuvers.isEmpty() || maneuvers.get(maneuvers.size() - 1).turn != Maneuver.Turn.ARRIVE) {
                int end = path.size() - 1;
                maneuvers.add(new Maneuver(Maneuver.Turn.ARRIVE, "Llegas al destino", "",
                        path.get(end), end, meters, seconds));
                if (!directions.isEmpty()) directions.add("Llegas al destino");
            }
            boolean offline = root.optBoolean("jarvisOffline");
            // Online responses always count as having turn data; offline ones need argosGuide or
            // argosHints.
            boolean hasTurnData = !offline || route.optBoolean("argosGuide") || route.has("argosHints");
            return new Route(body, path, meters / 1000, seconds, directions, maneuvers, offline, hasTurnData);
        } catch (JSONException invalid) {
            throw new IOException("El servidor devolvió una ruta incompleta.", invalid);
        }
    }

    /**
     * Order matters: excluded types return false first, always-kept types return true next, and
     * anything else is kept unless Maneuver classed it STRAIGHT.
     */
    private static boolean isGuidedTurn(String type, Maneuver.Turn turn) {
        if (type.equals("notification") || type.equals("use lane") || type.startsWith("exit ")) return false;
        if (type.equals("arrive") || type.equals("fork") || type.equals("off ramp") || type.equals("on ramp")) return true;
        return turn != Maneuver.Turn.STRAIGHT;
    }

    private static void readOfflineHints(JSONObject route, List<FuelDirectory.Point> points,
                                         List<Maneuver> maneuvers, List<String> spoken) throws JSONException {
        JSONArray hints = route.optJSONArray("argosHints"), times = route.optJSONArray("argosTimes");
        if (hints == null) return;
        int lastIndex = -1;
        for (int i = 0; i < hints.length(); i++) {
            JSONArray hint = hints.getJSONArray(i);
            int index = hint.getInt(0);
            // Hints must have strictly increasing indexes strictly inside the path. On a 10-point
            // path, indexes 5, 3, 8, 9 keep 5 and 8.
            if (index <= lastIndex || index <= 0 || index >= points.size() - 1) continue;
            // Times are indexed by path point; a missing entry leaves NaN.
            double second = times == null ? Double.NaN : times.optDouble(index, Double.NaN);
            Maneuver maneuver = Maneuver.offline(hint.getInt(1), hint.getInt(2), points.get(index),
                    index, second);
            // A null from Maneuver.offline is skipped without advancing lastIndex.
            if (maneuver == null) continue;
            maneuvers.add(maneuver);
            spoken.add(maneuver.spoken());
            lastIndex = index;
        }
    }

    static FuelDirectory.Point point(double lat, double lon) throws IOException {
        // Rejects NaN, infinities, latitudes beyond ±85 and longitudes beyond ±180 with an
        // IOException, which MapLink.parse turns into null.
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 85 || Math.abs(lon) > 180)
            throw new IOException("Coordenadas fuera del mapa.");
        return new FuelDirectory.Point(lat, lon);
    }

    private static String coordinate(FuelDirectory.Point p) {
        // Longitude comes first, as the router expects, with six decimals and a '.' separator.
        return String.format(Locale.ROOT, "%.6f,%.6f", p.lon, p.lat);
    }

    static HttpURLConnection connection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting fails after 8 s, and a stalled read after 12 s.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        return connection;
    }

    static byte[] download(String url, int limit) throws IOException {
        HttpURLConnection connection = connection(url);
        try {
            // Any status other than 200 fails, and the finally block disconnects on every path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Servicio no disponible.");
            try (InputStream input = connection.getInputStream()) { return read(input, limit); }
        } finally { connection.disconnect(); }
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before writing, so the output never exceeds limit, while a body of
            // exactly limit bytes passes.
            if (output.size() + read > limit) throw new IOException("La respuesta excedió el tamaño esperado.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static String text(String url, int limit) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(download(url, limit), StandardCharsets.UTF_8);
    }
}
