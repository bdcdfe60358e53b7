// Stand-in for LDLib2 (layout style): only what this mod calls; values are kept for the stand-in layout pass.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import org.appliedenergistics.yoga.YogaAlign;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaJustify;
import org.appliedenergistics.yoga.YogaPositionType;

public final class LayoutStyle {
    public float width = Float.NaN;
    public float height = Float.NaN;
    public float left;
    public float top;
    public float padding;
    public float gap;
    public YogaPositionType positionType = YogaPositionType.RELATIVE;
    public YogaFlexDirection flexDirection = YogaFlexDirection.COLUMN;
    public YogaAlign alignItems = YogaAlign.STRETCH;
    public YogaJustify justifyContent = YogaJustify.FLEX_START;

    public LayoutStyle width(float width) {
        this.width = width;
        return this;
    }

    public LayoutStyle height(float height) {
        this.height = height;
        return this;
    }

    public LayoutStyle heightFitContent() {
        this.height = Float.NaN;
        return this;
    }

    public LayoutStyle left(float left) {
        this.left = left;
        return this;
    }

    public LayoutStyle top(float top) {
        this.top = top;
        return this;
    }

    public LayoutStyle paddingAll(float padding) {
        this.padding = padding;
        return this;
    }

    public LayoutStyle gapAll(float gap) {
        this.gap = gap;
        return this;
    }

    public LayoutStyle positionType(YogaPositionType positionType) {
        this.positionType = positionType;
        return this;
    }

    public LayoutStyle flexDirection(YogaFlexDirection flexDirection) {
        this.flexDirection = flexDirection;
        return this;
    }

    public LayoutStyle alignItems(YogaAlign alignItems) {
        this.alignItems = alignItems;
        return this;
    }

    public LayoutStyle justifyContent(YogaJustify justifyContent) {
        this.justifyContent = justifyContent;
        return this;
    }
}
