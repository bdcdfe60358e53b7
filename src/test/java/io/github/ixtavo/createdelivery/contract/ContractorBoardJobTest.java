/*
 * Drives a contractor board on a running host as a player would, using BoardDriver to place it,
 * open its screen, shift-click a blank clipboard in and press buttons by their labels. Accepting a
 * contract must create one delivery zone tied to the board, write the clipboard in the player's
 * inventory, add one minimap waypoint and list one active contract. Cancelling removes the zone
 * and the waypoint again. Pressing the clipboard button with no clipboard must create no zone.
 * Zones are found by the contract owner in the level's saved data, and waypoints by counting the
 * current minimap set.
 */
package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData.DeliveryZone;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;

class ContractorBoardJobTest {
    /**
     * JUnit makes a new instance for each case by default, so each case gets its own host from the
     * loaded config.
     */
    private final HostExample host = TestConfigs.load();

    @Test
    void placeOpenAcceptWithClipboardThenCancel() {
        ServerPlayer player = host.join("JbContractor", false, true);
        BlockPos pos = BoardDriver.place(host, player, ModItems.CONTRACTOR.get(), new BlockPos(-700, 63, -700));
        ContractorScreen screen = BoardDriver.open(host, player, pos, ContractorScreen.class);
        ContractorMenu menu = screen.getMenu();
        assertEquals(ContractorMenu.BoardMode.CONTRACTOR, menu.mode());
        assertFalse(menu.syncedOffers().isEmpty());

        BoardDriver.shiftClickIn(host, player, BoardDriver.item("create:clipboard"));
        // The count is taken before accepting, because only the change of one is checked, not an
        // absolute number.
        int waypoints = waypointCount();
        BoardDriver.click(host, screen, "Accept contract");

        List<DeliveryZone> zones = zonesOf(player);
        assertEquals(1, zones.size());
        assertEquals(pos, zones.getFirst().contract().contractorPos());
        // Slots 0 to 35 are the player's main inventory and hotbar; the clipboard found there must
        // no longer be blank.
        assertTrue(IntStream.range(0, 36).mapToObj(player.getInventory()::getItem)
                .anyMatch(stack -> ContractorMenu.isClipboard(stack) && !ContractorMenu.isBlankClipboard(stack)));
        assertEquals(waypoints + 1, waypointCount());
        assertEquals(1, menu.activeContracts().size());

        // The "Cancel contract" button is reached through the "Taken" control.
        BoardDriver.click(host, screen, "Taken");
        BoardDriver.click(host, screen, "Cancel contract");
        assertEquals(0, zonesOf(player).size());
        assertEquals(waypoints, waypointCount());
    }

    @Test
    void acceptWithoutClipboardTakesNothing() {
        ServerPlayer player = host.join("JbNoClipboard", false, true);
        BlockPos pos = BoardDriver.place(host, player, ModItems.CONTRACTOR.get(), new BlockPos(-720, 63, -700));
        // With no clipboard supplied, clicking "Insert clipboard" must leave the player owning no
        // zones.
        BoardDriver.click(host, BoardDriver.open(host, player, pos, ContractorScreen.class), "Insert clipboard");
        assertEquals(0, zonesOf(player).size());
    }

    private List<DeliveryZone> zonesOf(ServerPlayer player) {
        return DeliveryZonesSavedData.get(host.level).zones().stream()
                .filter(zone -> zone.contract() != null && zone.contract().owner().equals(player.getUUID())).toList();
    }

    /**
     * Static so that MarketBoardJobTest can reuse the same count of the current minimap waypoint
     * set.
     */
    static int waypointCount() {
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList().size();
    }
}
