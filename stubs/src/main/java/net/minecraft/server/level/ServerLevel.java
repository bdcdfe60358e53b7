// Stand-in for Minecraft (server level: players, saved data, particles sent, ticks posting LevelTickEvent): only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final List<SentParticles> sentParticles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new HashMap<>());
    }

    /** savedData holds the saved-data files of an earlier run (see DimensionDataStorage). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Map<String, CompoundTag> savedData) {
        super(dimension, false, null);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(savedData, server.registryAccess());
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players) {
            if (sendParticles(player, type, false, x, y, z, count, xDist, yDist, zDist, speed)) {
                sent++;
            }
        }
        return sent;
    }

    /** Records what would go to the player's client, within 32 blocks (512 with longDistance), as vanilla limits it. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                             int count, double xDist, double yDist, double zDist, double speed) {
        double range = longDistance ? 512.0D : 32.0D;
        // Distance is measured from the player's exact position here; vanilla measures from the
        // centre of the player's block position, so results can differ near the limit.
        if (player.level() != this || player.distanceToSqr(x, y, z) >= range * range) {
            return false;
        }
        sentParticles.add(new SentParticles(player, type, x, y, z, count, xDist, yDist, zDist, speed));
        return true;
    }

    /** Particles sent during the current tick. */
    public List<SentParticles> sentParticles() {
        return sentParticles;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        sentParticles.clear();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        gameTime++;
        // Day time advances every tick here; vanilla advances it only while the daylight-cycle
        // game rule is on.
        dayTime++;
        for (ServerPlayer player : List.copyOf(players)) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    public record SentParticles(ServerPlayer player, ParticleOptions particle, double x, double y, double z, int count,
                                double xDist, double yDist, double zDist, double speed) {
    }
}
