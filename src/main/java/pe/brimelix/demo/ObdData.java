/*
 * Builds OBD-II mode 01 request strings, checks supported-PID bitmaps and decodes reply text into
 * numbers. Each Signal pairs a PID with its data length and a linear scale and offset, and read
 * pulls the bytes through response before applying them. An ObdData instance is a fixed snapshot
 * of decoded values keyed by signal, with NaN for any signal it lacks.
 */
package pe.brimelix.demo;

import java.util.EnumMap;
import java.util.Locale;

/** OBD-II PID requests and response decoding. */
final class ObdData {
    enum Signal {
        RPM(0x0C, 2, 0.25, 0), SPEED(0x0D, 1, 1, 0), COOLANT(0x05, 1, 1, -40),
        VOLTAGE(0x42, 2, 0.001, 0), GASOLINE(0x2F, 1, 100.0 / 255, 0),
        LOAD(0x04, 1, 100.0 / 255, 0), INTAKE(0x0F, 1, 1, -40),
        THROTTLE(0x11, 1, 100.0 / 255, 0);

        final int pid;
        final int length;
        final double scale;
        final double offset;

        Signal(int pid, int length, double scale, double offset) {
            this.pid = pid;
            this.length = length;
            this.scale = scale;
            this.offset = offset;
        }

        double read(String response) {
            byte[] data = response(response, pid, length);
            if (data == null) return Double.NaN;
            int raw = 0;
            // Bytes combine big-endian: the RPM reply "41 0C 1A F8" gives 0x1AF8 = 6904, and 6904
            // × 0.25 = 1726.
            for (byte byt : data) raw = (raw * 256) + (byt & 0xFF);
            // The offset applies after scaling: a coolant byte 0x7B = 123 gives 123 − 40 = 83.
            return raw * scale + offset;
        }
    }

    private final EnumMap<Signal, Double> values;

    /**
     * The map is copied, so later changes to the caller's map do not alter this snapshot.
     */
    ObdData(EnumMap<Signal, Double> values) { this.values = new EnumMap<>(values); }

    double value(Signal signal) {
        Double value = values.get(signal);
        return value == null ? Double.NaN : value;
    }

    int count() { return values.size(); }

    static String request(int pid) { return String.format(Locale.ROOT, "01%02X", pid); }

    static boolean supported(byte[] bitmap, int base, int pid) {
        // Each 4-byte bitmap covers PIDs base+1 to base+32, most significant bit first. With base
        // 0, PID 0x0D gives bit 12, which is byte 1 with mask 0x08.
        int bit = pid - base - 1;
        return bitmap != null && bit >= 0 && bit < 32
                && (bitmap[bit / 8] & (0x80 >>> (bit % 8))) != 0;
    }

    static byte[] response(String raw, int pid, int length) {
        String prefix = String.format(Locale.ROOT, "41%02X", pid);
        for (String line : raw.toUpperCase(Locale.ROOT).split("[\\r\\n]+")) {
            String hex = line.replace("SEARCHING...", "").replaceAll("\\s+", "");
            // Extra hex after the data is ignored, and lines too short to hold it are skipped.
            if (!hex.startsWith(prefix) || hex.length() < prefix.length() + length * 2) continue;
            byte[] data = new byte[length];
            try {
                for (int index = 0; index < length; index++) {
                    int offset = prefix.length() + index * 2;
                    String pair = hex.substring(offset, offset + 2);
                    // parseInt would accept a leading sign such as "+F", so both characters are
                    // checked as hex digits first.
                    if (Character.digit(pair.charAt(0), 16) < 0
                            || Character.digit(pair.charAt(1), 16) < 0) {
                        throw new NumberFormatException();
                    }
                    data[index] = (byte) Integer.parseInt(pair, 16);
                }
                return data;
            } catch (NumberFormatException ignore) {
                // Try the next response line.
            }
        }
        // Returns null when no line carries a valid reply for the PID; read turns that into NaN.
        return null;
    }
}
