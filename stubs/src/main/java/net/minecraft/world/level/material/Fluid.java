// Stand-in for Minecraft/NeoForge (fluid): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    private FluidState defaultFluidState;

    public abstract Item getBucket();

    public abstract FluidType getFluidType();

    public FluidState defaultFluidState() {
        if (defaultFluidState == null) {
            defaultFluidState = new FluidState(this);
        }
        return defaultFluidState;
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    @SuppressWarnings("deprecation")
    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    public static final class Empty extends Fluid {
        private static final FluidType TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));

        @Override
        public Item getBucket() {
            return Items.AIR;
        }

        @Override
        public FluidType getFluidType() {
            return TYPE;
        }
    }
}
