package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.client.gui.ContractorScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;

class ContractorBoardJobTest {
    private final HostExample host = TestConfigs.load();

    @Test
    void placeOpenAcceptWithClipboardThenCancel() {
        ServerPlayer player = host.join("JbContractor", false, true);
        BlockPos pos = BoardDriver.place(host, player, ModItems.CONTRACTOR.get(), new BlockPos(300, 63, 300));
        ContractorScreen screen = BoardDriver.open(host, player, pos, ContractorScreen.class);
        ContractorMenu menu = screen.getMenu();
        assertEquals(ContractorMenu.BoardMode.CONTRACTOR, menu.mode());
        assertFalse(menu.syncedOffers().isEmpty());

        BoardDriver.shiftClickIn(host, player, BoardDriver.item("create:clipboard", 1));
        int zonesBefore = zonesOf(player).size();
        int waypointsBefore = waypoints().size();
        BoardDriver.click(host, screen, "Accept contract");

        List<DeliveryZonesSavedData.DeliveryZone> zones = zonesOf(player);
        assertEquals(zonesBefore + 1, zones.size());
        DeliveryZonesSavedData.DeliveryZone zone = zones.getLast();
        assertEquals(pos, zone.contract().contractorPos());
        assertTrue(IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).anyMatch(stack -> ContractorMenu.isClipboard(stack)
                && !ContractorMenu.isBlankClipboard(stack)), "written clipboard");
        assertEquals(waypointsBefore + 1, waypoints().size());
        assertEquals(1, menu.activeContracts().size());

        BoardDriver.click(host, screen, "Taken contracts");
        BoardDriver.click(host, screen, "Cancel contract");
        assertEquals(zonesBefore, zonesOf(player).size());
        assertEquals(waypointsBefore, waypoints().size());
    }

    @Test
    void acceptWithoutClipboardTakesNothing() {
        ServerPlayer player = host.join("JbNoClipboard", false, true);
        BlockPos pos = BoardDriver.place(host, player, ModItems.CONTRACTOR.get(), new BlockPos(320, 63, 300));
        ContractorScreen screen = BoardDriver.open(host, player, pos, ContractorScreen.class);
        BoardDriver.click(host, screen, "Insert clipboard");
        assertEquals(0, zonesOf(player).size());
        assertTrue(Minecraft.getInstance().screen == screen);
    }

    private List<DeliveryZonesSavedData.DeliveryZone> zonesOf(ServerPlayer player) {
        return DeliveryZonesSavedData.get(host.level).zones().stream()
                .filter(zone -> zone.contract() != null && zone.contract().owner().equals(player.getUUID())).toList();
    }

    private static List<Waypoint> waypoints() {
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList();
    }
}
