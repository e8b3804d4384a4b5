/*
 * Speaks responses with audio focus held, either through a bundled neural model run with
 * sherpa-onnx on a single worker thread, or through Android's TextToSpeech. When synthesis or
 * playback fails, it falls back to a named raw recording. A static playback slot records which
 * instance's response is current; speak claims the slot and stops the previous owner, while finish
 * and stop clear it and notify WakeService. Each request captures the sequence counter, and every
 * callback compares it with the current value. Incrementing sequence in finish and stopRequest
 * therefore discards late results from the worker, the engine, the timeout and the focus listener.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Speaks responses through a local neural or Android TTS engine, falling back to bundled
 * recordings when synthesis fails.
 */
final class VoiceOutput implements AutoCloseable {
    /**
     * Describes one response in progress. saysWake and saysWait are computed once from the
     * normalized text, so readers of activePlayback can tell whether the speech itself contains
     * wake-like or wait-like sounds.
     */
    static final class Playback {
        final VoiceOutput owner;
        final boolean guidance;
        final boolean saysWake;
        final boolean saysWait;

        /** True only while the response is actually being played. */
        volatile boolean audible;

        Playback(VoiceOutput owner, boolean guidance, String text) {
            this.owner = owner;
            this.guidance = guidance;
            String normalized = Commands.normalize(text);
            saysWake = normalized.matches(".*\\b(argos?|jarvis|arcos|largos|la voz|la luz|art voz|arte voz)\\b.*");
            saysWait = normalized.matches(".*\\b(espera|un momento|spa)\\b.*");
        }
    }

    /**
     * zip, directory and model are passed to OfflineModelFiles.unpack and used to locate the .onnx
     * file. ANDROID has none of them; it is routed to playAndroid, and its fallback uses CLAUDE,
     * so model only ever receives CLAUDE or ALD.
     */
    enum Preset {
        CLAUDE("Claude · neuronal local", "speech-claude.zip",
                "voice-claude", "es_MX-claude-high.onnx"),
        ALD("Ald · neuronal local", "speech-tts.zip",
                "vits-piper-es_MX-ald-medium-int8", "es_MX-ald-medium.onnx"),
        ANDROID("Voz de Android · local", null, null, null);

        final String title;
        final String zip;
        final String directory;
        final String model;

        Preset(String title, String zip, String directory, String model) {
            this.title = title;
            this.zip = zip;
            this.directory = directory;
            this.model = model;
        }
    }

    /**
     * Guidance speech uses NAVIGATION and other responses use ASSISTANT. Before API 26 the
     * ASSISTANT attributes use USAGE_MEDIA, because USAGE_ASSISTANT does not exist there.
     */
    private static final AudioAttributes NAVIGATION = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    private static final AudioAttributes ASSISTANT = new AudioAttributes.Builder()
            .setUsage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? AudioAttributes.USAGE_ASSISTANT : AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    /**
     * Static, so the slot is shared across all VoiceOutput instances; volatile, so a read sees the
     * latest assignment from any thread.
     */
    private static volatile Playback playback;

    private final Context context;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Preset preset = Preset.CLAUDE;
    private float speed = 1f;
    private AudioAttributes attributes = ASSISTANT;
    private OfflineTts synthesizer;
    private Preset loaded;
    private TextToSpeech androidVoice;
    private MediaPlayer player;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;
    private Future<?> pending;
    private Runnable interrupted;
    private File playingFile;
    /**
     * Identifies the current request; any callback carrying an older value is ignored.
     */
    private int sequence;
    private boolean closed;
    private boolean focusHeld;

    VoiceOutput(Context context) {
        this.context = context.getApplicationContext();
        audio = this.context.getSystemService(AudioManager.class);
    }

    /**
     * The speed is clamped to 0.8–1.2, so a stored 150 gives 1.2 and a stored 50 gives 0.8.
     * Preset.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    void configure(SharedPreferences preferences) {
        preset = Preset.valueOf(preferences.getString("voice_preset", Preset.CLAUDE.name()));
        speed = Math.max(0.8f, Math.min(1.2f, preferences.getInt("voice_speed", 100) / 100f));
    }

    static Playback activePlayback() {
        return playback;
    }

    /**
     * Stops playback only if expected is still the current entry; it returns false when expected
     * is null or has already been replaced.
     */
    static boolean stopActive(Playback expected) {
        if (expected == null || playback != expected) return false;
        expected.owner.stop();
        return true;
    }

