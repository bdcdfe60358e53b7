// Stand-in for Minecraft (NBT as a serialized form): only what this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number v) {
        return switch (v) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(v.doubleValue());
        };
    }

    @Override
    public Tag createString(String v) { return StringTag.valueOf(v); }

    @Override
    public Tag createBoolean(boolean v) { return ByteTag.valueOf((byte) (v ? 1 : 0)); }

    @Override
    public Tag createList(Stream<Tag> values) {
        // This always builds a ListTag, unlike Minecraft, which turns all-byte, all-int or
        // all-long elements into ByteArrayTag, IntArrayTag or LongArrayTag.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }

    @Override
    public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag t) {
        return t instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + t);
    }
}
