/*
 * Checks a remote JSON feed for a newer build of the running app, downloads the announced APK into
 * a cache folder, and accepts it only after checking its size, SHA-256, package name, version and
 * signers against the installed package. check fetches the feed and parses it into a Release, and
 * returns it only when its version code is above the installed one. download then either reuses a
 * matching cached file or streams a fresh copy to a temporary file, verifies it and renames it to
 * its final name. Every request goes through connect, which follows redirects by hand and requires
 * HTTPS on each hop. Long loops poll the thread's interrupt flag, so a caller can cancel by
 * interrupting the worker thread.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Consulta, descarga y verificación de actualizaciones de la app. */
final class AppUpdate {
    /**
     * Matches the names built by Release.filename: the first group captures the version code (up
     * to 19 digits), and the 64 hex digits are the lowercase SHA-256.
     */
    private static final Pattern FILE_NAME =
            Pattern.compile("argos-([0-9]{1,19})-[a-f0-9]{64}\\.apk");
    /**
     * Upper bound on the feed body in bytes; a body of exactly 65536 bytes is still accepted,
     * because check tests the total before each write.
     */
    private static final int FEED_LIMIT = 64 * 1024;

    private final Context context;
    private final PackageInfo installed;
    /**
     * Used for both the installed package and the downloaded archive, so both PackageInfo objects
     * expose signers in the same form that signers() reads.
     */
    private final int signatureFlag;

    AppUpdate(Context c) {
        // Keeps the application context, so an Activity passed in is not held for the life of this
        // object.
        context = c.getApplicationContext();
        signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        try {
            // Read once; installedCode and verifyApk compare against this snapshot, so an update
            // installed later is not seen by this instance.
            installed = c.getPackageManager().getPackageInfo(c.getPackageName(), signatureFlag);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No se pudo leer la versión de Argos.", e);
        }
    }

    String installedName() { return installed.versionName; }
    long installedCode() { return versionCode(installed); }

    static File cache(Context c) { return new File(c.getCacheDir(), "app-updates"); }

    static boolean isApkName(String n) { return FILE_NAME.matcher(n).matches(); }

    /**
     * Accepts only absolute https URIs that have a host and no user info or fragment. Malformed
     * text and any other scheme end in the same IOException, so callers cannot tell them apart.
     */
    static URL httpsUrl(String text) throws IOException {
        try {
            URI uri = new URI(text.trim());
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getFragment() == null) {
                return uri.toURL();
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Usa la URL HTTPS de latest.json.", e);
        }
        throw new IOException("Usa la URL HTTPS de latest.json.");
    }

