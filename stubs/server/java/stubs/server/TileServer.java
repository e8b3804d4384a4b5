package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the OpenStreetMap raster tile server (tile.openstreetmap.org/{z}/{x}/{y}.png).
 * Each tile is a plain 256×256 RGB PNG made for it: one colour from z, x and y, and a darker
 * line along its top and left edges, so neighbouring tiles show a grid. Encoded by hand (zlib
 * through java.util.zip), plain JDK.
 */
final class TileServer implements HttpHandler {
    static final int SIZE = 256;
    private static final Pattern PATH = Pattern.compile("/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");

    TileServer() {}

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        int z = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
        if (z < 0 || z > 19) {
            LocalServer.send(exchange, 404, "text/plain", "Tile no encontrado");
            return;
        }
        int x = Integer.parseInt(matcher.group(2)), y = Integer.parseInt(matcher.group(3));
        if (x >= 1 << z || y >= 1 << z) {
            LocalServer.send(exchange, 404, "text/plain", "Tile fuera del mapa");
            return;
        }
        LocalServer.send(exchange, 200, "image/png", png(z, x, y));
    }

    static byte[] png(int z, int x, int y) throws IOException {
        int red = 214 + (x * 7 + z * 3) % 32, green = 206 + (y * 5 + z * 11) % 40, blue = 180 + (x + y + z) % 48;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + SIZE * 3];
            for (int line = 0; line < SIZE; line++) {
                for (int column = 0; column < SIZE; column++) {
                    boolean grid = line < 2 || column < 2;
                    row[1 + column * 3] = (byte) (grid ? red / 2 : red);
                    row[2 + column * 3] = (byte) (grid ? green / 2 : green);
                    row[3 + column * 3] = (byte) (grid ? blue / 2 : blue);
                }
                zlib.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(header);
        fields.writeInt(SIZE);
        fields.writeInt(SIZE);
        fields.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
