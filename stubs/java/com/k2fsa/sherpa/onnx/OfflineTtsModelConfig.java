// Stand-in for com.k2fsa.sherpa.onnx.OfflineTtsModelConfig (sherpa-onnx's Kotlin API): the model
// part of OfflineTtsConfig. The stand-in synthesizer runs on the calling thread, so the thread
// count is only kept.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    int numThreads = 1;

    public OfflineTtsVitsModelConfig getVits() {
        return vits;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }
}
