// Stand-in for Minecraft (NBT string): only what this mod calls.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(java.util.Objects.requireNonNull(data, "Null string not allowed")); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * Always uses double quotes, unlike Minecraft, which uses single quotes when a double quote is
     * the first quote in the text.
     */
    @Override
    public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
