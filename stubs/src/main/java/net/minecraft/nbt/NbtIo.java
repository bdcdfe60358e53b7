// Stand-in for Minecraft (binary NBT reading and writing): only what this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    /**
     * The accounter is ignored, so no size or nesting-depth limit applies, unlike Minecraft, which
     * throws once the accounted bytes or depth exceed it.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream os = Files.newOutputStream(path); DataOutputStream out = new DataOutputStream(new GZIPOutputStream(os))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream is = Files.newInputStream(path); DataInputStream in = new DataInputStream(new GZIPInputStream(is))) {
            return read(in, accounter);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                for (String key : c.getAllKeys()) {
                    Tag t = c.get(key);
                    out.writeByte(t.getId());
                    out.writeUTF(key);
                    writePayload(t, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag l -> {
                out.writeByte(l.isEmpty() ? Tag.TAG_END : l.getElementType());
                out.writeInt(l.size());
                for (Tag t : l) writePayload(t, out);
            }
            case StringTag s -> out.writeUTF(s.getAsString());
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsShort());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsFloat());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            case ByteArrayTag a -> {
                out.writeInt(a.getAsByteArray().length);
                out.write(a.getAsByteArray());
            }
            case IntArrayTag a -> {
                out.writeInt(a.getAsIntArray().length);
                for (int v : a.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag a -> {
                out.writeInt(a.getAsLongArray().length);
                for (long v : a.getAsLongArray()) out.writeLong(v);
            }
            default -> throw new IOException("Unknown tag " + tag.getClass());
        }
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    c.put(key, readPayload(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(element, in));
                return l;
            }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
