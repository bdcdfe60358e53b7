// Stand-in for LDLib2 (plugin entry point): only what this mod calls.
package com.lowdragmc.lowdraglib2.plugin;

public interface ILDLibPlugin {
    default void onLoad() {
    }
}
