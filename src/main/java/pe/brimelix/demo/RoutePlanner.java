/*
 * Finds a driving route through an optional waypoint. It prefers the live map service and uses
 * stored offline routes when forced or after a live failure; connected() reports whether the
 * active network offers internet.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Uses live directions and falls back to offline routes when they fail or when forced offline. */
final class RoutePlanner {
	private RoutePlanner() {
	}

	static boolean connected(Context context) {
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		if (connectivity == null) return false;
		Network network = connectivity.getActiveNetwork();
		NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
		// Returns false when there is no connectivity service, no active network or no capability
		// data.
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	static MapServices.Route drive(MapServices maps, OfflineRoutes offline, boolean forceOffline,
			FuelDirectory.Point origin, FuelDirectory.Point waypoint, FuelDirectory.Point destination) throws Exception {
		if (forceOffline) return offline.drive(origin, waypoint, destination);
		try {
			return maps.drive(origin, waypoint, destination);
		} catch (InterruptedException cancelled) {
			throw cancelled;
		} catch (Exception failure) {
			// The fallback is taken only when offline data covers the origin, the destination and
			// any non-null waypoint; otherwise the live failure propagates.
			if (!offline.has(origin) || !offline.has(destination)
					|| waypoint != null && !offline.has(waypoint))
				throw failure;
			return offline.drive(origin, waypoint, destination);
		}
	}
}
