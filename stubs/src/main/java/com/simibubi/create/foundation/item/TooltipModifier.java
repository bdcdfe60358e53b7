// Stand-in for Create (item tooltips): only what this mod calls.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@FunctionalInterface
public interface TooltipModifier {
    SimpleRegistry<Item, TooltipModifier> REGISTRY = SimpleRegistry.create();

    void modify(ItemTooltipEvent context);
}
