// Stand-in for LDLib2 (Vertical): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Vertical {
    TOP, CENTER, BOTTOM
}
