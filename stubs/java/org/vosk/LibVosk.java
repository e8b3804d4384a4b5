// Stand-in for org.vosk.LibVosk (vosk-android): the native library's global settings. The
// stand-in recognizer writes no log, so the level is only kept.
package org.vosk;

public final class LibVosk {
    private static LogLevel level = LogLevel.WARNINGS;

    private LibVosk() {
    }

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }
}
