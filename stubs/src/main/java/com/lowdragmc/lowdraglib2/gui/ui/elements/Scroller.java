// Stand-in for LDLib2 (scroll bar): only what this mod calls; the value is kept in range and
// listeners hear changes.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class Scroller extends UIElement {
    public static class ScrollerStyle {
        private float scrollDelta = 0.1F;

        public ScrollerStyle scrollDelta(float scrollDelta) {
            this.scrollDelta = scrollDelta;
            return this;
        }
    }

    public static class Horizontal extends Scroller {
    }

    private final ScrollerStyle scrollerStyle = new ScrollerStyle();
    private final List<Consumer<Float>> listeners = new ArrayList<>();
    private float minValue = 0;
    private float maxValue = 1;
    private float value = 0;
    private float scrollBarSize = 10;

    public Scroller setRange(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        return setValue(value);
    }

    public Scroller setValue(Float value, boolean notifyChange) {
        float newValue = Math.max(minValue, Math.min(maxValue, value));
        if (newValue != this.value) {
            this.value = newValue;
            if (notifyChange) {
                listeners.forEach(listener -> listener.accept(newValue));
            }
        }
        return this;
    }

    public Scroller setValue(Float value) {
        return setValue(value, true);
    }

    public Float getValue() {
        return value;
    }

    public Scroller setScrollBarSize(float scrollBarSize) {
        this.scrollBarSize = scrollBarSize;
        return this;
    }

    public Scroller setOnValueChanged(Consumer<Float> onValueChanged) {
        listeners.add(onValueChanged);
        return this;
    }

    public Scroller scrollerStyle(Consumer<ScrollerStyle> style) {
        style.accept(scrollerStyle);
        return this;
    }

    @Override
    protected boolean onMouseScrolled(double scrollY) {
        setValue(value + (float) scrollY * scrollerStyle.scrollDelta * (maxValue - minValue));
        return true;
    }
}
