// Stand-in for Minecraft (chat text serialization): only what this mod calls.
// Components travel as their JSON text.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.EnumSet;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.STRING.xmap(ComponentSerialization::fromJson, ComponentSerialization::toJson);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> FriendlyByteBuf.writeUtf(buf, toJson(c), 262144),
            buf -> fromJson(FriendlyByteBuf.readUtf(buf, 262144)));
    /**
     * Same object as STREAM_CODEC, so the 262144-character limit holds; Minecraft's trusted codec
     * is a separate one that drops the untrusted size limits.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    static String toJson(Component c) { return write(c).toString(); }

    static Component fromJson(String json) { return read(JsonParser.parseString(json)); }

    private static JsonElement write(Component component) {
        MutableComponent c = component instanceof MutableComponent m ? m : component.copy();
        JsonObject o = new JsonObject();
        if (c.key == null) {
            o.addProperty("text", c.text);
        } else {
            o.addProperty("translate", c.key);
            if (c.fallback != null) o.addProperty("fallback", c.fallback);
            JsonArray with = new JsonArray();
            for (Object a : c.args) {
                with.add(a instanceof Component ac ? write(ac) : a instanceof Number n ? new JsonPrimitive(n)
                        : a instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(a)));
            }
            if (!with.isEmpty()) o.add("with", with);
        }
        Style s = c.getStyle();
        // Color is written as a plain integer; Minecraft writes text colors as a "#RRGGBB" string
        // or a color name.
        if (s.getColor() != null) o.addProperty("color", s.getColor());
        for (ChatFormatting f : s.formats) o.addProperty(f.getName(), true);
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sib -> extra.add(write(sib)));
            o.add("extra", extra);
        }
        return o;
    }

    private static Object number(double d) {
        return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : d == Math.rint(d) ? (Object) (long) d : d;
    }

    private static Component read(JsonElement e) {
        if (!e.isJsonObject()) return Component.literal(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement a = with.get(i);
                args[i] = a.isJsonObject() ? read(a) : a.getAsJsonPrimitive().isNumber() ? number(a.getAsDouble())
                        : a.getAsJsonPrimitive().isBoolean() ? (Object) a.getAsBoolean() : a.getAsString();
            }
            c = Component.translatable(o.get("translate").getAsString(), args);
            if (o.has("fallback")) c.fallback = o.get("fallback").getAsString();
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        EnumSet<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
        // A format key turns that format on whatever its value, so "bold": false reads as bold;
        // Minecraft reads the boolean.
        for (ChatFormatting f : ChatFormatting.values()) if (o.has(f.getName()) && f.isFormat()) formats.add(f);
        c.setStyle(new Style(o.has("color") ? o.get("color").getAsInt() : null, formats));
        if (o.has("extra")) o.getAsJsonArray("extra").forEach(x -> c.append(read(x)));
        return c;
    }
}
