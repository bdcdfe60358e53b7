// Stand-in for LDLib2 (scroll view): only what this mod calls; the wheel scrolls the content and
// hit tests stop at the view's box.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;

import java.util.function.Consumer;

import org.appliedenergistics.yoga.YogaPositionType;

public class ScrollerView extends UIElement {
    public static class ScrollerViewStyle {
        private ScrollerMode mode = ScrollerMode.BOTH;
        private float minScrollPixel = 5;
        private float maxScrollPixel = 20;

        public ScrollerViewStyle mode(ScrollerMode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Both display setters ignore their argument because this stub makes no scroll bars; in
         * LDLib2 the value decides when each bar is shown.
         */
        public ScrollerViewStyle horizontalScrollDisplay(ScrollDisplay display) {
            return this;
        }

        public ScrollerViewStyle verticalScrollDisplay(ScrollDisplay display) {
            return this;
        }

        public ScrollerViewStyle minScrollPixel(float minScrollPixel) {
            this.minScrollPixel = minScrollPixel;
            return this;
        }

        public ScrollerViewStyle maxScrollPixel(float maxScrollPixel) {
            this.maxScrollPixel = maxScrollPixel;
            return this;
        }
    }

    private final ScrollerViewStyle scrollerStyle = new ScrollerViewStyle();
    private float scrollOffset;
    private final UIElement viewContainer = new UIElement();
    private final UIElement viewPort = new UIElement() {
        @Override
        protected float contentOffset() {
            return -scrollOffset;
        }
    };

    public ScrollerView() {
        viewPort.layout(layout -> layout.positionType(YogaPositionType.ABSOLUTE));
        viewPort.addChild(viewContainer);
        addChild(viewPort);
    }

    public ScrollerView scrollerStyle(Consumer<ScrollerViewStyle> style) {
        style.accept(scrollerStyle);
        return this;
    }

    public ScrollerView viewPort(Consumer<UIElement> viewPort) {
        viewPort.accept(this.viewPort);
        return this;
    }

    public ScrollerView viewContainer(Consumer<UIElement> viewContainer) {
        viewContainer.accept(this.viewContainer);
        return this;
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        viewContainer.clearAllChildren();
        scrollOffset = 0;
        return this;
    }

    public float getScrollOffset() {
        return scrollOffset;
    }

    @Override
    public void arrange(float x, float y) {
        viewPort.layout(layout -> layout.width(getSizeWidth()).height(getSizeHeight()));
        super.arrange(x, y);
    }

    @Override
    public UIElement hitTest(double mouseX, double mouseY) {
        return isMouseOver(mouseX, mouseY) ? super.hitTest(mouseX, mouseY) : null;
    }

    /**
     * The style's mode is never read here, so content only scrolls vertically; in LDLib2 the mode
     * chooses which axes can scroll.
     */
    @Override
    protected boolean onMouseScrolled(double scrollY) {
        float max = Math.max(0, viewContainer.getSizeHeight() - getSizeHeight());
        float step = Math.max(scrollerStyle.minScrollPixel, Math.min(scrollerStyle.maxScrollPixel, getSizeHeight() / 10));
        scrollOffset = Math.max(0, Math.min(max, scrollOffset - (float) scrollY * step));
        return max > 0;
    }
}
