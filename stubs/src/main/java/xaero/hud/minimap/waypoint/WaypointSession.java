// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.hud.minimap.waypoint;

public class WaypointSession {
    private long setChangedTime;

    public long getSetChangedTime() {
        return setChangedTime;
    }

    public void setSetChangedTime(long setChangedTime) {
        this.setChangedTime = setChangedTime;
    }
}
