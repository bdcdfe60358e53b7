// Stand-in for LDLib2 (ScrollerMode): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode {
    VERTICAL, HORIZONTAL, BOTH
}
