/*
 * Drives listening, spoken replies and the system assistant through the app's real components
 * under Robolectric shadows. A Microphone feeds synthesized phrase samples to every AudioRecord,
 * an echo canceller is registered, and every MediaPlayer created is collected so the test can find
 * the reply playing and let it finish. Every activity or service a test starts queues its teardown
 * in cleanup, which runs in reverse order afterwards, so later components stop before earlier
 * ones. Waits poll for up to 20 s because recognition and synthesis run off the main thread.
 */
package pe.brimelix.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.SpokenPhrase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Hands-free listening, spoken replies and the system assistant, used as a driver would. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Microphone microphone = new Microphone();
    /**
     * Players are added from the create listener while tests iterate the list, hence a
     * copy-on-write list.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Runnable> cleanup = new ArrayList<>();

    @Before public void setUp() {
        // Every AudioRecord the app opens reads from this test's microphone.
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        // The phone's microphone has an echo canceller, so speech is heard over a reply.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "AEC", "device"));
        // Every media source reports a 500 ms duration, so finishPlayback's 100 ms steps end a
        // reply after about five steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After public void tearDown() {
        // Teardowns run newest first.
        for (int index = cleanup.size() - 1; index >= 0; index--) cleanup.get(index).run();
        Ui.idle();
    }

    @Test public void handsFreeListeningRunsSpokenCommandsUntilStopped() throws Exception {
        MainActivity activity = start(null);
        View root = activity.getWindow().getDecorView();
        Ui.tap(root, "Activar voz");
        // Activar voz asks for RECORD_AUDIO. The test grants it and delivers the result as the
        // system would, and the app then starts WakeService.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent listen = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), listen.getComponent().getClassName());
        ServiceController<WakeService> wake = Robolectric.buildService(WakeService.class, listen);
        // The service is built with the intent the app sent and given start id 1. Its cleanup
        // destroys it only if it is still running, because the test may stop it itself.
        wake.create().startCommand(0, 1);
        cleanup.add(() -> { if (WakeService.isRunning()) wake.destroy(); });
        Notification foreground = shadowOf(wake.get()).getLastForegroundNotification();
        assertEquals("Argos · Micrófono", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        await(() -> status().equals("Escuchando «Argos»"), "listening for the wake word");

        // say appends the phrase to the microphone's buffer. playing() waits for a started player,
        // whose source is a .wav file.
        microphone.say("Argos, cámara trasera");
        ShadowMediaPlayer reply = playing();
        String screen = Ui.screen(activity);
        assertTrue(screen, screen.contains("Retroceso"));
        assertTrue(source(reply).endsWith(".wav"));

        microphone.say("Argos, espera");
        // Saying espera stops the reply; the player reaches END and the status goes back to
        // waiting for the wake word.
        await(() -> VoiceOutput.activePlayback() == null, "the reply to stop");
        assertEquals(ShadowMediaPlayer.State.END, reply.getState());
        await(() -> status().equals("Escuchando «Argos»"), "listening again");

        microphone.say("Argos, llévame a Plaza de Armas");
        playing();
        String choices = Ui.text(Ui.dialogView());
        // Two places share the name, so a numbered list is shown. The follow-up prompt comes only
        // after the reply ends, and "la segunda" then picks entry 2.
        assertTrue(choices, choices.contains("1. Plaza de Armas") && choices.contains("2. Plaza de Armas"));
        finishPlayback();
        await(() -> status().equals("Te escucho · Di el número del destino"), "the follow-up");
        microphone.say("la segunda");
        await(() -> Ui.dialog() == null && Ui.screen(activity).contains("Plaza de Armas, Chiclayo"),
                "the second place to be chosen");
        finishPlayback();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals("Detener escucha", shown.actions[0].title.toString());
        // The Stop action's saved intent is redelivered with start id 2, and the service stops
        // itself. hands_free is read with a default of true, so false shows the app wrote it.
        wake.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(wake.get()).isStoppedBySelf());
        wake.destroy();
        finishPlayback();
        assertFalse(WakeService.isRunning());
        assertFalse(settings().getBoolean("hands_free", true));
        assertNotNull(Ui.find(root, "Voz pausada"));
    }

    @Test public void repliesUseTheChosenVoiceSpeedAndMute() throws Exception {
        // Registers an es-PE voice for the platform TextToSpeech engine used later.
        ShadowTextToSpeech.addVoice(new Voice("es-pe-local", new Locale("es", "PE"),
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        MainActivity activity = start(null);
        Ui.settings(activity, "Voz y asistente");
        View voice = Ui.dialogView();
        Ui.tap(voice, "Escuchar muestra");
        ShadowMediaPlayer claude = playing();
        // The sample is a WAV file, read through the player's file URI and identified by its RIFF
        // header.
        byte[] normal = Files.readAllBytes(Paths.get(URI.create(source(claude))));
        assertEquals("RIFF", new String(normal, 0, 4, "US-ASCII"));
        finishPlayback();

        SeekBar speed = (SeekBar) Ui.find(voice, "Velocidad de la voz");
        // Ten DPAD_RIGHT presses raise the stored speed to 120, and the faster sample must be
        // under 90% of the normal sample's length.
        for (int press = 0; press < 10; press++) {
            speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(120, settings().getInt("voice_speed", 0));
        Ui.tap(voice, "Escuchar muestra");
        byte[] faster = Files.readAllBytes(Paths.get(URI.create(source(playing()))));
        assertTrue(faster.length < normal.length * 0.9);
        finishPlayback();

        // Changing the preset keeps the speed, so the sample length stays the same while the bytes
        // differ.
        Ui.tap(voice, "Ald · neuronal local");
        assertEquals("ALD", settings().getString("voice_preset", ""));
        Ui.tap(voice, "Escuchar muestra");
        byte[] ald = Files.readAllBytes(Paths.get(URI.create(source(playing()))));
        assertEquals(faster.length, ald.length);
        assertFalse(Arrays.equals(faster, ald));
        finishPlayback();

        // A damaged Claude voice cannot synthesize: the recorded sample is played instead.
        Files.write(new File(app.getFilesDir(), "voice-claude/es_MX-claude-high.onnx").toPath(), new byte[] {1});
        Ui.tap(voice, "Claude · neuronal local");
        Ui.tap(voice, "Escuchar muestra");
        assertEquals("android.resource://pe.brimelix.demo/" + R.raw.voice_listen, source(playing()));
        finishPlayback();

        Ui.tap(voice, "Voz de Android · local");
        // The platform voice speaks through TextToSpeech, not MediaPlayer. onInit is delivered by
        // hand, and an unchanged player count shows that no player was created.
        int synthesized = players.size();
        Ui.tap(voice, "Escuchar muestra");
        TextToSpeech android = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(android).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Ui.idle();
        assertTrue(shadowOf(android).getLastSpokenText().contains("La cámara delantera está lista"));
        assertEquals(new Locale("es", "PE"), shadowOf(android).getCurrentVoice().getLocale());
        assertEquals(synthesized, players.size());

        // Muting still carries out commands on screen, but no playback starts.
        Ui.tap(voice, "Respuestas habladas");
        assertTrue(settings().getBoolean("muted", false));
        Ui.command(activity, "cámara trasera");
        assertTrue(Ui.screen(activity).contains("Retroceso"));
        assertNull(VoiceOutput.activePlayback());
    }

    @Test public void assistantPanelOpensAppsAndForwardsCommands() {
        // A launcher activity is registered for another package, so typing an open command in the
        // panel starts it, with FLAG_ACTIVITY_NEW_TASK because it starts from outside an activity.
        ComponentName spotify = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(spotify);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(spotify, launcher);

        type(showPanel(), "abre spotify");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(spotify, opened.getComponent());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        VoiceInteractionSession panel = showPanel();
        type(panel, "cámara trasera");
        // Any other command is forwarded to MainActivity with an AssistantAction extra. Starting
        // MainActivity with that intent performs the command.
        Intent forwarded = shadowOf(panel).getLastVoiceActivityIntent();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertNotNull(forwarded.getStringExtra("pe.brimelix.demo.AssistantAction"));
        MainActivity activity = start(forwarded);
        assertTrue(Ui.screen(activity).contains("Retroceso"));
    }

    @Test public void recognitionServiceReturnsWhatWasSaid() throws Exception {
        ServiceController<ArgosRecognition> controller = Robolectric.buildService(ArgosRecognition.class).create();
        cleanup.add(controller::destroy);
        ArgosRecognition service = controller.get();
        Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        // A second listener that starts while the first is active gets only ERROR_RECOGNIZER_BUSY.
        // The first gets onReadyForSpeech first and then the transcript.
        service.onStartListening(request, caller(service, first));
        service.onStartListening(request, caller(service, second));
        assertEquals(Collections.singletonList("onError " + SpeechRecognizer.ERROR_RECOGNIZER_BUSY), second);
        microphone.say("cámara trasera");
        await(() -> first.contains("onResults [cámara trasera]"), "the transcript, got " + first);
        assertEquals("onReadyForSpeech", first.get(0));

        List<String> silent = new CopyOnWriteArrayList<>();
        // A session that hears only silence ends with ERROR_NO_MATCH.
        service.onStartListening(request, caller(service, silent));
        await(() -> silent.contains("onError " + SpeechRecognizer.ERROR_NO_MATCH), "no match, got " + silent);

        // The client stops listening once the user has spoken: what was said so far is the result.
        List<String> stopped = new CopyOnWriteArrayList<>();
        RecognitionService.Callback client = caller(service, stopped);
        service.onStartListening(request, client);
        // sayAndHold leaves no trailing silence, so only onStopListening can end this session,
        // once the whole phrase has been read.
        microphone.sayAndHold("vista cenital");
        await(microphone::drained, "the phrase to be heard");
        service.onStopListening(client);
        await(() -> stopped.size() > 1, "an answer, got " + stopped);
        assertEquals(Arrays.asList("onReadyForSpeech", "onResults [vista cenital]"), stopped);
    }

    @Test public void assistGestureBringsTheMainScreenForward() {
        // The assist entry forwards to MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and
        // finishes itself.
        AssistEntryActivity entry = Robolectric.buildActivity(AssistEntryActivity.class,
                new Intent(Intent.ACTION_ASSIST)).create().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(entry.isFinishing());
        assertTrue(Ui.screen(start(next)).contains("Autonomía estimada"));
    }

    private MainActivity start(Intent intent) {
        // Each activity started this way queues its own pause, stop and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        cleanup.add(() -> controller.pause().stop().destroy());
        return controller.get();
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("jarvis-settings", 0);
    }

    private String status() {
        // The status is the text of notification 8, or an empty string while that notification or
        // its text is missing.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        CharSequence text = shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    private ShadowMediaPlayer playing() {
        // If several players are started, the last one in creation order is returned.
        ShadowMediaPlayer[] found = new ShadowMediaPlayer[1];
        await(() -> {
            for (ShadowMediaPlayer player : players) {
                if (player.getState() == ShadowMediaPlayer.State.STARTED) found[0] = player;
            }
            return found[0] != null;
        }, "a reply to play");
        return found[0];
    }

    private static String source(ShadowMediaPlayer player) {
        // The data source's string form, such as a file or android.resource URI, is read by
        // reflection.
        return ReflectionHelpers.getField(player.getDataSource(), "dataSource");
    }

    /** Lets the reply play to its end: the clock runs on while it is made and played. */
    private static void finishPlayback() {
        await(() -> {
            // The main looper is moved 100 ms per poll, so the reply's preparation and playback
            // advance while the wait runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return VoiceOutput.activePlayback() == null;
        }, "the reply to end");
    }

    private static void await(BooleanSupplier condition, String what) {
        assertTrue("Waited for " + what, Ui.waitFor(condition, 20_000));
    }

    /** Opens the assistant panel as Android does for the assist gesture. */
    private VoiceInteractionSession showPanel() {
        // The panel needs the session from onNewSession, its create call and show, plus an idle
        // pass, before its views exist.
        ServiceController<ArgosAssistantSession> controller = Robolectric.buildService(ArgosAssistantSession.class).create();
        cleanup.add(controller::destroy);
        VoiceInteractionSession session = controller.get().onNewSession(new Bundle());
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        Ui.idle();
        return session;
    }

    private static void type(VoiceInteractionSession panel, String text) {
        // Every EditText in the panel gets the text, and then Enviar is tapped.
        View root = panel.getWindow().getWindow().getDecorView();
        for (View view : Ui.views(root)) {
            if (view instanceof EditText) ((EditText) view).setText(text);
        }
        Ui.tap(root, "Enviar");
    }

    /** A recognition client as Android hands it to the service, recording what it is told. */
    private static RecognitionService.Callback caller(RecognitionService service, List<String> events) throws Exception {
        // The proxy gives identity-based hashCode and equals so the callback can be compared, and
        // asBinder returns null. onResults records the result list, and other calls record their
        // name plus any integer first argument, for example "onError <code>".
        IRecognitionListener listener = (IRecognitionListener) java.lang.reflect.Proxy.newProxyInstance(
                IRecognitionListener.class.getClassLoader(), new Class<?>[] {IRecognitionListener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "asBinder": case "toString": return null;
                        case "onResults":
                            events.add("onResults " + ((Bundle) args[0]).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
                            return null;
                        default:
                            events.add(method.getName() + (args != null && args[0] instanceof Integer ? " " + args[0] : ""));
                            return null;
                    }
                });
        // The Callback constructor is not public, so it is called by reflection with an
        // AttributionSource for this process and package.
        Constructor<RecognitionService.Callback> create = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        create.setAccessible(true);
        return create.newInstance(service, listener,
                new AttributionSource.Builder(Process.myUid()).setPackageName(service.getPackageName()).build());
    }

    /** The air before the phone: what is said is heard once, in order; otherwise silence. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * sound holds the buffered samples and heard counts those already read. holding is
         * volatile because readInShortArray checks it outside the lock.
         */
        private short[] sound = new short[0];
        private int heard;
        private volatile boolean holding;

        synchronized void say(String phrase) {
            short[] spoken = SpokenPhrase.samples(phrase);
            // Keeps the unread tail and appends the phrase after it. With 10 buffered samples, 4
            // read and 3 spoken, rest has 9 samples: the 6 unread first and the spoken ones from
            // index 6.
            short[] rest = Arrays.copyOfRange(sound, heard, sound.length + spoken.length);
            System.arraycopy(spoken, 0, rest, sound.length - heard, spoken.length);
            sound = rest;
            heard = 0;
            holding = false;
        }

        /** Says the phrase with no pause after it, then gives no more audio until said again. */
        synchronized void sayAndHold(String phrase) {
            short[] spoken = SpokenPhrase.samples(phrase);
            int end = spoken.length;
            while (spoken[end - 1] == 0) end--;
            sound = Arrays.copyOf(spoken, end);
            heard = 0;
            holding = true;
        }

        synchronized boolean drained() {
            // True once every buffered sample has been read.
            return heard == sound.length;
        }

        /**
         * Copies up to size buffered samples. When the buffer is empty, holding returns 0 after 2
         * ms, so no audio arrives at all; otherwise it returns size zero samples as silence. Both
         * branches sleep 2 ms so the reader does not spin.
         */
        @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            synchronized (this) {
                int count = Math.min(size, sound.length - heard);
                if (count > 0) {
                    System.arraycopy(sound, heard, data, offset, count);
                    heard += count;
                    return count;
                }
            }
            if (holding) {
                try { Thread.sleep(2); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
                return 0;
            }
            Arrays.fill(data, offset, offset + size, (short) 0);
            try { Thread.sleep(2); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
            return size;
        }

        @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Reads size/2 samples and returns their little-endian bytes; a size of 7 asks for 3
            // samples, so at most 6 bytes.
            short[] samples = new short[size / 2];
            int count = readInShortArray(samples, 0, samples.length, blocking);
            System.arraycopy(SpokenPhrase.littleEndian(samples), 0, data, offset, count * 2);
            return count * 2;
        }
    }
}
