/*
 * Converts a price-report workbook (an xlsx archive) into the CSV text that FuelDirectory reads.
 * catalog pulls the first worksheet and the shared-strings table out of the zip, then turns the
 * strings into an index-ordered list. It streams the sheet through Rows, which maps header names
 * to column indexes and keeps, per station code and product, the most recently dated price.
 * Coordinates come from the cached directory, because the sheet carries none. parse screens and
 * configures each XML document before either SAX handler sees it.
 */
package pe.brimelix.demo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class FuelEvpc {
    /**
     * Caps on the unpacked sizes of the worksheet (28 MiB) and the string table (5 MiB), enforced
     * by read.
     */
    private static final int MAX_SHEET = 28 << 20;
    private static final int MAX_STRINGS = 5 << 20;
    /**
     * Header names that must all appear in the sheet's first row, or row() aborts the parse.
     */
    private static final String[] REQUIRED = {
            "CODIGO_OSINERG", "RAZON", "DIRECCION", "DISTRITO", "PROVINCIA",
            "DEPARTAMENTO", "FCHA_REGISTRO", "COD_PRODUCTO", "PRECIO_VENTA",
            "UNIDAD", "PRODUCTO_ACTIVO"
    };
    // Excel day 0 (1899-12-30) in Unix milliseconds.
    private static final long EXCEL_EPOCH = -2209161600000L;

    private FuelEvpc() {}

    static byte[] catalog(byte[] workbook, FuelDirectory cache) throws Exception {
        byte[] sheet = null;
        byte[] shared = null;
        // Scans the whole archive once and stops as soon as both entries are held; a missing
        // string table is tolerated because cells can carry inline text.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(workbook))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if ("xl/worksheets/sheet1.xml".equals(entry.getName()))
                    sheet = read(zip, MAX_SHEET);
                if ("xl/sharedStrings.xml".equals(entry.getName()))
                    shared = read(zip, MAX_STRINGS);
                if (sheet != null && shared != null) break;
            }
        }
        if (sheet == null) throw new IOException("El reporte EVPC no tiene la hoja de precios.");
        List<String> text = new ArrayList<>();
        if (shared != null) {
            // Each si element becomes one list entry at its position, and all its t runs are
            // concatenated, so a cell's shared index points straight into the list.
            parse(shared, new DefaultHandler() {
                final StringBuilder item = new StringBuilder();
                boolean collecting;

                @Override
                public void startElement(String uri, String name, String qName, Attributes a) {
                    if ("si".equals(name)) item.setLength(0);
                    if ("t".equals(name)) collecting = true;
                }

                @Override
                public void characters(char[] value, int start, int length) {
                    if (collecting) item.append(value, start, length);
                }

                @Override
                public void endElement(String uri, String name, String qName) {
                    if ("t".equals(name)) collecting = false;
                    if ("si".equals(name)) text.add(item.toString());
                }
            });
        }
        // Station id to coordinates from the cached directory, so a station keeps its map position
        // across refreshes.
        Map<String, FuelDirectory.Point> points = new HashMap<>();
        for (FuelDirectory.Station station : cache.stations)
            if (station.point != null) points.put(station.id, station.point);

        Rows rows = new Rows(text);
        parse(sheet, rows);
        // Fewer than 500 distinct stations is taken as a truncated report and nothing is produced.
        if (rows.stations.size() < 500) throw new IOException("El reporte EVPC está incompleto.");
        // Sized at roughly 180 characters per station to limit regrowth.
        StringBuilder csv = new StringBuilder(rows.stations.size() * 180);
        csv.append("codigo_osinergmin,unidad,direccion,distrito,provincia,departamento,latitud,longitud");
        // One price column and one date column per product, in Product.values() order, which
        // matches the ordinal indexes used in row().
        for (FuelDirectory.Product product : FuelDirectory.Product.values())
            csv.append(',').append(product.column).append(',').append(product.column).append("_fecha");
        csv.append('\n');
        for (Station station : rows.stations.values()) {
            // The six info values are always quoted and each is followed by a comma, so lat and
            // lon come next.
            for (String value : station.info) csv.append(csv(value)).append(',');
            FuelDirectory.Point point = points.get(station.info[0]);
            // A station with no cached point gets an empty lat and an empty lon, giving two
            // adjacent commas.
            if (point == null) csv.append(',');
            else csv.append(point.lat).append(',').append(point.lon);
            for (int i = 0; i < station.prices.length; i++)
                csv.append(',').append(station.prices[i] > 0 ? Double.toString(station.prices[i]) : "")
                        .append(',').append(station.reported[i] == null ? "" : station.reported[i]);
            csv.append('\n');
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Accumulates one station's fixed details plus a price and report date per product, indexed by
     * ordinal.
     */
    private static final class Station {
        final String[] info;
        final double[] prices = new double[FuelDirectory.Product.values().length];
        final String[] reported = new String[prices.length];

        Station(String[] info) {
            this.info = info;
        }
    }

    /**
     * SAX handler that rebuilds each row as a column-index-to-text map and applies row() at every
     * row end.
     */
    private static final class Rows extends DefaultHandler {
        final List<String> strings;
        final Map<String, Station> stations = new LinkedHashMap<>();
        final Map<String, Integer> columns = new HashMap<>();
        /**
         * Cleared at each row start, so a cell missing from a row reads as empty through field().
         */
        final Map<Integer, String> cells = new HashMap<>();
        final StringBuilder value = new StringBuilder();
        /**
         * header becomes true after the first row, and shared marks the current cell as an index
         * into strings.
         */
        boolean collecting, header, shared;
        int cell;
        final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

        Rows(List<String> strings) {
            this.strings = strings;
            // Formatting in UTC turns the serial's wall-clock value into text without adding a
            // zone offset.
            dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes a)
                throws SAXException {
            if ("row".equals(name)) cells.clear();
            if ("c".equals(name)) {
                String ref = a.getValue("r");
                if (ref == null) throw new SAXException("El reporte EVPC tiene una celda sin referencia.");
                // Column letters of the cell reference, as a 1-based index.
                cell = 0;
                // For "AB12", A gives 1, then B gives 1*26+2 = 28, and the first digit ends the
                // loop.
                for (int i = 0; i < ref.length() && Character.isUpperCase(ref.charAt(i)); i++)
                    cell = cell * 26 + ref.charAt(i) - 'A' + 1;
                shared = "s".equals(a.getValue("t"));
                value.setLength(0);
            }
            // Both v (stored value) and t (inline string) feed the same buffer.
            if ("v".equals(name) || "t".equals(name)) collecting = true;
        }

        @Override
        public void characters(char[] text, int start, int length) {
            if (collecting) value.append(text, start, length);
        }

        @Override
        public void endElement(String uri, String name, String qName) throws SAXException {
            if ("v".equals(name) || "t".equals(name)) collecting = false;
            // Empty cells are skipped, so they never enter the cells map.
            if ("c".equals(name) && value.length() > 0) {
                try {
                    // A non-numeric or out-of-range shared index is reported as a SAXException,
                    // which ends the whole parse.
                    String text = shared ? strings.get(Integer.parseInt(value.toString())) : value.toString();
                    cells.put(cell, text.trim());
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    throw new SAXException("El reporte EVPC tiene una referencia inválida.", e);
                }
            }
            if ("row".equals(name)) row();
        }

        private void row() throws SAXException {
            // The first row is the header: each cell text becomes a column name that maps to its
            // index.
            if (!header) {
                for (Map.Entry<Integer, String> entry : cells.entrySet())
                    columns.put(entry.getValue(), entry.getKey());
                for (String required : REQUIRED)
                    if (!columns.containsKey(required)) throw new SAXException("Falta " + required);
                header = true;
                return;
            }
            // Only active rows measured in galones count, after Commands.normalize is applied to
            // both fields.
            if (!"si".equals(Commands.normalize(field("PRODUCTO_ACTIVO")))
                    || !"galones".equals(Commands.normalize(field("UNIDAD")))) return;
            FuelDirectory.Product product = FuelEvpc.product(field("COD_PRODUCTO"));
            String code = field("CODIGO_OSINERG");
            String name = field("RAZON");
            double price = number(field("PRECIO_VENTA"));
            // An unparsable price is NaN, which fails both comparisons and drops the row.
            if (product == null || code.isEmpty() || name.isEmpty()
                    || !(price > 0 && price < 1000)) return;
            double serial = number(field("FCHA_REGISTRO"));
            // Serials between 40000 and 100000 are read as Excel day counts; a fraction of .5
            // yields 12:00:00. Anything else becomes an empty date.
            String reported = serial > 40000 && serial < 100000 ? dates.format(
                    Math.round(serial * 86400000d) + EXCEL_EPOCH) : "";
            Station station = stations.get(code);
            // The first accepted row for a code fixes the station's name and address fields.
            if (station == null) {
                station = new Station(new String[] {
                        code, name, field("DIRECCION"), field("DISTRITO"),
                        field("PROVINCIA"), field("DEPARTAMENTO")
                });
                stations.put(code, station);
            }
            int index = product.ordinal();
            // Fixed-width timestamps compare chronologically as text, so the latest report wins,
            // and a tie goes to the later row. An empty date only replaces an empty or unset slot.
            if (station.reported[index] == null || reported.compareTo(station.reported[index]) >= 0) {
                station.prices[index] = price;
                station.reported[index] = reported;
            }
        }

        /**
         * Returns "" when the column or the cell is absent, because a null column index finds no
         * cell.
         */
        private String field(String name) {
            return cells.getOrDefault(columns.get(name), "");
        }
    }

    /**
     * Maps the sheet's product codes to products; "6" and "06" are the same product, and unknown
     * codes return null so the row is skipped.
     */
    private static FuelDirectory.Product product(String code) {
        switch (code) {
            case "6":
            case "06":
                return FuelDirectory.Product.GASOLINE_84;
            case "49":
                return FuelDirectory.Product.LPG;
            case "124":
                return FuelDirectory.Product.GASOLINE_REGULAR;
            case "125":
                return FuelDirectory.Product.GASOLINE_PREMIUM;
            case "126":
                return FuelDirectory.Product.REGULAR;
            case "127":
                return FuelDirectory.Product.PREMIUM;
            default:
                return null;
        }
    }

    /**
     * NaN instead of an exception lets callers reject bad numbers with range checks.
     */
    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Always quotes, doubles inner quotes and flattens line breaks to spaces, so each station
     * stays on one CSV line.
     */
    private static String csv(String value) {
        return '"' + value.replace('\n', ' ').replace('\r', ' ').replace("\"", "\"\"") + '"';
    }

    /**
     * Fails as soon as the next chunk would push the total past maximum, before writing it.
     */
    private static byte[] read(ZipInputStream zip, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        while ((length = zip.read(buffer)) != -1) {
            if (out.size() + length > maximum) throw new IOException("Una hoja del reporte supera el límite.");
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Namespace awareness makes the handlers' name argument the local name, so element prefixes
     * don't matter.
     */
    private static void parse(byte[] xml, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Only single-byte encodings are scanned for DOCTYPE below.
        if (xml.length >= 2 && (xml[0] == 0 || xml[1] == 0
                || (xml[0] == (byte) 0xff || xml[0] == (byte) 0xfe)))
            throw new IOException("Codificación de reporte desconocida.");
        // Any "<!DOCTYPE" sequence anywhere in the bytes rejects the document, so no DTD reaches
        // the parser.
        for (int i = 0; i <= xml.length - "<!DOCTYPE".length(); i++) {
            if (xml[i] == '<') {
                int j = 1;
                while (j < "<!DOCTYPE".length()
                        && xml[i + j] == "<!DOCTYPE".charAt(j)) j++;
                if (j == "<!DOCTYPE".length())
                    throw new IOException("El reporte contiene una declaración XML no válida.");
            }
        }
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml), handler);
    }
}
