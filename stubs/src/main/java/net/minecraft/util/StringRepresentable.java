// Stand-in for Minecraft (values with a serialized name): only what this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
