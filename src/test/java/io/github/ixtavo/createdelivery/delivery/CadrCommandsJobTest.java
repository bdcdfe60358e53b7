/*
 * Runs cadr commands as an opped admin on a ServerLevel built for this class, through the host's
 * command dispatcher. run clears the admin's messages first, so told returns only the output of
 * the latest command, and each command's integer result is asserted. The first case spawns zones,
 * pickups, P2P requests and listings plus one overdue contract, then lists, shows, expires,
 * completes and clears them while tracking counts. The second writes a price file and a price
 * multiplier, checks that price checks and generated offers follow them, resets with confirmation,
 * and restores both in a finally block. It ends by checking that the mod's config screen factory
 * builds a ConfigurationScreen.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostExample;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** J9 listing/show/clear/expire over spawned data, J8 price commands and J13 config set, on a level of their own. */
class CadrCommandsJobTest {
    private final HostExample host = TestConfigs.load();
    /**
     * The admin and every DeliveryZonesSavedData.get(level) call use this level, while the
     * dispatcher comes from the host.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
    private final ServerPlayer admin = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "JcAdmin"));

    CadrCommandsJobTest() {
        level.getServer().getPlayerList().placeNewPlayer(admin);
        // The admin is placed in the player list and made an operator before any command runs.
        level.getServer().getPlayerList().op(admin.getGameProfile());
    }

    private int run(String command) throws CommandSyntaxException {
        // Clearing first keeps told limited to this command's messages.
        admin.receivedMessages.clear();
        return host.commands.getDispatcher().execute(command, admin.createCommandSourceStack());
    }

    private List<String> told() {
        return admin.receivedMessages.stream().map(Component::getString).toList();
    }

    @Test
    void listsShowsExpiresAndClearsSpawnedData() throws CommandSyntaxException {
        // 1300 ticks is past the 1200 ticks (one minute at 20 ticks per second) of the contract
        // added below, so that contract counts as overdue.
        for (int i = 0; i < 1300; i++) {
            level.tick(() -> true);
        }
        BlockPos floor = new BlockPos(40, 63, 40);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        admin.setPos(40.5D, 64.0D, 43.5D);
        admin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.P2P_LINK.get()));
        BoardDriver.use(admin, floor);

        // The spawned contract and the pickup below become zones 1 and 2, as the show and
        // force-complete commands later assume.
        assertEquals(1, run("cadr debug spawn contract \"minecraft:iron_ingot\" 64 500 30"));
        assertEquals(1, run("cadr debug spawn pickup item minecraft:stone 5"));
        assertEquals(1, run("cadr debug p2p request JcAdmin \"minecraft:iron_ingot\" 5 3"));
        assertEquals(1, run("cadr debug p2p listing JcAdmin \"minecraft:copper_ingot\" 10 4"));
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        // accepted at tick 0 with one minute: overdue now
        data.addContractZone(floor, floor.offset(2, 2, 2), new DeliveryZonesSavedData.DeliveryContract(
                admin.getUUID(), floor, "old", "Old", "minecraft:iron_ingot", 1, 0, 10, 1, 0, 3, 0L));

        // Three zones: the spawned contract, the pickup and the directly added old contract; two
        // of them carry contracts.
        assertEquals(3, run("cadr zones list"));
        assertEquals(2, run("cadr contracts list"));
        assertEquals(1, run("cadr pickups list"));
        assertEquals(1, run("cadr p2p listings list"));
        assertEquals(1, run("cadr p2p requests show 1"));
        // The escrow of 15 is 5 × 3 from the request's arguments.
        assertTrue(told().contains("  Escrow: 15 spurs"), told().toString());

        // Only the overdue old contract expires, so the admin expire right after finds nothing.
        assertEquals(1, run("cadr contracts expire"));
        assertEquals(0, run("cadr admin expire"));
        // Completing zone 1, the spawned contract, leaves no contracts; zone 2, the pickup, still
        // exists.
        assertEquals(1, run("cadr debug force complete 1"));
        assertEquals(0, run("cadr contracts list"));
        assertEquals(1, run("cadr zones show 2"));
        // Clearing all P2P data removes both the request and the listing.
        assertEquals(2, run("cadr p2p clear all"));
        // Clearing pickups removes the last zone.
        assertEquals(1, run("cadr pickups clear"));
        assertEquals(0, run("cadr zones list"));
        assertEquals(0, run("cadr p2p requests list"));
    }

    @Test
    void priceAndConfigCommandsDriveOffers() throws Exception {
        Path prices = FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-prices.json");
        Config.ServerConfigEntry multiplier = Config.serverConfigEntry("priceMultiplier");
        try {
            // Contract iron is set to 7 and market track to 11.
            Files.writeString(prices, "{\"contract\": {\"minecraft:iron_ingot\": 7}, \"market\": {\"create:track\": 11}}");
            assertEquals(1, run("cadr admin prices reload"));
            assertEquals(7, run("cadr debug prices check minecraft:iron_ingot"));
            // The expected track value is worked out from the market multiplier in the config; at
            // 3.0 it is 33.
            int track = (int) Math.round(11 * Config.MARKET_PRICE_MULTIPLIER.get());
            assertEquals(track, run("cadr debug prices check create:track"));
            ContractBoard.marketOffers(level, admin.getUUID(), null)
                    .forEach(offer -> assertEquals(track * offer.requestedCount(), offer.rewardSpurs(), offer.id()));

            assertEquals(1, run("cadr admin config set priceMultiplier 2"));
            // A value that is not a number returns 0 and leaves the value of 2 set by the line
            // above.
            assertEquals(0, run("cadr admin config set priceMultiplier two"));
            assertEquals("2.0", multiplier.currentValue());
            // The new value is also written to the server TOML under
            // contractorOffers.priceMultiplier; try-with-resources closes the file afterwards.
            try (CommentedFileConfig file = CommentedFileConfig.of(FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-server.toml"))) {
                file.load();
                assertEquals(2.0, file.<Double>get("contractorOffers.priceMultiplier"));
            }
            // Iron's 7 times the multiplier of 2 gives 14, for the check and for every contract
            // offer's price per piece.
            assertEquals(14, run("cadr debug prices check minecraft:iron_ingot"));
            List<ContractOffer> offers = ContractBoard.contractOffers(level, admin.getUUID(), null);
            assertFalse(offers.isEmpty());
            offers.forEach(offer -> assertEquals(14, offer.pricePerPiece(), offer.id()));

            // Reset without confirm returns 0 and changes nothing, so iron stays at 7 until the
            // confirmed reset brings back the default 5 and rewrites the file.
            assertEquals(0, run("cadr admin prices reset"));
            assertEquals(7, ContractPricing.rawPrices(false).get("minecraft:iron_ingot"));
            assertEquals(1, run("cadr admin prices reset confirm"));
            assertEquals(5, ContractPricing.rawPrices(false).get("minecraft:iron_ingot"));
            assertTrue(Files.readString(prices).contains("create:precision_mechanism"));
        } finally {
            // Restored in finally so later cases see the default multiplier and default prices
            // even if an assertion above failed.
            multiplier.setFromString("1.0");
            Files.deleteIfExists(prices);
            ContractPricing.reload();
        }
        // The config screen factory is found as an extension on the host's mod container.
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(host.container, null));
    }
}
