/*
 * Mod entry point that wires every registry, network, capability and game-event hook onto the two
 * NeoForge buses when the mod is constructed. Registry and setup listeners go on the mod bus,
 * which fires during loading, while commands, per-level ticks and waypoint syncing go on the
 * global game bus, which fires during play. The P2P link block entity is exposed to other blocks
 * as an item and fluid source through capabilities. The server config is registered last, after a
 * legacy migration step.
 */
package io.github.ixtavo.createdelivery;

import com.mojang.logging.LogUtils;

import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.delivery.DeliveryZoneCommands;
import io.github.ixtavo.createdelivery.delivery.DeliveryZoneScanner;
import io.github.ixtavo.createdelivery.delivery.DeliveryZoneVisualizer;
import io.github.ixtavo.createdelivery.network.ModNetworking;
import io.github.ixtavo.createdelivery.registry.ModArmorMaterials;
import io.github.ixtavo.createdelivery.registry.ModBlockEntities;
import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModCreativeTabs;
import io.github.ixtavo.createdelivery.registry.ModItems;
import io.github.ixtavo.createdelivery.registry.ModMenus;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(CreateDeliveryRequired.MODID)
public class CreateDeliveryRequired {
    public static final String MODID = "createdeliveryrequired";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The mod loader supplies this mod's own event bus and container; nothing here touches world
     * state, only registration.
     */
    public CreateDeliveryRequired(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(this::registerCapabilities);

        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModArmorMaterials.register(modEventBus);
        ModItems.register(modEventBus);
        ModMenus.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModParticles.register(modEventBus);

        // These listeners run during play rather than loading: command registration, the scanner
        // and visualizer on each level tick, and contract waypoint syncing.
        NeoForge.EVENT_BUS.addListener(DeliveryZoneCommands::register);
        NeoForge.EVENT_BUS.addListener(DeliveryZoneScanner::onLevelTick);
        NeoForge.EVENT_BUS.addListener(DeliveryZoneVisualizer::onLevelTick);
        NeoForge.EVENT_BUS.addListener(ContractBoard::syncDeliveryWaypoints);

        // The legacy migration call runs before the server config is registered.
        Config.migrateLegacyCommonConfig();
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Create Aeronautics: Delivery Required initialized");
    }

    /**
     * Both handlers ignore the queried side, so every face of a P2P link block exposes the same
     * extraction item handler and the same extraction fluid handler.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.P2P_LINK.get(),
            (blockEntity, side) -> blockEntity.extractionItemHandler()
        );
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            ModBlockEntities.P2P_LINK.get(),
            (blockEntity, side) -> blockEntity.extractionFluidHandler()
        );
    }
}
