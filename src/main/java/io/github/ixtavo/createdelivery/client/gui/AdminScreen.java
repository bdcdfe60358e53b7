/*
 * A client screen for editing an admin price table. It lists the price entries held by the menu,
 * lets the user change the contract and market price of one entry, add an entry, or delete one,
 * and it can read a trade id from the item carried on the cursor. A vanilla container screen hosts
 * an LDLib ModularUI tree that is built once in the constructor. rebuildPriceRows re-creates its
 * rows whenever prices, editingIndex or addMode change. Each change is sent to the server as a
 * ServerboundAdminEditPricePayload carrying the menu's block position, and the local list is
 * reloaded from the menu in init and onPricesUpdated.
 */
package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.FluidStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.RectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.menu.AdminMenu;
import io.github.ixtavo.createdelivery.network.ServerboundAdminEditPricePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaPositionType;
import org.joml.Vector4f;

/**
 * The vanilla AbstractContainerScreen supplies the slots and the player inventory. The LDLib
 * widget is drawn from inside renderBg, and it gets its input through the mouse and key overrides
 * at the end of the class.
 */
public class AdminScreen extends AbstractContainerScreen<AdminMenu> {

    /**
     * Colours are ARGB with a full-alpha high byte. The same constants feed both vanilla
     * GuiGraphics.fill calls and LDLib RectTexture backgrounds.
     */
    private static final int OUTER    = 0xFF19082E;
    private static final int BODY     = 0xFF231040;
    private static final int EDGE     = 0xFF4E3578;
    private static final int PANEL    = 0xFF160630;

    /**
     * The list rows alternate between the even and odd colours by list index. The edit row and the
     * add row each have their own colour.
     */
    private static final int ROW_EVEN = 0xFF1E0E38;
    private static final int ROW_ODD  = 0xFF190A30;
    private static final int ROW_EDIT = 0xFF2E1858;
    private static final int ROW_ADD  = 0xFF1C0C35;

    private static final int ACTION     = 0xFF5C3E90;
    private static final int ACTION_HOV = 0xFF7050AA;
    private static final int BTN_DEL    = 0xFF5E1E38;
    private static final int BTN_DEL_H  = 0xFF7A2848;
    private static final int BTN_SAVE   = 0xFF246040;
    private static final int BTN_SAVE_H = 0xFF308050;
    private static final int BTN_CNCL   = 0xFF302040;
    private static final int BTN_CNCL_H = 0xFF403050;

    private static final int TRACK      = 0xFF0F0520;
    private static final int SLOT       = 0xFF180A2C;
    private static final int SLOT_EDGE  = 0xFF3E2860;
    private static final int ID_BG      = 0xFF1C0E36;
    private static final int ID_HOV     = 0xFF281848;

    private static final int TEXT_TITLE = 0xFFD8C8F8;
    private static final int TEXT_LIGHT = 0xFFC8B8E8;
    private static final int TEXT_MUTED = 0xFF8070A8;
    private static final int TEXT_PRICE = 0xFFAA98D8;
    private static final int TEXT_HDR   = 0xFF9080C0;
    private static final int TEXT_FIELD = 0xFFE0D8F8;

    /**
     * These are pixel offsets from the screen's top-left corner (leftPos, topPos). LIST_Y works
     * out to 24 + 12 = 36, so the list starts below both the header band and the column-header
     * strip.
     */
    private static final int ROW_H     = 20;
    private static final int LIST_X    = 8;
    private static final int HEADER_H  = 24;
    private static final int COL_HDR_H = 12;
    private static final int LIST_Y    = HEADER_H + COL_HDR_H;

    /**
     * Column offsets are relative to a row's left edge. renderBg adds LIST_X to the same values so
     * the header captions line up with the row contents. COL_BTN2 is 250 + 28 + 1 = 279, so the
     * second button ends at 307, inside the 311 px row.
     */
    private static final int COL_ICON      = 2;
    private static final int COL_NAME      = 21;
    private static final int COL_NAME_W    = 122;
    private static final int COL_CONTRACT  = 148;
    private static final int COL_CONT_W    = 46;
    private static final int COL_MARKET    = 198;
    private static final int COL_MKT_W     = 46;
    private static final int COL_BTN1      = 250;
    private static final int BTN_W         = 28;
    private static final int COL_BTN2      = COL_BTN1 + BTN_W + 1;
    /**
     * SCRL_W = 321 leaves 10 px to the right of the rows for the vertical scrollbar.
     */
    private static final int ROW_W         = 311;
    private static final int SCRL_W        = ROW_W + 10;
    private static final int SCRL_H        = 120;
    /**
     * This is the identify slot's corner relative to the screen origin. isOverIdSlot tests an
     * 18x18 box from here, and identifiedIcon sits at 169,4, one pixel inside the frame drawn by
     * renderBg.
     */
    private static final int ID_X          = 168;
    private static final int ID_Y          = 3;

    /**
     * This is a working copy of menu.prices(). deleteEntry removes from it at once, so the row
     * disappears before the server replies. onPricesUpdated replaces the whole list.
     */
    private List<AdminMenu.PriceEntry> prices = new ArrayList<>();
    /**
     * A value of -1 means no row is in edit mode. Edit mode and addMode are kept apart: entering
     * add mode clears editingIndex, and entering edit mode clears addMode.
     */
    private int      editingIndex       = -1;
    private boolean  addMode            = false;

