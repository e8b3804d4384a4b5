/*
 * Interprets transcripts heard while a voice response is playing. It detects a wake word or a
 * spoken request to wait, and checks whether a second transcript confirms a pending marker. It
 * strips wait and correction openers to recover the actual command, and reads questions about a
 * route choice. It also shortens answers to a single brief sentence. In correction, WAIT_PREFIX
 * and CORRECTION are applied in that order, so a wait opener is removed before a correction
 * opener.
 */
package pe.brimelix.demo;

import java.text.BreakIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure rules that interpret speech heard over a foreground guidance voice. */
final class VoiceInterruption {
    /**
     * Matched against the output of Commands.normalize, so it has no case flag. WAIT_PREFIX runs
     * on raw text instead, so it carries case-insensitive Unicode flags and also consumes the
     * punctuation that follows.
     */
    private static final Pattern WAIT = Pattern.compile("^(?:espera|para un momento|un momento)\\b");
    private static final Pattern WAIT_PREFIX = Pattern.compile(
            "(?iu)^(?:espera|para un momento|un momento)\\b[\\s,.:;!?¡¿]*");
    /**
     * An optional leading "no" is followed by a correction phrase, for example "No, dije
     * Miraflores" becomes "Miraflores" after replaceFirst.
     */
    private static final Pattern CORRECTION = Pattern.compile(
            "(?iu)^(?:no[\\s,.:;!?¡¿]+)?(?:dije(?: que)?|quise decir|quería decir|queria decir)\\b[\\s,.:;!?¡¿]*");
    private static final Pattern CHOICE_DETAIL = Pattern.compile(
            "^(?:que quisiste decir con|que lugar era|cual era|cual es|repite|dime cual es) (.+)$");
    private static final Pattern STANDALONE_WAKE_SOUND = Pattern.compile("(?:oye )?(?:arcos|la voz|la luz)");
    /**
     * The lookahead leaves the following word in place, so only the misheard wake sound is
     * removed: "largos, espera" becomes "espera".
     */
    private static final Pattern WAKE_SOUND_PREFIX = Pattern.compile(
            "(?iu)^(?:art voz|arte voz|largos)[\\s,.:;!?¡¿]+(?=(?:espera|no|dije|quise decir)\\b)");

    private VoiceInterruption() {}

    /** A recognized wake word, or "espera" when the text starts with a request to wait. */
    static String marker(String text) {
        String wake = Commands.wakeKeyword(text);
        if (!wake.isEmpty()) return wake;
        return WAIT.matcher(Commands.normalize(text)).find() ? "espera" : "";
    }

    /** Like {@link #marker}, but also accepts a lone noisy "arcos" transcript as "argos". */
    static String candidate(String text) {
        String exact = marker(text);
        if (!exact.isEmpty()) return exact;
        return Commands.normalize(text).matches("^arcos(?: unk)?$") ? "argos" : "";
    }

    /**
     * A first transcript set a marker, and the second one confirms it if it yields the same
     * marker. For "espera" the bare sound "spa" also counts. For "argos" a whole-transcript wake
     * sound or a noisy prefix before a command word also counts.
     */
    static boolean confirms(String wake, String text) {
        if (wake.equals(marker(text))) return true;
        String normalized = Commands.normalize(text);
        if (wake.equals("espera")) return normalized.equals("spa");
        return wake.equals("argos")
                && (STANDALONE_WAKE_SOUND.matcher(normalized).matches()
                || WAKE_SOUND_PREFIX.matcher(text).find());
    }

    /**
     * An empty wake word means the whole text is treated as the command. "espera" yields a command
     * only when the text itself opens with a wait request. Otherwise the text after the spoken
     * wake word is used, then the text after a noisy wake prefix, and "" when neither is found.
     */
    static String afterWake(String text, String wake) {
        if (wake.isEmpty()) return correction(text);
        if (wake.equals("espera")) return marker(text).equals("espera") ? correction(text) : "";
        String rest = Commands.afterSpokenWake(text, wake);
        if (rest != null) return correction(rest);
        String withoutSound = WAKE_SOUND_PREFIX.matcher(text).replaceFirst("");
        return !withoutSound.equals(text) ? correction(withoutSound) : "";
    }

    /**
     * Worked example: "Espera, no, dije Surco" loses "Espera, " and then "no, dije ", leaving
     * "Surco".
     */
    static String correction(String text) {
        String withoutWait = WAIT_PREFIX.matcher(text.trim()).replaceFirst("");
        return CORRECTION.matcher(withoutWait).replaceFirst("").trim();
    }

    /**
     * CORRECTION is anchored with ^, so find only succeeds when the trimmed text opens with a
     * correction phrase.
     */
    static boolean beginsCorrection(String text) {
        return CORRECTION.matcher(text.trim()).find();
    }

    /** Interprets detail questions about a route choice; returns -1 when the text is not one. */
    static int choiceDetail(String text) {
        Matcher match = CHOICE_DETAIL.matcher(Commands.commandWords(text));
        return match.matches() ? Commands.routeChoice(match.group(1)) : -1;
    }

    /** Keeps only the first sentence, cut at a word boundary to at most 160 characters. */
    static String briefAnswer(String answer) {
        String clean = answer.trim();
        if (clean.isEmpty()) return "";
        BreakIterator sentences = BreakIterator.getSentenceInstance(new Locale("es", "PE"));
        sentences.setText(clean);
        sentences.first();
        // next returns the end offset of the first sentence; if no boundary is reported, the whole
        // trimmed text is kept.
        int firstEnd = sentences.next();
        if (firstEnd != BreakIterator.DONE) clean = clean.substring(0, firstEnd).trim();
        if (clean.length() <= 160) return clean;
        // lastIndexOf finds the last space at or before index 160, and the cut excludes that
        // space. For example, with spaces at 150 and 170 the result is 150 characters long.
        // Without a usable space the text is cut hard at 160.
        int cut = clean.lastIndexOf(' ', 160);
        return clean.substring(0, cut > 0 ? cut : 160);
    }

    /**
     * Unlike briefAnswer, this marks the cut with an ellipsis, so the result can be one character
     * longer than max. For example, "uno dos tres" with max 6 finds the space at 3 and returns
     * "uno…".
     */
    static String concise(String text, int max) {
        if (text.length() <= max) return text;
        int separator = text.lastIndexOf(' ', max);
        return text.substring(0, separator > 0 ? separator : max).trim() + '…';
    }
}
