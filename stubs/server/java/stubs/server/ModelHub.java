package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Hugging Face hub's file downloads (huggingface.co/{owner}/{repo}/resolve/
 * {revision}/{file}). Each path names a file the hub holds: SIZE bytes made from the path (a
 * SHA-256 chain, so the same path always gives the same bytes). It is not a model, so its size and
 * hash are not the ones the app pins. "Range: bytes=N-" (or N-M) gets 206 with Content-Range; a
 * start past the end gets 416. Hook: stopAfter(K) sends the next answers' first K bytes and then
 * waits for release() before ending the connection, so a test can pause mid-download.
 */
public final class ModelHub implements HttpHandler {
    public static final int SIZE = 384 * 1024;
    private static final Pattern PATH = Pattern.compile("/[^/]+/[^/]+/resolve/[^/]+/[^/]+");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static final List<String> ranges = new ArrayList<>();
    private static long stop = -1;
    private static CountDownLatch stopped;

    ModelHub() {}

    /** The Range header of every file request since reset, "" when it had none. */
    public static synchronized List<String> ranges() { return new ArrayList<>(ranges); }

    public static synchronized void stopAfter(long bytes) {
        stop = bytes;
        stopped = new CountDownLatch(1);
    }

    public static synchronized void release() { if (stopped != null) stopped.countDown(); }

    public static synchronized void reset() {
        ranges.clear();
        release();
        stop = -1;
        stopped = null;
    }

    /** The bytes the hub holds for a path. */
    public static byte[] file(String path) {
        try {
            byte[] file = new byte[SIZE];
            byte[] block = path.getBytes(StandardCharsets.UTF_8);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int at = 0; at < SIZE; at += block.length) {
                block = sha.digest(block);
                System.arraycopy(block, 0, file, at, Math.min(block.length, SIZE - at));
            }
            return file;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any path of the resolve shape gets a file here, whatever its owner, repo, revision or
        // file name, while the hub answers a repo or file it does not hold with an error.
        if (!PATH.matcher(path).matches()) {
            LocalServer.send(exchange, 404, "text/plain", "Entry not found");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long limit;
        CountDownLatch wait;
        synchronized (ModelHub.class) {
            ranges.add(range == null ? "" : range);
            limit = stop;
            wait = stopped;
        }
        byte[] file = file(path);
        int from = 0;
        int to = file.length - 1;
        int status = 200;
        if (range != null) {
            Matcher asked = RANGE.matcher(range.trim());
            if (asked.matches()) {
                if (Long.parseLong(asked.group(1)) >= file.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                    LocalServer.send(exchange, 416, "text/plain", "Range Not Satisfiable");
                    return;
                }
                from = Integer.parseInt(asked.group(1));
                if (!asked.group(2).isEmpty()) to = (int) Math.min(to, Long.parseLong(asked.group(2)));
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The bytes go out directly with 200 or 206. The hub answers resolve requests for large
        // stored files with a redirect to its CDN, which this stub never sends.
        exchange.sendResponseHeaders(status, to - from + 1);
        OutputStream body = exchange.getResponseBody();
        if (limit < 0 || limit > to - from) {
            body.write(file, from, to - from + 1);
            body.close();
            return;
        }
        body.write(file, from, (int) limit);
        body.flush();
        try {
            wait.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closing short of Content-Length drops the connection, as a cut transfer does.
        exchange.close();
    }
}
