// Stand-in for DataFixerUpper (codec of a map of fields): only what this mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
        };
    }
}
