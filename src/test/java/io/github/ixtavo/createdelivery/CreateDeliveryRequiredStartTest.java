/*
 * Starts the test host once and checks the mod's whole registration surface. That covers registry
 * entries in order, network payload directions, menu screens, the particle provider, the cadr
 * command, the link's block entity and capabilities, the written config files and the presence of
 * Create's clipboard item.
 */
package io.github.ixtavo.createdelivery;

import static org.junit.jupiter.api.Assertions.*;

import io.github.ixtavo.createdelivery.network.ClientboundAdminPriceListPayload;
import io.github.ixtavo.createdelivery.network.ClientboundContractWaypointPayload;
import io.github.ixtavo.createdelivery.network.ClientboundContractorStatePayload;
import io.github.ixtavo.createdelivery.network.ClientboundFlarePayload;
import io.github.ixtavo.createdelivery.network.ServerboundAdminEditPricePayload;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;
import io.github.ixtavo.createdelivery.network.ServerboundP2PLinkRenamePayload;
import io.github.ixtavo.createdelivery.registry.ModBlockEntities;
import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModMenus;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.HostExample;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class CreateDeliveryRequiredStartTest {

    @Test
    void hostLoadsEveryRegistrationOfTheMod() {
        HostExample host = TestConfigs.load();

        // A list comparison, so both membership and exact registration order must match. Blocks
        // come first in the order they are declared in ModBlocks.
        assertEquals(List.of(
                "block createdeliveryrequired:contractor", "block createdeliveryrequired:market",
                "block createdeliveryrequired:p2p_terminal", "block createdeliveryrequired:p2p_link",
                "block createdeliveryrequired:admin_market", "armor_material createdeliveryrequired:numismatics_monocle",
                "item createdeliveryrequired:contractor", "item createdeliveryrequired:market",
                "item createdeliveryrequired:p2p_terminal", "item createdeliveryrequired:p2p_link",
                "item createdeliveryrequired:admin_market", "item createdeliveryrequired:delivery_marker",
                "item createdeliveryrequired:numismatics_monocle", "particle_type createdeliveryrequired:flare_smoke",
                "block_entity_type createdeliveryrequired:contractor", "block_entity_type createdeliveryrequired:p2p_link",
                "menu createdeliveryrequired:contractor", "menu createdeliveryrequired:p2p_link",
                "menu createdeliveryrequired:admin", "creative_mode_tab createdeliveryrequired:main"),
                host.registered);

        for (var type : List.of(ClientboundAdminPriceListPayload.TYPE, ClientboundContractWaypointPayload.TYPE,
                ClientboundContractorStatePayload.TYPE, ClientboundFlarePayload.TYPE)) {
            // Each payload must be registered for the direction it travels. A clientbound type
            // looked up as serverbound would not count.
            assertNotNull(NetworkRegistry.get(type.id(), PacketFlow.CLIENTBOUND));
        }
        for (var type : List.of(ServerboundAdminEditPricePayload.TYPE, ServerboundContractorActionPayload.TYPE,
                ServerboundP2PLinkRenamePayload.TYPE)) {
            assertNotNull(NetworkRegistry.get(type.id(), PacketFlow.SERVERBOUND));
        }
        for (MenuType<?> menu : List.of(ModMenus.CONTRACTOR.get(), ModMenus.P2P_LINK.get(), ModMenus.ADMIN.get())) {
            // Each menu type needs a client screen factory, or opening the block would show no
            // screen.
            assertTrue(MenuScreens.getScreenFactory(menu, host.minecraft, 0, Component.empty()).isPresent(), menu.toString());
        }
        // A non-null particle shows that a provider is bound to the flare smoke type. The
        // ClientLevel wraps the host level only for this call.
        assertNotNull(host.particleEngine.createParticle(ModParticles.FLARE_SMOKE.get(), 
                new ClientLevel(Level.OVERWORLD, host.level), 0, 64, 0, 0, 0, 0));
        assertNotNull(host.commands.getDispatcher().getRoot().getChild("cadr"));

        BlockPos pos = new BlockPos(3, 64, 3);
        // Placing the link block must create the P2P link block entity type. Both capabilities
        // must answer with a null side.
        host.level.setBlockAndUpdate(pos, ModBlocks.P2P_LINK.get().defaultBlockState());
        assertSame(ModBlockEntities.P2P_LINK.get(), host.level.getBlockEntity(pos).getType());
        assertNotNull(host.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null));
        assertNotNull(host.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null));

        Path config = FMLPaths.CONFIGDIR.get();
        // Only the server and client files are checked here.
        assertTrue(Files.exists(config.resolve("createdeliveryrequired-server.toml")));
        assertTrue(Files.exists(config.resolve("createdeliveryrequired-client.toml")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("create:clipboard")));
    }
}
