// Stand-in for Minecraft (network byte buffer): only what this mod calls.
// Holds its own bytes (a heap buffer) that start as a copy of the source's readable bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    /**
     * The copy means reads and writes here never reach the source, unlike Minecraft's
     * FriendlyByteBuf, which wraps the source and delegates to it.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(UnpooledByteBufAllocator.DEFAULT, Math.max(64, source.readableBytes()), Integer.MAX_VALUE);
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int len = readVarInt(buf);
        // A negative length gets no check of its own here, unlike Minecraft, which rejects it as a
        // malformed string.
        if (len > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        // Only the character count is checked, unlike Minecraft, which also rejects an encoded
        // byte length over maxLength * 3.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(this); }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) { return readUtf(this, maxLength); }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        writeUtf(this, s, maxLength);
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public CompoundTag readNbt() {
        // This reads a separate presence byte ahead of the whole named tag, and writeNbt writes
        // one. Minecraft instead reads the tag's own type byte, treats 0 as null and rewinds, and
        // caps the NBT size. The two byte layouts therefore differ.
        if (readByte() == 0) return null;
        try {
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeByte(tag == null ? 0 : 1);
        if (tag != null) {
            try {
                NbtIo.write(tag, new ByteBufOutputStream(this));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return this;
    }
}
