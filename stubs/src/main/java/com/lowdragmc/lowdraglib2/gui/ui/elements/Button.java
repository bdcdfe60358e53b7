// Stand-in for LDLib2 (button): only what this mod calls; a left click runs the click handler.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Button extends UIElement {
    public static class ButtonStyle {
        private IGuiTexture baseTexture = IGuiTexture.EMPTY;
        private IGuiTexture hoverTexture = IGuiTexture.EMPTY;
        private IGuiTexture pressedTexture = IGuiTexture.EMPTY;

        public ButtonStyle baseTexture(IGuiTexture texture) {
            this.baseTexture = texture;
            return this;
        }

        public IGuiTexture baseTexture() {
            return baseTexture;
        }

        /**
         * Hover and pressed textures are only stored here and never shown; LDLib2 draws them while
         * the button is hovered or held down.
         */
        public ButtonStyle hoverTexture(IGuiTexture texture) {
            this.hoverTexture = texture;
            return this;
        }

        public ButtonStyle pressedTexture(IGuiTexture texture) {
            this.pressedTexture = texture;
            return this;
        }
    }

    public final TextElement text = new TextElement();
    private final ButtonStyle buttonStyle = new ButtonStyle();
    private Consumer<UIEvent> onClick;

    public Button() {
        getLayout().height(14);
        text.setText("Button");
        addChild(text);
    }

    public Button setOnClick(Consumer<UIEvent> onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button noText() {
        text.setDisplay(false);
        return this;
    }

    public Button setText(Component text) {
        this.text.setText(text);
        return this;
    }

    public Button setText(String text) {
        this.text.setText(text);
        return this;
    }

    public Button textStyle(Consumer<TextElement.TextStyle> style) {
        text.textStyle(style);
        return this;
    }

    public Button buttonStyle(Consumer<ButtonStyle> style) {
        style.accept(buttonStyle);
        return this;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    @Override
    protected boolean onMouseDown(UIEvent event) {
        if (event.button == 0 && isActive() && onClick != null) {
            onClick.accept(event);
        }
        return true;
    }
}
