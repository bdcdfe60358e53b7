// Stand-in for LDLib2 (UI element tree): only what this mod calls; a plain layout pass places
// elements for hit tests, drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.LayoutStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaPositionType;

public class UIElement {
    private final LayoutStyle layout = new LayoutStyle();
    private final BasicStyle style = new BasicStyle();
    private final List<UIElement> children = new ArrayList<>();
    private UIElement parent;
    private boolean display = true;
    private boolean allowHitTest = true;
    private boolean active = true;
    private float positionX;
    private float positionY;

    public UIElement layout(Consumer<LayoutStyle> layout) {
        layout.accept(this.layout);
        return this;
    }

    public LayoutStyle getLayout() {
        return layout;
    }

    public UIElement style(Consumer<BasicStyle> style) {
        style.accept(this.style);
        return this;
    }

    public BasicStyle getStyle() {
        return style;
    }

    public UIElement addChild(UIElement child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
        return this;
    }

    public UIElement addChildren(UIElement... children) {
        for (UIElement child : children) {
            addChild(child);
        }
        return this;
    }

    public boolean removeChild(UIElement child) {
        child.parent = null;
        return children.remove(child);
    }

    public UIElement clearAllChildren() {
        for (UIElement child : List.copyOf(children)) {
            removeChild(child);
        }
        return this;
    }

    public List<UIElement> getChildren() {
        return children;
    }

    public UIElement getParent() {
        return parent;
    }

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isDisplayed() {
        return display;
    }

    public UIElement setAllowHitTest(boolean allowHitTest) {
        this.allowHitTest = allowHitTest;
        return this;
    }

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getSizeWidth() {
        if (!Float.isNaN(layout.width)) {
            return layout.width;
        }
        return fitContent(true);
    }

    public float getSizeHeight() {
        if (!Float.isNaN(layout.height)) {
            return layout.height;
        }
        return fitContent(false);
    }

    private float fitContent(boolean horizontal) {
        // ROW_REVERSE counts as a row here, and arrange still places children in list order,
        // whereas Yoga's row-reverse starts the first child at the far end of the main axis.
        boolean row = layout.flexDirection == YogaFlexDirection.ROW || layout.flexDirection == YogaFlexDirection.ROW_REVERSE;
        float size = 0;
        int count = 0;
        for (UIElement child : children) {
            if (!child.display || child.layout.positionType == YogaPositionType.ABSOLUTE) {
                continue;
            }
            float childSize = horizontal ? child.getSizeWidth() : child.getSizeHeight();
            size = row == horizontal ? size + childSize : Math.max(size, childSize);
            count++;
        }
        if (row == horizontal && count > 1) {
            size += layout.gap * (count - 1);
        }
        return size + 2 * layout.padding;
    }

    /** Places this element at the given screen position and its children after it. */
    public void arrange(float x, float y) {
        positionX = x;
        positionY = y;
        boolean row = layout.flexDirection == YogaFlexDirection.ROW || layout.flexDirection == YogaFlexDirection.ROW_REVERSE;
        float cursor = layout.padding + contentOffset();
        for (UIElement child : children) {
            if (!child.display) {
                continue;
            }
            if (child.layout.positionType == YogaPositionType.ABSOLUTE) {
                child.arrange(x + child.layout.left, y + child.layout.top);
            } else if (row) {
                child.arrange(x + cursor, y + layout.padding);
                cursor += child.getSizeWidth() + layout.gap;
            } else {
                child.arrange(x + layout.padding, y + cursor);
                cursor += child.getSizeHeight() + layout.gap;
            }
        }
    }

    /** Shift of flowing children along the main axis (a scrolled view moves its content). */
    protected float contentOffset() {
        return 0;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= positionX && mouseY >= positionY
                && mouseX < positionX + getSizeWidth() && mouseY < positionY + getSizeHeight();
    }

    /** The deepest shown element under the mouse that takes hit tests, or null. */
    public UIElement hitTest(double mouseX, double mouseY) {
        if (!display) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = children.get(i).hitTest(mouseX, mouseY);
            if (hit != null) {
                return hit;
            }
        }
        return allowHitTest && isMouseOver(mouseX, mouseY) ? this : null;
    }

    /** Mouse-down reaching this element (from itself or a child); true when it is handled. */
    protected boolean onMouseDown(UIEvent event) {
        return false;
    }

    protected boolean onMouseScrolled(double scrollY) {
        return false;
    }

    public void screenTick() {
        for (UIElement child : List.copyOf(children)) {
            child.screenTick();
        }
    }
}
