// Stand-in for LDLib2 (text element): only what this mod calls; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class TextElement extends UIElement {
    public static class TextStyle {
        private int textColor = 0xFFFFFFFF;
        private boolean textShadow = true;
        private TextWrap textWrap = TextWrap.NONE;
        private float fontSize = 9;
        private Horizontal textAlignHorizontal = Horizontal.LEFT;
        private Vertical textAlignVertical = Vertical.TOP;

        public TextStyle textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public int textColor() {
            return textColor;
        }

        public TextStyle textShadow(boolean textShadow) {
            this.textShadow = textShadow;
            return this;
        }

        public TextStyle textWrap(TextWrap textWrap) {
            this.textWrap = textWrap;
            return this;
        }

        public TextStyle fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public float fontSize() {
            return fontSize;
        }

        public TextStyle textAlignHorizontal(Horizontal textAlignHorizontal) {
            this.textAlignHorizontal = textAlignHorizontal;
            return this;
        }

        public TextStyle textAlignVertical(Vertical textAlignVertical) {
            this.textAlignVertical = textAlignVertical;
            return this;
        }
    }

    private final TextStyle textStyle = new TextStyle();
    private Component text = Component.empty();

    public TextElement setText(Component text) {
        this.text = text;
        return this;
    }

    public TextElement setText(String text) {
        return setText(text, false);
    }

    public TextElement setText(String text, boolean translate) {
        return setText(translate ? Component.translatable(text) : Component.literal(text));
    }

    public Component getText() {
        return text;
    }

    public TextElement textStyle(Consumer<TextStyle> style) {
        style.accept(textStyle);
        return this;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }
}
