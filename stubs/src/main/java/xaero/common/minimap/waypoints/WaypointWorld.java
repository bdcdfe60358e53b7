// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.common.minimap.waypoints;

public class WaypointWorld {
    private final WaypointSet currentSet = new WaypointSet();

    public WaypointSet getCurrentSet() {
        return currentSet;
    }
}
