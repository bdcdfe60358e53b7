// Stand-in for Minecraft (all registries of a game): only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(r -> (HolderLookup.RegistryLookup<T>) r.asLookup());
    }

    interface Frozen extends RegistryAccess {
    }

    @SuppressWarnings("unchecked")
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return ((Registry<Registry<E>>) registries).getOptional(key.location());
            }
        };
    }
}
