/*
 * Builds a searchable list of places and answers free-text queries with up to six ranked results.
 * Entries come either from gzip-compressed, tab-separated asset files, read by read, or from map
 * tag objects turned into entries by osm. The first bundled call loads both assets under the
 * object's lock and keeps the list for later calls. Each Entry computes its normalized word keys
 * once, so search only needs string containment checks, a score per match and a nearby-duplicate
 * filter before converting survivors with Entry.result.
 */
package pe.brimelix.demo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class PlaceIndex {
    static final class Entry {
        final String name;
        final String detail;
        final String area;
        final String kind;
        final FuelDirectory.Point point;
        final String key;
        final String detailKey;
        final String terms;

        Entry(String name, String detail, String area, String kind, FuelDirectory.Point point) {
            this.name = name;
            this.detail = detail;
            this.area = area;
            this.kind = kind;
            this.point = point;
            this.key = words(name);
            this.detailKey = words(detail);
            // Space-padded so whole words can be matched with contains(" word ").
            terms = " " + key + " " + detailKey + " " + words(area) + " ";
        }

        /**
         * The summary adds a marker for access points, the detail for addresses and the area. For
         * example, kind "address", name "Tienda Sol", detail "Av Grau 120" and area "Piura" give
         * "Tienda Sol, Av Grau 120, Piura". The detail is skipped when its key equals the name
         * key, which happens when osm used the address as the name. Access entries pass an empty
         * last argument instead of the name.
         */
        MapServices.Place result() {
            String summary = name;
            if ("access".equals(kind)) summary += ", acceso o paradero";
            if ("address".equals(kind) && !detail.isEmpty() && !detailKey.equals(key))
                summary += ", " + detail;
            if (!area.isEmpty()) summary += ", " + area;
            return new MapServices.Place(
                    summary, point, "access".equals(kind) ? "" : name);
        }
    }

    private final Context context;
    /**
     * Stays null until both assets have loaded, because it is assigned only after the loop. If
     * either read throws, nothing is cached and the next call tries again.
     */
    private List<Entry> bundled;

    PlaceIndex(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls load the assets only once and never see a
     * half-built list.
     */
    synchronized List<MapServices.Place> bundled(String query, FuelDirectory.Point near)
            throws IOException {
        if (bundled == null) {
            List<Entry> loaded = new ArrayList<>();
            for (String area : new String[]{"piura", "chiclayo"}) {
                String name = "places_" + area + ".tsv.gz";
                try (InputStream raw = context.getAssets().open(name)) {
                    loaded.addAll(read(raw));
                }
            }
            bundled = loaded;
        }
        return search(bundled, query, near);
    }

    /**
     * Each line needs exactly six tab-separated fields and a non-empty name. Fields 4 and 5 must
     * parse as doubles for the Point. The -1 limit keeps trailing empty fields, so an empty area
     * or kind still counts toward six. One bad line, or more than 180000 lines, rejects the whole
     * stream.
     */
    static List<Entry> read(InputStream raw) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(raw), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] field = line.split("\t", -1);
                if (field.length != 6 || field[0].isEmpty() || entries.size() >= 180000)
                    throw new IOException("Índice de lugares inválido.");
                entries.add(new Entry(field[0], field[1], field[2], field[3],
                        new FuelDirectory.Point(Double.parseDouble(field[4]),
                                Double.parseDouble(field[5]))));
            }
        } catch (NumberFormatException error) {
            throw new IOException("Coordenadas inválidas en el índice.", error);
        }
        return entries;
    }

    /**
     * The checks run in priority order. A street, or failing that an addr:place, plus a house
     * number makes an address entry, named by the address when there is no name. Otherwise an
     * unnamed object returns null. Parking and bus stops become access entries, and a place tag
     * gives a place with alt_name as detail. Then the first present key from the list gives a poi,
     * and anything else returns null. optString yields "" for missing tags.
     */
    static Entry osm(JSONObject tags, String area, FuelDirectory.Point point) {
        String name = tags.optString("name");
        String houseNumber = tags.optString("addr:housenumber");
        String road = tags.optString("addr:street", tags.optString("addr:place"));
        String address = road.isEmpty() || houseNumber.isEmpty() ? "" : road + " " + houseNumber;
        if (!address.isEmpty())
            return new Entry(name.isEmpty() ? address : name, address, area, "address", point);
        if (name.isEmpty()) return null;
        if ("parking".equals(tags.optString("amenity"))
                || "bus_stop".equals(tags.optString("highway"))) {
            return new Entry(name, "", area, "access", point);
        }
        if (tags.has("place")) {
            return new Entry(name, tags.optString("alt_name"), area, "place", point);
        }
        for (String key : new String[]{"amenity", "shop", "office", "tourism",
                "healthcare", "leisure"}) {
            if (tags.has(key)) {
                return new Entry(name, tags.optString("alt_name"), area, "poi", point);
            }
        }
        return null;
    }

    /**
     * An entry matches only if every query word appears as a whole word in its terms. Queries
     * shorter than two characters after normalizing return nothing. A base score of 60 for an
     * exact name or detail match, 38 for a name prefix and 20 otherwise is adjusted by kind and
     * distance. With near given, 10 km adds 8.5, 40 km subtracts 2, and from about 68.6 km the
     * penalty is capped at 12.
     */
    static List<MapServices.Place> search(List<Entry> entries, String query,
                                          FuelDirectory.Point near) {
        String search = words(query);
        List<MapServices.Place> result = new ArrayList<>();
        if (search.length() < 2) return result;
        String[] term = search.split(" ");
        List<Match> matches = new ArrayList<>();
        for (Entry entry : entries) {
            boolean all = true;
            for (String item : term) {
                if (!entry.terms.contains(" " + item + " ")) {
                    all = false;
                    break;
                }
            }
            if (!all) continue;
            double score = entry.key.equals(search) || entry.detailKey.equals(search)
                    ? 60 : entry.key.startsWith(search + " ") ? 38 : 20;
            if (entry.kind.equals("place")) score += 6;
            if (entry.kind.equals("access")
                    && !search.matches(".*\\b(acceso|paradero|estacionamiento|ingreso)\\b.*"))
                score -= 12;
            // Nearby places get a bonus, far ones a penalty of at most 12.
            if (near != null) score += Math.max(-12,
                    12 - near.distanceKm(entry.point) * 0.35);
            matches.add(new Match(entry, score));
        }
        // Highest score first. List.sort is stable, so tied entries keep their asset order.
        matches.sort(Comparator.comparingDouble((Match item) -> item.score).reversed());
        List<Entry> kept = new ArrayList<>();
        // The list is walked in score order, so among entries with the same key less than 0.24
        // apart only the best-scored one survives. The loop stops once six results are collected.
        for (Match match : matches) {
            Entry entry = match.entry;
            boolean duplicate = false;
            for (Entry old : kept) {
                if (old.key.equals(entry.key)
                        && old.point.distanceKm(entry.point) < 0.24) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;
            kept.add(entry);
            result.add(entry.result());
            if (result.size() == 6) break;
        }
        return result;
    }

    /**
     * Built on Commands.normalize. "av" and "avda" become "avenida" and "jr" becomes "jiron", and
     * the listed articles are removed. Queries and entries that differ only in these forms
     * therefore produce the same key, and the space collapse keeps single separators for
     * whole-word matching.
     */
    static String words(String text) {
        return Commands.normalize(text)
                .replaceAll("\\b(av|avda)\\b", "avenida")
                .replaceAll("\\bjr\\b", "jiron")
                .replaceAll("\\b(de|del|la|el|los|las)\\b", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Pairs an entry with its score so the matches can be sorted without storing the score on
     * Entry.
     */
    private static final class Match {
        final Entry entry;
        final double score;

        Match(Entry entry, double score) {
            this.entry = entry;
            this.score = score;
        }
    }
}
