// Stand-in for org.vosk.Model (vosk-android): a speech model loaded from an unpacked model folder.
// Like the real loader it fails with an IOException unless the folder holds the acoustic model
// am/final.mdl; the stand-in recognizer needs nothing else from it (see Recognizer).
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        // Only the file's presence is checked; nothing is read.
        if (!new File(path, "am/final.mdl").isFile()) {
            throw new IOException("Failed to create a model: no am/final.mdl in " + path);
        }
    }

    @Override
    public void close() {
        // Nothing native to free.
    }
}