    /**
     * These hold the stack and trade id from the last click on the identify slot. buildAddRow uses
     * the id to seed its id field.
     */
    private ItemStack identifiedItem    = ItemStack.EMPTY;
    private String    identifiedId      = "";

    private final ModularUI modularUI;
    private ScrollerView priceList;
    private UIElement    addRowLayer;
    private UIElement    identifiedIcon;
    /**
     * This field is set only while an add row exists. rebuildPriceRows nulls it before it builds
     * the rows again, so handleIdentifyClick writes only into a field that is on screen.
     */
    @Nullable private TextField addIdField;
    /**
     * This mirrors the add row's id field through its text responder. The OK button reads this
     * value rather than the field itself.
     */
    private String       pendingAddId   = "";

    /**
     * The image is 340x256. The inventory label x of 89 matches the first slot column that
     * renderBg draws, and y 161 falls just inside the inventory panel, whose top is at 159.
     */
    public AdminScreen(AdminMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth          = 340;
        this.imageHeight         = 256;
        this.inventoryLabelX     = 89;
        this.inventoryLabelY     = 161;

        // The tree is built here, before init, so that priceList, addRowLayer and identifiedIcon
        // exist before any rebuild. It is attached to this screen later, in init.
        this.modularUI = ModularUI.of(UI.of(buildRootUI()), inv.player);
        this.modularUI.setMenu(menu);
        this.modularUI.setTickWhileRending(true);
    }

    /**
     * The root is sized like the image and holds three absolutely placed children: the scrolling
     * list, the add-row layer and the identified icon. The add layer stays hidden until addMode is
     * set.
     */
    private UIElement buildRootUI() {
        UIElement root = new UIElement()
                .layout(l -> l.width(340).height(256));

        priceList = new ScrollerView()
                .scrollerStyle(s -> s
                        .mode(ScrollerMode.VERTICAL)
                        .horizontalScrollDisplay(ScrollDisplay.NEVER)
                        .verticalScrollDisplay(ScrollDisplay.AUTO)
                        .minScrollPixel(8)
                        .maxScrollPixel(20));
        // This is the starting position only. rebuildPriceRows places the list again every time,
        // moving it down while the add row is shown.
        place(priceList, LIST_X, LIST_Y, SCRL_W, SCRL_H);
        priceList.viewPort(vp -> vp
                .layout(l -> l.paddingAll(0))
                .style(s -> s.backgroundTexture(IGuiTexture.EMPTY)));
        // Rows stack in a column with no gap, and the container grows to fit them. With 20 px rows
        // in the 120 px view, six rows fit before the scrollbar appears, and five fit while the
        // add row takes the top slot.
        priceList.viewContainer(vc -> vc
                .layout(l -> l
                        .width(ROW_W)
                        .heightFitContent()
                        .flexDirection(YogaFlexDirection.COLUMN)
                        .gapAll(0)));

        // The layer covers exactly the first row slot of the list area. It is placed on the root
        // rather than inside the scroller, so it does not scroll with the rows.
        addRowLayer = new UIElement()
                .layout(l -> l
                        .positionType(YogaPositionType.ABSOLUTE)
                        .left(LIST_X)
                        .top(LIST_Y)
                        .width(ROW_W)
                        .height(ROW_H));
        addRowLayer.setDisplay(false);

        // icon drawn inside the identify slot; clicks on the slot are handled by the screen
        identifiedIcon = new UIElement()
                .layout(l -> l
                        .positionType(YogaPositionType.ABSOLUTE)
                        .left(169)
                        .top(4)
                        .width(16)
                        .height(16));
        // Turning off hit testing stops the icon from taking hover or clicks in the widget tree.
        identifiedIcon.setAllowHitTest(false);

        root.addChild(priceList);
        root.addChild(addRowLayer);
        root.addChild(identifiedIcon);
        return root;
    }

    @Override
    protected void init() {
        super.init();
        // This runs after super.init, so leftPos and topPos are already computed when the LDLib
        // widget is attached.
        modularUI.setScreenAndInit(this);
        setFocused(modularUI.getWidget());
        // A new ArrayList is made so that local removals in deleteEntry leave the menu's own list
        // untouched.
        prices = new ArrayList<>(menu.prices());

        // The button's x is leftPos + 284. The entry count in renderBg is right-aligned to leftPos
        // + 278, which leaves a 6 px gap before this button.
        addRenderableWidget(makeVanillaBtn(leftPos + imageWidth - 56, topPos + 5, 48, 13, "+ Add", this::toggleAddMode));
        // The rows are built only after prices has been loaded just above.
        rebuildPriceRows();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The LDLib UI is ticked together with the container screen.
        modularUI.tick();
    }

    @Override
    public void removed() {
        // A failure while tearing down the LDLib UI is only logged, so super.removed still runs.
        try {
            modularUI.onRemoved();
            modularUI.setScreen(null);
        } catch (RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Failed to clean up Creative Price Worldshaper UI", exception);
        }
        super.removed();
    }

