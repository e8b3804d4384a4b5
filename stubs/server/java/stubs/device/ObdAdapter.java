package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stands in for an ELM327 OBD-II Bluetooth adapter plugged into a running car. It is bonded to
 * Robolectric's Bluetooth adapter as a classic device and answers, over the RFCOMM socket the app
 * opens (ShadowBluetoothSocket's streams), what an ELM327 answers: AT commands (Z, I, E, L, S, H,
 * SP) ending in the '>' prompt, the 0100/0120/0140 support bitmaps computed from the PIDs the car
 * knows, and mode-01 replies for those PIDs, with values computed from a small simulated engine
 * that warms up and revs over time. Unknown PIDs get NO DATA, unknown commands "?".
 * With a silent ECU the adapter takes the setup but never answers an OBD request (as when the
 * ignition is off and it keeps searching for a protocol).
 */
public final class ObdAdapter {
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Mode-01 PIDs the simulated car answers: load, coolant, rpm, speed, intake, throttle, fuel, voltage. */
    private static final int[] PIDS = {0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11, 0x2F, 0x42};

    private final BluetoothSocket socket;
    private final boolean ecuAnswers;
    private final long plugged = System.nanoTime();
    private final Thread worker;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean unplugged;
    private boolean echo, linefeeds, spaces, headers, searching;

