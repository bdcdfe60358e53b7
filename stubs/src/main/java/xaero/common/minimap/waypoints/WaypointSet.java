// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.common.minimap.waypoints;

import java.util.ArrayList;
import java.util.List;

public class WaypointSet {
    private final List<Waypoint> list = new ArrayList<>();

    public void add(Waypoint waypoint) {
        list.add(waypoint);
    }

    public List<Waypoint> getList() {
        return list;
    }
}
