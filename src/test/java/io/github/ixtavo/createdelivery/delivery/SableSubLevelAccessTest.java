/*
 * Exercises SableSubLevelAccess on a single stone block. The block is assembled into a marked
 * sub-level, and the test checks that the block leaves the world, the sub-level's box and a
 * look-at ray. The level is then saved and reloaded, and the test checks that the id, the name and
 * both marks survive. Finally it clears the marks, removes the sub-level and checks that it is
 * gone and cannot be clicked.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SableSubLevelAccessTest {
    private final SableSubLevelAccess sable = SableSubLevelAccess.get();

    /**
     * subLevels() gives an Iterable; copying it to a list allows getFirst() and isEmpty().
     */
    private List<Object> subLevels(ServerLevel level) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        sable.subLevels(level).forEach(result::add);
        return result;
    }

    @Test
    void assembledPickupKeepsItsMarksAcrossSaveAndLoad() throws ReflectiveOperationException {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        BlockPos pos = new BlockPos(10, 64, 20);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        UUID id = sable.assembleMarked(level, pos, List.of(pos), "Cargo", true);
        // the block left the world for the sub-level's plot, but the sub-level is shown where it stood
        assertTrue(level.getBlockState(pos).isAir());
        Object subLevel = subLevels(level).getFirst();
        // One block at (10,64,20) spans one unit on each axis.
        assertEquals(new AABB(10, 64, 20, 11, 65, 21), sable.boundingBox(subLevel));
        // Worked: from (10.5,65.5,15), stepping 5 along (0,-0.2,1) reaches (10.5,64.5,20), which
        // lies on the box's near face within range 96.
        assertSame(subLevel, sable.findLookedAt(level, new Vec3(10.5, 65.5, 15), new Vec3(0, -0.2, 1), 96));

        level.getDataStorage().save();
        ServerLevel reloaded = new ServerLevel(new MinecraftServer(), Level.OVERWORLD, level.getDataStorage().files());
        Object loaded = subLevels(reloaded).getFirst();
        // The reloaded sub-level keeps the UUID returned by assembly, its name and both marks.
        assertEquals(id, sable.uniqueId(loaded));
        assertEquals("Cargo", sable.name(loaded));
        assertTrue(sable.isMarked(loaded));
        assertTrue(sable.isPickupMarked(loaded));

        sable.clearMarkersById(reloaded, id);
        // Clearing by id on the reloaded level changes this same loaded object, so its marks read
        // false.
        assertFalse(sable.isMarked(loaded));
        sable.removeById(reloaded, id);
        assertTrue(subLevels(reloaded).isEmpty());
        // After removal, a click inside the block's grown box finds nothing.
        assertNull(sable.findClicked(reloaded, new AABB(pos).inflate(1), Vec3.atCenterOf(pos)));
    }
}
