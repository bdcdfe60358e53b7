/*
 * Runs a two-player trade through P2P terminals, with the trader on the real screen and the
 * partner through raw action payloads. Each account starts with 100, so the trace is: buy 5 at 3
 * (trader 115, partner 85); cancel the listing; request 10 copper at 2 (trader 95); the partner
 * fulfils it (partner 105); then a 4-item request at 2 (trader 87) is cancelled (back to 95).
 * Deliveries arrive as marked vaults assembled beside the trader's link. The host field is set in
 * the test and shared by the helpers.
 */
package io.github.ixtavo.createdelivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.bank.CardItem;
import dev.ithundxr.createnumismatics.registry.NumismaticsItems;

import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.delivery.SableSubLevelAccess;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload.Action;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** J6: sell, buy and cancel a listing; create, fulfil and cancel a request, all from P2P terminals. */
class P2PTerminalJourneyTest {
    /**
     * Set at the start of the test; the instance helpers below read it.
     */
    private HostExample host;

    /**
     * Places a terminal and puts a white bank card bound to the account in its card slot. Only
     * then does the player use it, which for the trader opens the screen.
     */
    private ContractorBlockEntity terminal(ServerPlayer player, BlockPos floor, UUID account) {
        ContractorBlockEntity terminal = (ContractorBlockEntity) P2PLinkJourneyTest.place(host, player, floor, ModItems.P2P_TERMINAL.get());
        terminal.bankCardContainer().setItem(0, CardItem.set(new ItemStack(NumismaticsItems.CARDS.get(DyeColor.WHITE)), account));
        P2PLinkJourneyTest.use(player, floor.above());
        return terminal;
    }

    /**
     * A fresh random account funded with 100, so each balance assert starts from a known amount.
     */
    private static UUID account() {
        UUID id = UUID.randomUUID();
        Numismatics.BANK.getOrCreateAccount(id, BankAccount.Type.PLAYER).deposit(100);
        return id;
    }

    private static int balance(UUID account) {
        return Numismatics.BANK.getAccount(account).getBalance();
    }

    /** What the partner's terminal screen sends from its Browse tab. */
    private static void act(ServerPlayer player, ContractorBlockEntity terminal, Action action, int id, int amount) {
        // A clipboard is placed in the terminal before the action is sent.
        terminal.clipboardContainer().setItem(0, new ItemStack(AllItems.CLIPBOARD));
        // Makes the payload below arrive as if sent by this player.
        PacketDistributor.setClientConnection(player);
        // Only the action, id and amount vary; the text, number and position fields get empty
        // text, 0 and BlockPos.ZERO.
        PacketDistributor.sendToServer(new ServerboundContractorActionPayload(terminal.getBlockPos(),
                ContractorMenu.BoardMode.P2P_TERMINAL, action, id, amount, "", 0, BlockPos.ZERO));
    }

