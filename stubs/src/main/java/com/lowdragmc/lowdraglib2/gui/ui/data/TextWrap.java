// Stand-in for LDLib2 (TextWrap): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap {
    NONE, WRAP, HIDE
}