    /**
     * Clears stale downloads first, then reads the whole feed into memory and fails as soon as the
     * running total would pass FEED_LIMIT. Returns null when the published version code is not
     * above the installed one, so an equal or older release counts as no update.
     */
    Release check(String feedUrl) throws IOException {
        removeInstalledDownloads();
        HttpsURLConnection conn = connect(httpsUrl(feedUrl));
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                checkInterrupted();
                if (out.size() + n > FEED_LIMIT) throw new IOException("La ficha es demasiado grande.");
                out.write(chunk, 0, n);
            }
            Release release = parseRelease(
                    new String(out.toByteArray(), StandardCharsets.UTF_8),
                    conn.getURL(),
                    context.getPackageName());
            return release.code > installedCode() ? release : null;
        } finally {
            // connect hands back an open connection, so it is closed here on every path.
            conn.disconnect();
        }
    }

    /**
     * Strips a leading byte-order mark, requires every mandatory field, and wraps any JSON or URL
     * failure in one IOException. The sha256 is lowercased before the hex check, so uppercase
     * digests are accepted. The trimmed versionName must be 1 to 48 characters long.
     */
    static Release parseRelease(String json, URL base, String packageName)
            throws IOException {
        try {
            if (json.startsWith("\ufeff")) json = json.substring(1);
            JSONObject obj = new JSONObject(json);
            long code = obj.getLong("versionCode");
            long size = obj.getLong("sizeBytes");
            String name = obj.getString("versionName").trim();
            String sha = obj.getString("sha256").toLowerCase(Locale.ROOT);
            if (!packageName.equals(obj.getString("packageName")) || code <= 0
                    || size <= 0 || name.isEmpty() || name.length() > 48
                    || !sha.matches("[a-f0-9]{64}")) {
                throw new JSONException("Campos de actualización inválidos");
            }
            String ref = obj.getString("apkUrl").trim();
            if (ref.isEmpty()) throw new JSONException("Falta el enlace del APK");
            // A relative reference such as a bare file name resolves against the feed URL's
            // directory. The result must pass httpsUrl again, so an absolute link with any other
            // scheme is rejected.
            URL apk = httpsUrl(new URL(base, ref).toExternalForm());
            // Notes are optional and are cut to their first 1200 characters.
            String notes = obj.optString("notes", "").trim();
            return new Release(code, name, apk, sha, size,
                    notes.substring(0, Math.min(1200, notes.length())));
        } catch (JSONException | IOException e) {
            throw new IOException("La ficha de actualización contiene datos inválidos.", e);
        }
    }

    /**
     * Both branches verify before returning. A cached file is used only when its length and hash
     * match and verifyApk still passes, and in that case progress jumps straight to 100.
     */
    File download(Release release, IntConsumer progress) throws IOException {
        File dir = cache(context);
        // The second isDirectory covers the folder being created elsewhere between the first check
        // and mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("No se pudo abrir la carpeta de descargas de Argos.");

        File target = new File(dir, release.filename());
        if (target.isFile() && target.length() == release.size) {
            if (release.sha256.equals(digestFile(target))) {
                verifyApk(target, release);
                progress.accept(100);
                return target;
            }
        }
        // Only a coarse early check; the published size is enforced again while streaming.
        if (release.size > dir.getUsableSpace())
            throw new IOException("Libera espacio para descargar el APK de Argos.");
        // The temporary file sits in the same folder, so renameTo never has to cross file systems.
        File temp = File.createTempFile("descarga-", ".apk", dir);
        try {
            downloadTo(temp, release, progress);
            verifyApk(temp, release);
            if (!temp.renameTo(target))
                throw new IOException("No pude guardar el APK verificado.");
            return target;
        } finally {
            // After a successful rename the temporary path no longer exists and this does nothing;
            // on any failure it removes the partial or rejected download.
            temp.delete();
        }
    }

    /**
     * Writes the body to the file and hashes it in the same pass, so the SHA-256 needs no second
     * read.
     */
    private static void downloadTo(File file, Release release, IntConsumer progress)
            throws IOException {
        HttpsURLConnection conn = connect(release.apk);
        MessageDigest digest = sha256();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int lastPercent = -1;
            for (int n; (n = in.read(buffer)) != -1; ) {
                checkInterrupted();
                // Rejects a chunk that would go past the published size before writing it, so the
                // file never grows beyond that size.
                if (n > release.size - done)
                    throw new IOException("El tamaño del APK difiere del publicado.");
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                done += n;
                // Example: with size 200000 and 65536 bytes done, 6553600 / 200000 = 32.768, which
                // truncates to 32; progress is reported only when this whole percentage changes.
                int percent = (int) (done * 100.0 / release.size);
                if (percent != lastPercent) { lastPercent = percent; progress.accept(percent); }
            }
            // A body that is too short still leaves the loop normally, so the exact total and the
            // digest are both checked here.
            if (done != release.size || !release.sha256.equals(hex(digest.digest())))
                throw new IOException("Falló la comprobación del tamaño o SHA-256 del APK.");
            // Flushes the data to storage before download renames the file into place.
            out.getFD().sync();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The archive must carry this app's package name, exactly the announced version code and name,
     * and a code above the installed one. Signers are compared as sets, so order and duplicates
     * don't matter, and an installed package with no signers always fails.
     */
    private void verifyApk(File file, Release release) throws IOException {
        PackageInfo apk = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        if (apk == null || !context.getPackageName().equals(apk.packageName)
                || versionCode(apk) != release.code || versionCode(apk) <= installedCode()
                || !release.name.equals(apk.versionName)) {
            throw new IOException("El APK no corresponde a la versión de Argos que se anunció.");
        }
        Signature[] installedSigners = signers(installed);
        Signature[] apkSigners = signers(apk);
        if (installedSigners == null || apkSigners == null || installedSigners.length == 0
                || !new HashSet<>(Arrays.asList(installedSigners))
                .equals(new HashSet<>(Arrays.asList(apkSigners)))) {
            throw new IOException("La firma del APK no coincide con la de Argos.");
        }
    }

    /**
     * Deletes cached APKs whose version code is at or below the installed one, and temporary
     * downloads older than 24 hours.
     */
    private void removeInstalledDownloads() {
        File[] files = cache(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            Matcher match = FILE_NAME.matcher(file.getName());
            if (match.matches()
                    && match.group(1).length() <= Long.toString(installedCode()).length()
                    && Long.parseLong(match.group(1)) <= installedCode()) {
                file.delete();
            } else if (file.getName().startsWith("descarga-")
                    && file.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) {
                file.delete();
            }
        }
    }

    /**
     * Returns an open connection on HTTP 200, and the caller must disconnect it. Makes at most
     * five requests, the first plus four redirects, and resolves every Location against the
     * current URL before checking it with httpsUrl.
     */
    private static HttpsURLConnection connect(URL start) throws IOException {
        URL url = start;
        for (int n = 0; n <= 4; n++) {
            checkInterrupted();
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(16000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            try {
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) return conn;
                String location = conn.getHeaderField("Location");
                // Any other status is an error, including other 2xx codes and a 3xx without a
                // Location header.
                if (code < 300 || code >= 400 || location == null)
                    throw new IOException("El servidor respondió con HTTP " + code + ".");
                url = httpsUrl(new URL(url, location).toExternalForm());
            } catch (IOException | RuntimeException e) {
                conn.disconnect();
                throw e;
            }
            // Closes the redirect response before the next hop is opened.
            conn.disconnect();
        }
        throw new IOException("El enlace de actualización redirige demasiadas veces.");
    }

    /**
     * On API 28 and later, reads the signing info requested with GET_SIGNING_CERTIFICATES, and
     * returns null when it is absent.
     */
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }
    private static String digestFile(File file) throws IOException {
        MessageDigest d = sha256();
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[64 * 1024];
            for (int n; (n = in.read(b)) != -1; ) { checkInterrupted(); d.update(b, 0, n); }
        }
        return hex(d.digest());
    }
    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    /**
     * Writes two lowercase hex digits per byte, high nibble first, so a 32-byte digest gives the
     * 64-character form the feed must use.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(64);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
    /**
     * Lets a caller cancel a check or download by interrupting the worker thread; it is polled
     * between chunks and between redirect hops.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Consulta de versiones interrumpida.");
    }

    /**
     * Immutable description of one published build, as read from the feed.
     */
    static final class Release {
        final long code;
        final String name;
        final URL apk;
        final String sha256;
        final long size;
        final String notes;

        Release(long code, String name, URL apk, String sha256, long size, String notes) {
            this.code = code; this.name = name; this.apk = apk;
            this.sha256 = sha256; this.size = size; this.notes = notes;
        }
        /**
         * Produces names that FILE_NAME matches, so isApkName and the cleanup recognize them; the
         * hash in the name keeps two builds with the same code apart.
         */
        String filename() { return "argos-" + code + "-" + sha256 + ".apk"; }
    }
}
