// Stand-in for LDLib2 (element style): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import java.util.List;

import net.minecraft.network.chat.Component;

public class BasicStyle {
    private IGuiTexture backgroundTexture = IGuiTexture.EMPTY;
    private List<Component> tooltips = List.of();

    public BasicStyle backgroundTexture(IGuiTexture texture) {
        this.backgroundTexture = texture;
        return this;
    }

    public IGuiTexture backgroundTexture() {
        return backgroundTexture;
    }

    public BasicStyle tooltips(Component... tooltips) {
        this.tooltips = List.of(tooltips);
        return this;
    }

    public List<Component> tooltips() {
        return tooltips;
    }
}
