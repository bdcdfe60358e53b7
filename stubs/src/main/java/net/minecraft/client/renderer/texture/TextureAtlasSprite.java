// Stand-in for Minecraft (texture atlas sprite): only what this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named sprite; no texture is loaded. */
public record TextureAtlasSprite(ResourceLocation name) {
}
