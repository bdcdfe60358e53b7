package io.github.ixtavo.createdelivery.client.gui;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.mojang.authlib.properties.PropertyMap;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.appliedenergistics.yoga.YogaAlign;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaJustify;

/**
 * Contractor terminal screen. Row lists are rebuilt from the menu's synced views, and every
 * selection is kept as an index into the menu's full lists rather than into the visible rows.
 */
public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {

    private ContractorTab selectedTab = ContractorTab.AVAILABLE;

    private ScrollerView playerMarketList;
    private ScrollerView p2pLinkList;
    /**
     * -1 means no listing is selected. A listing and a P2P request are never selected at the same
     * time, because each row's click handler clears the other field.
     */
    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    /**
     * Link selection is kept per tab. PLAYER_MARKET uses selectedRequestP2PLink, while AVAILABLE
     * and TAKEN share this one, so changing tabs does not lose either choice.
     */
    private int selectedSellP2PLink = 0;
    private int selectedRequestP2PLink = 0;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;
    private int selectedBrowseListingAmount = 1;
    private int selectedBrowseRequestAmount = 1;

    // ---- Selected amount (player request/listing quantity) -----
    private int selectedAmount       = Integer.MAX_VALUE;
    /**
     * Tracks an empty amount field separately from selectedAmount. It is cleared whenever a new
     * row is picked.
     */
    private boolean amountInputEmpty = false;

    private Label listTitleLabel;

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

    // ----------------------------------------------------------------
    //  Taken, P2P browse and P2P link lists
    // ----------------------------------------------------------------

    private ScrollerView createTakenList() {
        ScrollerView scroller = new ScrollerView()
            .scrollerStyle(style -> style
                .mode(ScrollerMode.VERTICAL)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .minScrollPixel(10f)
                .maxScrollPixel(24f));
            
        place(scroller, 22, 76, 193, 104);
        scroller.viewPort(viewPort -> viewPort
            .layout(layout -> layout.paddingAll(0))
            .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
            
        scroller.viewContainer(container -> container.layout(layout -> layout
            .width(187)
            .heightFitContent()
            .flexDirection(YogaFlexDirection.COLUMN)
            .gapAll(4)));
        return scroller;
    }

    private ScrollerView createPlayerMarketList() {
        ScrollerView scroller = new ScrollerView()
            .scrollerStyle(style -> style
                .mode(ScrollerMode.VERTICAL)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .minScrollPixel(10f)
                .maxScrollPixel(24f));
            
        place(scroller, 22, 76, 193, 78);
        scroller.viewPort(viewPort -> viewPort
            .layout(layout -> layout.paddingAll(0))
            .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
            
        scroller.viewContainer(container -> container.layout(layout -> layout
            .width(187)
            .heightFitContent()
            .flexDirection(YogaFlexDirection.COLUMN)
            .gapAll(4)));
        rebuildPlayerMarketRows();
        return scroller;
    }

    private ScrollerView createP2PLinkList() {
        ScrollerView scroller = new ScrollerView()
            .scrollerStyle(style -> style
                .mode(ScrollerMode.VERTICAL)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .minScrollPixel(10f)
                .maxScrollPixel(24f));
            
        place(scroller, 22, 76, 193, 78);
        scroller.viewPort(viewPort -> viewPort
            .layout(layout -> layout.paddingAll(0))
            .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
            
        scroller.viewContainer(container -> container.layout(layout -> layout
            .width(187)
            .heightFitContent()
            .flexDirection(YogaFlexDirection.COLUMN)
            .gapAll(4)));
        rebuildP2PLinkRows();
        return scroller;
    }


    private void rebuildPlayerMarketRows() {
        // Does nothing while the scroller field is still unset.
        if (playerMarketList == null) return;
        playerMarketList.clearAllScrollViewChildren();
        var listings = menu.playerMarketListings();
        var visibleListings = visibleP2PListingIndices();
        var visibleRequests = visibleP2PRequestIndices();
        // Listings are added before requests. In PERSONAL mode both appear in the same scroller.
        for (int fullIndex : visibleListings) {
            playerMarketList.addScrollViewChild(createPlayerMarketRow(fullIndex, listings.get(fullIndex)));
        }
        for (int fullIndex : visibleRequests) {
            playerMarketList.addScrollViewChild(createP2PRequestRow(fullIndex, menu.p2pRequests().get(fullIndex)));
        }
        // When nothing is visible, a single placeholder row is shown. REQUESTS mode uses a
        // writable book icon and the other modes use a chest.
        if (visibleListings.isEmpty() && visibleRequests.isEmpty()) {
            playerMarketList.addScrollViewChild(takenInfoRow(
                p2pBrowseEmptyTitle(),
                p2pBrowseEmptyHint(),
                new ItemStack(p2pBrowseMode == P2PBrowseMode.REQUESTS ? Items.WRITABLE_BOOK : Items.CHEST),
                0f,
                -1));
        }
    }

    private void rebuildP2PLinkRows() {
        if (p2pLinkList == null) return;
        p2pLinkList.clearAllScrollViewChildren();
        var links = menu.p2pLinks();
        // Math.clamp throws when min exceeds max, so the upper bound is floored at 0. With an
        // empty list the index becomes 0, and with 3 links an index of 7 becomes 2.
        setActiveP2PLinkIndex(Math.clamp(activeP2PLinkIndex(), 0, Math.max(0, links.size() - 1)));
        for (int i = 0; i < links.size(); i++) {
            p2pLinkList.addScrollViewChild(createP2PLinkRow(i, links.get(i)));
        }
        if (links.isEmpty()) {
            p2pLinkList.addScrollViewChild(takenInfoRow(
                Component.translatable("label.createdeliveryrequired.p2p_link.none"),
                Component.translatable("label.createdeliveryrequired.p2p_link.none_hint"),
                new ItemStack(Items.COMPASS),
                0f,
                -1));
        }
    }

    private Component p2pBrowseEmptyTitle() {
        MutableComponent component = switch (p2pBrowseMode) {
            case LISTINGS -> Component.translatable("label.createdeliveryrequired.player_market_empty");
            case REQUESTS -> Component.translatable("label.createdeliveryrequired.p2p_browse_requests_empty");
            case PERSONAL -> Component.translatable("label.createdeliveryrequired.p2p_browse_personal_empty");
        };
        return component;
    }

    private Component p2pBrowseEmptyHint() {
        MutableComponent component = switch (p2pBrowseMode) {
            case LISTINGS -> Component.translatable("label.createdeliveryrequired.player_market_empty_hint");
            case REQUESTS -> Component.translatable("label.createdeliveryrequired.p2p_browse_requests_empty_hint");
            case PERSONAL -> Component.translatable("label.createdeliveryrequired.p2p_browse_personal_empty_hint");
        };
        return component;
    }

    private Button createPlayerMarketRow(int fullIndex, ContractBoard.PlayerMarketListingView listing) {
        ItemStack item = stackFor(listing.itemId(), 1);
        Button row = new Button()
            .noText()
            .setOnClick(event -> {
                // fullIndex is the position in menu.playerMarketListings(), not the row's position
                // in the scroller. Picking a row resets the amount to 1 and clears any selected
                // request.
                selectedPlayerMarketListing = fullIndex;
                selectedP2PRequest = -1;
                selectedBrowseListingAmount = 1;
                selectedAmount = selectedBrowseListingAmount;
                amountInputEmpty = false;
                resetAmountWidgetSync();
                refreshPlayerMarketDetails();
                updateP2PLinkListDisplay();
            })
            .buttonStyle(style -> style
                .baseTexture(rowTexture(fullIndex == selectedPlayerMarketListing))
                .hoverTexture(rowHoverTexture(fullIndex == selectedPlayerMarketListing))
                .pressedTexture(rowTexture(fullIndex == selectedPlayerMarketListing)));
            
        row.layout(layout -> layout
            .width(187)
            .height(38)
            .paddingAll(4)
            .gapAll(5)
            .flexDirection(YogaFlexDirection.ROW)
            .alignItems(YogaAlign.CENTER));
            
        row.style(style -> style.tooltips(
            Component.literal(listing.title()),
            Component.literal(listing.pricePerPiece() + " spur/pc"),
            Component.literal("Supply: " + listing.remainingCount() + " pc"),
            Component.literal("Seller: " + listing.sellerName()),
            Component.literal("P2P Link: " + listing.linkName())));
            
        // The row is 187 wide with 4 padding on each side, leaving 179. Subtracting the 12 px
        // head, the 16 px item icon and two 5 px gaps gives 141, so 137 leaves 4 px of slack.
        int textColWidth = 137;
        UIElement textColumn = new UIElement().layout(layout -> layout
            .width(textColWidth)
            .height(30)
            .flexDirection(YogaFlexDirection.COLUMN)
            .justifyContent(YogaJustify.CENTER)
            .gapAll(2));
            
        Label titleLabel = fittedLabel(Component.literal(listing.title()), 0xFF2B1711, Horizontal.LEFT, textColWidth, 0.86f, 0.58f);
        titleLabel.layout(layout -> layout.width(textColWidth).height(12));
        
        // The viewer's own listings in PERSONAL mode show the link name instead of the price. An
        // example is "Fluid | 12/pc | 64 supply" for another player's fluid listing.
        String listingSubtitle = p2pBrowseMode == P2PBrowseMode.PERSONAL && listing.ownedByViewer()
            ? listing.linkName() + " | " + listing.remainingCount() + " supply"
            : listing.pricePerPiece() + "/pc | " + listing.remainingCount() + " supply";
        if (ContractBoard.isFluidTradeId(listing.itemId())) {
            listingSubtitle = "Fluid | " + listingSubtitle;
        }
        Label subtitleLabel = label(Component.literal(listingSubtitle), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.72f);
        subtitleLabel.layout(layout -> layout.width(textColWidth).height(8));
        
        textColumn.addChildren(titleLabel, subtitleLabel);
        
        ItemStack headStack = getPlayerHeadStack(listing.sellerName());
        UIElement headIcon = icon(headStack, 12, 12, Component.literal(listing.sellerName()));
        
        row.addChildren(
            headIcon,
            tradeIcon(listing.itemId(), item, 16, 16, item.getHoverName()),
            textColumn);
        return row;
    }

    private Button createP2PRequestRow(int fullIndex, ContractBoard.P2PRequestView request) {
        ItemStack item = stackFor(request.itemId(), 1);
        Button row = new Button()
            .noText()
            .setOnClick(event -> {
                selectedP2PRequest = fullIndex;
                selectedPlayerMarketListing = -1;
                selectedBrowseRequestAmount = 1;
                selectedAmount = selectedBrowseRequestAmount;
                amountInputEmpty = false;
                resetAmountWidgetSync();
                refreshPlayerMarketDetails();
                updateP2PLinkListDisplay();
            })
            .buttonStyle(style -> style
                .baseTexture(rowTexture(fullIndex == selectedP2PRequest))
                .hoverTexture(rowHoverTexture(fullIndex == selectedP2PRequest))
                .pressedTexture(rowTexture(fullIndex == selectedP2PRequest)));
        row.layout(layout -> layout
            .width(187)
            .height(38)
            .paddingAll(4)
            .gapAll(5)
            .flexDirection(YogaFlexDirection.ROW)
            .alignItems(YogaAlign.CENTER));
        row.style(style -> style.tooltips(
            Component.literal(request.title()),
            Component.literal(request.pricePerPiece() + " spur/pc"),
            Component.literal("Wanted: " + request.remainingCount() + " pc"),
            Component.literal("Requester: " + request.requesterName()),
            Component.literal("P2P Link: " + request.linkName())));

        int textColWidth = 137;
        UIElement textColumn = new UIElement().layout(layout -> layout
            .width(textColWidth)
            .height(30)
            .flexDirection(YogaFlexDirection.COLUMN)
            .justifyContent(YogaJustify.CENTER)
            .gapAll(2));
        Label titleLabel = fittedLabel(Component.literal(request.title()), 0xFF2B1711, Horizontal.LEFT, textColWidth, 0.86f, 0.58f);
        titleLabel.layout(layout -> layout.width(textColWidth).height(12));
        // Same rule as listings. The viewer's own requests in PERSONAL mode show the link name
        // instead of the price, for example "North | wants 10".
        String requestSubtitle = p2pBrowseMode == P2PBrowseMode.PERSONAL && request.ownedByViewer()
            ? request.linkName() + " | wants " + request.remainingCount()
            : request.pricePerPiece() + "/pc | wants " + request.remainingCount();
        if (ContractBoard.isFluidTradeId(request.itemId())) {
            requestSubtitle = "Fluid | " + requestSubtitle;
        }
        Label subtitleLabel = label(Component.literal(requestSubtitle), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.72f);
        subtitleLabel.layout(layout -> layout.width(textColWidth).height(8));
        textColumn.addChildren(titleLabel, subtitleLabel);

        ItemStack headStack = getPlayerHeadStack(request.requesterName());
        UIElement headIcon = icon(headStack, 12, 12, Component.literal(request.requesterName()));
        row.addChildren(
            headIcon,
            tradeIcon(request.itemId(), item, 16, 16, item.getHoverName()),
            textColumn);
        return row;
    }

    private Button createP2PLinkRow(int index, ContractBoard.P2PLinkView link) {
        boolean selected = index == activeP2PLinkIndex();
        Button row = new Button()
            .noText()
            .setOnClick(event -> {
                setActiveP2PLinkIndex(index);
                // Row textures are captured when a row is built, so the list must be rebuilt
                // before a new highlight shows.
                rebuildP2PLinkRows();
                refreshPlayerMarketDetails();
            })
            .buttonStyle(style -> style
                .baseTexture(rowTexture(selected))
                .hoverTexture(rowHoverTexture(selected))
                .pressedTexture(rowTexture(selected)));
        row.layout(layout -> layout
            .width(187)
            .height(38)
            .paddingAll(4)
            .gapAll(5)
            .flexDirection(YogaFlexDirection.ROW)
            .alignItems(YogaAlign.CENTER));
        ItemStack iconStack = new ItemStack(Items.COMPASS);
        // The row is 187 minus 8 padding, which leaves 179. Subtracting the 16 px icon and one 5
        // px gap gives 158, so 154 leaves 4 px of slack.
        UIElement textColumn = new UIElement().layout(layout -> layout
            .width(154)
            .height(30)
            .flexDirection(YogaFlexDirection.COLUMN)
            .justifyContent(YogaJustify.CENTER)
            .gapAll(2));
        Label titleLabel = label(Component.literal(link.name()), 0xFF2B1711, Horizontal.LEFT, TextWrap.HIDE, 0.86f);
        titleLabel.layout(layout -> layout.width(154).height(12));
        Label subtitleLabel = label(
            Component.literal("X %s Y %s Z %s".formatted(link.pos().getX(), link.pos().getY(), link.pos().getZ())),
            0xFF654332,
            Horizontal.LEFT,
            TextWrap.HIDE,
            0.72f);
        subtitleLabel.layout(layout -> layout.width(154).height(8));
        textColumn.addChildren(titleLabel, subtitleLabel);
        row.addChildren(
            icon(iconStack, 16, 16, Component.literal(link.name())),
            textColumn);
        return row;
    }

    private ContractBoard.P2PLinkView selectedP2PLink() {
        var links = menu.p2pLinks();
        // Returns null when there are no links, so callers must handle the no-link case.
        if (links.isEmpty()) return null;
        // The list is known to be non-empty here, so size - 1 is at least 0. The clamped index is
        // written back into whichever field the current tab owns.
        setActiveP2PLinkIndex(Math.clamp(activeP2PLinkIndex(), 0, links.size() - 1));
        return links.get(activeP2PLinkIndex());
    }

    private int activeP2PLinkIndex() {
        // AVAILABLE and TAKEN both read selectedSellP2PLink. Only PLAYER_MARKET reads
        // selectedRequestP2PLink.
        return selectedTab == ContractorTab.PLAYER_MARKET ? selectedRequestP2PLink : selectedSellP2PLink;
    }

    private void setActiveP2PLinkIndex(int index) {
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            selectedRequestP2PLink = index;
        } else {
            selectedSellP2PLink = index;
        }
    }

    private List<Integer> visibleP2PListingIndices() {
        List<Integer> visible = new ArrayList<>();
        // Listings are shown only on the AVAILABLE tab and never in REQUESTS mode. LISTINGS shows
        // other players' listings, and PERSONAL shows only the viewer's own.
        if (selectedTab != ContractorTab.AVAILABLE || p2pBrowseMode == P2PBrowseMode.REQUESTS) {
            return visible;
        }
        var listings = menu.playerMarketListings();
        for (int index = 0; index < listings.size(); index++) {
            var listing = listings.get(index);
            if (p2pBrowseMode == P2PBrowseMode.LISTINGS && !listing.ownedByViewer()) {
                visible.add(index);
            } else if (p2pBrowseMode == P2PBrowseMode.PERSONAL && listing.ownedByViewer()) {
                visible.add(index);
            }
        }
        return visible;
    }

    private List<Integer> visibleP2PRequestIndices() {
        List<Integer> visible = new ArrayList<>();
        // Requests are shown only on the AVAILABLE tab and never in LISTINGS mode. REQUESTS shows
        // every request including the viewer's own, and PERSONAL shows only the viewer's.
        if (selectedTab != ContractorTab.AVAILABLE || p2pBrowseMode == P2PBrowseMode.LISTINGS) {
            return visible;
        }
        var requests = menu.p2pRequests();
        for (int index = 0; index < requests.size(); index++) {
            var request = requests.get(index);
            if (p2pBrowseMode == P2PBrowseMode.REQUESTS) {
                visible.add(index);
            } else if (p2pBrowseMode == P2PBrowseMode.PERSONAL && request.ownedByViewer()) {
                visible.add(index);
            }
        }
        return visible;
    }

    /**
     * The bounds checks run first because the selection can outlive a menu sync that shrinks the
     * list. isSelectedOwnedP2PListingVisible relies on them before calling get.
     */
    private boolean isSelectedP2PListingVisible() {
        return selectedPlayerMarketListing >= 0
            && selectedPlayerMarketListing < menu.playerMarketListings().size()
            && selectedTab == ContractorTab.AVAILABLE
            && visibleP2PListingIndices().contains(selectedPlayerMarketListing);
    }

    private boolean isSelectedP2PRequestVisible() {
        return selectedP2PRequest >= 0
            && selectedP2PRequest < menu.p2pRequests().size()
            && selectedTab == ContractorTab.AVAILABLE
            && visibleP2PRequestIndices().contains(selectedP2PRequest);
    }

    private boolean isSelectedOwnedP2PListingVisible() {
        return isSelectedP2PListingVisible()
            && menu.playerMarketListings().get(selectedPlayerMarketListing).ownedByViewer();
    }

    /**
     * Outside a P2P terminal no link list is ever shown. On a P2P terminal, TAKEN and
     * PLAYER_MARKET always show it. AVAILABLE shows it only when one of the viewer's own listings
     * is selected, to pick a return target.
     */
    private boolean shouldShowP2PLinkList() {
        if (!menu.isP2PTerminal()) {
            return false;
        }
        return selectedTab == ContractorTab.TAKEN
            || selectedTab == ContractorTab.PLAYER_MARKET
            || isSelectedOwnedP2PListingVisible();
    }

    private void updateP2PLinkListDisplay() {
        boolean showLinks = shouldShowP2PLinkList();
        if (playerMarketList != null) {
            // On AVAILABLE, the browse list and the link list are never shown together.
            playerMarketList.setDisplay(menu.isP2PTerminal()
                && selectedTab == ContractorTab.AVAILABLE
                && !showLinks);
        }
        if (p2pLinkList != null) {
            p2pLinkList.setDisplay(showLinks);
            boolean browseReturn = selectedTab == ContractorTab.AVAILABLE && isSelectedOwnedP2PListingVisible();
            // In return-target mode the list moves down 21 px and grows to 83 px, so its bottom is
            // at 97 + 83 = 180. That is the same bottom edge as the taken list (76 + 104).
            // Otherwise it spans 76 to 154.
            int listY = browseReturn ? 97 : 76;
            int listHeight = browseReturn ? 83 : 78;
            place(p2pLinkList, 22, listY, 193, listHeight);
        }
        // The title is changed only on the AVAILABLE tab. Other tabs keep whatever text they last
        // set.
        if (listTitleLabel != null && selectedTab == ContractorTab.AVAILABLE && isSelectedOwnedP2PListingVisible()) {
            listTitleLabel.setText(Component.translatable("label.createdeliveryrequired.p2p_link.return_target"));
        } else if (listTitleLabel != null && selectedTab == ContractorTab.AVAILABLE) {
            listTitleLabel.setText(menu.isP2PTerminal()
                ? Component.translatable("label.createdeliveryrequired.p2p_browse")
                : primaryListTitle());
        }
    }

    private ItemStack getPlayerHeadStack(String playerName) {
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            for (PlayerInfo playerInfo : this.minecraft.getConnection().getOnlinePlayers()) {
                // Matches by exact name against the online player list, and the first match wins.
                // playerName must not be null, since equals is called on it.
                if (playerName.equals(playerInfo.getProfile().getName())) {
                    ItemStack head = new ItemStack(Items.PLAYER_HEAD);
                    // An online player's full profile is copied onto the head, so the skin is
                    // available straight away.
                    head.set(DataComponents.PROFILE, new ResolvableProfile(playerInfo.getProfile()));
                    return head;
                }
            }
        }
        // Player not online: a name-only profile lets the skin be resolved later
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, new ResolvableProfile(Optional.of(playerName), Optional.empty(), new PropertyMap()));
        return head;
    }
}
