// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointSession;

public class WaypointsManager {
    private final WaypointWorld currentWorld = new WaypointWorld();
    private final WaypointSession waypointSession = new WaypointSession();

    public WaypointWorld getCurrentWorld() {
        return currentWorld;
    }

    public WaypointSession getWaypointSession() {
        return waypointSession;
    }
}
