// Stand-in for Minecraft (per-level saved data storage): keeps each saved file as NBT in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files;
    private final HolderLookup.Provider registries;

    /** files maps each data name to its saved tag; pass the map of an earlier storage to load what it saved. */
    public DimensionDataStorage(Map<String, CompoundTag> files, HolderLookup.Provider registries) {
        this.files = files;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && files.containsKey(name)) {
            data = factory.deserializer().apply(files.get(name).getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), registries));
                files.put(name, file);
                data.setDirty(false);
            }
        });
    }

    public Map<String, CompoundTag> files() {
        return files;
    }
}
