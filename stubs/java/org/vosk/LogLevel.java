// Stand-in for org.vosk.LogLevel (vosk-android): the log levels LibVosk.setLogLevel takes. Only the
// level the app sets is here.
package org.vosk;

public enum LogLevel {
    WARNINGS
}