    /**
     * The request is refused, with its interruption callback run, when this instance is closed or
     * when another instance is playing guidance and this request is not guidance. Otherwise the
     * slot is claimed before the previous owner is stopped. The new interruption is stored only
     * after that stop, so stopping a previous request of this same instance runs that request's
     * callback, not the new one.
     */
    void speak(String spoken, String recording, boolean guidance, Runnable done, Runnable interruption) {
        Playback current = playback;
        if (closed || current != null && current.owner != this && (current.guidance && !guidance)) {
            interruption.run();
            return;
        }
        playback = new Playback(this, guidance, spoken);
        if (current != null) current.owner.stopRequest();
        interrupted = interruption;
        attributes = guidance ? NAVIGATION : ASSISTANT;
        WakeService.playbackChanged();
        // Captured after stopRequest has incremented sequence, so it matches the value that later
        // callbacks compare against.
        int request = sequence;
        String pronounced = pronounce(spoken);
        if (preset == Preset.ANDROID) playAndroid(pronounced, recording, request, done);
        else synthesizeAsync(pronounced, recording, preset, request, done);
    }

    private void synthesizeAsync(String spoken, String recording, Preset requested, int request, Runnable done) {
        // The speed is read now, so a later configure call does not change work already queued.
        float requestedSpeed = speed;
        pending = worker.submit(() ->
                synthesize(spoken, recording, requested, requestedSpeed, request, done));
    }

    /**
     * The order of replacements matters: "S/ 12.50" first becomes "12.50 soles" and then "12 coma
     * 50 soles".
     */
    private static String pronounce(String text) {
        return text
                .replaceAll("(?i)\\bArgos\\b", "Árgos")
                .replaceAll("\\bGLP\\b", "ge ele pe")
                .replaceAll("\\bGNV\\b", "ge ene ve")
                .replaceAll("\\bkm\\b", "kilómetros")
                .replaceAll("\\bmin\\b", "minutos")
                .replaceAll("\\bL\\b", "litros")
                .replace("m³", "metros cúbicos")
                .replaceAll("S/\\s*([\\d.,]+)", "$1 soles")
                .replaceAll("(\\d)[.,](\\d)", "$1 coma $2")
                .replace("%", " por ciento")
                .replace("360°", "trescientos sesenta grados")
                .replace("·", ". ");
    }

