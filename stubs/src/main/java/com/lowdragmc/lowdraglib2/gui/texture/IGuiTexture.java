// Stand-in for LDLib2 (GUI texture): only what this mod calls; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiTexture {
    IGuiTexture EMPTY = (graphics, mouseX, mouseY, x, y, width, height, partialTicks) -> { };

    void draw(GuiGraphics graphics, float mouseX, float mouseY, float x, float y, float width, float height, float partialTicks);
}
