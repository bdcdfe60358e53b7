// Stand-in for NeoForge (handle of an entry registered later): only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    private Holder<R> bind(boolean throwOnMissing) {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            // A missing registry gives the same NullPointerException as a missing entry in this
            // stub, whereas NeoForge throws an IllegalStateException naming the absent registry
            // when the lookup is required.
            Optional<Holder.Reference<R>> ref = registry == null ? Optional.empty() : registry.getHolder(key);
            if (ref.isPresent()) holder = ref.get();
            else if (throwOnMissing) throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) bind(true).value(); }

    @Override
    public R value() { return bind(true).value(); }

    public ResourceLocation getId() { return key.location(); }

    @Override
    public ResourceKey<R> getKey() { return key; }

    @Override
    public boolean isBound() { return bind(false) != null && holder.isBound(); }

    @Override
    public boolean is(ResourceLocation id) { return key.location().equals(id); }

    @Override
    public boolean is(ResourceKey<R> other) { return key == other; }

    @Override
    public boolean is(TagKey<R> tag) { return isBound() && holder.is(tag); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean equals(Object o) { return o instanceof Holder<?> h && h.unwrapKey().equals(Optional.of(key)); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
