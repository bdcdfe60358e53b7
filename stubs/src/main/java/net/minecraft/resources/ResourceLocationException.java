// Stand-in for Minecraft (bad resource id): only what this mod calls.
package net.minecraft.resources;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
