// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.fluids.potion.PotionFluid;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class AllFluids {
    public static final PotionFluid POTION = Registry.register(BuiltInRegistries.FLUID,
            ResourceLocation.fromNamespaceAndPath("create", "potion"), new PotionFluid());
}
