// Stand-in for Create (client game-bus listeners): only what the mod's tooltip registrations need.
package com.simibubi.create.foundation.events;

import com.simibubi.create.foundation.item.TooltipModifier;

import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class ClientEvents {
    /** Applies the item's registered Create tooltip modifier, if any. */
    public static void addToItemTooltip(ItemTooltipEvent event) {
        if (event.getEntity() == null) {
            return;
        }
        TooltipModifier modifier = TooltipModifier.REGISTRY.get(event.getItemStack().getItem());
        if (modifier != null) {
            modifier.modify(event);
        }
    }
}
