/*
 * Draws the container screen for a link menu: a name field that sends rename requests to the
 * server, a backdrop of flat colored boxes and slot frames, a strip listing stored fluids, and its
 * own item and count drawing for the first 27 slots. The name field and check button are rebuilt
 * on every init, keeping any typed text. Enter or the button calls submitRename, which trims the
 * text and sends it with the menu's link position. renderBg paints boxes from back to front.
 * renderSlotContents takes the grid counts from the menu instead of from the stacks.
 */
package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.FluidStackTexture;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.ixtavo.createdelivery.menu.P2PLinkMenu;
import io.github.ixtavo.createdelivery.network.ServerboundP2PLinkRenamePayload;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

public class P2PLinkScreen extends AbstractContainerScreen<P2PLinkMenu> {
    private static final int GRID_COLUMNS = 9;
    private static final int GRID_ROWS = 3;

    private static final int OUTER = 0xFF1B2024;
    private static final int BODY = 0xFF3B444A;
    private static final int EDGE = 0xFF8D9AA3;
    private static final int TRACK = 0xFF252B30;
    private static final int PANEL = 0xFFC9D0CF;
    private static final int SLOT = 0xFF2A1812;
    private static final int SLOT_EDGE = 0xFF6F4C38;
    private static final int TEXT_LIGHT = 0xFFE7EAEA;
    private static final int TEXT_DARK = 0xFF1B2024;

    /**
     * Null until the first init; keyPressed and submitRename check for that.
     */
    private EditBox nameField;
    private Button renameButton;

