// Stand-in for Minecraft (vanilla fluids): registered under their vanilla ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid.Empty());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla("water", false));
    public static final FlowingFluid WATER = register("water", new Vanilla("water", true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla("lava", false));
    public static final FlowingFluid LAVA = register("lava", new Vanilla("lava", true));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    /** Water and lava: a source and a flowing fluid sharing one fluid type. */
    private static final class Vanilla extends FlowingFluid {
        private final String name;
        private final boolean source;
        private final FluidType type;

        private Vanilla(String name, boolean source) {
            this.name = name;
            this.source = source;
            this.type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + name));
        }

        @Override
        public Fluid getFlowing() {
            return name.equals("water") ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Fluid getSource() {
            return name.equals("water") ? WATER : LAVA;
        }

        @Override
        public Item getBucket() {
            return name.equals("water") ? Items.WATER_BUCKET : Items.LAVA_BUCKET;
        }

        @Override
        public FluidType getFluidType() {
            return getSource() == this || getSource() == null ? type : getSource().getFluidType();
        }
    }
}
