// Stand-in for LDLib2 (fluid texture): only what this mod calls; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidStackTexture implements IGuiTexture {
    public final FluidStack[] fluids;

    public FluidStackTexture(FluidStack... fluids) {
        this.fluids = fluids;
    }

    @Override
    public void draw(GuiGraphics graphics, float mouseX, float mouseY, float x, float y, float width, float height, float partialTicks) {
    }
}
