/*
 * Connects to an OBD-II adapter over a Bluetooth RFCOMM socket on one background thread, sends
 * setup commands, reads the supported-PID bitmaps, then polls the supported signals about every
 * 1.2 seconds. Each reading and any failure is posted to the main looper, where latest, received
 * and status are updated and changed runs. A Session object ties each background loop to the
 * connect call that started it, so posts from a replaced or cancelled session are dropped.
 * Timeouts work by posting a delayed socket close on the main handler.
 */
package pe.brimelix.demo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VehicleLink implements AutoCloseable {
    /**
     * Standard Serial Port Profile UUID, used to find the adapter's serial service.
     */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Sent in this order once per connection; a reply without the '>' prompt before the timeout
     * fails the connection.
     */
    private static final String[] SETUP = {"ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0"};

    /**
     * Per-connection token; its fields are volatile because disconnect writes them while the
     * reader thread reads them.
     */
    private static final class Session {
        volatile boolean canceled;
        volatile BluetoothSocket socket;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a new session's read only starts once the previous loop has returned.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    private final Runnable expire;
    private String status = "Vehículo sin enlace";
    private ObdData latest;
    private long received;
    private Session session;
    private boolean closed;

    VehicleLink(Runnable changed) {
        this.changed = changed;
        // Runs 7 s after the last accepted reading and only changes status if no newer reading has
        // arrived since.
        expire = () -> {
            if (session != null && current() == null) {
                status = "Esperando lecturas OBD-II";
                changed.run();
            }
        };
    }

    String status() { return status; }

    ObdData current() {
        // A reading stored at 10,000 ms is returned up to 16,999 ms and gives null from 17,000 ms
        // on.
        return SystemClock.elapsedRealtime() - received < 7_000 ? latest : null;
    }

    void connect(BluetoothDevice device) {
        if (closed) return;
        // Cancels the previous session first so its pending posts no longer match session.
        disconnect();
        session = new Session();
        var active = session;
        status = "Buscando señales OBD-II…";
        changed.run();
        reader.execute(() -> read(device, active));
    }

    private void read(BluetoothDevice device, Session active) {
        Exception failure = null;
        try (var socket = device.createRfcommSocketToServiceRecord(SERIAL)) {
            active.socket = socket;
            // The socket is published before this check, so a racing disconnect either closes it
            // or is seen here.
            if (active.canceled) return;
            // Closing the socket aborts a connect attempt that takes too long.
            Runnable timeout = () -> close(socket);
            main.postDelayed(timeout, 12_000);
            try { socket.connect(); }
            finally { main.removeCallbacks(timeout); }

            var in = socket.getInputStream();
            var out = socket.getOutputStream();
            for (String command : SETUP) {
                if (active.canceled) return;
                exchange(socket, in, out, command, command.equals("ATZ") ? 7000 : 3500);
            }

            // Bitmap for PIDs 01–20; null means only the adapter answered.
            byte[] bitmap0 = ObdData.response(exchange(socket, in, out, "0100", 9000), 0, 4);
            if (bitmap0 == null) throw new IOException("El adaptador respondió, pero falta respuesta de la ECU.");
            // Each later bitmap is requested only if the previous one advertises its PID, 0x20
            // then 0x40.
            byte[] bitmap32 = mask(socket, in, out, bitmap0, 0, 0x20);
            byte[] bitmap64 = mask(socket, in, out, bitmap32, 0x20, 0x40);
            List<ObdData.Signal> signals = new ArrayList<>();
            for (var signal : ObdData.Signal.values()) {
                byte[] block = signal.pid <= 0x20 ? bitmap0
                    : signal.pid <= 0x40 ? bitmap32 : bitmap64;
                // The block base is rounded down per group of 32: PID 0x0C gives 0, PID 0x21 gives
                // 0x20, and PID 0x40 gives (0x3F / 0x20) * 0x20 = 0x20.
                if (ObdData.supported(block, ((signal.pid - 1) / 0x20) * 0x20, signal.pid)) {
                    signals.add(signal);
                }
            }
            if (signals.isEmpty()) {
                throw new IOException("La ECU no anunció señales compatibles con el tablero.");
            }

            while (!active.canceled) {
                var values = new EnumMap<ObdData.Signal, Double>(ObdData.Signal.class);
                for (var signal : signals) {
                    if (active.canceled) return;
                    String response = exchange(socket, in, out, ObdData.request(signal.pid), 3500);
                    double value = signal.read(response);
                    // Values that aren't finite are left out, so count may be below the number of
                    // polled signals.
                    if (Double.isFinite(value)) values.put(signal, value);
                }
                var data = new ObdData(values);
                main.post(() -> {
                    // Drops readings from a session that was replaced or disconnected before this
                    // post ran.
                    if (session != active || closed) return;
                    latest = data;
                    received = SystemClock.elapsedRealtime();
                    status = data.count() == 0 ? "ECU sin lecturas"
                        : "OBD-II · " + data.count() + " señales";
                    main.removeCallbacks(expire);
                    main.postDelayed(expire, 7000);
                    changed.run();
                });
                Thread.sleep(1200);
            }
            return;
        } catch (IOException | SecurityException error) {
            failure = error;
        } catch (InterruptedException interrupted) {
            // The interrupt comes from shutdownNow and is not reported as a failure.
            Thread.currentThread().interrupt();
            return;
        }

        var error = failure;
        main.post(() -> {
            if (session != active || closed) return;
            session = null;
            main.removeCallbacks(expire);
            latest = null;
            String message = error.getMessage();
            // Only this class's own messages are shown; any other error gets the generic hint.
            status = message != null && (message.startsWith("El adaptador") || message.startsWith("La ECU"))
                ? message : "Sin comunicación OBD-II. Revisa el adaptador y el contacto del carro.";
            changed.run();
        });
    }

    private byte[] mask(BluetoothSocket socket, InputStream input, OutputStream output,
                        byte[] previous, int first, int pid) throws IOException {
        if (!ObdData.supported(previous, first, pid)) return null;
        return ObdData.response(exchange(socket, input, output, ObdData.request(pid), 3500),
            pid, 4);
    }

    private String exchange(BluetoothSocket socket, InputStream input, OutputStream output,
                            String command, long timeout) throws IOException {
        // Closing the socket unblocks the read if the adapter stays silent.
        Runnable cancel = () -> close(socket);
        // Every command gets its own deadline; a silent adapter loses the whole connection.
        main.postDelayed(cancel, timeout);
        try {
            output.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            var response = new StringBuilder();
            for (;;) {
                int value = input.read();
                if (value == -1) throw new IOException("Conexión OBD-II cerrada");
                // The adapter ends each answer with a '>' prompt.
                if (value == '>') return response.toString();
                // Caps the buffer at 4096 characters when no prompt arrives.
                if (response.length() >= 4096) throw new IOException("Respuesta OBD-II demasiado larga");
                response.append((char) value);
            }
        } finally {
            // Removes the pending close so it can't later kill a socket that answered in time.
            main.removeCallbacks(cancel);
        }
    }

    void disconnect() {
        main.removeCallbacks(expire);
        var active = session;
        session = null;
        latest = null;
        status = "Vehículo sin enlace";
        if (active != null) {
            active.canceled = true;
            close(active.socket);
        }
        // After close no callback is made, though state is still cleared.
        if (!closed) changed.run();
    }

    private static void close(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) {}
    }

    @Override public void close() {
        closed = true;
        disconnect();
        // Runs after disconnect has closed the socket, then interrupts a reader thread still
        // sleeping between polls.
        reader.shutdownNow();
    }
}
