/*
 * Installs a chosen model variant into the app's no-backup storage, either by a resumable HTTPS
 * download or by copying a document the user picked. It checks the exact length and the SHA-256
 * before renaming the file into place. begin runs on the calling thread, marks the job busy and
 * hands the work to one shared single-thread executor. fetch or copy then streams the bytes and
 * verify hashes them, while progress and the final message are posted to the main looper, where
 * status changes and the changed callback runs. pause and close only set volatile flags that the
 * worker polls. The active variant is stored in shared preferences and can only be switched to a
 * file of full size.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class QwenModel implements AutoCloseable {
    /**
     * Each constant fixes the expected byte size and lowercase hex SHA-256 of its file, a download
     * URL pinned to a revision, suggested total and available memory in bytes, and the seconds
     * allowed for commands and for answers.
     */
    enum Variant {
        SMALL("0.6B", "397 MB", "Comandos breves · 2 GB de RAM sugeridos", 396_705_472L,
                "ac2d97712095a558e31573f62f466a3f9d93990898b0ec79d7c974c1780d524a",
                "unsloth", "f2d6f9c", 1_650_000_000L, 680_000_000L, 17, 24),
        MEDIUM("1.7B", "1.11 GB", "Comprensión más amplia · 4 GB de RAM sugeridos", 1_107_409_472L,
                "b139949c5bd74937ad8ed8c8cf3d9ffb1e99c866c823204dc42c0d91fa181897",
                "unsloth", "bd59ef4c1c7af8b7ade0d473f3ab0d48b9f1d338", 3_350_000_000L,
                1_550_000_000L, 24, 48),
        LARGE("4B", "2.50 GB", "Preguntas más complejas · 6 GB de RAM sugeridos", 2_497_280_256L,
                "7485fe6f11af29433bc51cab58009521f205840f5b4ae3a32fa7f92e8534fdf5",
                "Qwen", "a9a60d009fa7ff9606305047c2bf77ac25dbec49", 5_400_000_000L,
                3_200_000_000L, 36, 75);

        final String id;
        final String label;
        final String sizeLabel;
        final String description;
        final String filename;
        final long size;
        final String sha;
        final String source;
        final long suggestedTotalBytes;
        final long suggestedAvailableBytes;
        final int commandSeconds;
        final int answerSeconds;

        Variant(String id, String sizeLabel, String description, long size, String sha,
                String owner, String revision, long suggestedTotalBytes,
                long suggestedAvailableBytes, int commandSeconds, int answerSeconds) {
            this.id = id;
            this.label = "Qwen3 " + id;
            this.sizeLabel = sizeLabel;
            this.description = description;
            // For example, id "0.6B" yields "Qwen3-0.6B-Q4_K_M.gguf", which names the installed
            // file and is the base of the .part and .import staging names.
            this.filename = "Qwen3-" + id + "-Q4_K_M.gguf";
            this.size = size;
            this.sha = sha;
            // The revision goes into the resolve path, so each variant always requests the same
            // fixed revision of its file.
            this.source = "https://huggingface.co/" + owner + "/Qwen3-" + id
                    + "-GGUF/resolve/" + revision + "/" + filename + "?download=true";
            this.suggestedTotalBytes = suggestedTotalBytes;
            this.suggestedAvailableBytes = suggestedAvailableBytes;
            this.commandSeconds = commandSeconds;
            this.answerSeconds = answerSeconds;
        }

        /**
         * An unknown id, such as a stale stored preference, falls back to SMALL instead of
         * failing.
         */
        static Variant fromId(String id) {
            for (Variant variant : values()) if (variant.id.equals(id)) return variant;
            return SMALL;
        }
    }

    private static final String ACTIVE = "qwen_active";
    /**
     * 16 MiB (16,777,216 bytes) is kept free on top of the bytes a model still needs.
     */
    private static final long STORAGE_RESERVE = 16L * 1024 * 1024;
    /**
     * One static worker is shared by every instance, so installs run one after another and never
     * in parallel.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Runnable changed;
    private final File folder;
    private final SharedPreferences settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The variant of the job most recently started; status(variant) reports text only for this
     * variant.
     */
    private Variant installation;
    /**
     * Set in begin and cleared only in the posted completion, so further begin calls are ignored
     * until the worker's result reaches the main looper.
     */
    private boolean busy;
    /**
     * Written by pause or close and polled by the worker between chunks, redirects and steps,
     * hence volatile.
     */
    private volatile boolean canceled;
    private volatile boolean closed;
    private String status = "";

    QwenModel(Context context, Runnable changed) {
        this.context = context.getApplicationContext();
        this.changed = changed;
        folder = this.context.getNoBackupFilesDir();
        settings = this.context.getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE);
    }

    Variant active() { return Variant.fromId(settings.getString(ACTIVE, Variant.SMALL.id)); }
    File file(Variant variant) { return new File(folder, variant.filename); }
    long freeSpace() { return folder.getUsableSpace(); }

    boolean ready() { return ready(active()); }
    /**
     * Ready means only that the file has the exact expected length; the hash is checked during
     * installation, not here.
     */
    boolean ready(Variant variant) { File file = file(variant); return file.isFile() && file.length() == variant.size; }
    boolean busy() { return busy; }
    String status(Variant variant) { return installation == variant ? status : ""; }

    /**
     * Returns false and leaves the preference unchanged when the variant's file is absent or has
     * the wrong size.
     */
    boolean activate(Variant variant) {
        if (!ready(variant)) return false;
        settings.edit().putString(ACTIVE, variant.id).apply();
        return true;
    }

    void download(Variant variant) { begin(variant, null); }
    void importFile(Variant variant, Uri uri) { begin(variant, uri); }

    private void begin(Variant variant, Uri uri) {
        // A closed model, a running job or an already ready variant makes this a silent no-op.
        if (closed || busy || ready(variant)) return;
        installation = variant;
        busy = true;
        canceled = false;
        status = uri == null ? "Conectando con Hugging Face…" : "Leyendo el archivo seleccionado…";
        // Runs synchronously, so listeners see busy and the first status before the worker starts.
        changed.run();
        FILES.execute(() -> {
            File target = file(variant);
            File partial = new File(folder, variant.filename + ".part");
            // A download stages into .part, which survives failures so fetch can resume. An import
            // uses a separate .import file that is deleted on any failure.
            File staged = uri == null ? partial : new File(folder, variant.filename + ".import");
            String message;
            try {
                if (canceled) throw new IOException("Instalación pausada.");
                if (uri == null) {
                    fetch(variant, partial);
                } else {
                    // Needed bytes are the size minus the current staged length, capped at the
                    // size, plus the reserve. With no staged file, SMALL needs 396,705,472 +
                    // 16,777,216 bytes free.
                    requireSpace(variant.size - Math.min(staged.length(), variant.size));
                    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("No pude abrir el archivo seleccionado.");
                        // An offset of 0 makes copy truncate the staged file instead of appending
                        // to it.
                        copy(variant, input, staged, 0L, "Importando");
                    }
                }
                // On a hash mismatch verify deletes the staged file, so the next download starts
                // from zero.
                verify(variant, staged);
                if (canceled) throw new IOException("Instalación pausada.");
                if (!staged.renameTo(target)) throw new IOException("No pude guardar el modelo en la memoria interna.");
                // After a successful import, any leftover partial download of the same variant is
                // removed.
                if (uri != null && partial.exists()) //noinspection ResultOfMethodCallIgnored
                    partial.delete();
                message = variant.label + " instalado y verificado.";
            } catch (Exception failure) {
                if (uri != null && staged.exists())
                    //noinspection ResultOfMethodCallIgnored
                    staged.delete();
                // A cancel message depends on the source. The .part file is kept, so a paused
                // download can resume.
                message = canceled
                        ? (uri == null ? "Descarga pausada. Puedes reanudarla." : "Importación cancelada.")
                        : failure.getMessage();
                // A null or over-long exception message, such as raw network error text, is
                // replaced with a generic retry message.
                if (message == null || message.length() > 170) message = "La instalación no pudo terminar. Intenta de nuevo.";
            }
            String result = message;
            // busy and status are written on the main looper, and changed is skipped once the
            // model is closed.
            main.post(() -> {
                busy = false;
                status = result;
                if (!closed) changed.run();
            });
        });
    }

    /**
     * Resumes from the current length of the .part file. A file already at full size returns
     * without any network access and is left for verify to judge.
     */
    private void fetch(Variant variant, File target) throws IOException {
        long offset = target.isFile() ? target.length() : 0L;
        if (offset == variant.size) return;
        // A file longer than expected restarts from zero, and copy with offset 0 then truncates
        // it.
        if (offset > variant.size) offset = 0L;
        requireSpace(variant.size - Math.min(target.length(), variant.size));
        URL url = new URL(variant.source);
        // Redirects are followed by hand for up to six requests, so every hop is checked for https
        // and the Range header is sent again; the sixth redirect ends in the exception below.
        for (int redirects = 0; redirects < 6; redirects++) {
            if (canceled) throw new IOException("Instalación pausada.");
            if (!"https".equals(url.getProtocol())) throw new IOException("El servidor requiere una conexión HTTPS.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Identity encoding keeps byte counts and ranges aligned with the raw file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("La descarga del modelo no está disponible.");
                    // A relative Location is resolved against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                // A 200 reply means the whole file is coming, so offset resets and copy overwrites
                // from the start.
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0L;
                } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    // For offset 1000 on SMALL the header must start with "bytes 1000-" and end
                    // with "/396705472"; any other segment is rejected instead of being appended.
                    if (range == null || !range.startsWith("bytes " + offset + "-")
                            || !range.endsWith("/" + variant.size))
                        throw new IOException("El servidor no devolvió el segmento esperado.");
                } else {
                    throw new IOException("No pude descargar el modelo. Puedes importarlo desde un archivo.");
                }
                // Space is checked again once the reply shows whether the transfer resumes or
                // restarts.
                requireSpace(variant.size - (offset > 0L ? offset : Math.min(target.length(), variant.size)));
                try (InputStream input = connection.getInputStream()) {
                    copy(variant, input, target, offset, "Descargando");
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("El servidor de descarga no respondió correctamente.");
    }

    private void requireSpace(long bytes) throws IOException {
        if (freeSpace() < bytes + STORAGE_RESERVE)
            throw new IOException("Falta espacio en la memoria interna para instalar Qwen.");
    }

    /**
     * Appends when offset is positive and truncates otherwise. written starts at offset, so
     * percentages include bytes already on disk.
     */
    private void copy(Variant variant, InputStream input, File output, long offset, String operation) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        long written = offset;
        int lastPercent = -1;
        try (FileOutputStream sink = new FileOutputStream(output, offset > 0L)) {
            while (!canceled) {
                int read = input.read(buffer);
                if (read == -1) break;
                written += read;
                // Fails before writing any byte beyond the expected size.
                if (written > variant.size)
                    throw new IOException("El archivo excede el tamaño de " + variant.label + ".");
                sink.write(buffer, 0, read);
                // For example, 198,352,736 of 396,705,472 bytes gives 50. A report is posted only
                // when this integer changes, so there are at most 101 reports per copy.
                int percent = (int) (written * 100L / variant.size);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    report(operation + " · " + percent + " %");
                }
            }
            // Forces the bytes to storage before the size check, hashing and rename.
            sink.getFD().sync();
        }
        if (canceled) throw new IOException("Instalación pausada.");
        // A stream that ended early keeps the .part file, so the download message invites
        // resuming.
        if (written != variant.size)
            throw new IOException("Descargando".equals(operation)
                    ? "La descarga quedó incompleta. Puedes reanudarla."
                    : "El tamaño del archivo difiere del modelo " + variant.label + ".");
    }

    /**
     * Hashes the whole file in chunks and checks for cancellation before each read.
     */
    private void verify(Variant variant, File file) throws Exception {
        report("Verificando " + variant.label + "…");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[128 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while (!canceled && (read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (canceled) throw new IOException("Instalación pausada.");
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Each byte becomes two lowercase hex digits, high nibble first, matching the form of
            // the stored sha.
            result.append(Character.forDigit((value & 0xFF) >>> 4, 16));
            result.append(Character.forDigit(value & 0x0F, 16));
        }
        if (!variant.sha.contentEquals(result)) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw new IOException("La huella SHA-256 difiere del archivo de " + variant.label + ".");
        }
    }

    /**
     * Reports arriving after close, cancellation or completion are dropped, so late progress never
     * replaces the final message.
     */
    private void report(String message) {
        main.post(() -> {
            if (closed || !busy || canceled) return;
            status = message;
            changed.run();
        });
    }

    /**
     * Only sets the flag; the worker stops at its next poll and posts the paused or cancelled
     * message.
     */
    void pause() { canceled = true; }

    /**
     * Also stops changed from running for any completion posted later.
     */
    @Override public void close() { closed = true; pause(); }
}
