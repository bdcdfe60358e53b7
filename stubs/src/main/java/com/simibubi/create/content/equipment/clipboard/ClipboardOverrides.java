// Stand-in for Create (clipboard): only what this mod calls.
package com.simibubi.create.content.equipment.clipboard;

public class ClipboardOverrides {
    public enum ClipboardType {
        EMPTY,
        WRITTEN,
        EDITING
    }
}
