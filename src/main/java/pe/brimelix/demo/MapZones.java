/*
 * Builds offline street layers from Overpass API JSON and saves them as gzip archives holding a
 * binary header followed by the raw JSON. An archive comes from one of two bundled assets or from
 * a live download around a center point, and opening one parses the JSON into projected road
 * polylines, searchable places and one approximate point per named street. Info carries the header
 * and the bounding box, Road the projected lines, and Zone answers point-in-zone tests and name
 * searches. The public storage methods are synchronized on the instance, so listing, installing,
 * opening and downloading never overlap.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores offline street layers as gzip binary archives. */
final class MapZones {
    /**
     * Header fields of one archive, plus the file it was read from; radius is in kilometres.
     */
    static final class Info {
        final String name;
        final FuelDirectory.Point center;
        final int radius;
        final long savedAt;
        final File file;

        Info(String name, FuelDirectory.Point center, int radius,
                long savedAt, File file) {
            this.name = name;
            this.center = center;
            this.radius = radius;
            this.savedAt = savedAt;
            this.file = file;
        }

        /**
         * Converts the radius to degrees of latitude at about 111 km per degree, e.g. 8 km gives
         * about 0.0721°.
         */
        double latDelta() {
            return radius / 111.0;
        }

        /**
         * Longitude degrees shrink with cos(latitude): at 60° latitude, 8 km gives 8 / 55.5, about
         * 0.144°.
         */
        double lonDelta() {
            return radius / (111.0 *
                    Math.cos(Math.toRadians(center.lat)));
        }

        /**
         * Formats the box in Overpass order (south, west, north, east) with five decimals and
         * Locale.ROOT, so the decimal separator is always a dot.
         */
        String bounds() {
            return String.format(Locale.ROOT, "(%.5f,%.5f,%.5f,%.5f)",
                    center.lat - latDelta(), center.lon - lonDelta(),
                    center.lat + latDelta(), center.lon + lonDelta());
        }

        /**
         * Matches the normalized text before the first comma of the stored name, with or without a
         * trailing " centro", against an already normalized query.
         */
        boolean named(String name) {
            String title = Commands.normalize(this.name.split(",", 2)[0]);
            return title.equals(name) ||
                    title.replaceFirst(" centro$", "").equals(name);
        }
    }

    /**
     * The coordinates array arrives as lat, lon pairs and is overwritten in place with projected
     * lon, lat pairs; the bounds are in the same projected units.
     */
    static final class Road {
        final String name;
        final boolean main;
        final double[] coordinates;
        final double west, east, north, south;

        Road(String name, boolean main, double[] coordinates) {
            this.name = name;
            this.main = main;
            this.coordinates = coordinates;
            // Starting values are replaced by the first point, since every Road has at least two
            // points.
            double minLon = 1, maxLon = 0, minLat = 1, maxLat = 0;
            for (int i = 0; i < coordinates.length; i += 2) {
                double projectedLon =
                        FuelMapView.longitude(coordinates[i + 1]);
                double projectedLat =
                        FuelMapView.latitude(coordinates[i]);
                // Projecting in place saves a second array but changes the caller's array, so
                // callers must read raw degrees before constructing the Road.
                coordinates[i] = projectedLon;
                coordinates[i + 1] = projectedLat;
                minLon = Math.min(minLon, projectedLon);
                maxLon = Math.max(maxLon, projectedLon);
                minLat = Math.min(minLat, projectedLat);
                maxLat = Math.max(maxLat, projectedLat);
            }
            west = minLon;
            east = maxLon;
            // north takes the smallest projected latitude and south the largest.
            north = minLat;
            south = maxLat;
        }
    }

    /**
     * A parsed archive held in memory; places and streets are only reachable through find.
     */
    static final class Zone {
        final Info info;
        final List<Road> roads;
        private final List<PlaceIndex.Entry> places;
        private final List<MapServices.Place> streets;

        Zone(Info info, List<Road> roads,
                List<PlaceIndex.Entry> places,
                List<MapServices.Place> streets) {
            this.info = info;
            this.roads = roads;
            this.places = places;
            this.streets = streets;
        }

        /**
         * Accepts points up to 5% beyond the downloaded box on each axis.
         */
        boolean contains(double lat, double lon) {
            return Math.abs(lat - info.center.lat) <= info.latDelta() * 1.05 &&
                    Math.abs(lon - info.center.lon) <= info.lonDelta() * 1.05;
        }

