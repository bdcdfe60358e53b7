/*
 * Client-only companion entry point, loaded only on the physical client, that sets up screens,
 * particles, render layers, tooltips and the client config. During construction it first copies
 * bundled Ponder scripts out of the mod JAR into the game's KubeJS client script folder, then adds
 * listeners for the client setup events. The Xaero waypoint tick listener is added only when that
 * minimap mod is present, so its code never runs without it. Tooltip modifiers are registered
 * during client setup, which fires after the item registries have filled, so the deferred item
 * holders can be resolved there.
 */
package io.github.ixtavo.createdelivery;

import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.TooltipModifier;

import io.github.ixtavo.createdelivery.client.DeliveryGogglesTooltip;
import io.github.ixtavo.createdelivery.client.MonocleWearableLayer;
import io.github.ixtavo.createdelivery.client.XaeroContractWaypoints;
import io.github.ixtavo.createdelivery.client.gui.AdminScreen;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.client.gui.P2PLinkScreen;
import io.github.ixtavo.createdelivery.client.particle.FlareSmokeParticle;
import io.github.ixtavo.createdelivery.registry.ModItems;
import io.github.ixtavo.createdelivery.registry.ModMenus;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = CreateDeliveryRequired.MODID, dist = Dist.CLIENT)
public class CreateDeliveryRequiredClient {

    /**
     * Each pair is the resource file name inside the JAR's assets folder, then the file name
     * written to disk; the output copies carry a cdr_ prefix.
     */
    private static final String[][] PONDER_SCRIPTS = {
            {"contractor_ponder.js", "cdr_contractor_ponder.js"},
            {"market_ponder.js", "cdr_market_ponder.js"},
            {"p2p_ponder.js", "cdr_p2p_ponder.js"},
    };

    public CreateDeliveryRequiredClient(IEventBus modEventBus, ModContainer container) {
        // The export runs first in the constructor, before any listener or config is registered.
        exportPonderScripts();
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(this::registerMenuScreens);
        modEventBus.addListener(this::registerParticles);
        modEventBus.addListener(this::addRenderLayers);
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        Config.migrateLegacyClientConfig();
        // The client config is registered after the legacy client migration step, and the
        // configuration screen factory above gives the mod a config button in the mod list.
        container.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
        NeoForge.EVENT_BUS.addListener(DeliveryGogglesTooltip::onItemTooltip);
        // The check uses the mod id, so the listener is only attached when Xaero's Minimap is
        // loaded.
        if (ModList.get().isLoaded("xaerominimap")) {
            NeoForge.EVENT_BUS.addListener(XaeroContractWaypoints::onClientTick);
        }
    }

    /**
     * Copies each listed script into <game dir>/kubejs/client_scripts, creating the folders if
     * needed and overwriting any file already there, so every launch restores the bundled version.
     * A script missing from the JAR is logged and skipped, and the loop carries on. Any
     * IOException, whether from creating the folders or from a copy, leaves the outer try, stops
     * the rest of the copies and is logged as a warning. It never fails mod construction.
     */
    private static void exportPonderScripts() {
        Path targetDir = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("client_scripts");
        try {
            Files.createDirectories(targetDir);
            for (String[] script : PONDER_SCRIPTS) {
                String resourceName = script[0];
                String outputName = script[1];
                // For example, market_ponder.js is read from
                // /assets/createdeliveryrequired/kubejs/client_scripts/market_ponder.js and
                // written as cdr_market_ponder.js.
                String resource = "/assets/" + CreateDeliveryRequired.MODID + "/kubejs/client_scripts/" + resourceName;
                Path target = targetDir.resolve(outputName);
                // Try-with-resources closes the JAR stream after each copy, including when the
                // copy throws.
                try (var in = CreateDeliveryRequiredClient.class.getResourceAsStream(resource)) {
                    if (in == null) {
                        CreateDeliveryRequired.LOGGER.warn("Ponder script not found in JAR: {}", resource);
                        continue;
                    }
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            CreateDeliveryRequired.LOGGER.info("Ponder scripts exported to kubejs/client_scripts/");
        } catch (IOException e) {
            CreateDeliveryRequired.LOGGER.warn("Failed to export ponder scripts to kubejs folder", e);
        }
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        CreateDeliveryRequired.LOGGER.info("Create Aeronautics: Delivery Required client initialized");
        // Registers Create's item-description tooltip modifier, with the standard Create palette,
        // for four items: the delivery marker, the monocle, the P2P link and the admin market.
        TooltipModifier.REGISTRY.register(ModItems.DELIVERY_MARKER.get(), new ItemDescription.Modifier(ModItems.DELIVERY_MARKER.get(), FontHelper.Palette.STANDARD_CREATE));
        TooltipModifier.REGISTRY.register(ModItems.NUMISMATICS_MONOCLE.get(), new ItemDescription.Modifier(ModItems.NUMISMATICS_MONOCLE.get(), FontHelper.Palette.STANDARD_CREATE));
        TooltipModifier.REGISTRY.register(ModItems.P2P_LINK.get(), new ItemDescription.Modifier(ModItems.P2P_LINK.get(), FontHelper.Palette.STANDARD_CREATE));
        TooltipModifier.REGISTRY.register(ModItems.ADMIN_MARKET.get(), new ItemDescription.Modifier(ModItems.ADMIN_MARKET.get(), FontHelper.Palette.STANDARD_CREATE));
    }

    /**
     * Binds each menu type to the client screen built when the server opens that menu.
     */
    private void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.CONTRACTOR.get(), ContractorScreen::new);
        event.register(ModMenus.P2P_LINK.get(), P2PLinkScreen::new);
        event.register(ModMenus.ADMIN.get(), AdminScreen::new);
    }

    private void registerParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.FLARE_SMOKE.get(), FlareSmokeParticle.Provider::new);
    }

    private void addRenderLayers(EntityRenderersEvent.AddLayers event) {
        // Player renderers are kept per skin model, such as wide and slim arms, so the monocle
        // layer is added to each one. Any renderer that is not a PlayerRenderer is skipped.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer playerRenderer) {
                playerRenderer.addLayer(new MonocleWearableLayer(playerRenderer));
            }
        }
    }
}
