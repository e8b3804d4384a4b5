/*
 * Runs text generation through a native library on one background thread and keeps only the newest
 * request alive. submit numbers each request, asks the native side to cancel the previous one, and
 * queues work that is skipped if a newer request has arrived. A result reaches the main looper
 * callback only if its request is still the newest. After each run, a release of native resources
 * is scheduled 45 seconds later; the next run or release cancels it. When the library is
 * unavailable, submit still answers with an empty string.
 */
package pe.brimelix.demo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class QwenRuntime {
    /**
     * Loading is tried once at class initialisation. On failure AVAILABLE stays false and every
     * native call is skipped.
     */
    private static final boolean AVAILABLE = load();
    private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor();
    private static final AtomicLong REQUEST = new AtomicLong();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside tasks on WORK, so its single thread serialises every access.
     */
    private static ScheduledFuture<?> idle;

    private QwenRuntime() {}

    static boolean available() { return AVAILABLE; }

    static ActivityManager.MemoryInfo memory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        // Without the service, the returned MemoryInfo keeps its default zero fields.
        if (manager != null) manager.getMemoryInfo(info);
        return info;
    }

    private static boolean load() {
        if (!android.os.Process.is64Bit()) return false;
        try { System.loadLibrary("argos_qwen"); return true; }
        catch (LinkageError | SecurityException ignored) { return false; }
    }

    static long submit(File file, QwenModel.Variant variant, String instruction,
                       String context, int randomSeed, Consumer<String> callback) {
        long id = REQUEST.incrementAndGet();
        // Cancelling the previous id natively lets a running generate stop early.
        if (id > 1) cancel(id - 1);
        WORK.execute(() -> {
            // Queued tasks that were superseded exit without running or calling back.
            if (id != REQUEST.get()) return;
            // Cancelling the pending release keeps native resources loaded between back-to-back
            // requests.
            if (idle != null) idle.cancel(false);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String answer = "";
            // The model is used only when the file has the exact expected size; otherwise the
            // answer stays empty.
            if (AVAILABLE && file.isFile() && file.length() == variant.size) {
                try {
                    // Half the cores, clamped to 1..3: 8 cores give 3, 4 give 2, and 1 gives 1.
                    int threads = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 2));
                    // An empty context uses the answer timeout (24 s for SMALL); otherwise the
                    // command timeout applies (17 s).
                    int timeout = context.isEmpty() ? variant.answerSeconds : variant.commandSeconds;
                    byte[] result = generate(utf8(file.getAbsolutePath()), utf8(instruction),
                            utf8(context), randomSeed, threads, id, timeout);
                    if (result != null) answer = new String(result, StandardCharsets.UTF_8).trim();
                } catch (RuntimeException | LinkageError failure) {
                    Log.w("ArgosQwen", "Local inference failed", failure);
                }
            }
            String response = answer;
            // The id is checked again on the main thread, so an answer superseded while it was
            // being posted is dropped.
            MAIN.post(() -> { if (id == REQUEST.get()) callback.accept(response); });
            if (AVAILABLE) idle = WORK.schedule(QwenRuntime::releaseNative, 45, TimeUnit.SECONDS);
        });
        return id;
    }

    static void cancel(long id) {
        // Ids of 0 or below, and calls made while the library is unavailable, are ignored.
        if (AVAILABLE && id > 0) cancelNative(id);
    }

    static void release() {
        if (!AVAILABLE) return;
        // Queued behind any pending generation, so it never runs during one.
        WORK.execute(() -> {
            if (idle != null) idle.cancel(false);
            releaseNative();
        });
    }

    private static byte[] utf8(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    private static native byte[] generate(byte[] model, byte[] instruction, byte[] context,
                                          int randomSeed, int threads, long id, int timeoutSeconds);
    private static native void cancelNative(long id);
    private static native void releaseNative();
}
