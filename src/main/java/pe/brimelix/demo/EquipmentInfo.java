/*
 * Builds a one-off device report and shows it in a dialog. `show` collects build identity,
 * supported ABIs, process bitness, RAM, free app storage and two declared hardware features, and
 * appends the text from `cameraReport`. `cameraReport` lists each Camera2 ID with its lens facing
 * via `lensFacing`, then the concurrent camera groups where the API level allows. Every reading
 * that can fail or be missing degrades to a fixed placeholder string, so the dialog is still
 * shown.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class EquipmentInfo {
    private EquipmentInfo() {
    }

    /**
     * Reads everything synchronously on the calling thread and must run where a dialog can be
     * shown for this activity.
     */
    static void show(Activity activity) {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Without the service, `memory` keeps its default `totalMem` of 0, which the `ram` line
        // below turns into the no-reading text.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memory);
        }
        String cpuMode = android.os.Process.is64Bit() ? "proceso de 64 bits" : "proceso de 32 bits";
        String abis = Build.SUPPORTED_ABIS.length == 0
                ? "ABI sin identificar" : TextUtils.join(", ", Build.SUPPORTED_ABIS);
        PackageManager packages = activity.getPackageManager();
        String gps = packages.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                ? "declarado" : "sin declarar";
        String microphone = packages.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                ? "declarado" : "sin declarar";
        String ram = memory.totalMem > 0
                ? formatGb(memory.availMem) + " disponibles de " + formatGb(memory.totalMem)
                : "Sin lectura";
        // `Build.SOC_MODEL` exists only from API 31, so older devices show `Build.HARDWARE`
        // instead.
        String platformLine = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
        String message = Build.MANUFACTURER + " " + Build.MODEL + " · " + platformLine + "\n"
                + "Android " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT + "\n"
                + "Compilación Android · " + Build.DISPLAY + "\n"
                + abis + " · " + cpuMode + "\n\n"
                + "RAM · " + ram + "\n"
                + "Espacio libre · " + formatGb(activity.getFilesDir().getUsableSpace()) + "\n"
                + "GPS " + gps + " · Micrófono " + microphone + "\n\n"
                + cameraReport(activity) + "\n\n"
                + "La posición en el JAC se comprueba viendo la imagen de cada ID. Las entradas AHD "
                + "y 360° pueden quedar reservadas al módulo de la radio.";
        // A null listener on the positive button just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Datos de la radio")
                .setMessage(message)
                .setPositiveButton("Cerrar", null)
                .show();
    }

    /**
     * Returns a multi-line block: a count line, one "ID x · facing" line per camera, then the
     * concurrent-groups section.
     */
    private static String cameraReport(Activity activity) {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        if (cameras == null) {
            return "Servicio Camera2 no disponible";
        }
        String[] ids;
        // If the ID list itself can't be read, the whole section collapses to a single line and no
        // per-ID or group lookup is attempted.
        try {
            ids = cameras.getCameraIdList();
        } catch (CameraAccessException | RuntimeException ignored) {
            return "Entradas Camera2 · sin lectura";
        }
        StringBuilder report = new StringBuilder("Entradas Camera2 · ").append(ids.length)
                .append(" visibles");
        for (String id : ids) {
            report.append("\nID ").append(id).append(" · ");
            // The try is per ID, so one camera whose characteristics fail only marks its own line
            // and the loop goes on.
            try {
                report.append(lensFacing(cameras.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING)));
            } catch (CameraAccessException | RuntimeException ignored) {
                report.append("orientación sin lectura");
            }
        }
        report.append("\n\nGrupos simultáneos Camera2 · ");
        // `getConcurrentCameraIds` needs API 30, so earlier versions get an explanatory line and
        // return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            report.append("consulta disponible desde Android 11");
            return report.toString();
        }

        try {
            List<String> groups = new ArrayList<>();
            // The API returns unordered sets, so IDs are sorted inside each group and then the
            // groups themselves, for stable output; e.g. {"2","0"} prints as "0 + 2". Sorting is
            // by string, so "10" comes before "2".
            for (Set<String> group : cameras.getConcurrentCameraIds()) {
                ArrayList<String> sorted = new ArrayList<>(group);
                Collections.sort(sorted);
                groups.add(TextUtils.join(" + ", sorted));
            }
            Collections.sort(groups);
            report.append(groups.size()).append(" anunciados");
            for (String group : groups) {
                report.append("\nIDs ").append(group);
            }
        } catch (CameraAccessException | RuntimeException ignored) {
            report.append("sin lectura");
        }
        return report.toString();
    }

    /**
     * A missing key (null) and any value other than the three known facings share the same "not
     * declared" text.
     */
    private static String lensFacing(Integer value) {
        if (value == null) {
            return "orientación sin declarar";
        }
        switch (value) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                return "frontal según Android";
            case CameraCharacteristics.LENS_FACING_BACK:
                return "trasera según Android";
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                return "externa según Android";
            default:
                return "orientación sin declarar";
        }
    }

    /**
     * Uses decimal gigabytes (10^9 bytes) with one decimal in the es-PE locale, so 3 500 000 000
     * bytes prints as 3.5 GB with that locale's separator.
     */
    private static String formatGb(long bytes) {
        return String.format(new Locale("es", "PE"), "%.1f GB", bytes / 1_000_000_000d);
    }
}
