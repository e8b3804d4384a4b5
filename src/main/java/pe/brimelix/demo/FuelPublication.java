/*
 * Keeps the fuel-price directory loaded from the newest valid source and refreshes it from a
 * remote archive. A refresh reads the published cut label and compares it with the current
 * directory's date. When the label is newer, it downloads the workbook, converts it with
 * FuelEvpc.catalog and writes the cut atomically, with the label as the file's first line.
 * CACHE_LOCK is static, so loads and refreshes are serialized across all instances. Preferences
 * record the last attempt time and the half-day slot already checked, and shouldCheck uses them to
 * throttle quiet refreshes.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class FuelPublication {
    static final String BUNDLED_DATE = "2026-11-25 17:00";
    static final String SOURCE_PAGE =
            "https://www.osinergmin.gob.pe/empresas/hidrocarburos/scop/documentos-scop";
    private static final String ARCHIVE =
            "https://www.osinergmin.gob.pe/seccion/centro_documental/hidrocarburos/SCOP/SCOP-DOCS/";
    private static final String LEGACY_DATE = "2026-10-16";
    private static final int LIMIT = 8 << 20;
    /**
     * After an attempt, quiet checks wait 45 minutes unless the current slot is already done.
     */
    private static final long WAIT_AFTER_ERROR = 45L * 60L * 1000L;
    private static final TimeZone LIMA = TimeZone.getTimeZone("America/Lima");
    private static final Pattern LABEL = Pattern.compile("(\\d{2}/\\d{2}/\\d{4})\\s*-\\s*(\\d{2}:\\d{2})");
    /**
     * Accepts "yyyy-MM-dd" or "yyyy-MM-dd HH:mm", which compare chronologically as text.
     */
    private static final Pattern KEY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(?: \\d{2}:\\d{2})?");

    private static final Object CACHE_LOCK = new Object();

    private final Context context;
    private final AtomicFile cache;
    private final SharedPreferences checks;

    FuelPublication(Context context) {
        this.context = context.getApplicationContext();
        cache = new AtomicFile(new File(this.context.getFilesDir(), "precios_grifos_publicacion.csv"));
        checks = this.context.getSharedPreferences("argos-fuel-updates", Context.MODE_PRIVATE);
    }

    FuelDirectory load() throws IOException {
        synchronized (CACHE_LOCK) { return loadLocked(); }
    }

    // Downloaded cut first, then the bundled cut, then the legacy bundled list.
    private FuelDirectory loadLocked() throws IOException {
        // A downloaded cut older than the bundled cut fails readCut and falls through to the
        // asset.
        try (InputStream input = cache.openRead()) {
            return readCut(input, BUNDLED_DATE);
        } catch (IOException ignored) {
            try (InputStream input = new GZIPInputStream(context.getAssets()
                    .open("precios_osinergmin.csv.gz"))) {
                return readCut(input, BUNDLED_DATE);
            } catch (IOException alsoIgnored) {
                return FuelDirectory.read(context.getAssets().open("precios_grifos.csv"), LEGACY_DATE);
            }
        }
    }

    private static FuelDirectory readCut(InputStream stored, String minimum) throws IOException {
        BufferedInputStream input = new BufferedInputStream(stored);
        StringBuilder header = new StringBuilder();
        int next;
        // Reads the label line byte by byte, up to 20 characters; a longer first line has no
        // newline in reach and is rejected.
        while ((next = input.read()) != '\n' && next != -1 && header.length() < 20)
            header.append((char) next);
        String updated = header.toString();
        // A date-only key sorts before the same day with a time, so it counts as older than a
        // timed minimum.
        if (next != '\n' || !KEY.matcher(updated).matches() || updated.compareTo(minimum) < 0)
            throw new IOException("Corte de precios inválido.");
        return FuelDirectory.read(input, updated);
    }

    boolean shouldCheck() {
        long now = System.currentTimeMillis();
        long lastAttempt = checks.getLong("attempt", 0);
        // Needs a slot not yet marked done and either 45 minutes since the last attempt or a clock
        // that moved behind it.
        return !slot(now).equals(checks.getString("checked", ""))
                && (now < lastAttempt || now - lastAttempt >= WAIT_AFTER_ERROR);
    }

    FuelDirectory refresh(boolean quiet) throws Exception {
        synchronized (CACHE_LOCK) {
            // With quiet set, the gate applies and null means nothing newer. Without it, the check
            // always runs and returns the current directory when nothing is newer.
            if (quiet && !shouldCheck()) return null;
            long now = System.currentTimeMillis();
            // Recorded before any network call, so a failed attempt still starts the 45-minute
            // wait.
            checks.edit().putLong("attempt", now).apply();
            FuelDirectory current = loadLocked();
            int year = Calendar.getInstance(LIMA).get(Calendar.YEAR);
            String directory = directory(year);
            String updated;
            try {
                updated = readLabel(directory);
            } catch (IOException e) {
                // In January the current year's folder may not exist yet, so the previous year's
                // folder is tried.
                if (Calendar.getInstance(LIMA).get(Calendar.MONTH) != Calendar.JANUARY) throw e;
                directory = directory(year - 1);
                updated = readLabel(directory);
            }
            if (updated.compareTo(current.date) <= 0) {
                checks.edit().putString("checked", slot(now)).apply();
                return quiet ? null : current;
            }
            byte[] workbook = MapServices.download(
                    directory + "Ultimos-Precios-Registrados-EVPC.xlsx", LIMIT);
            // The label is read again after the download; a different value means the workbook may
            // belong to another cut.
            if (!updated.equals(readLabel(directory)))
                throw new IOException("La fuente cambió de corte durante la descarga.");
            byte[] catalog = FuelEvpc.catalog(workbook, current);
            // Parsing before the write keeps an unreadable catalog out of the cache.
            FuelDirectory parsed = FuelDirectory.read(new ByteArrayInputStream(catalog), updated);
            FileOutputStream output = cache.startWrite();
            try {
                output.write((updated + '\n').getBytes(StandardCharsets.US_ASCII));
                output.write(catalog);
                cache.finishWrite(output);
            } catch (IOException e) {
                cache.failWrite(output);
                throw e;
            }
            // The slot is marked done only on success or when nothing newer exists, so failures
            // can be retried within the same slot.
            checks.edit().putString("checked", slot(now)).apply();
            return parsed;
        }
    }

    private static String directory(int year) {
        return ARCHIVE + year + "/Registro-precios/";
    }

    private static String readLabel(String directory) throws Exception {
        String marker = MapServices.text(directory + "EVPC.txt", 2048);
        Matcher matcher = LABEL.matcher(marker);
        if (!matcher.find()) throw new IOException("Osinergmin no publicó una hora de corte válida.");
        // Turns "dd/MM/yyyy - HH:mm" into the sortable "yyyy-MM-dd HH:mm" key in Lima time; strict
        // parsing rejects impossible dates.
        return format("yyyy-MM-dd HH:mm").format(format("dd/MM/yyyy HH:mm")
                .parse(matcher.group(1) + ' ' + matcher.group(2)));
    }

    // Half-day check slot in Lima time; the hour after midnight still counts as the previous day's "b".
    private static String slot(long now) {
        Calendar day = Calendar.getInstance(LIMA);
        day.setTimeInMillis(now);
        int hour = day.get(Calendar.HOUR_OF_DAY);
        if (hour < 1) day.add(Calendar.DAY_OF_MONTH, -1);
        // At 00:30 this yields the previous day with " b", 09:00 gives the same day with " a", and
        // 13:00 onward gives " b".
        return format("yyyy-MM-dd").format(day.getTime()) + (hour < 1 || hour >= 13 ? " b" : " a");
    }

    static String displayDate(String key) {
        if (key == null || key.isEmpty()) return "";
        // Keys of 16 or more characters carry a time, and any key that fails to parse is returned
        // unchanged.
        boolean hasTime = key.length() >= 16;
        try {
            return format(hasTime ? "d MMM yyyy HH:mm" : "d MMM yyyy")
                    .format(format(hasTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(key));
        } catch (Exception e) {
            return key;
        }
    }

    private static SimpleDateFormat format(String pattern) {
        // A fresh strict formatter in Lima time with Spanish (Peru) month names, so out-of-range
        // fields throw instead of rolling over.
        SimpleDateFormat format = new SimpleDateFormat(pattern, new Locale("es", "PE"));
        format.setLenient(false);
        format.setTimeZone(LIMA);
        return format;
    }
}
