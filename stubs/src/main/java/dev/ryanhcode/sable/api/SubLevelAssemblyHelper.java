// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Moves blocks from the world into a new sub-level's plot.
 */
public class SubLevelAssemblyHelper {
    /**
     * The anchor block lands on the plot's centre block, and the pose shows the plot where the
     * blocks stood. Block entities keep their saved data.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Pose3d pose = new Pose3d();
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);
        LevelPlot plot = subLevel.getPlot();
        BlockPos plotAnchor = plot.getCenterBlock();
        pose.rotationPoint().set(plotAnchor.getX() + 0.5, plotAnchor.getY() + 0.5, plotAnchor.getZ() + 0.5);

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos block : blocks) {
            BlockPos newPos = block.subtract(anchor).offset(plotAnchor);
            plot.newEmptyChunk(new ChunkPos(newPos));
            BlockState state = level.getBlockState(block);
            BlockEntity blockEntity = level.getBlockEntity(block);
            CompoundTag tag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
            if (blockEntity instanceof Container inventory) {
                inventory.clearContent();
            }
            level.setBlock(block, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(newPos, state, Block.UPDATE_ALL);
            BlockEntity moved = level.getBlockEntity(newPos);
            if (tag != null && moved != null) {
                moved.loadWithComponents(tag, level.registryAccess());
                moved.setChanged();
            }
            minX = Math.min(minX, newPos.getX());
            minY = Math.min(minY, newPos.getY());
            minZ = Math.min(minZ, newPos.getZ());
            maxX = Math.max(maxX, newPos.getX());
            maxY = Math.max(maxY, newPos.getY());
            maxZ = Math.max(maxZ, newPos.getZ());
        }
        if (minX <= maxX) {
            plot.setBoundingBox(new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return subLevel;
    }
}
