// Stand-in for Minecraft (server: levels, players, permissions, ticks): only what this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private int tickCount;

    public MinecraftServer() {
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public final ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Fixed at 4; a real dedicated server takes this from its op-permission-level setting, which
     * defaults to 4.
     */
    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets that one level here; Minecraft uses the level stored in the player's
        // own operator entry.
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
    }

    public void saveEverything() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
    }
}
