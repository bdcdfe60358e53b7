package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.bank.CardItem;
import dev.ithundxr.createnumismatics.registry.NumismaticsItems;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.delivery.SableSubLevelAccess;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;

class MarketBoardJobTest {
    private final HostExample host = TestConfigs.load();

    @Test
    void buyPickupWithBankCardChargesAccountAndSpawnsMarkedSubLevel() throws ReflectiveOperationException {
        ServerPlayer player = host.join("JbBuyer", false, true);
        BankAccount account = Numismatics.BANK.getOrCreateAccount(player.getUUID(), BankAccount.Type.PLAYER);
        account.deposit(1_000_000);
        ContractorScreen screen = openWithCardAndClipboard(player, new BlockPos(340, 63, 300));
        ContractorMenu menu = screen.getMenu();
        assertEquals(ContractorMenu.BoardMode.MARKET, menu.mode());
        assertFalse(menu.syncedOffers().isEmpty());
        assertEquals(1_000_000, menu.bankCardBalance());
        int waypointsBefore = waypointCount();

        BoardDriver.click(host, screen, "Buy market order");

        List<DeliveryZonesSavedData.MarketOrder> orders = ordersOf(player);
        assertEquals(1, orders.size());
        DeliveryZonesSavedData.MarketOrder order = orders.getFirst();
        assertEquals(1_000_000 - order.priceSpurs(), account.getBalance());
        assertTrue(order.priceSpurs() > 0);
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(host.level);
        assertTrue(data.zones().stream().anyMatch(zone -> zone.id() == order.pickupZoneId()));
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        Object subLevel = StreamSupport.stream(sable.subLevels(host.level).spliterator(), false)
                .filter(s -> uniqueId(sable, s).equals(order.subLevelId())).findFirst().orElseThrow();
        assertTrue(sable.isPickupMarked(subLevel));
        assertEquals(waypointsBefore + 1, waypointCount());
        assertEquals(1, menu.activeContracts().size());
    }

    @Test
    void tooSmallBalanceIsRefused() {
        ServerPlayer player = host.join("JbPoorBuyer", false, true);
        BankAccount account = Numismatics.BANK.getOrCreateAccount(player.getUUID(), BankAccount.Type.PLAYER);
        account.deposit(1);
        ContractorScreen screen = openWithCardAndClipboard(player, new BlockPos(360, 63, 300));
        int seen = player.receivedMessages.size();

        BoardDriver.click(host, screen, "Buy market order");

        assertEquals(0, ordersOf(player).size());
        assertEquals(1, account.getBalance());
        assertTrue(player.receivedMessages.subList(seen, player.receivedMessages.size()).stream()
                .anyMatch(message -> message.getString().startsWith("Insufficient funds")));
    }

    private ContractorScreen openWithCardAndClipboard(ServerPlayer player, BlockPos floor) {
        BlockPos pos = BoardDriver.place(host, player, ModItems.MARKET.get(), floor);
        ContractorScreen screen = BoardDriver.open(host, player, pos, ContractorScreen.class);
        BoardDriver.shiftClickIn(host, player, CardItem.set(new ItemStack(NumismaticsItems.CARDS.get(DyeColor.BLUE)), player.getUUID()));
        BoardDriver.shiftClickIn(host, player, BoardDriver.item("create:clipboard", 1));
        BoardDriver.type(host, screen, 0, "10");
        return screen;
    }

    private List<DeliveryZonesSavedData.MarketOrder> ordersOf(ServerPlayer player) {
        return DeliveryZonesSavedData.get(host.level).marketOrders().stream()
                .filter(order -> order.owner().equals(player.getUUID())).toList();
    }

    private static UUID uniqueId(SableSubLevelAccess sable, Object subLevel) {
        try {
            return sable.uniqueId(subLevel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int waypointCount() {
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList().size();
    }
}
