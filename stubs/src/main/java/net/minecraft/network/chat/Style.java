// Stand-in for Minecraft (text style): only what this mod calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/**
 * Only a color and on-formats are kept; Minecraft's Style also carries click and hover events,
 * insertion and font, and can mark a format explicitly off.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final Integer color;
    final Set<ChatFormatting> formats;

    Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Integer getColor() { return color; }

    public boolean isBold() { return formats.contains(ChatFormatting.BOLD); }

    public boolean isItalic() { return formats.contains(ChatFormatting.ITALIC); }

    public Style withColor(int rgb) { return new Style(rgb, formats); }

    public Style withColor(ChatFormatting f) { return f == null ? new Style(null, formats) : applyFormats(f); }

    public Style applyFormats(ChatFormatting... fs) {
        Integer c = color;
        EnumSet<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        for (ChatFormatting f : fs) {
            if (f == ChatFormatting.RESET) return EMPTY;
            if (f.isColor()) c = f.getColor();
            else set.add(f);
        }
        return new Style(c, set);
    }

    public Style applyTo(Style base) {
        EnumSet<ChatFormatting> set = EnumSet.noneOf(ChatFormatting.class);
        set.addAll(base.formats);
        set.addAll(formats);
        return new Style(color != null ? color : base.color, set);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && formats.equals(s.formats);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, formats); }
}
