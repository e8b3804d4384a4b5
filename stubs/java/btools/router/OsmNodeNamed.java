// Stand-in for BRouter's btools.router.OsmNodeNamed (a named waypoint), written for Argos from its
// use in OfflineRoadEngine.
package btools.router;

/** A waypoint: name and position in offset microdegrees (ilat = (lat+90)·1e6, ilon = (lon+180)·1e6). */
public class OsmNodeNamed {
    public String name;
    /**
     * In BRouter, ilat and ilon are inherited from OsmNode.
     */
    public int ilat;
    public int ilon;
}