    public P2PLinkScreen(P2PLinkMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // super.init centers leftPos/topPos from these sizes; the hotbar frames end at y 203,
        // inside the 211-pixel height.
        this.imageWidth = 194;
        this.imageHeight = 211;
        this.inventoryLabelX = 16;
        this.inventoryLabelY = 115;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized and old widgets are dropped, so the unsent
        // text is read first; on the first call there is no field and menu.initialName() is used.
        String preservedText = nameField != null ? nameField.getValue() : null;
        super.init();

        nameField = new EditBox(font, leftPos + 48, topPos + 8, 106, 14, Component.translatable("label.createdeliveryrequired.p2p_link.name"));
        nameField.setMaxLength(32);
        nameField.setValue(preservedText != null ? preservedText : menu.initialName());
        nameField.setTextColor(TEXT_LIGHT);
        nameField.setTextColorUneditable(0xFFB8C0C3);
        addRenderableWidget(nameField);

        // Supplier::get keeps the default narration; the drawing override paints a 1-pixel EDGE
        // border, then a fill that lightens on hover or focus, and centers the 8-pixel glyph row
        // at (14 - 8) / 2 = 3.
        renameButton = new Button(leftPos + 158, topPos + 6, 18, 14, Component.literal("\u2713"), button -> submitRename(), Supplier::get) {
            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                int fill = isHoveredOrFocused() ? 0xFF4A5560 : BODY;
                graphics.fill(getX(), getY(), getX() + width, getY() + height, EDGE);
                graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, fill);
                int textColor = active ? TEXT_LIGHT : EDGE;
                graphics.drawCenteredString(P2PLinkScreen.this.font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, textColor);
            }
        };
        addRenderableWidget(renameButton);

        // With the field focused at start, keyPressed routes keys to it, so the inventory key
        // types until the field loses focus.
        setInitialFocus(nameField);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes 257 and 335 are the GLFW codes for Enter and keypad Enter. They submit only
        // while the name field has focus. Every other key but Escape (256) then stays with the
        // field, so the inventory key or a number key types instead of closing or swapping; an
        // unfocused field leaves keys to normal container handling.
        if (nameField != null && nameField.isFocused() && (keyCode == 257 || keyCode == 335)) {
            submitRename();
            return true;
        }
        if (nameField != null && nameField.isFocused() && keyCode != 256) {
            nameField.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void submitRename() {
        if (nameField == null) {
            return;
        }
        // Names that are empty or only whitespace are ignored and leave focus in place; a sent
        // name unfocuses the field so keys go back to the container, without waiting for any
        // server reply.
        String name = nameField.getValue().trim();
        if (!name.isEmpty()) {
            PacketDistributor.sendToServer(new ServerboundP2PLinkRenamePayload(menu.linkPos(), name));
            nameField.setFocused(false);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Later boxes paint over earlier ones: outer frame, body inset by 4, light panel behind
        // the link grid (y 25 to 87), dark track from y 88 to 203 behind the fluid strip and
        // player inventory.
        fillBox(graphics, 0, 0, imageWidth, imageHeight, OUTER, EDGE);
        fillBox(graphics, 4, 4, imageWidth - 8, imageHeight - 8, BODY, EDGE);
        fillBox(graphics, 10, 25, imageWidth - 20, 62, PANEL, OUTER);
        fillBox(graphics, 10, 88, imageWidth - 20, imageHeight - 96, TRACK, OUTER);
        drawFluidIndicator(graphics);

        // Each pass draws one link-grid row (y 31) and the matching player inventory row (y 127).
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int column = 0; column < GRID_COLUMNS; column++) {
                drawSlot(graphics, 16 + column * 18, 31 + row * 18);
                drawSlot(graphics, 16 + column * 18, 127 + row * 18);
            }
        }

        // Hotbar row, drawn separately at y 185.
        for (int column = 0; column < GRID_COLUMNS; column++) {
            drawSlot(graphics, 16 + column * 18, 185);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos/topPos; the label sits left of the field at x
        // 48.
        graphics.drawString(font, Component.translatable("label.createdeliveryrequired.p2p_link.name"), 16, 11, TEXT_LIGHT, false);
        graphics.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT_LIGHT, false);
    }

    /**
     * Coordinates are relative to the screen origin; the border color fills the whole rectangle
     * and the fill is inset by 1, so width and height include the 1-pixel border.
     */
    private void fillBox(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + height, border);
        graphics.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + width - 1, topPos + y + height - 1, fill);
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        // An 18x18 frame starting one pixel up and left, so it surrounds the 16x16 item at x, y.
        fillBox(graphics, x - 1, y - 1, 18, 18, SLOT, SLOT_EDGE);
    }

    private void drawFluidIndicator(GuiGraphics graphics) {
        List<FluidStack> fluids = menu.storedFluids();
        // A 162x23 strip inside the track; its color changes when no fluid is stored.
        fillBox(graphics, 16, 90, 162, 23, fluids.isEmpty() ? TRACK : 0xFF1F3B44, EDGE);
        if (fluids.isEmpty()) {
            graphics.drawString(font, Component.translatable("label.createdeliveryrequired.p2p_link.fluid_empty"), leftPos + 19, topPos + 91, TEXT_LIGHT, false);
            return;
        }

        // At most two entries fit, 79 pixels apart starting at x 18 and 97, each given 76 pixels;
        // with five fluids, two are drawn and "+3" appears at x 164.
        int visible = Math.min(2, fluids.size());
        int entryWidth = 79;
        for (int index = 0; index < visible; index++) {
            drawFluidEntry(graphics, fluids.get(index), 18 + index * entryWidth, 92, entryWidth - 3);
        }
        if (fluids.size() > visible) {
            graphics.drawString(font, Component.literal("+" + (fluids.size() - visible)), leftPos + 164, topPos + 102, TEXT_LIGHT, false);
        }
    }

    private void drawFluidEntry(GuiGraphics graphics, FluidStack stack, int x, int y, int width) {
        // A 12x12 fluid icon; the name is cut to width - 15 pixels (61 for a 76-wide entry) and
        // the amount goes one line below it.
        new FluidStackTexture(stack).draw(graphics, 0, 0, leftPos + x, topPos + y, 12, 12, 0);
        String name = font.plainSubstrByWidth(stack.getHoverName().getString(), width - 15);
        graphics.drawString(font, name, leftPos + x + 15, topPos + y - 1, TEXT_LIGHT, false);
        graphics.drawString(font, formatFluidAmount(stack.getAmount()), leftPos + x + 15, topPos + y + 9, 0xFFB8F1F5, false);
    }

    private String formatFluidAmount(int amount) {
        // Whole buckets only: 2000 gives "2B", 1500 gives "1500mB", 0 gives "0mB".
        if (amount >= FluidType.BUCKET_VOLUME && amount % FluidType.BUCKET_VOLUME == 0) {
            return (amount / FluidType.BUCKET_VOLUME) + "B";
        }
        return amount + "mB";
    }

    @Override
    protected void renderSlotContents(GuiGraphics graphics, ItemStack stack, Slot slot, @Nullable String countString) {
        // The position in the menu's slot list decides the case; the first 27 entries are treated
        // as the link grid, and other slots or empty stacks keep vanilla drawing.
        int slotIndex = menu.slots.indexOf(slot);
        if (slotIndex >= GRID_COLUMNS * GRID_ROWS || stack.isEmpty()) {
            super.renderSlotContents(graphics, stack, slot, countString);
            return;
        }

        // A seed tied to the slot position keeps each slot's item rendering stable from frame to
        // frame.
        int seed = slot.x + slot.y * imageWidth;
        // Drawn with count 1 and without a vanilla count overlay; the count shown comes from
        // menu.linkSlotCount.
        ItemStack iconStack = stack.copyWithCount(1);
        if (slot.isFake()) {
            graphics.renderFakeItem(iconStack, slot.x, slot.y, seed);
        } else {
            graphics.renderItem(iconStack, slot.x, slot.y, seed);
        }
        drawSlotAmount(graphics, slot.x, slot.y, menu.linkSlotCount(slot.index, stack));
    }

    private void drawSlotAmount(GuiGraphics graphics, int x, int y, int count) {
        // Counts of 0 or 1 show no number, matching vanilla.
        if (count <= 1) {
            return;
        }

        String amount = String.valueOf(count);
        int textWidth = font.width(amount);
        // The scale is capped at 0.65 and shrinks so the scaled text stays within 15 pixels: text
        // 12 wide gives 15 / 12 = 1.25, capped to 0.65 (7.8 pixels); text 36 wide gives about
        // 0.42.
        float scale = Math.min(0.65F, 15.0F / Math.max(1, textWidth));
        float scaledWidth = textWidth * scale;
        // Right-aligns the text at x + 16 and puts its bottom at y + 15.
        float textX = x + 16.0F - scaledWidth;
        float textY = y + 15.0F - font.lineHeight * scale;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // z 200 lifts the number above the item model; push/pop keeps the scale from leaking into
        // later drawing.
        pose.translate(textX, textY, 200.0F);
        pose.scale(scale, scale, 1.0F);
        graphics.drawString(font, amount, 0, 0, 0xFFFFFFFF, true);
        pose.popPose();
    }
}
