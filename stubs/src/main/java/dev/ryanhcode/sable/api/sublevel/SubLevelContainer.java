// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Holds all sub-levels and their plots in a level. Plots lie DEFAULT_ORIGIN plots out from the
 * world origin, far from anything built.
 */
public abstract class SubLevelContainer {
    public static int DEFAULT_LOG_SIZE_LENGTH = 7;
    public static int DEFAULT_LOG_PLOT_SIZE = 7;
    public static final int DEFAULT_ORIGIN = 10000;
    /** Stands in for the container Sable attaches to each level. */
    private static final Map<Level, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<SubLevel> allSubLevels = new ArrayList<>();
    private final Map<UUID, SubLevel> subLevelsByUUID = new HashMap<>();
    private final BitSet occupancy;
    private final Level level;
    private final int logSideLength;
    private final int logPlotSize;
    private final int originX;
    private final int originZ;

    public SubLevelContainer(Level level, int logSideLength, int logPlotSize, int originX, int originZ) {
        this.level = level;
        this.logSideLength = logSideLength;
        this.logPlotSize = logPlotSize;
        this.originX = originX;
        this.originZ = originZ;
        this.occupancy = new BitSet(1 << (2 * logSideLength));
    }

    /**
     * The level's container; on first use its saved sub-levels are loaded.
     */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        synchronized (CONTAINERS) {
            ServerSubLevelContainer container = CONTAINERS.get(level);
            if (container == null) {
                container = new ServerSubLevelContainer(level);
                CONTAINERS.put(level, container);
                SubLevelOccupancySavedData.getOrLoad(level).attach(container);
            }
            return container;
        }
    }

    public SubLevel allocateNewSubLevel(Pose3d pose) {
        int side = 1 << logSideLength;
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                if (!occupancy.get(x + (z << logSideLength))) {
                    return allocateSubLevel(UUID.randomUUID(), x, z, pose);
                }
            }
        }
        throw new IllegalStateException("No empty plots left in the plotgrid");
    }

    public SubLevel allocateSubLevel(UUID uuid, int x, int z, Pose3d pose) {
        int index = x + (z << logSideLength);
        if (occupancy.get(index)) {
            throw new IllegalArgumentException("Plot already exists at " + x + ", " + z);
        }
        SubLevel subLevel = createSubLevel(x + originX, z + originZ, pose, uuid);
        occupancy.set(index);
        allSubLevels.add(subLevel);
        subLevelsByUUID.put(uuid, subLevel);
        return subLevel;
    }

    protected abstract SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid);

    public List<? extends SubLevel> getAllSubLevels() {
        return Collections.unmodifiableList(allSubLevels);
    }

    public SubLevel getSubLevel(UUID uuid) {
        return subLevelsByUUID.get(uuid);
    }

    /**
     * A removed sub-level loses its blocks and frees its plot; an unloaded one keeps both.
     */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (reason == SubLevelRemovalReason.REMOVED) {
            subLevel.getPlot().destroyAllBlocks();
            occupancy.clear((subLevel.getPlot().plotPos.x - originX) + ((subLevel.getPlot().plotPos.z - originZ) << logSideLength));
        }
        subLevel.onRemove();
        allSubLevels.remove(subLevel);
        subLevelsByUUID.remove(subLevel.getUniqueId());
    }

    public Level getLevel() {
        return level;
    }

    public int getLogPlotSize() {
        return logPlotSize;
    }

    public int getLogSideLength() {
        return logSideLength;
    }
}
