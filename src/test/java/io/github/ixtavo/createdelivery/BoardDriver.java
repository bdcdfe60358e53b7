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
import java.util.Optional;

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

/** Drives a board as a player does: place the block item, use the block, move items, click screen text. */
public final class BoardDriver {
    private BoardDriver() {
    }

    /** Places the block item on a stone floor at floor; returns the placed block's position. */
    public static BlockPos place(HostExample host, ServerPlayer player, Item blockItem, BlockPos floor) {
        host.level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setPos(floor.getX() + 0.5D, floor.getY() + 1.0D, floor.getZ() + 3.5D);
        player.setYRot(180.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(blockItem));
        use(player, floor);
        return floor.above();
    }

    /** Uses the block with an empty hand, ticks, and returns the screen that opened on the client. */
    public static <S extends Screen> S open(HostExample host, ServerPlayer player, BlockPos pos, Class<S> screenType) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(player, pos);
        host.tick();
        return assertInstanceOf(screenType, Minecraft.getInstance().screen);
    }

    public static void use(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Puts the stack in hotbar slot 0 and shift-clicks it (menu index 29) from the client into the board. */
    public static void shiftClickIn(HostExample host, ServerPlayer player, ItemStack stack) {
        player.getInventory().setItem(0, stack);
        host.tick();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameMode.handleInventoryMouseClick(minecraft.player.containerMenu.containerId, 29, 0,
                ClickType.QUICK_MOVE, minecraft.player);
        host.tick();
    }

    public static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** Clicks the first shown text (label, button text or vanilla button) reading exactly text, then ticks twice. */
    public static void click(HostExample host, Screen screen, String text) {
        clickInRow(host, screen, null, text);
    }

    /** As click, but only inside the row (parent element) of the shown text rowText. */
    public static void clickInRow(HostExample host, Screen screen, String rowText, String text) {
        ModularUI ui = modularUI(screen);
        UIElement root = ui.ui.rootElement;
        root.arrange(ui.getLeftPos(), ui.getTopPos());
        UIElement scope = rowText == null ? root : withText(root, rowText).orElseThrow(
                () -> new AssertionError("no row '" + rowText + "' in " + shownTexts(screen))).getParent();
        var target = withText(scope, text);
        if (target.isPresent()) {
            UIElement hit = target.get().getParent() instanceof Button button ? button : target.get();
            scrollTo(screen, ui, hit);
            screen.mouseClicked(hit.getPositionX() + hit.getSizeWidth() / 2, hit.getPositionY() + hit.getSizeHeight() / 2, 0);
        } else {
            AbstractWidget widget = screen.children().stream().filter(w -> w instanceof AbstractWidget a
                    && a.getMessage().getString().equals(text)).map(AbstractWidget.class::cast).findFirst()
                    .orElseThrow(() -> new AssertionError("no shown text '" + text + "' in " + shownTexts(screen)));
            screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
        }
        host.tick();
        host.tick();
    }

    /** Scrolls the list holding element down with the mouse wheel until element is inside it. */
    private static void scrollTo(Screen screen, ModularUI ui, UIElement element) {
        for (UIElement list = element; list != null; list = list.getParent()) {
            if (list instanceof ScrollerView) {
                for (int i = 0; i < 100 && element.getPositionY() + element.getSizeHeight() > list.getPositionY() + list.getSizeHeight(); i++) {
                    screen.mouseScrolled(list.getPositionX() + 1, list.getPositionY() + 1, 0, -1);
                    ui.ui.rootElement.arrange(ui.getLeftPos(), ui.getTopPos());
                }
            }
        }
    }

    private static Optional<UIElement> withText(UIElement scope, String text) {
        return shown(scope, TextElement.class).stream()
                .filter(e -> ((TextElement) e).getText().getString().equals(text)).findFirst();
    }

    /** Clicks the index-th shown text field, clears it with backspace and types text. */
    public static void type(HostExample host, Screen screen, int index, String text) {
        ModularUI ui = modularUI(screen);
        ui.ui.rootElement.arrange(ui.getLeftPos(), ui.getTopPos());
        TextField field = (TextField) shown(ui.ui.rootElement, TextField.class).get(index);
        scrollTo(screen, ui, field);
        screen.mouseClicked(field.getPositionX() + 1, field.getPositionY() + 1, 0);
        for (int i = field.getRawText().length(); i > 0; i--) {
            screen.keyPressed(259, 0, 0);
        }
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
        host.tick();
    }

    public static List<String> shownTexts(Screen screen) {
        return shown(modularUI(screen).ui.rootElement, TextElement.class).stream().map(e -> ((TextElement) e).getText().getString()).toList();
    }

    private static List<UIElement> shown(UIElement element, Class<?> type) {
        List<UIElement> found = new ArrayList<>();
        if (!element.isDisplayed()) {
            return found;
        }
        if (type.isInstance(element)) {
            found.add(element);
        }
        element.getChildren().forEach(child -> found.addAll(shown(child, type)));
        return found;
    }

    private static ModularUI modularUI(Screen screen) {
        try {
            var field = screen.getClass().getDeclaredField("modularUI");
            field.setAccessible(true);
            return (ModularUI) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
