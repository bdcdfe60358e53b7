// Stand-in for Minecraft (NBT size accounting): only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
