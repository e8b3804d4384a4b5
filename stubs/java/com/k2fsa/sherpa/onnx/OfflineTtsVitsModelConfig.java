// Stand-in for com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig (sherpa-onnx's Kotlin API): where a
// VITS/Piper voice's files are. OfflineTts reads them.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    String model = "";
    String tokens = "";
    String dataDir = "";

    public void setModel(String model) {
        this.model = model;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
}
