/*
 * Shows a card at the bottom of the system assistant overlay that listens for speech as soon as it
 * appears, or takes typed text, and routes each command one of three ways. Media commands go to
 * MusicControls, and three fixed "open app" phrases launch another app directly. Anything else is
 * handed to MainActivity through an intent that carries a random token. The static token, command
 * and issue time are shared between the panel that writes them and takeCommand, which gives the
 * command out at most once. While listening, the panel suspends a running WakeService and resumes
 * it when the panel hides or is destroyed.
 */
package pe.brimelix.demo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/** Panel del asistente que atiende comandos breves o los pasa a la app. */
public final class ArgosAssistantSession extends VoiceInteractionSessionService {
    /**
     * Intent extra key that carries the token; the command text itself never travels in the
     * intent.
     */
    private static final String EXTRA = "pe.brimelix.demo.AssistantAction";
    /**
     * Shared static state holds only one pending command, so a newer send replaces an older one
     * that was never taken.
     */
    private static String token;
    private static String command;
    private static long issued;

    /**
     * Each session gets a fresh Panel.
     */
    @Override public VoiceInteractionSession onNewSession(Bundle args) {
        return new Panel(this);
    }

    /** Consume el comando pendiente si la intención trae el token vigente y no ha caducado. */
    static String takeCommand(Intent intent) {
        if (token == null || !token.equals(intent.getStringExtra(EXTRA))) return null;
        // On a match the extra is removed and the token cleared, so the same intent delivered
        // again yields null.
        intent.removeExtra(EXTRA);
        token = null;
        // Example: issued at elapsed time 100000 ms and taken at 125000 ms gives 25000 > 20000, so
        // null is returned, yet the command is still discarded. elapsedRealtime is not affected by
        // changes to the wall clock.
        boolean fresh = SystemClock.elapsedRealtime() - issued <= 20_000;
        String result = fresh ? command : null;
        command = null;
        return result;
    }

    /**
     * The views are built in onCreateContentView, so methods that may run earlier check status for
     * null.
     */
    private static final class Panel extends VoiceInteractionSession
            implements OfflineSpeech.Listener {
        private TextView status;
        private EditText input;
        private OfflineSpeech speech;
        /**
         * True only between onShow and onHide or onDestroy; speech callbacks that arrive outside
         * that window are ignored.
         */
        private boolean visible;
        /**
         * Records whether this panel suspended WakeService, so finishListening resumes only what
         * it paused.
         */
        private boolean restoreWake;
        Panel(Context context) { super(context); }

        @Override public View onCreateContentView() {
            Context c = getContext();
            FrameLayout root = new FrameLayout(c);
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(12), dp(16), dp(14));
            GradientDrawable paper = new GradientDrawable();
            paper.setColor(0xFF142431);
            paper.setCornerRadius(dp(18));
            card.setBackground(paper);

            status = new TextView(c);
            status.setTextColor(0xFF8CF1D2);
            status.setTextSize(17);
            card.addView(status);
            input = new EditText(c);
            input.setSingleLine(true); input.setTextColor(Color.WHITE);
            input.setHintTextColor(0xFFC1CBD2);
            input.setHint("Ej. ruta a Casa de mamá");
            card.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            LinearLayout actions = new LinearLayout(c);
            // The buttons share the row evenly, through weight 1 in button().
            button(actions, "Hablar", this::hear);
            button(actions, "Enviar", () -> send(input.getText().toString()));
            button(actions, "Cerrar", this::hide);
            card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            FrameLayout.LayoutParams place =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            place.setMargins(dp(14), 0, dp(14), dp(14));
            root.addView(card, place);
            return root;
        }

        @Override public void onShow(Bundle args, int flags) {
            // Listening starts automatically every time the panel appears.
            super.onShow(args, flags); visible = true; hear();
        }
        @Override public void onHide() {
            // Closes the recognizer and resumes the wake service before the base class hides the
            // panel.
            visible = false; finishListening(); super.onHide();
        }
        @Override public void onDestroy() {
            visible = false; finishListening(); super.onDestroy();
        }

