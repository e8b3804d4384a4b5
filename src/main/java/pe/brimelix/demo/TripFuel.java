/*
 * Reads each fuel's tank amount and efficiency from preferences, falling back to that fuel's
 * defaults, and derives a driving range and a reduced planning range. It also builds a station
 * shortlist from a directory search ranked against the reachable part of a path, and picks the
 * closest in-range distance from an array.
 */
package pe.brimelix.demo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TripFuel {
    final double amount, efficiency;
    final boolean demo;
    TripFuel(double amount, double efficiency, boolean demo) {
        this.amount = amount; this.efficiency = efficiency; this.demo = demo;
    }
    /**
     * demo is true whenever no amount is saved, even if an efficiency is stored.
     */
    static TripFuel read(SharedPreferences preferences, DemoData.Fuel fuel) {
        String key = fuel.key;
        return new TripFuel(preferences.getFloat(key + "_amount", fuel.available),
                preferences.getFloat(key + "_efficiency", fuel.efficiency), !preferences.contains(key + "_amount"));
    }
    /**
     * For example, 40 × 12.5 = 500, and planningKm then gives 450.
     */
    double rangeKm() { return amount * efficiency; }
    // Plan with a 10% reserve on the estimated range.
    double planningKm() { return rangeKm() * .9; }

    /**
     * Returns at most 8 stations, with no duplicates. Path distance accumulates from origin
     * through each point, and the walk stops at the first point past reachKm.
     */
    static List<FuelDirectory.Station> shortlist(FuelDirectory directory, FuelDirectory.Product fuel,
                                                 FuelDirectory.Point origin, List<FuelDirectory.Point> path,
                                                 double reachKm) {
        // The search radius is the reach rounded up to whole km. For example, 37.2 km searches
        // within 38 km.
        int radiusKm = (int) Math.ceil(reachKm);
        List<FuelDirectory.Quote> inReach = directory.search(fuel, "", origin, radiusKm, false);

        // Sample the reachable leg of the path, skipping points closer than 0.45 km to the last kept one.
        List<FuelDirectory.Point> selectedPath = new ArrayList<>(); double walked = 0; FuelDirectory.Point previous = origin;
        for (FuelDirectory.Point point : path) {
            walked += previous.distanceKm(point); previous = point;
            if (walked > reachKm) break;
            if (selectedPath.isEmpty() || selectedPath.get(selectedPath.size() - 1).distanceKm(point) >= .45) selectedPath.add(point);
        }
        // The ranking works on a copy so inReach keeps search order for the first two picks.
        List<FuelDirectory.Quote> routeRanked = new ArrayList<>(inReach);
        routeRanked.sort(Comparator.comparingDouble(quote -> proximity(quote, selectedPath)));
        List<FuelDirectory.Station> result = new ArrayList<>();
        // Keep the first two search results, then fill up with stations ranked by route proximity.
        for (FuelDirectory.Quote quote : inReach.subList(0, Math.min(2, inReach.size())))
            result.add(quote.station);
        for (FuelDirectory.Quote quote : routeRanked) {
            if (result.size() >= 8) break;
            if (!result.contains(quote.station)) result.add(quote.station);
        }
        return result;
    }
    /**
     * Takes the smaller of quote.km and the distance to the nearest sampled point, then adds 3% of
     * quote.km. For example, 10 km away with a path point 1.2 km off gives 1.2 + 0.3 = 1.5.
     */
    private static double proximity(FuelDirectory.Quote quote, List<FuelDirectory.Point> path) {
        double result = quote.km;
        for (FuelDirectory.Point point : path)
            result = Math.min(result, point.distanceKm(quote.station.point));
        return result + quote.km * .03;
    }
    /**
     * Returns the index of the smallest non-negative distance within range, or -1 if none. For
     * example, [-1, 30, 12, 90] with 50 gives 2. Ties keep the earlier index.
     */
    static int firstReachable(double[] distances, double rangeKm) {
        int result = -1; double best = Double.POSITIVE_INFINITY;
        for (int point = 0; point < distances.length; point++) if (distances[point] >= 0 && distances[point] <= rangeKm && distances[point] < best) {
            best = distances[point]; result = point;
        }
        return result;
    }
}