    /**
     * This discards and re-creates every row from prices, editingIndex and addMode. Text typed but
     * not saved is lost on each rebuild, because an edit row starts from the entry's stored prices
     * and the add row starts from identifiedId with empty price fields.
     */
    private void rebuildPriceRows() {
        // The field is cleared first. buildAddRow assigns it again, but only when add mode is on.
        addIdField = null;

        addRowLayer.clearAllChildren();
        addRowLayer.setDisplay(addMode);

        // the add row sits above the list, shifting it down by one row
        int rowsY = LIST_Y;
        // For example, in add mode the list top becomes 36 + 20 = 56 and its height 120 - 20 =
        // 100. Its bottom edge therefore stays at 156 either way.
        int visH = SCRL_H;
        if (addMode) {
            addRowLayer.addChild(buildAddRow());
            rowsY += ROW_H;
            visH -= ROW_H;
        }
        place(priceList, LIST_X, rowsY, SCRL_W, visH);

        priceList.clearAllScrollViewChildren();
        // Each row's buttons capture the index i. Those indices stay valid only until the next
        // rebuild, which happens after every change to prices.
        for (int i = 0; i < prices.size(); i++) {
            AdminMenu.PriceEntry e = prices.get(i);
            priceList.addScrollViewChild(i == editingIndex ? buildEditRow(i, e) : buildNormalRow(i, e));
        }
        // The placeholder row has no buttons, so no index-based action can run on an empty list.
        if (prices.isEmpty()) {
            priceList.addScrollViewChild(buildEmptyRow());
        }
    }

    /**
     * This builds a read-only row. Its background alternates by index parity, and both prices are
     * shown with an " sp" suffix.
     */
    private UIElement buildNormalRow(int index, AdminMenu.PriceEntry e) {
        UIElement row = new UIElement()
                .layout(l -> l.width(ROW_W).height(ROW_H))
                .style(s -> s.backgroundTexture(RectTexture.of(index % 2 == 0 ? ROW_EVEN : ROW_ODD)));

        UIElement icon = tradeIcon(e.itemId());
        place(icon, COL_ICON, 2, 16, 16);

        Label name = nameLbl(displayName(e.itemId()));
        place(name, COL_NAME, 4, COL_NAME_W, 12);

        Label ctr = lbl(e.contractPrice() + " sp", TEXT_PRICE);
        place(ctr, COL_CONTRACT, 5, COL_CONT_W, 10);

        Label mkt = lbl(e.marketPrice() + " sp", TEXT_PRICE);
        place(mkt, COL_MARKET, 5, COL_MKT_W, 10);

        Button editBtn = ldlibBtn("Edit", ACTION, ACTION_HOV);
        // The click handlers close over this row's index, so they act on whatever entry holds that
        // position in prices when they run.
        editBtn.setOnClick(ev -> enterEditMode(index));
        place(editBtn, COL_BTN1, 3, BTN_W, 13);

        Button delBtn = ldlibBtn("Del", BTN_DEL, BTN_DEL_H);
        delBtn.setOnClick(ev -> deleteEntry(index));
        place(delBtn, COL_BTN2, 3, BTN_W, 13);

        row.addChildren(icon, name, ctr, mkt, editBtn, delBtn);
        return row;
    }

    /**
     * Single-element arrays let the field responders update the text from inside lambdas. The save
     * handler then parses whatever text they last received.
     */
    private UIElement buildEditRow(int index, AdminMenu.PriceEntry e) {
        String[] ctr = {String.valueOf(e.contractPrice())};
        String[] mkt = {String.valueOf(e.marketPrice())};

        UIElement row = new UIElement()
                .layout(l -> l.width(ROW_W).height(ROW_H))
                .style(s -> s.backgroundTexture(RectTexture.of(ROW_EDIT)));

        UIElement icon = tradeIcon(e.itemId());
        place(icon, COL_ICON, 2, 16, 16);

        Label name = nameLbl(displayName(e.itemId()));
        place(name, COL_NAME, 4, COL_NAME_W, 12);

        // If the responder receives null, it stores "0" so that parsePrice always gets a string.
        TextField ctrField = numField(ctr[0], t -> ctr[0] = t != null ? t : "0");
        place(ctrField, COL_CONTRACT, 3, COL_CONT_W, 13);

        TextField mktField = numField(mkt[0], t -> mkt[0] = t != null ? t : "0");
        place(mktField, COL_MARKET, 3, COL_MKT_W, 13);

        Button saveBtn = ldlibBtn("✓", BTN_SAVE, BTN_SAVE_H);
        saveBtn.setOnClick(ev -> {
            // The number fields admit only digits, but an emptied field still parses to 0. For
            // example, contract "" and market "15" give cv = 0 and mv = 15, which sends SET 0/15.
            int cv = parsePrice(ctr[0]);
            int mv = parsePrice(mkt[0]);
            // saving with both prices at 0 removes the entry instead
            if (cv <= 0 && mv <= 0) {
                deleteEntry(index);
                return;
            }
            // Only edit mode closes here. The row shows the old prices until onPricesUpdated
            // reloads them from the menu.
            send(ServerboundAdminEditPricePayload.Action.SET, e.itemId(), cv, mv);
            exitEditMode();
        });
        place(saveBtn, COL_BTN1, 3, BTN_W, 13);

        Button cancelBtn = ldlibBtn("X", BTN_CNCL, BTN_CNCL_H);
        cancelBtn.setOnClick(ev -> exitEditMode());
        place(cancelBtn, COL_BTN2, 3, BTN_W, 13);

        row.addChildren(icon, name, ctrField, mktField, saveBtn, cancelBtn);
        return row;
    }

