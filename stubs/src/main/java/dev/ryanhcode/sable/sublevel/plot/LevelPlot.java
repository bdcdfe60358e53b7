// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The reserved square of chunks holding a sub-level's blocks. Here the plot is a far-away region
 * of the same level, so its chunks are ordinary level chunks.
 */
public class LevelPlot {
    public final ChunkPos plotPos;
    protected final SubLevelContainer container;
    protected final int logSize;
    private final SubLevel subLevel;
    private final List<PlotChunkHolder> loadedChunks = new ArrayList<>();
    protected BoundingBox3i localBounds;

    public LevelPlot(SubLevelContainer container, int x, int z, int logSize, SubLevel subLevel) {
        this.container = container;
        this.plotPos = new ChunkPos(x, z);
        this.logSize = logSize;
        this.subLevel = subLevel;
    }

    public ChunkPos getCenterChunk() {
        return new ChunkPos((plotPos.x << logSize) + (1 << (logSize - 1)), (plotPos.z << logSize) + (1 << (logSize - 1)));
    }

    public BlockPos getCenterBlock() {
        ChunkPos center = getCenterChunk();
        return new BlockPos(center.getMinBlockX() + 8, 128, center.getMinBlockZ() + 8);
    }

    public boolean contains(double x, double z) {
        int logBlockSize = logSize + 4;
        return x >= plotPos.x << logBlockSize && x < (plotPos.x + 1) << logBlockSize
                && z >= plotPos.z << logBlockSize && z < (plotPos.z + 1) << logBlockSize;
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.z);
    }

    public boolean contains(ChunkPos chunk) {
        return chunk.x >> logSize == plotPos.x && chunk.z >> logSize == plotPos.z;
    }

    /**
     * Takes the level's chunk at the global chunk position into the plot.
     */
    public void newEmptyChunk(ChunkPos pos) {
        for (PlotChunkHolder holder : loadedChunks) {
            if (holder.getPos().equals(pos)) {
                return;
            }
        }
        loadedChunks.add(new PlotChunkHolder(pos, container.getLevel().getChunk(pos.x, pos.z)));
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return loadedChunks;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public BoundingBox3ic getBoundingBox() {
        return localBounds != null ? localBounds : BoundingBox3i.EMPTY;
    }

    public void setBoundingBox(BoundingBox3ic bounds) {
        localBounds = new BoundingBox3i(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }

    /**
     * Empties and removes every block of the plot.
     */
    public void destroyAllBlocks() {
        if (localBounds == null) {
            return;
        }
        Level level = container.getLevel();
        for (BlockPos pos : BlockPos.betweenClosed(localBounds.minX(), localBounds.minY(), localBounds.minZ(),
                localBounds.maxX(), localBounds.maxY(), localBounds.maxZ())) {
            if (level.getBlockEntity(pos) instanceof Container inventory) {
                inventory.clearContent();
            }
            level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public void onRemove() {
        loadedChunks.clear();
        localBounds = null;
    }
}
