package io.github.ixtavo.createdelivery.client.gui;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {
    private List<ContractOffer> offers;
    private final List<Button> rowButtons = new ArrayList<>();
    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    private ScrollerView availableList;
    private ScrollerView playerMarketList;
    private ScrollerView p2pLinkList;
    private Button acceptButton;
    private String renderedDemandSignature = "";
    private String renderedAvailableOfferSignature = "";
    private String renderedDetailSignature = "";
    private String renderedAcceptButtonText = "";
    private int renderedSelectedOffer = -1;
    private int renderedAvailableRank = -1;
    private long renderedAvailableEpoch = -1L;
    private int selectedOffer = 0;
    private int selectedTakenOrder = 0;
    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;
    private int selectedAmount = Integer.MAX_VALUE;
    private int selectedMaxAmount = 1;
    private boolean amountInputEmpty = false;

    private Label rankLabel;
    private UIElement rankProgressFill;
    private Label availableBadgeLabel;
    private Label takenBadgeLabel;
    private Label playerMarketBadgeLabel;
    private Label resetTimerLabel;
    private Label balanceLabel;
    private TextField amountField;
    private TextField listingPriceField;

    private String renderedPlayerMarketSignature = "";

    /**
     * The request is not sent, and nothing is shown, if there is no link, no item, an invalid
     * amount or a price below 1. The offer index sent is -1, since a P2P request is not tied to a
     * board offer.
     */
    private void submitP2PRequestAction() {
        ContractBoard.P2PLinkView link = selectedP2PLink();
        ItemStack item = activeListingItem();
        if (link == null || item.isEmpty() || !hasValidSelectedAmount()) {
            return;
        }
        int price = listingPriceForSubmission();
        if (price < 1) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundContractorActionPayload(menu.contractorPos(), menu.mode(),
                ServerboundContractorActionPayload.Action.CREATE_P2P_REQUEST, -1, amountForSubmission(),
                activeListingTradeId(), price, link.pos()));
    }

    /**
     * This returns 0 when the field is missing, blank or not an integer, including values too
     * large for int. Parsed values below 1 are raised to 1, so "-5" becomes 1. Callers treat 0 as
     * "no price entered".
     */
    private int listingPriceForSubmission() {
        if (menu.isP2PTerminal() && (selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)) {
            if (listingPriceField == null || listingPriceField.getRawText() == null || listingPriceField.getRawText().isBlank()) {
                return 0;
            }
            try {
                return Math.max(1, Integer.parseInt(listingPriceField.getRawText()));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        if (listingPriceField == null) {
            return 0;
        }
        String text = listingPriceField.getRawText();
        if (text == null || text.isBlank()) {
            return 0;
        }
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The entered amount must parse and lie in 1..selectedMaxAmount. When the field does not
     * exist, only selectedAmount >= 1 is checked, with no upper bound.
     */
    private boolean hasValidSelectedAmount() {
        if (menu.isP2PTerminal() && (selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)) {
            if (amountField == null || amountField.getRawText() == null || amountField.getRawText().isBlank()) {
                return false;
            }
            try {
                int value = Integer.parseInt(amountField.getRawText());
                return value >= 1 && value <= selectedMaxAmount;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        if (amountField == null) {
            return selectedAmount >= 1;
        }
        String text = amountField.getRawText();
        if (text == null || text.isBlank()) {
            return false;
        }
        try {
            int value = Integer.parseInt(text);
            return value >= 1 && value <= selectedMaxAmount;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * This returns 0 when the amount is invalid. Otherwise the parsed value is clamped to
     * 1..selectedMaxAmount.
     */
    private int amountForSubmission() {
        if (menu.isP2PTerminal() && (selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)) {
            if (!hasValidSelectedAmount()) {
                return 0;
            }
            return Math.clamp(Integer.parseInt(amountField.getRawText()), 1, selectedMaxAmount);
        }
        if (!hasValidSelectedAmount()) {
            return 0;
        }
        return Math.clamp(Integer.parseInt(amountField.getRawText()), 1, selectedMaxAmount);
    }

    private int contractRewardPreview(ContractOffer offer, int amount, int rankIndex) {
        // The unit value comes from the offer's own price per piece when it is positive. Otherwise
        // it comes from ContractPricing, and only if that is empty from rewardSpurs, which is
        // raised to at least 1.
        int unitValue = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitContractValue(offer.requestedItemId()).orElseGet(() -> Math.max(1, offer.rewardSpurs()));
        // The multiplication is widened to long so a large unit value times a large amount cannot
        // wrap, and the result is capped at Integer.MAX_VALUE. An amount below 1 is priced as 1,
        // so 50 per piece at amount 0 previews 50.
        double baseReward = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.max(1, amount));
        // Star and rank bonuses are added, not multiplied: a star multiplier of 1.2 and a rank
        // multiplier of 1.1 give 1.3 overall, not 1.32. With a base of 150 that yields 195.
        double bonus = ContractRank.starRewardBonusMultiplier(offer.rating()) - 1.0D
                + (ContractRank.rankRewardBonusMultiplier(rankIndex) - 1.0D);
        // The preview never drops below 1, even when the rounded reward is 0.
        return Math.max(1, (int) Math.round(baseReward * (1.0D + bonus)));
    }

    private int marketPricePreview(ContractOffer offer, int amount) {
        int maxAmount = menu.marketSupplyForOffer(offer);
        int unitValue = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitMarketValue(offer.requestedItemId()).orElseGet(() -> Math.max(1, offer.rewardSpurs() / maxAmount));
        // Math.clamp needs its lower bound at or below its upper bound, so the market supply must
        // be at least 1 here. The amount is held inside 1..supply, so asking for 10 with a supply
        // of 4 prices 4 pieces.
        double basePrice = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.clamp(amount, 1, maxAmount));
        // The discount multiplier is given the raw requested amount, not the clamped one used for
        // the base price.
        return Math.max(1, (int) Math.round(basePrice * ContractRank.marketDiscountMultiplier(amount, maxAmount)));
    }

    private int purchasableAmountLimit(String itemId, int availableAmount) {
        // The purchasable limit is the smaller of what is available and the payload cap for the
        // item, and it is never below 1. Available 200 with a cap of 64 gives 64; available 0
        // gives 1.
        return Math.max(1, Math.min(Math.max(1, availableAmount), menu.maxMarketPayloadForTrade(itemId)));
    }

    /**
     * This builds one "total:supplied" pair per offer index. It changes whenever any demand count
     * moves, which lets the screen detect updates by comparing strings instead of walking the
     * offers. It assumes the menu has a demand entry for each index of offers.
     */
    private String demandSignature() {
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < offers.size(); i++) {
            signature.append(menu.demandTotal(i)).append(':').append(menu.demandSupplied(i)).append('|');
        }
        return signature.toString();
    }

    /**
     * Every field shown in an available row is part of this key. A change to any of them, or to
     * the order of the offers, produces a different signature.
     */
    private String offerSignature(List<ContractOffer> offers) {
        StringBuilder signature = new StringBuilder();
        for (ContractOffer offer : offers) {
            signature.append(offer.id()).append(':')
                    .append(offer.requestedItemId()).append(':')
                    .append(offer.requestedCount()).append(':')
                    .append(offer.rewardSpurs()).append(':')
                    .append(offer.timeLimitMinutes()).append(':')
                    .append(offer.deliveryDistanceBlocks()).append(':')
                    .append(offer.rating()).append(':')
                    .append(offer.demand()).append(':')
                    .append(offer.pricePerPiece()).append('|');
        }
        return signature.toString();
    }

    private void refreshDynamicUi() {
        if (!menu.isMarket() && !menu.isP2PTerminal()) {
            refreshRankUi();
        }
        boolean rebuiltOffers = refreshAvailableOffers();
        // Rows are rebuilt when the rank index changes even if the offer list itself did not.
        // rebuiltOffers stops this from repeating a rebuild that refreshAvailableOffers already
        // did.
        if (!menu.isMarket()
                && !menu.isP2PTerminal()
                && !rebuiltOffers
                && availableList != null
                && renderedAvailableRank != menu.rankIndex()) {
            rebuiltOffers = true;
            rebuildAvailableRows();
        }
        // This is skipped after a rebuild because rebuildAvailableRows has already stored the
        // current demand signature. Skipping it prevents a second rebuild in the same refresh.
        if (!menu.isP2PTerminal() && !rebuiltOffers) {
            String demandSig = demandSignature();
            if (!renderedDemandSignature.equals(demandSig)) {
                renderedDemandSignature = demandSig;
                rebuildAvailableRows();
            }
        }
        refreshAvailableRows();
        // On a P2P terminal the first badge counts listings and requests together, and the other
        // tabs show "+" instead of a count.
        if (menu.isP2PTerminal()) {
            availableBadgeLabel.setText(Component.literal(String.valueOf(menu.playerMarketListings().size() + menu.p2pRequests().size())));
            takenBadgeLabel.setText(Component.literal("+"));
            if (playerMarketBadgeLabel != null) {
                playerMarketBadgeLabel.setText(Component.literal("+"));
            }
        } else {
            availableBadgeLabel.setText(Component.literal(String.valueOf(availableOfferCount())));
            takenBadgeLabel.setText(Component.literal(String.valueOf(menu.takenContractCount())));
            if (playerMarketBadgeLabel != null) {
                playerMarketBadgeLabel.setText(Component.literal(String.valueOf(menu.playerMarketListings().size())));
            }
        }
        refreshPlayerMarketList();
        resetTimerLabel.setText(!menu.isP2PTerminal() && selectedTab == ContractorTab.AVAILABLE
                ? Component.translatable("label.createdeliveryrequired.resets_in", refreshTimer())
                : Component.empty());
        refreshTakenList();
        // Outside P2P terminals the details follow the TAKEN tab here. A P2P terminal refreshes
        // its details on every tab.
        if (selectedTab == ContractorTab.TAKEN && !menu.isP2PTerminal()) {
            refreshDetailsIfChanged();
        } else if (menu.isP2PTerminal()) {
            refreshDetailsIfChanged();
        }
        ItemStack bankCard = menu.bankCardContainer().getItem(0);
        int balance = menu.bankCardBalance();
        if (bankCard.isEmpty()) {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_empty"));
        } else if (balance >= 0) {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_balance", formatSpurs(balance)));
        } else {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_linked"));
        }
        if (acceptButton != null && menu.isP2PTerminal()) {
            updatePlayerMarketButton();
        } else if (acceptButton != null && selectedTab == ContractorTab.TAKEN && !menu.isMarket() && !menu.isP2PTerminal()) {
            List<ContractorMenu.ActiveContractView> active = menu.activeContracts();
            // The cancel button is hidden unless the selected taken order is a valid index into
            // the active contracts.
            boolean cancellable = !active.isEmpty() && selectedTakenOrder >= 0 && selectedTakenOrder < active.size();
            acceptButton.setDisplay(cancellable);
            if (cancellable) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.cancel_contract"));
            }
        } else if (acceptButton != null && selectedTab == ContractorTab.AVAILABLE) {
            // A clipboard that is not blank takes priority over the bank card and amount prompts.
            if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_clipboard"));
            } else if (menu.isMarket() && menu.bankCardContainer().getItem(0).isEmpty()) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_bank_card"));
            } else if (!hasValidSelectedAmount()) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.enter_amount"));
            } else {
                setAcceptButtonText(menu.isMarket()
                        ? Component.translatable("button.createdeliveryrequired.buy_market_order")
                        : Component.translatable("button.createdeliveryrequired.accept_contract"));
            }
        }
    }

    private void refreshPlayerMarketList() {
        if (playerMarketList == null && p2pLinkList == null) {
            return;
        }
        // The listing and link rows are only rebuilt when the signature of listings, requests,
        // links or browse mode changes.
        String signature = playerMarketSignature();
        if (renderedPlayerMarketSignature.equals(signature)) {
            return;
        }
        renderedPlayerMarketSignature = signature;
        // The selections are clamped into -1..size-1, where -1 means nothing is selected. On an
        // empty list both bounds are -1, so the selection resets to -1.
        selectedPlayerMarketListing = Math.clamp(selectedPlayerMarketListing, -1, menu.playerMarketListings().size() - 1);
        selectedP2PRequest = Math.clamp(selectedP2PRequest, -1, menu.p2pRequests().size() - 1);
        rebuildPlayerMarketRows();
        rebuildP2PLinkRows();
        if (menu.isP2PTerminal()) {
            refreshPlayerMarketDetails();
        }
    }

    /**
     * The details are redrawn only when detailSignature differs from the last one drawn.
     */
    private void refreshDetailsIfChanged() {
        String signature = detailSignature();
        if (renderedDetailSignature.equals(signature)) {
            return;
        }
        renderedDetailSignature = signature;
        refreshDetails();
    }

    /**
     * The key covers the current selection state and the fields of the selected entry.
     * refreshDetails runs only when something it shows could have changed.
     */
    private String detailSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(menu.mode()).append('|')
                .append(selectedTab).append('|')
                .append(selectedOffer).append('|')
                .append(selectedTakenOrder).append('|')
                .append(selectedPlayerMarketListing).append('|')
                .append(selectedP2PRequest).append('|')
                .append(activeP2PLinkIndex()).append('|')
                .append(selectedAmount).append('|')
                .append(amountInputEmpty).append('|');
        if (menu.isP2PTerminal()) {
            signature.append(p2pBrowseMode).append('|')
                    .append(activeListingTradeId()).append('|')
                    .append(listingPriceForSubmission()).append('|');
            ContractBoard.P2PLinkView link = selectedP2PLink();
            // A link is identified by its name together with its packed block position.
            signature.append(link == null ? "no-link" : link.name() + "@" + link.pos().asLong()).append('|');
            if (isSelectedP2PListingVisible()) {
                ContractBoard.PlayerMarketListingView listing = menu.playerMarketListings().get(selectedPlayerMarketListing);
                signature.append("listing:").append(listing.id()).append(':')
                        .append(listing.itemId()).append(':')
                        .append(listing.title()).append(':')
                        .append(listing.remainingCount()).append(':')
                        .append(listing.pricePerPiece()).append(':')
                        .append(listing.ownedByViewer()).append('|');
            }
            if (isSelectedP2PRequestVisible()) {
                ContractBoard.P2PRequestView request = menu.p2pRequests().get(selectedP2PRequest);
                signature.append("request:").append(request.id()).append(':')
                        .append(request.itemId()).append(':')
                        .append(request.title()).append(':')
                        .append(request.remainingCount()).append(':')
                        .append(request.pricePerPiece()).append(':')
                        .append(request.ownedByViewer()).append('|');
            }
            return signature.toString();
        }
        if (selectedTab == ContractorTab.TAKEN) {
            List<ContractorMenu.ActiveContractView> active = menu.activeContracts();
            signature.append(active.size()).append('|');
            if (selectedTakenOrder >= 0 && selectedTakenOrder < active.size()) {
                ContractorMenu.ActiveContractView contract = active.get(selectedTakenOrder);
                signature.append(contract.zoneId()).append(':')
                        .append(contract.offerId()).append(':')
                        .append(contract.title()).append(':')
                        .append(contract.requestedItemId()).append(':')
                        .append(contract.requestedCount()).append(':')
                        .append(contract.deliveredCount()).append(':')
                        .append(contract.remainingSeconds()).append('|');
            }
            return signature.toString();
        }
        // The bounds check comes before displayedOffer, so an out-of-range selection adds nothing
        // to the key.
        if (selectedTab == ContractorTab.AVAILABLE && selectedOffer >= 0 && selectedOffer < offers.size()) {
            ContractOffer offer = displayedOffer(selectedOffer);
            signature.append("available:").append(menu.isMarket()).append(':')
                    .append(menu.isOfferAvailable(selectedOffer)).append(':')
                    .append(offer.id()).append(':')
                    .append(offer.title().getString()).append(':')
                    .append(offer.requestedItemId()).append(':')
                    .append(offer.requestedCount()).append(':')
                    .append(offer.rewardSpurs()).append(':')
                    .append(offer.pricePerPiece()).append(':')
                    .append(menu.demandTotal(selectedOffer)).append(':')
                    .append(menu.demandSupplied(selectedOffer)).append('|');
        }
        return signature.toString();
    }

    private String playerMarketSignature() {
        StringBuilder signature = new StringBuilder();
        for (ContractBoard.PlayerMarketListingView listing : menu.playerMarketListings()) {
            signature.append(listing.id()).append(':')
                    .append(listing.remainingCount()).append(':')
                    .append(listing.pricePerPiece()).append(':')
                    .append(listing.ownedByViewer()).append('|');
        }
        signature.append("requests=");
        for (ContractBoard.P2PRequestView request : menu.p2pRequests()) {
            signature.append(request.id()).append(':')
                    .append(request.remainingCount()).append(':')
                    .append(request.pricePerPiece()).append(':')
                    .append(request.ownedByViewer()).append('|');
        }
        signature.append("links=");
        for (ContractBoard.P2PLinkView link : menu.p2pLinks()) {
            signature.append(link.name()).append('@').append(link.pos().asLong()).append('|');
        }
        // The browse mode is part of the key so that switching modes rebuilds the rows even when
        // the data is unchanged.
        signature.append("browse=").append(p2pBrowseMode.name());
        return signature.toString();
    }

    /**
     * The checks run in order and the first unmet requirement sets the button label. Own listings
     * and requests get take-back or cancel labels before any clipboard or card check.
     */
    private void updatePlayerMarketButton() {
        List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
        List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PListingVisible()) {
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            if (listing.ownedByViewer()) {
                setAcceptButtonText(selectedP2PLink() == null
                        ? Component.translatable("button.createdeliveryrequired.choose_p2p_link")
                        : Component.translatable("button.createdeliveryrequired.take_back_listing"));
            } else if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_clipboard"));
            } else {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.buy_player_listing"));
            }
            return;
        }
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PRequestVisible()) {
            ContractBoard.P2PRequestView request = requests.get(selectedP2PRequest);
            if (request.ownedByViewer()) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.cancel_p2p_request"));
            } else if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_clipboard"));
            } else if (menu.bankCardContainer().getItem(0).isEmpty()) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_bank_card"));
            } else {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.fulfill_p2p_request"));
            }
            return;
        }
        if (selectedTab == ContractorTab.AVAILABLE) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.select_listing"));
            return;
        }
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            if (selectedP2PLink() == null) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.choose_p2p_link"));
            } else if (activeListingItem().isEmpty()) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.choose_item"));
            } else if (!hasValidSelectedAmount() || listingPriceForSubmission() < 1) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.enter_amount"));
            } else {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.create_p2p_request"));
            }
            return;
        }
        // For new listings the bank card is checked before the clipboard, the reverse of the
        // available-tab order.
        if (selectedP2PLink() == null) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.choose_p2p_link"));
        } else if (menu.bankCardContainer().getItem(0).isEmpty()) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_bank_card"));
        } else if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.insert_clipboard"));
        } else if (activeListingItem().isEmpty()) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.choose_item"));
        } else if (!hasValidSelectedAmount() || listingPriceForSubmission() < 1) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.enter_amount"));
        } else {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.list_player_market_item"));
        }
    }

    /**
     * The label is compared as rendered text, so an equal Component built anew on each refresh
     * does not reset the button.
     */
    private void setAcceptButtonText(Component text) {
        String rendered = text.getString();
        if (renderedAcceptButtonText.equals(rendered)) {
            return;
        }
        renderedAcceptButtonText = rendered;
        acceptButton.setText(text);
    }

    private void refreshRankUi() {
        if (rankLabel != null) {
            rankLabel.setText(headerSubtitle());
        }
        setProgressFill(rankProgressFill, 204, 4, rankProgress());
    }

    /**
     * Every rendered signature, the rank and the epoch are recorded before the rows are rebuilt.
     * This stops the next refreshDynamicUi from seeing a stale value and rebuilding again.
     * Resetting renderedSelectedOffer to -1 forces refreshSelection to redraw the highlight on the
     * new buttons.
     */
    private void rebuildAvailableRows() {
        renderedAvailableRank = menu.rankIndex();
        renderedAvailableEpoch = currentRefreshEpoch();
        renderedAvailableOfferSignature = offerSignature(offers);
        renderedDemandSignature = demandSignature();
        renderedSelectedOffer = -1;
        rowButtons.clear();
        availableList.clearAllScrollViewChildren();
        populateAvailableRows(availableList);
        refreshSelection();
        refreshDetails();
    }

    private enum ContractorTab {
        AVAILABLE,
        TAKEN,
        PLAYER_MARKET
    }
}
