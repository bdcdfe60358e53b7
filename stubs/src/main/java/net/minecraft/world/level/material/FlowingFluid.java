// Stand-in for Minecraft (flowing fluid with a source and a flowing form): only what this mod calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    @Override
    public boolean isSource(FluidState state) {
        return getSource() == this;
    }
}
