// Stand-in for Create (tooltip registry): only what this mod calls.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    void register(K object, V value);

    V get(K object);

    static <K, V> SimpleRegistry<K, V> create() {
        Map<K, V> values = new HashMap<>();
        return new SimpleRegistry<>() {
            @Override
            public void register(K object, V value) {
                if (values.putIfAbsent(object, value) != null) {
                    throw new IllegalArgumentException("Value already registered for " + object);
                }
            }

            @Override
            public V get(K object) {
                // Only direct registrations are looked up. Create's registry also consults its
                // registered providers.
                return values.get(object);
            }
        };
    }
}
