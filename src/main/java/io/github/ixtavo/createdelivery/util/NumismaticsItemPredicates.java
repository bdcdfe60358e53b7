package io.github.ixtavo.createdelivery.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

/**
 * Recognises Numismatics items by registry id only, so nothing here needs Numismatics at compile
 * time. Without Numismatics no item carries its namespace, so every check is false.
 */
public final class NumismaticsItemPredicates {
    private static final String NAMESPACE = "numismatics";
    private static final String CARD_SUFFIX = "_card";

    private NumismaticsItemPredicates() {
    }

    /**
     * True for a coloured bank card such as numismatics:blue_card, bound or not. ID cards
     * (numismatics:blue_id_card) also end in "_card" but are refused, because the part before the
     * suffix must be a dye colour.
     */
    public static boolean isBankCard(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!NAMESPACE.equals(id.getNamespace()) || !id.getPath().endsWith(CARD_SUFFIX)) {
            return false;
        }
        String colour = id.getPath().substring(0, id.getPath().length() - CARD_SUFFIX.length());
        return DyeColor.byName(colour, null) != null;
    }
}
