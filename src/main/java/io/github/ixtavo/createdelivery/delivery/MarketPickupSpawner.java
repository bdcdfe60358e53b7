/*
 * Builds a temporary pickup structure at a position, fills it with items or fluid, and hands it to
 * SableSubLevelAccess to assemble into a sub-level. Item pickups use a single chest or a cuboid of
 * vault-like blocks, and fluid pickups use a Create fluid tank multiblock. Both entry points
 * record every placed position in a shared list that later steps read. If any later step throws,
 * that list drives cleanup, which empties inventories and sets each position back to air. Fluid
 * tanks are linked into one multiblock before filling and linked again after assembly, because
 * assembly moves the block entities into the sub-level's chunks.
 */
package io.github.ixtavo.createdelivery.delivery;

import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class MarketPickupSpawner {
   private static final int CHEST_SLOT_COUNT = 27;
   private static final int VAULT_SLOTS_PER_BLOCK = 20;
   private static final int MAX_VAULT_WIDTH = 3;
   private static final int MAX_VAULT_HEIGHT = 3;
   private static final int MAX_VAULT_LENGTH = 10;
   /**
    * Hard cap applied in maxItemPickupCount whatever the stack size; for a 64-stack item the vault
    * limit of 115,200 is higher, so this cap is the one that binds.
    */
   public static final int MAX_ITEM_PICKUP_COUNT = 103_680;
   private static final int CREATE_TANK_BUCKETS_PER_BLOCK = 8;
   private static final int MAX_FLUID_TANK_WIDTH = 3;
   private static final int MAX_FLUID_TANK_DEPTH = 3;
   private static final int MAX_FLUID_TANK_HEIGHT = 32;
   private static final int MAX_FLUID_TANK_BLOCKS = MAX_FLUID_TANK_WIDTH * MAX_FLUID_TANK_DEPTH * MAX_FLUID_TANK_HEIGHT;
   /**
    * 3 × 3 × 32 blocks at 8 buckets each gives 2,304 buckets.
    */
   public static final int MAX_FLUID_PICKUP_BUCKETS = MAX_FLUID_TANK_BLOCKS * CREATE_TANK_BUCKETS_PER_BLOCK;

   private MarketPickupSpawner() {
   }

   /**
    * Validates the amount, places and fills a container at pickupPos, then assembles it into a
    * named sub-level. Returns the zone around the blocks and the new sub-level id. No sub-level is
    * assembled unless every item fits.
    */
   public static PickupPlacement spawn(ServerLevel level, BlockPos pickupPos, String name, Item item, int count) throws ReflectiveOperationException {
      int maxCount = maxItemPickupCount(item);
      if (count > maxCount) {
         throw new IllegalArgumentException("Item pickup amount " + count + " exceeds maximum " + maxCount);
      }
      List<BlockPos> blocks = new ArrayList<>();
      try {
         SableSubLevelAccess sable = SableSubLevelAccess.get();
         // Checked before anything is placed, so an unavailable API fails with an empty block list
         // and nothing to clean up.
         if (sable == null) {
            throw new IllegalStateException("Sable sub-level API is not available");
         }
         int stackSize = Math.max(1, item.getDefaultMaxStackSize());
         // For example, 200 items with a stack size of 64 need ceilDiv(200, 64) = 4 slots; a count
         // of zero still reserves one slot.
         int slotsNeeded = Math.max(1, Math.ceilDiv(count, stackSize));
         int remaining;
         // A chest is an option only when its 27 slots are enough, and even then it is picked half
         // the time; larger pickups always go to a vault.
         if (slotsNeeded <= CHEST_SLOT_COUNT && level.random.nextBoolean()) {
            remaining = placeChest(level, pickupPos, item, count, blocks);
         } else {
            remaining = placeVault(level, pickupPos, item, count, slotsNeeded, blocks);
         }
         if (remaining > 0) {
            throw new IllegalStateException("Market pickup container did not accept " + remaining + " items");
         }
         UUID subLevelId = sable.assembleMarked(level, pickupPos, blocks, name, true);
         // The zone is the block bounds widened by 2 on each horizontal side, 1 below and 3 above.
         return new PickupPlacement(boundsMin(blocks).offset(-2, -1, -2), boundsMax(blocks).offset(2, 3, 2), pickupPos, subLevelId);
      } catch (ReflectiveOperationException | RuntimeException exception) {
         cleanup(level, blocks);
         throw exception;
      }
   }

   public static PickupPlacement spawnFluid(ServerLevel level, BlockPos pickupPos, String name, Fluid fluid, int buckets)
         throws ReflectiveOperationException {
      // The one-bucket stack only supplies the fluid; the amount is replaced through
      // copyWithAmount when the tank is filled.
      return spawnFluid(level, pickupPos, name, new FluidStack(fluid, FluidType.BUCKET_VOLUME), buckets);
   }

   public static PickupPlacement spawnFluid(ServerLevel level, BlockPos pickupPos, String name, FluidStack fluidStack, int buckets)
         throws ReflectiveOperationException {
      if (buckets > MAX_FLUID_PICKUP_BUCKETS) {
         throw new IllegalArgumentException("Fluid pickup amount " + buckets + " buckets exceeds maximum " + MAX_FLUID_PICKUP_BUCKETS);
      }
      if (fluidStack.isEmpty()) {
         throw new IllegalArgumentException("Fluid pickup stack is empty");
      }
      List<BlockPos> blocks = new ArrayList<>();
      try {
         SableSubLevelAccess sable = SableSubLevelAccess.get();
         if (sable == null) {
            throw new IllegalStateException("Sable sub-level API is not available");
         }
         // Zero or negative bucket counts are raised to one bucket, so amount is always at least
         // FluidType.BUCKET_VOLUME.
         int amount = Math.max(1, buckets) * FluidType.BUCKET_VOLUME;
         // Each tank block holds 8 buckets, so 100 buckets need ceilDiv(100, 8) = 13 blocks. The
         // clamp cannot bind after the maximum check above, apart from the floor of 1.
         int blocksNeeded = Math.clamp(Math.ceilDiv(Math.max(1, buckets), CREATE_TANK_BUCKETS_PER_BLOCK), 1, MAX_FLUID_TANK_BLOCKS);
         TankShape tankShape = tankShape(blocksNeeded);

         int remaining = placeFluidTank(level, pickupPos, fluidStack, amount, tankShape, blocks);
         if (remaining > 0) {
            throw new IllegalStateException("Fluid pickup tank did not accept " + remaining + " mB");
         }
         Object subLevel = sable.assembleMarkedSubLevel(level, pickupPos, blocks, name, true);
         // Assembly moves the tank into the sub-level, so the multiblock links set during
         // placement are applied again to the block entities found there.
         rebuildFluidTankStructure(sable, subLevel, tankShape);
         UUID subLevelId = sable.uniqueId(subLevel);
         return new PickupPlacement(boundsMin(blocks).offset(-2, -1, -2), boundsMax(blocks).offset(2, 3, 2), pickupPos, subLevelId);
      } catch (ReflectiveOperationException | RuntimeException exception) {
         cleanup(level, blocks);
         throw exception;
      }
   }

   /**
    * Picks a square footprint by block count. Up to 32 blocks gives a 1-wide column, up to 128
    * gives 2 × 2, and more gives 3 × 3. The height is the number of layers needed, capped at 32.
    * For 40 blocks: width 2, height ceilDiv(40, 4) = 10.
    */
   private static TankShape tankShape(int blocksNeeded) {
      int width;
      if (blocksNeeded <= MAX_FLUID_TANK_HEIGHT) {
         width = 1;
      } else if (blocksNeeded <= MAX_FLUID_TANK_HEIGHT * 4) {
         width = 2;
      } else {
         width = MAX_FLUID_TANK_WIDTH;
      }
      int height = Math.min(MAX_FLUID_TANK_HEIGHT, Math.ceilDiv(blocksNeeded, width * width));
      return new TankShape(width, height);
   }

   /**
    * Tries the known tank blocks in random order until one accepts the full amount. It returns 0
    * on success, or the whole amount when no candidate works, including when no tank block is
    * registered.
    */
   private static int placeFluidTank(ServerLevel level, BlockPos origin, FluidStack fluidStack, int amount, TankShape tankShape, List<BlockPos> blocks) {
      List<Block> candidates = availableFluidTankBlocks();
      while (!candidates.isEmpty()) {
         Block tank = candidates.remove(level.random.nextInt(candidates.size()));
         int startIndex = blocks.size();
         int remaining = placeFluidTank(level, origin, fluidStack, amount, tankShape, blocks, tank);
         if (remaining <= 0) {
            return 0;
         }
         // Removes the failed attempt's blocks from the world and from the shared list, so the
         // list only ever holds the blocks of the attempt that succeeded.
         cleanup(level, blocks.subList(startIndex, blocks.size()));
         blocks.subList(startIndex, blocks.size()).clear();
      }
      return amount;
   }

   private static int placeFluidTank(ServerLevel level, BlockPos origin, FluidStack fluidStack, int amount, TankShape tankShape, List<BlockPos> blocks, Block tank) {
      BlockState state = withVaultDefaults(tank.defaultBlockState());
      // Fills a width × width footprint layer by layer upward from origin. For widths above 1 this
      // can place more blocks than were asked for: 40 requested blocks become 2 × 2 × 10 = 40, but
      // 13 blocks in a 2-wide shape would become 16.
      for (int y = 0; y < tankShape.height(); y++) {
         for (int z = 0; z < tankShape.width(); z++) {
            for (int x = 0; x < tankShape.width(); x++) {
               BlockPos pos = origin.offset(x, y, z);
               level.setBlock(pos, state, Block.UPDATE_ALL);
               blocks.add(pos);
            }
         }
      }
      // Linking comes before filling. The identity set below then skips handlers that several
      // parts of the linked tank return, so the same handler is never filled twice.
      applyFluidTankStructure(level, blocks, tankShape);

      int remaining = amount;
      IdentityHashMap<IFluidHandler, Boolean> seen = new IdentityHashMap<>();
      for (BlockPos pos : blocks) {
         IFluidHandler handler = fluidHandler(level, pos);
         if (handler == null || seen.containsKey(handler)) {
            continue;
         }
         seen.put(handler, Boolean.TRUE);
         // Each handler is offered everything still unfilled, and its reply reduces the remainder.
         int filled = handler.fill(fluidStack.copyWithAmount(remaining), IFluidHandler.FluidAction.EXECUTE);
         remaining -= filled;
         if (remaining <= 0) {
            break;
         }
      }
      return remaining;
   }

   /**
    * Links the blocks into one multiblock whose controller is the minimum corner of their bounds.
    * If that corner has no multiblock block entity, nothing is changed.
    */
   private static void applyFluidTankStructure(Level level, List<BlockPos> blocks, TankShape tankShape) {
      if (blocks.isEmpty()) {
         return;
      }
      BlockPos controllerPos = boundsMin(blocks);
      BlockEntity controllerEntity = level.getBlockEntity(controllerPos);
      if (!(controllerEntity instanceof IMultiBlockEntityContainer controller)) {
         return;
      }
      // Every part is detached first and its connectivity updates are blocked, so the manual
      // linking below is not merged or split by automatic updates while parts are half configured.
      for (BlockPos pos : blocks) {
         BlockEntity blockEntity = level.getBlockEntity(pos);
         if (blockEntity instanceof IMultiBlockEntityContainer multi) {
            multi.removeController(true);
            multi.preventConnectivityUpdate();
         }
      }
      // Only the controller receives the tank size, covering width × width × height blocks; the
      // other parts just point at it with the same dimensions.
      configureFluidTankPart(controllerEntity, controller, controllerPos, tankShape, true);
      controller.notifyMultiUpdated();
      for (BlockPos pos : blocks) {
         if (pos.equals(controllerPos)) {
            continue;
         }
         BlockEntity blockEntity = level.getBlockEntity(pos);
         if (blockEntity instanceof IMultiBlockEntityContainer multi) {
            configureFluidTankPart(blockEntity, multi, controllerPos, tankShape, false);
            multi.notifyMultiUpdated();
         }
      }
   }

   private static void configureFluidTankPart(BlockEntity blockEntity, IMultiBlockEntityContainer multi, BlockPos controllerPos, TankShape tankShape,
                                              boolean controller) {
      multi.setController(controllerPos);
      multi.preventConnectivityUpdate();
      multi.setWidth(tankShape.width());
      multi.setHeight(tankShape.height());
      if (controller && blockEntity instanceof IMultiBlockEntityContainer.Fluid fluid) {
         fluid.setTankSize(0, tankShape.blockCount());
      }
   }

   /**
    * Collects every Create fluid tank block entity in the sub-level's loaded chunks and links them
    * again with the same shape. The level is taken from the first tank found; if none is found,
    * nothing happens.
    */
   private static void rebuildFluidTankStructure(SableSubLevelAccess sable, Object subLevel, TankShape tankShape) throws ReflectiveOperationException {
      List<BlockPos> blocks = new ArrayList<>();
      Level level = null;
      for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
         for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (isCreateFluidTank(blockEntity)) {
               blocks.add(blockEntity.getBlockPos());
               if (level == null) {
                  level = blockEntity.getLevel();
               }
            }
         }
      }
      if (level != null) {
         applyFluidTankStructure(level, blocks, tankShape);
      }
   }

   private static boolean isCreateFluidTank(BlockEntity blockEntity) {
      // A block counts as a tank only when its block entity is a multiblock container and its
      // block is registered as create:fluid_tank.
      return blockEntity instanceof IMultiBlockEntityContainer && ResourceLocation.fromNamespaceAndPath("create", "fluid_tank")
            .equals(BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()));
   }

   /**
    * The vault limit is 90 blocks × 20 slots × stack size. A 16-stack item gives 28,800, a 1-stack
    * item gives 1,800, and a 64-stack item is held to MAX_ITEM_PICKUP_COUNT.
    */
   static int maxItemPickupCount(Item item) {
      int maxStackSize = Math.max(1, item.getDefaultMaxStackSize());
      int maxVaultCount = MAX_VAULT_WIDTH * MAX_VAULT_HEIGHT * MAX_VAULT_LENGTH * VAULT_SLOTS_PER_BLOCK * maxStackSize;
      return Math.min(MAX_ITEM_PICKUP_COUNT, maxVaultCount);
   }

   /**
    * Places a vanilla chest and writes stacks directly into consecutive slots. It returns the
    * items that did not fit, or the full count if the block entity is not a Container.
    */
   private static int placeChest(ServerLevel level, BlockPos pos, Item item, int count, List<BlockPos> blocks) {
      level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
      blocks.add(pos);
      if (!(level.getBlockEntity(pos) instanceof Container container)) {
         return count;
      }
      int remaining = count;
      for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
         ItemStack stack = new ItemStack(item, Math.min(remaining, item.getDefaultMaxStackSize()));
         container.setItem(slot, stack);
         remaining -= stack.getCount();
      }
      container.setChanged();
      return remaining;
   }

   private static int placeVault(ServerLevel level, BlockPos origin, Item item, int count, int slotsNeeded, List<BlockPos> blocks) {
      List<Block> candidates = availableVaultBlocks();
      while (!candidates.isEmpty()) {
         Block vault = candidates.remove(level.random.nextInt(candidates.size()));
         int startIndex = blocks.size();
         int remaining = placeVault(level, origin, item, count, slotsNeeded, blocks, vault);
         if (remaining <= 0) {
            return 0;
         }
         cleanup(level, blocks.subList(startIndex, blocks.size()));
         blocks.subList(startIndex, blocks.size()).clear();
      }
      return count;
   }

   private static int placeVault(ServerLevel level, BlockPos origin, Item item, int count, int slotsNeeded, List<BlockPos> blocks, Block vault) {
      if (vault == Blocks.AIR) {
         return count;
      }
      int blocksNeeded = Math.clamp(Math.ceilDiv(slotsNeeded, VAULT_SLOTS_PER_BLOCK), 1, MAX_VAULT_WIDTH * MAX_VAULT_HEIGHT * MAX_VAULT_LENGTH);
      // 100 slots need 5 blocks, which become width 3, height ceilDiv(5, 3) = 2 and length
      // ceilDiv(5, 6) = 1, so 6 blocks; 40 slots need 2 blocks, giving a 2 × 1 × 1 row.
      int width = Math.min(MAX_VAULT_WIDTH, blocksNeeded);
      int height = Math.min(MAX_VAULT_HEIGHT, Math.ceilDiv(blocksNeeded, width));
      int length = Math.min(MAX_VAULT_LENGTH, Math.ceilDiv(blocksNeeded, width * height));
      // Sets axis to Z, the direction in which the loops below extend the length.
      BlockState state = withVaultDefaults(vault.defaultBlockState());

      for (int z = 0; z < length; z++) {
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               BlockPos pos = origin.offset(x, y, z);
               level.setBlock(pos, state, Block.UPDATE_ALL);
               blocks.add(pos);
            }
         }
      }

      // Distinct handlers in placement order; connected vault blocks that return the same handler
      // appear only once.
      List<IItemHandler> handlers = uniqueItemHandlers(level, blocks);
      int remaining = count;
      // A simulated pass first, so a vault that cannot hold everything is rejected before any
      // items are actually inserted.
      for (IItemHandler handler : handlers) {
         remaining = fillHandler(handler, item, remaining, true);
         if (remaining <= 0) {
            break;
         }
      }
      if (remaining > 0) {
         // Returns the full count rather than the shortfall, which marks this attempt as a failure
         // for the candidate loop.
         return count;
      }

      remaining = count;
      // The real insertion repeats the simulated pass from the full count.
      for (IItemHandler handler : handlers) {
         remaining = fillHandler(handler, item, remaining, false);
         if (remaining <= 0) {
            break;
         }
      }
      return remaining;
   }

   private static List<IItemHandler> uniqueItemHandlers(Level level, List<BlockPos> blocks) {
      List<IItemHandler> handlers = new ArrayList<>();
      IdentityHashMap<IItemHandler, Boolean> seen = new IdentityHashMap<>();
      for (BlockPos pos : blocks) {
         IItemHandler handler = itemHandler(level, pos);
         if (handler != null && !seen.containsKey(handler)) {
            seen.put(handler, Boolean.TRUE);
            handlers.add(handler);
         }
      }
      return handlers;
   }

   /**
    * Candidate list for vault placement: Create's item vault plus any registered blocks matching
    * the listed namespace and suffix patterns.
    */
   private static List<Block> availableVaultBlocks() {
      List<Block> blocks = new ArrayList<>();
      addIfPresent(blocks, "create", "item_vault");
      addCreateDecoShippingContainers(blocks);
      addVibrantVaults(blocks);
      return blocks;
   }

   private static void addCreateDecoShippingContainers(List<Block> blocks) {
      addBlocksByPathSuffix(blocks, "createdeco", "_shipping_container");
   }

   private static void addVibrantVaults(List<Block> blocks) {
      addBlocksByPathSuffix(blocks, "create_vibrant_vaults", "_item_vault");
      addBlocksByPathSuffix(blocks, "create_vibrant_vaults", "_shipping_container");
      addBlocksByPathSuffix(blocks, "create_vibrant_vaults", "_basic_shipping_container");
   }

   private static void addBlocksByPathSuffix(List<Block> blocks, String namespace, String suffix) {
      BuiltInRegistries.BLOCK.keySet()
            .stream()
            .filter(id -> namespace.equals(id.getNamespace()) && id.getPath().endsWith(suffix))
            .sorted()
            .forEach(id -> addIfPresent(blocks, id.getNamespace(), id.getPath()));
   }

   private static List<Block> availableFluidTankBlocks() {
      List<Block> blocks = new ArrayList<>();
      addIfPresent(blocks, "create", "fluid_tank");
      return blocks;
   }

   private static void addIfPresent(List<Block> blocks, String namespace, String path) {
      // The block registry returns air for unknown ids, so comparing with air is how a missing
      // block is detected.
      Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
      if (block != Blocks.AIR) {
         blocks.add(block);
      }
   }

   /**
    * Sets axis to Z and large to false wherever the state has properties with those names; other
    * blocks pass through unchanged.
    */
   private static BlockState withVaultDefaults(BlockState state) {
      for (Property<?> property : state.getProperties()) {
         if ("axis".equals(property.getName())) {
            state = withProperty(state, property, Direction.Axis.Z);
         } else if ("large".equals(property.getName())) {
            state = withProperty(state, property, false);
         }
      }
      return state;
   }

   /**
    * Narrows the wildcard property so setValue can be called; value must be one of the property's
    * allowed values.
    */
   @SuppressWarnings({"rawtypes", "unchecked"})
   private static <T extends Comparable<T>> BlockState withProperty(BlockState state, Property<T> property, Comparable<?> value) {
      return state.setValue(property, (T) value);
   }

   /**
    * Offers at most one default-size stack to each slot in order. When simulate is true nothing is
    * inserted and only the count that would fit is computed.
    */
   private static int fillHandler(IItemHandler handler, Item item, int count, boolean simulate) {
      int remaining = count;
      for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
         ItemStack stack = new ItemStack(item, Math.min(remaining, item.getDefaultMaxStackSize()));
         ItemStack rejected = handler.insertItem(slot, stack, simulate);
         // Counts only what the slot accepted: the offered count minus the count handed back.
         remaining -= stack.getCount() - rejected.getCount();
      }
      return remaining;
   }

   /**
    * Tries the side-less capability first, then each direction in enum order, and returns the
    * first handler found.
    */
   private static IItemHandler itemHandler(Level level, BlockPos pos) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      if (blockEntity == null) {
         return null;
      }
      IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, blockEntity.getBlockState(), blockEntity, null);
      if (handler != null) {
         return handler;
      }
      for (Direction direction : Direction.values()) {
         handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, blockEntity.getBlockState(), blockEntity, direction);
         if (handler != null) {
            return handler;
         }
      }
      return null;
   }

   /**
    * Same lookup order as itemHandler, for fluid capabilities.
    */
   private static IFluidHandler fluidHandler(Level level, BlockPos pos) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      if (blockEntity == null) {
         return null;
      }
      IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, blockEntity.getBlockState(), blockEntity, null);
      if (handler != null) {
         return handler;
      }
      for (Direction direction : Direction.values()) {
         handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, blockEntity.getBlockState(), blockEntity, direction);
         if (handler != null) {
            return handler;
         }
      }
      return null;
   }

   private static BlockPos boundsMin(List<BlockPos> blocks) {
      // getFirst throws on an empty list; callers reach this only after at least one block has
      // been placed.
      BlockPos first = blocks.getFirst();
      int minX = first.getX();
      int minY = first.getY();
      int minZ = first.getZ();
      for (BlockPos pos : blocks) {
         minX = Math.min(minX, pos.getX());
         minY = Math.min(minY, pos.getY());
         minZ = Math.min(minZ, pos.getZ());
      }
      return new BlockPos(minX, minY, minZ);
   }

   private static BlockPos boundsMax(List<BlockPos> blocks) {
      BlockPos first = blocks.getFirst();
      int maxX = first.getX();
      int maxY = first.getY();
      int maxZ = first.getZ();
      for (BlockPos pos : blocks) {
         maxX = Math.max(maxX, pos.getX());
         maxY = Math.max(maxY, pos.getY());
         maxZ = Math.max(maxZ, pos.getZ());
      }
      return new BlockPos(maxX, maxY, maxZ);
   }

   /**
    * Contents are removed first so that replacing each block with air has nothing left to release
    * into the world.
    */
   private static void cleanup(ServerLevel level, List<BlockPos> blocks) {
      for (BlockPos pos : blocks) {
         clearInventory(level, pos);
         level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }
   }

   private static void clearInventory(Level level, BlockPos pos) {
      BlockEntity blockEntity = level.getBlockEntity(pos);
      if (blockEntity == null) {
         return;
      }
      if (blockEntity instanceof Container container) {
         container.clearContent();
         container.setChanged();
      }
      // Also drains through the item capability, which covers block entities that are not
      // Containers.
      IItemHandler handler = itemHandler(level, pos);
      if (handler == null) {
         return;
      }
      for (int slot = 0; slot < handler.getSlots(); slot++) {
         ItemStack stack = handler.getStackInSlot(slot);
         while (!stack.isEmpty()) {
            ItemStack extracted = handler.extractItem(slot, stack.getCount(), false);
            // Stops when the handler refuses extraction, so a slot that cannot be emptied does not
            // loop forever.
            if (extracted.isEmpty()) {
               break;
            }
            stack = handler.getStackInSlot(slot);
         }
      }
   }

   /**
    * Zone corners around the placed blocks, the original pickup position and the assembled
    * sub-level's id.
    */
   public record PickupPlacement(BlockPos zoneMin, BlockPos zoneMax, BlockPos pickupPos, UUID subLevelId) {
   }

   /**
    * Shape of a tank with a square footprint of width × width blocks and the given height in
    * blocks.
    */
   private record TankShape(int width, int height) {
      int blockCount() {
         return width * width * height;
      }
   }
}
