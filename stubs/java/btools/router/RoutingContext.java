// Stand-in for BRouter's btools.router.RoutingContext (offline road routing), written for Argos from
// the fields OfflineRoadEngine sets. See RoutingEngine for what the stand-in engine does with them.
package btools.router;

/** Routing settings the caller fills in before building a RoutingEngine. */
public final class RoutingContext {
    /** Absolute path of the car profile (.brf) the engine reads its speed from. */
    public String localFunction;
    /** Memory budget in MB; the stand-in keeps its few roads in memory and does not need it. */
    public int memoryclass;
    /** 0 gives no turn instructions; any higher value gives voice hints in FormatJson's guide. */
    public int turnInstructionMode;
    /** Kept for the caller; the stand-in routes cars only. */
    public boolean carMode;
    /** Kept for the caller; the stand-in's segment files carry no turn restrictions. */
    public boolean considerTurnRestrictions;
}
