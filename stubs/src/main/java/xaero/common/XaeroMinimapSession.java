// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.common;

import xaero.common.minimap.waypoints.WaypointsManager;

public class XaeroMinimapSession {
    private static final XaeroMinimapSession CURRENT = new XaeroMinimapSession();
    private final WaypointsManager waypointsManager = new WaypointsManager();

    public static XaeroMinimapSession getCurrentSession() {
        return CURRENT;
    }

    public WaypointsManager getWaypointsManager() {
        return waypointsManager;
    }
}
