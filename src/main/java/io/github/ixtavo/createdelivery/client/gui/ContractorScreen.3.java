package io.github.ixtavo.createdelivery.client.gui;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.appliedenergistics.yoga.YogaAlign;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaJustify;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {
    private List<ContractOffer> offers;
    
    private final List<Button> rowButtons = new ArrayList<>();
    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    /**
     * Starts at -1, which never equals a row index, so the first refreshSelection call always
     * restyles the rows.
     */
    private int renderedSelectedOffer = -1;
    private int selectedOffer = 0;
    private int sellListingPrice = 1;
    private int requestListingPrice = 1;
    
    /**
     * Integer.MAX_VALUE is the starting amount and the value selectOffer resets it to. The real
     * amount is set later through setSelectedAmount, from the scroller or the field.
     */
    private int selectedAmount = Integer.MAX_VALUE;
    private boolean amountInputEmpty = false;
    /**
     * While this is true, the listing price field's responder ignores text changes, so they are
     * not written back to either listing price.
     */
    private boolean listingPriceSyncing = false;
    
    private UIElement rankProgressFill;
    private UIElement detailIcon;
    
    private Label detailTitle;
    private Label detailStars;
    private Label detailItem;
    private Label detailCount;
    private Label detailDistance;
    private Label detailTime;
    private Label detailRewardTitle;
    private UIElement detailReward;
    private Label detailAmountTitle;
    private Scroller.Horizontal amountScroller;
    private TextField amountField;
    private TextField listingPriceField;
    private UIElement amountControls;
    private UIElement listingPriceControls;
    private Label timeRemainingLabel;
    
    private Label deliveryProgressLabel;
    private Label demandProgressLabel;
    private UIElement timeProgressBar;
    private UIElement deliveryProgressBar;
    private UIElement timeProgressFill;
    private UIElement deliveryProgressFill;
    private UIElement demandProgressFill;
    private UIElement deliveryProgressSection;
    private UIElement demandSectionUi;

    private enum ContractorTab {
        AVAILABLE,
        TAKEN,
        PLAYER_MARKET
    }

    private Button createOfferRow(int index, ContractOffer offer) {
        ItemStack requested = stackFor(offer.requestedItemId(), 1);
        Button row = new Button()
                .noText()
                .setOnClick(event -> selectOffer(index))
                .buttonStyle(style -> style
                        .baseTexture(rowTexture(false))
                        .hoverTexture(rowHoverTexture(false))
                        .pressedTexture(rowTexture(false)));
        // The width adds up from its parts: padding 4+4, icon 16, text column 103, meta 50, and
        // two 5px gaps, for a total of 187.
        row.layout(layout -> layout.width(187).height(48).paddingAll(4).gapAll(5).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER));

        int demandTotal = menu.demandTotal(index);
        int demandSupplied = menu.demandSupplied(index);
        // The market branch never reads this value, so 0 there is only a placeholder.
        int tooltipPricePerPiece = menu.isMarket() ? 0 : contractRewardPreview(offer, 1, menu.rankIndex());
        int baseMarketSupply = menu.marketSupplyForOffer(offer);
        // Remaining demand is total minus supplied, floored at 0. For example, 64 total with 70
        // supplied gives 0. When no total is tracked (0), it falls back to the market supply in
        // market mode, or to the offer's own demand otherwise.
        int effectiveRowDemand = menu.isMarket()
                ? (demandTotal > 0 ? Math.max(0, demandTotal - demandSupplied) : baseMarketSupply)
                : (demandTotal > 0 ? Math.max(0, demandTotal - demandSupplied) : offer.demand());
        String demandStr = formatDemand(effectiveRowDemand);
        // Unit price is the reward divided by the piece count, and the result is never below 1.
        // Reward 25 for 10 pieces gives 2 (integer division). Reward 5 for 10 pieces gives 0,
        // which is raised to 1. A count of 0 is treated as 1.
        int marketUnitPrice = menu.isMarket() ? Math.max(1, offer.rewardSpurs() / Math.max(1, offer.requestedCount())) : 0;
        row.style(style -> {
            if (menu.isMarket()) {
                style.tooltips(
                    offer.title(),
                    Component.literal(marketUnitPrice + " spur/pc"),
                    Component.literal("Supply: " + demandStr + " pc"),
                    Component.translatable("label.createdeliveryrequired.delivery_distance", offer.deliveryDistanceBlocks()),
                    Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()));
                // Market tooltips end here, so they carry no per-piece contract price and no
                // rating line.
                return;
            }
            Component demandLine = effectiveRowDemand > 0
                    ? Component.literal("Demand: " + demandStr + " pc")
                    : Component.translatable("label.createdeliveryrequired.demand_none");
            style.tooltips(
                offer.title(),
                Component.translatable("label.createdeliveryrequired.price_per_piece", tooltipPricePerPiece),
                demandLine,
                Component.translatable("label.createdeliveryrequired.delivery_distance", offer.deliveryDistanceBlocks()),
                Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()) ,
                Component.translatable("label.createdeliveryrequired.contract_rating", ratingStars(offer)));
        });

        UIElement textColumn = new UIElement()
                .layout(layout -> layout.width(103).height(40).flexDirection(YogaFlexDirection.COLUMN).justifyContent(YogaJustify.CENTER).gapAll(1));
        Label titleLabel = fittedLabel(offer.title(), 0xFF2B1711, Horizontal.LEFT, 103, 0.86F, 0.60F);
        titleLabel.layout(layout -> layout.width(103).height(11));
        Label itemLabel = fittedLabel(displayNameForTrade(offer.requestedItemId(), requested), 0xFF4F382B, Horizontal.LEFT, 103, 0.82F, 0.58F);
        itemLabel.layout(layout -> layout.width(103).height(9));
        
        Label requestLabel;
        if (menu.isMarket()) {
            requestLabel = label(Component.literal(marketUnitPrice + "/pc | " + demandStr + " supply"), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        } else {
            // Once no demand remains, the row shows the delivery distance in place of the demand
            // figure.
            String demandText = effectiveRowDemand > 0
                    ? "%s/pc | %s demand".formatted(offer.pricePerPiece(), formatDemand(effectiveRowDemand))
                : "%s/pc | %sm out".formatted(offer.pricePerPiece(), offer.deliveryDistanceBlocks());
            requestLabel = label(Component.literal(demandText), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        }
        requestLabel.layout(layout -> layout.width(103).height(8));
        textColumn.addChildren(titleLabel, itemLabel, requestLabel);

        UIElement meta = new UIElement()
            .layout(layout -> layout.width(50).height(40).flexDirection(YogaFlexDirection.COLUMN).justifyContent(YogaJustify.CENTER));
        meta.addChildren(
            label(menu.isMarket() ? Component.translatable("label.createdeliveryrequired.market_listing") : Component.literal(ratingStars(offer)), accentColor(), Horizontal.RIGHT, TextWrap.HIDE, 0.82F),
            label(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_ready_short", offer.timeLimitMinutes())
                : Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()), 0xFF654332, Horizontal.RIGHT, TextWrap.HIDE, 0.82F));
        row.addChildren(tradeIcon(offer.requestedItemId(), requested, 16, 16, requested.getHoverName()), textColumn, meta);
        return row;
    }

    private UIElement createDetailsPanel() {
        UIElement details = new UIElement();
        place(details, 237, 75, 159, 119);

        detailIcon = place(new UIElement(), 0, 0, 16, 16);
        detailTitle = place(label(Component.empty(), 0xFF2B1711, Horizontal.LEFT, TextWrap.HIDE, 0.92F), 21, 0, 132, 10);
        // The negative y places the stars above the panel's origin, over the title row.
        detailStars = place(label(Component.empty(), accentColor(), Horizontal.RIGHT, TextWrap.HIDE, 0.78F), 102, -13, 54, 10);
        
        // Item name + item count (right-aligned)
        detailItem = place(label(Component.empty(), 0xFF5E4938, Horizontal.LEFT, TextWrap.HIDE, 0.86F), 0, 23, 126, 10);
        detailCount = place(label(Component.empty(), 0xFF5E4938, Horizontal.RIGHT), 130, 23, 26, 10);
        
        // Distance + time limit (right-aligned)
        detailDistance = place(label(Component.empty(), 0xFF5E4938, Horizontal.LEFT), 0, 35, 96, 10);
        detailTime = place(label(Component.empty(), 0xFF5E4938, Horizontal.RIGHT), 106, 35, 50, 10);
        
        detailReward = place(new UIElement().layout(layout -> layout.flexDirection(YogaFlexDirection.ROW).gapAll(2).alignItems(YogaAlign.CENTER)), 0, 59, 156, 12);

        details.addChildren(
                detailIcon,
                detailTitle,
                detailStars,
                detailItem,
                detailCount,
                detailDistance,
                detailTime,
                detailRewardTitle = place(label(Component.translatable("label.createdeliveryrequired.reward_on_delivery"), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.86F), 0, 47, 84, 10),
                detailReward,
                place(progressSection(Component.empty(), 0xFFD9A629, 1F, true), 0, 73, 156, 10),
                deliveryProgressSection = place(progressSection(Component.empty(), 0xFF48A65A, 0F, false), 0, 85, 156, 10),
                demandSectionUi = place(demandProgressSection(), 0, 85, 156, 10),
                createAmountControls(),
                createListingPriceControls());
        return details;
    }

    private UIElement createListingPriceControls() {
        UIElement controls = new UIElement()
                .layout(layout -> layout.width(156).height(12).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER).gapAll(3));

        Label priceLabel = label(Component.translatable("label.createdeliveryrequired.price_per_piece_short"), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        priceLabel.layout(layout -> layout.width(66).height(10));

        listingPriceField = new TextField()
                .setText("1")
                .setTextResponder(text -> {
                    // Listing prices apply only to the TAKEN tab (sell price) and the
                    // PLAYER_MARKET tab (request price). Edits made on AVAILABLE are ignored.
                    if (listingPriceSyncing || selectedTab == ContractorTab.AVAILABLE) {
                        return;
                    }
                    // A cleared field is flagged as empty instead of being reset to 1, so the
                    // player can erase the number and type a new one.
                    if (text == null || text.isBlank()) {
                        setActivePriceInputEmpty(true);
                        refreshDetails();
                        return;
                    }
                    int price = parsePositiveInt(text, 1);
                    setActivePriceInputEmpty(false);
                    if (selectedTab == ContractorTab.PLAYER_MARKET) {
                        requestListingPrice = price;
                    } else if (selectedTab == ContractorTab.TAKEN) {
                        sellListingPrice = price;
                    }
                    refreshDetails();
                })
                .setCharValidator(Character::isDigit)
                .setTextValidator(text -> {
                    // Empty text is accepted so the field can be cleared. Anything else must parse
                    // as an int of at least 1. Digits-only input cannot hold a sign, but a number
                    // too large for an int throws and is rejected.
                    if (text == null || text.isEmpty()) {
                        return true;
                    }
                    try {
                        return Integer.parseInt(text) >= 1;
                    } catch (NumberFormatException ignored) {
                        return false;
                    }
                });
        listingPriceField.layout(layout -> layout.width(64).height(12));
        listingPriceField.textFieldStyle(style -> style.fontSize(6.4800005F));
        listingPriceField.style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));

        controls.addChildren(priceLabel, listingPriceField);
        listingPriceControls = place(controls, 0, 111, 156, 12);
        // The listing price row starts hidden.
        listingPriceControls.setDisplay(false);
        return listingPriceControls;
    }

    private UIElement createAmountControls() {
        // The payload limit for an empty trade id sets the scroller's upper bound when the
        // controls are built.
        int maxPayload = menu.maxMarketPayloadForTrade("");
        UIElement controls = new UIElement()
                .layout(layout -> layout.width(156).height(12).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER).gapAll(3));

        detailAmountTitle = label(Component.translatable("label.createdeliveryrequired.amount"), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        detailAmountTitle.layout(layout -> layout.width(38).height(10));

        amountScroller = new Scroller.Horizontal();
        amountScroller.setRange(1.0F, maxPayload)
                .setValue(1.0F)
                .setScrollBarSize(20.0F)
                .scrollerStyle(style -> style.scrollDelta(0.01F))
                .setOnValueChanged(value -> setSelectedAmount(Math.max(1, Math.round(value)), true));
        amountScroller.layout(layout -> layout.width(58).height(10));
        amountScroller.style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));

        amountField = new TextField()
                .setText("1")
                .setTextResponder(text -> {
                    // A blank field is flagged as empty. Unlike the price field, this one has no
                    // character validator, so any non-numeric text falls through to the parse
                    // below.
                    if (text == null || text.isBlank()) {
                        setActiveAmountInputEmpty(true);
                        refreshDetails();
                        return;
                    }
                    try {
                        setSelectedAmount(Integer.parseInt(text), true);
                    } catch (NumberFormatException ignored) {
                        // Keep the previous amount while the player is mid-edit.
                    }
                });
        configureAmountFieldRange(maxPayload);
        amountField.layout(layout -> layout.width(48).height(12));
        amountField.textFieldStyle(style -> style.fontSize(6.4800005F));
        amountField.style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));

        controls.addChildren(
                detailAmountTitle,
                amountScroller,
                amountField);
        amountControls = place(controls, 0, 97, 156, 12);
        return amountControls;
    }

    private UIElement progressSection(Component title, int fillColor, float progress, boolean time) {
        UIElement section = new UIElement();
        Label value = place(label(title, 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.72F), 0, 0, 74, 8);
        if (time) {
            timeRemainingLabel = value;
        } else {
            deliveryProgressLabel = value;
        }
        section.addChild(value);
        UIElement bar = progressBar(80, 4, fillColor, progress, time);
        if (time) {
            timeProgressBar = bar;
        } else {
            deliveryProgressBar = bar;
        }
        section.addChild(place(bar, 76, 2, 80, 4));
        return section;
    }

    private UIElement demandProgressSection() {
        UIElement section = new UIElement();
        demandProgressLabel = place(label(Component.empty(), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.72F), 0, 0, 96, 8);
        section.addChild(demandProgressLabel);
        UIElement bar = new UIElement().layout(layout -> layout.width(58).height(4)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        demandProgressFill = place(progressFill(0xFFC16F3D), 0, 0, 0, 4);
        bar.addChild(demandProgressFill);
        section.addChild(place(bar, 98, 2, 58, 4));
        return section;
    }

    private UIElement progressBar(int width, int height, int fillColor, float progress) {
        // Passing null selects the Boolean overload, which means the fill is not stored in any
        // field.
        return progressBar(width, height, fillColor, progress, (Boolean) null);
    }

    private UIElement progressBar(int width, int height, int fillColor, float progress, boolean time) {
        return progressBar(width, height, fillColor, progress, Boolean.valueOf(time));
    }

    private UIElement progressBar(int width, int height, int fillColor, float progress, Boolean detailTimeBar) {
        UIElement bar = new UIElement().layout(layout -> layout.width(width).height(height)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        UIElement fill = place(progressFill(fillColor), 0, 0, progressWidth(width, progress), height);
        // Only the detail panel's bars are tracked: true stores the time fill, false stores the
        // delivery fill, and null stores neither.
        if (detailTimeBar != null) {
            if (detailTimeBar) {
                timeProgressFill = fill;
            } else {
                deliveryProgressFill = fill;
            }
        }
        bar.addChild(fill);
        return bar;
    }

    private UIElement rankProgressBar(int width, int height) {
        UIElement bar = new UIElement().layout(layout -> layout.width(width).height(height)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        rankProgressFill = place(progressFill(0xFF48A65A), 0, 0, progressWidth(width, rankProgress()), height);
        bar.addChild(rankProgressFill);
        return bar;
    }

    private Button createAcceptButton() {
        Button accept = new Button()
                .setText(Component.translatable("button.createdeliveryrequired.accept_contract"))
                .textStyle(style -> style
                        .textColor(0xFFF8E7C8)
                        .textShadow(false)
                        .textAlignHorizontal(Horizontal.CENTER)
                        .textAlignVertical(Vertical.CENTER)
                        .fontSize(9.900001F))
                .buttonStyle(style -> style
                        .baseTexture(rect(accentColor(), outerColor()))
                        .hoverTexture(rect(actionHoverColor(), outerColor()))
                        .pressedTexture(rect(actionPressedColor(), outerColor())))
                .setOnClick(event -> {
                    // Clicks are ignored when no client game mode exists.
                    if (minecraft == null || minecraft.gameMode == null) {
                        return;
                    }
                    // On a P2P terminal, every tab routes to the player market action. This check
                    // must come before the TAKEN branch, or a P2P terminal would cancel the
                    // contract instead.
                    if ((selectedTab == ContractorTab.AVAILABLE || selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)
                            && menu.isP2PTerminal()) {
                        submitPlayerMarketAction();
                        return;
                    }
                    // Outside market mode, the TAKEN tab's button cancels the contract instead of
                    // accepting one.
                    if (selectedTab == ContractorTab.TAKEN && !menu.isMarket()) {
                        submitCancelContract();
                        return;
                    }
                    if (offers.isEmpty()) {
                        return;
                    }
                    // Submission continues only when slot 0 of the clipboard container holds a
                    // blank clipboard.
                    if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                        return;
                    }
                    int amount = amountForSubmission();
                    if (amount < 1) {
                        return;
                    }
                    // The offer is identified by its index in the current list, together with the
                    // contractor position and the mode.
                    PacketDistributor.sendToServer(new ServerboundContractorActionPayload(menu.contractorPos(), menu.mode(), selectedOffer, amount));
                });
        // Right-aligned with a 4px margin inside the 404px wide screen
        int acceptWidth = 120;
        // 404 - 120 - 4 = 280.
        int acceptX = 404 - acceptWidth - 4;
        int acceptY = 200;
        place(accept,
                acceptX,
                acceptY,
                acceptWidth,
                20);
        return accept;
    }

    private void addSlotBackgrounds(UIElement root) {
        // These are two standalone slots at x 180, separate from the inventory grid.
        root.addChild(slotBackground(180, 206));
        root.addChild(slotBackground(180, 232));

        // Player inventory slots (3x9)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The three inventory rows sit at y 212, 230 and 248, with 18px spacing.
                root.addChild(slotBackground(12 + col * 18, 212 + row * 18));
            }
        }
        // Hotbar (9)
        for (int col = 0; col < 9; col++) {
            // The hotbar sits at y 270, 4px below the last inventory row, which ends at 266.
            root.addChild(slotBackground(12 + col * 18, 270));
        }
    }

    private UIElement slotBackground(int slotX, int slotY) {
        // The 18px square is offset by -1 to frame the 16px slot with a 1px border. Hit testing is
        // off so clicks reach the slot underneath.
        return place(panel(0xFF2B1711, 0xFF6F4C38).setAllowHitTest(false), slotX - 1, slotY - 1, 18, 18);
    }

    private void selectOffer(int index) {
        // Row indices are captured when the rows are built, so they are checked against the
        // current offer list.
        if (index < 0 || index >= offers.size()) {
            return;
        }
        // Offers that are not available cannot be selected
        if (!menu.isOfferAvailable(index)) {
            return;
        }
        selectedOffer = index;
        // Both the amount and the empty flag are reset so the new offer does not inherit the
        // previous offer's amount.
        selectedAmount = Integer.MAX_VALUE;
        amountInputEmpty = false;
        resetAmountWidgetSync();
        refreshSelection();
        refreshDetails();
    }

    private void refreshSelection() {
        // Rows are restyled only when the selection actually changed.
        if (renderedSelectedOffer == selectedOffer) {
            return;
        }
        renderedSelectedOffer = selectedOffer;
        for (int index = 0; index < rowButtons.size(); index++) {
            boolean selected = index == selectedOffer;
            // selected is a fresh local in each iteration, so each style lambda captures its own
            // row's state.
            rowButtons.get(index).buttonStyle(style -> style
                    .baseTexture(rowTexture(selected))
                    .hoverTexture(rowHoverTexture(selected))
                    .pressedTexture(rowTexture(selected)));
        }
    }

}
