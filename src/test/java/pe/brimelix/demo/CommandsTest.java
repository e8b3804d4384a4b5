/*
 * Types commands into a launched MainActivity and checks the screen text, dialogs, saved settings
 * and intents that each one produces. say() sends a phrase and returns the screen, and waitShows()
 * polls for answers that arrive from the in-process server. started() pops the next activity
 * launch, so each call uses up one intent. Speech goes to Robolectric's TextToSpeech, driven by
 * spokenAndFinished(), and media keys are read back from the shadow AudioManager.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.server.LocalServer;

/** Typed commands (Ajustes › Escribir comando) reaching their handlers: J21, J23, J25 and J28. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private MainActivity activity;

    @Before public void start() throws Exception {
        // Commands answered by the server need it running before launch.
        LocalServer.start();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String say(String phrase) {
        Ui.command(activity, phrase);
        // Returns the screen right after the command; answers that arrive later need waitShows().
        return Ui.screen(activity);
    }

    private SharedPreferences settings() {
        return activity.getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE);
    }

    private Intent started() {
        // Each call takes the next launch off the queue, so calls must follow the commands in
        // order.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void waitShows(String part) {
        // Polls for up to 8000 ms, then asserts anyway so a timeout fails with the screen in the
        // message.
        Ui.waitFor(() -> Ui.screen(activity).contains(part), 8000);
        assertShows(Ui.screen(activity), part);
    }

    private static void assertShows(String screen, String... parts) {
        // The message carries the whole screen, so a failure shows what was there instead.
        for (String part : parts) assertTrue(part + " missing from:\n" + screen, screen.contains(part));
    }

    // J21: one test per family of commands.

    @Test public void pageCommandsOpenTheirPages() {
        launch();
        assertShows(say("abre las cámaras"), "Vista de retroceso.", "Sensores traseros");
        assertShows(say("Argos, cámara derecha"), "Cámara derecha.");
        assertShows(say("muestra el JAC en 360"), "Vista 360.");
        assertShows(say("mapa demo"), "Mapa y grifos", "Estaciones de prueba");
        assertShows(say("abre el mapa"), "Mapa de grifos y rutas");
        assertShows(say("volver al inicio"), "Autonomía estimada", "Datos del vehículo");
    }

    @Test public void fuelCommandsAnswerOrOpenTheFuelMap() {
        launch();
        assertShows(say("cuánta gasolina me queda"),
                "Gasolina de demostración. 16 litros. 192 km de autonomía estimada.");
        // Answering the question also saves the active fuel.
        assertEquals("GASOLINE", settings().getString("active_fuel", ""));
        assertShows(say("autonomía con gas natural"), "Este tablero consulta gasolina y GLP.");
        assertShows(say("grifos de GLP más baratos demo"), "Estación Parque Norte · 3.5 km · S/ 5.79 por gal (demo).");
        say("abre facilito");
        // This command opens a dialog instead of changing the page.
        assertShows(Ui.text(Ui.dialogView()), "Grifos por combustible");
    }

    @Test public void vehicleTravelAndRouteCommandsWithoutATrip() {
        launch();
        assertShows(say("datos del motor"), "Falta una lectura del vehículo.");
        assertShows(say("cuánto falta"), "Elige un destino en Mapa y toca Iniciar guía.");
        assertShows(say("llévame a la plaza"), "Dime la dirección completa y la ciudad para iniciar la ruta.");
        say("llévame a la Catedral de Piura");
        // A full destination opens the map with the place named on it.
        assertShows(Ui.screen(activity), "Mapa de grifos y rutas", "la Catedral de Piura");
    }

    @Test public void searchCommandsFindPlacesOrHandOffToOtherApps() {
        launch();
        say("busca Piura");
        // Place searches go to the server, so each one waits for one of its two outcomes.
        placeSearchFinished("Piura");
        say("dónde queda la Catedral de Piura");
        placeSearchFinished("la Catedral de Piura");

        say("busca en internet el clima en Piura");
        // The web query is percent-encoded, with %20 for each space.
        assertEquals("https://www.google.com/search?q=el%20clima%20en%20Piura", started().getDataString());
        say("pregúntale a ChatGPT cómo cambiar una llanta");
        assertEquals("https://chatgpt.com/", started().getDataString());
        // Besides opening the site, the command copies the question to the clipboard.
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("cómo cambiar una llanta", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The search page ran a place search for the query: its places, or the offer to look it up as a topic. */
    private void placeSearchFinished(String query) {
        // Either outcome counts: a list of places, or the topic offer.
        Ui.waitFor(() -> Ui.screen(activity).contains("Lugares para «" + query + "»")
                || Ui.screen(activity).contains("Consultar como tema"), 8000);
        String screen = Ui.screen(activity);
        assertShows(screen, "¿Qué buscas?", query);
        assertTrue(screen, screen.contains("Lugares para «" + query + "»") || screen.contains("Consultar como tema"));
    }

    @Test public void buscaLaCancionEnSpotifyRunsTheMusicSearch() {
        launch();
        String screen = say("busca la canción Bolero de Ravel en spotify");
        Intent search = started();
        assertNotNull("No music search was sent:\n" + screen, search);
        // A play-from-search intent aimed at a single music package, with the query lowercased.
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.getAction());
        assertEquals("com.spotify.music", search.getPackage());
        assertEquals("bolero de ravel", search.getStringExtra(SearchManager.QUERY));
        assertShows(screen, "Envié «bolero de ravel» al reproductor.");
        // The music search must not fall through to the general search page.
        assertTrue(screen, !screen.contains("¿Qué buscas?"));
    }

    @Test public void localUnknownAndDeclinedCommands() {
        launch();
        say("pregúntale a qwen cuánto mide el Huascarán");
        assertShows(Ui.text(Ui.dialogView()), "IA local · Qwen3", "requiere Android de 64 bits");
        Ui.dialog().dismiss();
        // A negated request is not taken as a route; the reply repeats the phrase heard.
        assertShows(say("no me lleves a casa"), "Oí «no me lleves a casa». Dime qué cámara o dato necesitas.");
    }

    @Test public void shortcutsBeforeParsingOpenFavoritesAndSaveTheMapCard() {
        launch();
        say("favoritos");
        assertShows(Ui.text(Ui.dialogView()), "Favoritos", "Guardar mi ubicación");
        Ui.dialog().dismiss();
        // One sentence naming several parts opens the map and saves the rear camera as the
        // dashboard card.
        assertShows(say("muestra en pantalla el mapa con la música y la cámara trasera"), "Mapa de grifos y rutas");
        assertEquals("REAR_CAMERA", settings().getString("travel_dashboard_card", ""));
    }

    // J23: encyclopedia answers from the replacement server.

    @Test public void wikipediaAnswersShowTheCardAndSpeakSentenceBySentence() {
        // The Android voice lets the test hear what is said (Robolectric's TextToSpeech).
        RuntimeEnvironment.getApplication().getSharedPreferences("jarvis-settings", Context.MODE_PRIVATE)
                .edit().putString("voice_preset", "ANDROID").commit();
        // Gives the engine a voice for es-PE so speech can proceed.
        ShadowTextToSpeech.addVoice(new Voice("es-PE", new Locale("es", "PE"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, null));
        launch();

        say("wikipedia Machu Picchu");
        // The answer comes from the server, so the test waits for the card's link.
        waitShows("Leer en Wikipedia");
        assertShows(Ui.screen(activity), "Respuesta encontrada en Wikipedia.", "Machu Picchu",
                "Fue declarada Patrimonio de la Humanidad por la Unesco en 1983.");
        // Only the first sentence is spoken for the request, while the card shows more.
        assertEquals("Machu Picchu es una antigua ciudadela inca construida en el siglo XV sobre una montaña"
                + " de los Andes, en la región del Cusco.", spokenAndFinished());
        // The follow-up speaks the next sentence of the same article.
        say("cuéntame más");
        assertEquals("Se levanta a unos 2430 metros de altitud, entre los valles de los ríos Urubamba y Aobamba.",
                spokenAndFinished());
        Ui.tap(activity.getWindow().getDecorView(), "Leer en Wikipedia");
        assertEquals("https://es.wikipedia.org/wiki/Machu_Picchu", started().getDataString());

        say("quién fundó Lima");
        waitShows("Francisco Pizarro el 18 de enero de 1535");
        assertEquals("Lima es la capital del Perú y su ciudad más poblada.", spokenAndFinished());

        // The server lists pages by id (Lima first); the best search rank ("index") is the answer.
        say("wikipedia Francisco Pizarro");
        waitShows("Murió asesinado en su palacio de Lima en 1541.");

        say("quién inventó el teléfono");
        waitShows("No encontré una respuesta.");
        // No link is offered when nothing was found.
        assertTrue(!Ui.screen(activity).contains("Leer en Wikipedia"));
    }

    /** The Android voice engine starts, takes the text and reports it spoken; returns the text. */
    private static String spokenAndFinished() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(engine);
        // Reports the engine ready, which lets the queued text be spoken.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Ui.idle();
        String spoken = shadowOf(engine).getLastSpokenText();
        // Reports the utterance done so the app can move on.
        shadowOf(engine).getUtteranceProgressListener().onDone("done");
        Ui.idle();
        return spoken;
    }

    // J25: music.

    @Test public void musicCommandsSendMediaKeysAndSearches() {
        launch();
        assertShows(say("pon música"), "Reproducir · enviado al reproductor activo");
        say("pausa la música");
        say("siguiente canción");
        assertShows(say("canción anterior"), "Pista anterior · enviado al reproductor activo");
        List<Integer> pressed = new ArrayList<>();
        for (KeyEvent key : shadowOf(activity.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents()) {
            // Each command is one press: a key down, then the same key up.
            pressed.add(key.getAction() == KeyEvent.ACTION_DOWN ? key.getKeyCode() : -key.getKeyCode());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, -KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, -KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
                -KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, -KeyEvent.KEYCODE_MEDIA_PREVIOUS), pressed);

        assertShows(say("abre el reproductor"), "Abriendo tu reproductor.");
        // The player is opened through a selector with the music app category.
        assertTrue(started().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));

        Ui.settings(activity, "Música");
        Ui.tap(Ui.dialogView(), "YouTube Music");
        // The chosen player is saved in its own preferences file.
        assertEquals("com.google.android.apps.youtube.music",
                activity.getSharedPreferences("argos-music", Context.MODE_PRIVATE).getString("player", ""));
        say("pon la canción Vírgenes del sol");
        Intent saved = started();
        assertEquals("com.google.android.apps.youtube.music", saved.getPackage());
        // Accents are removed and the text lowercased: "Vírgenes del sol" becomes "virgenes del
        // sol".
        assertEquals("virgenes del sol", saved.getStringExtra(SearchManager.QUERY));

        say("pon la canción Contigo Perú en spotify");
        Intent spotify = started();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, spotify.getAction());
        // Naming a player in the phrase overrides the saved one.
        assertEquals("com.spotify.music", spotify.getPackage());
        assertEquals("audio/*", spotify.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS));
        assertEquals("contigo peru", spotify.getStringExtra(SearchManager.QUERY));
    }

    // J28: help.

    @Test public void ayudaOpensVoiceAndCommandsWithWorkingControls() {
        launch();
        // Granted after launch and before the hands-free switch needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        say("ayuda");
        View help = Ui.dialogView();
        assertShows(Ui.text(help), "Voz y comandos", "Escuchar «Argos» en segundo plano", "Velocidad · 100 %");

        Ui.tap(help, "Escuchar «Argos» en segundo plano");
        assertTrue(settings().getBoolean("hands_free", false));
        // Turning hands-free on starts WakeService.
        assertEquals(WakeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Ui.tap(help, "Micrófono alternativo");
        assertTrue(settings().getBoolean("direct_microphone", false));
        Ui.tap(help, "Respuestas habladas");
        assertTrue(settings().getBoolean("muted", false));
        Ui.tap(help, "Ald · neuronal local");
        assertEquals("ALD", settings().getString("voice_preset", ""));

        SeekBar speed = (SeekBar) Ui.find(help, "Velocidad de la voz");
        Bundle value = new Bundle();
        // Sets the bar to 30 through accessibility, as a screen reader would; the test expects
        // that value to be saved as a speed of 110 and shown as a percent.
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30);
        speed.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value);
        Ui.idle();
        assertEquals(110, settings().getInt("voice_speed", 0));
        assertShows(Ui.text(help), "Velocidad · 110 %");
    }
}
