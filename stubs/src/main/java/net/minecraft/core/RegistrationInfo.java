// Stand-in for Minecraft (registration metadata): only what this mod calls.
package net.minecraft.core;

public record RegistrationInfo(String source) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo("built_in");
}
