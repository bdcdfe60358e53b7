/*
 * Checks that isBankCard accepts the coloured card items from the numismatics namespace and
 * rejects the id card, spur, an empty stack and a vanilla item.
 */
package io.github.ixtavo.createdelivery.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NumismaticsItemPredicatesTest {
    private static ItemStack numismatics(String path) {
        // Looks the item up in the built-in item registry by namespace and path.
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("numismatics", path)));
    }

    @Test
    void onlyColouredBankCardsCount() {
        assertTrue(NumismaticsItemPredicates.isBankCard(numismatics("blue_card")));
        assertTrue(NumismaticsItemPredicates.isBankCard(numismatics("light_gray_card")));
        assertFalse(NumismaticsItemPredicates.isBankCard(numismatics("blue_id_card")));
        assertFalse(NumismaticsItemPredicates.isBankCard(numismatics("spur")));
        assertFalse(NumismaticsItemPredicates.isBankCard(ItemStack.EMPTY));
        assertFalse(NumismaticsItemPredicates.isBankCard(new ItemStack(Items.COMPASS)));
    }
}
