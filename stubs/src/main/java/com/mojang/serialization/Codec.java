// Stand-in for DataFixerUpper (two-way serializer): only what this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new PrimitiveCodec<>((ops, v) -> ops.createString(v), DynamicOps::getStringValue);
    Codec<Boolean> BOOL = new PrimitiveCodec<>((ops, v) -> ops.createBoolean(v), DynamicOps::getBooleanValue);
    Codec<Integer> INT = new PrimitiveCodec<>((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = new PrimitiveCodec<>((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = new PrimitiveCodec<>((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = new PrimitiveCodec<>((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) { return self.encodeStart(ops, from.apply(input)); }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = self.parse(ops, t);
                        // DataFixerUpper keeps the failing element's own message and the partially
                        // decoded list, but this stub drops both and reports only this fixed text.
                        if (r.isError()) return DataResult.error(() -> "Bad list element");
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }
}

final class PrimitiveCodec<A> implements Codec<A> {
    private final BiFunction<DynamicOps<Object>, A, Object> encoder;
    private final BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder;

    PrimitiveCodec(BiFunction<DynamicOps<Object>, A, Object> encoder, BiFunction<DynamicOps<Object>, Object, DataResult<A>> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success((T) encoder.apply((DynamicOps<Object>) ops, input)); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decoder.apply((DynamicOps<Object>) ops, input); }
}
