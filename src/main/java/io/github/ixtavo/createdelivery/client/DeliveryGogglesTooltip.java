/*
 * Appends a gold contract-value line and an aqua offer-value line to item tooltips for the local
 * player, provided the monocle is worn in the head slot or the hovered item is the monocle itself.
 * Both values are looked up through ContractPricing for the player's level, and each line is added
 * only when its value exists.
 */
package io.github.ixtavo.createdelivery.client;

import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Shows contract and offer values in item tooltips while the numismatics monocle is worn,
 * and on the monocle item itself.
 */
public final class DeliveryGogglesTooltip {
    private DeliveryGogglesTooltip() {
    }

    public static void onItemTooltip(ItemTooltipEvent event) {
        Player player = event.getEntity();
        // Tooltips can be built with no player or for an entity other than the local client
        // player; both are skipped.
        if (player == null || player != Minecraft.getInstance().player) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) {
            return;
        }

        // Either condition is enough: wearing the monocle shows values on every item, and the
        // monocle's own tooltip shows them without wearing it.
        if (!wearingGoggles(player) && !stack.is(ModItems.NUMISMATICS_MONOCLE.get())) {
            return;
        }

        OptionalInt contractValue = ContractPricing.unitContractValue(player.level(), stack);
        OptionalInt marketValue = ContractPricing.unitMarketValue(player.level(), stack);
        // With no value of either kind the tooltip is left untouched.
        if (contractValue.isEmpty() && marketValue.isEmpty()) {
            return;
        }

        if (contractValue.isPresent()) {
            // The unit value is passed as the translation argument, so the language file controls
            // where the number appears.
            event.getToolTip().add(Component.translatable(
                "tooltip.createdeliveryrequired.numismatics_monocle.contract_value",
                contractValue.getAsInt()
            ).withStyle(ChatFormatting.GOLD));
        }

        if (marketValue.isPresent()) {
            event.getToolTip().add(Component.translatable(
                "tooltip.createdeliveryrequired.numismatics_monocle.offer_value",
                marketValue.getAsInt()
            ).withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Only the head equipment slot counts as wearing; a monocle held in a hand does not.
     */
    private static boolean wearingGoggles(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.NUMISMATICS_MONOCLE.get());
    }
}
