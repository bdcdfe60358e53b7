// Stand-in for Minecraft (map-backed registry): only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        // Nothing here checks whether the registry is frozen, so entries are accepted at any time;
        // in Minecraft, registering into a frozen registry throws.
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        byId.add(value);
        return ref;
    }

    /**
     * Lookups below call this first, so the content classes fill the registries on first use; in
     * Minecraft, registries are filled by the game's bootstrap and a lookup never triggers it.
     */
    private static void ready() { BuiltInRegistries.bootStrap(); }

    @Override
    public T get(ResourceLocation id) {
        ready();
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }

    @Override
    public ResourceLocation getKey(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ready();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) { ready(); return byId.indexOf(value); }

    @Override
    public T byId(int id) { ready(); return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override
    public boolean containsKey(ResourceLocation id) { ready(); return byLocation.containsKey(id); }

    @Override
    public Set<ResourceLocation> keySet() { ready(); return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ready();
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byLocation.values().forEach(r -> m.put(r.key(), r.value()));
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { ready(); return Optional.ofNullable(byLocation.get(id)); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        };
    }

    /** Puts the given entries into their tags (what the tag loader does in the game). */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        byLocation.values().forEach(r -> r.tags = Set.of());
        tags.forEach((tag, holders) -> holders.forEach(h -> {
            if (h instanceof Holder.Reference<T> r) {
                java.util.Set<TagKey<T>> set = new java.util.HashSet<>(r.tags);
                set.add(tag);
                r.tags = Set.copyOf(set);
            }
        }));
    }

    @Override
    public Iterator<T> iterator() { ready(); return List.copyOf(byId).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }

}
