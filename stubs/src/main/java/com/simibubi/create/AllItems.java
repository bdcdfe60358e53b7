// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class AllItems {
    public static final Item ANDESITE_ALLOY = register("andesite_alloy", new Item(new Item.Properties()));
    public static final Item BRASS_INGOT = register("brass_ingot", new Item(new Item.Properties()));
    public static final Item BRASS_SHEET = register("brass_sheet", new Item(new Item.Properties()));
    public static final Item PRECISION_MECHANISM = register("precision_mechanism", new Item(new Item.Properties()));
    public static final Item TRACK = register("track", new Item(new Item.Properties()));
    public static final Item CLIPBOARD = register("clipboard", new Item(new Item.Properties().stacksTo(1)));
    /**
     * These are plain block items. Create's vault and tank items also merge a placed block into
     * neighbouring vaults or tanks, which these never do.
     */
    public static final Item ITEM_VAULT = register("item_vault", new BlockItem(AllBlocks.ITEM_VAULT, new Item.Properties()));
    public static final Item FLUID_TANK = register("fluid_tank", new BlockItem(AllBlocks.FLUID_TANK, new Item.Properties()));

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("create", path), item);
    }
}
