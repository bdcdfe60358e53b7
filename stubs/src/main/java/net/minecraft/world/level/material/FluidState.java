// Stand-in for Minecraft (fluid state): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    /**
     * Gives the default block for any fluid amount; Minecraft sets the block's level from it.
     */
    public BlockState createLegacyBlock() {
        if (fluid == Fluids.WATER) {
            return Blocks.WATER.defaultBlockState();
        }
        return fluid == Fluids.LAVA ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
