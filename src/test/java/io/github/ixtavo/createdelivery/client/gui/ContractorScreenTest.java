/*
 * Builds a bare client (level, local player, game mode) on the loaded Minecraft instance, fills a
 * contractor menu with two synced offers and opens a ContractorScreen subclass that counts
 * background draws. It reads the screen's private modularUI field by reflection and searches the
 * element tree to check three things: both offers appear as rows, only the first offer's title
 * shows in the details panel at first, and clicking the second row switches the panel to it. A
 * last render checks that one frame draws the background once. All lookups go through find, a
 * recursive collect over the tree.
 */
package io.github.ixtavo.createdelivery.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.mojang.authlib.GameProfile;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class ContractorScreenTest {
    @Test
    void initListsOffersAndClickingARowShowsItsDetails() throws ReflectiveOperationException {
        // The level, player and game mode are set on the Minecraft instance before the menu is
        // built, because the menu is built from the player's inventory.
        Minecraft minecraft = TestConfigs.load().minecraft;
        ClientPacketListener connection = new ClientPacketListener(new GameProfile(UUID.randomUUID(), "Tester"));
        minecraft.level = new ClientLevel(Level.OVERWORLD, null);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, connection);

        ContractorMenu menu = new ContractorMenu(1, minecraft.player.getInventory(), BlockPos.ZERO);
        // Offer "a" is listed first, and the assertions below expect its details to be the ones
        // shown before any click.
        menu.applyClientOffers(List.of(
                new ContractBoard.SyncedOffer("a", Component.literal("Stone run"), "minecraft:stone", 64, 100, 30, 500, 3, 64, 2),
                new ContractBoard.SyncedOffer("b", Component.literal("Iron haul"), "minecraft:iron_ingot", 16, 200, 20, 800, 4, 16, 12)));
        // A one-element array lets the anonymous subclass change the count even though a local
        // captured by an inner class must be effectively final.
        int[] backgrounds = {0};
        ContractorScreen screen = new ContractorScreen(menu, minecraft.player.getInventory(), Component.literal("Board")) {
            @Override
            protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
                backgrounds[0]++;
                super.renderBg(guiGraphics, partialTick, mouseX, mouseY);
            }
        };
        MenuScreens.open(screen, minecraft);

        // getDeclaredField only sees fields declared on the named class, so it is looked up on
        // ContractorScreen rather than on the anonymous subclass held in screen.
        Field field = ContractorScreen.class.getDeclaredField("modularUI");
        field.setAccessible(true);
        ModularUI ui = (ModularUI) field.get(screen);
        UIElement root = ui.ui.rootElement;
        // A row is a Button whose first tooltip is exactly one of the two offer titles; matches
        // needs the whole string to fit, so a longer title would not match.
        List<UIElement> rows = find(root, e -> e instanceof Button && !e.getStyle().tooltips().isEmpty()
                && e.getStyle().tooltips().getFirst().getString().matches("Stone run|Iron haul"));
        assertEquals(2, rows.size());
        assertEquals(1, detailTitles(root, "Stone run"));
        assertEquals(0, detailTitles(root, "Iron haul"));

        // Elements need positions from arrange before getPositionX/Y are worth using, so the
        // layout is done at the screen's left and top first; the click then lands 20 pixels in
        // from the row's corner.
        root.arrange(ui.getLeftPos(), ui.getTopPos());
        UIElement iron = rows.get(1);
        screen.mouseClicked(iron.getPositionX() + 20, iron.getPositionY() + 20, 0);
        assertEquals(1, detailTitles(root, "Iron haul"));

        // One frame draws the background and the whole UI once.
        screen.render(new GuiGraphics(), 0, 0, 0F);
        assertEquals(1, backgrounds[0]);
    }

    /** Labels showing the text outside any offer row, i.e. the details panel. */
    private static int detailTitles(UIElement root, String text) {
        // Only displayed labels with exactly this text and no Button ancestor are counted, so the
        // title label inside each row never adds to the count.
        return find(root, e -> e instanceof Label label && label.isDisplayed() && label.getText().getString().equals(text)
                && !insideButton(e)).size();
    }

    private static boolean insideButton(UIElement element) {
        // Walks every ancestor until getParent returns null at the root.
        for (UIElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof Button) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the element before its children, so results come back in tree order; rows.get(1)
     * depends on that order to pick the second offer.
     */
    private static List<UIElement> find(UIElement element, Predicate<UIElement> test) {
        List<UIElement> found = new ArrayList<>();
        if (test.test(element)) {
            found.add(element);
        }
        for (UIElement child : element.getChildren()) {
            found.addAll(find(child, test));
        }
        return found;
    }
}
