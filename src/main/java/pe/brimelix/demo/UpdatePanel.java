/*
 * Runs the update dialog: it checks the configured source for a release, downloads it and hands it
 * to the system installer. AppUpdate does the check and the download on the single-thread worker.
 * Results come back only through post, which runs them on the UI thread, so busy, status, release,
 * downloaded and percent are read and written there. refresh redraws the dialog from those fields,
 * and the primary button advances by state. The source comes from the stored "source" preference
 * or the bundled asset, and the server dialog changes it. After close, posted results are dropped.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/** Panel de actualizaciones: consulta, descarga e instalación del APK en segundo plano. */
final class UpdatePanel {
    /**
     * Limits the automatic check in onResume to one every 10 × 60,000 = 600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 10L * 60_000L;
    private final Activity activity;
    private final Runnable changed;
    private final SharedPreferences settings;
    private final AppUpdate updater;
    /**
     * A single thread, together with the busy flag, keeps a check and a download from running at
     * the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private AlertDialog serverDialog;
    private TextView detail;
    private ProgressBar progress;
    /**
     * An empty string means that update checks are disabled.
     */
    private String source;
    private AppUpdate.Release release;
    /**
     * Set after a finished download and cleared when the release changes, so Instalar only refers
     * to the current release.
     */
    private File downloaded;
    private boolean busy;
    private boolean closed;
    private String status = "";
    /**
     * Starting at minus the interval means the first onResume passes the test, since
     * elapsedRealtime() − (−600,000) ≥ 600,000 for any non-negative clock.
     */
    private long lastCheck = -CHECK_INTERVAL_MS;
    /**
     * The value −1 hides the progress bar, and 0 to 100 shows it with that value.
     */
    private int percent = -1;

    UpdatePanel(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        updater = new AppUpdate(activity);
        settings = activity.getSharedPreferences("argos_updates", Activity.MODE_PRIVATE);
        // A stored value wins even when it is empty, so a user who cleared the URL is not switched
        // back to the bundled channel.
        source = settings.contains("source")
                ? settings.getString("source", "")
                : bundledSource();
    }

    String availableVersion() { return release == null ? null : release.name; }

    /** Vuelve a consultar si ya pasó el intervalo desde la última búsqueda. */
    void onResume() {
        // Skipped while the server dialog is open, because saving there starts its own check.
        if (serverDialog == null && !source.isEmpty()
                && SystemClock.elapsedRealtime() - lastCheck >= CHECK_INTERVAL_MS) check();
    }