    /**
     * The engine's init callback is posted to the main handler and drops out if the request is
     * stale or the engine was released. If no usable voice is found or setVoice fails, the neural
     * fallback is used instead.
     */
    private void playAndroid(String spoken, String recording, int request, Runnable done) {
        androidVoice = new TextToSpeech(context, status -> main.post(() -> {
            if (closed || request != sequence || androidVoice == null) return;
            Voice selected = status == TextToSpeech.SUCCESS ? localSpanishVoice(androidVoice.getVoices()) : null;
            if (selected == null || androidVoice.setVoice(selected) != TextToSpeech.SUCCESS) {
                fallbackAndroid(spoken, recording, request, done);
                return;
            }
            androidVoice.setSpeechRate(speed);
            androidVoice.setAudioAttributes(attributes);
            if (!acquireFocus()) {
                abort(request);
                return;
            }
            androidVoice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {}

                @Override
                public void onDone(String id) {
                    main.post(() -> finish(request, done));
                }

                @Override
                public void onError(String id) {
                    main.post(() -> fallbackAndroid(spoken, recording, request, done));
                }
            });
            setAudible(true);
            if (androidVoice.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, Integer.toString(request))
                    == TextToSpeech.ERROR) {
                fallbackAndroid(spoken, recording, request, done);
            }
        }));
        // Six-second watchdog: if the engine is not speaking for this same request by then, the
        // neural fallback is used. A completed utterance has already incremented sequence through
        // finish, so the watchdog does nothing in that case.
        main.postDelayed(() -> {
            if (request == sequence && androidVoice != null && !androidVoice.isSpeaking()) {
                fallbackAndroid(spoken, recording, request, done);
            }
        }, 6000);
    }

    /** Favors Peruvian Spanish, then Mexican or US Spanish, among installed offline voices. */
    private static Voice localSpanishVoice(Set<Voice> voices) {
        if (voices == null) return null;
        Voice best = null;
        int bestScore = -1;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (voice.isNetworkConnectionRequired() || !locale.getLanguage().equals("es")) continue;
            if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                continue;
            }
            int score = voice.getQuality();
            if (locale.getCountry().equals("PE")) score += 1000;
            else if (locale.getCountry().equals("MX") || locale.getCountry().equals("US")) score += 500;
            if (score > bestScore) {
                best = voice;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Switches to the CLAUDE neural preset while keeping the same request id, so the same response
     * continues. releaseAndroid nulls the engine, so the guard lets only the first of onError, the
     * ERROR return or the watchdog trigger the switch.
     */
    private void fallbackAndroid(String spoken, String recording, int request, Runnable done) {
        if (closed || request != sequence || androidVoice == null) return;
        setAudible(false);
        releaseAndroid();
        releaseFocus();
        synthesizeAsync(spoken, recording, Preset.CLAUDE, request, done);
    }

    /**
     * Runs on the worker thread and hands playback to the main handler. A stale request deletes
     * its temporary wav file; otherwise the file is tracked in playingFile and deleted by
     * releasePlayer. Catching LinkageError also covers failures to load the native library.
     */
    private void synthesize(String spoken, String recording, Preset requested, float requestedSpeed,
                            int request, Runnable done) {
        File wav = null;
        try {
            GeneratedAudio audio = model(requested).generate(spoken, 0, requestedSpeed);
            wav = File.createTempFile("jarvis-voice-", ".wav", context.getCacheDir());
            if (audio.getSamples().length == 0 || !audio.save(wav.getAbsolutePath())) {
                throw new IOException("No playable audio was synthesized");
            }
            File generated = wav;
            main.post(() -> {
                if (closed || request != sequence) {
                    generated.delete();
                    return;
                }
                playingFile = generated;
                MediaPlayer created = MediaPlayer.create(context, Uri.fromFile(generated),
                        null, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
                // play returns false when MediaPlayer.create returned null or start threw; in
                // either case the bundled recording is tried.
                if (!play(created, request, done)) {
                    releasePlayer();
                    playRecording(recording, request, done);
                }
            });
        } catch (Exception | LinkageError error) {
            if (wav != null) wav.delete();
            Log.w("JarvisVoice", "Local synthesis failed", error);
            main.post(() -> {
                if (!closed && request == sequence) playRecording(recording, request, done);
            });
        }
    }

    /**
     * Only one engine is cached. The ALD archive is always unpacked, because espeak-ng-data is
     * taken from it even for CLAUDE. The previous engine is released only after the new one is
     * built, so a failed build leaves the old cache in place.
     */
    private OfflineTts model(Preset requested) throws IOException {
        if (synthesizer != null && loaded == requested) return synthesizer;
        File defaultData = OfflineModelFiles.unpack(context,
                Preset.ALD.zip, Preset.ALD.directory, Preset.ALD.model);
        File selected = requested == Preset.ALD ? defaultData : OfflineModelFiles.unpack(
                context, requested.zip, requested.directory, requested.model);
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.getModel().setNumThreads(2);
        config.setMaxNumSentences(2);
        OfflineTtsVitsModelConfig vits = config.getModel().getVits();
        vits.setModel(new File(selected, requested.model).getAbsolutePath());
        vits.setTokens(new File(selected, "tokens.txt").getAbsolutePath());
        vits.setDataDir(new File(defaultData, "espeak-ng-data").getAbsolutePath());
        OfflineTts created = new OfflineTts(null, config);
        if (synthesizer != null) synthesizer.release();
        synthesizer = created;
        loaded = requested;
        return synthesizer;
    }

    /**
     * Looks up raw/voice_<recording>; an identifier of 0 means no such resource. If nothing plays,
     * abort runs stop, which fires the interruption callback.
     */
    private void playRecording(String recording, int request, Runnable done) {
        int resource = recording == null ? 0 : context.getResources().getIdentifier(
                "voice_" + recording, "raw", context.getPackageName());
        MediaPlayer recorded = resource == 0 ? null : MediaPlayer.create(context, resource, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (recorded == null || !play(recorded, request, done)) main.post(() -> abort(request));
    }

    /**
     * Returning true means the player was taken over, not that it is playing. When focus is
     * denied, the player is kept in the field so that the posted abort releases it.
     */
    private boolean play(MediaPlayer created, int request, Runnable done) {
        if (created == null) return false;
        player = created;
        if (!acquireFocus()) {
            main.post(() -> abort(request));
            return true;
        }
        player.setOnCompletionListener(completed -> finish(request, done));
        player.setOnErrorListener((errored, what, extra) -> {
            abort(request);
            return true;
        });
        try {
            setAudible(true);
            player.start();
            return true;
        } catch (IllegalStateException error) {
            Log.w("JarvisVoice", "Unable to play the spoken response", error);
            releasePlayer();
            releaseFocus();
            setAudible(false);
            return false;
        }
    }

    private void setAudible(boolean value) {
        Playback current = playback;
        if (current != null && current.owner == this) current.audible = value;
    }

    /**
     * sequence is incremented first so late callbacks are ignored. interrupted is cleared so the
     * completion does not also fire the interruption. done runs after all resources are released,
     * and WakeService is notified only if this instance owned the slot.
     */
    private void finish(int request, Runnable done) {
        if (closed || request != sequence) return;
        sequence++;
        pending = null;
        interrupted = null;
        boolean owned = playback != null && playback.owner == this;
        if (owned) playback = null;
        releasePlayer();
        releaseAndroid();
        releaseFocus();
        done.run();
        if (owned) WakeService.playbackChanged();
    }

    /**
     * Stale requests are ignored; otherwise stop releases everything and runs the interruption
     * callback.
     */
    private void abort(int request) {
        if (!closed && request == sequence) stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingFile != null) {
            playingFile.delete();
            playingFile = null;
        }
    }

    void stop() {
        boolean owned = playback != null && playback.owner == this;
        if (owned) playback = null;
        stopRequest();
        if (owned) WakeService.playbackChanged();
    }

    /**
     * cancel(false) does not interrupt a synthesis already running; its result is dropped later by
     * the sequence check. The callback is cleared before it runs, so it fires at most once even if
     * it calls back into this object.
     */
    private void stopRequest() {
        sequence++;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        releasePlayer();
        releaseAndroid();
        releaseFocus();
        Runnable interruption = interrupted;
        interrupted = null;
        if (interruption != null) interruption.run();
    }

    /**
     * Returns true if focus is already held. The listener captures the sequence at request time,
     * so a focus loss after that request ends is ignored. A duckable transient loss does not abort
     * playback.
     */
    private boolean acquireFocus() {
        if (audio == null || focusHeld) return true;
        int request = sequence;
        focusListener = change -> {
            if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                abort(request);
            }
        };
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener, main)
                    .build();
            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return focusHeld;
    }

    /**
     * Focus is abandoned with the same request or listener object that was passed to
     * requestAudioFocus.
     */
    private void releaseFocus() {
        if (!focusHeld || audio == null) return;
        focusHeld = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audio.abandonAudioFocusRequest(focusRequest);
        } else {
            audio.abandonAudioFocus(focusListener);
        }
        focusRequest = null;
        focusListener = null;
    }

    private void releaseAndroid() {
        if (androidVoice == null) return;
        androidVoice.stop();
        androidVoice.shutdown();
        androidVoice = null;
    }

    /**
     * stop runs first so the slot is cleared and the interruption fires. The synthesizer release
     * is queued on the worker, so it runs after any synthesis still in progress; shutdown still
     * lets that queued task run.
     */
    @Override
    public void close() {
        if (closed) return;
        stop();
        closed = true;
        worker.execute(() -> {
            if (synthesizer != null) synthesizer.release();
            synthesizer = null;
        });
        worker.shutdown();
    }
}
