// Stand-in for Minecraft (world border): only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getMinX() {
        return Math.max(centerX - size / 2.0D, -29999984.0D);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0D, 29999984.0D);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0D, -29999984.0D);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0D, 29999984.0D);
    }

    public double getSize() {
        return size;
    }

    /**
     * Takes effect at once with no listeners told; Minecraft's setSize also notifies its border
     * listeners.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
}
