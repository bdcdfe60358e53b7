package io.github.ixtavo.createdelivery.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.CreateDeliveryRequiredClient;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.network.ClientboundFlarePayload;
import io.github.ixtavo.createdelivery.registry.ModItems;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;

/**
 * Client-side tests run against the shared host returned by TestConfigs.load: flare particle
 * switches, contract waypoints in the Xaero minimap, the numismatics monocle's equipping, tooltips
 * and render layer, and export of ponder scripts. Each test joins its own uniquely named player
 * with host.join, advances the game with host.tick and issues commands with host.run. Config
 * switches are flipped inside try/finally so a failed assertion cannot leave them off for the
 * tests that follow.
 */
class ClientJobsTest {
    /**
     * TestConfigs.load returns one host per JVM, so every test here shares its server, level and
     * client.
     */
    private final HostExample host = TestConfigs.load();

    @Test
    void flareSwitchesHideTheFlareParticles() {
        ServerPlayer watcher = host.join("JxFlareSwitch", false, true);
        // The client level's list of added particle types, taken once and read again after each
        // batch of ticks.
        var particles = Minecraft.getInstance().level.addedParticles;
        // A zone around the origin, from (-2, 61, -2) to (2, 65, 2), gives the ticks a flare to
        // draw.
        DeliveryZonesSavedData.get(host.level).addZone(new BlockPos(-2, 61, -2), new BlockPos(2, 65, 2));
        Config.SHOW_FLARE_EFFECTS.set(false);
        try {
            // Four ticks with SHOW_FLARE_EFFECTS off must add neither flame nor flare smoke.
            for (int tick = 0; tick < 4; tick++) host.tick();
            assertFalse(particles.contains(ParticleTypes.FLAME) || particles.contains(ModParticles.FLARE_SMOKE.get()));
        } finally {
            Config.SHOW_FLARE_EFFECTS.set(true);
        }
        for (int tick = 0; tick < 4; tick++) host.tick();
        // After the switch is restored, four more ticks must add both lava and flare smoke
        // particles.
        assertTrue(particles.contains(ParticleTypes.LAVA) && particles.contains(ModParticles.FLARE_SMOKE.get()));

        Config.SHOW_P2P_FLARE_EFFECTS.set(false);
        try {
            // The list is cleared so only the particles from the payloads below are counted.
            particles.clear();
            PacketDistributor.sendToPlayer(watcher, new ClientboundFlarePayload(0, 70, 0, 1.0F, true));
            // With SHOW_P2P_FLARE_EFFECTS off, a flare payload whose final flag is true adds
            // nothing, while one with the flag false still adds flame.
            assertTrue(particles.isEmpty());
            PacketDistributor.sendToPlayer(watcher, new ClientboundFlarePayload(0, 70, 0, 1.0F, false));
            assertTrue(particles.contains(ParticleTypes.FLAME));
        } finally {
            Config.SHOW_P2P_FLARE_EFFECTS.set(true);
        }
    }

    @Test
    void contractWaypointIsAddedReSentOnLoginAndRemovedOnClear() {
        ServerPlayer op = host.join("JxWaypointOp", true, true);
        // Moves the op to (700, 64, 700), well away from the zone the flare test put around the
        // origin.
        op.setPos(700, 64, 700);
        host.run(op, "cadr debug spawn contract \"minecraft:iron_ingot\" 5 10 30");
        // Looks up the zone holding this op's contract to learn the id used in the waypoint name.
        int id = DeliveryZonesSavedData.get(host.level).zones().stream()
                .filter(zone -> zone.contract() != null && zone.contract().owner().equals(op.getUUID()))
                .findFirst().orElseThrow().id();
        String name = "Delivery: Debug: Iron Ingot #" + id;
        assertTrue(waypointNames().contains(name));

        // Clearing the local list and rejoining shows the waypoint is sent again at login, and the
        // count of 1 shows it is not doubled.
        waypoints().clear();
        host.server.getPlayerList().remove(op);
        ServerPlayer again = host.join("JxWaypointOp", true, true);
        assertEquals(1, waypointNames().stream().filter(name::equals).count());

        // Clearing contracts must also remove the waypoint.
        host.run(again, "cadr contracts clear");
        assertFalse(waypointNames().contains(name));
    }

    @Test
    void monocleEquipsByUseShowsValuesAndDescriptionsAndIsLayered() throws Exception {
        host.join("JxMonocle", false, true);
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack alloy = new ItemStack(AllItems.ANDESITE_ALLOY);
        // Without the monocle the tooltip shows no contract value.
        assertFalse(tooltip(player, alloy).contains("Contract value"));

        ItemStack monocle = new ItemStack(ModItems.NUMISMATICS_MONOCLE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, monocle);
        // Using the monocle from the hand moves it into the head slot.
        monocle.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.NUMISMATICS_MONOCLE.get()));
        assertTrue(tooltip(player, alloy).contains("Contract value"));
        assertTrue(tooltip(player, monocle).contains("Worn as a helmet"));
        assertTrue(tooltip(player, new ItemStack(ModItems.DELIVERY_MARKER.get())).contains("Marks a Sable sub-level"));

        // The renderer's layer list is private, so it is read by reflection.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        // Both player renderers must carry the monocle layer and render the player with an empty
        // buffer source without throwing.
        assertEquals(2, host.playerRenderers.size());
        for (var renderer : host.playerRenderers.values()) {
            assertTrue(((List<?>) layers.get(renderer)).stream().anyMatch(MonocleWearableLayer.class::isInstance));
            ((PlayerRenderer) renderer).render(player, 0, 0, new PoseStack(), new MultiBufferSource() { }, 0);
        }
    }

    @Test
    void ponderExportWarnsOncePerMissingScriptOutsideTheRepo() throws Exception {
        // The game directory is the temp folder set by TestConfigs; the check that it differs from
        // the working directory keeps the export from writing into the project tree.
        Path scripts = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("client_scripts");
        assertTrue(Files.isDirectory(scripts));
        assertNotEquals(Path.of("").toAbsolutePath().normalize(), FMLPaths.GAMEDIR.get());

        // exportPonderScripts is private and static, so it is called by reflection with a null
        // receiver.
        Method export = CreateDeliveryRequiredClient.class.getDeclaredMethod("exportPonderScripts");
        export.setAccessible(true);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured to read the warnings and always restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            export.invoke(null);
        } finally {
            System.setErr(err);
        }
        for (String script : List.of("contractor_ponder.js", "market_ponder.js", "p2p_ponder.js")) {
            String warning = "Ponder script not found in JAR: /assets/" + CreateDeliveryRequired.MODID + "/kubejs/client_scripts/" + script;
            // Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus
            // one even when the warning ends the log; "a W b" splits into 2 pieces, giving 1
            // match.
            assertEquals(1, log.toString().split(warning, -1).length - 1, warning);
        }
        try (var files = Files.list(scripts)) {
            // No script was found, so the kubejs folder must stay empty.
            assertEquals(0, files.count());
        }
    }

    /**
     * Joins all tooltip lines with newlines so a single contains call searches every line.
     */
    private static String tooltip(LocalPlayer player, ItemStack stack) {
        return String.join("\n", stack.getTooltipLines(Item.TooltipContext.of(player.level()), player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList());
    }

    private static List<Waypoint> waypoints() {
        // The live waypoint list of the current minimap world's current set; the waypoint test
        // clears it in place.
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList();
    }

    private static List<String> waypointNames() {
        return waypoints().stream().map(Waypoint::getName).toList();
    }
}
