// Stand-in for Minecraft (client connection): only what this mod calls; the online player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
        addPlayer(new PlayerInfo(localGameProfile, false));
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /** The host's stand-in for the player-info packet. */
    public void addPlayer(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().getId(), info);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }
}
