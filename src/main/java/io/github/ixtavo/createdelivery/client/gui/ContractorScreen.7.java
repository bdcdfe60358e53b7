package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.appliedenergistics.yoga.YogaAlign;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaJustify;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {

    private final List<Button> rowButtons = new ArrayList<>();
    private List<ContractOffer> offers;
    private final List<Button> takenRowButtons = new ArrayList<>();
    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    private Button availableTabButton;
    private Button takenTabButton;
    private Button playerMarketTabButton;
    private Button p2pListingsButton;
    private Button p2pRequestsButton;
    private Button p2pPersonalButton;
    private ScrollerView availableList;
    private Button acceptButton;
    private ScrollerView takenList;
    private ScrollerView playerMarketList;
    private ScrollerView p2pLinkList;
    private String renderedTakenSignature = "";
    private String renderedAvailableOfferSignature = "";
    private long renderedAvailableEpoch = -1L;

    private int selectedOffer = 0;

    private int selectedTakenOrder = 0;

    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;
    private int selectedSellAmount = 1;
    private int selectedRequestAmount = 1;

    private int selectedAmount = Integer.MAX_VALUE;

    private boolean amountInputEmpty = false;
    private Label listTitleLabel;
    private UIElement detailIcon;
    private Label detailStars;
    private Label detailCount;
    private Label detailDistance;
    private Label detailTime;
    private Label detailRewardTitle;
    private UIElement detailReward;
    private Label detailAmountTitle;
    private Scroller.Horizontal amountScroller;
    private TextField amountField;
    private UIElement listingItemSlot;
    private Label listingItemSlotLabel;
    private UIElement listingPriceControls;
    private Label deliveryProgressLabel;
    private Label timeRemainingLabel;
    private UIElement timeProgressBar;
    private UIElement deliveryProgressBar;
    private UIElement deliveryProgressSection;
    private UIElement demandSectionUi;

    private boolean refreshAvailableOffers() {
        // Nothing can be rebuilt before the list widget exists or while there is no level or
        // player. Returning false tells the caller no rows were rebuilt.
        if (availableList == null || minecraft == null || minecraft.level == null || minecraft.player == null) {
            return false;
        }

        // A non-empty synced list is compared by content signature. An empty list falls back to
        // the refresh epoch, so a cleared list still rebuilds once when the server epoch moves.
        List<ContractOffer> syncedOffers = menu.syncedOffers();
        if (!syncedOffers.isEmpty()) {
            String offerSignature = offerSignature(syncedOffers);
            if (offerSignature.equals(renderedAvailableOfferSignature)) {
                return false;
            }
            offers = syncedOffers;
            rebuildAvailableRows();
            return true;
        }

        long epoch = currentRefreshEpoch();
        if (epoch == renderedAvailableEpoch) {
            return false;
        }
        offers = menu.syncedOffers();
        rebuildAvailableRows();
        return true;
    }

    /**
     * A P2P terminal always reports epoch 0, so for it an epoch change can never trigger a
     * rebuild; only a changed offer signature does.
     */
    private long currentRefreshEpoch() {
        if (menu.isP2PTerminal()) {
            return 0L;
        }
        return menu.refreshEpoch();
    }

    /**
     * Row buttons are indexed like offers, so hiding row i hides offer i. If the selected offer is
     * gone or out of range, selection moves to the first offer still available.
     */
    private void refreshAvailableRows() {
        boolean selectionVisible = selectedOffer >= 0
                && selectedOffer < offers.size()
                && menu.isOfferAvailable(selectedOffer);
        for (int index = 0; index < rowButtons.size(); index++) {
            boolean available = menu.isOfferAvailable(index);
            rowButtons.get(index).setDisplay(available);
            selectionVisible |= available && index == selectedOffer;
        }

        if (!selectionVisible) {
            selectFirstAvailableOffer();
        }
        refreshSelection();
        if (selectedTab == ContractorTab.AVAILABLE) {
            refreshDetailsIfChanged();
        }
    }

    /**
     * Every change of selection resets the amount to Integer.MAX_VALUE and clears the empty-input
     * flag, so no amount carries over from the previous offer. With no available offer, index 0 is
     * selected even if the list is empty.
     */
    private void selectFirstAvailableOffer() {
        for (int index = 0; index < offers.size(); index++) {
            if (menu.isOfferAvailable(index)) {
                selectedOffer = index;
                selectedAmount = Integer.MAX_VALUE;
                amountInputEmpty = false;
                resetAmountWidgetSync();
                return;
            }
        }
        selectedOffer = 0;
        selectedAmount = Integer.MAX_VALUE;
        amountInputEmpty = false;
        resetAmountWidgetSync();
    }

    private int availableOfferCount() {
        int count = 0;
        for (int index = 0; index < offers.size(); index++) {
            if (menu.isOfferAvailable(index)) {
                count++;
            }
        }
        return count;
    }

    private enum ContractorTab {
        AVAILABLE,
        TAKEN, PLAYER_MARKET,
    }

    private enum P2PBrowseMode {
        LISTINGS,
        REQUESTS,
        PERSONAL
    }

    /**
     * Choosing the mode already shown returns early so the current selection is kept. A real
     * change clears both selections, because their indices point into the previous mode's rows.
     */
    private void setP2PBrowseMode(P2PBrowseMode mode) {
        if (p2pBrowseMode == mode) {
            return;
        }
        p2pBrowseMode = mode;
        selectedPlayerMarketListing = -1;
        selectedP2PRequest = -1;
        styleP2PBrowseModeButtons();
        rebuildPlayerMarketRows();
        refreshPlayerMarketDetails();
    }

    private void setTab(ContractorTab tab) {
        selectedTab = tab;
        // In a P2P terminal each tab keeps its own amount: AVAILABLE uses the browse amount, TAKEN
        // the sell amount and PLAYER_MARKET the request amount. The amount and empty flag must be
        // set before resetAmountWidgetSync() so the widgets pick up the new tab's values.
        if (menu.isP2PTerminal()) {
            if (tab == ContractorTab.AVAILABLE) {
                selectedAmount = activeBrowseAmount();
            } else if (tab == ContractorTab.TAKEN) {
                selectedAmount = selectedSellAmount;
            } else if (tab == ContractorTab.PLAYER_MARKET) {
                selectedAmount = selectedRequestAmount;
            }
            amountInputEmpty = activeAmountInputEmpty();
            resetAmountWidgetSync();
            syncListingPriceField();
        }
        if (tab == ContractorTab.TAKEN) {
            if (menu.takenContractCount() > 0) {
                // Math.clamp throws when its minimum is above its maximum, so Math.max keeps the
                // upper bound at zero or more. This matters when takenContractCount() reports
                // contracts but activeContracts() is still empty.
                selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, Math.max(0, menu.activeContracts().size() - 1));
            }
        }
        // Every widget is null-checked because setTab can run before the layout has built them.
        if (availableList != null) {
            availableList.setDisplay(!menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
        }
        if (takenList != null) {
            takenList.setDisplay(!menu.isP2PTerminal() && tab == ContractorTab.TAKEN);
        }
        if (playerMarketList != null) {
            playerMarketList.setDisplay(menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
            // Browse mode uses a lower, taller list area than the other tabs.
            boolean browse = tab == ContractorTab.AVAILABLE;
            int listY = browse ? 97 : 76;
            int listHeight = browse ? 83 : 78;
            place(playerMarketList, 22, listY, 193, listHeight);
        }
        if (p2pLinkList != null) {
            place(p2pLinkList, 22, 76, 193, 78);
        }
        if (p2pListingsButton != null) {
            p2pListingsButton.setDisplay(menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
        }
        if (p2pRequestsButton != null) {
            p2pRequestsButton.setDisplay(menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
        }
        if (p2pPersonalButton != null) {
            p2pPersonalButton.setDisplay(menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
        }
        // The accept button shows on AVAILABLE and PLAYER_MARKET and always in a P2P terminal. On
        // TAKEN it shows only for contracts, not for markets.
        if (acceptButton != null) {
            boolean showForTaken = tab == ContractorTab.TAKEN
                    && !menu.isMarket()
                    && !menu.isP2PTerminal();
            acceptButton.setDisplay(tab == ContractorTab.AVAILABLE
                    || tab == ContractorTab.PLAYER_MARKET
                    || showForTaken
                    || (menu.isP2PTerminal()));
        }
        // In a P2P terminal the amount controls belong to browse and sell. Otherwise they belong
        // to AVAILABLE and PLAYER_MARKET. The field and its title below use the same rule and must
        // stay in step.
        if (amountScroller != null) {
            amountScroller.setDisplay(menu.isP2PTerminal()
                    ? tab == ContractorTab.AVAILABLE || tab == ContractorTab.TAKEN
                    : tab == ContractorTab.AVAILABLE || tab == ContractorTab.PLAYER_MARKET);
        }
        if (amountField != null) {
            amountField.setDisplay(menu.isP2PTerminal()
                    ? tab == ContractorTab.AVAILABLE || tab == ContractorTab.TAKEN
                    : tab == ContractorTab.AVAILABLE || tab == ContractorTab.PLAYER_MARKET);
        }
        if (detailAmountTitle != null) {
            detailAmountTitle.setDisplay(menu.isP2PTerminal()
                    ? tab == ContractorTab.AVAILABLE || tab == ContractorTab.TAKEN
                    : tab == ContractorTab.AVAILABLE || tab == ContractorTab.PLAYER_MARKET);
        }
        if (listingPriceControls != null) {
            listingPriceControls.setDisplay(menu.isP2PTerminal()
                    && (tab == ContractorTab.TAKEN || tab == ContractorTab.PLAYER_MARKET));
        }
        if (listingItemSlot != null) {
            listingItemSlot.setDisplay(menu.isP2PTerminal()
                    && (tab == ContractorTab.TAKEN || tab == ContractorTab.PLAYER_MARKET));
        }
        // The same item slot serves two uses: on PLAYER_MARKET it holds the item being requested,
        // on the other tabs the item being listed.
        if (listingItemSlotLabel != null) {
            listingItemSlotLabel.setText(tab == ContractorTab.PLAYER_MARKET
                    ? Component.translatable("label.createdeliveryrequired.p2p_request_item_slot")
                    : Component.translatable("label.createdeliveryrequired.player_market_list_slot"));
        }
        if (listTitleLabel != null) {
            listTitleLabel.setText(switch (tab) {
                case AVAILABLE -> menu.isP2PTerminal() ? Component.translatable("label.createdeliveryrequired.p2p_browse") : primaryListTitle();
                case TAKEN -> menu.isP2PTerminal() ? Component.translatable("label.createdeliveryrequired.p2p_sell") : takenListTitle();
                case PLAYER_MARKET -> Component.translatable("label.createdeliveryrequired.p2p_request");
            });
        }
        if (availableTabButton != null) {
            styleTabButton(availableTabButton, tab == ContractorTab.AVAILABLE);
        }
        if (takenTabButton != null) {
            styleTabButton(takenTabButton, tab == ContractorTab.TAKEN);
        }
        if (playerMarketTabButton != null) {
            styleTabButton(playerMarketTabButton, tab == ContractorTab.PLAYER_MARKET);
        }
        styleP2PBrowseModeButtons();
        // Listing and request indices belong to the rows built for the previous tab, so both
        // selections are cleared before the P2P lists are rebuilt.
        if (menu.isP2PTerminal()) {
            selectedPlayerMarketListing = -1;
            selectedP2PRequest = -1;
            rebuildPlayerMarketRows();
            rebuildP2PLinkRows();
            updateP2PLinkListDisplay();
        }
        refreshDetails();
    }

    private void styleP2PBrowseModeButtons() {
        styleP2PBrowseModeButton(p2pListingsButton, p2pBrowseMode == P2PBrowseMode.LISTINGS);
        styleP2PBrowseModeButton(p2pRequestsButton, p2pBrowseMode == P2PBrowseMode.REQUESTS);
        styleP2PBrowseModeButton(p2pPersonalButton, p2pBrowseMode == P2PBrowseMode.PERSONAL);
    }

    /**
     * Hover and pressed always use the highlight colour. Only the base colour tells the active
     * mode from the others. A null button is skipped.
     */
    private void styleP2PBrowseModeButton(Button button, boolean active) {
        if (button == null) {
            return;
        }
        int baseColor = active ? 0xFFC9D0CF : 0xFF7B8588;
        button.buttonStyle(style -> style
                .baseTexture(rect(baseColor, outerColor()))
                .hoverTexture(rect(0xFFC9D0CF, outerColor()))
                .pressedTexture(rect(0xFFC9D0CF, outerColor())));
    }

    private void styleTabButton(Button button, boolean active) {
        int baseColor = tabBaseColor(active);
        // The active tab hovers in its own base colour, so it gives no hover feedback.
        int hoverColor = active ? baseColor : tabHoverColor();
        button.buttonStyle(style -> style
                .baseTexture(rect(baseColor, outerColor()))
                .hoverTexture(rect(hoverColor, outerColor()))
                .pressedTexture(rect(baseColor, outerColor())));
    }

    /**
     * The signature is compared before anything is cleared, and rows are rebuilt only when it
     * changes. Because remaining seconds are part of it, the list rebuilds as the timers tick.
     */
    private void refreshTakenList() {
        List<ContractorMenu.ActiveContractView> activeContracts = menu.activeContracts();
        String signature = takenSignature(activeContracts, menu.takenContractCount());
        if (takenList == null || renderedTakenSignature.equals(signature)) {
            return;
        }

        renderedTakenSignature = signature;

        takenList.clearAllScrollViewChildren();
        takenRowButtons.clear();
        // The placeholder row gets orderIndex -1, so clicking it does nothing and it is never
        // highlighted. It is not added to takenRowButtons, so selection indices keep matching the
        // contract list.
        if (activeContracts.isEmpty()) {
            takenList.addScrollViewChild(takenInfoRow(
                    menu.isMarket()
                            ? Component.translatable("label.createdeliveryrequired.no_taken_market_orders")
                            : Component.translatable("label.createdeliveryrequired.no_taken_contracts"),
                    menu.isMarket()
                            ? Component.translatable("label.createdeliveryrequired.no_taken_market_orders_hint")
                            : Component.translatable("label.createdeliveryrequired.no_taken_contracts_hint"),
                    new ItemStack(Items.WRITABLE_BOOK), 0.0F, -1));
            return;
        }
        // The empty case has already returned, so size() - 1 is at least 0 and the clamp cannot
        // throw.
        selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, activeContracts.size() - 1);
        for (int index = 0; index < activeContracts.size(); index++) {
            ContractorMenu.ActiveContractView active = activeContracts.get(index);
            ItemStack item = takenRequestedItem(active);
            Button row = takenInfoRow(
                    takenTitle(active),
                    menu.isMarket()
                            ? Component.translatable(
                            "label.createdeliveryrequired.taken_market_order_status_time",
                            formatTime(active.remainingSeconds()))
                            : Component.translatable(
                            "label.createdeliveryrequired.taken_contract_row_status_progress",
                            active.deliveredCount(),
                            active.requestedCount(),
                            formatTime(active.remainingSeconds())),
                    item,
                    menu.isMarket() ? timeProgress(active) : deliveryProgress(active),
                    index);
            takenRowButtons.add(row);
            takenList.addScrollViewChild(row);
        }
        refreshTakenSelection();
    }

    /**
     * Count first, then one entry per contract. For example, a count of 1 with a contract in zone
     * 5, offer 2, 90 seconds left and rating 3 gives "1|5:2:90:3". Delivered count is not
     * included.
     */
    private String takenSignature(List<ContractorMenu.ActiveContractView> activeContracts, int count) {
        StringBuilder signature = new StringBuilder().append(count);
        for (ContractorMenu.ActiveContractView active : activeContracts) {
            signature.append('|')
                    .append(active.zoneId())
                    .append(':')
                    .append(active.offerIndex())
                    .append(':')
                    .append(active.remainingSeconds())
                    .append(':')
                    .append(active.rating());
        }
        return signature.toString();
    }

    private Button takenInfoRow(Component title, Component subtitle, ItemStack iconStack, float progress, int orderIndex) {
        Button row = new Button().noText().setOnClick(event -> {
            if (orderIndex >= 0) {
                selectedTakenOrder = orderIndex;
                refreshTakenSelection();
                refreshTakenDetails();
            }
        })
                .buttonStyle(style -> style
                        .baseTexture(rowTexture(orderIndex >= 0 && orderIndex == selectedTakenOrder))
                        .hoverTexture(rowHoverTexture(orderIndex >= 0 && orderIndex == selectedTakenOrder))
                        .pressedTexture(rowTexture(orderIndex >= 0 && orderIndex == selectedTakenOrder)));
        // Widths add up to the row: 4 + 16 icon + 5 gap + 154 text + 4 = 183, which fits within
        // 187. The text column height 30 is the row height 38 minus 8 of padding.
        row.layout(layout -> layout
                        .width(187)
                        .height(38)
                        .paddingAll(4)
                        .flexDirection(YogaFlexDirection.ROW)
                        .alignItems(YogaAlign.CENTER)
                        .gapAll(5))
                .style(style -> style.tooltips(title, subtitle));
        // Children stack as 12 title + 2 + 4 bar + 2 + 8 subtitle = 28, which fits the 30-high
        // column. The 150-wide bar fits inside the 154 width.
        UIElement textColumn = new UIElement()
                .layout(layout -> layout
                .width(154)
                        .height(30)
                        .flexDirection(YogaFlexDirection.COLUMN)
                        .justifyContent(YogaJustify.CENTER)
                        .gapAll(2));
        Label titleLabel = fittedLabel(title, 0xFF2B1711, Horizontal.LEFT, 154, 0.86F, 0.58F);
        titleLabel.layout(layout -> layout.width(154).height(12));
        Label subtitleLabel = label(subtitle, 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.72F);
        subtitleLabel.layout(layout -> layout.width(154).height(8));
        textColumn.addChildren(titleLabel, progressBar(150, 4, 0xFFD9A629, progress), subtitleLabel);
        row.addChildren(icon(iconStack, 16, 16, iconStack.getHoverName()), textColumn);
        return row;
    }

    private void refreshTakenSelection() {
        for (int index = 0; index < takenRowButtons.size(); index++) {
            boolean selected = index == selectedTakenOrder;
            takenRowButtons.get(index).buttonStyle(style -> style
                    .baseTexture(rowTexture(selected))
                    .hoverTexture(rowHoverTexture(selected))
                    .pressedTexture(rowTexture(selected)));
        }
    }

    /**
     * The taken tab shows the delivery-progress section at y 85 and hides the demand section. The
     * bar starts at x 76, just right of the 74-wide labels, and 76 + 80 fills the 156-wide
     * section.
     */
    private void refreshTakenDetails() {
        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(true);
            place(deliveryProgressSection, 0, 85, 156, 10);
        }
        if (deliveryProgressBar != null) {
            deliveryProgressBar.layout(layout -> layout.left(76).width(80).height(4));
        }
        deliveryProgressLabel.layout(layout -> layout.width(74).height(8));
        timeRemainingLabel.layout(layout -> layout.width(74).height(8));
        if (timeProgressBar != null) {
            timeProgressBar.setDisplay(true);
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(false);
        }
        List<ContractorMenu.ActiveContractView> activeContracts = menu.activeContracts();
        // With no active contracts, every detail field gets a placeholder and both progress bars
        // are set to zero. This keeps values from a previous selection from staying on screen.
        if (activeContracts.isEmpty()) {
            detailIcon.style(style -> style
                    .backgroundTexture(new ItemStackTexture(new ItemStack(Items.WRITABLE_BOOK)))
                    .tooltips(takenTabTitle()));
            setDetailTitle(takenTabTitle());
            detailStars.setText(Component.literal("-----"));
            setDetailItem(menu.isMarket()
                    ? Component.translatable("label.createdeliveryrequired.no_taken_market_orders")
                    : Component.translatable("label.createdeliveryrequired.no_taken_contracts"));
            detailCount.setText(Component.translatable(
                    "label.createdeliveryrequired.progress_placeholder",
                    0,
                    0));
            detailDistance.setText(menu.isMarket()
                    ? Component.translatable("label.createdeliveryrequired.market_delivery")
                    : Component.translatable("label.createdeliveryrequired.clipboard_has_coords"));
            detailTime.setText(Component.translatable("label.createdeliveryrequired.time_sync_pending"));
            detailRewardTitle.setText(menu.isMarket()
                    ? Component.translatable("label.createdeliveryrequired.market_price_title")
                    : Component.translatable("label.createdeliveryrequired.reward_after_delivery"));
            timeRemainingLabel.setText(Component.translatable("label.createdeliveryrequired.remaining_time_pending"));
            deliveryProgressLabel.setText(Component.translatable("label.createdeliveryrequired.stage_progress_pending"));
            setDetailProgress(0.0F, 0.0F);
            detailReward.clearAllChildren();
            detailReward.addChild(label(menu.isMarket()
                            ? Component.translatable("label.createdeliveryrequired.market_price_title")
                            : Component.translatable("label.createdeliveryrequired.reward_after_delivery"),
                    0xFF2B1711,
                    Horizontal.LEFT,
                    TextWrap.HIDE,
                    0.72F));
            return;
        }
        // The clamp keeps the selection valid after contracts were removed since it was last set.
        selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, activeContracts.size() - 1);
        ContractorMenu.ActiveContractView active = activeContracts.get(selectedTakenOrder);
        ItemStack item = takenRequestedItem(active);
        Component itemName = displayNameForTrade(active.requestedItemId(), item);
        setTradeTexture(detailIcon, active.requestedItemId(), item, itemName);
        setDetailTitle(takenTitle(active));
        // Markets have no rating, so the stars line shows a market label instead. Market orders
        // also report zero delivery progress below.
        detailStars.setText(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_listing")
                : Component.literal(ratingStars(active.rating())));
        setDetailItem(itemName);
        detailCount.setText(Component.literal("x" + active.requestedCount()));
        detailDistance.setText(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_delivery")
                : Component.translatable("label.createdeliveryrequired.delivery_zone_id", active.zoneId()));
        detailTime.setText(Component.translatable(
                "label.createdeliveryrequired.remaining_time_value",
                formatTime(active.remainingSeconds())));
        detailRewardTitle.setText(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_price_title")
                : Component.translatable("label.createdeliveryrequired.reward_after_delivery"));
        timeRemainingLabel.setText(Component.translatable(
                "label.createdeliveryrequired.remaining_time_value",
                formatTime(active.remainingSeconds())));
        deliveryProgressLabel.setText(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_stock", active.requestedCount())
                : Component.translatable(
                "label.createdeliveryrequired.progress_placeholder",
                active.deliveredCount(),
                active.requestedCount()));
        setDetailProgress(timeProgress(active), menu.isMarket() ? 0.0F : deliveryProgress(active));
        setRewardIcons(active.rewardSpurs());
    }

}
