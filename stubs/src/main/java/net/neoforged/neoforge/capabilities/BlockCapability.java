// Stand-in for NeoForge (block capability and its registered providers): only what this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * Makes a fresh instance on every call, whereas NeoForge hands back the already created
     * instance for a name it has seen.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    void addProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        providers.computeIfAbsent(block, key -> new ArrayList<>()).add(provider);
    }

    /** First non-null answer of the providers registered for the block at pos. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        BlockState actualState = state != null ? state : level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> blockProviders = providers.get(actualState.getBlock());
        if (blockProviders == null) {
            return null;
        }
        BlockEntity actualEntity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        for (IBlockCapabilityProvider<T, C> provider : blockProviders) {
            T result = provider.getCapability(level, pos, actualState, actualEntity, context);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
