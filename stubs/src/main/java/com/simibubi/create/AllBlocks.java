// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registered when this class loads, not during registry events as in Create.
 */
public class AllBlocks {
    public static final ItemVaultBlock ITEM_VAULT = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create", "item_vault"), new ItemVaultBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
    public static final FluidTankBlock FLUID_TANK = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("create", "fluid_tank"), new FluidTankBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
}
