// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create.content.fluids.potion;

import com.simibubi.create.AllFluids;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

public class PotionFluid extends Fluid {
    private static final FluidType TYPE = new FluidType(FluidType.Properties.create().descriptionId("fluid.create.potion")) {
        @Override
        public String getDescriptionId(FluidStack stack) {
            PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            return Potion.getName(contents.potion(), Items.POTION.getDescriptionId() + ".effect.");
        }
    };

    public enum BottleType {
        REGULAR,
        SPLASH,
        LINGERING
    }

    /**
     * The potion travels as the stack's potion contents. The bottle type is not stored here, so
     * stacks of one potion match whatever bottle they came from.
     */
    public static FluidStack of(int amount, PotionContents potionContents, BottleType bottleType) {
        FluidStack fluidStack = new FluidStack(AllFluids.POTION, amount);
        fluidStack.set(DataComponents.POTION_CONTENTS, potionContents);
        return fluidStack;
    }

    @Override
    public Item getBucket() {
        return Items.AIR;
    }

    @Override
    public FluidType getFluidType() {
        return TYPE;
    }
}
