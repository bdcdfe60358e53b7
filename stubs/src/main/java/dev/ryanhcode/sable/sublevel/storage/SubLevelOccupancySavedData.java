// Stand-in for Sable (physics sub-levels): only what this mod calls.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saves every sub-level of a level (id, name, plot, pose, bounds, chunks, user data) with the
 * level's data, and hands the saved ones to the container when it is first used.
 */
public class SubLevelOccupancySavedData extends SavedData {
    private static final String NAME = "sable_sub_levels";
    private ListTag saved = new ListTag();
    private SubLevelContainer container;

    public static SubLevelOccupancySavedData getOrLoad(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(SubLevelOccupancySavedData::new, SubLevelOccupancySavedData::load), NAME);
    }

    private static SubLevelOccupancySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubLevelOccupancySavedData data = new SubLevelOccupancySavedData();
        data.saved = tag.getList("SubLevels", Tag.TAG_COMPOUND);
        return data;
    }

    public void attach(SubLevelContainer container) {
        this.container = container;
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            Pose3d pose = new Pose3d();
            ListTag position = entry.getList("Position", Tag.TAG_DOUBLE);
            ListTag rotationPoint = entry.getList("RotationPoint", Tag.TAG_DOUBLE);
            pose.position().set(position.getDouble(0), position.getDouble(1), position.getDouble(2));
            pose.rotationPoint().set(rotationPoint.getDouble(0), rotationPoint.getDouble(1), rotationPoint.getDouble(2));
            SubLevel subLevel = container.allocateSubLevel(entry.getUUID("Id"), entry.getInt("PlotX"), entry.getInt("PlotZ"), pose);
            if (entry.contains("Name", Tag.TAG_STRING)) {
                subLevel.setName(entry.getString("Name"));
            }
            int[] bounds = entry.getIntArray("Bounds");
            if (bounds.length == 6) {
                subLevel.getPlot().setBoundingBox(new BoundingBox3i(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
            }
            for (long chunk : entry.getLongArray("Chunks")) {
                subLevel.getPlot().newEmptyChunk(new ChunkPos((int) chunk, (int) (chunk >> 32)));
            }
            if (entry.contains("UserData", Tag.TAG_COMPOUND) && subLevel instanceof ServerSubLevel serverSubLevel) {
                serverSubLevel.setUserDataTag(entry.getCompound("UserData"));
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (container == null) {
            tag.put("SubLevels", saved);
            return tag;
        }
        ListTag list = new ListTag();
        int origin = SubLevelContainer.DEFAULT_ORIGIN;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", subLevel.getUniqueId());
            entry.putInt("PlotX", subLevel.getPlot().plotPos.x - origin);
            entry.putInt("PlotZ", subLevel.getPlot().plotPos.z - origin);
            if (subLevel.getName() != null) {
                entry.putString("Name", subLevel.getName());
            }
            entry.put("Position", vector(subLevel.logicalPose().position()));
            entry.put("RotationPoint", vector(subLevel.logicalPose().rotationPoint()));
            BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
            entry.putIntArray("Bounds", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
            entry.putLongArray("Chunks", subLevel.getPlot().getLoadedChunks().stream().map(PlotChunkHolder::getPos).mapToLong(ChunkPos::toLong).toArray());
            if (subLevel instanceof ServerSubLevel serverSubLevel && serverSubLevel.getUserDataTag() != null) {
                entry.put("UserData", serverSubLevel.getUserDataTag().copy());
            }
            list.add(entry);
        }
        tag.put("SubLevels", list);
        return tag;
    }

    /**
     * Sub-levels change without telling this data, so it is written on every save.
     */
    @Override
    public boolean isDirty() {
        return true;
    }

    private static ListTag vector(org.joml.Vector3d vector) {
        ListTag list = new ListTag();
        list.add(net.minecraft.nbt.DoubleTag.valueOf(vector.x));
        list.add(net.minecraft.nbt.DoubleTag.valueOf(vector.y));
        list.add(net.minecraft.nbt.DoubleTag.valueOf(vector.z));
        return list;
    }
}
