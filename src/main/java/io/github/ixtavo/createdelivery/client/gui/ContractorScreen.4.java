package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {

    private List<ContractOffer> offers;
    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    /**
     * Index shared by offers and the menu's per-offer queries (availability, demand totals,
     * supplied counts).
     */
    private int selectedOffer = 0;
    /**
     * -1 means no listing is selected.
     */
    private int selectedPlayerMarketListing = -1;
    /**
     * -1 means no request is selected.
     */
    private int selectedP2PRequest = -1;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;

    /**
     * Starts at the largest int. Each refresh path syncs or clamps it against the current cap
     * before showing it.
     */
    private int selectedAmount = Integer.MAX_VALUE;
    private UIElement detailIcon;
    private Label detailStars;
    private Label detailCount;
    private Label detailDistance;
    private Label detailTime;
    private Label detailRewardTitle;
    private UIElement detailReward;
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

    private enum P2PBrowseMode {
        LISTINGS,
        REQUESTS,
        PERSONAL
    }

    /**
     * Dispatch order matters: P2P terminals are checked first and take every tab, then TAKEN, then
     * the market. Only a plain contractor on AVAILABLE reaches the contract view below.
     */
    private void refreshDetails() {
        // P2P terminals show the player market panel on every tab
        if ((selectedTab == ContractorTab.AVAILABLE
                || selectedTab == ContractorTab.TAKEN
                || selectedTab == ContractorTab.PLAYER_MARKET) && menu.isP2PTerminal()) {
            refreshPlayerMarketDetails();
            return;
        }

        if (selectedTab == ContractorTab.TAKEN) {
            refreshTakenDetails();
            return;
        }

        if (menu.isMarket()) {
            refreshMarketDetails();
            return;
        }

        if (amountControls != null) {
            // Each panel re-places the shared controls because the player market panel moves them
            // to other rows.
            place(amountControls, 0, 97, 156, 12);
        }

        if (offers.isEmpty()) {
            return;
        }
        // selectFirstAvailableOffer may find nothing, so availability is checked again and the
        // panel is blanked when no offer is available.
        if (!menu.isOfferAvailable(selectedOffer)) {
            selectFirstAvailableOffer();
        }
        if (!menu.isOfferAvailable(selectedOffer)) {
            setDetailTitle(Component.translatable("label.createdeliveryrequired.no_available_contracts"));
            setDetailItem(Component.empty());
            detailCount.setText(Component.empty());
            detailDistance.setText(Component.empty());
            detailTime.setText(Component.empty());
            timeRemainingLabel.setText(Component.empty());
            deliveryProgressLabel.setText(Component.empty());
            demandProgressLabel.setText(Component.empty());
            setDetailProgress(0, 0);
            setProgressFill(demandProgressFill, 58, 4, 0);
            detailReward.clearAllChildren();
            return;
        }
        ContractOffer offer = displayedOffer(selectedOffer);
        int remainingDemand = menu.demandTotal(selectedOffer);
        int suppliedDemand = menu.demandSupplied(selectedOffer);
        // Unit price used to size untracked demand: the offer's own per-piece price when positive,
        // otherwise the item's contract value, otherwise 1.
        int referenceUnitSpurs = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitContractValue(offer.requestedItemId()).orElse(1);
        // A positive demand total is a tracked demand, so what is left is total minus supplied,
        // floored at 0 (64 total, 20 supplied leaves 44). A total of 0 falls back to the demand
        // derived from the reference unit price.
        int originalDemand = remainingDemand > 0 ? remainingDemand : menu.demandForUnitPrice(referenceUnitSpurs);
        remainingDemand = remainingDemand > 0
                ? Math.max(0, remainingDemand - suppliedDemand)
                : originalDemand;
        // Kept at least 1 so the amount cap stays positive even when the tracked demand is fully
        // supplied.
        int maxSelectedAmount = Math.max(1, remainingDemand);
        syncSelectedAmount(maxSelectedAmount);
        ItemStack requestedStack = stackFor(offer.requestedItemId(), 1);
        Component requestedName = displayNameForTrade(offer.requestedItemId(), requestedStack);
        setTradeTexture(detailIcon, offer.requestedItemId(), requestedStack, requestedName);
        setDetailTitle(offer.title());
        detailStars.setText(Component.literal(ratingStars(offer)));
        setDetailItem(requestedName);
        detailCount.setText(Component.literal("x" + selectedAmount));
        detailDistance.setText(Component.literal(offer.deliveryDistanceBlocks() + "m out"));
        detailTime.setText(Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()));
        detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.reward_on_delivery"));
        timeRemainingLabel.setText(Component.translatable("label.createdeliveryrequired.remaining_time_short", offer.timeLimitMinutes()));
        timeRemainingLabel.layout(layout -> layout.width(156).height(8));
        if (timeProgressBar != null) {
            timeProgressBar.setDisplay(false);
        }
        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(false);
        }
        if (deliveryProgressBar != null) {
            // The delivery bar is shared with the market panels, which shrink it to start at 98.
            // It is reset to this position and width for contracts.
            deliveryProgressBar.layout(layout -> layout.left(76).width(80).height(4));
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(true);
        }
        // Fraction of the remaining demand covered by the chosen amount, clamped to 0..1 (16 of 64
        // gives 0.25).
        float demandProgress = Math.clamp((float) selectedAmount / remainingDemand, 0.0F, 1.0F);
        demandProgressLabel.setText(Component.literal("Demand: " + formatDemand(selectedAmount) + " / " + formatDemand(remainingDemand)));
        setProgressFill(demandProgressFill, 58, 4, demandProgress);
        setDetailProgress(1, 0);
        setRewardIcons(contractRewardPreview(offer, selectedAmount, menu.rankIndex()), offer.rating(), selectedAmount, maxSelectedAmount, false);
    }

    private void refreshMarketDetails() {
        if (offers.isEmpty()) {
            return;
        }

        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(true);
            place(deliveryProgressSection, 0, 85, 156, 10);
        }
        if (deliveryProgressBar != null) {
            deliveryProgressBar.layout(layout -> layout.left(98).width(58).height(4));
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(false);
        }
        if (amountControls != null) {
            place(amountControls, 0, 97, 156, 12);
        }

        // The offer and the per-offer demand figures are read by the same index.
        ContractOffer offer = offers.get(selectedOffer);
        int supplyTotal = menu.demandTotal(selectedOffer);
        int supplySold = menu.demandSupplied(selectedOffer);
        int marketSupply = menu.marketSupplyForOffer(offer);
        // With no tracked supply total, the remaining supply is whatever the market currently
        // holds.
        int remainingSupply = supplyTotal > 0 ? Math.max(0, supplyTotal - supplySold) : marketSupply;
        // The sell cap is the smaller of remaining supply and current market supply, and at least
        // 1. With 100 total, 30 sold and market supply 50, remaining is 70 and the cap is 50.
        int maxSellAmount = Math.max(1, Math.min(remainingSupply, marketSupply));
        syncSelectedAmount(maxSellAmount);
        ItemStack stack = stackFor(offer.requestedItemId(), 1);
        Component stackName = displayNameForTrade(offer.requestedItemId(), stack);
        setTradeTexture(detailIcon, offer.requestedItemId(), stack, stackName);
        setDetailTitle(offer.title());
        detailStars.setText(Component.translatable("label.createdeliveryrequired.market_listing"));
        setDetailItem(stackName);
        detailCount.setText(Component.literal("x" + selectedAmount));
        detailDistance.setText(Component.translatable("label.createdeliveryrequired.market_delivery"));
        detailTime.setText(Component.translatable("label.createdeliveryrequired.market_price", marketPricePreview(offer, selectedAmount)));
        detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
        timeRemainingLabel.setText(Component.translatable("label.createdeliveryrequired.market_pickup_distance", offer.deliveryDistanceBlocks()));
        timeRemainingLabel.layout(layout -> layout.width(156).height(8));
        if (timeProgressBar != null) {
            timeProgressBar.setDisplay(false);
        }
        deliveryProgressLabel.layout(layout -> layout.width(96).height(8));
        deliveryProgressLabel.setText(Component.literal("Supply: " + formatDemand(selectedAmount) + " / " + formatDemand(remainingSupply)));
        demandProgressLabel.setText(Component.empty());
        // The divisor is already at least 1, so the fill is the chosen amount over the sell cap.
        float marketProgress = (float) selectedAmount / Math.max(1, maxSellAmount);
        setProgressFill(timeProgressFill, 80, 4, 0);
        setProgressFill(deliveryProgressFill, 58, 4, marketProgress);
        setProgressFill(demandProgressFill, 58, 4, 0);
        setRewardIcons(marketPricePreview(offer, selectedAmount), selectedAmount, maxSellAmount, true);
    }

    /**
     * Branches, in order: a selected listing, a selected request, an empty browse panel on
     * AVAILABLE, the request form on PLAYER_MARKET, and otherwise the sell listing form. A visible
     * listing takes precedence over a visible request.
     */
    private void refreshPlayerMarketDetails() {
        // Item slot and link list are synced before layout, so activeListingItem and
        // selectedP2PLink below read current state.
        syncListingItemSlotDisplay();
        updateP2PLinkListDisplay();

        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(true);
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(false);
        }
        if (timeProgressBar != null) {
            timeProgressBar.setDisplay(false);
        }
        if (deliveryProgressBar != null) {
            deliveryProgressBar.layout(layout -> layout.left(98).width(58).height(4));
        }
        deliveryProgressLabel.layout(layout -> layout.width(96).height(8));
        if (deliveryProgressSection != null) {
            place(deliveryProgressSection, 0, 75, 156, 10);
        }
        if (amountControls != null) {
            place(amountControls, 0, 87, 156, 12);
        }
        if (listingPriceControls != null) {
            place(listingPriceControls, 0, 101, 156, 12);
        }

        List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
        List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
        // The visibility check also guards listings.get against a stale index.
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PListingVisible()) {
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            // Owners do not buy their own listing, so amount controls are hidden and the panel
            // shows the return target instead.
            setAmountControlsVisible(!listing.ownedByViewer());
            ItemStack stack = stackFor(listing.itemId(), 1);
            // The buy cap comes from purchasableAmountLimit for the item and the listing's
            // remaining count.
            int maxBuyAmount = purchasableAmountLimit(listing.itemId(), listing.remainingCount());
            syncBrowseAmountControls(maxBuyAmount);
            Component stackName = displayNameForTrade(listing.itemId(), stack);
            setTradeTexture(detailIcon, listing.itemId(), stack, stackName);
            setDetailTitle(Component.literal(listing.title()));
            detailStars.setText(Component.literal(listing.ownedByViewer() ? "Yours" : listing.sellerName()));
            setDetailItem(stackName);
            detailCount.setText(Component.literal("x" + listing.remainingCount()));
            if (listing.ownedByViewer()) {
                ContractBoard.P2PLinkView returnLink = selectedP2PLink();
                detailDistance.setText(returnLink == null
                        ? Component.translatable("label.createdeliveryrequired.p2p_link.required_short")
                        : Component.literal("Return to: " + returnLink.name()));
            } else {
                // Block distance is the square root of the squared distance, truncated to whole
                // metres. An offset of 3 and 4 blocks shows 5m.
                int dist = (int) Math.sqrt(minecraft.player.blockPosition().distSqr(listing.linkPos()));
                detailDistance.setText(Component.literal(listing.sellerName() + " (" + dist + "m)"));
            }
            detailTime.setText(Component.literal(listing.pricePerPiece() + " sp/pc"));
            detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
            timeRemainingLabel.setText(Component.empty());
            // The amount is clamped to 1..maxBuyAmount here because selectedAmount may still hold
            // a larger value. For example, Integer.MAX_VALUE against a limit of 32 gives 32.
            int buyAmount = Math.min(Math.max(1, selectedAmount), maxBuyAmount);
            deliveryProgressLabel.setText(listing.ownedByViewer()
                    ? Component.literal("Return: " + listing.remainingCount())
                    : Component.translatable("label.createdeliveryrequired.p2p_browse_buying", buyAmount, listing.remainingCount()));
            setProgressFill(timeProgressFill, 80, 4, 0);
            setProgressFill(deliveryProgressFill, 58, 4, (float) buyAmount / maxBuyAmount);
            detailReward.clearAllChildren();
            // Each piece is priced at no less than 1 spur, so the preview is never zero for a
            // positive amount.
            setRewardIcons(Math.max(1, listing.pricePerPiece()) * buyAmount);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        // The visibility check also guards requests.get against a stale index.
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PRequestVisible()) {
            ContractBoard.P2PRequestView request = requests.get(selectedP2PRequest);
            // Owners do not fulfil their own request, so amount controls are hidden for them.
            setAmountControlsVisible(!request.ownedByViewer());
            ItemStack stack = stackFor(request.itemId(), 1);
            int maxFulfillAmount = purchasableAmountLimit(request.itemId(), request.remainingCount());
            syncBrowseAmountControls(maxFulfillAmount);
            Component stackName = displayNameForTrade(request.itemId(), stack);
            setTradeTexture(detailIcon, request.itemId(), stack, stackName);
            setDetailTitle(Component.literal(request.title()));
            detailStars.setText(Component.literal(request.ownedByViewer() ? "Yours" : request.requesterName()));
            setDetailItem(stackName);
            detailCount.setText(Component.literal("x" + request.remainingCount()));
            if (request.ownedByViewer()) {
                detailDistance.setText(Component.literal("P2P Link: " + request.linkName()));
            } else {
                int dist = (int) Math.sqrt(minecraft.player.blockPosition().distSqr(request.linkPos()));
                detailDistance.setText(Component.literal(request.requesterName() + " (" + dist + "m)"));
            }
            detailTime.setText(Component.literal(request.pricePerPiece() + " sp/pc"));
            detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
            timeRemainingLabel.setText(Component.empty());
            // Clamped to 1..maxFulfillAmount the same way as the buy amount above.
            int fulfillAmount = Math.min(Math.max(1, selectedAmount), maxFulfillAmount);
            deliveryProgressLabel.setText(Component.translatable("label.createdeliveryrequired.p2p_browse_fulfilling", fulfillAmount, request.remainingCount()));
            setProgressFill(timeProgressFill, 80, 4, 0);
            setProgressFill(deliveryProgressFill, 58, 4, (float) fulfillAmount / maxFulfillAmount);
            detailReward.clearAllChildren();
            setRewardIcons(Math.max(1, request.pricePerPiece()) * fulfillAmount);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        if (selectedTab == ContractorTab.AVAILABLE) {
            setAmountControlsVisible(false);
            // Placeholder icon: writable book for request browsing, chest for listings and
            // personal.
            ItemStack placeholder = new ItemStack(p2pBrowseMode == P2PBrowseMode.REQUESTS ? Items.WRITABLE_BOOK : Items.CHEST);
            detailIcon.style(style -> style.backgroundTexture(new ItemStackTexture(placeholder)).tooltips(Component.translatable("label.createdeliveryrequired.p2p_browse")));
            setDetailTitle(p2pBrowseEmptyTitle());
            detailStars.setText(Component.empty());
            // This switch covers every browse mode, so a new P2PBrowseMode needs a case here.
            MutableComponent emptyText = switch (p2pBrowseMode) {
                case LISTINGS -> Component.translatable("label.createdeliveryrequired.p2p_browse_listings");
                case REQUESTS -> Component.translatable("label.createdeliveryrequired.p2p_browse_requests");
                case PERSONAL -> Component.translatable("label.createdeliveryrequired.p2p_browse_personal");
            };
            setDetailItem(emptyText);
            detailCount.setText(Component.empty());
            detailDistance.setText(Component.empty());
            detailTime.setText(Component.empty());
            detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
            timeRemainingLabel.setText(Component.empty());
            deliveryProgressLabel.setText(Component.empty());
            setProgressFill(timeProgressFill, 80, 4, 0);
            setProgressFill(deliveryProgressFill, 58, 4, 0);
            detailReward.clearAllChildren();
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            // Amount controls are capped by the largest payload the menu allows for the chosen
            // trade.
            syncP2PAmountControls(menu.maxMarketPayloadForTrade(activeListingTradeId()));
            syncListingPriceField();
            setAmountControlsVisible(true);
            if (deliveryProgressSection != null) {
                deliveryProgressSection.setDisplay(false);
            }
            ContractBoard.P2PLinkView linkView = selectedP2PLink();
            ItemStack requestItem = activeListingItem();
            // A writable book stands in until an item is chosen for the request.
            ItemStack stack = requestItem.isEmpty() ? new ItemStack(Items.WRITABLE_BOOK) : requestItem;
            String requestTradeId = activeListingTradeId();
            Component stackName = requestItem.isEmpty()
                    ? Component.translatable("label.createdeliveryrequired.player_market_choose_item")
                    : displayNameForTrade(requestTradeId, stack);
            setTradeTexture(detailIcon, requestTradeId, stack, stackName);
            setDetailTitle(requestItem.isEmpty()
                    ? Component.translatable("label.createdeliveryrequired.p2p_request_title")
                    : stackName);
            detailStars.setText(linkView == null ? Component.empty() : Component.literal(linkView.name()));
            setDetailItem(requestItem.isEmpty()
                    ? Component.translatable("label.createdeliveryrequired.player_market_choose_item")
                    : Component.translatable("label.createdeliveryrequired.p2p_request_title"));
            detailCount.setText(Component.literal("x" + selectedAmount));
            detailDistance.setText(linkView == null
                    ? Component.translatable("label.createdeliveryrequired.p2p_link.required_short")
                    : Component.literal(linkView.name()));
            detailTime.setText(Component.literal(listingPriceForSubmission() + " sp/pc"));
            detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.p2p_request_frozen_title"));
            timeRemainingLabel.setText(Component.empty());
            deliveryProgressLabel.setText(Component.empty());
            setProgressFill(timeProgressFill, 80, 4, 0);
            setProgressFill(deliveryProgressFill, 58, 4, 0);
            detailReward.clearAllChildren();
            // Frozen payment is price per piece times amount, with the price floored at 0 and the
            // amount at 1. For example, 5 sp/pc for 10 pieces freezes 50.
            int frozenPayment = Math.max(0, listingPriceForSubmission()) * Math.max(1, selectedAmount);
            Label frozenReward = label(Component.translatable("label.createdeliveryrequired.p2p_request_frozen", frozenPayment), 0xFF2B1711, Horizontal.LEFT, TextWrap.HIDE, 0.82F);
            frozenReward.layout(layout -> layout.width(130).height(10));
            detailReward.addChild(frozenReward);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(true);
            }
            updatePlayerMarketButton();
            return;
        }

        // Reached on the TAKEN tab of a P2P terminal: the form for creating a sell listing.
        syncP2PAmountControls(menu.maxMarketPayloadForTrade(activeListingTradeId()));
        syncListingPriceField();
        setAmountControlsVisible(true);
        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(false);
        }
        ItemStack listingItem = activeListingItem();
        // A chest stands in until an item is chosen for the listing.
        ItemStack stack = listingItem.isEmpty() ? new ItemStack(Items.CHEST) : listingItem;
        String stackTradeId = activeListingTradeId();
        Component stackName = listingItem.isEmpty()
                ? Component.translatable("label.createdeliveryrequired.player_market_choose_item")
                : displayNameForTrade(stackTradeId, stack);
        setTradeTexture(detailIcon, stackTradeId, stack, stackName);
        setDetailTitle(listingItem.isEmpty()
                ? Component.translatable("label.createdeliveryrequired.p2p_sell_create_title")
                : stackName);
        ContractBoard.P2PLinkView linkView = selectedP2PLink();
        detailStars.setText(linkView == null
                ? Component.translatable("label.createdeliveryrequired.player_market_supply")
                : Component.literal(linkView.name()));
        setDetailItem(listingItem.isEmpty()
                ? Component.translatable("label.createdeliveryrequired.player_market_choose_item")
                : Component.translatable("label.createdeliveryrequired.p2p_sell_create_title"));
        detailCount.setText(Component.literal("x" + selectedAmount));
        detailDistance.setText(linkView == null
                ? Component.translatable("label.createdeliveryrequired.p2p_link.required_short")
                : Component.literal(linkView.name()));
        detailTime.setText(Component.literal(listingPriceForSubmission() + " sp/pc"));
        detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
        timeRemainingLabel.setText(Component.empty());
        deliveryProgressLabel.setText(Component.literal("Supply: " + selectedAmount));
        setProgressFill(timeProgressFill, 80, 4, 0);
        // The supply bar is always full here, because the listing offers exactly the chosen
        // amount.
        setProgressFill(deliveryProgressFill, 58, 4, 1);
        // Listing value uses the same rule as the frozen payment: price floored at 0 times amount
        // of at least 1.
        int listingValue = Math.max(0, listingPriceForSubmission()) * Math.max(1, selectedAmount);
        detailReward.clearAllChildren();
        Label listingValueLabel = label(Component.translatable("label.createdeliveryrequired.spurs", listingValue), 0xFF2B1711, Horizontal.LEFT, TextWrap.HIDE, 0.82F);
        listingValueLabel.layout(layout -> layout.width(130).height(10));
        detailReward.addChild(listingValueLabel);
        if (listingPriceControls != null) {
            listingPriceControls.setDisplay(true);
        }
        updatePlayerMarketButton();
    }
}
