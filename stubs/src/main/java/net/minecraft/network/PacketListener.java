// Stand-in for Minecraft (packet listener): only what this mod calls.
package net.minecraft.network;

public interface PacketListener {
}
