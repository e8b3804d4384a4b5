/*
 * Keeps fuel price quotes imported from a user-supplied CSV and filters them for display. The raw
 * file bytes are stored in an AtomicFile in the app's files directory, and restore parses them
 * again on later starts. importFrom reads at most 2 MB, parses first as validation, and only then
 * replaces the stored file and the in-memory list, so a rejected file changes neither. items is a
 * volatile reference that is replaced whole, so filter always iterates one complete list.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class PriceCatalog {
    /**
     * One CSV row accepted by parse. The fuel is derived from the product text by fuelFor, and the
     * date is empty when the CSV has no fecha column.
     */
    static final class Quote {
        final DemoData.Fuel fuel;
        final String product;
        final String station;
        final String address;
        final String unit;
        final String date;
        final double amount;

        Quote(DemoData.Fuel fuel, String product, String station, String address,
              String unit, String date, double amount) {
            this.fuel = fuel;
            this.product = product;
            this.station = station;
            this.address = address;
            this.unit = unit;
            this.date = date;
            this.amount = amount;
        }

        /**
         * Used as the primary sort key in filter, so quotes with the same product but a different
         * unit fall into separate groups.
         */
        String group() {
            return Commands.normalize(product + " " + unit);
        }
    }

    /**
     * 2,097,152 bytes. A file of exactly this size is still accepted.
     */
    private static final int LIMIT = 2 * 1024 * 1024;

    private final AtomicFile cached;
    private volatile List<Quote> items = Collections.emptyList();

    PriceCatalog(Context context) {
        cached = new AtomicFile(new File(context.getFilesDir(), "precios-importados.csv"));
    }

    /**
     * A missing file, as before any import, gives an empty list. Other read or parse errors
     * propagate and leave the current items untouched.
     */
    void restore() throws IOException {
        try {
            items = parse(cached.readFully());
        } catch (FileNotFoundException ignored) {
            items = Collections.emptyList();
        }
    }

    int importFrom(InputStream raw) throws IOException {
        if (raw == null) throw new IOException("El archivo ya no está disponible.");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = raw.read(buffer)) != -1) {
            // The size is checked before appending, so the buffer never grows past LIMIT even for
            // an endless stream.
            if (copy.size() + read > LIMIT)
                throw new IOException("El CSV debe pesar menos de 2 MB.");
            copy.write(buffer, 0, read);
        }
        byte[] data = copy.toByteArray();
        // Validate before replacing the stored copy.
        List<Quote> parsed = parse(data);
        // AtomicFile writes to a separate file and commits it in finishWrite. failWrite discards
        // the partial write, so the previously stored CSV survives, and items is replaced only
        // after the commit.
        FileOutputStream out = cached.startWrite();
        try {
            out.write(data);
            cached.finishWrite(out);
        } catch (IOException error) {
            cached.failWrite(out);
            throw error;
        }
        items = parsed;
        return parsed.size();
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * An empty query keeps every quote of the given fuel. Otherwise the normalized query must
     * appear in the normalized product, station and address text. Quotes are sorted by group, then
     * by price when cheapestFirst is set, then by station name. Without cheapestFirst, prices
     * within a group come out in station order.
     */
    List<Quote> filter(DemoData.Fuel fuel, String query, boolean cheapestFirst) {
        String search = Commands.normalize(query);
        List<Quote> found = new ArrayList<>();
        for (Quote item : items) {
            if (item.fuel == fuel
                    && (search.isEmpty() || Commands.normalize(item.product + " "
                            + item.station + " " + item.address).contains(search))) {
                found.add(item);
            }
        }
        Comparator<Quote> order = Comparator.comparing(Quote::group);
        if (cheapestFirst) {
            order = order.thenComparingDouble(item -> item.amount);
        }
        order = order.thenComparing(item -> Commands.normalize(item.station));
        found.sort(order);
        return found;
    }

    static List<Quote> parse(byte[] data) throws IOException {
        List<Quote> loaded = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(data), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            if (header == null) throw new IOException("El CSV está vacío.");
            char separator = header.indexOf(';') >= 0 ? ';' : ',';
            List<String> names;
            try {
                names = fields(header, separator);
            } catch (IllegalArgumentException error) {
                throw new IOException("El encabezado del CSV no tiene un formato válido.");
            }
            names.replaceAll(Commands::normalize);
            int product = names.indexOf("producto");
            int station = names.indexOf("grifo");
            int location = names.indexOf("ubicacion");
            int unit = names.indexOf("unidad");
            int price = names.indexOf("precio");
            int date = names.indexOf("fecha");
            if (product < 0 || station < 0 || location < 0 || unit < 0 || price < 0) {
                throw new IOException("Faltan columnas en el CSV de precios.");
            }
            int line = 1;
            String row;
            while ((row = reader.readLine()) != null) {
                line++;
                try {
                    if (row.trim().isEmpty()) continue;
                    List<String> item = fields(row, separator);
                    if (item.size() != names.size())
                        throw new IllegalArgumentException();
                    String kind = item.get(product);
                    if (Commands.otherFuel(Commands.normalize(kind))) continue;
                    String gas = item.get(station);
                    String place = item.get(location);
                    String size = item.get(unit);
                    // A decimal comma is accepted, so "15,49" becomes 15.49, which only reaches
                    // here with ';' separators or a quoted field. NumberFormatException is an
                    // IllegalArgumentException, so a bad number is reported with its row number.
                    double cost = Double.parseDouble(item.get(price).replace(',', '.'));
                    DemoData.Fuel fuel = fuelFor(kind);
                    // The negated comparisons also reject NaN, which fails both tests. Prices must
                    // lie strictly between 0 and 1000, and a row longer than 700 characters is
                    // rejected.
                    if (!(cost > 0) || !(cost < 1000) || fuel == null || gas.isEmpty()
                            || place.isEmpty() || size.isEmpty() || row.length() > 700)
                        throw new IllegalArgumentException();
                    loaded.add(new Quote(fuel, kind, gas, place, size,
                            date >= 0 ? item.get(date) : "", cost));
                } catch (IllegalArgumentException error) {
                    throw new IOException("Revisa el formato y el combustible de la fila "
                            + line + ".");
                }
            }
        }
        if (loaded.isEmpty()) throw new IOException("El archivo no tiene precios de gasolina o GLP.");
        return loaded;
    }

    /**
     * LPG is tested first, so a product matching both patterns, such as "glp premium", counts as
     * LPG.
     */
    private static DemoData.Fuel fuelFor(String product) {
        String value = Commands.normalize(product);
        if (value.matches(".*\\b(glp|gas licuado)\\b.*")) return DemoData.Fuel.LPG;
        if (value.matches(".*\\b(gasolina|gasohol|regular|premium)\\b.*")) return DemoData.Fuel.GASOLINE;
        return null;
    }

    /**
     * Splits on the separator outside quotes and trims each field. For example, "Grifo ""A"",
     * Sur",12 with ',' gives the fields Grifo "A", Sur and 12. Every unpaired quote toggles
     * quoting, even in the middle of a field, and a line that ends inside quotes throws.
     */
    static List<String> fields(String line, char separator) {
        List<String> result = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char value = line.charAt(i);
            // A doubled quote inside a quoted field is a literal quote.
            if (value == '"' && quoted && i + 1 < line.length()
                    && line.charAt(i + 1) == '"') {
                item.append('"');
                i++;
            } else if (value == '"') {
                quoted = !quoted;
            } else if (value == separator && !quoted) {
                result.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(value);
            }
        }
        if (quoted) throw new IllegalArgumentException();
        result.add(item.toString().trim());
        return result;
    }
}
