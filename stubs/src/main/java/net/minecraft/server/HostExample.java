// Stand-in for the game host (NeoForge's loader, a Minecraft server and its one client): not a library API.
// It does the host's part and no more: constructs both @Mod classes, fires the registration, setup and
// client events, creates a level with one operator player and runs each line on standard input as a
// command from that player, ticking the level between lines and printing what the player is told.
package net.minecraft.server;

import com.lowdragmc.lowdraglib2.CommonProxy;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.foundation.events.ClientEvents;
import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.CreateDeliveryRequiredClient;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostExample {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(CreateDeliveryRequired.MODID);
    public final MinecraftServer server;
    public final ServerLevel level;
    public final Commands commands;
    public final Minecraft minecraft = new Minecraft(427, 240);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final List<String> registered = new ArrayList<>();
    public final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);

    private HostExample() {
        BuiltInRegistries.bootStrap();
        new CreateDeliveryRequired(modBus, container);
        new CreateDeliveryRequiredClient(modBus, container);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int before = registry.size();
            modBus.post(new RegisterEvent(registry.key(), registry));
            registry.keySet().stream()
                    .filter(id -> id.getNamespace().equals(CreateDeliveryRequired.MODID))
                    .forEach(id -> registered.add(registry.key().location().getPath() + " " + id));
            if (registry.size() < before) throw new IllegalStateException("registry shrank: " + registry.key());
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            playerRenderers.put(model, new PlayerRenderer(model == PlayerSkin.Model.SLIM));
        }
        modBus.post(new EntityRenderersEvent.AddLayers(playerRenderers));
        NeoForge.EVENT_BUS.addListener(ClientEvents::addToItemTooltip); // Create, loaded beside the mod
        CommonProxy.loadPlugins(List.of("io.github.ixtavo.createdelivery.integration.CreateDeliveryLDLibPlugin"));

        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD);
        commands = new Commands(Commands.CommandSelection.DEDICATED);
    }

    /** Loads the mod into a new server with its level and client. */
    public static HostExample start() {
        return new HostExample();
    }

    /** Joins a player on the server; the first one joined with client=true plays on the local client. */
    public ServerPlayer join(String name, boolean op, boolean client) {
        // The UUID is hashed from the bare name, unlike an offline-mode server, which hashes
        // "OfflinePlayer:" followed by the name, so a player's id here differs from the one the
        // game would give the same name.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (op) {
            server.getPlayerList().op(profile);
        }
        if (client) {
            ClientPacketListener connection = new ClientPacketListener(profile);
            minecraft.level = new ClientLevel(Level.OVERWORLD, level);
            minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection);
            minecraft.gameMode = new MultiPlayerGameMode(minecraft, connection);
            PacketDistributor.setClientConnection(player);
        }
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs one command as the player, ticks the server once and returns what the player was told. */
    public List<String> run(ServerPlayer player, String command) {
        int seen = player.receivedMessages.size();
        commands.performPrefixedCommand(player.createCommandSourceStack(), command);
        // The level advances only here and in direct tick calls, one tick per command, not twenty
        // a second as on a running server; anything that waits N ticks needs N commands or tick
        // calls before its effect shows in the returned messages.
        tick();
        return player.receivedMessages.subList(seen, player.receivedMessages.size()).stream()
                .map(Component::getString).toList();
    }

    public void tick() {
        server.tickServer(() -> false);
        minecraft.tick();
    }

    public static void main(String[] args) throws Exception {
        HostExample host = start();
        System.out.println("Loaded " + CreateDeliveryRequired.MODID + ", registered:");
        host.registered.forEach(entry -> System.out.println("  " + entry));
        ServerPlayer player = host.join("Dev", true, true);
        System.out.println("Dev joined " + host.level.dimension().location()
                + " as an operator. Type commands without '/', e.g. cadr zones list; end with Ctrl-D.");
        player.receivedMessages.forEach(message -> System.out.println("> " + message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                host.run(player, line.strip()).forEach(message -> System.out.println("> " + message));
            }
        }
    }
}
