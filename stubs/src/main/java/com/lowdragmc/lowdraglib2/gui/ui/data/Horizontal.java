// Stand-in for LDLib2 (Horizontal): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Horizontal {
    LEFT, CENTER, RIGHT
}
