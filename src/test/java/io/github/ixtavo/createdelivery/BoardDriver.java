/*
 * Test helper that acts on boards as a player would, through real block use, inventory clicks and
 * mouse and key events on the open screen. Lookups go through the screen's ModularUI, which is
 * read by reflection and re-arranged before positions are used. Text is found by a depth-first
 * walk over displayed elements only. Scrolling brings off-list elements into view before they are
 * clicked. Each action ticks the host so server and client state can sync before the caller
 * asserts.
 */
package io.github.ixtavo.createdelivery;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Drives a board as a player does: place and use the block, shift-click items in, click and type on the screen. */
public final class BoardDriver {
    private BoardDriver() {
    }

    /**
     * Lays stone with flag 3 (block update plus client notify), puts the player three blocks south
     * of it, then uses the item on the stone's top face. The new block therefore lands one above,
     * and that position is returned.
     */
    public static BlockPos place(HostExample host, ServerPlayer player, Item blockItem, BlockPos floor) {
        host.level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setPos(floor.getX() + 0.5D, floor.getY() + 1.0D, floor.getZ() + 3.5D);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blockItem));
        use(player, floor);
        return floor.above();
    }

    /**
     * Empties the hand first so the use opens the block rather than placing the held item. One
     * tick lets the screen open on the client before its type is asserted.
     */
    public static <S extends Screen> S open(HostExample host, ServerPlayer player, BlockPos pos, Class<S> screenType) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(player, pos);
        host.tick();
        return assertInstanceOf(screenType, Minecraft.getInstance().screen);
    }

    /**
     * Clicks the centre of the block's top face. The final false marks the hit as not inside the
     * block.
     */
    public static void use(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Puts the stack in hotbar slot 0 (menu index 29) and shift-clicks it from the client. */
    public static void shiftClickIn(HostExample host, ServerPlayer player, ItemStack stack) {
        // Button 0 with QUICK_MOVE is a shift-click, sent through the client game mode so it takes
        // the normal packet path. The tick lets the server apply it.
        player.getInventory().setItem(0, stack);
        Minecraft mc = Minecraft.getInstance();
        mc.gameMode.handleInventoryMouseClick(mc.player.containerMenu.containerId, 29, 0, ClickType.QUICK_MOVE, mc.player);
        host.tick();
    }

    public static ItemStack item(String id) {
        // The registry returns its default, air, for an unknown id, which gives an empty stack
        // rather than an exception.
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    public static void click(HostExample host, Screen screen, String text) {
        clickInRow(host, screen, null, text);
    }

    /** Clicks the shown text (or vanilla button) reading text, inside the row of rowText if given; ticks twice. */
    public static void clickInRow(HostExample host, Screen screen, String rowText, String text) {
        ModularUI ui = ui(screen);
        // With a row text, the search is limited to the parent of the element showing that text,
        // which is taken as the row.
        UIElement scope = rowText == null ? ui.ui.rootElement : withText(ui.ui.rootElement, rowText).getParent();
        UIElement hit = withText(scope, text);
        if (hit != null) {
            // Text inside a Button is swapped for the button so the click lands in the middle of
            // the whole button.
            hit = hit.getParent() instanceof Button button ? button : hit;
            scrollTo(screen, ui, hit);
            screen.mouseClicked(hit.getPositionX() + hit.getSizeWidth() / 2, hit.getPositionY() + hit.getSizeHeight() / 2, 0);
        } else {
            // Fallback for vanilla widgets, matched by their message text. If nothing matches, the
            // error lists every shown text to help locate the right label.
            AbstractWidget widget = (AbstractWidget) screen.children().stream().filter(w -> w instanceof AbstractWidget a
                    && a.getMessage().getString().equals(text)).findFirst()
                    .orElseThrow(() -> new AssertionError("no '" + text + "' in " + shownTexts(screen)));
            screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
        }
        // Two ticks, so a click that sends a payload can be handled and its answer can reach the
        // screen.
        host.tick();
        host.tick();
    }

    /** Clicks the index-th shown text field, clears it with backspace and types text. */
    public static void type(HostExample host, Screen screen, int index, String text) {
        ModularUI ui = ui(screen);
        // The index counts only displayed text fields, in depth-first order from the root.
        TextField field = (TextField) shown(ui.ui.rootElement, TextField.class).get(index);
        scrollTo(screen, ui, field);
        screen.mouseClicked(field.getPositionX() + 1, field.getPositionY() + 1, 0);
        // One backspace (GLFW 259) per character of raw text empties the field whatever it held
        // before.
        for (int i = field.getRawText().length(); i > 0; i--) {
            screen.keyPressed(259, 0, 0);
        }
        // Types by UTF-16 unit, so characters outside the Basic Multilingual Plane arrive as two
        // surrogate chars.
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
        host.tick();
    }

    public static List<String> shownTexts(Screen screen) {
        return shown(ui(screen).ui.rootElement, TextElement.class).stream().map(e -> ((TextElement) e).getText().getString()).toList();
    }

    /** Mouse-wheels the list holding the element until the element is inside it. */
    private static void scrollTo(Screen screen, ModularUI ui, UIElement element) {
        // Walks from the element up through its ancestors. Each ScrollerView is wheeled down until
        // the element's bottom edge is within the list's bottom edge, with at most 100 steps per
        // list.
        for (UIElement list = element; list != null; list = list.getParent()) {
            for (int i = 0; list instanceof ScrollerView && i < 100
                    && element.getPositionY() + element.getSizeHeight() > list.getPositionY() + list.getSizeHeight(); i++) {
                screen.mouseScrolled(list.getPositionX() + 1, list.getPositionY() + 1, 0, -1);
                // Scrolling alone does not move the cached positions, so the tree is re-arranged
                // after each step for the loop test to see the new position.
                ui.ui.rootElement.arrange(ui.getLeftPos(), ui.getTopPos());
            }
        }
    }

    private static UIElement withText(UIElement scope, String text) {
        return shown(scope, TextElement.class).stream()
                .filter(e -> ((TextElement) e).getText().getString().equals(text)).findFirst().orElse(null);
    }

    /**
     * A hidden element prunes its whole subtree. Matches are collected in preorder, so a parent
     * comes before its children.
     */
    private static List<UIElement> shown(UIElement element, Class<?> type) {
        List<UIElement> found = new ArrayList<>();
        if (element.isDisplayed()) {
            if (type.isInstance(element)) {
                found.add(element);
            }
            element.getChildren().forEach(child -> found.addAll(shown(child, type)));
        }
        return found;
    }

    private static ModularUI ui(Screen screen) {
        try {
            // getDeclaredField looks only at the screen's own class, so the screen must declare
            // modularUI itself and not inherit it.
            var field = screen.getClass().getDeclaredField("modularUI");
            field.setAccessible(true);
            ModularUI ui = (ModularUI) field.get(screen);
            // Arranging here makes positions current for every caller before it reads coordinates.
            ui.ui.rootElement.arrange(ui.getLeftPos(), ui.getTopPos());
            return ui;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
