// Stand-in for Minecraft (GUI drawing): only what this mod calls; drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /**
     * Ignores dropShadow and returns x plus the text width, while Minecraft returns one more when
     * dropShadow is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y, int seed) {
    }
}
