/*
 * Runs offline Spanish speech recognition with Vosk on one background worker thread. Each start()
 * creates a Session, opens a microphone and either waits for a wake phrase (or, during voice
 * playback, an interruption phrase) before capturing a command, or, in a follow-up mode, captures
 * a reply directly. resolve turns the recognized text into one transcript: it strips the wake
 * phrase, drops follow-up speech not addressed to the assistant and rechecks camera requests
 * against a narrow grammar. Listener callbacks are posted to the main looper and dropped once
 * their session is no longer current or was cancelled. The model is loaded lazily on the worker,
 * reused across sessions and closed by close().
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

final class OfflineSpeech implements AutoCloseable {
    /**
     * Every callback runs on the main thread through post, and only while the session that
     * produced it is still current and not cancelled; heard and error end the session first, so
     * isActive() is already false inside them.
     */
    interface Listener {
        void ready();

        void activated();

        void followingUp(FollowUp followUp);

        void interrupted(VoiceOutput.Playback playback);

        void heard(String transcript, boolean explicitWake);

        void level(float level);

        void error(String message);
    }

    /**
     * Chosen by the caller of start(); any value other than NONE skips wake detection, and resolve
     * uses it to decide which replies count without a wake phrase.
     */
    enum FollowUp {
        NONE,
        TRAVEL,
        DESTINATION,
        DIRECT
    }

    private static final String MODEL_DIR = "vosk-model-small-es-0.42";
    /**
     * Vosk grammars are JSON arrays of phrases; "[unk]" lets speech outside the list come back as
     * unknown instead of being forced onto a listed phrase.
     */
    private static final String WAKE_GRAMMAR =
            "[\"argos\",\"oye argos\",\"hola argos\",\"argo\",\"oye argo\",\"hola argo\",\"jarvis\",\"oye jarvis\","
                    + "\"hola jarvis\",\"arcos\",\"algo\",\"arroz\",\"carlos\",\"ya viste\",\"ya ves\",\"asistente\",\"[unk]\"]";
    /**
     * Used only while voice output is playing; a keyword from this grammar must also pass
     * confirmInterruption.
     */
    private static final String INTERRUPT_GRAMMAR =
            "[\"argos\",\"oye argos\",\"argo\",\"jarvis\",\"espera\",\"para un momento\",\"un momento\",\"arcos\",\"algo\",\"arroz\",\"[unk]\"]";
    private static final String CAMERA_GRAMMAR = cameraGrammar();
    /**
     * At 16 kHz, CHUNK is 80 ms of audio, PRE_ROLL is 8 s (128000 samples) and
     * INTERRUPTION_PRE_ROLL is 3 s (48000 samples).
     */
    private static final int RATE = 16_000;
    private static final int CHUNK = 1_280;
    private static final int PRE_ROLL = RATE * 8;
    private static final int INTERRUPTION_PRE_ROLL = RATE * 3;
    /**
     * Counted from the start of command(), including any time spent replaying wake audio.
     */
    private static final int COMMAND_WINDOW_MS = 7_000;

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs record and the model close task in submission order, so the model is loaded,
     * used and closed only on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Loaded by loadModel on first use and kept for later sessions.
     */
    private Model model;
    /**
     * Set on the main thread; post compares against it to drop callbacks from a session that was
     * stopped or replaced.
     */
    private Session current;
    private boolean closed;

    OfflineSpeech(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    boolean isActive() {
        return current != null;
    }

    boolean isChoosingDestination() {
        return current != null && current.followUp == FollowUp.DESTINATION;
    }

    boolean isFollowingUp() {
        return current != null && current.followUp != FollowUp.NONE;
    }

    /**
     * The session becomes current before the worker starts, so a stop() right after start() can
     * still cancel it.
     */
    void start(FollowUp followUp) {
        if (closed || isActive()) {
            return;
        }
        Session session = new Session(followUp);
        current = session;
        worker.execute(() -> record(session));
    }

    /**
     * Stopping the recorder unblocks a pending read on the worker, which then returns 0 for the
     * cancelled session instead of throwing; the worker releases the recorder itself.
     */
    void stop() {
        Session session = current;
        current = null;
        if (session == null) {
            return;
        }
        session.cancelled = true;
        AudioRecord recorder = session.recorder;
        if (recorder != null) {
            stopRecorder(recorder);
        }
    }

    /** Ends the command window now; what was heard so far is resolved and reported. */
    void finish() {
        // Only the command loop checks finished; it has no effect during wake detection.
        Session session = current;
        if (session != null) {
            session.finished = true;
        }
    }

    /**
     * Whole lifecycle of one session on the worker: load the model, open a recorder, listen, then
     * report at most one heard or error callback.
     */
    private void record(Session session) {
        @Nullable AudioRecord recorder = null;
        @Nullable AcousticEchoCanceler echoCanceler = null;
        try {
            loadModel();
            // Loading the model can take time, so cancellation is rechecked before the microphone
            // is opened.
            if (session.cancelled) {
                return;
            }
            int minimum = AudioRecord.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                throw new IOException("Unsupported microphone format");
            }
            SharedPreferences preferences = context.getSharedPreferences(
                    "jarvis-settings", Context.MODE_PRIVATE);
            boolean directAudio = preferences.getBoolean("direct_microphone", false);
            // Sources are tried in order: VOICE_COMMUNICATION when the direct setting is off and
            // echo cancellation exists, then MIC or VOICE_RECOGNITION per the setting, then the
            // other of those two.
            if (!directAudio && AcousticEchoCanceler.isAvailable()) {
                recorder = openRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION, minimum);
            }
            if (recorder == null) {
                int source = directAudio
                        ? MediaRecorder.AudioSource.MIC
                        : MediaRecorder.AudioSource.VOICE_RECOGNITION;
                recorder = openRecorder(source, minimum);
            }
            if (recorder == null) {
                // Last resort: try the source the setting did not pick.
                recorder = openRecorder(directAudio
                        ? MediaRecorder.AudioSource.VOICE_RECOGNITION
                        : MediaRecorder.AudioSource.MIC, minimum);
            }
            if (recorder == null) {
                throw new IOException("Microphone unavailable");
            }
            // Published so stop() can stop this recorder; cancellation is rechecked afterwards
            // because a stop() just before this line would have found no recorder.
            session.recorder = recorder;
            if (session.cancelled) {
                return;
            }
            echoCanceler = attachEchoCancellation(recorder);
            // When no canceller is active, waitForWake ignores microphone audio while voice output
            // is audible.
            boolean echoSourceActive = echoCanceler != null && echoCanceler.getEnabled();

            if (session.followUp != FollowUp.NONE) {
                FollowUp awaiting = session.followUp;
                post(session, () -> listener.followingUp(awaiting));
                String heard = command(recorder, session, null);
                // An empty reply with explicitWake set means resolve found a wake phrase but no
                // command after it, so the session drops to normal mode and listens once more.
                if ("".equals(heard) && session.explicitWake && !session.cancelled) {
                    session.followUp = FollowUp.NONE;
                    post(session, listener::activated);
                    heard = command(recorder, session, null);
                }
                String transcript = heard;
                complete(session, () -> listener.heard(transcript, session.explicitWake));
                return;
            }

            post(session, listener::ready);
            // Returns null only when the session was cancelled.
            WakeAudio wake = waitForWake(recorder, session, echoSourceActive);
            if (wake == null || session.cancelled) {
                return;
            }
            session.explicitWake = true;
            // A wake during playback counts as an interruption; resolve then strips the keyword
            // with VoiceInterruption.afterWake instead of Commands.afterSpokenWake.
            session.interrupt = wake.playback != null;
            if (session.interrupt) {
                post(session, () -> listener.interrupted(wake.playback));
            }
            post(session, listener::activated);
            String heard = command(recorder, session, wake);
            // A wake phrase alone resolves to empty, so a second window opens without the wake
            // audio; a null result is passed to heard unchanged.
            if (!session.cancelled && heard != null && heard.isEmpty()) {
                post(session, listener::activated);
                heard = command(recorder, session, null);
            }
            String transcript = heard;
            complete(session, () -> listener.heard(transcript, session.explicitWake));
        } catch (Exception | LinkageError exception) {
            // LinkageError is caught too, so a failure to link native recognizer code also ends in
            // an error callback rather than a dead worker.
            if (!session.cancelled) {
                Log.w("JarvisSpeech", "Offline recognition failed", exception);
                complete(session, () -> listener.error(
                        "No pude activar el micrófono. Revisa su permiso y prueba de nuevo."));
            }
        } finally {
            // Cleared first so a late stop() does not touch a recorder that is about to be
            // released.
            session.recorder = null;
            if (echoCanceler != null) {
                echoCanceler.release();
            }
            if (recorder != null) {
                stopRecorder(recorder);
                recorder.release();
            }
        }
    }

    /**
     * Returns an enabled canceller bound to the recorder's audio session, or null; one that cannot
     * be enabled or throws is released here, so the caller only ever owns a working one.
     */
    private static AcousticEchoCanceler attachEchoCancellation(AudioRecord recorder) {
        if (!AcousticEchoCanceler.isAvailable()) {
            return null;
        }
        AcousticEchoCanceler canceler = null;
        try {
            canceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if (canceler != null && !canceler.getEnabled()) {
                canceler.setEnabled(true);
            }
            if (canceler != null && canceler.getEnabled()) {
                return canceler;
            }
            if (canceler != null) {
                canceler.release();
            }
        } catch (RuntimeException exception) {
            if (canceler != null) {
                canceler.release();
            }
            Log.w("JarvisSpeech", "Echo cancellation is unavailable for the recording session", exception);
        }
        return null;
    }

    /**
     * The buffer is twice the platform minimum but at least 8192 bytes; a recorder is returned
     * only once it is initialized and actually recording, otherwise it is released and null lets
     * record try the next source.
     */
    private static @Nullable AudioRecord openRecorder(int source, int minimum) {
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(
                    source,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, 8192));
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    return recorder;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            Log.w("JarvisSpeech", "Audio source unavailable: " + source);
        }
        if (recorder != null) {
            recorder.release();
        }
        return null;
    }

    /**
     * Called from both stop() and record's cleanup, so stopping an already stopped recorder must
     * not throw.
     */
    private static void stopRecorder(AudioRecord recorder) {
        try {
            recorder.stop();
        } catch (IllegalStateException ignored) {
            // Not recording; nothing to stop.
        }
    }

    /**
     * Feeds microphone chunks to one of two grammar recognizers while keeping the last 8 s of
     * stored audio in a ring buffer; returns a copy of that audio with the keyword once a wake or
     * interruption is accepted.
     */
    private @Nullable WakeAudio waitForWake(AudioRecord recorder, Session session, boolean echoSourceActive)
            throws Exception {
        short[] buffer = new short[CHUNK];
        short[] preRoll = new short[PRE_ROLL];
        int offset = 0;
        int captured = 0;
        int stableRepeats = 0;
        String stableCandidate = "";
        VoiceOutput.Playback observedPlayback = null;
        boolean observedAudible = false;
        try (Recognizer ambient = new Recognizer(model, RATE, WAKE_GRAMMAR);
             Recognizer interruption = new Recognizer(model, RATE, INTERRUPT_GRAMMAR)) {
            while (!session.cancelled) {
                int read = read(recorder, buffer, session);
                if (read == 0) {
                    continue;
                }
                VoiceOutput.Playback playback = VoiceOutput.activePlayback();
                boolean audible = playback != null && playback.audible;
                // Any change of playback or its audibility restarts both recognizers and empties
                // the ring buffer, so speech heard under one playback state is never matched under
                // another.
                if (observedPlayback != playback || observedAudible != audible) {
                    ambient.reset();
                    interruption.reset();
                    observedPlayback = playback;
                    observedAudible = audible;
                    stableRepeats = 0;
                    stableCandidate = "";
                    offset = 0;
                    captured = 0;
                }
                // Without echo cancellation the microphone would carry the assistant's own voice,
                // so these chunks are neither recognized nor stored.
                if (audible && !echoSourceActive) {
                    continue;
                }

                // Ring write: with offset 127000 and read 1280, head is 1000 samples at the end,
                // the other 280 wrap to index 0, and offset becomes 280.
                int head = Math.min(read, PRE_ROLL - offset);
                System.arraycopy(buffer, 0, preRoll, offset, head);
                System.arraycopy(buffer, head, preRoll, 0, read - head);
                offset = (offset + read) % PRE_ROLL;
                captured = Math.min(PRE_ROLL, captured + read);

                // Without playback only final results count; during playback partial hypotheses
                // are used as well, so an interruption can be caught mid-utterance.
                Recognizer recognizer = playback == null ? ambient : interruption;
                boolean result = recognizer.acceptWaveForm(buffer, read);
                if (!result && playback == null) {
                    continue;
                }
                String speech = result ? field(recognizer.getResult(), "text")
                        : field(recognizer.getPartialResult(), "partial");
                String keyword = playback == null
                        ? Commands.wakeKeyword(speech)
                        : VoiceInterruption.candidate(speech);
                if (!result) {
                    // Empty keywords also form streaks, and because the check is for exactly 3, a
                    // streak fires once and a fourth identical partial does not fire again.
                    if (keyword.equals(stableCandidate)) {
                        stableRepeats++;
                    } else {
                        stableCandidate = keyword;
                        stableRepeats = 1;
                    }
                    // A partial hypothesis only counts once it repeats three times in a row.
                    if (stableRepeats != 3) {
                        continue;
                    }
                }
                // A final result without a keyword ends the utterance, so buffered audio and the
                // partial streak are discarded.
                if (keyword.isEmpty()) {
                    if (result) {
                        offset = 0;
                        captured = 0;
                        stableCandidate = "";
                        stableRepeats = 0;
                    }
                    continue;
                }
                boolean pause = keyword.equals("espera");
                // A keyword is rejected while the audible playback is flagged as saying that kind
                // of word itself: saysWait for "espera", saysWake for any other keyword.
                boolean rejectedAssistantPhrase = audible
                        && (pause ? playback.saysWait : playback.saysWake);

                // A wake keeps everything buffered, up to 8 s; an interruption keeps at most the
                // last 3 s.
                int take = playback == null ? captured : Math.min(captured, INTERRUPTION_PRE_ROLL);
                short[] recentSamples = new short[take];
                // Reading back: offset 1000 and take 3000 give start 126000, so 2000 samples come
                // from the end of preRoll and 1000 from its start.
                int start = (offset + PRE_ROLL - take) % PRE_ROLL;
                int firstPart = Math.min(take, PRE_ROLL - start);
                System.arraycopy(preRoll, start, recentSamples, 0, firstPart);
                System.arraycopy(preRoll, 0, recentSamples, firstPart, take - firstPart);
                // The playback must still be the active one, so a keyword is not reported against
                // output that ended while it was being confirmed.
                if (!rejectedAssistantPhrase && (playback == null
                        || confirmInterruption(keyword, recentSamples)) && playback == VoiceOutput.activePlayback()) {
                    return new WakeAudio(recentSamples, keyword, playback);
                }
                // A rejected final result clears the buffer; a rejected partial keeps it so later
                // chunks extend the same utterance.
                if (result) {
                    offset = 0;
                    captured = 0;
                    stableCandidate = "";
                    stableRepeats = 0;
                }
            }
        }
        return null;
    }

    /**
     * Rechecks the recent audio with an unrestricted recognizer, letting
     * VoiceInterruption.confirms reject a grammar match that was forced from other speech;
     * getFinalResult is used when the audio did not end an utterance.
     */
    private boolean confirmInterruption(String keyword, short[] speech) throws Exception {
        try (Recognizer confirmation = new Recognizer(model, RATE)) {
            boolean result = confirmation.acceptWaveForm(speech, speech.length);
            return VoiceInterruption.confirms(
                    keyword, field(result ? confirmation.getResult() : confirmation.getFinalResult(), "text"));
        }
    }

    /**
     * Resolves the first complete utterance, or whatever the recognizer holds when the window
     * closes, the session is finished or the buffer fills.
     */
    private @Nullable String command(AudioRecord recorder, Session session, @Nullable WakeAudio wake)
            throws Exception {
        short[] buffer = new short[CHUNK];
        // 15 s at 16 kHz, enough for 8 s of wake audio plus the 7 s window (128000 + 112000
        // samples); a read that would overflow it ends the loop.
        short[] recording = new short[240_000];
        int captured = 0;
        long deadline = SystemClock.elapsedRealtime() + COMMAND_WINDOW_MS;
        String detectedWake = wake == null ? "" : wake.keyword;
        try (Recognizer recognizer = new Recognizer(model, RATE)) {
            if (wake != null) {
                captured = wake.samples.length;
                System.arraycopy(wake.samples, 0, recording, 0, captured);
                // If the wake audio already holds a finished utterance, it is resolved without
                // reading the microphone.
                if (recognizer.acceptWaveForm(wake.samples, captured)) {
                    return resolve(field(recognizer.getResult(), "text"), recording,
                            captured, detectedWake, session);
                }
            }
            while (!session.cancelled && !session.finished
                    && SystemClock.elapsedRealtime() < deadline) {
                int read = read(recorder, buffer, session);
                if (read == 0) {
                    continue;
                }
                float level = level(buffer, read);
                // Level is computed per chunk and sent to the listener before the overflow check,
                // so the meter keeps moving until the loop ends.
                post(session, () -> listener.level(level));
                if (captured + read > recording.length) {
                    break;
                }
                System.arraycopy(buffer, 0, recording, captured, read);
                captured += read;
                if (recognizer.acceptWaveForm(buffer, read)) {
                    return resolve(field(recognizer.getResult(), "text"), recording,
                            captured, detectedWake, session);
                }
            }
            // No callback follows for a cancelled session, because post drops it.
            if (session.cancelled) {
                return "";
            }
            return resolve(field(recognizer.getFinalResult(), "text"), recording,
                    captured, detectedWake, session);
        }
    }

    /**
     * Turns recognized text into the command handed to heard: null means the speech was not for
     * the assistant, and record listens again on an empty result.
     */
    private String resolve(String command, short[] audio, int samples, String detectedWake,
                           Session session) throws Exception {
        // DIRECT accepts any reply; a leading spoken wake phrase is removed when afterSpokenWake
        // returns non-null.
        if (session.followUp == FollowUp.DIRECT) {
            String spoken = Commands.afterSpokenWake(command);
            return VoiceInterruption.correction(spoken == null ? command : spoken);
        }
        if (session.followUp != FollowUp.NONE) {
            if (command.isEmpty()) {
                return null;
            }
            String lateWake = Commands.wakeKeyword(command);
            // Without a wake phrase in the text, a reply continues the conversation only if it
            // fits the pending question: a route choice, choice detail or correction for
            // DESTINATION, a travel question for TRAVEL.
            boolean continuesConversation = lateWake.isEmpty() && (session.followUp == FollowUp.DESTINATION
                    ? Commands.routeChoice(command) >= 0
                    || VoiceInterruption.choiceDetail(command) > 0
                    || VoiceInterruption.beginsCorrection(command)
                    : Commands.isTravelQuestion(Commands.parse(command).kind));
            if (continuesConversation) {
                return command;
            }
            // Otherwise the audio is rescanned with the wake grammar; speech without a wake phrase
            // is ignored, and speech with one is handled like a normally woken command.
            detectedWake = findWakeIn(audio, samples);
            if (detectedWake.isEmpty()) {
                return null;
            }
            session.explicitWake = true;
        }

        String directCommand = session.interrupt
                ? VoiceInterruption.afterWake(command, detectedWake)
                : detectedWake.isEmpty() ? command : Commands.afterSpokenWake(command, detectedWake);
        // Empty text, a refusal or any recognized command kind is final; only UNKNOWN text goes on
        // to the camera check.
        if (directCommand == null || directCommand.isEmpty()
                || Commands.declinesAction(Commands.commandWords(directCommand))
                || Commands.parse(directCommand).kind != Commands.Kind.UNKNOWN) {
            return directCommand;
        }
        // When the text mentions a camera, recheck the audio against the camera grammar.
        if (!Commands.normalize(directCommand).matches(".*\\b(camara|camaras|vista)\\b.*")) {
            return directCommand;
        }
        // The camera grammar lists only camera phrases, so rerunning the audio can correct a
        // misheard view name; its text is used only if it parses as a CAMERA command.
        try (Recognizer cameraRecognizer = new Recognizer(model, RATE, CAMERA_GRAMMAR)) {
            boolean ready = cameraRecognizer.acceptWaveForm(audio, samples);
            String cameraText = field(
                    ready ? cameraRecognizer.getResult() : cameraRecognizer.getFinalResult(), "text")
                    .replace("[unk]", "")
                    .trim();
            return Commands.parse(cameraText).kind == Commands.Kind.CAMERA ? cameraText : directCommand;
        }
    }

    private String findWakeIn(short[] audio, int samples) throws Exception {
        try (Recognizer recognizer = new Recognizer(model, RATE, WAKE_GRAMMAR)) {
            boolean ready = recognizer.acceptWaveForm(audio, samples);
            String text = field(ready ? recognizer.getResult() : recognizer.getFinalResult(), "text");
            return Commands.wakeKeyword(text);
        }
    }

    /**
     * AudioRecord.read returns negative error codes; after stop() these are expected and become 0
     * so the caller's loop can see cancelled, while any other negative value is an error.
     */
    private static int read(AudioRecord recorder, short[] buffer, Session session) throws IOException {
        int read = recorder.read(buffer, 0, buffer.length);
        if (read < 0 && !session.cancelled) {
            throw new IOException("Mic read error " + read);
        }
        return Math.max(read, 0);
    }

    /**
     * Seven prefixes for each of nine targets, plus "[unk]" and two view phrases, give 66 entries.
     */
    private static String cameraGrammar() {
        JSONArray phrases = new JSONArray();
        phrases.put("[unk]");
        String[] targets = {
                "derecha", "izquierda", "delantera", "de adelante", "de enfrente", "trasera",
                "de atrás", "de reversa", "de retroceso"
        };
        for (String target : targets) {
            String[] prefixes = {
                    "cámara ", "argos cámara ", "jarvis cámara ", "muestra la cámara ",
                    "muéstrame la cámara ", "abre la cámara ", "prende la cámara "
            };
            for (String prefix : prefixes) {
                phrases.put(prefix + target);
            }
        }
        phrases.put("vista trescientos sesenta");
        phrases.put("vista cenital");
        return phrases.toString();
    }

    /**
     * optString yields an empty string for a missing field, so callers get "" instead of an
     * exception; malformed JSON still throws.
     */
    private static String field(String json, String name) throws Exception {
        return new JSONObject(json).optString(name).trim();
    }

    /**
     * Maps RMS loudness to 0..1 over -55..-12 dBFS: rms 0.01 is -40 dB and gives 15/43, about
     * 0.35. samples is never zero here because command skips empty reads.
     */
    private static float level(short[] buffer, int samples) {
        double sum = 0;
        for (int index = 0; index < samples; index++) {
            sum += buffer[index] * (double) buffer[index];
        }
        double rms = Math.sqrt(sum / samples) / 32768.0;
        double db = 20 * Math.log10(Math.max(1e-5, rms));
        return (float) Math.max(0, Math.min(1, (db + 55) / 43));
    }

    /**
     * Runs only on the worker; once loaded, the model stays in memory until close().
     */
    private void loadModel() throws IOException {
        if (model != null) {
            return;
        }
        File directory = OfflineModelFiles.unpack(
                context, "speech-es.zip", MODEL_DIR, "am/final.mdl");
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        model = new Model(directory.getAbsolutePath());
    }

    /**
     * The check runs when the action executes on the main thread, not when it is queued, so
     * callbacks queued before stop() are still dropped.
     */
    private void post(Session session, Runnable action) {
        main.post(() -> {
            if (current == session && !session.cancelled) {
                action.run();
            }
        });
    }

    /**
     * current is cleared before the callback, so the listener may call start() from inside it.
     */
    private void complete(Session session, Runnable action) {
        post(session, () -> {
            current = null;
            action.run();
        });
    }

    /**
     * Closing twice does nothing; the model is closed by a task queued behind any running record,
     * which stop() has just cancelled, and shutdown still lets that queued task run.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        stop();
        worker.execute(() -> {
            if (model != null) {
                model.close();
            }
            model = null;
        });
        worker.shutdown();
    }

    /**
     * cancelled, finished and recorder are written on the main thread and read on the worker, hence
     * volatile.
     */
    private static final class Session {
        volatile boolean cancelled;
        volatile boolean finished;
        volatile @Nullable AudioRecord recorder;
        /**
         * Written on the worker; explicitWake is also read on the main thread when heard is
         * delivered.
         */
        boolean explicitWake;
        boolean interrupt;
        /**
         * record may switch this to NONE when a follow-up reply was only a wake phrase.
         */
        FollowUp followUp;

        Session(FollowUp followUp) {
            this.followUp = followUp;
        }
    }

    /**
     * Audio that led to the wake, replayed into command() so words spoken right after the keyword
     * are not lost; playback is the output that was interrupted, or null.
     */
    private static final class WakeAudio {
        final short[] samples;
        final String keyword;
        final @Nullable VoiceOutput.Playback playback;

        WakeAudio(short[] samples, String keyword, @Nullable VoiceOutput.Playback playback) {
            this.samples = samples;
            this.keyword = keyword;
            this.playback = playback;
        }
    }
}
