// Stand-in for com.k2fsa.sherpa.onnx.OfflineTts (sherpa-onnx's Kotlin API, an offline neural text
// to speech engine). It is a plain synthesizer, not a neural network:
// - The voice file (the VITS "model") is a small properties text: sample_rate (Hz) and base_hz,
//   the voice's lowest pitch. tokens.txt lists "<symbol> <id>" per line, as Piper's does. Loading
//   fails when either is missing or unreadable, or when the espeak-ng-data folder is missing.
// - generate() gives, for each letter or digit of the text that tokens.txt lists, a 70 ms tone at
//   base_hz raised by (id mod 12) semitones; a space or other mark gives 80 ms of silence and a
//   sentence end (. ! ? ;) 240 ms. Durations are divided by the speed. Text with no listed letter
//   gives no samples.
// Paths are files when the AssetManager is null, otherwise asset names.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * sherpa-onnx's class also offers sampleRate(), numSpeakers() and generation with a callback,
 * which this stub lacks.
 */
public class OfflineTts {
    private final int sampleRate;
    private final float baseHz;
    private final Map<Integer, Integer> tokens = new HashMap<>();
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        Properties voice = new Properties();
        try (InputStream input = open(assetManager, vits.model)) {
            voice.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read the model " + vits.model, exception);
        }
        try {
            sampleRate = Integer.parseInt(voice.getProperty("sample_rate", "").trim());
            baseHz = Float.parseFloat(voice.getProperty("base_hz", "").trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a voice model: " + vits.model, exception);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                open(assetManager, vits.tokens), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                // "<symbol> <id>"; the space symbol's line is "  <id>". Symbols of more than one
                // character are not used here.
                int split = line.lastIndexOf(' ');
                String symbol = split > 0 ? line.substring(0, split) : "";
                if (symbol.codePointCount(0, symbol.length()) == 1) {
                    tokens.put(symbol.codePointAt(0), Integer.parseInt(line.substring(split + 1).trim()));
                }
            }
        } catch (IOException | NumberFormatException exception) {
            throw new IllegalArgumentException("Cannot read the tokens " + vits.tokens, exception);
        }
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("No tokens in " + vits.tokens);
        }
        if (assetManager == null && !vits.dataDir.isEmpty() && !new File(vits.dataDir).isDirectory()) {
            throw new IllegalArgumentException("No espeak-ng data in " + vits.dataDir);
        }
    }

    /**
     * sid is ignored, so every speaker id sounds the same. sherpa-onnx uses it to pick a speaker
     * of a multi-speaker voice.
     */
    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) {
            throw new IllegalStateException("The synthesizer was released");
        }
        float pace = speed > 0 ? speed : 1f;
        int tone = Math.round(sampleRate * 0.07f / pace);
        int pause = Math.round(sampleRate * 0.08f / pace);
        int stop = pause * 3;
        int fade = sampleRate / 200;
        String lower = text.toLowerCase(Locale.ROOT);
        float[] samples = new float[lower.length() * Math.max(tone, stop)];
        int length = 0;
        int voiced = 0;
        for (int index = 0; index < lower.length(); index = lower.offsetByCodePoints(index, 1)) {
            int character = lower.codePointAt(index);
            Integer id = tokens.get(character);
            if (Character.isLetterOrDigit(character)) {
                if (id == null) {
                    continue;
                }
                double hz = baseHz * Math.pow(2, (id % 12) / 12.0);
                for (int sample = 0; sample < tone; sample++) {
                    float envelope = Math.min(1f, Math.min(sample, tone - 1 - sample) / (float) fade);
                    samples[length++] = (float) (0.5 * envelope
                            * Math.sin(2 * Math.PI * hz * sample / sampleRate));
                }
                voiced++;
            } else {
                length += ".!?;".indexOf(character) >= 0 ? stop : pause;
            }
        }
        return new GeneratedAudio(voiced == 0 ? new float[0] : Arrays.copyOf(samples, length), sampleRate);
    }

    /**
     * sherpa-onnx frees the native engine here. This stub only sets a flag, after which generate
     * throws IllegalStateException.
     */
    public void release() {
        released = true;
    }

    private static InputStream open(AssetManager assetManager, String path) throws IOException {
        return assetManager == null ? new FileInputStream(path) : assetManager.open(path);
    }
}
