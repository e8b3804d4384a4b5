// Stand-in for BRouter's btools.router.OsmPathElement (one point of a found track), written for
// Argos from its use in OfflineRoadEngine.
package btools.router;

/** A track point in the offset microdegrees of OsmNodeNamed, with the seconds driven to reach it. */
public final class OsmPathElement {
    private final int ilat;
    private final int ilon;
    /**
     * BRouter's element also holds elevation, but this stub holds none.
     */
    double seconds;

    OsmPathElement(int ilat, int ilon) {
        this.ilat = ilat;
        this.ilon = ilon;
    }

    public int getILat() { return ilat; }

    public int getILon() { return ilon; }
}
