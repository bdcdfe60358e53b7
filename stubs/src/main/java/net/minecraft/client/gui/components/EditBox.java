// Stand-in for Minecraft (text box): only what this mod calls; typing edits the value while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The colour is ignored in this stub; Minecraft stores it for drawing the text.
     */
    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        // Unlike Minecraft, this stub accepts the section sign, and it returns true even when the
        // character is rejected.
        if (value.length() < maxLength && codePoint >= ' ' && codePoint != 127) {
            value += codePoint;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) {
            return false;
        }
        // Only editing keys are handled (here Backspace, 259); letters arrive through charTyped.
        if (keyCode == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
        return keyCode == 259;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
