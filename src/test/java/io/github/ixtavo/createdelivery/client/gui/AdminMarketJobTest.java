/*
 * Drives the admin market screen end to end as an operator: places the block with BoardDriver,
 * opens AdminScreen, then adds, edits and deletes a gold-nugget price by clicking buttons and
 * typing into fields. After each step it checks the raw contract and market prices in
 * ContractPricing, and once the prices file in the config folder. The screen field is set by the
 * test before the click and type helpers use it.
 */
package io.github.ixtavo.createdelivery.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtavo.createdelivery.BoardDriver;
import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.network.ClientboundAdminPriceListPayload;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class AdminMarketJobTest {
    /**
     * The item id typed into the add form and used as the key of both raw price maps.
     */
    private static final String ID = "minecraft:gold_nugget";
    private final HostExample host = TestConfigs.load();
    private AdminScreen screen;

    @Test
    void opAddsEditsAndDeletesPricesThroughTheScreen() throws Exception {
        ServerPlayer admin = host.join("JbAdmin", true, true);
        BlockPos pos = BoardDriver.place(host, admin, ModItems.ADMIN_MARKET.get(), new BlockPos(-780, 63, -700));
        screen = BoardDriver.open(host, admin, pos, AdminScreen.class);
        // The menu's price list starts out equal to the entries the server builds for this
        // position.
        assertEquals(ClientboundAdminPriceListPayload.build(pos).entries(), screen.getMenu().prices());
        String name = new ItemStack(Items.GOLD_NUGGET).getHoverName().getString();
        assertFalse(BoardDriver.shownTexts(screen).contains(name));

        click("+ Add");
        // In the add row field 0 is the id, field 1 the contract price and field 2 the market
        // price, giving contract 12 and market 34.
        type(0, ID);
        type(1, "12");
        type(2, "34");
        click("OK");
        assertPrices(12, 34);
        // The new price is written to the prices JSON in the config folder.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-prices.json")).contains(ID));

        clickInRow(name, "Edit");
        // In the edit row the fields are contract then market; a market of 0 removes that price,
        // leaving contract 15 and no market entry.
        type(0, "15");
        type(1, "0");
        click("\u2713");
        assertPrices(15, null);
        assertTrue(BoardDriver.shownTexts(screen).contains("15 sp"));

        clickInRow(name, "Edit");
        // Setting the contract price to 0 as well removes both, and the row disappears from the
        // screen.
        type(0, "0");
        click("\u2713");
        assertPrices(null, null);
        assertFalse(BoardDriver.shownTexts(screen).contains(name));

        click("+ Add");
        type(0, ID);
        // Only the market field is filled, so the item gets a market price of 7 and no contract
        // price.
        type(2, "7");
        click("OK");
        assertPrices(null, 7);
        clickInRow(name, "Del");
        assertPrices(null, null);
        // After the delete the menu again matches what the server would send.
        assertEquals(ClientboundAdminPriceListPayload.build(pos).entries(), screen.getMenu().prices());
        admin.closeContainer();
    }

    private void click(String text) {
        BoardDriver.click(host, screen, text);
    }

    private void clickInRow(String row, String text) {
        BoardDriver.clickInRow(host, screen, row, text);
    }

    private void type(int field, String text) {
        BoardDriver.type(host, screen, field, text);
    }

    /**
     * Null means no entry in the raw map; rawPrices(false) holds contract prices and
     * rawPrices(true) market prices.
     */
    private static void assertPrices(Integer contract, Integer market) {
        assertEquals(contract, ContractPricing.rawPrices(false).get(ID));
        assertEquals(market, ContractPricing.rawPrices(true).get(ID));
    }
}
