/*
 * Keeps OpenStreetMap raster tiles in an 8 MiB in-memory LRU and in PNG files under the app cache
 * directory, and downloads missing or expired tiles on a two-thread pool. The tile method is
 * non-blocking: on a miss it queues a background load and returns null, and the result is stored
 * and announced through the updated callback on the main looper. The loading and nextAttempt state
 * is only changed in tile and in those main-looper callbacks, and it throttles duplicate, excess
 * and recently failed requests. Calling close stops workers and makes late results be dropped.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Memory/disk cache and on-demand download for OpenStreetMap raster tiles. */
final class MapTiles {
    /**
     * Finds a max-age directive at the start of Cache-Control or after a comma, capturing its
     * seconds.
     */
    private static final Pattern MAX_AGE = Pattern.compile(
            "(?:^|,)\\s*max-age=(\\d+)");
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;
    private final Runnable updated;
    private final File directory;
    /**
     * Two workers, so at most two tile loads or setup tasks run at once; the rest wait in the
     * queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> loading = new HashSet<>();
    private final Map<String, Long> nextAttempt = new HashMap<>();
    /**
     * Sized by bitmap bytes, not entry count: a 256×256 ARGB_8888 tile costs 262144 bytes, so
     * about 32 such tiles fit.
     */
    private final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap tile) {
                    return tile.getByteCount();
                }
            };
    /**
     * Once set, posted load results are ignored and tile stops queueing work.
     */
    private boolean closed;

    MapTiles(Context context, Runnable updated) {
        this.updated = updated;
        directory = new File(context.getCacheDir(), "map-tiles");
        // Setup runs on the worker pool so disk listing and cache installation stay off the
        // calling thread; it is queued before any tile load.
        workers.execute(() -> {
            directory.mkdirs();
            // HTTP responses get their own cache directory, separate from the decoded tile files.
            installHttpCache(new File(context.getCacheDir(), "map-http"));
            File[] files = directory.listFiles((file, name) ->
                    name.matches("\\d+-\\d+-\\d+\\.png"));
            // Only files named like "z-x-y.png" count, so unrelated files are neither counted nor
            // deleted.
            if (files == null || files.length <= 600) return;
            // Keep only the 600 most recently written tiles.
            Arrays.sort(files,
                    Comparator.comparingLong(File::lastModified));
            // Files are sorted by modification time, which store sets to the expiry, so the tiles
            // that expire soonest are the ones removed.
            for (int i = 0; i < files.length - 600; i++) files[i].delete();
        });
    }

    /**
     * HttpResponseCache is process-wide, so this installs it at most once and is synchronized
     * across instances. If installation fails, tiles still download without it.
     */
    private static synchronized void installHttpCache(File directory) {
        if (HttpResponseCache.getInstalled() != null) return;
        try {
            HttpResponseCache.install(directory, 32L * 1024 * 1024);
        } catch (IOException e) {
            Log.w("JarvisMap", "Map HTTP cache unavailable", e);
        }
    }

    /**
     * Returns the cached bitmap or null, and only on a miss with fetch true may it queue a
     * download. The caller learns of new tiles through the updated callback and must ask again.
     */
    Bitmap tile(int z, int x, int y, boolean fetch) {
        String key = z + "-" + x + "-" + y;
        Bitmap cached = memory.get(key);
        // A memory hit, a closed instance, a fetch-false call or 16 loads already in flight all
        // return without queueing; the result is null unless memory had the tile.
        if (cached != null || closed || !fetch || loading.size() >= 16) {
            return cached;
        }
        // After a failed load the key is blocked for 45 seconds, so a redraw loop cannot keep
        // retrying the same tile.
        if (loading.contains(key) ||
                nextAttempt.getOrDefault(key, 0L) > System.currentTimeMillis()) {
            return null;
        }
        // Marked before queueing so a second call for the same key while the load runs returns
        // null.
        loading.add(key);
        workers.execute(() -> {
            Bitmap loaded = load(z, x, y, key);
            // State is updated on the main looper, matching where tile reads it.
            main.post(() -> {
                if (closed) return;
                loading.remove(key);
                if (loaded == null) {
                    // The retry map is cleared wholesale past 180 entries, which bounds its size
                    // at the cost of forgetting all pending back-offs.
                    if (nextAttempt.size() > 180) nextAttempt.clear();
                    nextAttempt.put(key, System.currentTimeMillis() + 45_000);
                } else {
                    nextAttempt.remove(key);
                    memory.put(key, loaded);
                }
                // Runs for failures too, so the caller redraws even when a tile could not be
                // loaded.
                updated.run();
            });
        });
        return null;
    }

    /**
     * Tries a fresh disk copy, then the network, and falls back to an expired disk copy on any
     * HTTP status other than 200, undecodable data or an IOException; decodeFile yields null when
     * no file exists.
     */
    private Bitmap load(int z, int x, int y, String key) {
        File file = new File(directory, key + ".png");
        // A tile file's modification time holds its expiry.
        if (file.isFile() &&
                file.lastModified() > System.currentTimeMillis()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) return bitmap;
        }
        // Only a successfully decoded network image is written to disk, so a bad response never
        // replaces a usable stale file.
        try {
            HttpURLConnection connection = MapServices.connection(
                    "https://tile.openstreetmap.org/" + z + "/" + x +
                            "/" + y + ".png");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return BitmapFactory.decodeFile(file.getPath());
                }
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    // The body is read with a 512 KiB limit passed to MapServices.read.
                    data = MapServices.read(in, 512 * 1024);
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(data,
                        0, data.length);
                if (decoded == null) return BitmapFactory.decodeFile(file.getPath());
                // Storing happens before returning so the next cache miss finds the file with its
                // new expiry.
                store(file, data, expires(connection));
                return decoded;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    /**
     * AtomicFile keeps a half-written PNG from replacing a previous good one; on failure the
     * partial write is discarded.
     */
    private void store(File file, byte[] data, long expires) {
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            // Recreates the directory in case the cache directory was cleared since the
            // constructor ran.
            directory.mkdirs();
            stream = output.startWrite();
            stream.write(data);
            output.finishWrite(stream);
            // Set after finishWrite so the timestamp lands on the final file, which load and the
            // constructor's pruning read as the expiry.
            file.setLastModified(expires);
        } catch (IOException ignored) {
            if (stream != null) output.failWrite(stream);
        }
    }

    /**
     * Chooses the expiry from max-age minus Age, then from Expires, then one week from now.
     */
    private static long expires(HttpURLConnection connection) {
        long now = System.currentTimeMillis();
        String cacheControl = connection.getHeaderField("Cache-Control");
        Matcher matcher = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
        if (matcher.find()) {
            try {
                long age = connection.getHeaderFieldInt("Age", 0);
                // Example: max-age=604800 with Age 3600 gives now plus 601200 seconds; an Age
                // beyond max-age clamps to zero, making the tile stale at once.
                long remaining = Math.max(0, Long.parseLong(matcher.group(1)) - age);
                return now + remaining * 1000;
            } catch (NumberFormatException ignored) {
            }
        }
        // Reached when max-age is absent or its digits overflow a long; a missing or unparseable
        // Expires gives -1.
        long expires = connection.getHeaderFieldDate("Expires", -1);
        // Without usable cache headers, a tile stays fresh for one week.
        return expires > 0 ? expires : now + WEEK_MS;
    }

    /**
     * Results posted after this are dropped by the closed check, and shutdownNow interrupts
     * running loads.
     */
    void close() {
        closed = true;
        workers.shutdownNow();
        memory.evictAll();
    }
}
