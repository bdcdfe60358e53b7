// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Registered when this class first loads, which also loads AllBlocks, rather than during registry
 * events as in Create.
 */
public class AllBlockEntityTypes {
    public static final BlockEntityType<ItemVaultBlockEntity> ITEM_VAULT = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "item_vault"),
            BlockEntityType.Builder.of((pos, state) -> new ItemVaultBlockEntity(AllBlockEntityTypes.ITEM_VAULT, pos, state), AllBlocks.ITEM_VAULT).build(null));
    public static final BlockEntityType<FluidTankBlockEntity> FLUID_TANK = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "fluid_tank"),
            BlockEntityType.Builder.of((pos, state) -> new FluidTankBlockEntity(AllBlockEntityTypes.FLUID_TANK, pos, state), AllBlocks.FLUID_TANK).build(null));
}
