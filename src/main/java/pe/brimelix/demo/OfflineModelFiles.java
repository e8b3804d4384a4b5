/*
 * Extracts a zip asset into a directory under the app's files directory once. unpack does no work
 * when the ".ready" marker and the named completion file both exist. Otherwise it writes each file
 * entry whose canonical path lies inside the target, then requires the completion file and creates
 * the marker.
 */
package pe.brimelix.demo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Expands a bundled zip once, rejecting paths that would escape the app's files. */
final class OfflineModelFiles {
    /**
     * synchronized, so two callers cannot extract into the same files at the same time.
     */
    static synchronized File unpack(Context context, String asset, String directory,
            String completeFile) throws IOException {
        File root = context.getFilesDir().getCanonicalFile();
        File target = new File(root, directory);
        File ready = new File(target, ".ready");
        File complete = new File(target, completeFile);
        if (ready.isFile() && complete.isFile()) return target;

        // The trailing separator stops a sibling such as "modelsX" from passing as a path inside
        // "models".
        String prefix = target.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[32768];
        try (ZipInputStream packaged = new ZipInputStream(
                new BufferedInputStream(context.getAssets().open(asset)))) {
            for (ZipEntry entry; (entry = packaged.getNextEntry()) != null;) {
                if (entry.isDirectory()) continue;
                // Names resolve against root, not target, so entries must start with directory +
                // "/". Anything else, including "../" paths, is skipped.
                File output = new File(root, entry.getName()).getCanonicalFile();
                if (!output.getPath().startsWith(prefix)) continue;
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create the model directory");
                }
                // Existing files are overwritten, and the read loop stops at the end of the
                // current entry.
                try (FileOutputStream writer = new FileOutputStream(output)) {
                    int count;
                    while ((count = packaged.read(buffer)) > 0) writer.write(buffer, 0, count);
                }
            }
        }
        // An archive without the completion file throws and leaves no marker, so the next call
        // extracts again.
        if (!complete.isFile() || (!ready.isFile() && !ready.createNewFile())) {
            throw new IOException("Incomplete offline model: " + directory);
        }
        return target;
    }
}
