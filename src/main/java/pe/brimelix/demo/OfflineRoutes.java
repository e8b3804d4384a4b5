/*
 * Downloads BRouter segment files into "carreteras" under the app's files directory and runs
 * offline routing over them. drive and roadDistances both route through OfflineRoadEngine with the
 * car profile unpacked from assets. drive wraps the result in route JSON for
 * MapServices.parseRoute, while roadDistances measures road distance to stations. download fetches
 * each missing segment through receive, which writes through AtomicFile. The synchronized methods
 * share the instance lock, so routing and downloading never overlap on one instance.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** BRouter segment downloads and offline car routing. */
final class OfflineRoutes {
    // Upper bound of 180 MiB for one downloaded segment.
    private static final long MAX_SEGMENT = 188_743_680L;
    private final Context context;
    private final File segments;

    OfflineRoutes(Context context) {
        this.context = context.getApplicationContext();
        segments = new File(this.context.getFilesDir(), "carreteras");
    }

    /**
     * A point counts as covered only when the single tile containing it is saved.
     */
    boolean has(FuelDirectory.Point point) {
        return new File(segments, OfflineRoadEngine.segment(point.lat, point.lon)).isFile();
    }

    synchronized MapServices.Route drive(FuelDirectory.Point start, FuelDirectory.Point stop,
            FuelDirectory.Point destination) throws Exception {
        // A null stop gives a two-point route; otherwise the stop is visited between start and
        // destination.
        List<FuelDirectory.Point> points = stop == null
                ? Arrays.asList(start, destination)
                : Arrays.asList(start, stop, destination);
        OfflineRoadEngine.Result result =
                OfflineRoadEngine.drive(segments, profile(), points, true);
        JSONArray coordinates = new JSONArray();
        for (FuelDirectory.Point point : result.path) {
            // Each coordinate pair is written in longitude, latitude order.
            coordinates.put(new JSONArray().put(point.lon).put(point.lat));
        }
        // Builds a route object with distance, duration, geometry and empty legs, which is then
        // wrapped below in a response with code "Ok".
        JSONObject route = new JSONObject().put("distance", result.meters)
                .put("duration", result.seconds)
                .put("argosGuide", true)
                .put("geometry", new JSONObject().put("coordinates", coordinates))
                .put("legs", new JSONArray());
        if (result.guide != null) {
            try {
                JSONObject properties = new JSONObject(result.guide).getJSONArray("features")
                        .getJSONObject(0).getJSONObject("properties");
                // optJSONArray returns null when a key is absent, and JSONObject.put with a null
                // value removes the key, so a missing array leaves no entry.
                route.put("argosHints", properties.optJSONArray("voicehints"));
                route.put("argosTimes", properties.optJSONArray("times"));
            } catch (JSONException missingGuide) {
                // A guide without the expected structure is logged, and the route is still
                // returned without hints.
                Log.w("ArgosDrive", "Could not read offline maneuver metadata", missingGuide);
            }
        }
        return MapServices.parseRoute(new JSONObject().put("code", "Ok")
                .put("jarvisOffline", true).put("routes", new JSONArray().put(route)).toString());
    }

    /** Computes real driving distance to no more than three ordered stations. */
    synchronized double[] roadDistances(FuelDirectory.Point origin,
            List<FuelDirectory.Station> stations, double maximumKilometers) throws IOException {
        File car = profile();
        double[] distances = new double[stations.size()];
        Arrays.fill(distances, Double.NaN);
        // Only the first three stations are measured. NaN remains for the rest, for stations whose
        // tile is missing and for failed routes.
        for (int index = 0; index < Math.min(3, stations.size()); index++) {
            FuelDirectory.Station station = stations.get(index);
            if (!has(station.point)) continue;
            try {
                List<FuelDirectory.Point> points =
                        Arrays.asList(origin, station.point);
                distances[index] = OfflineRoadEngine.drive(segments, car, points).meters / 1_000.0;
                // Stops at the first station within range: with a 5 km limit and distances of 12
                // and 4, the third station stays NaN.
                if (distances[index] <= maximumKilometers) break;
            } catch (IOException noRoute) {
                // Keep the station available, but with an explicit unknown distance.
            }
        }
        return distances;
    }

    /**
     * After the first successful extraction, unpack returns at once, so calling this for each
     * route costs only the two file checks.
     */
    private File profile() throws IOException {
        File profiles = OfflineModelFiles.unpack(context, "brouter-profiles.zip",
                "brouter-profiles", "car-fast.brf");
        return new File(profiles, "car-fast.brf");
    }

    synchronized void download(Set<String> requiredSegments, Consumer<String> onStatus)
            throws IOException {
        if (!segments.isDirectory() && !segments.mkdirs()) {
            throw new IOException("No se pudo guardar carreteras.");
        }
        int index = 0;
        for (String segment : requiredSegments) {
            // Names must match the form that segment() produces before one is used in a path or
            // URL. An invalid name aborts the rest of the set and keeps the files already saved.
            if (!segment.matches("[EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5")) {
                throw new IOException("Segmento de carretera inválido.");
            }
            // Counts every valid segment, saved or not, so the status shows the position within
            // the whole set.
            index++;
            File destination = new File(segments, segment);
            if (destination.isFile()) continue;
            onStatus.accept("Descargando carreteras " + index + " de "
                    + requiredSegments.size() + "…");
            receive(segment, new AtomicFile(destination));
        }
    }

    private static void receive(String segment, AtomicFile destination) throws IOException {
        HttpURLConnection connection = MapServices.connection(
                "https://brouter.de/brouter/segments4/" + segment);
        connection.setReadTimeout(45_000);
        try {
            FileOutputStream output = null;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Segmento de carretera no disponible.");
                }
                // A value of −1 means the length is unknown and passes this check; the streamed
                // count is still limited below.
                long declared = connection.getContentLengthLong();
                if (declared > MAX_SEGMENT) throw new IOException("El segmento excede el tamaño compatible.");
                output = destination.startWrite();
                long bytes = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[65_536];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        bytes += count;
                        if (bytes > MAX_SEGMENT) throw new IOException("El segmento excede el tamaño compatible.");
                        output.write(buffer, 0, count);
                    }
                }
                // Fewer than 100 bytes, or a count that differs from a declared length, counts as
                // an incomplete download.
                if (bytes < 100 || (declared > 0 && bytes != declared)) {
                    throw new IOException("Descarga de carreteras incompleta.");
                }
                // finishWrite makes the file appear under its name only here, and failWrite below
                // discards partial data. As a result, has() and the skip in download never see a
                // partial segment.
                destination.finishWrite(output);
            } catch (IOException failed) {
                if (output != null) {
                    destination.failWrite(output);
                }
                throw failed;
            }
        } finally {
            // Disconnects after success and after every failure.
            connection.disconnect();
        }
    }
}