        /**
         * Looks up a query in order: the zone's own name, then the place index, then streets whose
         * name plus the zone name contain every query term, stopping at six street matches.
         */
        List<MapServices.Place> find(String target) {
            List<MapServices.Place> matches = new ArrayList<>();
            String streetTarget = streetTerms(target);
            // A query that normalizes to nothing yields an empty list rather than matching
            // everything.
            if (streetTarget.isEmpty()) return matches;
            // A query naming the zone itself returns just the zone center.
            if (info.named(streetTarget)) {
                matches.add(new MapServices.Place(info.name, info.center));
                return matches;
            }
            List<MapServices.Place> found =
                    PlaceIndex.search(places, target, info.center);
            if (!found.isEmpty()) return found;
            // Terms are matched as substrings, so "av lima" matches a street normalized to
            // "avenida lima ...".
            String[] terms = streetTarget.split(" ");
            for (MapServices.Place street : streets) {
                // Appending the zone name lets a query that mentions the city still match streets
                // inside it.
                String normalized = streetTerms(street.name + " " + info.name);
                boolean all = true;
                for (String term : terms) {
                    if (!normalized.contains(term)) {
                        all = false;
                        break;
                    }
                }
                if (all) found.add(street);
                // The cap is checked after adding, so the list holds at most six streets.
                if (found.size() >= 6) break;
            }
            return found;
        }

        /**
         * Normalizes and expands the whole words "av" and "jr", so abbreviated and full forms
         * compare equal.
         */
        private static String streetTerms(String value) {
            return Commands.normalize(value)
                    .replaceAll("\\bav\\b", "avenida")
                    .replaceAll("\\bjr\\b", "jiron");
        }
    }

    /**
     * 32 MiB cap on both the Overpass download and the stored JSON length read back from an
     * archive.
     */
    private static final int LIMIT = 32 * 1024 * 1024;
    /**
     * Tried in order; the second is used only after a 5xx or a read timeout from the first.
     */
    private static final String[] OVERPASS = {
            "https://overpass-api.de/api/interpreter",
            "https://overpass.private.coffee/api/interpreter"
    };
    /**
     * Accepts the listed highway types and any suffixed variant such as primary_link.
     */
    private static final String HIGHWAYS =
            "^(motorway|trunk|primary|secondary|tertiary|unclassified|" +
                    "residential|living_street|service)(_.+)?$";
    private final Context context;
    private final File store;

    MapZones(Context context) {
        this.context = context.getApplicationContext();
        store = new File(context.getFilesDir(), "map-zones");
    }

    /**
     * Reads only the header of each ".map.gz" file, skipping and logging unreadable ones, and
     * returns them newest first by savedAt.
     */
    synchronized List<Info> downloaded() {
        List<Info> areas = new ArrayList<>();
        File[] files = store.listFiles((dir, name) ->
                name.endsWith(".map.gz"));
        if (files != null) for (File file : files) {
            try (DataInputStream in = open(file)) {
                areas.add(header(in, file));
            } catch (IOException e) {
                Log.w("JarvisMap", "Unreadable offline area " +
                        file.getName());
            }
        }
        areas.sort(Comparator.comparingLong((Info info) ->
                info.savedAt).reversed());
        return areas;
    }

    /**
     * The header is read again from the file, so the returned Zone uses the stored values rather
     * than those of the passed Info.
     */
    synchronized Zone open(Info info) throws Exception {
        try (DataInputStream in = open(info.file)) {
            Info stored = header(in, info.file);
            // A zero, negative or oversized length is rejected before allocating the buffer.
            int bytes = in.readInt();
            if (bytes <= 0 || bytes > LIMIT) {
                throw new IOException("Zona dañada.");
            }
            byte[] overpass = new byte[bytes];
            in.readFully(overpass);
            return parse(stored, overpass);
        }
    }

