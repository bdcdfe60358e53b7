// Stand-in for Minecraft (client game mode): only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** Runs the click on the server's copy of the menu; its broadcast syncs slots and the carried stack back here. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        // Minecraft first applies the click to the client's own menu and sends a click packet; in
        // this stub the client menu changes only through the server's broadcast.
        AbstractContainerMenu menu = serverMenu(containerId, player);
        if (menu != null) {
            menu.clicked(slotId, mouseButton, clickType, serverPlayer(player));
            menu.broadcastChanges();
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = Minecraft.getInstance().player;
        AbstractContainerMenu menu = serverMenu(containerId, player);
        if (menu != null && menu.clickMenuButton(serverPlayer(player), buttonId)) {
            menu.broadcastChanges();
        }
    }

    private static ServerPlayer serverPlayer(Player player) {
        return player == null ? null : PacketDistributor.getClientConnection();
    }

    private static AbstractContainerMenu serverMenu(int containerId, Player player) {
        ServerPlayer serverPlayer = serverPlayer(player);
        AbstractContainerMenu menu = serverPlayer == null ? null : serverPlayer.containerMenu;
        return menu != null && menu.containerId == containerId ? menu : null;
    }
}
