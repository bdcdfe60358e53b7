// Stand-in for Minecraft (misc helpers): only what this mod calls.
package net.minecraft;

import java.util.function.Consumer;

public final class Util {
    private Util() {
    }

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