    /**
     * This builds the add row. Its price fields start empty, and OK sends SET with the parsed
     * prices even when both are 0.
     */
    private UIElement buildAddRow() {
        // the id field starts out with the currently identified trade id
        pendingAddId = identifiedId;

        String[] ctr = {""};
        String[] mkt = {""};

        UIElement row = new UIElement()
                .layout(l -> l.width(ROW_W).height(ROW_H))
                .style(s -> s.backgroundTexture(RectTexture.of(ROW_ADD)));

        Label idLbl = lbl("ID:", TEXT_MUTED);
        place(idLbl, COL_ICON, 5, 17, 10);

        // This field has no character validator, unlike the price fields. Its width of COL_NAME_W
        // + 2 = 124 px ends at 145, three pixels before the "C:" label.
        addIdField = new TextField()
                .setText(pendingAddId)
                .setTextResponder(t -> pendingAddId = t != null ? t : "");
        addIdField.layout(l -> l
                .positionType(YogaPositionType.ABSOLUTE)
                .left(COL_NAME)
                .top(3)
                .width(COL_NAME_W + 2)
                .height(13));
        addIdField.style(s -> s.backgroundTexture(fieldBg()));
        addIdField.textFieldStyle(s -> s.textColor(TEXT_FIELD).fontSize(8f));

        Label cLbl = lbl("C:", TEXT_MUTED);
        place(cLbl, COL_CONTRACT, 5, 12, 10);

        TextField ctrField = numField("", t -> ctr[0] = t != null ? t : "");
        // After the 12 px "C:" label, the price field starts at 148 + 14 = 162 and is 32 px wide,
        // ending at 194. The market field follows the same pattern from 198.
        place(ctrField, COL_CONTRACT + 14, 3, 32, 13);

        Label mLbl = lbl("M:", TEXT_MUTED);
        place(mLbl, COL_MARKET, 5, 12, 10);

        TextField mktField = numField("", t -> mkt[0] = t != null ? t : "");
        place(mktField, COL_MARKET + 14, 3, 32, 13);

        Button okBtn = ldlibBtn("OK", BTN_SAVE, BTN_SAVE_H);
        okBtn.setOnClick(ev -> {
            // A blank or whitespace-only id sends nothing, but the add row closes in either case.
            String id = pendingAddId.trim();
            if (!id.isEmpty()) {
                send(ServerboundAdminEditPricePayload.Action.SET, id, parsePrice(ctr[0]), parsePrice(mkt[0]));
            }
            exitAddMode();
        });
        place(okBtn, COL_BTN1, 3, BTN_W, 13);

        Button xBtn = ldlibBtn("X", BTN_CNCL, BTN_CNCL_H);
        xBtn.setOnClick(ev -> exitAddMode());
        place(xBtn, COL_BTN2, 3, BTN_W, 13);

        row.addChildren(idLbl, addIdField, cLbl, ctrField, mLbl, mktField, okBtn, xBtn);
        return row;
    }

    /**
     * This is a placeholder shown only while prices is empty. The label spans the name and price
     * columns.
     */
    private UIElement buildEmptyRow() {
        UIElement row = new UIElement()
                .layout(l -> l.width(ROW_W).height(ROW_H))
                .style(s -> s.backgroundTexture(RectTexture.of(ROW_ODD)));
        Label l = lbl("No price entries", TEXT_MUTED);
        place(l, COL_NAME, 5, 214, 10);
        row.addChild(l);
        return row;
    }

    /**
     * Bound to the vanilla "+ Add" button, so pressing it a second time closes the add row.
     */
    private void toggleAddMode() {
        if (addMode) {
            exitAddMode();
        } else {
            enterAddMode();
        }
    }

    /**
     * Opening the add row drops any edit in progress.
     */
    private void enterAddMode() {
        editingIndex = -1;
        addMode = true;
        rebuildPriceRows();
    }

    private void exitAddMode() {
        addMode = false;
        addIdField = null;
        rebuildPriceRows();
    }

    private void enterEditMode(int index) {
        addMode = false;
        // An out-of-range index falls back to -1, so the rebuild shows no edit row.
        editingIndex = (index >= 0 && index < prices.size()) ? index : -1;
        rebuildPriceRows();
    }

    private void exitEditMode() {
        editingIndex = -1;
        rebuildPriceRows();
    }

    /**
     * The entry is removed locally first, then DELETE is sent with zero prices, then the rows are
     * rebuilt. editingIndex is adjusted to keep pointing at the same entry: editing 3 and deleting
     * 1 leaves editing 2. An out-of-range index does nothing and sends nothing.
     */
    private void deleteEntry(int index) {
        if (index < 0 || index >= prices.size()) {
            return;
        }
        // The id is read before the removal, because the DELETE packet needs it after the entry is
        // gone.
        String itemId = prices.get(index).itemId();
        prices.remove(index);
        if (editingIndex == index) {
            editingIndex = -1;
        } else if (editingIndex > index) {
            editingIndex--;
        }
        send(ServerboundAdminEditPricePayload.Action.DELETE, itemId, 0, 0);
        rebuildPriceRows();
    }

