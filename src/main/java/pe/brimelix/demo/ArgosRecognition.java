/*
 * Serves Android speech recognition requests by running one OfflineSpeech capture and relaying its
 * listener callbacks to the requesting Callback. onStartListening rejects callers other than the
 * system and this app, and rejects a second request while one is active. It then pauses the wake
 * service if it was running and starts capture. heard() and error() deliver the outcome.
 * finishCapture() then clears the client, closes the capture and resumes the wake service. The
 * fields client, speech and restoreWake hold the state of the current request, and every path
 * reads them.
 */
package pe.brimelix.demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Recognition service that captures one utterance with the offline recognizer
 * and returns it as text. Only the system and this app may call it, and one
 * request is served at a time.
 */
public final class ArgosRecognition extends RecognitionService
        implements OfflineSpeech.Listener {
    private OfflineSpeech speech;
    private Callback client;
    /**
     * True only when this request suspended the wake service, so finishCapture resumes it once and
     * never resumes a suspension made elsewhere.
     */
    private boolean restoreWake;

    @Override
    protected void onStartListening(Intent request, Callback callback) {
        int uid = callback.getCallingUid();
        if (uid != Process.SYSTEM_UID && uid != Process.myUid()) {
            fail(callback, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            return;
        }
        // A non-null client means a request is in progress; the newcomer gets a busy error and the
        // running capture is left untouched.
        if (client != null) {
            fail(callback, SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            return;
        }
        client = callback;
        restoreWake = WakeService.isRunning() && !WakeService.isSuspended();
        if (restoreWake) WakeService.suspend(true);
        speech = new OfflineSpeech(this, this);
        speech.start(OfflineSpeech.FollowUp.DIRECT);
    }

    @Override
    protected void onCancel(Callback callback) {
        // Only the active request can cancel; a callback from an earlier or rejected request is
        // ignored.
        if (client == callback) finishCapture();
    }

    @Override
    protected void onStopListening(Callback callback) {
        // What was captured so far is recognized and delivered through heard().
        if (client == callback && speech != null) speech.finish();
    }

    @Override
    public void onDestroy() {
        finishCapture();
        super.onDestroy();
    }

    /**
     * Repeated calls do nothing more, because client and speech are already null and restoreWake
     * is already false.
     */
    private void finishCapture() {
        client = null;
        if (speech != null) {
            speech.close();
            speech = null;
        }
        if (restoreWake) {
            restoreWake = false;
            WakeService.suspend(false);
        }
    }

    private static void fail(Callback callback, int error) {
        try {
            callback.error(error);
        } catch (RemoteException ignored) {
            // Request died before Android delivered the failure.
        }
    }

    @Override public void ready() {}
    @Override public void activated() {}
    @Override public void interrupted(VoiceOutput.Playback reply) {}
    @Override public void level(float level) {}

    @Override
    public void followingUp(OfflineSpeech.FollowUp next) {
        // The field is read once into a local because finishCapture may clear it while this
        // callback is running.
        Callback target = client;
        if (target == null) return;
        try {
            // Each follow-up tells the client the recognizer is ready for speech; if the client
            // can no longer be reached, the capture ends.
            target.readyForSpeech(new Bundle());
        } catch (RemoteException e) {
            finishCapture();
        }
    }

    @Override
    public void heard(String text, boolean explicitWake) {
        Callback target = client;
        if (target == null) return;
        // Null or whitespace-only text is reported as ERROR_NO_MATCH, not as an empty result list.
        if (text != null && !text.trim().isEmpty()) {
            Bundle results = new Bundle();
            ArrayList<String> strings = new ArrayList<>();
            strings.add(text);
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, strings);
            try {
                target.results(results);
            } catch (RemoteException ignored) {
                // Request died before Android delivered the result.
            }
        } else {
            fail(target, SpeechRecognizer.ERROR_NO_MATCH);
        }
        // Every outcome, delivered or failed, ends the request and frees the service for the next
        // caller.
        finishCapture();
    }

    @Override
    public void error(String message) {
        if (client != null) fail(client, SpeechRecognizer.ERROR_AUDIO);
        finishCapture();
    }
}
