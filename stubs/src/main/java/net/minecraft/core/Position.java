// Stand-in for Minecraft (a point in space): only what this mod calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
