package io.github.ixtavo.createdelivery.delivery;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Reaches Sable only through reflection, so the mod loads without it. Sub-levels are handed out as
 * plain Objects. The delivery marks live in each sub-level's user-data tag, which Sable saves and
 * loads with the sub-level.
 */
public final class SableSubLevelAccess {
    private static final String MARKED_TAG = "createdeliveryrequired:marked";
    private static final String PICKUP_TAG = "createdeliveryrequired:pickup";
    /**
     * Resolved once; a missing Sable is also remembered, so per-tick callers pay for the lookup
     * only on the first call.
     */
    private static SableSubLevelAccess instance;
    private static boolean resolved;

    private final Method getContainer;
    private final Method getAllSubLevels;
    private final Method getSubLevelById;
    private final Method removeSubLevel;
    private final Object removedReason;
    private final Method getUniqueId;
    private final Method getName;
    private final Method setName;
    private final Method boundingBox;
    private final Method getPlot;
    private final Method plotContains;
    private final Method getLoadedChunks;
    private final Method getChunk;
    private final Method getUserDataTag;
    private final Method setUserDataTag;
    private final Method[] boundsGetters;
    private final Method assembleBlocks;
    private final Constructor<?> intBounds;

    @SuppressWarnings({"rawtypes", "unchecked"})
    private SableSubLevelAccess() throws ReflectiveOperationException {
        Class<?> container = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
        Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
        Class<?> serverSubLevel = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
        Class<?> plot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
        Class<?> chunkHolder = Class.forName("dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder");
        Class<?> removalReason = Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason");
        Class<?> doubleBounds = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
        Class<?> intBoundsView = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3ic");
        Class<?> assemblyHelper = Class.forName("dev.ryanhcode.sable.api.SubLevelAssemblyHelper");

        getContainer = container.getMethod("getContainer", ServerLevel.class);
        getAllSubLevels = container.getMethod("getAllSubLevels");
        getSubLevelById = container.getMethod("getSubLevel", UUID.class);
        removeSubLevel = container.getMethod("removeSubLevel", subLevel, removalReason);
        removedReason = Enum.valueOf(removalReason.asSubclass(Enum.class), "REMOVED");
        getUniqueId = subLevel.getMethod("getUniqueId");
        getName = subLevel.getMethod("getName");
        setName = subLevel.getMethod("setName", String.class);
        boundingBox = subLevel.getMethod("boundingBox");
        getPlot = subLevel.getMethod("getPlot");
        plotContains = plot.getMethod("contains", Vec3.class);
        getLoadedChunks = plot.getMethod("getLoadedChunks");
        getChunk = chunkHolder.getMethod("getChunk");
        getUserDataTag = serverSubLevel.getMethod("getUserDataTag");
        setUserDataTag = serverSubLevel.getMethod("setUserDataTag", CompoundTag.class);
        boundsGetters = new Method[] {
                doubleBounds.getMethod("minX"), doubleBounds.getMethod("minY"), doubleBounds.getMethod("minZ"),
                doubleBounds.getMethod("maxX"), doubleBounds.getMethod("maxY"), doubleBounds.getMethod("maxZ")
        };
        assembleBlocks = assemblyHelper.getMethod("assembleBlocks", ServerLevel.class, BlockPos.class, Iterable.class, intBoundsView);
        intBounds = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3i")
                .getConstructor(int.class, int.class, int.class, int.class, int.class, int.class);
    }

    /**
     * Returns null when Sable is not installed or its API does not match, never throws.
     */
    public static synchronized SableSubLevelAccess get() {
        if (!resolved) {
            resolved = true;
            try {
                instance = new SableSubLevelAccess();
            } catch (ClassNotFoundException exception) {
                instance = null;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                CreateDeliveryRequired.LOGGER.warn("Sable is present but its sub-level API could not be resolved", exception);
                instance = null;
            }
        }
        return instance;
    }

    /**
     * A level without a sub-level container yields an empty list.
     */
    public Iterable<?> subLevels(ServerLevel level) throws ReflectiveOperationException {
        Object container = getContainer.invoke(null, level);
        if (container == null) {
            return List.of();
        }
        // Copied, so callers that remove sub-levels while looping cannot disturb Sable's list.
        return new ArrayList<>((List<?>) getAllSubLevels.invoke(container));
    }

    public UUID uniqueId(Object subLevel) throws ReflectiveOperationException {
        return (UUID) getUniqueId.invoke(subLevel);
    }

    public boolean isMarked(Object subLevel) throws ReflectiveOperationException {
        CompoundTag tag = userData(subLevel);
        return tag != null && tag.getBoolean(MARKED_TAG);
    }

    public boolean isPickupMarked(Object subLevel) throws ReflectiveOperationException {
        CompoundTag tag = userData(subLevel);
        return tag != null && tag.getBoolean(MARKED_TAG) && tag.getBoolean(PICKUP_TAG);
    }

    /**
     * Unmarking also drops the pickup mark, so an unmarked pickup is an ordinary sub-level again.
     */
    public void setMarked(Object subLevel, boolean marked) throws ReflectiveOperationException {
        setMarks(subLevel, marked, marked && isPickupMarked(subLevel));
    }

