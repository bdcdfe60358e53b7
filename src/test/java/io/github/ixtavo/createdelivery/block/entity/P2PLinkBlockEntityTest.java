/*
 * Unit tests for the P2P link block entity, built directly at BlockPos.ZERO without a level. They
 * check that stored supplies merge into slot 0 past normal stack size, that the outward item
 * handler only extracts, that simulated and executed extraction differ, that fluids drain by
 * amount, and that items, fluids and the default link name survive a save and load and a client
 * update tag.
 */
package io.github.ixtavo.createdelivery.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class P2PLinkBlockEntityTest {
    /**
     * Registry access over the built-in registries, built once and passed to every save, load and
     * update-tag call.
     */
    private static final RegistryAccess REGISTRIES = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    @BeforeAll
    static void registerContent() {
        TestConfigs.load();
    }

    private static P2PLinkBlockEntity newLink() {
        return new P2PLinkBlockEntity(BlockPos.ZERO, ModBlocks.P2P_LINK.get().defaultBlockState());
    }

    @Test
    void suppliesMergeBeyondStackSizeAndOutsidersOnlyExtract() {
        P2PLinkBlockEntity link = newLink();
        // Each storeSupply returns the amount it took: 500 then 300, merged to 800 stone in slot
        // 0, far past the normal 64 limit.
        assertEquals(500, link.storeSupply(new ItemStack(Items.STONE, 500)));
        assertEquals(300, link.storeSupply(new ItemStack(Items.STONE, 300)));
        assertEquals(800, link.getItem(0).getCount());

        var handler = link.extractionItemHandler();
        ItemStack offered = new ItemStack(Items.STONE, 5);
        // insertItem hands back the very stack it was offered, meaning nothing was accepted.
        assertSame(offered, handler.insertItem(1, offered, false));
        // A simulated extract of 100 reports 100 but leaves 800; the executed one lowers the slot
        // to 700.
        assertEquals(100, handler.extractItem(0, 100, true).getCount());
        assertEquals(800, link.getItem(0).getCount());
        assertEquals(100, handler.extractItem(0, 100, false).getCount());
        assertEquals(700, link.getItem(0).getCount());

        // Through the Container interface, as a hopper or menu: placing is refused, and what is
        // set back into a slot is kept.
        assertFalse(link.canPlaceItem(1, offered));
        // removeItem takes all 700 and setItem puts them back; the count stays 700, so a large
        // count set into the slot is not cut down to a stack.
        link.setItem(0, link.removeItem(0, 700));
        assertEquals(700, link.getItem(0).getCount());

        // Of 1500 water stored, an executed drain of 1000 removes 1000 and leaves 500.
        link.storeFluidSupply(new FluidStack(Fluids.WATER, 1500));
        assertEquals(1000, link.extractionFluidHandler().drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertEquals(500, link.storedFluidAmount());
    }

    @Test
    void contentsAndLargeCountsSurviveSaveAndLoad() {
        P2PLinkBlockEntity link = newLink();
        link.storeSupply(new ItemStack(Items.STONE, 500));
        link.storeFluidSupply(new FluidStack(Fluids.LAVA, 2000));

        P2PLinkBlockEntity loaded = newLink();
        // Round-trips the link through its saved tag into a second, fresh block entity.
        loaded.loadWithComponents(link.saveWithoutMetadata(REGISTRIES), REGISTRIES);

        assertEquals(500, loaded.getItem(0).getCount());
        assertSame(Items.STONE, loaded.getItem(0).getItem());
        assertEquals(2000, loaded.storedFluidAmount());
        assertSame(Fluids.LAVA, loaded.storedFluids().getFirst().getFluid());
        // With no custom name given, the link carries the default name "P2P Link".
        assertEquals("P2P Link", loaded.linkName());

        // A slot emptied on the server is emptied on the client that loads the next update tag.
        link.extractionItemHandler().extractItem(0, 500, false);
        // Reloading the stale client copy from an update tag taken after all 500 were extracted
        // must clear its slot rather than keep the old stack.
        loaded.loadWithComponents(link.getUpdateTag(REGISTRIES), REGISTRIES);
        assertTrue(loaded.getItem(0).isEmpty());
    }
}
