// Stand-in for Minecraft (render buffers): only what this mod calls; nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
