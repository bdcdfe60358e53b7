// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.companion.math;

/** Block-aligned, inclusive box. */
public class BoundingBox3i implements BoundingBox3ic {
    public static final BoundingBox3i EMPTY = new BoundingBox3i(0, 0, 0, -1, -1, -1);

    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    @Override public int minX() { return minX; }
    @Override public int minY() { return minY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxX() { return maxX; }
    @Override public int maxY() { return maxY; }
    @Override public int maxZ() { return maxZ; }
}
