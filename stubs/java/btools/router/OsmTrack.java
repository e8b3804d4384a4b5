// Stand-in for BRouter's btools.router.OsmTrack (a found route), written for Argos from its use in
// OfflineRoadEngine.
package btools.router;

import java.util.ArrayList;
import java.util.List;

/** A found route: its points, its length in metres and its driving time. */
public final class OsmTrack {
    public List<OsmPathElement> nodes = new ArrayList<>();
    public int distance;
    /** Turn hints {node index, command, exit, metres to the next hint, angle}; see FormatJson. */
    final List<int[]> hints = new ArrayList<>();

    public int getTotalSeconds() {
        return nodes.isEmpty() ? 0 : (int) Math.round(nodes.get(nodes.size() - 1).seconds);
    }
}
