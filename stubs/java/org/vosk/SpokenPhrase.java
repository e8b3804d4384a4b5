// Part of the org.vosk stand-in (not in vosk-android): turns phrases into the audio the stand-in
// Recognizer reads, as 16 kHz mono 16-bit PCM, for feeding the microphone stand-in. The encoding
// is described at the top of Recognizer.java. Each phrase gets 0.3 s of silence before it and
// 1 s after it, long enough for the recognizer to end the utterance.
package org.vosk;

import java.text.Normalizer;

public final class SpokenPhrase {
    public static final int SAMPLE_RATE = 16_000;
    private static final int LEADING = SAMPLE_RATE * 3 / 10;
    private static final int TRAILING = SAMPLE_RATE;
    private static final int CHARACTER = SAMPLE_RATE * 40 / 1000;
    private static final int HALF_PERIOD = 8;

    private SpokenPhrase() {
    }

    /** The phrases one after another, each as its own utterance. */
    public static short[] samples(String... phrases) {
        int length = 0;
        String[] texts = new String[phrases.length];
        for (int index = 0; index < phrases.length; index++) {
            texts[index] = Normalizer.normalize(phrases[index], Normalizer.Form.NFC);
            length += LEADING + texts[index].length() * CHARACTER + TRAILING;
        }
        short[] samples = new short[length];
        int offset = 0;
        for (String text : texts) {
            offset += LEADING;
            for (int position = 0; position < text.length(); position++) {
                char character = text.charAt(position);
                if (character == 0 || character > Recognizer.LAST_CODE) {
                    throw new IllegalArgumentException("Cannot encode '" + character + "' in: " + text);
                }
                int level = Recognizer.BASE_LEVEL
                        + Recognizer.LEVEL_STEP * (2 * character + position % 2);
                for (int sample = 0; sample < CHARACTER; sample++) {
                    samples[offset++] = (short) ((sample / HALF_PERIOD) % 2 == 0 ? level : -level);
                }
            }
            offset += TRAILING;
        }
        return samples;
    }

    /** The same audio as {@link #samples}, as little-endian bytes. */
    public static byte[] bytes(String... phrases) {
        return littleEndian(samples(phrases));
    }

    public static byte[] littleEndian(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int index = 0; index < samples.length; index++) {
            bytes[2 * index] = (byte) samples[index];
            bytes[2 * index + 1] = (byte) (samples[index] >> 8);
        }
        return bytes;
    }
}