    /**
     * Screen position of the identify slot. Clicking it with a carried item reads
     * its trade id (left = potion/fluid aware id, other buttons = plain item id).
     */
    private int idAbsX() { return leftPos + ID_X; }
    /**
     * Both coordinates are absolute screen positions, because leftPos and topPos are added to the
     * fixed offsets.
     */
    private int idAbsY() { return topPos + ID_Y; }

    /**
     * The bounds are half-open, so the slot covers x from idAbsX to idAbsX + 17, 18 px in all.
     * renderBg repeats the same test to pick the hover colour.
     */
    private boolean isOverIdSlot(double mx, double my) {
        return mx >= idAbsX() && mx < idAbsX() + 18 && my >= idAbsY() && my < idAbsY() + 18;
    }

    /**
     * This reads the menu's carried stack without changing it. With button 0 the id comes from a
     * potion first, then a bucket or liquid-block fluid, then the item's registry key. For
     * example, a water bucket gives the fluid trade id for water on left click and the bucket's
     * plain item id otherwise.
     */
    private void handleIdentifyClick(int button) {
        ItemStack carried = menu.getCarried();
        // clicking with an empty cursor clears the identified item
        if (carried.isEmpty()) {
            identifiedItem = ItemStack.EMPTY;
            identifiedId = "";
            syncIdentifiedIcon();
            return;
        }

        String tradeId;
        if (button == 0) {
            String pot = potionTradeId(carried);
            if (!pot.isEmpty()) {
                tradeId = pot;
            } else {
                Fluid f = fluidFromBucket(carried);
                tradeId = f != Fluids.EMPTY
                        ? ContractBoard.fluidTradeId(BuiltInRegistries.FLUID.getKey(f))
                        : BuiltInRegistries.ITEM.getKey(carried.getItem()).toString();
            }
        } else {
            tradeId = BuiltInRegistries.ITEM.getKey(carried.getItem()).toString();
        }

        // A one-count copy is stored, so later changes to the cursor stack do not alter what the
        // icon shows.
        identifiedItem = carried.copyWithCount(1);
        identifiedId = tradeId;
        syncIdentifiedIcon();

        if (addMode) {
            // pendingAddId is what OK reads, and the field text is updated so the user sees that
            // same id.
            pendingAddId = tradeId;
            if (addIdField != null) {
                addIdField.setText(tradeId);
            }
        } else {
            // identifying an item opens the add row, same as clicking "+ Add"
            addMode = true;
            editingIndex = -1;
            // The rebuild creates the add row, and buildAddRow seeds its id from the identifiedId
            // set above.
            rebuildPriceRows();
        }
    }

    /**
     * This reloads the list from the menu and keeps editingIndex when it is still in range. The
     * index is positional, so if entries shift, the edit row follows the position and not the
     * item. An open add row is rebuilt, which resets its id to identifiedId and clears its prices.
     */
    public void onPricesUpdated() {
        prices = new ArrayList<>(menu.prices());
        if (editingIndex >= prices.size()) {
            editingIndex = -1;
        }
        rebuildPriceRows();
    }

    /**
     * The menu's block position goes with every edit. c and m are the contract and market prices,
     * and DELETE passes 0 for both.
     */
    private void send(ServerboundAdminEditPricePayload.Action action, String id, int c, int m) {
        PacketDistributor.sendToServer(
                new ServerboundAdminEditPricePayload(action, menu.pos(), id, c, m));
    }

