// Stand-in for Minecraft/NeoForge (server player: game mode, permissions, messages, menus synced to the client): only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    /** What the player's client would show in chat; the host prints and clears it. */
    public final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, net.minecraft.core.BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), server.getProfilePermissions(getGameProfile()),
                getGameProfile().getName(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // The overlay flag is ignored: vanilla shows an overlay message above the hotbar rather
        // than in chat, but here both kinds land in the same list.
        receivedMessages.add(message);
    }

    public void tick() {
        // Here null means no menu is open; in vanilla containerMenu falls back to the inventory
        // menu and is never null.
        if (containerMenu != null) {
            if (!containerMenu.stillValid(this)) {
                closeContainer();
            } else {
                containerMenu.broadcastChanges();
            }
        }
    }

    @Override
    public OptionalInt openMenu(MenuProvider menuProvider) {
        return openMenu(menuProvider, buffer -> {
        });
    }

    /** Builds the server menu, then the client menu from the extra data through its MenuType, and opens its screen. */
    @Override
    public OptionalInt openMenu(MenuProvider menuProvider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = menuProvider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            // A null menu just gives an empty result here; vanilla also tells a spectator that the
            // container can't be opened.
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(extraData);
        openOnClient(menu.getType(), containerCounter, menuProvider.getDisplayName(), extraData);
        containerMenu = menu;
        menu.setSynchronizer(new ClientSynchronizer());
        // No PlayerContainerEvent.Open is posted here, whereas NeoForge posts one once the new
        // menu is set.
        return OptionalInt.of(containerCounter);
    }

    /** Server side of closing, as when the client reports its screen closed. */
    public void doCloseContainer() {
        super.closeContainer();
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu client = clientMenu(containerMenu);
        doCloseContainer();
        if (client != null) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.player.containerMenu = null;
            minecraft.setScreen(null);
        }
    }

    private <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || PacketDistributor.getClientConnection() != this) {
            return;
        }
        T clientMenu = type.create(containerId, minecraft.player.getInventory(), extraData);
        minecraft.player.containerMenu = clientMenu;
        MenuScreens.getScreenFactory(type, minecraft, containerId, title)
                .ifPresent(factory -> minecraft.setScreen(factory.create(clientMenu, minecraft.player.getInventory(), title)));
    }

    /** The client's copy of this server menu, when this player is the client's player. */
    private AbstractContainerMenu clientMenu(AbstractContainerMenu serverMenu) {
        Minecraft minecraft = Minecraft.getInstance();
        if (serverMenu == null || minecraft == null || minecraft.player == null || PacketDistributor.getClientConnection() != this) {
            return null;
        }
        AbstractContainerMenu client = minecraft.player.containerMenu;
        return client != null && client.containerId == serverMenu.containerId ? client : null;
    }

    /** Delivers slot contents and data slots as the vanilla packets would (data values travel as shorts). */
    private final class ClientSynchronizer implements ContainerSynchronizer {
        @Override
        public void sendInitialData(AbstractContainerMenu container, List<ItemStack> items, ItemStack carried, int[] initialData) {
            AbstractContainerMenu client = clientMenu(container);
            if (client != null) {
                client.initializeContents(container.incrementStateId(), items, carried);
                for (int index = 0; index < initialData.length; index++) {
                    client.setData(index, (short) initialData[index]);
                }
            }
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu container, int slot, ItemStack stack) {
            AbstractContainerMenu client = clientMenu(container);
            if (client != null) {
                client.setItem(slot, container.incrementStateId(), stack);
            }
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu container, ItemStack stack) {
            AbstractContainerMenu client = clientMenu(container);
            if (client != null) {
                // Vanilla bumps the menu's state id for a carried-item change as it does for a
                // slot change; this leaves the state id alone.
                client.setCarried(stack);
            }
        }

        @Override
        public void sendDataChange(AbstractContainerMenu container, int id, int value) {
            AbstractContainerMenu client = clientMenu(container);
            if (client != null) {
                client.setData(id, (short) value);
            }
        }
    }
}
