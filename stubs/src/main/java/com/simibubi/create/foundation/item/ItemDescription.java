// Stand-in for Create (item descriptions): only what this mod calls.
package com.simibubi.create.foundation.item;

import net.createmod.catnip.lang.FontHelper.Palette;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class ItemDescription {
    /**
     * Adds the item's "&lt;description id&gt;.tooltip.summary" line, in the palette's primary style,
     * when the language has that key.
     */
    public static class Modifier implements TooltipModifier {
        protected final Item item;
        protected final Palette palette;

        public Modifier(Item item, Palette palette) {
            this.item = item;
            this.palette = palette;
        }

        @Override
        public void modify(ItemTooltipEvent context) {
            String key = item.getDescriptionId() + ".tooltip.summary";
            if (Language.getInstance().has(key)) {
                context.getToolTip().add(Component.translatable(key).withStyle(palette.primary()));
            }
        }
    }
}
