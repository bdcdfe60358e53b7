// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    UNLOADED,
    REMOVED
}
