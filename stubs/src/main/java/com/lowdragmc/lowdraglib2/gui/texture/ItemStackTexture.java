// Stand-in for LDLib2 (item texture): only what this mod calls; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class ItemStackTexture implements IGuiTexture {
    public final ItemStack[] items;

    public ItemStackTexture(ItemStack... items) {
        this.items = items;
    }

    @Override
    public void draw(GuiGraphics graphics, float mouseX, float mouseY, float x, float y, float width, float height, float partialTicks) {
    }
}
