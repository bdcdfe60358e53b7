/*
 * Exercises contractor-family blocks on a bare server level: placing a contractor from its item,
 * opening its board, breaking it into drops, and how market and admin market blocks open their
 * menus depending on operator permission. Each test builds a fresh ServerLevel on a new
 * MinecraftServer and drives it through a real ServerPlayer's game mode, as a right-click or a
 * break would. The static helpers playerFacingNorth and use, and registerContent, are
 * package-visible because P2PLinkBlockTest reuses them.
 */
package io.github.ixtavo.createdelivery.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.menu.AdminMenu;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContractorBlockTest {
    /**
     * FLOOR is the block clicked to place against; POS, one above at y 64, is where a placed block
     * lands and matches the player's feet height set in playerFacingNorth.
     */
    private static final BlockPos FLOOR = new BlockPos(0, 63, 0);
    private static final BlockPos POS = FLOOR.above();

    @BeforeAll
    static void registerContent() {
        // Loads the mod once per JVM so ModItems and ModBlocks entries resolve before any test
        // reads them.
        TestConfigs.load();
    }

    static ServerPlayer playerFacingNorth(ServerLevel level, String name) {
        // placeNewPlayer adds the player to the server's player list, which the op call in the
        // market test acts on.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        level.getServer().getPlayerList().placeNewPlayer(player);
        // Stands the player at (0.5, 64, 3.5), three blocks south of POS, and yaw 180 looks toward
        // negative Z (north), so a block set to face its placer ends up facing SOUTH.
        player.setPos(0.5D, 64.0D, 3.5D);
        player.setYRot(180.0F);
        return player;
    }

    static void use(ServerPlayer player, BlockPos pos) {
        // Simulates a right-click with the main-hand item on the top face of pos, hitting its
        // centre; with a block item in hand the new block goes on pos.above(), so use(player,
        // FLOOR) places at POS.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void placedContractorFacesPlacerOpensBoardAndDropsSlotsWhenBroken() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        // The stone floor gives the placing click a solid face to place against.
        level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = playerFacingNorth(level, "Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTRACTOR.get()));

        use(player, FLOOR);

        // The placer looks north, so the contractor is turned back toward them and faces SOUTH.
        assertEquals(Direction.SOUTH, level.getBlockState(POS).getValue(HorizontalDirectionalBlock.FACING));
        ContractorBlockEntity contractor = assertInstanceOf(ContractorBlockEntity.class, level.getBlockEntity(POS));
        assertEquals(player.getUUID(), contractor.placer());
        // The single contractor item is used up by placing it.
        assertTrue(player.getMainHandItem().isEmpty());

        // With the hand now empty, clicking the contractor opens its board instead of placing
        // anything.
        use(player, POS);
        assertEquals(ContractorMenu.BoardMode.CONTRACTOR, assertInstanceOf(ContractorMenu.class, player.containerMenu).mode());

        // A writable book in clipboard slot 0 must come out of the block as a dropped item
        // alongside the contractor item itself.
        contractor.clipboardContainer().setItem(0, new ItemStack(Items.WRITABLE_BOOK));
        player.gameMode.destroyBlock(POS);
        List<Item> dropped = level.getAllEntities().stream()
                .map(entity -> ((ItemEntity) entity).getItem().getItem()).toList();
        assertTrue(dropped.contains(Items.WRITABLE_BOOK));
        assertTrue(dropped.contains(ModItems.CONTRACTOR.get()));
    }

    @Test
    void marketOpensMarketBoardAndAdminMarketNeedsPermission() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer player = playerFacingNorth(level, "Sam");
        // The market is set directly rather than placed, so it has no placer.
        level.setBlock(POS, ModBlocks.MARKET.get().defaultBlockState(), 3);
        use(player, POS);
        assertEquals(ContractorMenu.BoardMode.MARKET, assertInstanceOf(ContractorMenu.class, player.containerMenu).mode());
        player.closeContainer();

        // Two blocks east of POS, so the admin market does not replace the market.
        BlockPos adminPos = POS.offset(2, 0, 0);
        level.setBlock(adminPos, ModBlocks.ADMIN_MARKET.get().defaultBlockState(), 3);
        // An admin market keeps no block entity.
        assertNull(level.getBlockEntity(adminPos));
        use(player, adminPos);
        // Without permission the click opens no menu at all.
        assertNull(player.containerMenu);

        // After the player is made an operator, the same click opens an AdminMenu bound to the
        // block's position.
        level.getServer().getPlayerList().op(player.getGameProfile());
        use(player, adminPos);
        assertEquals(adminPos, assertInstanceOf(AdminMenu.class, player.containerMenu).pos());
    }
}
