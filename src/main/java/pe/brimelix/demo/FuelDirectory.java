/*
 * Loads a CSV of fuel stations into an immutable in-memory directory and answers filtered, sorted
 * price searches over it. `read` maps header names to column indexes, turns each usable row into a
 * `Station` whose per-product prices and report dates sit in arrays indexed by
 * `Product.ordinal()`, and rejects malformed or empty input with `IOException`. `search` keeps
 * stations that have a positive price for the product and contain every query term, and optionally
 * limits them to a radius around a `Point`. It then orders the resulting `Quote`s by price,
 * distance or name.
 */
package pe.brimelix.demo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FuelDirectory {
    /**
     * Declaration order matters: `ordinal()` indexes the price, date and column arrays built in
     * `read`, so reordering or inserting constants changes which column feeds which product.
     */
    enum Product {
        LPG("GLP vehicular", "glp_auto_gal", "gal"),
        REGULAR("Gasohol regular", "regular", "gal"),
        PREMIUM("Gasohol premium", "premium", "gal"),
        GASOLINE_REGULAR("Gasolina regular", "gasolina_regular", "gal"),
        GASOLINE_PREMIUM("Gasolina premium", "gasolina_premium", "gal"),
        GASOLINE_84("Gasolina 84", "g84", "gal");

        final String title;
        final String column;
        final String unit;

        Product(String title, String column, String unit) {
            this.title = title;
            this.column = column;
            this.unit = unit;
        }

        /**
         * Checks run in priority order, so "gasolina premium 84" resolves to GASOLINE_84 and plain
         * "premium" to PREMIUM. Only text that names no specific product falls back to LPG or
         * REGULAR, depending on `fallback`.
         */
        static Product requested(DemoData.Fuel fallback, String text) {
            String normalized = Commands.normalize(text);
            if (normalized.matches(".*\\b84\\b.*")) return GASOLINE_84;
            if (normalized.contains("gasolina") && normalized.contains("premium")) return GASOLINE_PREMIUM;
            if (normalized.contains("gasolina") && normalized.contains("regular")) return GASOLINE_REGULAR;
            if (normalized.matches(".*\\bpremium\\b.*")) return PREMIUM;
            if (fallback == DemoData.Fuel.LPG) return LPG;
            return REGULAR;
        }

        /**
         * An unknown or null value matches no constant name and yields LPG.
         */
        static Product fromSaved(String value) {
            for (Product product : values()) {
                if (product.name().equals(value)) return product;
            }
            return LPG;
        }
    }

    static final class Point {
        final double lat;
        final double lon;
        Point(double lat, double lon) { this.lat = lat; this.lon = lon; }
        /**
         * Great-circle distance by the haversine formula; 12742 is Earth's mean diameter in km (2
         * × 6371), so the result is in kilometres.
         */
        double distanceKm(Point other) {
            double dLat = Math.toRadians(other.lat - lat);
            double dLon = Math.toRadians(other.lon - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(other.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            // Clamping `h` to [0, 1] keeps floating-point rounding from pushing `asin` outside its
            // domain.
            return 12742 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, h))));
        }
    }

    /**
     * Holds one station's data. `prices` and `reported` are parallel arrays indexed by
     * `Product.ordinal()`, and a price of 0 means not offered.
     */
    static final class Station {
        final String id;
        final String name;
        final String address;
        final String district;
        final Point point;
        private final double[] prices;
        private final String[] reported;
        private final String searchable;

        Station(
                String id, String name, String address, String district, String province,
                String region, Point point, double[] prices
        ) {
            // The shorter constructor leaves every report date null, which `reported(Product)`
            // returns as an empty string.
            this(id, name, address, district, province, region, point, prices, new String[prices.length]);
        }

        Station(
                String id, String name, String address, String district, String province,
                String region, Point point, double[] prices, String[] reported
        ) {
            this.id = id;
            this.name = name;
            this.address = address;
            // The displayed district gets the region appended only when they differ, e.g.
            // "Miraflores · Lima" but just "Lima" when both are "Lima".
            this.district = district + (district.equals(region) ? "" : " · " + region);
            this.point = point;
            this.prices = prices;
            this.reported = reported;
            // `district` here is the raw parameter, not the decorated field, so search text
            // contains each place name once plus the station ID.
            searchable = Commands.normalize(name + " " + address + " " + district + " "
                    + province + " " + region + " " + id);
        }

        double price(Product product) { return prices[product.ordinal()]; }

        String reported(Product product) {
            String value = reported[product.ordinal()];
            return value == null ? "" : value;
        }

        /**
         * All terms must appear (AND), as substrings of the normalized text; an empty term array
         * matches every station.
         */
        boolean matches(String[] terms) {
            for (String term : terms) if (!searchable.contains(term)) return false;
            return true;
        }
    }

    static final class Quote {
        final Station station;
        final double price;
        final double km;
        Quote(Station station, double price, double km) {
            this.station = station;
            this.price = price;
            this.km = km;
        }
    }

    final String date;
    final List<Station> stations;

    private FuelDirectory(String date, List<Station> stations) {
        this.date = date;
        this.stations = Collections.unmodifiableList(stations);
    }

    /**
     * `radiusKm <= 0` or a null `location` disables the distance filter. When a location is given,
     * stations without a point get NaN distance and are kept only if the radius is disabled.
     */
    List<Quote> search(Product product, String query, Point location, int radiusKm, boolean cheapestFirst) {
        // If the normalized query is empty, `split` yields one empty term, which every station's
        // text contains.
        String[] terms = Commands.normalize(query).split(" ");
        List<Quote> out = new ArrayList<>();
        for (Station station : stations) {
            double price = station.price(product);
            if (price <= 0 || !station.matches(terms)) continue;
            double km = location != null && station.point != null
                    ? location.distanceKm(station.point) : Double.NaN;
            if (location == null || radiusKm <= 0 || (!Double.isNaN(km) && km <= radiusKm)) {
                out.add(new Quote(station, price, km));
            }
        }
        Comparator<Quote> distance = Comparator.comparingDouble(item -> item.km);
        Comparator<Quote> price = Comparator.comparingDouble(item -> item.price);
        Comparator<Quote> name = Comparator.comparing(item -> item.station.name,
                String.CASE_INSENSITIVE_ORDER);
        // With `cheapestFirst`, the order is price then distance. Otherwise it is distance then
        // price when a location exists, or case-insensitive name alone. `Double.compare` puts NaN
        // distances after all real ones.
        Comparator<Quote> order = cheapestFirst ? price.thenComparing(distance)
                : location != null ? distance.thenComparing(price) : name;
        // Station ID is the final tie-breaker, so equal prices and distances still sort
        // deterministically.
        out.sort(order.thenComparing(item -> item.station.id));
        return out;
    }

    /**
     * Throws `IOException` on an empty stream, a missing required column, a row whose field count
     * differs from the header, a duplicate station code, or no priced stations at all. Rows with
     * blank code or business name, or with no valid price, are skipped instead.
     */
    static FuelDirectory read(InputStream raw, String date) throws IOException {
        List<Station> stations = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            String headerLine = reader.readLine();
            if (headerLine == null) throw new IOException("El CSV de grifos está vacío.");
            // Strips a UTF-8 byte-order mark so the first header name still matches `required`.
            List<String> headers = PriceCatalog.fields(headerLine.replace("\ufeff", ""), ',');
            int code = required(headers, "codigo_osinergmin");
            int business = required(headers, "unidad");
            int address = required(headers, "direccion");
            int district = required(headers, "distrito");
            int province = required(headers, "provincia");
            int department = required(headers, "departamento");
            int latitude = required(headers, "latitud");
            int longitude = required(headers, "longitud");
            // Product price and date columns are optional, stored as -1 when absent and read as
            // zero price and empty date. Only the LPG column is enforced, by the check below.
            Product[] allProducts = Product.values();
            int[] priceColumns = new int[allProducts.length];
            int[] dateColumns = new int[allProducts.length];
            for (Product item : allProducts) {
                priceColumns[item.ordinal()] = headers.indexOf(item.column);
                dateColumns[item.ordinal()] = headers.indexOf(item.column + "_fecha");
            }
            required(headers, Product.LPG.column);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                List<String> values = PriceCatalog.fields(line, ',');
                // A field-count mismatch aborts the whole load rather than skipping the row.
                if (values.size() != headers.size()) {
                    throw new IOException("El CSV contiene una fila incompleta.");
                }
                String id = values.get(code);
                if (id.isEmpty() || values.get(business).isEmpty()) continue;
                // The duplicate check runs before the price check, so a repeated code throws even
                // if either row would later be skipped for having no price.
                if (!codes.add(id)) throw new IOException("Código de grifo duplicado.");
                double[] prices = new double[allProducts.length];
                String[] reported = new String[allProducts.length];
                boolean anyPrice = false;
                for (int index = 0; index < prices.length; index++) {
                    double value = priceColumns[index] < 0 ? 0
                            : decimal(values.get(priceColumns[index]));
                    // NaN also falls back to zero
                    if (!(value > 0) || !(value < 1000)) value = 0;
                    prices[index] = value;
                    reported[index] = dateColumns[index] < 0
                            ? "" : values.get(dateColumns[index]);
                    anyPrice |= prices[index] > 0;
                }
                // A station with no product priced in (0, 1000) is dropped.
                if (!anyPrice) continue;
                double lat = decimal(values.get(latitude));
                double lon = decimal(values.get(longitude));
                // Coordinates outside this fixed box, or unparseable ones (NaN fails every
                // comparison), leave the station without a point, so it never passes a radius
                // filter.
                Point point = lat >= -20 && lat <= 1 && lon >= -83 && lon <= -67
                        ? new Point(lat, lon) : null;
                stations.add(new Station(id, values.get(business), values.get(address),
                        values.get(district), values.get(province), values.get(department),
                        point, prices, reported));
            }
        } catch (IllegalArgumentException error) {
            // An `IllegalArgumentException` from field parsing is rethrown as `IOException`, so
            // callers handle a single exception type.
            throw new IOException("El CSV recibió un formato inesperado.", error);
        }
        if (stations.isEmpty()) {
            throw new IOException("La publicación no contiene precios de combustible vehicular.");
        }
        return new FuelDirectory(date, stations);
    }

    private static int required(List<String> headers, String name) throws IOException {
        int index = headers.indexOf(name);
        if (index < 0) throw new IOException("Falta la columna " + name + " en la publicación.");
        return index;
    }

    /**
     * Empty or unparseable text becomes NaN rather than throwing, and callers reject NaN through
     * their range checks.
     */
    private static double decimal(String value) {
        if (value.isEmpty()) return Double.NaN;
        try { return Double.parseDouble(value); }
        catch (NumberFormatException error) { return Double.NaN; }
    }
}
