package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Argos's update server (updates.argos.test), the https feed a user saves in
 * Ajustes › Actualizaciones › Servidor: /argos/latest.json and the APK it names, /argos/argos.apk.
 * The APK is the one the build packs from data/updates/AndroidManifest.xml (target/stubs/updates/
 * argos.apk, or the stubs.server.apk property); the feed takes packageName, versionCode and
 * versionName from that manifest, sizeBytes and sha256 from the file served, notes from
 * data/updates/notes.txt. Hooks let a test announce another hash or version and hold the APK.
 */
public final class UpdateFeed implements HttpHandler {
    private static final Pattern ATTRIBUTE = Pattern.compile("(package|android:versionCode|android:versionName)=\"([^\"]*)\"");

    private static String hash;
    private static Long code;
    private static String name;
    private static CountDownLatch hold;

    UpdateFeed() {}

    /** The feed announces this sha256 instead of the served file's; null goes back to the file's. */
    public static synchronized void announceHash(String sha256) { hash = sha256; }

    /** The feed announces this version instead of the manifest's. */
    public static synchronized void announceVersion(long versionCode, String versionName) {
        code = versionCode;
        name = versionName;
    }

    /** APK requests wait, headers unsent, until releaseApk. */
    public static synchronized void holdApk() { hold = new CountDownLatch(1); }

    public static synchronized void releaseApk() { if (hold != null) hold.countDown(); }

    public static synchronized void reset() {
        hash = null;
        code = null;
        name = null;
        releaseApk();
        hold = null;
    }

    /** The APK file served. */
    public static Path apk() {
        return Paths.get(System.getProperty("stubs.server.apk", "target/stubs/updates/argos.apk"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/argos/latest.json")) {
            try {
                LocalServer.send(exchange, 200, "application/json", feed().toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/argos/argos.apk")) {
            CountDownLatch wait;
            synchronized (UpdateFeed.class) { wait = hold; }
            try {
                if (wait != null) wait.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            LocalServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk()));
        } else {
            LocalServer.send(exchange, 404, "text/plain", "No existe " + path);
        }
    }

    private static synchronized JSONObject feed() throws IOException, JSONException {
        String manifest = new String(Files.readAllBytes(LocalServer.data("updates/AndroidManifest.xml")),
                StandardCharsets.UTF_8);
        JSONObject release = new JSONObject();
        Matcher attribute = ATTRIBUTE.matcher(manifest);
        while (attribute.find()) {
            String key = attribute.group(1).replace("android:", "");
            if (key.equals("package")) release.put("packageName", attribute.group(2));
            else if (key.equals("versionCode")) release.put("versionCode", Long.parseLong(attribute.group(2)));
            else release.put("versionName", attribute.group(2));
        }
        if (code != null) release.put("versionCode", code).put("versionName", name);
        byte[] file = Files.readAllBytes(apk());
        release.put("sizeBytes", file.length);
        release.put("sha256", hash != null ? hash : sha256(file));
        release.put("apkUrl", "argos.apk");
        release.put("notes", new String(Files.readAllBytes(LocalServer.data("updates/notes.txt")),
                StandardCharsets.UTF_8).trim());
        return release;
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