    private ObdAdapter(BluetoothSocket socket, boolean ecuAnswers) {
        this.socket = socket;
        this.ecuAnswers = ecuAnswers;
        reset();
        worker = new Thread(this::serve, "obd-adapter");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Bonds an adapter with this name and plugs it in; the caller must hold BLUETOOTH_CONNECT.
     * Robolectric hands every RFCOMM request the same socket, so this one serves the app's.
     */
    public static ObdAdapter plug(Context context, String name, boolean ecuAnswers) throws IOException {
        BluetoothAdapter bluetooth = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        return new ObdAdapter(device.createRfcommSocketToServiceRecord(SERIAL), ecuAnswers);
    }

    /** Whether the app has sent this command since the adapter was plugged in. */
    public boolean heard(String command) {
        return heard.contains(command);
    }

    /** Pulls the adapter out: the link drops and the app reads the end of the stream. */
    public void unplug() {
        unplugged = true;
        try { worker.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void serve() {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream commands = shadow.getOutputStreamSink();
        OutputStream replies = shadow.getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        boolean linked = false;
        try {
            while (!unplugged) {
                linked |= socket.isConnected();
                // The app closed the link: the remote end drops it too.
                if (linked && !socket.isConnected()) break;
                if (commands.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int value = commands.read();
                if (value != '\r') {
                    if (value != '\n' && value != ' ') line.append((char) value);
                    continue;
                }
                String command = line.toString().toUpperCase(Locale.ROOT);
                line.setLength(0);
                heard.add(command);
                // The command is echoed when echo was on as it arrived (ATE0 itself is echoed).
                boolean echoed = echo;
                String answer = answer(command);
                if (answer == null) continue;
                String end = linefeeds ? "\r\n" : "\r";
                String text = (echoed ? command + end : "") + answer.replace("\n", end) + end + end + ">";
                replies.write(text.getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // The app's side of the pipe is gone.
        } finally {
            try { replies.close(); } catch (IOException ignored) {}
        }
    }

    /** The reply text without echo or prompt, or null to stay silent. */
    private String answer(String command) {
        if (command.startsWith("AT")) return at(command.substring(2));
        // A real ELM327 passes any even number of hex digits on to the car, such as 03 or 010C1.
        // This stub answers ? to everything but exactly four.
        if (!command.matches("[0-9A-F]{4}")) return "?";
        int mode = Integer.parseInt(command.substring(0, 2), 16);
        int pid = Integer.parseInt(command.substring(2), 16);
        // A real ELM327 ends a failed protocol search with an error such as UNABLE TO CONNECT,
        // followed by its prompt. Here the request gets no reply at all.
        if (!ecuAnswers) return null;
        String prefix = searching ? "SEARCHING...\n" : "";
        searching = false;
        if (mode != 0x01) return prefix + "NO DATA";
        byte[] data = pid % 0x20 == 0 ? bitmap(pid) : reading(pid);
        if (data == null) return prefix + "NO DATA";
        byte[] frame = new byte[data.length + 2];
        frame[0] = 0x41;
        frame[1] = (byte) pid;
        System.arraycopy(data, 0, frame, 2, data.length);
        StringBuilder out = new StringBuilder(prefix);
        // With headers on, the reply carries the engine ECU's CAN id and length byte.
        if (headers) out.append("7E8").append(spaces ? " " : "").append(hex(frame.length)).append(spaces ? " " : "");
        for (int i = 0; i < frame.length; i++) {
            if (i > 0 && spaces) out.append(' ');
            out.append(hex(frame[i] & 0xFF));
        }
        return out.toString();
    }

    private String at(String setting) {
        switch (setting) {
            case "Z": reset(); return "\nELM327 v1.5";
            case "I": return "ELM327 v1.5";
            case "E0": case "E1": echo = setting.endsWith("1"); return "OK";
            case "L0": case "L1": linefeeds = setting.endsWith("1"); return "OK";
            case "S0": case "S1": spaces = setting.endsWith("1"); return "OK";
            case "H0": case "H1": headers = setting.endsWith("1"); return "OK";
            default:
                if (setting.matches("SP[0-9A-C]")) {
                    searching = true;
                    return "OK";
                }
                // A real ELM327 also knows many other AT commands, such as ATDP or ATST, which
                // this stub answers with ?.
                return "?";
        }
    }

    private void reset() {
        echo = true;
        linefeeds = true;
        spaces = true;
        headers = false;
        searching = false;
    }

    /** Bits for PIDs base+1 … base+32, most significant first; the last bit announces the next block. */
    private static byte[] bitmap(int base) {
        if (base > 0 && !beyond(base)) return null;
        byte[] bits = new byte[4];
        for (int pid : PIDS) mark(bits, base, pid);
        if (beyond(base + 0x20)) mark(bits, base, base + 0x20);
        return bits;
    }

    private static void mark(byte[] bits, int base, int pid) {
        int bit = pid - base - 1;
        if (bit >= 0 && bit < 32) bits[bit / 8] |= (byte) (0x80 >>> (bit % 8));
    }

    private static boolean beyond(int pid) {
        for (int known : PIDS) if (known > pid) return true;
        return false;
    }

    /** Encodes the simulated engine's value for the PID, as the ECU would. */
    private byte[] reading(int pid) {
        double seconds = (System.nanoTime() - plugged) / 1e9;
        // The driver revs between idle and about 1700 rpm every 20 s; the engine warms from 40 °C.
        double rev = 0.5 - 0.5 * Math.cos(2 * Math.PI * seconds / 20);
        double rpm = 780 + 900 * rev;
        switch (pid) {
            case 0x04: return bytes(percent(18 + 40 * rev), 1);
            case 0x05: return bytes(Math.round(90 - 50 * Math.exp(-seconds / 120)) + 40, 1);
            case 0x0C: return bytes(Math.round(rpm * 4), 2);
            case 0x0D: return bytes(Math.round(42 * rev), 1);
            case 0x0F: return bytes(Math.round(24 + 6 * rev) + 40, 1);
            case 0x11: return bytes(percent(12 + 30 * rev), 1);
            case 0x2F: return bytes(percent(62 - seconds / 600), 1);
            case 0x42: return bytes(Math.round((14.1 + 0.1 * Math.sin(seconds)) * 1000), 2);
            default: return null;
        }
    }

    private static long percent(double value) {
        return Math.round(value * 255 / 100);
    }

    private static byte[] bytes(long raw, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--, raw >>= 8) out[i] = (byte) raw;
        return out;
    }

    private static String hex(int value) {
        return String.format(Locale.ROOT, "%02X", value);
    }
}
