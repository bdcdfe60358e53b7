// Stand-in for LDLib2 (UI event): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class UIEvent {
    public float x;
    public float y;
    public int button;
    public UIElement target;
}
