// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;

/**
 * A sub-level: its own plot of chunks, shown in the world at its pose.
 */
public abstract class SubLevel {
    private final Level level;
    private final Pose3d pose;
    private final LevelPlot plot;
    private boolean isRemoved;
    private UUID uniqueId;
    private String name;

    protected SubLevel(Level level, SubLevelContainer container, int plotX, int plotZ, Pose3d pose) {
        this.level = level;
        this.pose = pose;
        this.plot = new LevelPlot(container, plotX, plotZ, container.getLogPlotSize(), this);
    }

    public Level getLevel() {
        return level;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /**
     * The plot's block bounds moved by the pose, so moving the pose moves the box.
     */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic bounds = plot.getBoundingBox();
        Vector3d offset = new Vector3d(pose.position()).sub(pose.rotationPoint());
        return new BoundingBox3d(bounds.minX() + offset.x, bounds.minY() + offset.y, bounds.minZ() + offset.z,
                bounds.maxX() + 1.0 + offset.x, bounds.maxY() + 1.0 + offset.y, bounds.maxZ() + 1.0 + offset.z);
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public void onRemove() {
        plot.onRemove();
        markRemoved();
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void markRemoved() {
        isRemoved = true;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
