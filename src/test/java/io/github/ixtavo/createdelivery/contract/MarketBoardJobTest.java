/*
 * Drives a market board with Numismatics bank accounts. The helpers set up a funded player account
 * and a market whose menu holds a card bound to that player, a blank clipboard and an amount of
 * 10. A purchase must charge the account exactly the order price and save a market order with a
 * pickup zone and a pickup-marked sub-level. It must also add one waypoint and one active
 * contract. Too small a balance is refused with no charge, and a card bound to another player
 * never enters the board's card slot.
 */
package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.bank.CardItem;
import dev.ithundxr.createnumismatics.registry.NumismaticsItems;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.delivery.SableSubLevelAccess;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MarketBoardJobTest {
    private final HostExample host = TestConfigs.load();

    @Test
    void buyWithBankCardChargesAccountAndSpawnsMarkedPickup() throws ReflectiveOperationException {
        ServerPlayer player = host.join("JbBuyer", false, true);
        // One million spurs is far above any price here, so the purchase cannot fail for lack of
        // funds.
        BankAccount account = account(player, 1_000_000);
        ContractorScreen screen = openWithCardAndClipboard(player, new BlockPos(-740, 63, -700));
        assertEquals(ContractorMenu.BoardMode.MARKET, screen.getMenu().mode());
        // The loaded config gives six market offers.
        assertEquals(6, screen.getMenu().syncedOffers().size());
        // The menu shows the balance of the account behind the inserted card.
        assertEquals(1_000_000, screen.getMenu().bankCardBalance());
        int waypoints = ContractorBoardJobTest.waypointCount();

        BoardDriver.click(host, screen, "Buy market order");

        // getFirst throws on an empty list, so the case fails here if no order was created.
        DeliveryZonesSavedData.MarketOrder order = ordersOf(player).getFirst();
        // 10 is the amount typed into the first field by openWithCardAndClipboard.
        assertEquals(10, order.itemCount());
        assertTrue(order.priceSpurs() > 0);
        // The charge is exact: the balance drops by the order's price and nothing more.
        assertEquals(1_000_000 - order.priceSpurs(), account.getBalance());
        assertTrue(DeliveryZonesSavedData.get(host.level).zones().stream().anyMatch(zone -> zone.id() == order.pickupZoneId()));
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        boolean marked = false;
        // Every sub-level is checked and |= keeps any match, so the order's sub-level must be both
        // the one matched and pickup-marked.
        for (Object subLevel : sable.subLevels(host.level)) {
            marked |= sable.uniqueId(subLevel).equals(order.subLevelId()) && sable.isPickupMarked(subLevel);
        }
        assertTrue(marked);
        // Reuses the waypoint counter from ContractorBoardJobTest.
        assertEquals(waypoints + 1, ContractorBoardJobTest.waypointCount());
        assertEquals(1, screen.getMenu().activeContracts().size());
    }

    @Test
    void tooSmallBalanceIsRefused() {
        ServerPlayer player = host.join("JbPoorBuyer", false, true);
        // A balance of one spur is expected to be refused when buying.
        BankAccount account = account(player, 1);
        ContractorScreen screen = openWithCardAndClipboard(player, new BlockPos(-760, 63, -700));
        BoardDriver.click(host, screen, "Buy market order");
        assertEquals(0, ordersOf(player).size());
        // A refused purchase leaves the balance unchanged.
        assertEquals(1, account.getBalance());
        // The player's last chat message carries the reason.
        assertTrue(player.receivedMessages.getLast().getString().startsWith("Insufficient funds"));
    }

    @Test
    void cardBoundToAnotherPlayerIsRefusedByTheSlot() {
        ServerPlayer player = host.join("JbCardThief", false, true);
        BlockPos pos = BoardDriver.place(host, player, ModItems.MARKET.get(), new BlockPos(-820, 63, -700));
        BoardDriver.open(host, player, pos, ContractorScreen.class);
        // The card is bound to a random UUID, not to the player inserting it.
        BoardDriver.shiftClickIn(host, player, CardItem.set(new ItemStack(NumismaticsItems.CARDS.get(DyeColor.RED)), UUID.randomUUID()));
        // The board's card container stays empty, so the slot rejected the card.
        assertTrue(((ContractorBlockEntity) host.level.getBlockEntity(pos)).bankCardContainer().isEmpty());
    }

    private static BankAccount account(ServerPlayer player, int balance) {
        // The returned account is the same object that the purchase charges, so its balance shows
        // the charge.
        BankAccount account = Numismatics.BANK.getOrCreateAccount(player.getUUID(), BankAccount.Type.PLAYER);
        account.deposit(balance);
        return account;
    }

    /** Opens a new market, shift-clicks in the player's bank card and a blank clipboard and types amount 10. */
    private ContractorScreen openWithCardAndClipboard(ServerPlayer player, BlockPos floor) {
        BlockPos pos = BoardDriver.place(host, player, ModItems.MARKET.get(), floor);
        ContractorScreen screen = BoardDriver.open(host, player, pos, ContractorScreen.class);
        ItemStack card = CardItem.set(new ItemStack(NumismaticsItems.CARDS.get(DyeColor.BLUE)), player.getUUID());
        BoardDriver.shiftClickIn(host, player, card);
        BoardDriver.shiftClickIn(host, player, BoardDriver.item("create:clipboard"));
        // Field 0 is the amount field; typing 10 sets the number of items ordered.
        BoardDriver.type(host, screen, 0, "10");
        return screen;
    }

    private List<DeliveryZonesSavedData.MarketOrder> ordersOf(ServerPlayer player) {
        return DeliveryZonesSavedData.get(host.level).marketOrders().stream()
                .filter(order -> order.owner().equals(player.getUUID())).toList();
    }
}
