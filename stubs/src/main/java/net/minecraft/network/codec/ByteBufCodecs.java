// Stand-in for Minecraft (basic stream codecs): only what this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.IntFunction;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> {
        long value = v;
        while ((value & ~0x7FL) != 0) {
            b.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        b.writeByte((int) value);
    }, b -> {
        long value = 0;
        int shift = 0;
        byte x;
        // There is no cap on the number of bytes read; Minecraft's VarLong reader throws once a
        // value runs past ten bytes.
        do {
            x = b.readByte();
            value |= (long) (x & 0x7F) << shift;
            shift += 7;
        } while ((x & 0x80) != 0);
        return value;
    });
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return StreamCodec.of((b, c) -> {
            FriendlyByteBuf.writeVarInt(b, c.size());
            for (V v : c) element.encode(b, v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            C c = factory.apply(n);
            for (int i = 0; i < n; i++) c.add(element.decode(b));
            return c;
        });
    }

    static <B extends ByteBuf, V> java.util.function.Function<StreamCodec<? super B, V>, StreamCodec<B, java.util.List<V>>> list() {
        return element -> collection(ArrayList::new, element);
    }
}
