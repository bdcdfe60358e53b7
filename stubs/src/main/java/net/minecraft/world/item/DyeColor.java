// Stand-in for Minecraft (dye colors): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/**
 * Has no ids, text colors or dye color values, which vanilla's enum carries.
 */
public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    public static DyeColor byName(String name, DyeColor defaultColor) {
        for (DyeColor color : values()) {
            if (color.getName().equals(name)) {
                return color;
            }
        }
        return defaultColor;
    }
}
