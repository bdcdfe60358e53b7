package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaPositionType;

/**
 * Contractor terminal screen: builds the root UI with its tabs, lists, wallet and
 * listing-item slot, and handles the screen's lifecycle and mouse input.
 */
public class ContractorScreen extends AbstractContainerScreen<ContractorMenu>  {
    /**
     * On a P2P terminal, these tabs are labelled browse, sell and request, in that order.
     */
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
     * valueInSpurs is the worth of one item of this denomination, counted in the smallest unit.
     */
    private record CurrencyDenomination(String itemPath, int valueInSpurs) {}

    private static final int OUTER = -13953263;
    private static final int BODY = -10865884;
    private static final int EDGE = -7644612;
    private static final int PANEL = -14675956;
    private static final int SLOT = -13953263;
    private static final int SLOT_EDGE = -9483208;
    private static final int ROW = -3096911;
    private static final int ROW_SELECTED = -1912918;
    private static final int ROW_HOVERED = -2504517;
    private static final int ACTION = -4100291;
    private static final int SUCCESS = -12016038;
    private static final int PROGRESS = -2513367;
    private static final int TRACK = -12968169;
    private static final int TEXT_DARK = -13953263;
    private static final int TEXT_LIGHT = -464952;
    private static final int TEXT_MUTED = -1319739;
    private static final int MARKET_OUTER = -15654104;
    private static final int MARKET_BODY = -14203318;
    private static final int MARKET_EDGE = -10776700;
    private static final int MARKET_TRACK = -15389647;
    private static final int MARKET_ACTION = -13660294;
    private static final int P2P_OUTER = -14999516;
    private static final int P2P_BODY = -12893110;
    private static final int P2P_EDGE = -7497053;
    private static final int P2P_TRACK = -14341328;
    private static final int P2P_ACTION = -9470070;
    private static final int P2P_SEGMENT = -8682104;
    private static final int P2P_SEGMENT_ACTIVE = -3551025;
    private static final int HEADER_Y = 9;
    private static final int CONTENT_Y = 54;
    private static final int LIST_X = 16;
    private static final int LIST_WIDTH = 205;
    private static final int LIST_HEIGHT = 132;
    private static final int ROW_HEIGHT = 48;
    private static final int LIST_ROW_WIDTH = 187;
    private static final int DETAILS_X = 229;
    private static final int DETAILS_WIDTH = 175;
    private static final int DETAILS_HEIGHT = 140;
    private static final int WALLET_X = 180;
    private static final int WALLET_Y = 260;
    private static final int WALLET_WIDTH = 100;
    private static final int WALLET_HEIGHT = 20;
    private static final int DETAIL_PROGRESS_WIDTH = 80;
    private static final int DETAIL_PROGRESS_HEIGHT = 4;
    private static final int MARKET_SUPPLY_PROGRESS_WIDTH = 58;
    private static final int MARKET_SUPPLY_PROGRESS_X = 98;
    private static final int MARKET_SUPPLY_LABEL_WIDTH = 96;
    private static final int DEMAND_PROGRESS_WIDTH = 58;
    private static final float DEFAULT_FONT_SIZE = 9.0F;
    /**
     * Denominations are ordered from largest to smallest value in spurs. Each value is a whole
     * multiple of the next: 4096 = 8 × 512, 512 = 8 × 64, 64 = 4 × 16, 16 = 2 × 8 and 8 = 8 × 1.
     */
    private static final CurrencyDenomination[] CURRENCY = {new CurrencyDenomination("sun", 4096),
            new CurrencyDenomination("crown", 512), new CurrencyDenomination("cog", 64),
            new CurrencyDenomination("sprocket", 16), new CurrencyDenomination("bevel", 8),
            new CurrencyDenomination("spur", 1)};

    private List<ContractOffer> offers;
    private final List<Button> rowButtons = new ArrayList<>();
    private final List<Button> takenRowButtons = new ArrayList<>();
    private final Component playerName;

    private final ModularUI modularUI;

