// Stand-in for Minecraft (packet direction): only what this mod calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
