// Stand-in for Minecraft (heightmap kinds): only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(state -> state.isFaceSturdy(null, null, null)),
        MOTION_BLOCKING(state -> state.isFaceSturdy(null, null, null) || !state.getFluidState().isEmpty()),
        /**
         * Leaves count here as for MOTION_BLOCKING; Minecraft's predicate leaves out LeavesBlock.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.isFaceSturdy(null, null, null) || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
