// Stand-in for LDLib2 (text field): only what this mod calls; typed characters pass the
// validators, change the text and call the responder.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class TextField extends UIElement {
    public static class TextFieldStyle {
        private int textColor = 0xFFFFFFFF;
        private float fontSize = 9;

        public TextFieldStyle textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public TextFieldStyle fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }
    }

    private final TextFieldStyle textFieldStyle = new TextFieldStyle();
    private String text = "";
    private Consumer<String> responder = value -> { };
    private Predicate<Character> charValidator = c -> true;
    private Predicate<String> textValidator = value -> true;

    public TextField() {
        getLayout().height(12);
    }

    public TextField setText(String text) {
        return setText(text, true);
    }

    public TextField setText(String text, boolean notify) {
        this.text = text == null ? "" : text;
        if (notify) {
            responder.accept(this.text);
        }
        return this;
    }

    public String getRawText() {
        return text;
    }

    public TextField setTextResponder(Consumer<String> responder) {
        this.responder = responder;
        return this;
    }

    public TextField setCharValidator(Predicate<Character> charValidator) {
        this.charValidator = charValidator;
        return this;
    }

    public TextField setTextValidator(Predicate<String> textValidator) {
        this.textValidator = textValidator;
        return this;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> style) {
        style.accept(textFieldStyle);
        return this;
    }

    /** Typed text (a character or a pasted string) from the focused field; rejected input leaves the text unchanged. */
    public boolean typeText(String typed) {
        // Text is only appended at the end, and deleteLast only drops the last character, because
        // this stub has no cursor or selection; LDLib2's field edits at the cursor.
        for (char c : typed.toCharArray()) {
            if (!charValidator.test(c)) {
                return true;
            }
        }
        String candidate = text + typed;
        if (textValidator.test(candidate)) {
            setText(candidate, true);
        }
        return true;
    }

    public boolean deleteLast() {
        if (!text.isEmpty()) {
            String candidate = text.substring(0, text.length() - 1);
            if (textValidator.test(candidate)) {
                setText(candidate, true);
            }
        }
        return true;
    }
}
