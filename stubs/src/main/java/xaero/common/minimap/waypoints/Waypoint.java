// Stand-in for Xaero's Minimap (waypoints): only what this mod calls.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;

/**
 * Holds coordinates, name, symbol and color fixed at construction, plus a settable temporary flag.
 */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final String symbol;
    private final WaypointColor color;
    private boolean temporary;

    public Waypoint(int x, int y, int z, String name, String symbol, WaypointColor color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.symbol = symbol;
        this.color = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }
}