    /**
     * Resolves a city query to a bundled archive's name and center from the asset header alone,
     * without installing it; any other query or read failure gives null.
     */
    MapServices.Place bundledCity(String query) {
        // Strips a leading "ciudad de" or "la ciudad de" and a trailing " centro", so several
        // phrasings reach the same key.
        String key = Commands.normalize(query)
                .replaceFirst("^(?:la )?ciudad de ", "")
                .replaceFirst(" centro$", "");
        if (!"piura".equals(key) && !"chiclayo".equals(key)) {
            return null;
        }
        // Only used for its file name and as the Info's file; the archive is read from assets.
        File file = new File(key + ".map.gz");
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(context.getAssets().open(file.getName())))) {
            Info info = header(in, file);
            return new MapServices.Place(info.name, info.center);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Copies a bundled asset into the store once, then opens it; an existing file is reused as is.
     */
    synchronized Zone install(String key) throws Exception {
        if (!"piura".equals(key) && !"chiclayo".equals(key)) {
            throw new IOException("Zona no disponible.");
        }
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("No se pudo guardar la zona.");
        }
        File file = new File(store, key + ".map.gz");
        // The copy goes through AtomicFile, so an interrupted copy leaves no partial archive
        // behind.
        if (!file.isFile()) {
            AtomicFile output = new AtomicFile(file);
            try (InputStream in = context.getAssets().open(
                    key + ".map.gz")) {
                FileOutputStream stream = output.startWrite();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                    }
                    output.finishWrite(stream);
                } catch (IOException e) {
                    output.failWrite(stream);
                    throw e;
                }
            }
        }
        // The header is read from the installed copy to build the Info that open needs.
        Info info;
        try (DataInputStream in = open(file)) {
            info = header(in, file);
        }
        return open(info);
    }

    /**
     * Downloads roads and places inside the box, validates them by parsing, then writes the
     * archive and returns the parsed Zone.
     */
    synchronized Zone download(String name,
            FuelDirectory.Point center, int radius) throws Exception {
        // Only 8 and 15 km are accepted, which also keeps the box size bounded.
        if (radius != 8 && radius != 15) {
            throw new IOException("Selecciona un tamaño de zona.");
        }
        // The file name comes from the center rounded to 0.001° plus the radius, e.g. (-5.19449,
        // -80.63282) at 8 km gives "-5194_-80633_8.map.gz", so the same spot and size overwrite
        // the earlier archive.
        String id = Math.round(center.lat * 1000) + "_" +
                Math.round(center.lon * 1000) + "_" + radius +
                ".map.gz";
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("No se pudo crear el almacenamiento.");
        }
        // Names are cut to 150 characters, well within what writeUTF can store.
        Info info = new Info(name.length() > 150 ? name.substring(0, 150)
                : name, center, radius, System.currentTimeMillis(),
                new File(store, id));
        String box = info.bounds();
        // One query asks for highway ways with full geometry, and for named features carrying any
        // of the listed category keys plus addressed features, each reduced to its center point.
        byte[] overpass = fetch("[out:json][timeout:45];" +
                "way[\"highway\"~\"" + HIGHWAYS + "\"]" + box +
                ";out tags geom;" +
                "(nwr[\"name\"][~\"^(place|shop|amenity|office|" +
                "tourism|healthcare|leisure)$\"~\".\"]" + box + ";" +
                "nwr[\"addr:housenumber\"][~\"^addr:(street|place)$\"~\".\"]" +
                box + ";);out center;");
        // Parsing first means an incomplete or street-less response throws before anything is
        // written.
        Zone zone = parse(info, overpass);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Field order must match header and open: version, name, lat, lon, radius, savedAt, JSON
        // length, JSON bytes.
        try (DataOutputStream out = new DataOutputStream(
                new GZIPOutputStream(compressed))) {
            out.writeInt(1);
            out.writeUTF(info.name);
            out.writeDouble(center.lat);
            out.writeDouble(center.lon);
            out.writeInt(radius);
            out.writeLong(info.savedAt);
            out.writeInt(overpass.length);
            out.write(overpass);
        }
        // The archive is compressed in memory first so the file is replaced in a single atomic
        // write.
        AtomicFile output = new AtomicFile(info.file);
        FileOutputStream stream = output.startWrite();
        try {
            compressed.writeTo(stream);
            output.finishWrite(stream);
        } catch (IOException e) {
            output.failWrite(stream);
            throw e;
        }
        return zone;
    }

    /**
     * A 429 or any other non-5xx error stops the loop at once; a 5xx or read timeout moves on, and
     * if every server fails the last such error is thrown.
     */
    private static byte[] fetch(String query) throws IOException {
        String qs = "?data=" + URLEncoder.encode(query,
                StandardCharsets.UTF_8.name());
        IOException last = null;
        for (String server : OVERPASS) {
            HttpURLConnection connection =
                    MapServices.connection(server + qs);
            connection.setReadTimeout(45_000);
            try {
                int status = connection.getResponseCode();
                if (status == 429) {
                    throw new IOException("El servicio pidió esperar antes de descargar otra zona.");
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        return MapServices.read(in, LIMIT);
                    }
                }
                if (status >= 500) {
                    last = new IOException("El servidor de mapas está ocupado.");
                    continue;
                }
                throw new IOException("No se pudo solicitar la zona (" +
                        status + ").");
            } catch (SocketTimeoutException e) {
                // Timeouts count as retryable, unlike other IOExceptions, which propagate
                // immediately.
                last = e;
            } finally {
                connection.disconnect();
            }
        }
        throw last == null ? new IOException("Zona no disponible.") : last;
    }

    /**
     * Reads through AtomicFile so a backup left by an interrupted write is used if present.
     */
    private static DataInputStream open(File file) throws IOException {
        return new DataInputStream(new GZIPInputStream(
                new AtomicFile(file).openRead()));
    }

    /**
     * Reads the fields in the order download writes them; format version 1 is the only one
     * accepted.
     */
    private static Info header(DataInputStream in, File file)
            throws IOException {
        if (in.readInt() != 1) throw new IOException("Formato de zona no compatible.");
        String name = in.readUTF();
        FuelDirectory.Point center = MapServices.point(in.readDouble(),
                in.readDouble());
        return new Info(name, center, in.readInt(), in.readLong(), file);
    }

    /**
     * Turns Overpass JSON into a Zone: tagged elements with geometry become roads, and the rest
     * become places when they have a position.
     */
    static Zone parse(Info info, byte[] overpass) throws Exception {
        JSONObject json = new JSONObject(new String(overpass,
                StandardCharsets.UTF_8));
        // Overpass adds a remark when a query stopped early, so the data would be partial.
        if (json.has("remark")) throw new IOException(
                "El servicio devolvió una zona incompleta.");
        JSONArray elements = json.getJSONArray("elements");
        List<Road> roads = new ArrayList<>();
        List<PlaceIndex.Entry> places = new ArrayList<>();
        Map<String, MapServices.Place> streets = new LinkedHashMap<>();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject item = elements.getJSONObject(i);
            JSONObject tags = item.optJSONObject("tags");
            // Untagged elements carry nothing to name or classify.
            if (tags == null) continue;
            JSONArray geometry = item.optJSONArray("geometry");
            // Point features come from "out center", which gives ways and relations a center
            // object and nodes their own lat and lon.
            if (geometry == null) {
                JSONObject point = item.optJSONObject("center");
                if (point == null) {
                    point = item;
                }
                if (point.has("lat") && point.has("lon")) {
                    PlaceIndex.Entry place = PlaceIndex.osm(tags,
                            info.name, MapServices.point(
                                    point.getDouble("lat"),
                                    point.getDouble("lon")));
                    if (place != null) places.add(place);
                }
                continue;
            }
            // A line needs at least two points to draw.
            if (geometry.length() < 2) continue;
            double[] line = new double[geometry.length() * 2];
            for (int j = 0; j < geometry.length(); j++) {
                JSONObject point = geometry.getJSONObject(j);
                line[j * 2] = point.getDouble("lat");
                line[j * 2 + 1] = point.getDouble("lon");
            }
            String name = tags.optString("name");
            String type = tags.optString("highway");
            if (!name.isEmpty()) {
                // Even index of the middle vertex: 5 points give 4, i.e. the third point. It is
                // read before the Road constructor overwrites line with projected values.
                int middle = (geometry.length() / 2) * 2;
                streets.putIfAbsent(Commands.normalize(name),
                        new MapServices.Place(name + " · punto aproximado de la vía",
                        MapServices.point(line[middle], line[middle + 1])));
            }
            // Roads whose type begins with primary, secondary, trunk or motorway, link variants
            // included, are flagged as main.
            roads.add(new Road(name, type.startsWith("primary") ||
                    type.startsWith("secondary") ||
                    type.startsWith("trunk") ||
                    type.startsWith("motorway"), line));
        }
        // A zone with no roads is rejected, so download never saves one.
        if (roads.isEmpty()) {
            throw new IOException("La zona no contiene calles para mostrar.");
        }
        return new Zone(info, roads, places,
                new ArrayList<>(streets.values()));
    }
}