    private ContractorTab selectedTab = ContractorTab.AVAILABLE;
    private Button availableTabButton;
    private Button takenTabButton;
    private Button playerMarketTabButton;
    private Button p2pListingsButton;
    private Button p2pRequestsButton;
    private Button p2pPersonalButton;
    private ScrollerView availableList;
    private ScrollerView takenList;
    private ScrollerView playerMarketList;
    private ScrollerView p2pLinkList;
    private Button acceptButton;
    private String renderedTakenSignature = "";
    private String renderedDemandSignature = "";
    private String renderedAvailableOfferSignature = "";
    private String renderedDetailSignature = "";
    private String renderedAcceptButtonText = "";
    private int renderedSelectedOffer = -1;
    private int renderedAvailableRank = -1;
    private long renderedAvailableEpoch = -1L;

    private int selectedOffer = 0;

    private int selectedTakenOrder = 0;
    /**
     * -1 means no player-market listing is selected.
     */
    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    private int selectedSellP2PLink = 0;
    private int selectedRequestP2PLink = 0;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;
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
    private int selectedAmount = Integer.MAX_VALUE;
    private int selectedMaxAmount = 1;
    private boolean amountSyncing = false;
    private boolean amountInputEmpty = false;
    private ContractorTab lastSyncedAmountTab = null;
    private int lastSyncedAmountMax = -1;
    private int lastSyncedAmountValue = Integer.MIN_VALUE;
    private boolean listingPriceSyncing = false;

    // ── Root stack ──────────────────────────────────────────────────────────
    private Label listTitleLabel;
    private Label rankLabel;
    private UIElement rankProgressFill;
    private Label availableBadgeLabel;
    private Label takenBadgeLabel;
    private Label playerMarketBadgeLabel;
    private Label resetTimerLabel;
    private Label balanceLabel;

    // ── Delivery Details panel ───────────────────────────────────────────────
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
    private ItemStack sellListingItem = ItemStack.EMPTY;
    private ItemStack requestListingItem = ItemStack.EMPTY;
    private String sellListingFluidId = "";
    private String requestListingFluidId = "";
    private UIElement amountControls;
    private UIElement listingItemBox;
    private UIElement listingItemSlot;
    private UIElement listingItemSlotDisplay;
    private Label listingItemSlotLabel;
    private UIElement listingPriceControls;
    private String renderedPlayerMarketSignature = "";
    private Label timeRemainingLabel;
    private Label deliveryProgressLabel;
    private Label demandProgressLabel;
    /**
     * This is keyed by element identity, so two distinct fill elements never share an entry.
     */
    private final Map<UIElement, Integer> progressFillWidths = new IdentityHashMap<>();
    private UIElement timeProgressBar;
    private UIElement deliveryProgressBar;
    private UIElement timeProgressFill;
    private UIElement deliveryProgressFill;
    private UIElement demandProgressFill;
    private UIElement deliveryProgressSection;
    private UIElement demandSectionUi;

    public ContractorScreen(ContractorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // createRootUi reads imageWidth, imageHeight, the inventory label position and offers, so
        // these must all be set before the call below.
        imageWidth = 420;
        imageHeight = 302;
        inventoryLabelX = 12;
        inventoryLabelY = 201;
        offers = menu.syncedOffers();
        playerName = playerInventory.player.getName();
        modularUI = ModularUI.of(UI.of(createRootUi()), playerInventory.player);
        modularUI.setMenu(menu);
        modularUI.setTickWhileRending(true);
    }

    @Override
    protected void init() {
        super.init();
        // The LDLib widget is attached to the screen before the refresh calls below touch its
        // elements. init can run again on resize, and each run re-syncs selection, details and
        // dynamic parts.
        modularUI.setScreenAndInit(this);
        // Focus goes to the LDLib widget so it receives keyboard input such as typing in the text
        // fields.
        setFocused(modularUI.getWidget());
        refreshSelection();
        refreshDetails();
        refreshDynamicUi();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The UI ticks before refreshDynamicUi, so each refresh sees this tick's widget state.
        modularUI.tick();
        refreshDynamicUi();
    }

