// Stand-in for LDLib2 (rectangle texture): only what this mod calls; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphics;
import org.joml.Vector4f;

public class RectTexture implements IGuiTexture {
    private int color = 0xFFFFFFFF;
    private int borderColor = 0xFF000000;
    private float stroke;
    private Vector4f radius = new Vector4f();

    public static RectTexture of(int color) {
        return new RectTexture().setColor(color);
    }

    public RectTexture setColor(int color) {
        this.color = color;
        return this;
    }

    public RectTexture setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public RectTexture setStroke(float stroke) {
        this.stroke = stroke;
        return this;
    }

    public RectTexture setRadius(Vector4f radius) {
        this.radius = radius;
        return this;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void draw(GuiGraphics graphics, float mouseX, float mouseY, float x, float y, float width, float height, float partialTicks) {
    }
}