    /**
     * The text is trimmed, parsed, and clamped so negatives become 0. Empty or non-numeric text,
     * or a value beyond int range, throws NumberFormatException and yields 0. For example, " 42 "
     * gives 42, "" gives 0 and "99999999999" gives 0.
     */
    private static int parsePrice(String t) {
        try {
            return Math.max(0, Integer.parseInt(t.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * This positions el absolutely within its parent and returns it unchanged, so a call can be
     * chained. Most callers ignore the returned value.
     */
    private <T extends UIElement> T place(T el, int x, int y, int w, int h) {
        el.layout(l -> l.positionType(YogaPositionType.ABSOLUTE).left(x).top(y).width(w).height(h));
        return el;
    }

    /**
     * A border value of 0 turns the stroke off. Any other value draws a 1 px stroke in that
     * colour, and the corners use a radius of 2.
     */
    private IGuiTexture rect(int color, int border) {
        return RectTexture.of(color)
                .setStroke(border == 0 ? 0 : 1)
                .setBorderColor(border)
                .setRadius(new Vector4f(2, 2, 2, 2));
    }

    private IGuiTexture fieldBg() {
        return rect(TRACK, EDGE);
    }

    /**
     * These labels use a fixed 9pt font on one line. Text is not wrapped, and text wider than its
     * box is hidden.
     */
    private Label lbl(String text, int color) {
        Label l = new Label();
        l.setText(Component.literal(text));
        l.layout(ll -> ll.height(10));
        l.textStyle(s -> s
                .textColor(color)
                .textShadow(false)
                .textWrap(TextWrap.HIDE)
                .fontSize(9f)
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        return l;
    }

    /**
     * The tooltip repeats the full name, because long names are shrunk only down to a minimum size
     * and can still be cut off.
     */
    private Label nameLbl(String text) {
        Label l = new Label();
        l.setText(Component.literal(text));
        l.layout(ll -> ll.height(12));
        l.style(s -> s.tooltips(Component.literal(text)));
        l.textStyle(s -> s
                .textColor(TEXT_LIGHT)
                .textShadow(false)
                .textWrap(TextWrap.HIDE)
                .fontSize(fitFontSize(text, COL_NAME_W, 9f, 6.4f))
                .textAlignHorizontal(Horizontal.LEFT)
                .textAlignVertical(Vertical.CENTER));
        return l;
    }

    // shrinks the font so the text fits the width, but never below minSize
    private float fitFontSize(String text, int width, float normalSize, float minSize) {
        // font is null until the screen has been initialised, so in that case the width is
        // estimated at 6 px per character.
        int textWidth = font == null ? text.length() * 6 : font.width(text);
        if (textWidth <= 0 || textWidth <= width) {
            return normalSize;
        }
        // The font scales by width over text width, clamped to the range minSize..normalSize. For
        // example, a 150 px name in 122 px gives 9 * 122 / 150 ≈ 7.32. A 183 px name gives 6.0,
        // which is raised to 6.4.
        return Math.max(minSize, Math.min(normalSize, normalSize * width / textWidth));
    }

    /**
     * Hover and pressed states share one texture, and every state uses the EDGE border.
     */
    private Button ldlibBtn(String label, int normal, int hover) {
        Button b = new Button();
        b.setText(Component.literal(label));
        b.buttonStyle(s -> s
                .baseTexture(rect(normal, EDGE))
                .hoverTexture(rect(hover, EDGE))
                .pressedTexture(rect(hover, EDGE)));
        b.textStyle(s -> s
                .textColor(TEXT_LIGHT)
                .textShadow(false)
                .fontSize(9f)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        return b;
    }

    /**
     * The digit-only validator means a minus sign, a decimal point or a space cannot be typed into
     * these fields.
     */
    private TextField numField(String initial, Consumer<String> responder) {
        TextField f = new TextField()
                .setText(initial)
                .setTextResponder(responder)
                .setCharValidator(Character::isDigit);
        f.style(s -> s.backgroundTexture(fieldBg()));
        f.textFieldStyle(s -> s.textColor(TEXT_FIELD).fontSize(8f));
        return f;
    }

    /**
     * A fluid trade id is drawn as a bucket-volume fluid stack. Any other id is parsed as a
     * resource location and looked up as an item. An id that fails to parse, gives an empty item
     * stack, or throws during lookup falls through to the barrier icon.
     */
    private UIElement tradeIcon(String tradeId) {
        UIElement el = new UIElement().layout(l -> l.width(16).height(16));
        el.setAllowHitTest(false);
        try {
            if (ContractBoard.isFluidTradeId(tradeId)) {
                FluidStack fs = ContractBoard.fluidStackFromTradeId(tradeId, FluidType.BUCKET_VOLUME);
                if (!fs.isEmpty()) {
                    el.style(s -> s
                            .backgroundTexture(new FluidStackTexture(fs))
                            .tooltips(Component.literal(displayName(tradeId))));
                    return el;
                }
            }
            ResourceLocation id = ResourceLocation.tryParse(tradeId);
            if (id != null) {
                // If the looked-up item yields an empty stack, this branch is skipped and the
                // barrier fallback is used.
                ItemStack stk = new ItemStack(BuiltInRegistries.ITEM.get(id));
                if (!stk.isEmpty()) {
                    el.style(s -> s
                            .backgroundTexture(new ItemStackTexture(stk))
                            .tooltips(stk.getHoverName()));
                    return el;
                }
            }
        } catch (Exception ignored) {}
        // unknown trade id: show a barrier with the raw id as tooltip
        ItemStack fallback = new ItemStack(Items.BARRIER);
        el.style(s -> s
                .backgroundTexture(new ItemStackTexture(fallback))
                .tooltips(Component.literal(tradeId)));
        return el;
    }

    /**
     * Only plain, splash and lingering potions qualify. A missing potion component, or a potion
     * holder without a registry key, returns "", which sends the caller on to the fluid and item
     * checks.
     */
    private String potionTradeId(ItemStack stack) {
        if (stack.getItem() != Items.POTION
                && stack.getItem() != Items.SPLASH_POTION
                && stack.getItem() != Items.LINGERING_POTION) {
            return "";
        }
        PotionContents c = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return c.potion()
                .flatMap(h -> h.unwrapKey())
                .map(k -> ContractBoard.potionFluidTradeId(k.location()))
                .orElse("");
    }

    /**
     * Liquid-block items are checked first, through their default block state's fluid. Otherwise
     * the fluid registry is scanned for a fluid whose bucket item equals this stack's item.
     * Fluids.EMPTY means no match was found.
     */
    private Fluid fluidFromBucket(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof LiquidBlock) {
            // A block item whose block is a fluid block maps to that fluid. A block that is only
            // waterlogged by default, such as coral, keeps its own item id.
            Fluid f = src(bi.getBlock().defaultBlockState().getFluidState().getType());
            if (f != Fluids.EMPTY) {
                return f;
            }
        }
        // For example, a lava bucket is not a BlockItem, so the scan finds lava, whose getBucket
        // returns the lava bucket, and src returns lava's source form.
        for (Fluid f : BuiltInRegistries.FLUID) {
            if (f != Fluids.EMPTY && f.getBucket() == stack.getItem()) {
                return src(f);
            }
        }
        return Fluids.EMPTY;
    }

    /**
     * Flowing variants map to their source fluid, so flowing and still forms give the same trade
     * id.
     */
    private Fluid src(Fluid f) {
        return f instanceof FlowingFluid ff ? ff.getSource() : f;
    }

    /**
     * Potion ids are tested before general fluid ids, so an id that matches both uses the potion
     * naming. Any unresolvable id, or any exception, returns the raw id.
     */
    private String displayName(String tradeId) {
        try {
            if (ContractBoard.isPotionFluidTradeId(tradeId)) {
                return potionDisplayName(tradeId);
            }
            if (ContractBoard.isFluidTradeId(tradeId)) {
                return ContractBoard.tradeName(tradeId).getString();
            }
            ResourceLocation id = ResourceLocation.tryParse(tradeId);
            if (id == null) {
                return tradeId;
            }
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id));
            if (s.isEmpty()) {
                return tradeId;
            }
            return s.getHoverName().getString();
        } catch (Exception e) {
            return tradeId;
        }
    }

    /**
     * This builds a potion item stack to get its display name. It adds "Long " or "Strong " when
     * the potion path carries that prefix and the name does not already. For example, path
     * "long_swiftness" with a name of "Potion of Swiftness" gives "Long Potion of Swiftness".
     */
    private String potionDisplayName(String tradeId) {
        ResourceLocation potionId = ContractBoard.potionIdFromTradeId(tradeId);
        if (potionId == null) {
            return ContractBoard.tradeName(tradeId).getString();
        }
        return BuiltInRegistries.POTION.getHolder(potionId)
                .map(holder -> {
                    String name = PotionContents.createItemStack(Items.POTION, holder).getHoverName().getString();
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    String path = potionId.getPath();
                    if (path.startsWith("long_") && !lowerName.startsWith("long ")) {
                        return "Long " + name;
                    }
                    if (path.startsWith("strong_") && !lowerName.startsWith("strong ")) {
                        return "Strong " + name;
                    }
                    return name;
                })
                .orElseGet(() -> ContractBoard.tradeName(tradeId).getString());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render draws the background first, once a frame, and tooltips come last, so
        // they appear over everything else.
        super.render(g, mx, my, pt);
        renderTooltip(g, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // These two fills draw a one-pixel OUTER frame around the BODY fill.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, OUTER);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, BODY);

        g.fill(leftPos + 4, topPos + 3, leftPos + imageWidth - 4, topPos + HEADER_H - 1, PANEL);
        // This is a one-pixel EDGE line under the header panel, at y = 22.
        g.fill(leftPos + 3, topPos + HEADER_H - 2, leftPos + imageWidth - 3, topPos + HEADER_H - 1, EDGE);

        g.drawString(font, Component.translatable("container.createdeliveryrequired.admin_market"),
                leftPos + 6, topPos + 8, TEXT_TITLE, false);

        String cnt = prices.size() + " entries";
        // The count is right-aligned so that it ends 62 px from the right edge, just before the "+
        // Add" button.
        g.drawString(font, cnt, leftPos + imageWidth - 62 - font.width(cnt), topPos + 8, TEXT_MUTED, false);

        boolean idHov = mx >= idAbsX() && mx < idAbsX() + 18
                && my >= idAbsY() && my < idAbsY() + 18;
        // A 20x20 EDGE frame is drawn first, then the 18x18 inner fill. The "?" appears only while
        // nothing has been identified.
        g.fill(idAbsX() - 1, idAbsY() - 1, idAbsX() + 19, idAbsY() + 19, EDGE);
        g.fill(idAbsX(), idAbsY(), idAbsX() + 18, idAbsY() + 18, idHov ? ID_HOV : ID_BG);
        if (identifiedItem.isEmpty()) {
            g.drawCenteredString(font, "?", idAbsX() + 9, idAbsY() + 5, TEXT_MUTED);
        }

        int hdrY = topPos + HEADER_H;
        // The column-header strip runs from y 24 to 36, ending where the list begins at LIST_Y.
        g.fill(leftPos + LIST_X, hdrY, leftPos + LIST_X + SCRL_W, hdrY + COL_HDR_H, TRACK);
        g.drawString(font, "Item", leftPos + LIST_X + COL_NAME, hdrY + 2, TEXT_HDR, false);
        g.drawString(font, "Contract", leftPos + LIST_X + COL_CONTRACT, hdrY + 2, TEXT_HDR, false);
        g.drawString(font, "Market", leftPos + LIST_X + COL_MARKET, hdrY + 2, TEXT_HDR, false);

        // The LDLib widget is drawn here, before the inventory panel, so the panel is painted over
        // anything the widget draws below y 159.
        modularUI.getWidget().render(g, mx, my, pt);

        // invPY = topPos + 159, which is 13 px above the first inventory slot row at 172.
        int invPY = topPos + 172 - 13;
        g.fill(leftPos + 4, invPY, leftPos + imageWidth - 4, topPos + imageHeight - 4, PANEL);
        g.fill(leftPos + 4, invPY, leftPos + imageWidth - 4, invPY + 1, EDGE);

        // The main inventory slot backdrops are drawn as three rows of nine at y 172, 190 and 208,
        // each 18 px apart.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                drawSlot(g, 89 + c * 18, 172 + r * 18);
            }
        }
        for (int c = 0; c < 9; c++) {
            drawSlot(g, 89 + c * 18, 230);
        }
        // This is a one-pixel EDGE line at y 227, spanning 9 * 18 + 2 px, between the third slot
        // row (which ends at 226) and the hotbar at 230.
        g.fill(leftPos + 89 - 1, topPos + 230 - 3, leftPos + 89 + 9 * 18 + 1, topPos + 230 - 2, EDGE);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Only the inventory title is drawn here, at offsets relative to the screen. The container
        // title is drawn in renderBg with its own translation key.
        g.drawString(font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, TEXT_MUTED, false);
    }

    /**
     * An empty item or blank id clears the icon and tooltip. A fluid id shows the fluid. Anything
     * else shows a one-count copy of the identified stack.
     */
    private void syncIdentifiedIcon() {
        if (identifiedIcon == null) {
            return;
        }
        if (identifiedItem.isEmpty() || identifiedId.isBlank()) {
            identifiedIcon.style(s -> s
                    .backgroundTexture(IGuiTexture.EMPTY)
                    .tooltips(Component.empty()));
            return;
        }

        // An id taken from a bucket or liquid block is shown as its fluid rather than as the item
        // that was clicked.
        if (ContractBoard.isFluidTradeId(identifiedId)) {
            FluidStack stack = ContractBoard.fluidStackFromTradeId(identifiedId, FluidType.BUCKET_VOLUME);
            if (!stack.isEmpty()) {
                identifiedIcon.style(s -> s
                        .backgroundTexture(new FluidStackTexture(stack))
                        .tooltips(Component.literal(displayName(identifiedId))));
                return;
            }
        }

        identifiedIcon.style(s -> s
                .backgroundTexture(new ItemStackTexture(identifiedItem.isEmpty()
                        ? new ItemStack(Items.BARRIER)
                        : identifiedItem.copyWithCount(1)))
                .tooltips(identifiedItem.isEmpty() ? Component.literal(identifiedId) : identifiedItem.getHoverName()));
    }

    /**
     * rx and ry are relative to the screen origin. This draws an 18x18 SLOT_EDGE square with a
     * 16x16 SLOT fill inset by one pixel.
     */
    private void drawSlot(GuiGraphics g, int rx, int ry) {
        g.fill(leftPos + rx - 1, topPos + ry - 1, leftPos + rx + 17, topPos + ry + 17, SLOT_EDGE);
        g.fill(leftPos + rx, topPos + ry, leftPos + rx + 16, topPos + ry + 16, SLOT);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The identify slot is checked first, so clicks on it never reach the LDLib widgets or
        // vanilla slot handling.
        if (isOverIdSlot(mx, my)) {
            handleIdentifyClick(button);
            return true;
        }
        // Next the LDLib widgets get the click. Only clicks they do not handle reach the vanilla
        // slot logic.
        if (modularUI.getWidget().mouseClicked(mx, my, button)) {
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    // input events go to the LDLib UI first, then to the vanilla screen
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (modularUI.getWidget().mouseReleased(mx, my, button)) {
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (modularUI.getWidget().mouseDragged(mx, my, button, dx, dy)) {
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (modularUI.getWidget().mouseScrolled(mx, my, sx, sy)) {
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // If a focused LDLib field consumes the key, vanilla never sees it, so vanilla bindings
        // such as the inventory key do not act while the field is in use.
        if (modularUI.getWidget().keyPressed(key, scan, mod)) {
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    public boolean charTyped(char c, int mod) {
        // typed characters reach focused LDLib text fields through this
        if (modularUI.getWidget().charTyped(c, mod)) {
            return true;
        }
        return super.charTyped(c, mod);
    }

    /**
     * This is a vanilla Button with a custom look: an EDGE border, a fill that changes on hover or
     * focus, and centred light text. The narration supplier just returns the default narration.
     */
    private net.minecraft.client.gui.components.Button makeVanillaBtn(int ax, int ay, int w, int h,
            String label, Runnable action) {
        return new net.minecraft.client.gui.components.Button(ax, ay, w, h, Component.literal(label),
                btn -> action.run(), s -> s.get()) {
            @Override
            protected void renderWidget(GuiGraphics g, int mmx, int mmy, float p) {
                int col = isHoveredOrFocused() ? ACTION_HOV : ACTION;
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), EDGE);
                g.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, col);
                g.drawCenteredString(AdminScreen.this.font, getMessage(), getX() + getWidth() / 2, getY() + 2, TEXT_LIGHT);
            }
        };
    }
}