    void show() {
        // Only one panel dialog exists at a time, and a closed panel never opens again.
        if (dialog != null || closed) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(14), dp(24), dp(8));
        detail = new TextView(activity);
        detail.setTextSize(16f);
        body.addView(detail);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setContentDescription("Progreso de descarga del APK");
        body.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // Listeners are passed as null and then replaced after show(), so clicks do not dismiss
        // the dialog automatically; getButton returns null until the dialog is shown.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Actualizaciones")
                .setView(scroll)
                .setPositiveButton("Buscar", null)
                .setNeutralButton("Servidor", null)
                .setNegativeButton("Cerrar", null)
                .create();
        // Clearing the field lets show() build the dialog again and makes refresh() a no-op while
        // it is gone.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (source.isEmpty()) configure();
            else if (release == null) check();
            else if (downloaded != null && downloaded.isFile()) install();
            else download();
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> configure());
        refresh();
    }

    private void configure() {
        // Dismissing sets dialog to null through its listener, so the later show() from Guardar or
        // Cancelar rebuilds it.
        dialog.dismiss();
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://tu-dominio/argos/latest.json");
        input.setText(source);
        LinearLayout form = new LinearLayout(activity);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        form.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        serverDialog = new AlertDialog.Builder(activity)
                .setTitle("Servidor de actualizaciones")
                .setMessage("Pega la URL de latest.json. Deja el campo vacío para desactivar la consulta.")
                .setView(form)
                .setPositiveButton("Guardar", null)
                .setNegativeButton("Cancelar", (ignored, which) -> show())
                .create();
        // The local copy keeps the dialog reachable in the click handler after the dismiss
        // listener has cleared serverDialog.
        AlertDialog current = serverDialog;
        current.setOnDismissListener(d -> serverDialog = null);
        current.show();
        current.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = input.getText().toString().trim();
            try {
                // A non-empty entry is normalised by AppUpdate.httpsUrl; if it throws, its message
                // appears on the field and the dialog stays open.
                if (!value.isEmpty()) value = AppUpdate.httpsUrl(value).toExternalForm();
            } catch (IOException exception) {
                input.setError(exception.getMessage());
                return;
            }
            source = value;
            settings.edit().putString("source", value).apply();
            // Forgets everything tied to the old server and rewinds lastCheck so that the new
            // source is queried at once.
            release = null;
            downloaded = null;
            status = "";
            lastCheck = -CHECK_INTERVAL_MS;
            changed.run();
            current.dismiss();
            show();
            if (!source.isEmpty()) check();
        });
    }

    private void check() {
        // The URL is captured so that a later edit of source cannot change the request already in
        // flight.
        if (busy || closed || source.isEmpty()) return;
        String value = source;
        lastCheck = SystemClock.elapsedRealtime();
        busy = true;
        status = "Buscando actualizaciones…";
        refresh();
        worker.execute(() -> {
            try {
                AppUpdate.Release found = updater.check(value);
                post(() -> {
                    busy = false;
                    // The download is kept only when the new result has the same filename as the
                    // previous release; for example, a recheck that finds the same release keeps
                    // Instalar.
                    if (found == null || release == null
                            || !found.filename().equals(release.filename())) downloaded = null;
                    release = found;
                    // A null result means no newer version was found.
                    status = found == null ? "Tienes la versión más reciente." : "";
                    changed.run();
                    refresh();
                });
            } catch (IOException | RuntimeException exception) {
                // failed also clears busy, so Buscar becomes usable again.
                post(() -> failed(exception, "No pude consultar las actualizaciones."));
            }
        });
    }

    private void download() {
        if (busy || release == null) return;
        AppUpdate.Release value = release;
        busy = true;
        percent = 0;
        status = "Descargando el APK…";
        refresh();
        worker.execute(() -> {
            try {
                // Progress reported from the worker is posted to the UI thread; at 100 the status
                // says the APK is being checked.
                File file = updater.download(value, loaded -> post(() -> {
                    percent = loaded;
                    status = loaded >= 100 ? "Comprobando el APK…"
                            : "Descargando el APK… " + loaded + " %";
                    refresh();
                }));
                post(() -> {
                    downloaded = file;
                    percent = -1;
                    busy = false;
                    status = "Descarga verificada. Toca Instalar para continuar.";
                    refresh();
                });
            } catch (IOException | RuntimeException exception) {
                post(() -> failed(exception, "Se interrumpió la descarga. Puedes volver a intentarlo."));
            }
        });
    }

    private void install() {
        if (downloaded == null || !downloaded.isFile()) return;
        try {
            // From Android 8.0 the app needs the per-app unknown-sources permission, so it opens
            // that setting and stops; the user must tap Instalar again on return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                status = "Activa «Permitir desde esta fuente» para Argos. Al volver, toca Instalar.";
                refresh();
                Intent permission = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(permission);
                return;
            }
            // The provider URI, the ClipData and FLAG_GRANT_READ_URI_PERMISSION give the installer
            // temporary read access to the APK.
            Uri uri = UpdateApkProvider.uriFor(activity, downloaded);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, UpdateApkProvider.MIME);
            install.setClipData(ClipData.newRawUri("Actualización de Argos", uri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (ActivityNotFoundException | SecurityException exception) {
            status = "El instalador de Android no está disponible para Argos en este equipo.";
            refresh();
        }
    }

    private void refresh() {
        // With no dialog shown, state still changes and the next show() displays it.
        if (dialog == null) return;
        String message = "Argos " + updater.installedName() + " instalado.";
        if (source.isEmpty()) message += "\n\nConfigura la URL HTTPS de latest.json para buscar versiones.";
        if (release != null) {
            message += "\n\nArgos " + release.name + " disponible · "
                    + String.format(new Locale("es", "PE"), "%.0f MB", release.size / 1_000_000.0);
            if (!release.notes.isEmpty()) message += "\n" + release.notes;
        }
        if (!status.isEmpty()) message += "\n\n" + status;
        detail.setText(message);
        progress.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
        if (percent >= 0) progress.setProgress(percent);
        Button main = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        main.setEnabled(!busy);
        if (source.isEmpty()) main.setText("Configurar");
        else if (release == null) main.setText("Buscar");
        else main.setText(downloaded != null && downloaded.isFile() ? "Instalar" : "Descargar");
        Button server = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Servidor is hidden when nothing is configured, because the primary button already reads
        // Configurar.
        server.setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
        server.setEnabled(!busy);
    }

    private void failed(Exception exception, String fallback) {
        busy = false;
        percent = -1;
        // Connection, timeout and TLS failures share one message; other errors show their own
        // message, or the fallback when the message is null.
        if (exception instanceof UnknownHostException
                || exception instanceof SocketTimeoutException || exception instanceof SSLException) {
            status = "No pude conectar con el servidor HTTPS.";
        } else status = exception.getMessage() != null ? exception.getMessage() : fallback;
        refresh();
    }

    private String bundledSource() {
        try (InputStream input = activity.getAssets().open("update-channel.txt");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[256];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The asset is read in 256-byte chunks and capped at 4,096 bytes, and a larger
                // file disables updates.
                if (output.size() + read > 4096) return "";
                output.write(chunk, 0, read);
            }
            // A missing asset or a URL that httpsUrl rejects ends in the catch and yields an empty
            // source.
            return AppUpdate.httpsUrl(new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .toExternalForm();
        } catch (IOException ignored) {
            return "";
        }
    }

    private void post(Runnable action) {
        activity.runOnUiThread(() -> {
            // Results that arrive after close or after the activity is finishing or destroyed are
            // ignored, so dead views are never touched.
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 24 dp at density 2.75 gives 66.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void close() {
        closed = true;
        // shutdownNow interrupts the running task, and closed makes post drop anything it still
        // sends.
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
        if (serverDialog != null) serverDialog.dismiss();
    }
}
