// Stand-in for org.vosk.Recognizer (vosk-android, the Vosk offline speech recognizer).
//
// It cannot hear. It reads text that the audio carries in this stand-in's own encoding, which
// SpokenPhrase writes, and answers in Vosk's JSON: {"text" : "…"} and {"partial" : "…"}.
//
// Encoding (16-bit mono PCM; SpokenPhrase writes it at 16 kHz):
// - Silence: every sample whose magnitude is below 1,500. Zeros and low noise carry nothing.
// - A character with code point c (U+0001 to U+02FF) is a 40 ms square wave of 1 kHz (8 samples
//   at +L, 8 at -L) with level L = 2,000 + 16 × (2c + p), where p is the character's position in
//   the phrase modulo 2, so two equal characters in a row still have different levels.
// - Decoding reads only the magnitude of each sample: a run of at least 2 ms at one level is one
//   character, and a change of level starts the next one. Anything else (silence, noise) is a
//   pause. The decoder keeps its state between calls, so the audio may come in chunks of any size.
// - Text is given as a recognizer writes it: lower case, and anything but letters and digits
//   separates words. A pause of 0.1 s or more inside an utterance also separates words.
// - Endpoint: 0.5 s of pause after a character ends the utterance; acceptWaveForm then returns
//   true and getResult() gives its text. 5 s of pause with no character ends an empty utterance.
// - With a grammar (a JSON array of phrases, may hold "[unk]"), the words heard are matched, case
//   and accents aside, against the phrases, longest first; only those phrases are given, each word
//   that starts none of them as "[unk]" (or nothing when the grammar has no "[unk]").
package org.vosk;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    static final int SILENCE_LEVEL = 1_500;
    static final int BASE_LEVEL = 2_000;
    static final int LEVEL_STEP = 16;
    static final int LAST_CODE = 0x2FF;

    private final int minimumRun;
    private final int wordGap;
    private final int endpoint;
    private final int idleEndpoint;
    private final List<String> phrases = new ArrayList<>();
    private final List<String[]> phraseWords = new ArrayList<>();
    private final boolean grammar;
    private boolean unknown;

    private final StringBuilder heard = new StringBuilder();
    private String ended;
    private int level = -1;
    private int run;
    private int silence;

    public Recognizer(Model model, float sampleRate) throws IOException {
        this(model, sampleRate, null);
    }

    /**
     * The model argument is never used, so every Model gives the same behaviour. Vosk decodes with
     * the model's acoustic and language data.
     */
    public Recognizer(Model model, float sampleRate, String grammarJson) throws IOException {
        minimumRun = Math.max(1, Math.round(sampleRate * 0.002f));
        wordGap = Math.round(sampleRate * 0.1f);
        endpoint = Math.round(sampleRate * 0.5f);
        idleEndpoint = Math.round(sampleRate * 5f);
        grammar = grammarJson != null;
        if (grammar) {
            try {
                JSONArray list = new JSONArray(grammarJson);
                for (int index = 0; index < list.length(); index++) {
                    String phrase = list.getString(index);
                    if (phrase.equals("[unk]")) {
                        unknown = true;
                    } else if (!words(phrase).isEmpty()) {
                        phrases.add(phrase);
                        phraseWords.add(fold(words(phrase)).split(" "));
                    }
                }
            } catch (JSONException exception) {
                throw new IOException("Invalid grammar: " + grammarJson, exception);
            }
        }
    }

    /** Returns true when an utterance ended within these samples. */
    public boolean acceptWaveForm(short[] data, int len) {
        boolean utteranceEnded = false;
        for (int index = 0; index < len; index++) {
            int magnitude = Math.abs(data[index]);
            int value = magnitude < SILENCE_LEVEL
                    ? -1 : Math.round((magnitude - BASE_LEVEL) / (float) LEVEL_STEP);
            if (value != level) {
                level = value;
                run = 0;
            }
            run++;
            if (value >= 2 && value >> 1 <= LAST_CODE && run >= minimumRun) {
                if (run == minimumRun) {
                    heard.append((char) (value >> 1));
                }
                silence = 0;
                continue;
            }
            // Silence, and noise that holds no character level for long enough, is a pause.
            silence++;
            if (heard.length() > 0 && silence == wordGap) {
                heard.append(' ');
            }
            if (silence >= (heard.length() > 0 ? endpoint : idleEndpoint)) {
                finish();
                utteranceEnded = true;
            }
        }
        return utteranceEnded;
    }

    public String getResult() {
        String text = ended != null ? ended : take();
        ended = null;
        return json("text", text);
    }

    public String getPartialResult() {
        return json("partial", words(heard.toString()));
    }

    public String getFinalResult() {
        String text = join(ended, take());
        ended = null;
        return json("text", text);
    }

    public void reset() {
        ended = null;
        take();
    }

    /**
     * Vosk frees the native recognizer on close. Here close only resets, and the object stays
     * usable afterwards.
     */
    @Override
    public void close() {
        reset();
    }

    private void finish() {
        ended = join(ended, take());
    }

    private String take() {
        String text = words(heard.toString());
        heard.setLength(0);
        level = -1;
        run = 0;
        silence = 0;
        return text;
    }

    private String json(String key, String text) {
        return "{\n  \"" + key + "\" : " + JSONObject.quote(grammar ? match(text) : text) + "\n}";
    }

    /** Replaces the words heard with grammar phrases, longest match first. */
    private String match(String text) {
        if (text.isEmpty()) {
            return "";
        }
        String[] spoken = fold(text).split(" ");
        StringBuilder result = new StringBuilder();
        int position = 0;
        while (position < spoken.length) {
            int best = -1;
            for (int index = 0; index < phrases.size(); index++) {
                String[] candidate = phraseWords.get(index);
                if (startsAt(spoken, position, candidate)
                        && (best < 0 || candidate.length > phraseWords.get(best).length)) {
                    best = index;
                }
            }
            String piece = best >= 0 ? phrases.get(best) : unknown ? "[unk]" : "";
            position += best >= 0 ? phraseWords.get(best).length : 1;
            if (!piece.isEmpty()) {
                result.append(result.length() > 0 ? " " : "").append(piece);
            }
        }
        return result.toString();
    }

    private static boolean startsAt(String[] spoken, int position, String[] phrase) {
        if (position + phrase.length > spoken.length) {
            return false;
        }
        for (int index = 0; index < phrase.length; index++) {
            if (!spoken[position + index].equals(phrase[index])) {
                return false;
            }
        }
        return true;
    }

    private static String join(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        return second.isEmpty() ? first : first + " " + second;
    }

    /** Lower case words separated by single spaces; anything but letters and digits separates. */
    private static String words(String text) {
        StringBuilder result = new StringBuilder();
        for (char character : text.toLowerCase(Locale.ROOT).toCharArray()) {
            result.append(Character.isLetterOrDigit(character) ? character : ' ');
        }
        return result.toString().trim().replaceAll(" +", " ");
    }

    private static String fold(String words) {
        return Normalizer.normalize(words, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }
}
