// Stand-in for com.k2fsa.sherpa.onnx.OfflineTtsConfig (sherpa-onnx's Kotlin API): the settings an
// OfflineTts is built from. The stand-in synthesizer speaks sentence by sentence in one pass, so
// the sentence batch size is only kept.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    int maxNumSentences = 1;

    public OfflineTtsModelConfig getModel() {
        return model;
    }

    public void setMaxNumSentences(int maxNumSentences) {
        this.maxNumSentences = maxNumSentences;
    }
}