    @Override
    public void removed() {
        // A failure during UI cleanup is logged rather than thrown, so super.removed() still runs.
        try {
            modularUI.onRemoved();
            modularUI.setScreen(null);
        } catch (RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Failed to clean up delivery board UI", exception);
        }
        super.removed();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The whole LDLib UI is drawn here. super.render calls renderBg before drawing slots and
        // the carried item, so those appear on top of the UI.
        modularUI.getWidget().render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * This is empty on purpose: the title and inventory label are drawn as UI labels in
     * createRootUi, and the vanilla text would draw over them.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Intercept clicks on the listing item slot
        if ((selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET) && ((ContractorMenu)menu).isP2PTerminal() && isInsideListingItemBox(mouseX, mouseY)) {
            ItemStack carried = ((ContractorMenu)menu).getCarried();

            if (!carried.isEmpty()) {
                // Only a left click reads a potion or fluid from the carried stack. Any other
                // button lists the stack itself as an item. The potion check comes first, so a
                // potion is listed by its potion trade id and is never treated as a plain fluid or
                // item.
                String potionTradeId = button == 0 ? potionTradeIdFromStack(carried) : "";
                Fluid fluid = potionTradeId.isEmpty() && button == 0 ? fluidFromStack(carried) : Fluids.EMPTY;
                if (!potionTradeId.isEmpty()) {
                    setActiveListingFluid(potionTradeId, displayStackForTrade(potionTradeId, 1));
                } else if (fluid != Fluids.EMPTY) {
                    setActiveListingFluid(ContractBoard.fluidTradeId(BuiltInRegistries.FLUID.getKey(fluid)),
                            displayStackForFluid(fluid, 1));
                } else {
                    // The slot keeps a one-item copy as a template. The carried stack is not
                    // changed and no item moves into the menu.
                    setActiveListingItem(carried.copyWithCount(1));
                }
                // Picking a new listing item drops any selected listing, so the details show the
                // new item instead of an old selection.
                selectedPlayerMarketListing = -1;
                refreshPlayerMarketDetails();
                return true;
            }

            // Clicking with an empty cursor clears the slot
            if (!activeListingItem().isEmpty()) {
                setActiveListingItem(ItemStack.EMPTY);
                refreshPlayerMarketDetails();
                return true;
            }
        }

        // Let LDLib handle the rest of the UI
        if (modularUI.getWidget().mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (modularUI.getWidget().mouseReleased(mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (modularUI.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (modularUI.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private UIElement createRootUi() {
        UIElement root = new UIElement()
                .layout(layout -> layout.width(420.0F).height(302.0F))
                .style(style -> style.backgroundTexture(rect(outerColor(), edgeColor())));

        root.addChildren(
                place(panel(bodyColor(), edgeColor()), 3, 3, imageWidth - 6, imageHeight - 6),
                place(panel(headerColor(), 0), 8, 8, imageWidth - 16, 36),
                place(panel(panelColor(), outerColor()), 16, 54, 205, 132),
                place(panel(panelColor(), outerColor()), 229, 54, 175, 140),
                place(panel(trackColor(), outerColor()), 11, 194, imageWidth - 22, 98),
                place(label(title, -13953263, Horizontal.LEFT, TextWrap.HIDE, 1.32F), 21, 10, 172, 14),
                rankLabel = place(label(headerSubtitle(), subtitleColor(), Horizontal.LEFT, TextWrap.HIDE, 0.94F),
                        22, 27, 204, 10),
                listTitleLabel = place(label(primaryListTitle(), -13953263, Horizontal.LEFT), 24, 62, 116, 10),
                place(label(Component.translatable("label.createdeliveryrequired.contract_details"), -13953263,
                        Horizontal.LEFT), 237, 62, 82, 10),
                place(label(playerInventoryTitle, -464952, Horizontal.LEFT),
                        inventoryLabelX, inventoryLabelY - 1, 90, 10),
                place(label(Component.translatable("label.createdeliveryrequired.clipboard_slot"), -464952,
                        Horizontal.LEFT), 202, 210, 82, 10),
                place(label(Component.translatable("label.createdeliveryrequired.bank_card"), -464952, Horizontal.LEFT),
                        202, 236, 82, 10),
                createWalletPanel()
        );
        // The rank progress bar appears only on the plain contract board, not on market or P2P
        // terminals.
        if (!menu.isMarket() && !menu.isP2PTerminal()) {
            root.addChild(place(rankProgressBar(204, 4), 22, 39, 204, 4));
        }
        // The available badge starts at the current offer count. The others start at zero until
        // refreshed.
        availableBadgeLabel = badgeText(String.valueOf(offers.size()));
        takenBadgeLabel = badgeText("0");
        playerMarketBadgeLabel = badgeText("0");
        availableTabButton = tabButton(primaryTabTitle(), availableBadgeLabel,
                menu.isMarket() ? 248 : 248, 12, menu.isMarket() ? 88 : 88, () -> setTab(ContractorTab.AVAILABLE));
        takenTabButton = tabButton(takenTabTitle(), takenBadgeLabel,
                menu.isMarket() ? 340 : 340, 12, menu.isMarket() ? 64 : 64, () -> setTab(ContractorTab.TAKEN));
        // On a P2P terminal, the two tab buttons built above are replaced by three narrower ones
        // before anything is added to root, so the first pair is never shown.
        if (menu.isP2PTerminal()) {
            availableTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_browse.short"), availableBadgeLabel, 190, 12, 68, () -> setTab(ContractorTab.AVAILABLE));
            takenTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_sell.short"), takenBadgeLabel, 262, 12, 68, () -> setTab(ContractorTab.TAKEN));
            playerMarketTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_request.short"), playerMarketBadgeLabel, 334, 12, 70, () -> setTab(ContractorTab.PLAYER_MARKET));
        }
        resetTimerLabel = place(label(Component.empty(), mutedColor(), Horizontal.RIGHT), 128, 62, 84, 10);

        // The reset timer is hidden on the P2P terminal.
        resetTimerLabel.setDisplay(!((ContractorMenu)menu).isP2PTerminal());
        root.addChildren(availableTabButton, takenTabButton, resetTimerLabel);

        if (playerMarketTabButton != null) root.addChild(playerMarketTabButton);
        if (((ContractorMenu)menu).isP2PTerminal()) {
            p2pListingsButton = p2pBrowseModeButton(P2PBrowseMode.LISTINGS,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_listings"), 23);
            p2pRequestsButton = p2pBrowseModeButton(P2PBrowseMode.REQUESTS,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_requests"), 86);
            p2pPersonalButton = p2pBrowseModeButton(P2PBrowseMode.PERSONAL,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_personal"), 149);
            root.addChildren(p2pListingsButton, p2pRequestsButton, p2pPersonalButton);
        }
        availableList = createContractList();
        takenList = createTakenList();
        if (menu.isP2PTerminal()) {
            playerMarketList = createPlayerMarketList();
            p2pLinkList = createP2PLinkList();
        }
        root.addChildren(availableList, takenList);
        if (playerMarketList != null) root.addChild(playerMarketList);
        if (p2pLinkList != null) root.addChild(p2pLinkList);
        // The listing slot is added before the details panel and accept button, and it exists only
        // on P2P terminals.
        if (menu.isP2PTerminal()) root.addChild(createListingItemSlot());
        root.addChild(createDetailsPanel());
        acceptButton = createAcceptButton();
        root.addChild(acceptButton);
        addSlotBackgrounds(root);

        // The initial tab is set only after every tab button, list and the accept button has been
        // created.
        if (((ContractorMenu)menu).isP2PTerminal()) {
            setTab(ContractorTab.AVAILABLE);
        } else {
            setTab(ContractorTab.AVAILABLE);
        }
        return root;
    }

    /// Creates the 18×18 slot the player drops an item into to pick what a listing trades,
    /// with a label beside it. It starts hidden.
    private UIElement createListingItemSlot() {
        UIElement container = new UIElement()
                .layout(layout -> layout.positionType(YogaPositionType.ABSOLUTE)
                        .left(22).top(160).width(193).height(22));
        // Hit testing is off here and on the inner elements, so clicks on the slot are handled
        // only by mouseClicked's own box check.
        container.setAllowHitTest(false);

        UIElement slotBg = place(panel(-13953263, -9483208).setAllowHitTest(false), 0, 2, 18, 18);

        // The 16×16 item display sits 1 px inside the 18×18 slot background.
        listingItemSlotDisplay = new UIElement().layout(layout -> layout.width(16).height(16));
        listingItemSlotDisplay.setAllowHitTest(false);

        slotBg.addChild(place(listingItemSlotDisplay, 1, 1, 16, 16));

        listingItemSlotLabel = place(label(Component.translatable("label.createdeliveryrequired.player_market_list_slot"),
                -13953263, Horizontal.LEFT, TextWrap.HIDE, 0.82F), 22, 6, 100, 10);

        container.addChildren(slotBg, listingItemSlotLabel);
        // This field holds the whole slot container, label included, so showing or hiding it
        // toggles both.
        this.listingItemSlot = container;
        container.setDisplay(false);
        return container;
    }

    private Button p2pBrowseModeButton(P2PBrowseMode mode, Component text, int x) {
        // The base colour is chosen once, from the browse mode current when the button is built.
        Button button = new Button()
                .noText()
                .setOnClick(event -> setP2PBrowseMode(mode))
                .buttonStyle(style -> style.baseTexture(rect(mode == p2pBrowseMode ? -3551025 : -8682104, outerColor()))
                        .hoverTexture(rect(-3551025, outerColor()))
                        .pressedTexture(rect(-3551025, outerColor())));
        button.addChild(place(label(text, -13953263, Horizontal.CENTER, TextWrap.HIDE, 0.78F), 2, 3, 55, 9));
        return place(button, x, 75, 59, 16);
    }

    private Button tabButton(Component text, Label badgeLabel, int x, int y, int width, Runnable onClick) {
        // Base, hover and pressed all use the same texture, so a tab does not change colour under
        // the mouse.
        Button button = new Button()
                .noText()
                .setOnClick(event -> onClick.run())
                .buttonStyle(style -> style.baseTexture(rect(tabBaseColor(false), outerColor()))
                        .hoverTexture(rect(tabBaseColor(false), outerColor()))
                        .pressedTexture(rect(tabBaseColor(false), outerColor())));
        // The label gets width - 27 px and the badge sits at width - 20. For a 68 px tab, the
        // label spans x 5 to 46 and the badge spans 48 to 64, which leaves a 4 px right margin.
        button.addChildren(
                place(label(text, -13953263, Horizontal.CENTER, TextWrap.HIDE, 0.98F),
                        5, 4, width - 27, 10),
                place(badge(badgeLabel), width - 20, 4, 16, 12)
        );
        return place(button, x, y, width, 20);
    }

    private UIElement createWalletPanel() {
        UIElement wallet = place(panel(panelColor(), outerColor()), 180, 260, 100, 20);
        balanceLabel = place(label(Component.empty(), -13953263, Horizontal.LEFT, TextWrap.HIDE, 0.86F),
                5, 5, 81, 10);
        wallet.addChild(balanceLabel);
        return wallet;
    }

    private ScrollerView createContractList() {
        ScrollerView scroller = new ScrollerView()
                .scrollerStyle(style -> style.mode(ScrollerMode.VERTICAL)
                        .horizontalScrollDisplay(ScrollDisplay.NEVER)
                        .verticalScrollDisplay(ScrollDisplay.AUTO)
                        .minScrollPixel(10F)
                        .maxScrollPixel(24F));
        // This sits 6 px inside the list panel at 16,54. It is 193 wide, and the rows are 187 wide
        // (LIST_ROW_WIDTH), which leaves 6 px for the vertical scroll bar.
        place(scroller, 22, 76, 193, 104);
        scroller.viewPort(viewPort -> viewPort
                .layout(layout -> layout.paddingAll(0))
                .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
        scroller.viewContainer(container -> container
                .layout(layout -> layout.width(187).heightFitContent()
                        .flexDirection(YogaFlexDirection.COLUMN)
                        .gapAll(3)));

        populateAvailableRows(scroller);
        // These record the rank, refresh epoch and offer signature that the rows were just built
        // from.
        renderedAvailableRank = ((ContractorMenu)menu).rankIndex();
        renderedAvailableEpoch = currentRefreshEpoch();
        renderedAvailableOfferSignature = offerSignature(offers);
        return scroller;
    }

    private void populateAvailableRows(ScrollerView scroller) {
        // This appends without clearing. When rebuilding, rowButtons and the scroller must be
        // emptied first or stale rows remain. The row for offer i is always at rowButtons index i.
        // With no offers, no rows are made.
        for (int index = 0; index < offers.size(); index++) {
            Button row = createOfferRow(index, displayedOffer(index));
            rowButtons.add(row);
            scroller.addScrollViewChild(row);
        }
    }

}
