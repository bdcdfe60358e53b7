package io.github.ixtavo.createdelivery.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.authlib.GameProfile;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.menu.AdminMenu;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests AdminScreen's edit row on a hand-built client: a menu filled with three price entries is
 * opened as a screen, its private modularUI is read by reflection, and its element tree is
 * searched for buttons and text fields. Clicking the third Edit button opens two fields, the first
 * prefilled with that entry's contract price; typing into it keeps digits only. When a price
 * update drops that entry, the edit row and its fields go and one Edit button is left.
 */
class AdminScreenTest {
    @BeforeAll
    static void registerMenus() {
        TestConfigs.load();
    }

    @Test
    void editRowTakesDigitsOnlyAndIsDroppedWhenItsEntryGoesAway() throws ReflectiveOperationException {
        // Reuses the host's Minecraft instance but gives it a fresh client level and player, whose
        // inventory the menu and screen need.
        Minecraft minecraft = TestConfigs.load().minecraft;
        minecraft.level = new ClientLevel(Level.OVERWORLD, null);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level,
                new ClientPacketListener(new GameProfile(UUID.randomUUID(), "Admin")));
        AdminMenu menu = new AdminMenu(1, minecraft.player.getInventory(), BlockPos.ZERO);
        // Three entries; the third, iron ingot, has contract 9 and market 12, which is why the
        // first field opened later reads "9".
        menu.applyPrices(List.of(new AdminMenu.PriceEntry("minecraft:stone", 2, 3),
                new AdminMenu.PriceEntry("minecraft:dirt", 1, 1), new AdminMenu.PriceEntry("minecraft:iron_ingot", 9, 12)));
        AdminScreen screen = new AdminScreen(menu, minecraft.player.getInventory(), Component.literal("Admin"));
        MenuScreens.open(screen, minecraft);

        Field field = AdminScreen.class.getDeclaredField("modularUI");
        field.setAccessible(true);
        ModularUI ui = (ModularUI) field.get(screen);
        UIElement root = ui.ui.rootElement;
        List<UIElement> editButtons = find(root, Button.class).stream()
                .filter(b -> ((Button) b).text.getText().getString().equals("Edit")).toList();
        assertEquals(3, editButtons.size());

        // Lays out positions so the click below lands on the button; repeated further down after
        // the edit row has added its fields.
        root.arrange(ui.getLeftPos(), ui.getTopPos());
        UIElement lastEdit = editButtons.get(2);
        // Clicks 2 pixels inside the button's top-left corner.
        screen.mouseClicked(lastEdit.getPositionX() + 2, lastEdit.getPositionY() + 2, 0);
        List<UIElement> fields = find(root, TextField.class);
        assertEquals(2, fields.size());
        assertEquals("9", ((TextField) fields.getFirst()).getRawText());

        root.arrange(ui.getLeftPos(), ui.getTopPos());
        screen.mouseClicked(fields.getFirst().getPositionX() + 2, fields.getFirst().getPositionY() + 2, 0);
        screen.charTyped('5', 0);
        screen.charTyped('x', 0);
        // The 'x' is rejected, so "9" plus '5' gives "95".
        assertEquals("95", ((TextField) fields.getFirst()).getRawText());

        // The update keeps only stone, so the edit row for iron ingot must be dropped when the
        // screen is told of it.
        menu.applyPrices(List.of(new AdminMenu.PriceEntry("minecraft:stone", 2, 3)));
        screen.onPricesUpdated();
        assertEquals(0, find(root, TextField.class).size());
        assertEquals(1, find(root, Button.class).stream()
                .filter(b -> ((Button) b).text.getText().getString().equals("Edit")).count());
    }

    /**
     * Depth-first collects displayed elements of the given type; a hidden element is left out, but
     * its children are still searched.
     */
    private static List<UIElement> find(UIElement element, Class<?> type) {
        List<UIElement> found = new java.util.ArrayList<>();
        if (type.isInstance(element) && element.isDisplayed()) {
            found.add(element);
        }
        for (UIElement child : element.getChildren()) {
            found.addAll(find(child, type));
        }
        return found;
    }
}
