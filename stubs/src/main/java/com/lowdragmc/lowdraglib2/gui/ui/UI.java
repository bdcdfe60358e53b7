// Stand-in for LDLib2 (UI holder): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

public class UI {
    public final UIElement rootElement;

    private UI(UIElement rootElement) {
        this.rootElement = rootElement;
    }

    public static UI of(UIElement rootElement) {
        return new UI(rootElement);
    }
}