    private static Object field(ContractorScreen screen, String name) throws ReflectiveOperationException {
        Field field = ContractorScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static void click(ContractorScreen screen, Object element) throws ReflectiveOperationException {
        ModularUI ui = (ModularUI) field(screen, "modularUI");
        // Arranges the tree first so the target's cached position is current.
        ui.ui.rootElement.arrange(ui.getLeftPos(), ui.getTopPos());
        // Accepts either a screen field name or an element already found.
        UIElement target = element instanceof String name ? (UIElement) field(screen, name) : (UIElement) element;
        // Offsets by 2 to land inside the element's edge.
        screen.mouseClicked(target.getPositionX() + 2, target.getPositionY() + 2, 0);
    }

    private static void type(ContractorScreen screen, String name, String text) throws ReflectiveOperationException {
        click(screen, name);
        // Clears at most eight existing characters before typing.
        for (int i = 0; i < 8; i++) screen.keyPressed(259, 0, 0);
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    /** Picks the goods up from the hotbar onto the cursor and drops a copy into the listing item box. */
    private void chooseItem(ContractorScreen screen, ServerPlayer player, int hotbarSlot, Item item) {
        // The tick syncs the new stack to the client screen before it is clicked.
        player.getInventory().setItem(hotbarSlot, new ItemStack(item, 8));
        host.tick();
        // The last nine menu slots are the hotbar, so hotbar slot n is at size − 9 + n.
        Slot hotbar = screen.getMenu().slots.get(screen.getMenu().slots.size() - 9 + hotbarSlot);
        screen.mouseClicked(screen.getGuiLeft() + hotbar.x + 8, screen.getGuiTop() + hotbar.y + 8, 0);
        screen.mouseClicked(screen.getGuiLeft() + 27, screen.getGuiTop() + 166, 0);
    }

    /** Browse, personal view, then the row titled so and the action button (cancel for one's own). */
    private void cancelOwn(ContractorScreen screen, String title) throws ReflectiveOperationException {
        // Ten ticks let the server's list updates reach the screen before rows are searched.
        for (int tick = 0; tick < 10; tick++) host.tick();
        click(screen, "availableTabButton");
        click(screen, "p2pPersonalButton");
        click(screen, find(((ModularUI) field(screen, "modularUI")).ui.rootElement, title));
        click(screen, "acceptButton");
    }

    private static UIElement find(UIElement element, String title) {
        // Depth-first search for a Button whose first tooltip equals the title; it returns null if
        // none matches.
        if (element instanceof Button && !element.getStyle().tooltips().isEmpty()
                && element.getStyle().tooltips().getFirst().getString().equals(title)) {
            return element;
        }
        return element.getChildren().stream().map(child -> find(child, title)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** A marked vault holding the goods, assembled inside the zone in front of a link. */
    private void deliver(P2PLinkBlockEntity link, Item item, int count) throws ReflectiveOperationException {
        // Five blocks south of the link and one up places the vault inside the link's zone.
        BlockPos at = link.getBlockPos().relative(Direction.SOUTH, 5).above();
        host.level.setBlock(at, AllBlocks.ITEM_VAULT.defaultBlockState(), 3);
        host.level.getCapability(Capabilities.ItemHandler.BLOCK, at, null).insertItem(0, new ItemStack(item, count), false);
        // The final false is passed to the assembly call unchanged.
        SableSubLevelAccess.get().assembleMarkedSubLevel(host.level, at, List.of(at), "Barge", false);
        // Twenty ticks let the delivery be detected and settled before asserts.
        for (int tick = 0; tick < 20; tick++) host.tick();
    }

    @Test
    void listingsAndRequestsTradeBetweenTwoPlayers() throws ReflectiveOperationException {
        host = TestConfigs.load();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(host.level);
        ServerPlayer partner = host.join("TermPartner", false, false);
        ServerPlayer trader = host.join("TermTrader", false, true);
        P2PLinkBlockEntity link = (P2PLinkBlockEntity) P2PLinkJourneyTest.place(host, trader, new BlockPos(400, 63, 400), ModItems.P2P_LINK.get());
        P2PLinkJourneyTest.place(host, partner, new BlockPos(440, 63, 400), ModItems.P2P_LINK.get());
        UUID traderAccount = account();
        UUID partnerAccount = account();
        ContractorBlockEntity terminal = terminal(trader, new BlockPos(400, 63, 420), traderAccount);
        host.tick();
        ContractorScreen screen = assertInstanceOf(ContractorScreen.class, host.minecraft.screen);
        // Using the trader's terminal must open nothing for the partner.
        P2PLinkJourneyTest.use(partner, terminal.getBlockPos());
        assertNull(partner.containerMenu);
        ContractorBlockEntity partnerTerminal = terminal(partner, new BlockPos(440, 63, 420), partnerAccount);

        // Sell tab: a supply contract whose delivery at the link becomes a listing.
        click(screen, "takenTabButton");
        chooseItem(screen, trader, 0, Items.IRON_INGOT);
        type(screen, "amountField", "20");
        type(screen, "listingPriceField", "3");
        // The clipboard goes in before accept, as act does for payloads.
        terminal.clipboardContainer().setItem(0, new ItemStack(AllItems.CLIPBOARD));
        click(screen, "acceptButton");
        deliver(link, Items.IRON_INGOT, 20);
        DeliveryZonesSavedData.PlayerMarketListing listing = data.playerMarketListings().stream()
                .filter(candidate -> candidate.seller().equals(trader.getUUID())).findFirst().orElseThrow();
        assertEquals(20, listing.remainingCount());

        act(partner, partnerTerminal, Action.BUY_PLAYER_LISTING, listing.id(), 5);
        // Five ingots at 3 each move 15: partner 100 − 15 = 85, trader 100 + 15 = 115.
        assertEquals(85, balance(partnerAccount));
        assertEquals(115, balance(traderAccount));
        assertTrue(data.marketOrders().stream().anyMatch(order -> order.owner().equals(partner.getUUID())));

        // Back to the trader as sender before using the screen again.
        PacketDistributor.setClientConnection(trader);
        cancelOwn(screen, listing.title());
        assertNull(data.playerMarketListingById(listing.id()));
        // Cancelling returns the unsold 20 − 5 = 15 ingots to the link's first slot.
        assertEquals(15, link.getItem(0).getCount());

        // Request tab: escrow taken; the partner fulfils it into the trader's link and is paid from escrow.
        click(screen, "playerMarketTabButton");
        chooseItem(screen, trader, 1, Items.COPPER_INGOT);
        type(screen, "amountField", "10");
        type(screen, "listingPriceField", "2");
        click(screen, "acceptButton");
        // Escrow of 10 × 2 = 20 leaves the trader 115 − 20 = 95.
        assertEquals(95, balance(traderAccount));
        DeliveryZonesSavedData.P2PRequest request = data.p2pRequests().stream()
                .filter(candidate -> candidate.requester().equals(trader.getUUID())).findFirst().orElseThrow();
        act(partner, partnerTerminal, Action.ACCEPT_P2P_REQUEST, request.id(), 10);
        deliver(link, Items.COPPER_INGOT, 10);
        // Copper lands in the link's second slot, because iron still fills slot 0.
        assertEquals(10, link.getItem(1).getCount());
        // Paid the 20 escrow: 85 + 20 = 105.
        assertEquals(105, balance(partnerAccount));

        PacketDistributor.setClientConnection(trader);
        click(screen, "playerMarketTabButton");
        // The copper choice and the price of 2 stay in the form, so only the amount changes.
        type(screen, "amountField", "4");
        click(screen, "acceptButton");
        // A new request of 4 at 2 holds 8: 95 − 8 = 87.
        assertEquals(87, balance(traderAccount));
        // The row is found by the title of the first copper request.
        cancelOwn(screen, request.title());
        assertTrue(data.p2pRequests().stream().noneMatch(candidate -> candidate.requester().equals(trader.getUUID())));
        // The 8 escrow is refunded, restoring 95.
        assertEquals(95, balance(traderAccount));
    }
}