    /**
     * World-space box. Sable's box is copied into an AABB, so later movement does not change it.
     */
    public AABB boundingBox(Object subLevel) throws ReflectiveOperationException {
        Object bounds = boundingBox.invoke(subLevel);
        double[] values = new double[6];
        for (int i = 0; i < 6; i++) {
            values[i] = (Double) boundsGetters[i].invoke(bounds);
        }
        return new AABB(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    /**
     * Unnamed sub-levels get "Sub-level" and the first 8 characters of their id.
     */
    public String name(Object subLevel) throws ReflectiveOperationException {
        String name = (String) getName.invoke(subLevel);
        return name == null || name.isBlank() ? "Sub-level " + uniqueId(subLevel).toString().substring(0, 8) : name;
    }

    /**
     * The chunks of the sub-level's plot, where its blocks and block entities live.
     */
    public Iterable<LevelChunk> loadedChunks(Object subLevel) throws ReflectiveOperationException {
        List<LevelChunk> chunks = new ArrayList<>();
        for (Object holder : (Iterable<?>) getLoadedChunks.invoke(getPlot.invoke(subLevel))) {
            LevelChunk chunk = (LevelChunk) getChunk.invoke(holder);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * The nearest sub-level whose box the ray from eye along direction enters within reach, or
     * the one the eye is inside. Null when none is hit.
     */
    public Object findLookedAt(ServerLevel level, Vec3 eye, Vec3 direction, double reach) throws ReflectiveOperationException {
        Vec3 end = eye.add(direction.normalize().scale(reach));
        Object best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object subLevel : subLevels(level)) {
            AABB box = boundingBox(subLevel);
            double distance;
            if (box.contains(eye)) {
                distance = 0.0D;
            } else {
                Optional<Vec3> hit = box.clip(eye, end);
                if (hit.isEmpty()) {
                    continue;
                }
                distance = eye.distanceTo(hit.get());
            }
            if (distance < bestDistance) {
                best = subLevel;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Sub-levels whose world box touches the area, or whose plot holds the click (a block clicked
     * on the sub-level itself), are candidates. The one nearest the click wins.
     */
    public Object findClicked(ServerLevel level, AABB area, Vec3 click) throws ReflectiveOperationException {
        Object best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object subLevel : subLevels(level)) {
            double distance;
            if ((Boolean) plotContains.invoke(getPlot.invoke(subLevel), click)) {
                distance = 0.0D;
            } else {
                AABB box = boundingBox(subLevel);
                if (!box.intersects(area)) {
                    continue;
                }
                distance = box.getCenter().distanceToSqr(click);
            }
            if (distance < bestDistance) {
                best = subLevel;
                bestDistance = distance;
            }
        }
        return best;
    }

    public UUID assembleMarked(ServerLevel level, BlockPos anchor, List<BlockPos> blocks, String name, boolean pickup)
            throws ReflectiveOperationException {
        return uniqueId(assembleMarkedSubLevel(level, anchor, blocks, name, pickup));
    }

    /**
     * Moves the blocks into a new sub-level around anchor, names it and marks it. The list must
     * not be empty.
     */
    public Object assembleMarkedSubLevel(ServerLevel level, BlockPos anchor, List<BlockPos> blocks, String name, boolean pickup)
            throws ReflectiveOperationException {
        BlockPos first = blocks.getFirst();
        int minX = first.getX(), minY = first.getY(), minZ = first.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        for (BlockPos pos : blocks) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        Object bounds = intBounds.newInstance(minX, minY, minZ, maxX, maxY, maxZ);
        Object subLevel = assembleBlocks.invoke(null, level, anchor, blocks, bounds);
        setName.invoke(subLevel, name);
        setMarks(subLevel, true, pickup);
        return subLevel;
    }

    /**
     * Removes the sub-level and its blocks. An unknown id does nothing.
     */
    public void removeById(ServerLevel level, UUID id) throws ReflectiveOperationException {
        Object container = getContainer.invoke(null, level);
        Object subLevel = container == null ? null : getSubLevelById.invoke(container, id);
        if (subLevel != null) {
            removeSubLevel.invoke(container, subLevel, removedReason);
        }
    }

    /**
     * Drops both marks and keeps the sub-level. An unknown id does nothing.
     */
    public void clearMarkersById(ServerLevel level, UUID id) throws ReflectiveOperationException {
        Object container = getContainer.invoke(null, level);
        Object subLevel = container == null ? null : getSubLevelById.invoke(container, id);
        if (subLevel != null) {
            setMarks(subLevel, false, false);
        }
    }

    private CompoundTag userData(Object subLevel) throws ReflectiveOperationException {
        return (CompoundTag) getUserDataTag.invoke(subLevel);
    }

    private void setMarks(Object subLevel, boolean marked, boolean pickup) throws ReflectiveOperationException {
        CompoundTag existing = userData(subLevel);
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copy();
        if (marked) {
            tag.putBoolean(MARKED_TAG, true);
        } else {
            tag.remove(MARKED_TAG);
        }
        if (pickup) {
            tag.putBoolean(PICKUP_TAG, true);
        } else {
            tag.remove(PICKUP_TAG);
        }
        setUserDataTag.invoke(subLevel, tag);
    }
}
