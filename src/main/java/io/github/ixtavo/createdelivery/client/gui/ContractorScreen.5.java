package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.FluidStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {
    /**
     * Must stay ordered from largest to smallest value, because the coin breakdown in
     * setRewardIcons takes as many of each coin as fit before moving to the next one.
     */
    private static final CurrencyDenomination[] CURRENCY = {
            new CurrencyDenomination("sun", 4096),
            new CurrencyDenomination("crown", 512),
            new CurrencyDenomination("cog", 64),
            new CurrencyDenomination("sprocket", 16),
            new CurrencyDenomination("bevel", 8),
            new CurrencyDenomination("spur", 1)
    };

    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    private int selectedTakenOrder = 0;
    /**
     * -1 means nothing is selected.
     */
    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    private int selectedBrowseListingAmount = 1;
    private int selectedBrowseRequestAmount = 1;
    private int selectedSellAmount = 1;
    private int selectedRequestAmount = 1;
    private boolean sellAmountInputEmpty = false;
    private boolean requestAmountInputEmpty = false;
    private int sellListingPrice = 1;
    private int requestListingPrice = 1;
    private boolean sellPriceInputEmpty = false;
    private boolean requestPriceInputEmpty = false;
    /**
     * Starts at Integer.MAX_VALUE so the first syncSelectedAmount clamps it to the maximum, which
     * makes the full amount the default.
     */
    private int selectedAmount = Integer.MAX_VALUE;
    private int selectedMaxAmount = 1;
    private boolean amountSyncing = false;
    private boolean amountInputEmpty = false;
    private ContractorTab lastSyncedAmountTab = null;
    private int lastSyncedAmountMax = -1;
    /**
     * The null, -1 and MIN_VALUE sentinels never match a real sync, so the first
     * syncSelectedAmount always writes the widgets.
     */
    private int lastSyncedAmountValue = Integer.MIN_VALUE;
    private boolean listingPriceSyncing = false;
    private Label detailCount;
    private UIElement detailReward;
    private Label detailAmountTitle;
    private Scroller.Horizontal amountScroller;
    private TextField amountField;
    private TextField listingPriceField;
    private ItemStack sellListingItem = ItemStack.EMPTY;
    private ItemStack requestListingItem = ItemStack.EMPTY;
    private String sellListingFluidId = "";
    private String requestListingFluidId = "";
    private UIElement listingItemSlotDisplay;
    private Label deliveryProgressLabel;
    private UIElement deliveryProgressFill;

    private enum ContractorTab {
        AVAILABLE,
        TAKEN,
        PLAYER_MARKET
    }

    private record CurrencyDenomination(String itemPath, int valueInSpurs) {
    }

    private void syncListingItemSlotDisplay() {
        if (listingItemSlotDisplay == null) {
            return;
        }
        // A set fluid id takes precedence over the item. The tooltip still uses the stored bucket
        // item's name.
        String fluidId = selectedTab == ContractorTab.PLAYER_MARKET ? requestListingFluidId : sellListingFluidId;
        if (fluidId != null && !fluidId.isBlank()) {
            FluidStack fluid = ContractBoard.fluidStackFromTradeId(fluidId, 1000);
            // If the id does not resolve to a fluid, the item stack is displayed instead.
            if (!fluid.isEmpty()) {
                listingItemSlotDisplay.style(style -> style.backgroundTexture(new FluidStackTexture(fluid))
                        .tooltips(activeListingItem().getHoverName()));
                return;
            }
        }
        ItemStack stack = activeListingItem();
        if (stack.isEmpty()) {
            listingItemSlotDisplay.style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
            return;
        }
        listingItemSlotDisplay.style(style -> style.backgroundTexture(new ItemStackTexture(stack))
                .tooltips(stack.getHoverName()));
    }

    private void setTradeTexture(UIElement element, String tradeId, ItemStack fallback, Component tooltip) {
        if (ContractBoard.isFluidTradeId(tradeId)) {
            FluidStack fluid = ContractBoard.fluidStackFromTradeId(tradeId, 1000);
            if (!fluid.isEmpty()) {
                element.style(style -> style.backgroundTexture(new FluidStackTexture(fluid))
                        .tooltips(tooltip));
                return;
            }
        }
        element.style(style -> style.backgroundTexture(new ItemStackTexture(fallback))
                .tooltips(tooltip));
    }

    private Component displayNameForTrade(String tradeId, ItemStack fallback) {
        return ContractBoard.isFluidTradeId(tradeId) ? ContractBoard.tradeName(tradeId) : fallback.getHoverName();
    }

    private ItemStack activeListingItem() {
        // AVAILABLE and TAKEN both use the sell-side listing state; only PLAYER_MARKET uses the
        // request side.
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestListingItem : sellListingItem;
    }

    /**
     * Clears the fluid id so the item, not a stale fluid, decides the trade id and the display.
     */
    private void setActiveListingItem(ItemStack item) {
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            requestListingItem = item;
            requestListingFluidId = "";
            return;
        }
        sellListingItem = item;
        sellListingFluidId = "";
    }

    /**
     * The bucket stack is kept as the item so the tooltip and the emptiness checks have something
     * to use.
     */
    private void setActiveListingFluid(String fluidId, ItemStack bucketStack) {
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            requestListingItem = bucketStack;
            requestListingFluidId = fluidId;
            return;
        }
        sellListingItem = bucketStack;
        sellListingFluidId = fluidId;
    }

    /**
     * The trade id is the fluid id if one is set, else the item's registry key, else "" when there
     * is no item.
     */
    private String activeListingTradeId() {
        String fluidId = selectedTab == ContractorTab.PLAYER_MARKET ? requestListingFluidId : sellListingFluidId;
        if (fluidId != null && !fluidId.isBlank()) {
            return fluidId;
        }
        ItemStack item = activeListingItem();
        return item.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
    }

    private int activeP2PAmount() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? selectedRequestAmount : selectedSellAmount;
    }

    private int activeBrowseAmount() {
        // A selected request (index 0 or above) takes priority over a listing for the browse
        // amount.
        return selectedP2PRequest >= 0 ? selectedBrowseRequestAmount : selectedBrowseListingAmount;
    }

    private void syncP2PAmountControls(int maxAmount) {
        selectedAmount = activeP2PAmount();
        syncSelectedAmount(maxAmount);
    }

    private void syncBrowseAmountControls(int maxAmount) {
        selectedAmount = activeBrowseAmount();
        syncSelectedAmount(maxAmount);
    }

    private boolean activeAmountInputEmpty() {
        if (!menu.isP2PTerminal()) {
            return amountInputEmpty;
        }
        // In a P2P terminal the AVAILABLE tab never reports an empty amount input. Non-P2P screens
        // use the shared flag.
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestAmountInputEmpty
                : selectedTab == ContractorTab.TAKEN && sellAmountInputEmpty;
    }

    private void setActiveAmountInputEmpty(boolean empty) {
        if (menu.isP2PTerminal()) {
            if (selectedTab == ContractorTab.PLAYER_MARKET) {
                requestAmountInputEmpty = empty;
            } else if (selectedTab == ContractorTab.TAKEN) {
                sellAmountInputEmpty = empty;
            }
        }
        amountInputEmpty = empty;
    }

    private int activeListingPrice() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestListingPrice : sellListingPrice;
    }

    /**
     * AVAILABLE never reports an empty price, and syncListingPriceField ignores that tab anyway.
     */
    private boolean activePriceInputEmpty() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestPriceInputEmpty
                : selectedTab == ContractorTab.TAKEN && sellPriceInputEmpty;
    }

    private void setActivePriceInputEmpty(boolean empty) {
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            requestPriceInputEmpty = empty;
        } else if (selectedTab == ContractorTab.TAKEN) {
            sellPriceInputEmpty = empty;
        }
    }

    private void syncListingPriceField() {
        if (listingPriceField == null || selectedTab == ContractorTab.AVAILABLE) {
            return;
        }
        // An empty price input shows a blank field, while the stored price is kept unchanged.
        if (activePriceInputEmpty()) {
            if (!listingPriceField.getRawText().isEmpty()) {
                listingPriceSyncing = true;
                try {
                    listingPriceField.setText("", false);
                } finally {
                    listingPriceSyncing = false;
                }
            }
            return;
        }
        String priceText = String.valueOf(activeListingPrice());
        if (priceText.equals(listingPriceField.getRawText())) {
            return;
        }
        listingPriceSyncing = true;
        try {
            listingPriceField.setText(priceText, false);
        } finally {
            listingPriceSyncing = false;
        }
    }

    /**
     * Blank text, unparsable text and values too large for int all give the fallback. Parsed
     * values below 1, including 0 and negatives, become 1.
     */
    private int parsePositiveInt(String text, int fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void setRewardIcons(int rewardSpurs, int selectedAmount, int maxAmount, boolean market) {
        setRewardIcons(rewardSpurs, 0, selectedAmount, maxAmount, market);
    }

    private void setRewardIcons(int rewardSpurs, int rating, int selectedAmount, int maxAmount, boolean market) {
        detailReward.clearAllChildren();
        Label amountLabel = label(
                Component.translatable("label.createdeliveryrequired.spurs", rewardSpurs),
                0xff2b1711,
                Horizontal.LEFT,
                TextWrap.HIDE,
                0.82f
        );
        amountLabel.layout(layout -> layout.width(70).height(10));
        detailReward.addChild(amountLabel);

        // Rated contracts outside the market show star and rank bonus percentages instead of the
        // coin breakdown.
        if (!market && rating > 0) {
            detailReward.addChild(bonusLabel("S", ContractRank.starRewardBonusMultiplier(rating)));
            detailReward.addChild(bonusLabel("R", ContractRank.rankRewardBonusMultiplier(menu.rankIndex())));
            return;
        }

        if (market) {
            detailReward.addChild(marketDiscountLabel(ContractRank.marketDiscountMultiplier(selectedAmount, maxAmount)));
            return;
        }
        // Break the reward down into coin icons, largest denomination first.
        int remaining = rewardSpurs;
        for (CurrencyDenomination denomination : CURRENCY) {
            int count = remaining / denomination.valueInSpurs();
            if (count <= 0) {
                continue;
            }
            // The amount label is already one child, and each coin adds two (icon and count), so
            // at most two denominations are shown. For example, 4700 spurs shows 1 sun and 1
            // crown; the remaining 92 spurs get no icons.
            if (detailReward.getChildren().size() >= 4) {
                break;
            }
            ItemStack coin = currencyStack(denomination.itemPath(), 1);
            detailReward.addChild(icon(coin, 12, 12, Component.literal("%sx %s".formatted(count, coin.getHoverName().getString()))));

            Label countLabel = label(
                    Component.literal(String.valueOf(count)),
                    0xff2b1711,
                    Horizontal.LEFT,
                    TextWrap.HIDE,
                    0.82f
            );
            countLabel.layout(layout -> layout.width(18).height(10));
            detailReward.addChild(countLabel);
            remaining -= count * denomination.valueInSpurs();
        }
    }

    private Label marketDiscountLabel(double multiplier) {
        // For example, a multiplier of 0.85 shows "D -15%". A multiplier of 1 or more shows "D
        // 0%".
        int discountPercent = (int) Math.round((1.0d - multiplier) * 100.0d);
        int color = discountPercent > 0 ? 0xff247a35 : 0xff5e4938;
        String text = discountPercent > 0 ? "D -" + discountPercent + "%" : "D 0%";
        Label label = label(
                Component.literal(text),
                color,
                Horizontal.LEFT,
                TextWrap.HIDE,
                0.82f
        );
        label.layout(layout -> layout.width(36).height(10));
        return label;
    }

    private Label bonusLabel(String source, double multiplier) {
        // For example, 1.25 shows "+25%" in green and 0.9 shows "-10%" in red. The minus sign
        // comes from the number, so there is no prefix for it.
        int percent = (int) Math.round((multiplier - 1.0d) * 100.0d);
        int color = percent > 0 ? 0xff247a35 : percent < 0 ? 0xff9a2d2d : 0xff5e4938;
        String prefix = percent > 0 ? "+" : "";
        Label label = label(
                Component.literal(source + " " + prefix + percent + "%"),
                color,
                Horizontal.LEFT,
                TextWrap.HIDE,
                0.82f
        );
        label.layout(layout -> layout.width(36).height(10));
        return label;
    }

    private void setRewardIcons(int rewardSpurs) {
        setRewardIcons(rewardSpurs, 0, 1, 1, false);
    }

    private void setRewardIcons(int rewardSpurs, int rating) {
        setRewardIcons(rewardSpurs, rating, 1, 1, false);
    }

    /**
     * A maxAmount of zero or less is treated as 1. This keeps the clamp range valid, since
     * Math.clamp throws when min is greater than max.
     */
    private void syncSelectedAmount(int maxAmount) {
        selectedMaxAmount = Math.max(1, maxAmount);
        selectedAmount = Math.clamp(selectedAmount, 1, selectedMaxAmount);
        // The empty-input flag is not part of this key. If only that flag changes, the field is
        // not rewritten unless resetAmountWidgetSync clears the key first.
        boolean widgetsAlreadySynced = lastSyncedAmountTab == selectedTab
                && lastSyncedAmountMax == selectedMaxAmount
                && lastSyncedAmountValue == selectedAmount;
        if (widgetsAlreadySynced) {
            return;
        }

        // The flag marks programmatic widget writes, so setSelectedAmount does not write back into
        // the widgets during them. The finally block clears it even if a write throws.
        amountSyncing = true;
        try {
            if (amountScroller != null) {
                amountScroller.setRange(1, selectedMaxAmount).setValue((float) selectedAmount, false);
            }
            if (amountField != null) {
                configureAmountFieldRange(selectedMaxAmount);
                if (activeAmountInputEmpty()) {
                    amountField.setText("", false);
                } else {
                    amountField.setText(String.valueOf(selectedAmount), false);
                }
            }
        } finally {
            amountSyncing = false;
        }
        lastSyncedAmountTab = selectedTab;
        lastSyncedAmountMax = selectedMaxAmount;
        lastSyncedAmountValue = selectedAmount;
    }

    private void setAmountControlsVisible(boolean visible) {
        if (amountScroller != null) {
            amountScroller.setDisplay(visible);
        }
        if (amountField != null) {
            amountField.setDisplay(visible);
        }
        if (detailAmountTitle != null) {
            detailAmountTitle.setDisplay(visible);
        }
    }

    /**
     * The value is clamped to 1..selectedMaxAmount. An unchanged value is a no-op unless refresh
     * is set, which forces the per-tab store and a redraw.
     */
    private void setSelectedAmount(int amount, boolean refresh) {
        int clamped = Math.clamp(amount, 1, Math.max(1, selectedMaxAmount));
        if (selectedAmount == clamped && !refresh) {
            return;
        }
        selectedAmount = clamped;
        // Each P2P tab, and each browse kind in AVAILABLE, keeps its own amount, so switching back
        // restores the last choice.
        if (menu.isP2PTerminal()) {
            if (selectedTab == ContractorTab.AVAILABLE) {
                if (selectedP2PRequest >= 0) {
                    selectedBrowseRequestAmount = clamped;
                } else {
                    selectedBrowseListingAmount = clamped;
                }
            } else if (selectedTab == ContractorTab.TAKEN) {
                selectedSellAmount = clamped;
            } else if (selectedTab == ContractorTab.PLAYER_MARKET) {
                selectedRequestAmount = clamped;
            }
        }
        // Any chosen value clears the empty-input state, including the shared non-P2P flag.
        setActiveAmountInputEmpty(false);
        if (!amountSyncing) {
            amountSyncing = true;
            try {
                if (amountScroller != null) {
                    amountScroller.setValue((float) clamped, false);
                }
                if (amountField != null) {
                    amountField.setText(String.valueOf(clamped), false);
                }
            } finally {
                amountSyncing = false;
            }
        }
        if (refresh) {
            // In P2P browse only the amount-dependent widgets are redrawn. A false result means
            // nothing was selected there, and the full details are rebuilt.
            if (refreshP2PBrowseAmountOnly()) {
                return;
            }
            refreshDetails();
        }
    }

    // Updates only the amount-dependent detail widgets of the selected P2P listing or request.
    private boolean refreshP2PBrowseAmountOnly() {
        if (!menu.isP2PTerminal() || selectedTab != ContractorTab.AVAILABLE) {
            return false;
        }
        if (isSelectedP2PListingVisible()) {
            List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            int maxBuyAmount = purchasableAmountLimit(listing.itemId(), listing.remainingCount());
            // Clamped again to the purchasable limit, so the shown amount can be lower than
            // selectedAmount. For example, 3 of a limit of 12 fills the bar to 0.25.
            int buyAmount = Math.clamp(selectedAmount, 1, maxBuyAmount);
            detailCount.setText(Component.literal("x" + listing.remainingCount()));
            deliveryProgressLabel.setText(Component.translatable(
                    "label.createdeliveryrequired.p2p_browse_buying",
                    buyAmount,
                    listing.remainingCount()
            ));
            setProgressFill(deliveryProgressFill, 58, 4, (float) buyAmount / (float) maxBuyAmount);
            detailReward.clearAllChildren();
            // A price per piece of 0 or less is counted as 1. For example, 5 per piece times 3
            // gives 15 spurs.
            setRewardIcons(Math.max(1, listing.pricePerPiece()) * buyAmount);
            updatePlayerMarketButton();
            return true;
        }
        if (isSelectedP2PRequestVisible()) {
            List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
            ContractBoard.P2PRequestView request = requests.get(selectedP2PRequest);
            int maxFulfillAmount = purchasableAmountLimit(request.itemId(), request.remainingCount());
            int fulfillAmount = Math.clamp(selectedAmount, 1, maxFulfillAmount);
            detailCount.setText(Component.literal("x" + request.remainingCount()));
            deliveryProgressLabel.setText(Component.translatable(
                    "label.createdeliveryrequired.p2p_browse_fulfilling",
                    fulfillAmount,
                    request.remainingCount()
            ));
            setProgressFill(deliveryProgressFill, 58, 4, (float) fulfillAmount / (float) maxFulfillAmount);
            detailReward.clearAllChildren();
            setRewardIcons(Math.max(1, request.pricePerPiece()) * fulfillAmount);
            updatePlayerMarketButton();
            return true;
        }
        return false;
    }

    private void resetAmountWidgetSync() {
        lastSyncedAmountTab = null;
        lastSyncedAmountMax = -1;
        lastSyncedAmountValue = Integer.MIN_VALUE;
    }

    private void configureAmountFieldRange(int maxAmount) {
        if (amountField == null) {
            return;
        }
        int max = Math.max(1, maxAmount);
        // Only digits can be typed. Empty text is accepted so the field can be cleared, and values
        // outside 1..max or overflowing int are rejected.
        amountField.setCharValidator(Character::isDigit).setTextValidator(text -> {
            if (text == null || text.isEmpty()) {
                return true;
            }
            try {
                int value = Integer.parseInt(text);
                return value >= 1 && value <= max;
            } catch (NumberFormatException ignored) {
                return false;
            }
        });
    }

    private void submitCancelContract() {
        List<ContractorMenu.ActiveContractView> active = menu.activeContracts();
        // An out-of-range selection sends nothing. The unused payload fields are sent as zero, ""
        // or BlockPos.ZERO.
        if (selectedTakenOrder < 0 || selectedTakenOrder >= active.size()) {
            return;
        }
        int zoneId = active.get(selectedTakenOrder).zoneId();
        PacketDistributor.sendToServer(new ServerboundContractorActionPayload(
                menu.contractorPos(),
                menu.mode(),
                ServerboundContractorActionPayload.Action.CANCEL_CONTRACT,
                zoneId,
                0,
                "",
                0,
                BlockPos.ZERO
        ));
    }

    /**
     * Only one action is sent per call, chosen by tab and by which selection is visible.
     */
    private void submitPlayerMarketAction() {
        List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
        List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PListingVisible()) {
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            ServerboundContractorActionPayload.Action action = listing.ownedByViewer()
                    ? ServerboundContractorActionPayload.Action.CANCEL_PLAYER_LISTING
                    : ServerboundContractorActionPayload.Action.BUY_PLAYER_LISTING;
            // Cancelling your own listing needs a selected link to use as its return position,
            // otherwise nothing is sent. The cancel always covers the whole remaining count.
            ContractBoard.P2PLinkView returnLink = listing.ownedByViewer() ? selectedP2PLink() : null;
            if (action == ServerboundContractorActionPayload.Action.CANCEL_PLAYER_LISTING && returnLink == null) {
                return;
            }
            // Buying is only sent when isBlankClipboard accepts the item in clipboard slot 0.
            if (action == ServerboundContractorActionPayload.Action.BUY_PLAYER_LISTING
                    && !ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                return;
            }
            int amount = listing.ownedByViewer() ? listing.remainingCount() : amountForSubmission();
            PacketDistributor.sendToServer(new ServerboundContractorActionPayload(
                    menu.contractorPos(),
                    menu.mode(),
                    action,
                    listing.id(),
                    amount,
                    "",
                    0,
                    returnLink == null ? BlockPos.ZERO : returnLink.pos()
            ));
            return;
        }
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PRequestVisible()) {
            ContractBoard.P2PRequestView request = requests.get(selectedP2PRequest);
            ServerboundContractorActionPayload.Action action = request.ownedByViewer()
                    ? ServerboundContractorActionPayload.Action.CANCEL_P2P_REQUEST
                    : ServerboundContractorActionPayload.Action.ACCEPT_P2P_REQUEST;
            // Cancelling your own request sends an amount of 0. Accepting someone else's request
            // has the same clipboard requirement as buying.
            int amount = request.ownedByViewer() ? 0 : amountForSubmission();
            if (action == ServerboundContractorActionPayload.Action.ACCEPT_P2P_REQUEST
                    && !ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                return;
            }
            PacketDistributor.sendToServer(new ServerboundContractorActionPayload(
                    menu.contractorPos(),
                    menu.mode(),
                    action,
                    request.id(),
                    amount,
                    "",
                    0,
                    BlockPos.ZERO
            ));
            return;
        }
        if (selectedTab == ContractorTab.TAKEN) {
            ItemStack item = activeListingItem();
            // Creating a listing needs an item, a valid amount, a selected link and a price of at
            // least 1. The listing id is sent as -1.
            if (item.isEmpty() || !hasValidSelectedAmount()) {
                return;
            }
            ContractBoard.P2PLinkView returnLink = selectedP2PLink();
            if (returnLink == null) {
                return;
            }
            int price = listingPriceForSubmission();
            if (price < 1) {
                return;
            }
            PacketDistributor.sendToServer(new ServerboundContractorActionPayload(
                    menu.contractorPos(),
                    menu.mode(),
                    ServerboundContractorActionPayload.Action.CREATE_PLAYER_LISTING,
                    -1,
                    amountForSubmission(),
                    activeListingTradeId(),
                    price,
                    returnLink.pos()
            ));
            return;
        }
        // Request creation is handled entirely by submitP2PRequestAction.
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            submitP2PRequestAction();
        }
    }

}
