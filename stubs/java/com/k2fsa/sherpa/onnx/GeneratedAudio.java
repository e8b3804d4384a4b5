// Stand-in for com.k2fsa.sherpa.onnx.GeneratedAudio (sherpa-onnx's Kotlin API): the samples an
// OfflineTts made (floats in -1..1, mono) and their sample rate; save() writes them as a 16-bit
// PCM WAV file.
package com.k2fsa.sherpa.onnx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /**
     * sherpa-onnx's class also exposes the sample rate as a public property. This stub has no
     * getter for it, so the rate is used only inside save().
     */
    public float[] getSamples() {
        return samples;
    }

    public boolean save(String filename) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + samples.length * 2)
                .put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put(new byte[] {'d', 'a', 't', 'a'}).putInt(samples.length * 2);
        for (float sample : samples) {
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767));
        }
        try (FileOutputStream output = new FileOutputStream(filename)) {
            output.write(wav.array());
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
