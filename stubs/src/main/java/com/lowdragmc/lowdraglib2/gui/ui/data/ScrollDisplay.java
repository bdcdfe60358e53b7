// Stand-in for LDLib2 (ScrollDisplay): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollDisplay {
    ALWAYS, AUTO, NEVER
}