        @Override public void ready() {}
        @Override public void activated() {}
        @Override public void followingUp(OfflineSpeech.FollowUp type) {
            if (visible && status != null) status.setText("Argos · Escuchando");
        }
        @Override public void level(float value) {}
        @Override public void interrupted(VoiceOutput.Playback playback) {}
        /**
         * An empty or blank result only prompts the user; anything else is sent as if it had been
         * typed.
         */
        @Override public void heard(String value, boolean explicitWake) {
            if (!visible || status == null) return;
            if (value == null || value.trim().isEmpty()) {
                status.setText("Argos · Pulsa Hablar o escribe");
                return;
            }
            send(value);
        }
        @Override public void error(String value) {
            if (visible && status != null) status.setText(value);
        }

        private void hear() {
            if (status == null) return;
            Context c = getContext();
            if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                status.setText("Argos · Activa el permiso de micrófono en la app o escribe aquí");
                return;
            }
            // A second tap while recognition is running is ignored.
            if (speech != null && speech.isActive()) return;
            // Detiene la voz que esté sonando antes de escuchar.
            VoiceOutput.Playback speaking = VoiceOutput.activePlayback();
            VoiceOutput.stopActive(speaking);
            // The recognizer is created once and reused for later taps until finishListening
            // releases it.
            if (speech == null) {
                // Suspends only a service that is running and not already suspended, so one
                // suspended elsewhere stays suspended after the panel closes.
                restoreWake = WakeService.isRunning() && !WakeService.isSuspended();
                if (restoreWake) WakeService.suspend(true);
                speech = new OfflineSpeech(c, this);
            }
            status.setText("Argos · Preparando la escucha");
            speech.start(OfflineSpeech.FollowUp.DIRECT);
        }

        private void finishListening() {
            if (speech != null) { speech.close(); speech = null; }
            if (restoreWake) { restoreWake = false; WakeService.suspend(false); }
        }

        /**
         * Accepts 1 to 240 characters after trimming. The order matters: a media command is tried
         * first, then an "open app" phrase, and only then the handoff to MainActivity.
         */
        private void send(String value) {
            String text = value.trim();
            if (text.isEmpty() || text.length() > 240) {
                status.setText("Argos · Escribe o di un comando breve");
                return;
            }
            Context c = getContext();
            // A non-null dispatch result means MusicControls handled the command, so the panel
            // closes.
            if (MusicControls.dispatch(c, Commands.parse(text).kind) != null) {
                hide(); return;
            }
            String normalized = Commands.commandWords(text);
            // Matches the normalized words "abre" followed by one of three fixed app names,
            // optionally ending in "al lado".
            if (normalized.matches("abre (?:google maps|youtube music|spotify)(?: al lado)?")) {
                openApp(normalized); return;
            }
            // Token, command and time are set before the activity starts, so takeCommand can find
            // them when the intent is handled.
            token = UUID.randomUUID().toString();
            command = text;
            issued = SystemClock.elapsedRealtime();
            try {
                startVoiceActivity(new Intent(c, MainActivity.class)
                        .putExtra(EXTRA, token)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP));
                hide();
            } catch (ActivityNotFoundException | SecurityException e) {
                // Clears the pending command, so a later intent can't pick up one that was never
                // delivered.
                token = null; command = null;
                status.setText("Argos · Abre la aplicación para ejecutar este comando");
            }
        }

        private void openApp(String normalized) {
            Context c = getContext();
            // Any match that doesn't name one of the first two apps falls through to the third
            // package.
            String packageName = normalized.contains("google maps")
                    ? "com.google.android.apps.maps"
                    : normalized.contains("youtube music")
                    ? "com.google.android.apps.youtube.music" : "com.spotify.music";
            Intent intent = c.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                status.setText("Argos · Ese reproductor o mapa no está disponible");
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This suffix asks for the app to open beside the current one, through
            // LAUNCH_ADJACENT, where the system supports split screen.
            if (normalized.endsWith(" al lado"))
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            try { c.startActivity(intent); hide(); }
            catch (ActivityNotFoundException | SecurityException e) {
                status.setText("Argos · Android no abrió esa aplicación");
            }
        }
        private void button(LinearLayout row, String label, Runnable action) {
            Button button = new Button(getContext());
            button.setText(label); button.setAllCaps(false);
            button.setOnClickListener(view -> action.run());
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        private int dp(int value) {
            // Converts dp to pixels with rounding: at density 2.75, 16 dp becomes 44 px.
            return Math.round(value * getContext().getResources().getDisplayMetrics().density);
        }
    }
}
