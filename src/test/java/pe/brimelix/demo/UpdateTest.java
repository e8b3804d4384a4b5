/*
 * Drives the app's self-update flow and its local-model screens through MainActivity's dialogs
 * against the local server stubs. An update goes from the feed announcement to a download the feed
 * holds back, then to checks on size, SHA-256, version and signer, and finally to the system
 * installer through the update content provider. Each test starts the local server and resets the
 * feed and the model hub before it runs, and resets them again afterwards, so announcements, holds
 * and recorded ranges never carry into the next test. download and signInstalledApp supply the
 * signing data Robolectric cannot read, and they must run before the app inspects the archive.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import stubs.server.LocalServer;
import stubs.server.ModelHub;
import stubs.server.UpdateFeed;

/**
 * J18 self-update against the local update feed (UpdateFeed) and J24 local AI against the local
 * model hub (ModelHub). Robolectric reads an archive's package and version but not its signers
 * (StrictJarFile's natives are stubs, so getPackageArchiveInfo with GET_SIGNING_CERTIFICATES gives
 * null), and its installed package has none: the test does Android's part, giving the installed
 * app the build's release key and registering the downloaded archive's info with the signer the
 * JDK reads from the served APK's JAR signature.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * FEED is the HTTPS URL typed into the server field. APK is the archive's path as it appears
     * in LocalServer.requests(), with no scheme, and download matches it to know the app has asked
     * for the file.
     */
    private static final String FEED = "https://updates.argos.test/argos/latest.json";
    private static final String APK = "updates.argos.test/argos/argos.apk";

    @Before public void start() throws Exception {
        LocalServer.start();
        UpdateFeed.reset();
        ModelHub.reset();
    }

    @After public void reset() {
        UpdateFeed.reset();
        ModelHub.reset();
    }

    /**
     * The header's Actualizar entry appears only after a newer release is found, so it is checked
     * absent both at start and after the feed offers the installed 1.3.
     */
    @Test public void newerReleaseIsFoundDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        signInstalledApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = activity.getWindow().getDecorView();
        assertNull(Ui.find(header, "Actualizar"));

        // The feed first offers the installed version: nothing to update.
        UpdateFeed.announceVersion(13, "1.3");
        Ui.settings(activity, "Actualizaciones");
        // Saving the server starts a check right away, and waitForPanel polls the dialog text for
        // up to 10 s.
        saveServer(FEED);
        waitForPanel("Tienes la versión más reciente.");
        assertNull(Ui.find(header, "Actualizar"));

        // The server publishes 1.4: Buscar finds it and the header offers it.
        UpdateFeed.reset();
        Ui.tap(Ui.dialogView(), "Buscar");
        waitForPanel("Argos 1.4 disponible");
        assertTrue(panel().contains("Mejoras en la ruta sin conexión"));
        assertEquals("Argos 1.4 disponible", ShadowToast.getTextOfLatestToast());
        Ui.tap(Ui.dialogView(), "Cerrar");
        Ui.tap(header, "Actualizar");

        // The APK is held until its temporary file exists and its archive info is registered, so
        // the app's signer check sees the served file's certificate.
        download(activity);
        waitForPanel("Descarga verificada. Toca Instalar");
        byte[] served = Files.readAllBytes(UpdateFeed.apk());
        // The kept file's name joins version code 14 and the 64-character lowercase hex digest of
        // the served bytes; comparing bytes shows the cache holds exactly what was served.
        File apk = new File(AppUpdate.cache(activity), "argos-14-" + sha256(served) + ".apk");
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

        // Android first asks the user to allow installs from Argos; then Instalar hands over the APK.
        Ui.tap(Ui.dialogView(), "Instalar");
        Intent allow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:pe.brimelix.demo", allow.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Ui.tap(Ui.dialogView(), "Instalar");
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets a content URI under the pe.brimelix.demo.updates authority, with a
        // read grant in both the flags and the ClipData, so it can open a file that is private to
        // the app.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://pe.brimelix.demo.updates/" + apk.getName(), uri.toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, install.getClipData().getItemAt(0).getUri());

        // The installer reads the APK through the provider, and only reads.
        Robolectric.setupContentProvider(UpdateApkProvider.class, "pe.brimelix.demo.updates");
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Argos.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(uri, "r");
             InputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(served, in.readAllBytes());
        }
        // Opening the file in "rw" mode must throw FileNotFoundException; reaching fail means the
        // provider allowed writing.
        try {
            activity.getContentResolver().openFileDescriptor(uri, "rw");
            fail("The provider opened the APK for writing");
        } catch (FileNotFoundException expected) {
            // read-only
        }
    }

    /**
     * The feed announces the digest of a one-byte array, so the downloaded APK never matches it.
     * The download is tapped directly, with no archive info registered, and it still ends at the
     * size or SHA-256 message with nothing left in the cache.
     */
    @Test public void apkWithAnotherHashOrVersionIsRefused() throws Exception {
        signInstalledApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateFeed.announceHash(sha256(new byte[] {1}));
        Ui.settings(activity, "Actualizaciones");
        saveServer(FEED);
        waitForPanel("Argos 1.4 disponible");
        Ui.tap(Ui.dialogView(), "Descargar");
        waitForPanel("Falló la comprobación del tamaño o SHA-256 del APK.");
        assertEquals(0, AppUpdate.cache(activity).list().length);

        // Right hash, but the feed announces 1.5 for the 1.4 APK.
        UpdateFeed.reset();
        // The feed announces 1.5 while it keeps serving the 1.4 APK. Servidor reopens the URL
        // field, so saveServer skips Configurar.
        UpdateFeed.announceVersion(15, "1.5");
        Ui.tap(Ui.dialogView(), "Servidor");
        saveServer(FEED);
        waitForPanel("Argos 1.5 disponible");
        download(activity);
        waitForPanel("El APK no corresponde a la versión de Argos que se anunció.");
        // A refused download leaves the cache empty and keeps Descargar available for another try.
        assertEquals(0, AppUpdate.cache(activity).list().length);
        assertTrue(Ui.find(Ui.dialogView(), "Descargar") != null);
    }

    @Test public void plainHttpServerIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalServer.clearRequests();
        Ui.settings(activity, "Actualizaciones");
        Ui.tap(Ui.dialogView(), "Configurar");
        EditText field = field();
        field.setText("http://updates.argos.test/argos/latest.json");
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Usa la URL HTTPS de latest.json.", String.valueOf(field.getError()));
        assertTrue(Ui.dialog().isShowing());
        assertFalse(activity.getSharedPreferences("argos_updates", 0).contains("source"));
        assertTrue(LocalServer.requests().toString(), LocalServer.requests().isEmpty());
    }

    @Test public void localAiOffersOnlyTheUnavailableDialogWithoutTheNativeEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric loads no native engine, so available() is false and the dialog offers only
        // the 64-bit message, with no import or download button.
        assertFalse(QwenRuntime.available());
        Ui.settings(activity, "IA local");
        View dialog = Ui.dialogView();
        assertTrue(Ui.text(dialog), Ui.text(dialog).contains("El motor de Qwen requiere Android de 64 bits"));
        assertNull(Ui.find(dialog, "Importar GGUF"));
        assertNull(Ui.find(dialog, "Descargar"));
    }

    /** No app path reaches QwenModel.download without the engine; QwenModel as MainActivity makes it. */
    @Test public void modelDownloadPausesResumesWithRangeAndRefusesTheHubsFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The model is built directly with a no-op callback. stopAfter makes the hub send 100000
        // bytes and then stall, so the .part file holds exactly that many while the status still
        // reads 0 %.
        QwenModel model = new QwenModel(activity, () -> { });
        QwenModel.Variant small = QwenModel.Variant.SMALL;
        File part = new File(activity.getNoBackupFilesDir(), small.filename + ".part");
        ModelHub.stopAfter(100_000);
        model.download(small);
        assertTrue(Ui.waitFor(() -> part.length() == 100_000
                && model.status(small).equals("Descargando · 0 %"), 10000));
        model.pause();
        // release lets the stalled transfer end after pause, so busy() turns false and the partial
        // file keeps its 100000 bytes.
        ModelHub.release();
        assertTrue(Ui.waitFor(() -> !model.busy(), 10000));
        assertEquals("Descarga pausada. Puedes reanudarla.", model.status(small));
        assertEquals(100_000, part.length());

        // Resuming asks for the rest; the hub's total is not the size QwenModel pins.
        model.download(small);
        assertTrue(Ui.waitFor(() -> !model.busy(), 10000));
        assertEquals(Arrays.asList("", "bytes=100000-"), ModelHub.ranges());
        assertEquals("El servidor no devolvió el segmento esperado.", model.status(small));
        assertFalse(model.ready(small));
    }

    @Test public void importedGgufOfAnotherSizeIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QwenModel model = new QwenModel(activity, () -> { });
        QwenModel.Variant small = QwenModel.Variant.SMALL;
        File picked = new File(activity.getCacheDir(), small.filename);
        // The hub's own file for SMALL is written to the cache and imported through a file URI.
        // Its size differs from what QwenModel pins, so the import is refused, its .import copy is
        // removed and the model stays not ready.
        Files.write(picked.toPath(), ModelHub.file("/unsloth/Qwen3-0.6B-GGUF/resolve/f2d6f9c/" + small.filename));
        model.importFile(small, Uri.fromFile(picked));
        assertTrue(Ui.waitFor(() -> !model.busy(), 10000));
        assertEquals("El tamaño del archivo difiere del modelo Qwen3 0.6B.", model.status(small));
        assertFalse(new File(activity.getNoBackupFilesDir(), small.filename + ".import").exists());
        assertFalse(model.ready(small));
    }

    private static void waitForPanel(String words) {
        // On timeout the failure message carries the whole dialog text, to show what was on screen
        // instead.
        if (!Ui.waitFor(() -> panel().contains(words), 10000)) fail("No \"" + words + "\" in:\n" + panel());
    }

    private static String panel() {
        // With no dialog showing this returns an empty string, so contains checks simply keep
        // waiting.
        return Ui.dialog() == null ? "" : Ui.text(Ui.dialogView());
    }

    private static EditText field() {
        // Returns the first EditText in the dialog's view tree and throws AssertionError if there
        // is none.
        for (View view : Ui.views(Ui.dialogView())) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("No text field");
    }

    /** Ajustes › Actualizaciones › Configurar/Servidor: types the feed URL and taps Guardar. */
    private static void saveServer(String url) {
        // Configurar exists only before a server is saved; once Servidor has opened the field it
        // is absent and the tap is skipped. Ui.idle lets the check started by Guardar run.
        if (Ui.find(Ui.dialogView(), "Configurar") != null) Ui.tap(Ui.dialogView(), "Configurar");
        field().setText(url);
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /**
     * Taps Descargar while the feed holds the APK, registers the temporary file's archive info
     * (package and version as Robolectric parses the served file, signer from its JAR signature),
     * then lets the APK through.
     */
    private static void download(MainActivity activity) throws Exception {
        // holdApk stops the server from sending the APK body, and clearing requests means the APK
        // request seen below belongs to this download. temp is a one-element array so the lambda
        // can hand back the single descarga- file it finds.
        UpdateFeed.holdApk();
        LocalServer.clearRequests();
        Ui.tap(Ui.dialogView(), "Descargar");
        File[] temp = new File[1];
        assertTrue(Ui.waitFor(() -> {
            File[] files = AppUpdate.cache(activity).listFiles((dir, name) -> name.startsWith("descarga-"));
            if (files != null && files.length == 1) temp[0] = files[0];
            return temp[0] != null && LocalServer.requests().contains(APK);
        }, 10000));
        PackageManager manager = activity.getPackageManager();
        // Flags 0 are enough for package and version. For signers, JarFile opened with
        // verification returns code signers for an entry only after its bytes have been read in
        // full, hence readAllBytes before getCodeSigners; the first signer's leaf certificate
        // becomes the SigningInfo.
        PackageInfo archive = manager.getPackageArchiveInfo(UpdateFeed.apk().toAbsolutePath().toString(), 0);
        assertNotNull(archive);
        try (JarFile jar = new JarFile(UpdateFeed.apk().toFile(), true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) { in.readAllBytes(); }
            archive.signingInfo = signer(manifest.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
        }
        // The info is registered under the temporary file's path, and only then is the APK body
        // released.
        shadowOf(manager).setPackageArchiveInfo(temp[0].getAbsolutePath(), archive);
        UpdateFeed.releaseApk();
    }

    /** The installed Argos carries the build's release key, as a signed install does. */
    private static void signInstalledApp() throws Exception {
        // The release keystore is read from the build output, and its argos certificate becomes
        // the installed package's signer, so an APK signed with the same key matches it.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/updates/release.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        PackageManager manager = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(manager).getInternalMutablePackageInfo("pe.brimelix.demo").signingInfo =
                signer(keys.getCertificate("argos"));
    }

    private static SigningInfo signer(Certificate certificate) throws Exception {
        // SigningInfo's signatures are set through its shadow, as one Signature built from the
        // certificate's DER encoding.
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
        return info;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Each digest byte becomes two lowercase hex digits through %02x; for example 0x0a gives
        // "0a", and the whole digest gives 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
