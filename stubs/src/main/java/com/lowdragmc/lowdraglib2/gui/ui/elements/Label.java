// Stand-in for LDLib2 (label): only what this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public class Label extends TextElement {
    public Label() {
        getLayout().height(9);
    }
}
