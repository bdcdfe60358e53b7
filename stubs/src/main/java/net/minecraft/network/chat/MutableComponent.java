// Stand-in for Minecraft (chat text that can be changed): only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    final String text;
    final String key;
    final Object[] args;
    String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormats(format);
        return this;
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle.applyTo(style);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public MutableComponent setStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent plainCopy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.fallback = fallback;
        return c;
    }

    /** The text of this component alone, translated, without siblings. */
    public String contentString() {
        if (key == null) return text;
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        if (args.length == 0) return format;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        // Java's String.format fills the arguments here, with a retry that turns each %x into %s;
        // Minecraft parses only %s, %n$s and %% itself and shows the raw format if another letter
        // appears.
        try {
            return String.format(Locale.ROOT, format, shown);
        } catch (IllegalFormatException e) {
            for (int i = 0; i < shown.length; i++) shown[i] = String.valueOf(shown[i]);
            try {
                return String.format(Locale.ROOT, format.replaceAll("%(\\d+\\$)?[a-z]", "%$1s"), shown);
            } catch (IllegalFormatException e2) {
                return format;
            }
        }
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && java.util.Arrays.equals(args, m.args) && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, siblings); }

    @Override
    public String toString() { return getString(); }
}
