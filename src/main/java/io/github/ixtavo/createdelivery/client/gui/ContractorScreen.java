/*
 * Client screen for a contractor block whose menu runs as a delivery-contract board, a market, or
 * a player-to-player (P2P) terminal. The whole interface is one LDLib ModularUI tree built in the
 * constructor and bound to the screen in init. Each tick, containerTick calls refreshDynamicUi,
 * which compares signature strings of the menu's synced views (offers, demand, active contracts,
 * listings, requests, links) with the last rendered ones and rebuilds rows or detail widgets only
 * when a signature changes. Selections are screen fields holding indices into the menu's full
 * lists. setTab, row clicks and the amount and price inputs update those fields and then call
 * refreshDetails, which dispatches to the refresher for the current mode and tab. The accept
 * button checks the same conditions that pick its label and then turns the selection into a
 * ServerboundContractorActionPayload sent to the server.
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
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.authlib.properties.PropertyMap;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.menu.ContractorMenuLayout;
import io.github.ixtavo.createdelivery.network.ServerboundContractorActionPayload;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.appliedenergistics.yoga.YogaAlign;
import org.appliedenergistics.yoga.YogaFlexDirection;
import org.appliedenergistics.yoga.YogaJustify;
import org.appliedenergistics.yoga.YogaPositionType;
import org.joml.Vector4f;

/**
 * Contractor terminal screen: builds the root UI with its tabs, lists, wallet and
 * listing-item slot, and handles the screen's lifecycle and mouse input.
 * <p>
 * Row lists are rebuilt from the menu's synced views, and every
 * selection is kept as an index into the menu's full lists rather than into the visible rows.
 */
public class ContractorScreen extends AbstractContainerScreen<ContractorMenu>  {
    /**
     * The three tabs, reused by every mode. On a P2P terminal AVAILABLE is the Browse tab, TAKEN
     * is Sell and PLAYER_MARKET is Request, matching the labels createRootUi gives those buttons.
     * Contract and market terminals build only the AVAILABLE and TAKEN buttons, so PLAYER_MARKET
     * is reached only on a P2P terminal.
     */
    private enum ContractorTab {
        AVAILABLE,
        TAKEN,
        PLAYER_MARKET
    }

    /**
     * Filter for the P2P Browse tab. LISTINGS shows listings the viewer does not own and no
     * requests. REQUESTS shows every request, including the viewer's own, and no listings.
     * PERSONAL shows only the viewer's own listings and requests. visibleP2PListingIndices and
     * visibleP2PRequestIndices apply these rules.
     */
    private enum P2PBrowseMode {
        LISTINGS,
        REQUESTS,
        PERSONAL
    }

    /**
     * A coin's item path, which currencyStack resolves under one fixed namespace, paired with its
     * worth in spurs, the smallest unit the reward labels count in.
     */
    private record CurrencyDenomination(String itemPath, int valueInSpurs) {}

    /**
     * Colors for the contract terminal. The MARKET_ and P2P_ groups replace the matching ones
     * through outerColor, bodyColor, edgeColor, trackColor and accentColor when the menu is a
     * market or P2P terminal. The slot and text colors are used in every mode.
     */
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
    /**
     * Layout in pixels relative to the root element, which is sized to the menu layout's image
     * size. LIST_* and DETAILS_* bound the left list panel and the right details panel.
     * isInsideListingItemBox derives the listing slot's hit box from LIST_X, CONTENT_Y and
     * LIST_HEIGHT, so changing these moves that hit box too.
     */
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
    /**
     * The time and delivery bars in the details panel are 80 wide. Market and P2P views move the
     * delivery bar to x 98 and narrow it to 58, so its label can widen to 96 without overlapping
     * the bar.
     */
    private static final int DETAIL_PROGRESS_WIDTH = 80;
    private static final int DETAIL_PROGRESS_HEIGHT = 4;
    private static final int MARKET_SUPPLY_PROGRESS_WIDTH = 58;
    private static final int MARKET_SUPPLY_PROGRESS_X = 98;
    private static final int MARKET_SUPPLY_LABEL_WIDTH = 96;
    private static final int DEMAND_PROGRESS_WIDTH = 58;
    /**
     * Base size every label multiplies by its scale factor, so a scale of 0.72 gives a font size
     * of about 6.5.
     */
    private static final float DEFAULT_FONT_SIZE = 9.0F;
    /**
     * Denominations are ordered from largest to smallest value in spurs. Each value is a whole
     * multiple of the next: 4096 = 8 × 512, 512 = 8 × 64, 64 = 4 × 16, 16 = 2 × 8 and 8 = 8 × 1.
     *
     * Must stay ordered from largest to smallest value, because the coin breakdown in
     * setRewardIcons takes as many of each coin as fit before moving to the next one.
     */
    private static final CurrencyDenomination[] CURRENCY = {new CurrencyDenomination("sun", 4096),
            new CurrencyDenomination("crown", 512), new CurrencyDenomination("cog", 64),
            new CurrencyDenomination("sprocket", 16), new CurrencyDenomination("bevel", 8),
            new CurrencyDenomination("spur", 1)};

    /**
     * Offers behind the AVAILABLE list. refreshAvailableOffers swaps in the menu's synced list.
     * Row positions, selectedOffer and the menu's demand lookups all use indices into this list.
     */
    private List<ContractOffer> offers;
    /**
     * One button per offer in offer order, so a button's position equals its offer index.
     * refreshAvailableRows hides unavailable rows instead of removing them, which keeps that
     * alignment.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Rows for active contracts in menu order. The placeholder row shown for an empty list is not
     * added here, so refreshTakenSelection restyles only real contract rows.
     */
    private final List<Button> takenRowButtons = new ArrayList<>();
    /**
     * The viewer's name, read once in the constructor and passed into the header subtitle for
     * every mode.
     */
    private final Component playerName;

    /**
     * Owns the widget tree. It is built in the constructor, bound to this screen in init, ticked
     * in containerTick and unbound in removed.
     */
    private final ModularUI modularUI;

    /**
     * Starts on AVAILABLE. setTab is the only method that changes it, and it also copies per-tab
     * state such as the P2P amount into the shared fields.
     */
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
    /**
     * Last rendered snapshots. Refresh methods build a fresh signature string and skip their
     * rebuild when it equals the stored one. The empty strings make the first comparison differ
     * whenever the fresh signature is not empty.
     */
    private String renderedTakenSignature = "";
    private String renderedDemandSignature = "";
    private String renderedAvailableOfferSignature = "";
    private String renderedDetailSignature = "";
    /**
     * Resolved text of the accept button, so setAcceptButtonText calls setText only when the
     * visible wording changes, not on every tick.
     */
    private String renderedAcceptButtonText = "";
    /**
     * -1 matches no offer index, so the first refreshSelection always styles the rows.
     * rebuildAvailableRows sets it back to -1 to restyle newly created rows.
     */
    private int renderedSelectedOffer = -1;
    private int renderedAvailableRank = -1;
    private long renderedAvailableEpoch = -1L;

    /**
     * Index into offers of the highlighted contract or market order. selectOffer,
     * selectFirstAvailableOffer and the fallback in refreshAvailableRows set it.
     */
    private int selectedOffer = 0;

    /**
     * Index into menu.activeContracts(). refreshTakenList, setTab and refreshTakenDetails clamp it
     * whenever the list may have shrunk.
     */
    private int selectedTakenOrder = 0;
    /**
     * Full indices into menu.playerMarketListings() and menu.p2pRequests(), or -1 for none. A row
     * click sets one and clears the other. Tab and browse-mode changes clear both, and
     * refreshPlayerMarketList clamps them after a sync.
     */
    private int selectedPlayerMarketListing = -1;
    private int selectedP2PRequest = -1;
    /**
     * Link chosen on the Sell tab and on the Request tab, kept apart so switching tabs keeps each
     * choice. activeP2PLinkIndex picks one by tab, and the Browse tab uses the Sell value.
     */
    private int selectedSellP2PLink = 0;
    private int selectedRequestP2PLink = 0;
    private P2PBrowseMode p2pBrowseMode = P2PBrowseMode.LISTINGS;
    /**
     * Amounts for each P2P context: the browse amounts for a listing or a request, and the Sell
     * and Request amounts. setTab copies the active one into selectedAmount, and setSelectedAmount
     * writes changes back here.
     */
    private int selectedBrowseListingAmount = 1;
    private int selectedBrowseRequestAmount = 1;
    private int selectedSellAmount = 1;
    private int selectedRequestAmount = 1;
    /**
     * Whether the player cleared the amount field on the Sell or Request tab. Keeping this per tab
     * lets a blank field come back blank after a tab switch, and hasValidSelectedAmount treats a
     * blank field as invalid.
     */
    private boolean sellAmountInputEmpty = false;
    private boolean requestAmountInputEmpty = false;
    /**
     * Prices per piece typed for a Sell listing or a Request. The price field's responder stores
     * them through parsePositiveInt, so they stay at least 1.
     */
    private int sellListingPrice = 1;
    private int requestListingPrice = 1;
    /**
     * Whether the price field was cleared on the Sell or Request tab. syncListingPriceField then
     * writes a blank field instead of the stored price.
     */
    private boolean sellPriceInputEmpty = false;
    private boolean requestPriceInputEmpty = false;
    // ---- Selected amount (player request/listing quantity) -----
    /**
     * Integer.MAX_VALUE is the starting amount and the value selectOffer resets it to. The real
     * amount is set later through setSelectedAmount, from the scroller or the field.
     *
     * Starts at Integer.MAX_VALUE so the first syncSelectedAmount clamps it to the maximum, which
     * makes the full amount the default.
     */
    private int selectedAmount = Integer.MAX_VALUE;
    /**
     * Upper bound for selectedAmount, at least 1, set by syncSelectedAmount. setSelectedAmount,
     * hasValidSelectedAmount and amountForSubmission all clamp or test against it.
     */
    private int selectedMaxAmount = 1;
    /**
     * True while syncSelectedAmount or setSelectedAmount write the amount widgets.
     * setSelectedAmount skips its own widget write while this is set.
     */
    private boolean amountSyncing = false;
    /**
     * Whether the amount field is blank for the current context. In P2P mode
     * setActiveAmountInputEmpty also writes the per-tab flag, and setTab copies that flag back
     * into this field.
     */
    private boolean amountInputEmpty = false;
    /**
     * Tab, maximum and value last written to the amount widgets. syncSelectedAmount skips the
     * write when all three match. resetAmountWidgetSync stores values no real sync produces, so
     * the next sync always writes.
     */
    private ContractorTab lastSyncedAmountTab = null;
    private int lastSyncedAmountMax = -1;
    private int lastSyncedAmountValue = Integer.MIN_VALUE;
    /**
     * True while syncListingPriceField writes the price field, so the field's responder ignores
     * that text instead of storing it as player input.
     */
    private boolean listingPriceSyncing = false;

    // ── Root stack ──────────────────────────────────────────────────────────
    private Label listTitleLabel;
    /**
     * Header subtitle. It shows the rank name only on contract terminals and is rewritten by
     * refreshRankUi each tick there.
     */
    private Label rankLabel;
    /**
     * Stays null on market and P2P terminals because createRootUi adds the rank bar only for
     * contract terminals. setProgressFill returns early on a null fill.
     */
    private UIElement rankProgressFill;
    /**
     * Count badges inside the tab buttons. refreshDynamicUi rewrites them each tick with offer
     * counts, or with the browse total and "+" on P2P terminals.
     */
    private Label availableBadgeLabel;
    private Label takenBadgeLabel;
    private Label playerMarketBadgeLabel;
    /**
     * Shows the board's reset countdown on the contract or market AVAILABLE tab. It is hidden on
     * P2P terminals.
     */
    private Label resetTimerLabel;
    /**
     * Wallet text, rewritten each tick from the bank card slot and the menu's balance.
     */
    private Label balanceLabel;

    // ── Delivery Details panel ───────────────────────────────────────────────
    private UIElement detailIcon;
    /**
     * Widgets of the details panel, shared by every mode and tab. Each refresher behind
     * refreshDetails rewrites their text and visibility, so a new branch must set all of them or
     * it shows values left over from the previous view.
     */
    private Label detailTitle;
    private Label detailStars;
    private Label detailItem;
    private Label detailCount;
    private Label detailDistance;
    private Label detailTime;
    private Label detailRewardTitle;
    private UIElement detailReward;
    private Label detailAmountTitle;

    /**
     * The scroller and the text field both edit selectedAmount through setSelectedAmount. The
     * range of each is reset by syncSelectedAmount.
     */
    private Scroller.Horizontal amountScroller;
    private TextField amountField;
    /**
     * Price per piece for P2P Sell and Request. Submission reads this field's raw text, not the
     * stored price fields.
     */
    private TextField listingPriceField;
    /**
     * Stack shown in the listing slot for Sell and for Request. For a fluid or potion trade it
     * holds a display stack, and the matching fluid id field holds the trade id.
     */
    private ItemStack sellListingItem = ItemStack.EMPTY;
    private ItemStack requestListingItem = ItemStack.EMPTY;
    /**
     * Trade id of a fluid placed in the listing slot, or empty for an item. activeListingTradeId
     * prefers it when it is not blank.
     */
    private String sellListingFluidId = "";
    private String requestListingFluidId = "";
    /**
     * Row holding the amount title, scroller and field. Each refresher re-places it: y 97 for
     * contracts and market, y 87 for P2P.
     */
    private UIElement amountControls;
    /**
     * The listing slot container and its parts. They exist only on P2P terminals and are shown
     * only on the Sell and Request tabs.
     */
    private UIElement listingItemBox;
    private UIElement listingItemSlot;
    private UIElement listingItemSlotDisplay;
    private Label listingItemSlotLabel;
    private UIElement listingPriceControls;
    /**
     * Snapshot compared by refreshPlayerMarketList. It starts empty, so the first tick on a P2P
     * terminal rebuilds the browse and link rows.
     */
    private String renderedPlayerMarketSignature = "";
    private Label timeRemainingLabel;
    private Label deliveryProgressLabel;
    private Label demandProgressLabel;
    /**
     * Last width given to each fill element, keyed by identity. setProgressFill re-lays out a fill
     * only when its rounded width changes.
     */
    private final Map<UIElement, Integer> progressFillWidths = new IdentityHashMap<>();
    /**
     * Bars and sections of the details panel. The delivery section and the demand section share y
     * 85, and every refresher shows at most one of them.
     */
    private UIElement timeProgressBar;
    private UIElement deliveryProgressBar;
    private UIElement timeProgressFill;
    private UIElement deliveryProgressFill;
    private UIElement demandProgressFill;
    private UIElement deliveryProgressSection;
    private UIElement demandSectionUi;

    /**
     * The image size and inventory label position must be set before createRootUi runs, because
     * the root tree is sized from imageWidth and imageHeight and places the inventory label at
     * inventoryLabelY - 1. offers is also read there for the first rows and badge.
     */
    public ContractorScreen(ContractorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = ContractorMenuLayout.IMAGE_WIDTH;
        imageHeight = ContractorMenuLayout.IMAGE_HEIGHT;
        inventoryLabelX = 12;
        inventoryLabelY = 201;
        offers = menu.syncedOffers();
        playerName = playerInventory.player.getName();
        // createRootUi runs here, before init, so every widget field exists before a refresh
        // method touches it. It ends with setTab, which also runs the first refreshDetails.
        modularUI = ModularUI.of(UI.of(createRootUi()), playerInventory.player);
        modularUI.setMenu(menu);
        modularUI.setTickWhileRending(true);
    }

    /**
     * init runs on first open and again when the window is resized. Each time, the ModularUI is
     * bound to this screen again and the three refresh calls bring selection, details and dynamic
     * state up to date.
     */
    @Override
    protected void init() {
        super.init();
        modularUI.setScreenAndInit(this);
        // Focusing the root widget sends key and character input to the UI tree, which the amount
        // and price text fields rely on.
        setFocused(modularUI.getWidget());
        refreshSelection();
        refreshDetails();
        refreshDynamicUi();
    }

    /**
     * The UI tree is ticked first, then refreshDynamicUi compares synced menu data with what is
     * drawn, so changes from the server appear within one tick.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        modularUI.tick();
        refreshDynamicUi();
    }

    /**
     * Cleanup errors are logged instead of thrown, so super.removed still runs and the screen
     * closes normally.
     */
    @Override
    public void removed() {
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
        // super.render draws the background (and so renderBg) itself, once a frame.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Vanilla slot tooltips are drawn after everything else, over the UI tree and the slot
        // items.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * The whole UI tree is drawn as the background. Vanilla slot items are drawn after renderBg,
     * so they appear on top of the slot frames from addSlotBackgrounds.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        modularUI.getWidget().render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty because createRootUi builds the title and inventory label as widgets. The default
     * would draw them a second time.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    /**
     * The listing slot is checked before the UI tree, because its container has hit testing turned
     * off and would not receive the click. Only copies or display stacks go into the slot; the
     * cursor stack itself is never changed here.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Intercept clicks on the listing item slot
        if ((selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET) && menu.isP2PTerminal() && isInsideListingItemBox(mouseX, mouseY)) {
            // The cursor stack from the menu, which is what the player is holding over the slot.
            ItemStack carried = menu.getCarried();

            if (!carried.isEmpty()) {
                // Only a left click reads potions and fluids from the cursor stack. With a right
                // click both checks are skipped and the item itself is listed, so a right-clicked
                // water bucket becomes a bucket item trade, not a water trade.
                String potionTradeId = button == 0 ? potionTradeIdFromStack(carried) : "";
                Fluid fluid = potionTradeId.isEmpty() && button == 0 ? fluidFromStack(carried) : Fluids.EMPTY;
                if (!potionTradeId.isEmpty()) {
                    // A potion becomes a potion fluid trade, shown as a one-count potion carrying
                    // the same potion.
                    setActiveListingFluid(potionTradeId, displayStackForTrade(potionTradeId, 1));
                } else if (fluid != Fluids.EMPTY) {
                    // A fluid becomes a trade id built from its registry key, shown as the fluid's
                    // block item or bucket through displayStackForFluid.
                    setActiveListingFluid(ContractBoard.fluidTradeId(BuiltInRegistries.FLUID.getKey(fluid)),
                            displayStackForFluid(fluid, 1));
                } else {
                    // setActiveListingItem also clears the fluid id for the current tab, so an
                    // item placed after a fluid replaces it fully.
                    setActiveListingItem(carried.copyWithCount(1));
                }
                // Filling the slot clears any browse listing selection. refreshPlayerMarketDetails
                // then redraws the Sell or Request panel for the new trade.
                selectedPlayerMarketListing = -1;
                refreshPlayerMarketDetails();
                return true;
            }

            // Clicking with an empty cursor clears the slot
            if (!activeListingItem().isEmpty()) {
                // An empty cursor on a filled slot clears it. A click on an already empty slot
                // falls through to the UI tree.
                setActiveListingItem(ItemStack.EMPTY);
                refreshPlayerMarketDetails();
                return true;
            }
        }

        // Let LDLib handle the rest of the UI
        if (modularUI.getWidget().mouseClicked(mouseX, mouseY, button)) return true;
        // Reached only when the UI tree did not use the click, so vanilla slot handling still
        // picks up inventory clicks.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Release, drag and scroll events go to the UI tree first, so scroll lists and the amount
     * scroller take priority. Only events the tree does not use reach the vanilla slot logic.
     */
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

    /**
     * Builds the static frame first, then tabs, lists, the details panel and the accept button. It
     * ends with setTab(AVAILABLE), which reads all of those fields, so new widgets must be created
     * before that call.
     */
    private UIElement createRootUi() {
        UIElement root = new UIElement()
                .layout(layout -> layout.width(ContractorMenuLayout.IMAGE_WIDTH).height(ContractorMenuLayout.IMAGE_HEIGHT))
                .style(style -> style.backgroundTexture(rect(outerColor(), edgeColor())));

        // Body, header, list panel, details panel and the inventory tray are plain panels with hit
        // testing off, so they never take clicks from the widgets over them.
        root.addChildren(
                place(panel(bodyColor(), edgeColor()), 3, 3, imageWidth - 6, imageHeight - 6),
                place(panel(headerColor(), 0), 8, 8, imageWidth - 16, 36),
                place(panel(panelColor(), outerColor()), LIST_X, CONTENT_Y, LIST_WIDTH, LIST_HEIGHT),
                place(panel(panelColor(), outerColor()), DETAILS_X, CONTENT_Y, DETAILS_WIDTH, DETAILS_HEIGHT),
                place(panel(trackColor(), outerColor()), 11, 194, imageWidth - 22, 98),
                place(label(title, TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 1.32F), 21, 10, 172, 14),
                rankLabel = place(label(headerSubtitle(), subtitleColor(), Horizontal.LEFT, TextWrap.HIDE, 0.94F),
                        22, 27, 204, 10),
                listTitleLabel = place(label(primaryListTitle(), TEXT_DARK, Horizontal.LEFT), 24, 62, 116, 10),
                place(label(Component.translatable("label.createdeliveryrequired.contract_details"), TEXT_DARK,
                        Horizontal.LEFT), 237, 62, 82, 10),
                place(label(playerInventoryTitle, TEXT_LIGHT, Horizontal.LEFT),
                        inventoryLabelX, inventoryLabelY - 1, 90, 10),
                place(label(Component.translatable("label.createdeliveryrequired.clipboard_slot"), TEXT_LIGHT,
                        Horizontal.LEFT), 202, 210, 82, 10),
                place(label(Component.translatable("label.createdeliveryrequired.bank_card"), TEXT_LIGHT, Horizontal.LEFT),
                        202, 236, 82, 10),
                createWalletPanel()
        );
        // The rank bar is built only for contract terminals, which is why rankProgressFill stays
        // null in the other modes.
        if (!menu.isMarket() && !menu.isP2PTerminal()) {
            root.addChild(place(rankProgressBar(204, 4), 22, 39, 204, 4));
        }
        // The badge labels are created before the tab buttons, because tabButton places each label
        // inside its button.
        availableBadgeLabel = badgeText(String.valueOf(offers.size()));
        takenBadgeLabel = badgeText("0");
        playerMarketBadgeLabel = badgeText("0");
        // The default layout has two tabs at x 248 and 340. In P2P mode both fields are reassigned
        // below before being added, so only the three narrower tabs at x 190, 262 and 334 reach
        // the tree.
        availableTabButton = tabButton(primaryTabTitle(), availableBadgeLabel,
                248, 12, 88, () -> setTab(ContractorTab.AVAILABLE));
        takenTabButton = tabButton(takenTabTitle(), takenBadgeLabel,
                340, 12, 64, () -> setTab(ContractorTab.TAKEN));
        if (menu.isP2PTerminal()) {
            availableTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_browse.short"), availableBadgeLabel, 190, 12, 68, () -> setTab(ContractorTab.AVAILABLE));
            takenTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_sell.short"), takenBadgeLabel, 262, 12, 68, () -> setTab(ContractorTab.TAKEN));
            playerMarketTabButton = tabButton(Component.translatable("label.createdeliveryrequired.p2p_request.short"), playerMarketBadgeLabel, 334, 12, 70, () -> setTab(ContractorTab.PLAYER_MARKET));
        }
        // Right-aligned in the list header at x 128 to 212, opposite the list title at x 24.
        resetTimerLabel = place(label(Component.empty(), mutedColor(), Horizontal.RIGHT), 128, 62, 84, 10);

        // The countdown is hidden on P2P terminals. refreshDynamicUi also writes empty text there.
        resetTimerLabel.setDisplay(!menu.isP2PTerminal());
        root.addChildren(availableTabButton, takenTabButton, resetTimerLabel);

        if (playerMarketTabButton != null) root.addChild(playerMarketTabButton);
        // The three browse filter buttons are 59 wide with 4-pixel gaps: 23 + 59 + 4 = 86, and 86
        // + 59 + 4 = 149.
        if (menu.isP2PTerminal()) {
            p2pListingsButton = p2pBrowseModeButton(P2PBrowseMode.LISTINGS,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_listings"), 23);
            p2pRequestsButton = p2pBrowseModeButton(P2PBrowseMode.REQUESTS,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_requests"), 86);
            p2pPersonalButton = p2pBrowseModeButton(P2PBrowseMode.PERSONAL,
                    Component.translatable("label.createdeliveryrequired.p2p_browse_personal"), 149);
            root.addChildren(p2pListingsButton, p2pRequestsButton, p2pPersonalButton);
        }
        // The contract list and the taken list exist in every mode and overlap at the same place.
        // setTab shows at most one of them, and neither on a P2P terminal.
        availableList = createContractList();
        takenList = createTakenList();
        // The browse list and the link list exist only on P2P terminals. The null checks in setTab
        // and the rebuild methods rely on this.
        if (menu.isP2PTerminal()) {
            playerMarketList = createPlayerMarketList();
            p2pLinkList = createP2PLinkList();
        }
        root.addChildren(availableList, takenList);
        if (playerMarketList != null) root.addChild(playerMarketList);
        if (p2pLinkList != null) root.addChild(p2pLinkList);
        // Added before the details panel; the slot itself takes no clicks, because mouseClicked
        // handles the slot area.
        if (menu.isP2PTerminal()) root.addChild(createListingItemSlot());
        root.addChild(createDetailsPanel());
        // Kept in a field because setTab and refreshDynamicUi show, hide and relabel it.
        acceptButton = createAcceptButton();
        root.addChild(acceptButton);
        // Frames for the clipboard, bank card, inventory and hotbar slots; the vanilla slots
        // themselves come from the menu.
        addSlotBackgrounds(root);

        // Runs the first full layout pass. Widgets built above start in their default visibility
        // until this call.
        setTab(ContractorTab.AVAILABLE);
        return root;
    }

    /// Creates the 18×18 slot the player drops an item into to pick what a listing trades,
    /// with a label beside it. It starts hidden.
    private UIElement createListingItemSlot() {
        // Hit testing is off on the container, the slot frame and the display, so clicks pass
        // through them. mouseClicked tests the slot area with isInsideListingItemBox before the UI
        // tree sees the click.
        UIElement container = new UIElement()
                .layout(layout -> layout.positionType(YogaPositionType.ABSOLUTE)
                        .left(22).top(160).width(193).height(22));
        container.setAllowHitTest(false);

        UIElement slotBg = place(panel(SLOT, SLOT_EDGE).setAllowHitTest(false), 0, 2, 18, 18);

        // A 16 by 16 display inset by 1 in the 18 by 18 frame, the same inset vanilla slots use.
        listingItemSlotDisplay = new UIElement().layout(layout -> layout.width(16).height(16));
        listingItemSlotDisplay.setAllowHitTest(false);

        // syncListingItemSlotDisplay later swaps this display's texture between the item, a fluid
        // texture and nothing.
        slotBg.addChild(place(listingItemSlotDisplay, 1, 1, 16, 16));

        listingItemSlotLabel = place(label(Component.translatable("label.createdeliveryrequired.player_market_list_slot"),
                TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.82F), 22, 6, 100, 10);

        container.addChildren(slotBg, listingItemSlotLabel);
        this.listingItemSlot = container;
        container.setDisplay(false);
        return container;
    }

    /**
     * Builds one browse filter segment that calls setP2PBrowseMode. The base texture chosen here
     * reflects the mode only at creation, and styleP2PBrowseModeButtons restyles all three after a
     * change.
     */
    private Button p2pBrowseModeButton(P2PBrowseMode mode, Component text, int x) {
        Button button = new Button()
                .noText()
                .setOnClick(event -> setP2PBrowseMode(mode))
                .buttonStyle(style -> style.baseTexture(rect(mode == p2pBrowseMode ? P2P_SEGMENT_ACTIVE : P2P_SEGMENT, outerColor()))
                        .hoverTexture(rect(P2P_SEGMENT_ACTIVE, outerColor()))
                        .pressedTexture(rect(P2P_SEGMENT_ACTIVE, outerColor())));
        button.addChild(place(label(text, TEXT_DARK, Horizontal.CENTER, TextWrap.HIDE, 0.78F), 2, 3, 55, 9));
        return place(button, x, 75, 59, 16);
    }

    /**
     * Builds a tab with its title and a count badge at the right edge. The title gets width - 27
     * and the badge starts at width - 20, so an 88-wide tab has a 61-wide title and a badge at x
     * 68. The textures set here are replaced by styleTabButton in setTab.
     */
    private Button tabButton(Component text, Label badgeLabel, int x, int y, int width, Runnable onClick) {
        Button button = new Button()
                .noText()
                .setOnClick(event -> onClick.run())
                .buttonStyle(style -> style.baseTexture(rect(tabBaseColor(false), outerColor()))
                        .hoverTexture(rect(tabBaseColor(false), outerColor()))
                        .pressedTexture(rect(tabBaseColor(false), outerColor())));
        button.addChildren(
                place(label(text, TEXT_DARK, Horizontal.CENTER, TextWrap.HIDE, 0.98F),
                        5, 4, width - 27, 10),
                place(badge(badgeLabel), width - 20, 4, 16, 12)
        );
        return place(button, x, y, width, 20);
    }

    /**
     * The balance label is written in refreshDynamicUi, which chooses between empty, balance and
     * linked text.
     */
    private UIElement createWalletPanel() {
        UIElement wallet = place(panel(panelColor(), outerColor()), WALLET_X, WALLET_Y, WALLET_WIDTH, WALLET_HEIGHT);
        balanceLabel = place(label(Component.empty(), TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.86F),
                5, 5, 81, 10);
        wallet.addChild(balanceLabel);
        return wallet;
    }

    /**
     * Builds the offer list. It records the rank, refresh epoch and offer signature for the rows
     * it adds, so the offer and rank checks in refreshDynamicUi see these rows as current.
     */
    private ScrollerView createContractList() {
        ScrollerView scroller = new ScrollerView()
                .scrollerStyle(style -> style.mode(ScrollerMode.VERTICAL)
                        .horizontalScrollDisplay(ScrollDisplay.NEVER)
                        .verticalScrollDisplay(ScrollDisplay.AUTO)
                        .minScrollPixel(10F)
                        .maxScrollPixel(24F));
        // All four lists start at (22, 76) and are 193 wide, inside the 205-wide list panel at x
        // 16.
        place(scroller, 22, 76, 193, 104);
        scroller.viewPort(viewPort -> viewPort
                .layout(layout -> layout.paddingAll(0))
                .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
        // The content column is as tall as its rows and as wide as one row, so the viewport
        // scrolls only vertically.
        scroller.viewContainer(container -> container
                .layout(layout -> layout.width(LIST_ROW_WIDTH).heightFitContent()
                        .flexDirection(YogaFlexDirection.COLUMN)
                        .gapAll(3)));

        populateAvailableRows(scroller);
        renderedAvailableRank = menu.rankIndex();
        renderedAvailableEpoch = currentRefreshEpoch();
        renderedAvailableOfferSignature = offerSignature(offers);
        return scroller;
    }

    /**
     * Appends one row per offer without clearing first. rebuildAvailableRows clears rowButtons and
     * the scroller before calling it, which keeps button positions equal to offer indices.
     */
    private void populateAvailableRows(ScrollerView scroller) {
        for (int index = 0; index < offers.size(); index++) {
            Button row = createOfferRow(index, displayedOffer(index));
            rowButtons.add(row);
            scroller.addScrollViewChild(row);
        }
    }

    // ----------------------------------------------------------------
    //  Taken, P2P browse and P2P link lists
    // ----------------------------------------------------------------

    private ScrollerView createTakenList() {
        // Starts empty. refreshTakenList fills it on the first refreshDynamicUi, because
        // takenSignature is never empty and so never equals the initial snapshot.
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
            .width(LIST_ROW_WIDTH)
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
            
        // Only 78 high, so it ends at y 154, above the listing slot at y 160. setTab moves it to y
        // 97 and 83 high on the Browse tab.
        place(scroller, 22, 76, 193, 78);
        scroller.viewPort(viewPort -> viewPort
            .layout(layout -> layout.paddingAll(0))
            .style(style -> style.backgroundTexture(IGuiTexture.EMPTY)));
            
        scroller.viewContainer(container -> container.layout(layout -> layout
            .width(LIST_ROW_WIDTH)
            .heightFitContent()
            .flexDirection(YogaFlexDirection.COLUMN)
            .gapAll(4)));
        // Filled through setTab at the end of createRootUi, once this list has been assigned to
        // its field.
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
            .width(LIST_ROW_WIDTH)
            .heightFitContent()
            .flexDirection(YogaFlexDirection.COLUMN)
            .gapAll(4)));
        // Filled through setTab at the end of createRootUi, once this list has been assigned to
        // its field.
        rebuildP2PLinkRows();
        return scroller;
    }

    /**
     * Listings come first, then requests. Each row keeps its full index, so a click selects in the
     * menu's own lists. With nothing visible, one placeholder row with order index -1 is added,
     * and takenInfoRow ignores clicks on it.
     */
    private void rebuildPlayerMarketRows() {
        if (playerMarketList == null) return;
        playerMarketList.clearAllScrollViewChildren();
        var listings = menu.playerMarketListings();
        // Both lists are filtered by the current tab and browse mode. Off the Browse tab both are
        // empty and only the placeholder is shown.
        var visibleListings = visibleP2PListingIndices();
        var visibleRequests = visibleP2PRequestIndices();
        for (int fullIndex : visibleListings) {
            playerMarketList.addScrollViewChild(createPlayerMarketRow(fullIndex, listings.get(fullIndex)));
        }
        for (int fullIndex : visibleRequests) {
            playerMarketList.addScrollViewChild(createP2PRequestRow(fullIndex, menu.p2pRequests().get(fullIndex)));
        }
        if (visibleListings.isEmpty() && visibleRequests.isEmpty()) {
            playerMarketList.addScrollViewChild(takenInfoRow(
                p2pBrowseEmptyTitle(),
                p2pBrowseEmptyHint(),
                new ItemStack(p2pBrowseMode == P2PBrowseMode.REQUESTS ? Items.WRITABLE_BOOK : Items.CHEST),
                0f,
                -1));
        }
    }

    /**
     * Clamps the active link index into range before building rows, so the highlighted row and
     * selectedP2PLink agree. With no links the index becomes 0 (the clamp bound is max(0, -1) = 0)
     * and a hint row is shown instead.
     */
    private void rebuildP2PLinkRows() {
        if (p2pLinkList == null) return;
        p2pLinkList.clearAllScrollViewChildren();
        var links = menu.p2pLinks();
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

    /**
     * Empty-list titles for each browse mode. The detail panel reuses them when nothing is
     * selected.
     */
    private Component p2pBrowseEmptyTitle() {
        return switch (p2pBrowseMode) {
            case LISTINGS -> Component.translatable("label.createdeliveryrequired.player_market_empty");
            case REQUESTS -> Component.translatable("label.createdeliveryrequired.p2p_browse_requests_empty");
            case PERSONAL -> Component.translatable("label.createdeliveryrequired.p2p_browse_personal_empty");
        };
    }

    /**
     * Hint lines for the empty browse list, one per browse mode.
     */
    private Component p2pBrowseEmptyHint() {
        return switch (p2pBrowseMode) {
            case LISTINGS -> Component.translatable("label.createdeliveryrequired.player_market_empty_hint");
            case REQUESTS -> Component.translatable("label.createdeliveryrequired.p2p_browse_requests_empty_hint");
            case PERSONAL -> Component.translatable("label.createdeliveryrequired.p2p_browse_personal_empty_hint");
        };
    }

    /**
     * Builds one browse row for a listing. Its highlight is taken from selectedPlayerMarketListing
     * when the row is built.
     */
    private Button createPlayerMarketRow(int fullIndex, ContractBoard.PlayerMarketListingView listing) {
        ItemStack item = stackFor(listing.itemId(), 1);
        Button row = new Button()
            .noText()
            .setOnClick(event -> {
                // Selecting a listing clears any request selection and resets the browse amount to
                // 1. Resetting the widget sync makes syncBrowseAmountControls rewrite the scroller
                // and field even if the numbers match.
                selectedPlayerMarketListing = fullIndex;
                selectedP2PRequest = -1;
                selectedBrowseListingAmount = 1;
                selectedAmount = selectedBrowseListingAmount;
                amountInputEmpty = false;
                resetAmountWidgetSync();
                refreshPlayerMarketDetails();
                // Called last because refreshPlayerMarketDetails has just updated the selection
                // the link list depends on; an owned listing brings up the link list for its
                // return target.
                updateP2PLinkListDisplay();
            })
            .buttonStyle(style -> style
                .baseTexture(rowTexture(fullIndex == selectedPlayerMarketListing))
                .hoverTexture(rowHoverTexture(fullIndex == selectedPlayerMarketListing))
                .pressedTexture(rowTexture(fullIndex == selectedPlayerMarketListing)));
            
        row.layout(layout -> layout
            .width(LIST_ROW_WIDTH)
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
            
        // The row is 187 wide: minus 8 of padding, the 12-pixel head, the 16-pixel item icon and
        // two 5-pixel gaps leaves 141, so the 137-wide text column fits.
        int textColWidth = 137;
        UIElement textColumn = new UIElement().layout(layout -> layout
            .width(textColWidth)
            .height(30)
            .flexDirection(YogaFlexDirection.COLUMN)
            .justifyContent(YogaJustify.CENTER)
            .gapAll(2));
            
        Label titleLabel = fittedLabel(Component.literal(listing.title()), TEXT_DARK, Horizontal.LEFT, textColWidth, 0.86f, 0.58f);
        titleLabel.layout(layout -> layout.width(textColWidth).height(12));
        
        // In Personal mode the viewer's own listing shows its link name where other listings show
        // the price per piece.
        String listingSubtitle = p2pBrowseMode == P2PBrowseMode.PERSONAL && listing.ownedByViewer()
            ? listing.linkName() + " | " + listing.remainingCount() + " supply"
            : listing.pricePerPiece() + "/pc | " + listing.remainingCount() + " supply";
        // Fluid trades get a prefix so they stand apart from item rows that may share an icon.
        if (ContractBoard.isFluidTradeId(listing.itemId())) {
            listingSubtitle = "Fluid | " + listingSubtitle;
        }
        Label subtitleLabel = label(Component.literal(listingSubtitle), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.72f);
        subtitleLabel.layout(layout -> layout.width(textColWidth).height(8));
        
        textColumn.addChildren(titleLabel, subtitleLabel);
        
        // The seller's head is looked up by name among online players each time a row is built.
        ItemStack headStack = getPlayerHeadStack(listing.sellerName());
        UIElement headIcon = icon(headStack, 12, 12, Component.literal(listing.sellerName()));
        
        row.addChildren(
            headIcon,
            tradeIcon(listing.itemId(), item, 16, 16, item.getHoverName()),
            textColumn);
        return row;
    }

    /**
     * Builds one browse row for a request, laid out like a listing row. Selecting it clears any
     * listing selection and resets the browse request amount to 1.
     */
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
            .width(LIST_ROW_WIDTH)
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
        Label titleLabel = fittedLabel(Component.literal(request.title()), TEXT_DARK, Horizontal.LEFT, textColWidth, 0.86f, 0.58f);
        titleLabel.layout(layout -> layout.width(textColWidth).height(12));
        // In Personal mode the viewer's own request shows its link name instead of the price per
        // piece.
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

    /**
     * Builds one row per link. The highlight is fixed when the row is built, so a click rebuilds
     * every link row to move it.
     */
    private Button createP2PLinkRow(int index, ContractBoard.P2PLinkView link) {
        boolean selected = index == activeP2PLinkIndex();
        Button row = new Button()
            .noText()
            .setOnClick(event -> {
                // Stores the index for the current tab only, so the Sell and Request tabs keep
                // separate link choices.
                setActiveP2PLinkIndex(index);
                rebuildP2PLinkRows();
                refreshPlayerMarketDetails();
            })
            .buttonStyle(style -> style
                .baseTexture(rowTexture(selected))
                .hoverTexture(rowHoverTexture(selected))
                .pressedTexture(rowTexture(selected)));
        row.layout(layout -> layout
            .width(LIST_ROW_WIDTH)
            .height(38)
            .paddingAll(4)
            .gapAll(5)
            .flexDirection(YogaFlexDirection.ROW)
            .alignItems(YogaAlign.CENTER));
        ItemStack iconStack = new ItemStack(Items.COMPASS);
        // 154 wide because these rows have only the 16-pixel icon: 187 - 8 - 16 - 5 = 158.
        UIElement textColumn = new UIElement().layout(layout -> layout
            .width(154)
            .height(30)
            .flexDirection(YogaFlexDirection.COLUMN)
            .justifyContent(YogaJustify.CENTER)
            .gapAll(2));
        Label titleLabel = label(Component.literal(link.name()), TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.86f);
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

    /**
     * Returns null when there are no links, which callers treat as "choose a link". Otherwise it
     * clamps and stores the current tab's index first, so a shorter link list moves the selection
     * to the last link.
     */
    private ContractBoard.P2PLinkView selectedP2PLink() {
        var links = menu.p2pLinks();
        if (links.isEmpty()) return null;
        setActiveP2PLinkIndex(Math.clamp(activeP2PLinkIndex(), 0, links.size() - 1));
        return links.get(activeP2PLinkIndex());
    }

    /**
     * The Request tab has its own link choice. Browse and Sell share the Sell choice, which is
     * also the return target for taking back an owned listing.
     */
    private int activeP2PLinkIndex() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? selectedRequestP2PLink : selectedSellP2PLink;
    }

    private void setActiveP2PLinkIndex(int index) {
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            selectedRequestP2PLink = index;
        } else {
            selectedSellP2PLink = index;
        }
    }

    /**
     * Returns full indices, not positions in the visible list, so the selection fields stay valid
     * after filtering. Off the Browse tab, or in REQUESTS mode, the list is empty.
     */
    private List<Integer> visibleP2PListingIndices() {
        List<Integer> visible = new ArrayList<>();
        if (selectedTab != ContractorTab.AVAILABLE || p2pBrowseMode == P2PBrowseMode.REQUESTS) {
            return visible;
        }
        var listings = menu.playerMarketListings();
        for (int index = 0; index < listings.size(); index++) {
            var listing = listings.get(index);
            // Ownership comes from the synced view's ownedByViewer flag, so LISTINGS and PERSONAL
            // split listings without overlap.
            if (p2pBrowseMode == P2PBrowseMode.LISTINGS && !listing.ownedByViewer()) {
                visible.add(index);
            } else if (p2pBrowseMode == P2PBrowseMode.PERSONAL && listing.ownedByViewer()) {
                visible.add(index);
            }
        }
        return visible;
    }

    /**
     * Returns full request indices. Off the Browse tab, or in LISTINGS mode, the list is empty.
     */
    private List<Integer> visibleP2PRequestIndices() {
        List<Integer> visible = new ArrayList<>();
        if (selectedTab != ContractorTab.AVAILABLE || p2pBrowseMode == P2PBrowseMode.LISTINGS) {
            return visible;
        }
        var requests = menu.p2pRequests();
        for (int index = 0; index < requests.size(); index++) {
            var request = requests.get(index);
            // REQUESTS keeps every request, the viewer's own included. PERSONAL keeps only the
            // viewer's own.
            if (p2pBrowseMode == P2PBrowseMode.REQUESTS) {
                visible.add(index);
            } else if (p2pBrowseMode == P2PBrowseMode.PERSONAL && request.ownedByViewer()) {
                visible.add(index);
            }
        }
        return visible;
    }

    /**
     * A selection counts only when it is in range, on the Browse tab and passes the current
     * filter. This lets a stale index left after a sync or a mode change be skipped instead of
     * read.
     */
    private boolean isSelectedP2PListingVisible() {
        return selectedPlayerMarketListing >= 0
            && selectedPlayerMarketListing < menu.playerMarketListings().size()
            && selectedTab == ContractorTab.AVAILABLE
            && visibleP2PListingIndices().contains(selectedPlayerMarketListing);
    }

    /**
     * The same checks as for listings, applied to selectedP2PRequest and the request filter.
     */
    private boolean isSelectedP2PRequestVisible() {
        return selectedP2PRequest >= 0
            && selectedP2PRequest < menu.p2pRequests().size()
            && selectedTab == ContractorTab.AVAILABLE
            && visibleP2PRequestIndices().contains(selectedP2PRequest);
    }

    /**
     * The selected listing is visible and belongs to the viewer. In that state the link list
     * appears so the player can pick where taken-back items go.
     */
    private boolean isSelectedOwnedP2PListingVisible() {
        return isSelectedP2PListingVisible()
            && menu.playerMarketListings().get(selectedPlayerMarketListing).ownedByViewer();
    }

    /**
     * The Sell and Request tabs always show links. Browse shows them only while one of the
     * viewer's own listings is selected.
     */
    private boolean shouldShowP2PLinkList() {
        if (!menu.isP2PTerminal()) {
            return false;
        }
        return selectedTab == ContractorTab.TAKEN
            || selectedTab == ContractorTab.PLAYER_MARKET
            || isSelectedOwnedP2PListingVisible();
    }

    /**
     * The browse list and the link list share one area, so the browse list is hidden while links
     * show. For an owned listing on Browse, the link list moves down to y 97 and 83 high, below
     * the filter buttons that end at y 91.
     */
    private void updateP2PLinkListDisplay() {
        boolean showLinks = shouldShowP2PLinkList();
        if (playerMarketList != null) {
            playerMarketList.setDisplay(menu.isP2PTerminal()
                && selectedTab == ContractorTab.AVAILABLE
                && !showLinks);
        }
        if (p2pLinkList != null) {
            p2pLinkList.setDisplay(showLinks);
            boolean browseReturn = selectedTab == ContractorTab.AVAILABLE && isSelectedOwnedP2PListingVisible();
            int listY = browseReturn ? 97 : 76;
            int listHeight = browseReturn ? 83 : 78;
            place(p2pLinkList, 22, listY, 193, listHeight);
        }
        // The list title names the return target while an owned listing is selected, and goes back
        // to the browse title otherwise.
        if (listTitleLabel != null && selectedTab == ContractorTab.AVAILABLE && isSelectedOwnedP2PListingVisible()) {
            listTitleLabel.setText(Component.translatable("label.createdeliveryrequired.p2p_link.return_target"));
        } else if (listTitleLabel != null && selectedTab == ContractorTab.AVAILABLE) {
            listTitleLabel.setText(menu.isP2PTerminal()
                ? Component.translatable("label.createdeliveryrequired.p2p_browse")
                : primaryListTitle());
        }
    }

    /**
     * Looks the name up among players known to the client connection and copies the full profile,
     * which carries skin properties. Names are compared exactly, including case.
     */
    private ItemStack getPlayerHeadStack(String playerName) {
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            for (PlayerInfo playerInfo : this.minecraft.getConnection().getOnlinePlayers()) {
                if (playerName.equals(playerInfo.getProfile().getName())) {
                    ItemStack head = new ItemStack(Items.PLAYER_HEAD);
                    head.set(DataComponents.PROFILE, new ResolvableProfile(playerInfo.getProfile()));
                    return head;
                }
            }
        }
        // Player not online: a name-only profile lets the skin be resolved later
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // An empty property map gives a profile that has only a name.
        head.set(DataComponents.PROFILE, new ResolvableProfile(Optional.of(playerName), Optional.empty(), new PropertyMap()));
        return head;
    }

    /**
     * Builds one offer row. The demand, price and tooltip text are baked in when the row is built,
     * which is why refreshDynamicUi rebuilds all rows when demand or rank changes.
     */
    private Button createOfferRow(int index, ContractOffer offer) {
        ItemStack requested = stackFor(offer.requestedItemId(), 1);
        Button row = new Button()
                .noText()
                .setOnClick(event -> selectOffer(index))
                .buttonStyle(style -> style
                        .baseTexture(rowTexture(false))
                        .hoverTexture(rowHoverTexture(false))
                        .pressedTexture(rowTexture(false)));
        row.layout(layout -> layout.width(LIST_ROW_WIDTH).height(ROW_HEIGHT).paddingAll(4).gapAll(5).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER));

        // Remaining demand is total minus supplied, floored at 0, when the menu reports a positive
        // total. Otherwise the row falls back to the market supply or the offer's own demand. For
        // example, total 200 and supplied 150 give 50, and supplied 230 gives 0.
        int demandTotal = menu.demandTotal(index);
        int demandSupplied = menu.demandSupplied(index);
        // Price for one piece including the star and rank bonuses, shown only in contract
        // tooltips. Market rows use marketUnitPrice.
        int tooltipPricePerPiece = menu.isMarket() ? 0 : contractRewardPreview(offer, 1, menu.rankIndex());
        int baseMarketSupply = menu.marketSupplyForOffer(offer);
        int effectiveRowDemand = menu.isMarket()
                ? (demandTotal > 0 ? Math.max(0, demandTotal - demandSupplied) : baseMarketSupply)
                : (demandTotal > 0 ? Math.max(0, demandTotal - demandSupplied) : offer.demand());
        String demandStr = formatDemand(effectiveRowDemand);
        // Market unit price is the total reward divided by the requested count, both at least 1,
        // using integer division: 100 spurs for 16 pieces shows 6 per piece.
        int marketUnitPrice = menu.isMarket() ? Math.max(1, offer.rewardSpurs() / Math.max(1, offer.requestedCount())) : 0;
        row.style(style -> {
            if (menu.isMarket()) {
                style.tooltips(
                    offer.title(),
                    Component.literal(marketUnitPrice + " spur/pc"),
                    Component.literal("Supply: " + demandStr + " pc"),
                    Component.translatable("label.createdeliveryrequired.delivery_distance", offer.deliveryDistanceBlocks()),
                    Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()));
                return;
            }
            // Zero remaining demand shows the demand_none text instead of "Demand: 0 pc".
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

        // 103 wide: the 187-wide row minus 8 of padding, the 16-pixel icon, the 50-pixel meta
        // column and two 5-pixel gaps leaves 103.
        UIElement textColumn = new UIElement()
                .layout(layout -> layout.width(103).height(40).flexDirection(YogaFlexDirection.COLUMN).justifyContent(YogaJustify.CENTER).gapAll(1));
        Label titleLabel = fittedLabel(offer.title(), TEXT_DARK, Horizontal.LEFT, 103, 0.86F, 0.60F);
        titleLabel.layout(layout -> layout.width(103).height(11));
        Label itemLabel = fittedLabel(displayNameForTrade(offer.requestedItemId(), requested), 0xFF4F382B, Horizontal.LEFT, 103, 0.82F, 0.58F);
        itemLabel.layout(layout -> layout.width(103).height(9));
        
        Label requestLabel;
        if (menu.isMarket()) {
            requestLabel = label(Component.literal(marketUnitPrice + "/pc | " + demandStr + " supply"), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        } else {
            // With no remaining demand the third line shows the delivery distance instead of a
            // demand count.
            String demandText = effectiveRowDemand > 0
                    ? "%s/pc | %s demand".formatted(offer.pricePerPiece(), formatDemand(effectiveRowDemand))
                : "%s/pc | %sm out".formatted(offer.pricePerPiece(), offer.deliveryDistanceBlocks());
            requestLabel = label(Component.literal(demandText), 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        }
        requestLabel.layout(layout -> layout.width(103).height(8));
        textColumn.addChildren(titleLabel, itemLabel, requestLabel);

        // Right-aligned column with the rating stars or market tag above the time limit.
        UIElement meta = new UIElement()
            .layout(layout -> layout.width(50).height(40).flexDirection(YogaFlexDirection.COLUMN).justifyContent(YogaJustify.CENTER));
        meta.addChildren(
            label(menu.isMarket() ? Component.translatable("label.createdeliveryrequired.market_listing") : Component.literal(ratingStars(offer)), accentColor(), Horizontal.RIGHT, TextWrap.HIDE, 0.82F),
            label(menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_ready_short", offer.timeLimitMinutes())
                : Component.translatable("label.createdeliveryrequired.minutes_short", offer.timeLimitMinutes()), 0xFF654332, Horizontal.RIGHT, TextWrap.HIDE, 0.82F));
        // tradeIcon draws fluid trades with a fluid texture and other trades with the requested
        // stack.
        row.addChildren(tradeIcon(offer.requestedItemId(), requested, 16, 16, requested.getHoverName()), textColumn, meta);
        return row;
    }

    /**
     * All detail widgets are placed absolutely inside a 159 by 119 box at (237, 75). The
     * refreshers re-place the amount, price and progress sections at other y values per mode, so
     * the positions here are only starting values.
     */
    private UIElement createDetailsPanel() {
        UIElement details = new UIElement();
        // Sits under the panel heading at y 62 and inside the 175-wide details panel starting at x
        // 229.
        place(details, 237, 75, 159, 119);

        detailIcon = place(new UIElement(), 0, 0, 16, 16);
        detailTitle = place(label(Component.empty(), TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.92F), 21, 0, 132, 10);
        // The negative top puts the stars 13 pixels above the box, at 75 - 13 = 62, on the same
        // line as the panel heading.
        detailStars = place(label(Component.empty(), accentColor(), Horizontal.RIGHT, TextWrap.HIDE, 0.78F), 102, -13, 54, 10);
        
        // Item name + item count (right-aligned)
        detailItem = place(label(Component.empty(), 0xFF5E4938, Horizontal.LEFT, TextWrap.HIDE, 0.86F), 0, 23, 126, 10);
        detailCount = place(label(Component.empty(), 0xFF5E4938, Horizontal.RIGHT), 130, 23, 26, 10);
        
        // Distance + time limit (right-aligned)
        detailDistance = place(label(Component.empty(), 0xFF5E4938, Horizontal.LEFT), 0, 35, 96, 10);
        detailTime = place(label(Component.empty(), 0xFF5E4938, Horizontal.RIGHT), 106, 35, 50, 10);
        
        // Row that setRewardIcons clears and refills with the reward amount, bonus labels, a
        // discount label or coin icons.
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
                place(progressSection(Component.empty(), PROGRESS, 1F, true), 0, 73, 156, 10),
                deliveryProgressSection = place(progressSection(Component.empty(), SUCCESS, 0F, false), 0, 85, 156, 10),
                demandSectionUi = place(demandProgressSection(), 0, 85, 156, 10),
                createAmountControls(),
                createListingPriceControls());
        return details;
    }

    /**
     * Built hidden. setTab shows it on the P2P Sell and Request tabs, and
     * refreshPlayerMarketDetails places it at y 101.
     */
    private UIElement createListingPriceControls() {
        UIElement controls = new UIElement()
                .layout(layout -> layout.width(156).height(12).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER).gapAll(3));

        Label priceLabel = label(Component.translatable("label.createdeliveryrequired.price_per_piece_short"), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        priceLabel.layout(layout -> layout.width(66).height(10));

        // The responder stores a price only for the Sell or Request tab. A blank field sets the
        // per-tab empty flag and keeps the last stored price.
        listingPriceField = new TextField()
                .setText("1")
                .setTextResponder(text -> {
                    // Skips writes made by syncListingPriceField and any edit on the Browse tab,
                    // where no price is entered.
                    if (listingPriceSyncing || selectedTab == ContractorTab.AVAILABLE) {
                        return;
                    }
                    // A blank field marks the price as empty and refreshes, so the panel and
                    // button show that a price is needed.
                    if (text == null || text.isBlank()) {
                        setActivePriceInputEmpty(true);
                        refreshDetails();
                        return;
                    }
                    // The validator already rejects 0, so the floor of 1 in parsePositiveInt
                    // matters only if other text reaches here.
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
                    // Empty text is accepted so the player can clear the field. Integer.parseInt
                    // fails for values above Integer.MAX_VALUE, so such text is rejected as well
                    // as 0.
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
        listingPriceField.textFieldStyle(style -> style.fontSize(DEFAULT_FONT_SIZE * 0.72F));
        listingPriceField.style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));

        controls.addChildren(priceLabel, listingPriceField);
        listingPriceControls = place(controls, 0, 111, 156, 12);
        listingPriceControls.setDisplay(false);
        return listingPriceControls;
    }

    /**
     * The first range comes from the menu's payload limit for an empty trade id.
     * syncSelectedAmount replaces it when the first selection is refreshed.
     */
    private UIElement createAmountControls() {
        // Read once here to size both the scroller and the field validator before any trade is
        // selected.
        int maxPayload = menu.maxMarketPayloadForTrade("");
        UIElement controls = new UIElement()
                .layout(layout -> layout.width(156).height(12).flexDirection(YogaFlexDirection.ROW).alignItems(YogaAlign.CENTER).gapAll(3));

        detailAmountTitle = label(Component.translatable("label.createdeliveryrequired.amount"), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.78F);
        detailAmountTitle.layout(layout -> layout.width(38).height(10));

        amountScroller = new Scroller.Horizontal();
        // A scroller change is rounded to a whole number, kept at least 1 and passed to
        // setSelectedAmount with a refresh.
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
                    // A blank field marks the amount as empty and refreshes without changing
                    // selectedAmount, so the button asks for an amount while the last number is
                    // kept.
                    if (text == null || text.isBlank()) {
                        setActiveAmountInputEmpty(true);
                        refreshDetails();
                        return;
                    }
                    try {
                        // setSelectedAmount clamps to 1..selectedMaxAmount. The field's validator
                        // already limits what can be typed.
                        setSelectedAmount(Integer.parseInt(text), true);
                    } catch (NumberFormatException ignored) {
                        // Keep the previous amount while the player is mid-edit.
                    }
                });
        // Installs the digits-only and range validators with the initial maximum.
        // syncSelectedAmount installs them again each time the maximum changes.
        configureAmountFieldRange(maxPayload);
        amountField.layout(layout -> layout.width(48).height(12));
        amountField.textFieldStyle(style -> style.fontSize(DEFAULT_FONT_SIZE * 0.72F));
        amountField.style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));

        controls.addChildren(
                detailAmountTitle,
                amountScroller,
                amountField);
        amountControls = place(controls, 0, 97, 156, 12);
        return amountControls;
    }

    /**
     * Builds a label plus bar and stores both in the time or delivery fields, chosen by the time
     * flag. createDetailsPanel calls it once for each, and a further call would overwrite those
     * fields.
     */
    private UIElement progressSection(Component title, int fillColor, float progress, boolean time) {
        UIElement section = new UIElement();
        Label value = place(label(title, 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.72F), 0, 0, 74, 8);
        if (time) {
            timeRemainingLabel = value;
        } else {
            deliveryProgressLabel = value;
        }
        section.addChild(value);
        UIElement bar = progressBar(DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, fillColor, progress, time);
        if (time) {
            timeProgressBar = bar;
        } else {
            deliveryProgressBar = bar;
        }
        section.addChild(place(bar, 76, 2, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT));
        return section;
    }

    /**
     * The demand bar is 58 wide at x 98. Its fill starts at zero width, and refreshDetails sets it
     * from selected over remaining demand.
     */
    private UIElement demandProgressSection() {
        UIElement section = new UIElement();
        demandProgressLabel = place(label(Component.empty(), 0xFF6F4C38, Horizontal.LEFT, TextWrap.HIDE, 0.72F), 0, 0, 96, 8);
        section.addChild(demandProgressLabel);
        UIElement bar = new UIElement().layout(layout -> layout.width(DEMAND_PROGRESS_WIDTH).height(DETAIL_PROGRESS_HEIGHT)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        // Width 0 at first; setProgressFill resizes it later.
        demandProgressFill = place(progressFill(0xFFC16F3D), 0, 0, 0, 4);
        bar.addChild(demandProgressFill);
        section.addChild(place(bar, 98, 2, DEMAND_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT));
        return section;
    }

    /**
     * The four-argument form passes null, so row bars such as those in takenInfoRow never replace
     * the detail fill fields.
     */
    private UIElement progressBar(int width, int height, int fillColor, float progress) {
        return progressBar(width, height, fillColor, progress, (Boolean) null);
    }

    private UIElement progressBar(int width, int height, int fillColor, float progress, boolean time) {
        return progressBar(width, height, fillColor, progress, Boolean.valueOf(time));
    }

    /**
     * A non-null flag stores the fill as the time fill (true) or the delivery fill (false), which
     * setDetailProgress and the refreshers resize later.
     */
    private UIElement progressBar(int width, int height, int fillColor, float progress, Boolean detailTimeBar) {
        UIElement bar = new UIElement().layout(layout -> layout.width(width).height(height)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        // The starting fill width is the bar width times progress, rounded and clamped by
        // progressWidth.
        UIElement fill = place(progressFill(fillColor), 0, 0, progressWidth(width, progress), height);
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

    /**
     * Built only for contract terminals. refreshRankUi resizes its fill each tick from
     * rankProgress.
     */
    private UIElement rankProgressBar(int width, int height) {
        UIElement bar = new UIElement().layout(layout -> layout.width(width).height(height)).style(style -> style.backgroundTexture(rect(trackColor(), outerColor())));
        rankProgressFill = place(progressFill(SUCCESS), 0, 0, progressWidth(width, rankProgress()), height);
        bar.addChild(rankProgressFill);
        return bar;
    }

    /**
     * Builds the action button. Its click handler checks conditions in order and sends at most one
     * payload. The label set by refreshDynamicUi names the action the click will take.
     */
    private Button createAcceptButton() {
        Button accept = new Button()
                .setText(Component.translatable("button.createdeliveryrequired.accept_contract"))
                .textStyle(style -> style
                        .textColor(TEXT_LIGHT)
                        .textShadow(false)
                        .textAlignHorizontal(Horizontal.CENTER)
                        .textAlignVertical(Vertical.CENTER)
                        .fontSize(DEFAULT_FONT_SIZE * 1.1F))
                .buttonStyle(style -> style
                        .baseTexture(rect(accentColor(), outerColor()))
                        .hoverTexture(rect(actionHoverColor(), outerColor()))
                        .pressedTexture(rect(actionPressedColor(), outerColor())))
                .setOnClick(event -> {
                    // Nothing is sent until the client has a game mode, which exists only while
                    // connected to a world.
                    if (minecraft == null || minecraft.gameMode == null) {
                        return;
                    }
                    // Every tab of a P2P terminal routes through submitPlayerMarketAction, which
                    // picks buy, take back, fulfil, cancel or create from the tab and selection.
                    if ((selectedTab == ContractorTab.AVAILABLE || selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)
                            && menu.isP2PTerminal()) {
                        submitPlayerMarketAction();
                        return;
                    }
                    // The contract Taken tab cancels the selected contract. The market Taken tab
                    // falls through to the offer path below.
                    if (selectedTab == ContractorTab.TAKEN && !menu.isMarket()) {
                        submitCancelContract();
                        return;
                    }
                    // The offer path needs at least one offer, a clipboard that passes
                    // ContractorMenu.isBlankClipboard, and a valid amount.
                    if (offers.isEmpty()) {
                        return;
                    }
                    if (!ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                        return;
                    }
                    // amountForSubmission returns 0 for a blank or out-of-range field, which the
                    // check below turns into no action.
                    int amount = amountForSubmission();
                    if (amount < 1) {
                        return;
                    }
                    // Sends the selected offer index and amount. The server resolves that index
                    // against its own offer list.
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

    /**
     * Frames are placed at slot position minus 1 so each 18-pixel frame surrounds the 16-pixel
     * slot contents. Positions come from ContractorMenuLayout, so they follow the menu's slot
     * coordinates.
     */
    private void addSlotBackgrounds(UIElement root) {
        root.addChild(slotBackground(ContractorMenuLayout.CLIPBOARD_SLOT_X, ContractorMenuLayout.CLIPBOARD_SLOT_Y));
        root.addChild(slotBackground(ContractorMenuLayout.BANK_CARD_SLOT_X, ContractorMenuLayout.BANK_CARD_SLOT_Y));

        // Player inventory slots (3x9)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                root.addChild(slotBackground(ContractorMenuLayout.PLAYER_INVENTORY_X + col * 18, ContractorMenuLayout.PLAYER_INVENTORY_Y + row * 18));
            }
        }
        // Hotbar (9)
        for (int col = 0; col < 9; col++) {
            root.addChild(slotBackground(ContractorMenuLayout.PLAYER_INVENTORY_X + col * 18, ContractorMenuLayout.HOTBAR_Y));
        }
    }

    /**
     * Hit testing is off, so clicks reach the vanilla slot under the frame.
     */
    private UIElement slotBackground(int slotX, int slotY) {
        return place(panel(SLOT, SLOT_EDGE).setAllowHitTest(false), slotX - 1, slotY - 1, 18, 18);
    }

    /**
     * Ignores rows that are out of range or unavailable.
     */
    private void selectOffer(int index) {
        if (index < 0 || index >= offers.size()) {
            return;
        }
        // Offers that are not available cannot be selected
        if (!menu.isOfferAvailable(index)) {
            return;
        }
        // Any previous amount is dropped so the new offer starts from its own maximum.
        selectedOffer = index;
        selectedAmount = Integer.MAX_VALUE;
        amountInputEmpty = false;
        // Resetting the widget sync makes the next syncSelectedAmount rewrite the scroller and
        // field even if the clamped value matches the last one.
        resetAmountWidgetSync();
        refreshSelection();
        refreshDetails();
    }

    /**
     * Restyles every offer row only when the selection differs from the last styled one. Rows keep
     * their style otherwise, because each button's textures are set once.
     */
    private void refreshSelection() {
        if (renderedSelectedOffer == selectedOffer) {
            return;
        }
        renderedSelectedOffer = selectedOffer;
        // Rows hidden by refreshAvailableRows are restyled too, so their style is correct if they
        // become available again.
        for (int index = 0; index < rowButtons.size(); index++) {
            boolean selected = index == selectedOffer;
            rowButtons.get(index).buttonStyle(style -> style
                    .baseTexture(rowTexture(selected))
                    .hoverTexture(rowHoverTexture(selected))
                    .pressedTexture(rowTexture(selected)));
        }
    }

    /**
     * Dispatches to one refresher by mode and tab. P2P terminals always use the player market
     * panel. Otherwise Taken uses refreshTakenDetails, markets use refreshMarketDetails, and
     * contract offers are drawn below.
     */
    private void refreshDetails() {
        // P2P terminals show the player market panel on every tab
        if ((selectedTab == ContractorTab.AVAILABLE
                || selectedTab == ContractorTab.TAKEN
                || selectedTab == ContractorTab.PLAYER_MARKET) && menu.isP2PTerminal()) {
            refreshPlayerMarketDetails();
            return;
        }

        // Market terminals also use this refresher for their Taken tab.
        if (selectedTab == ContractorTab.TAKEN) {
            refreshTakenDetails();
            return;
        }

        // Market AVAILABLE only; the market Taken tab returned above.
        if (menu.isMarket()) {
            refreshMarketDetails();
            return;
        }

        // P2P views move the amount row to y 87, so the contract view puts it back at y 97 each
        // time.
        if (amountControls != null) {
            place(amountControls, 0, 97, 156, 12);
        }

        if (offers.isEmpty()) {
            return;
        }
        // If the selected offer has become unavailable, the first available one is selected
        // instead.
        if (!menu.isOfferAvailable(selectedOffer)) {
            selectFirstAvailableOffer();
        }
        // Still unavailable means no offer is available: the panel is blanked and both bars
        // emptied.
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
            setProgressFill(demandProgressFill, DEMAND_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            detailReward.clearAllChildren();
            return;
        }
        // displayedOffer applies rank and pricing when the menu has no synced offers, so the
        // details match the row.
        ContractOffer offer = displayedOffer(selectedOffer);
        int remainingDemand = menu.demandTotal(selectedOffer);
        int suppliedDemand = menu.demandSupplied(selectedOffer);
        // With no price per piece on the offer, the item's contract unit value is used, or 1 if
        // none is known. The menu turns that unit price into a demand when no tracked total
        // exists.
        int referenceUnitSpurs = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitContractValue(offer.requestedItemId()).orElse(1);
        // With a tracked total, remaining is total minus supplied, floored at 0. Otherwise the
        // derived demand is used whole. For example, total 64 and supplied 10 leave 54, so at most
        // 54 can be selected.
        int originalDemand = remainingDemand > 0 ? remainingDemand : menu.demandForUnitPrice(referenceUnitSpurs);
        remainingDemand = remainingDemand > 0
                ? Math.max(0, remainingDemand - suppliedDemand)
                : originalDemand;
        // At least 1, so an offer with no remaining demand still allows an amount of 1.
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
            deliveryProgressBar.layout(layout -> layout.left(76).width(DETAIL_PROGRESS_WIDTH).height(DETAIL_PROGRESS_HEIGHT));
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(true);
        }
        // Fraction of the remaining demand covered by the selected amount. 16 of 64 gives 0.25,
        // and 58 × 0.25 = 14.5 rounds to a 15-pixel fill. A remaining demand of 0 divides to
        // infinity, which the clamp turns into a full bar.
        float demandProgress = Math.clamp((float) selectedAmount / remainingDemand, 0.0F, 1.0F);
        demandProgressLabel.setText(Component.literal("Demand: " + formatDemand(selectedAmount) + " / " + formatDemand(remainingDemand)));
        setProgressFill(demandProgressFill, DEMAND_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, demandProgress);
        // The time bar is hidden in this view. Its fill is set full and the delivery fill emptied
        // so neither keeps values from another view.
        setDetailProgress(1, 0);
        // Passing the offer's rating means a rated offer shows star and rank bonus labels instead
        // of coin icons.
        setRewardIcons(contractRewardPreview(offer, selectedAmount, menu.rankIndex()), offer.rating(), selectedAmount, maxSelectedAmount, false);
    }

    /**
     * Market AVAILABLE view. It shows the supply bar in the delivery section and hides the demand
     * section.
     */
    private void refreshMarketDetails() {
        if (offers.isEmpty()) {
            return;
        }

        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(true);
            place(deliveryProgressSection, 0, 85, 156, 10);
        }
        if (deliveryProgressBar != null) {
            deliveryProgressBar.layout(layout -> layout.left(MARKET_SUPPLY_PROGRESS_X).width(MARKET_SUPPLY_PROGRESS_WIDTH).height(DETAIL_PROGRESS_HEIGHT));
        }
        if (demandSectionUi != null) {
            demandSectionUi.setDisplay(false);
        }
        if (amountControls != null) {
            place(amountControls, 0, 97, 156, 12);
        }

        // Reads the offer as sent, without the rank and pricing step used for contracts.
        ContractOffer offer = offers.get(selectedOffer);
        int supplyTotal = menu.demandTotal(selectedOffer);
        int supplySold = menu.demandSupplied(selectedOffer);
        int marketSupply = menu.marketSupplyForOffer(offer);
        // Remaining supply is total minus sold, floored at 0, when a total exists. Otherwise it is
        // the market supply.
        int remainingSupply = supplyTotal > 0 ? Math.max(0, supplyTotal - supplySold) : marketSupply;
        // The amount is capped by both remaining and market supply, at least 1. Total 100, sold 40
        // and market supply 32 give min(60, 32) = 32.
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
        deliveryProgressLabel.layout(layout -> layout.width(MARKET_SUPPLY_LABEL_WIDTH).height(8));
        deliveryProgressLabel.setText(Component.literal("Supply: " + formatDemand(selectedAmount) + " / " + formatDemand(remainingSupply)));
        demandProgressLabel.setText(Component.empty());
        // Share of the cap being bought: 8 of 32 fills a quarter of the 58-pixel bar.
        float marketProgress = (float) selectedAmount / Math.max(1, maxSellAmount);
        setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
        setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, marketProgress);
        setProgressFill(demandProgressFill, DEMAND_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
        // The market flag makes setRewardIcons show a discount label for this amount instead of
        // coins.
        setRewardIcons(marketPricePreview(offer, selectedAmount), selectedAmount, maxSellAmount, true);
    }

    /**
     * P2P details in five branches: Browse with a listing, Browse with a request, Browse with
     * nothing, the Request tab, and the Sell tab as fall-through. Shared layout is set first, and
     * each branch ends with updatePlayerMarketButton.
     */
    private void refreshPlayerMarketDetails() {
        syncListingItemSlotDisplay();
        updateP2PLinkListDisplay();

        // The delivery section holds the buy or fulfil bar. The Sell and Request branches hide it
        // again.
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
            deliveryProgressBar.layout(layout -> layout.left(MARKET_SUPPLY_PROGRESS_X).width(MARKET_SUPPLY_PROGRESS_WIDTH).height(DETAIL_PROGRESS_HEIGHT));
        }
        deliveryProgressLabel.layout(layout -> layout.width(MARKET_SUPPLY_LABEL_WIDTH).height(8));
        if (deliveryProgressSection != null) {
            place(deliveryProgressSection, 0, 75, 156, 10);
        }
        if (amountControls != null) {
            place(amountControls, 0, 87, 156, 12);
        }
        if (listingPriceControls != null) {
            place(listingPriceControls, 0, 101, 156, 12);
        }

        // Read once so every branch works from the same snapshot of the synced lists.
        List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
        List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
        // A selected listing is used only if it passes the current filter; otherwise a later
        // branch runs.
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PListingVisible()) {
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            // Amount controls are hidden for the viewer's own listing, because taking it back
            // always sends the whole remaining count.
            setAmountControlsVisible(!listing.ownedByViewer());
            ItemStack stack = stackFor(listing.itemId(), 1);
            // The buy limit is the remaining count capped by the menu's payload limit for that
            // trade, at least 1.
            int maxBuyAmount = purchasableAmountLimit(listing.itemId(), listing.remainingCount());
            syncBrowseAmountControls(maxBuyAmount);
            Component stackName = displayNameForTrade(listing.itemId(), stack);
            setTradeTexture(detailIcon, listing.itemId(), stack, stackName);
            setDetailTitle(Component.literal(listing.title()));
            detailStars.setText(Component.literal(listing.ownedByViewer() ? "Yours" : listing.sellerName()));
            setDetailItem(stackName);
            detailCount.setText(Component.literal("x" + listing.remainingCount()));
            // An owned listing shows the link its items return to, or asks for a link when none
            // exists.
            if (listing.ownedByViewer()) {
                ContractBoard.P2PLinkView returnLink = selectedP2PLink();
                detailDistance.setText(returnLink == null
                        ? Component.translatable("label.createdeliveryrequired.p2p_link.required_short")
                        : Component.literal("Return to: " + returnLink.name()));
            } else {
                // Straight-line distance from the player to the seller's link, rounded down:
                // offsets of 30 and 40 blocks show 50m.
                int dist = (int) Math.sqrt(minecraft.player.blockPosition().distSqr(listing.linkPos()));
                detailDistance.setText(Component.literal(listing.sellerName() + " (" + dist + "m)"));
            }
            detailTime.setText(Component.literal(listing.pricePerPiece() + " sp/pc"));
            detailRewardTitle.setText(Component.translatable("label.createdeliveryrequired.market_price_title"));
            timeRemainingLabel.setText(Component.empty());
            // The amount used for display is kept within 1..limit even if selectedAmount is
            // outside it.
            int buyAmount = Math.min(Math.max(1, selectedAmount), maxBuyAmount);
            deliveryProgressLabel.setText(listing.ownedByViewer()
                    ? Component.literal("Return: " + listing.remainingCount())
                    : Component.translatable("label.createdeliveryrequired.p2p_browse_buying", buyAmount, listing.remainingCount()));
            setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, (float) buyAmount / maxBuyAmount);
            detailReward.clearAllChildren();
            // Total cost is price per piece (at least 1) times amount: 5 × 12 = 60 spurs, broken
            // into coins by setRewardIcons.
            setRewardIcons(Math.max(1, listing.pricePerPiece()) * buyAmount);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        // A selected request is used only if it passes the current filter.
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PRequestVisible()) {
            ContractBoard.P2PRequestView request = requests.get(selectedP2PRequest);
            // Hidden for the viewer's own request, which is cancelled as a whole.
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
            int fulfillAmount = Math.min(Math.max(1, selectedAmount), maxFulfillAmount);
            deliveryProgressLabel.setText(Component.translatable("label.createdeliveryrequired.p2p_browse_fulfilling", fulfillAmount, request.remainingCount()));
            setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, (float) fulfillAmount / maxFulfillAmount);
            detailReward.clearAllChildren();
            setRewardIcons(Math.max(1, request.pricePerPiece()) * fulfillAmount);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        // Browse with nothing selected shows a placeholder for the current mode and prompts for a
        // selection.
        if (selectedTab == ContractorTab.AVAILABLE) {
            setAmountControlsVisible(false);
            ItemStack placeholder = new ItemStack(p2pBrowseMode == P2PBrowseMode.REQUESTS ? Items.WRITABLE_BOOK : Items.CHEST);
            detailIcon.style(style -> style.backgroundTexture(new ItemStackTexture(placeholder)).tooltips(Component.translatable("label.createdeliveryrequired.p2p_browse")));
            setDetailTitle(p2pBrowseEmptyTitle());
            detailStars.setText(Component.empty());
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
            setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            detailReward.clearAllChildren();
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(false);
            }
            updatePlayerMarketButton();
            return;
        }

        // Request tab: the amount limit comes from the payload limit for the chosen trade, and the
        // price field shows this tab's stored price.
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            // An empty slot gives an empty trade id, so the limit is the menu's limit for no
            // trade.
            syncP2PAmountControls(menu.maxMarketPayloadForTrade(activeListingTradeId()));
            syncListingPriceField();
            setAmountControlsVisible(true);
            if (deliveryProgressSection != null) {
                deliveryProgressSection.setDisplay(false);
            }
            // The Request tab uses its own link choice, which is null until a link exists.
            ContractBoard.P2PLinkView linkView = selectedP2PLink();
            ItemStack requestItem = activeListingItem();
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
            setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
            detailReward.clearAllChildren();
            // The payment shown is price times amount, with price at least 0 and amount at least
            // 1. A blank price shows 0.
            int frozenPayment = Math.max(0, listingPriceForSubmission()) * Math.max(1, selectedAmount);
            Label frozenReward = label(Component.translatable("label.createdeliveryrequired.p2p_request_frozen", frozenPayment), TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.82F);
            frozenReward.layout(layout -> layout.width(130).height(10));
            detailReward.addChild(frozenReward);
            if (listingPriceControls != null) {
                listingPriceControls.setDisplay(true);
            }
            updatePlayerMarketButton();
            return;
        }

        // Sell tab, the only case left after the branches above.
        syncP2PAmountControls(menu.maxMarketPayloadForTrade(activeListingTradeId()));
        syncListingPriceField();
        setAmountControlsVisible(true);
        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(false);
        }
        ItemStack listingItem = activeListingItem();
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
        setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 0);
        // The Sell view draws the supply bar full, since the whole selected amount is offered.
        setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, 1);
        // Value shown as a spur label instead of coins: price 3 × amount 20 gives 60.
        int listingValue = Math.max(0, listingPriceForSubmission()) * Math.max(1, selectedAmount);
        detailReward.clearAllChildren();
        Label listingValueLabel = label(Component.translatable("label.createdeliveryrequired.spurs", listingValue), TEXT_DARK, Horizontal.LEFT, TextWrap.HIDE, 0.82F);
        listingValueLabel.layout(layout -> layout.width(130).height(10));
        detailReward.addChild(listingValueLabel);
        if (listingPriceControls != null) {
            listingPriceControls.setDisplay(true);
        }
        updatePlayerMarketButton();
    }

    /**
     * Draws the listing slot for the current tab. A fluid id that resolves is drawn as a fluid,
     * otherwise the stack is drawn, and an empty slot clears the texture.
     */
    private void syncListingItemSlotDisplay() {
        if (listingItemSlotDisplay == null) {
            return;
        }
        // Browse and Sell share the Sell slot. Only the Request tab reads its own.
        String fluidId = selectedTab == ContractorTab.PLAYER_MARKET ? requestListingFluidId : sellListingFluidId;
        if (fluidId != null && !fluidId.isBlank()) {
            FluidStack fluid = ContractBoard.fluidStackFromTradeId(fluidId, FluidType.BUCKET_VOLUME);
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

    /**
     * Fluid trade ids are drawn with a fluid texture at one bucket's volume. An id that does not
     * resolve to a fluid falls back to the given stack.
     */
    private void setTradeTexture(UIElement element, String tradeId, ItemStack fallback, Component tooltip) {
        if (ContractBoard.isFluidTradeId(tradeId)) {
            FluidStack fluid = ContractBoard.fluidStackFromTradeId(tradeId, FluidType.BUCKET_VOLUME);
            if (!fluid.isEmpty()) {
                element.style(style -> style.backgroundTexture(new FluidStackTexture(fluid))
                        .tooltips(tooltip));
                return;
            }
        }
        element.style(style -> style.backgroundTexture(new ItemStackTexture(fallback))
                .tooltips(tooltip));
    }

    /**
     * Fluid trades are named by the board's trade name. Other trades use the stack's hover name.
     */
    private Component displayNameForTrade(String tradeId, ItemStack fallback) {
        return ContractBoard.isFluidTradeId(tradeId) ? ContractBoard.tradeName(tradeId) : fallback.getHoverName();
    }

    /**
     * Only the Request tab has its own slot; Browse and Sell both read the Sell slot.
     */
    private ItemStack activeListingItem() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestListingItem : sellListingItem;
    }

    /**
     * Clearing the fluid id makes activeListingTradeId use the item's registry key from then on.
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
     * Stores the display stack and the fluid trade id for the current tab together, so the slot
     * and the trade id stay consistent.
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
     * Trade id sent with Sell and Request actions. A fluid id wins; otherwise the item's registry
     * key is used, for example minecraft:stone. An empty slot gives an empty string.
     */
    private String activeListingTradeId() {
        String fluidId = selectedTab == ContractorTab.PLAYER_MARKET ? requestListingFluidId : sellListingFluidId;
        if (fluidId != null && !fluidId.isBlank()) {
            return fluidId;
        }
        ItemStack item = activeListingItem();
        return item.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(item.getItem()).toString();
    }

    /**
     * Amount remembered for the current P2P tab. Browse has its own pair, read through
     * activeBrowseAmount.
     */
    private int activeP2PAmount() {
        return selectedTab == ContractorTab.PLAYER_MARKET ? selectedRequestAmount : selectedSellAmount;
    }

    /**
     * Picks the request amount while a request is selected and the listing amount otherwise.
     */
    private int activeBrowseAmount() {
        return selectedP2PRequest >= 0 ? selectedBrowseRequestAmount : selectedBrowseListingAmount;
    }

    /**
     * Loads this tab's remembered amount before syncSelectedAmount clamps it to the new maximum
     * and writes the widgets.
     */
    private void syncP2PAmountControls(int maxAmount) {
        selectedAmount = activeP2PAmount();
        syncSelectedAmount(maxAmount);
    }

    private void syncBrowseAmountControls(int maxAmount) {
        selectedAmount = activeBrowseAmount();
        syncSelectedAmount(maxAmount);
    }

    /**
     * Outside P2P the shared flag is used. In P2P the Browse tab always reports false, so its
     * field is never restored blank.
     */
    private boolean activeAmountInputEmpty() {
        if (!menu.isP2PTerminal()) {
            return amountInputEmpty;
        }
        return selectedTab == ContractorTab.PLAYER_MARKET ? requestAmountInputEmpty
                : selectedTab == ContractorTab.TAKEN && sellAmountInputEmpty;
    }

    /**
     * The shared flag is always written too, because detailSignature and non-P2P code read
     * amountInputEmpty.
     */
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
     * Only the Sell and Request tabs can have an empty price; Browse always reports false.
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

    /**
     * Writes the stored price, or a blank, into the field only when the text differs.
     * listingPriceSyncing stops the responder from storing that write as player input.
     */
    private void syncListingPriceField() {
        if (listingPriceField == null || selectedTab == ContractorTab.AVAILABLE) {
            return;
        }
        // A cleared price stays cleared after a tab switch instead of jumping back to the stored
        // number.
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
        // The field text is compared with the stored price, so an unchanged value causes no write.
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
     * Blank or unparseable text gives the fallback. Any parsed number below 1 becomes 1, so "0"
     * gives 1 and "abc" gives the fallback.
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

    /**
     * Overload for callers that have no rating to show; a rating of 0 skips the bonus labels.
     */
    private void setRewardIcons(int rewardSpurs, int selectedAmount, int maxAmount, boolean market) {
        setRewardIcons(rewardSpurs, 0, selectedAmount, maxAmount, market);
    }

    /**
     * Fills the reward row with the spur total and then one extra: bonus labels when the reward
     * has a rating, a discount label for markets, or otherwise up to two coin denominations.
     */
    private void setRewardIcons(int rewardSpurs, int rating, int selectedAmount, int maxAmount, boolean market) {
        detailReward.clearAllChildren();
        Label amountLabel = label(
                Component.translatable("label.createdeliveryrequired.spurs", rewardSpurs),
                TEXT_DARK,
                Horizontal.LEFT,
                TextWrap.HIDE,
                0.82f
        );
        amountLabel.layout(layout -> layout.width(70).height(10));
        detailReward.addChild(amountLabel);

        // A rated contract shows its star and rank bonus percentages beside the total instead of
        // coins.
        if (!market && rating > 0) {
            detailReward.addChild(bonusLabel("S", ContractRank.starRewardBonusMultiplier(rating)));
            detailReward.addChild(bonusLabel("R", ContractRank.rankRewardBonusMultiplier(menu.rankIndex())));
            return;
        }

        // Markets show the volume discount for buying this amount out of the maximum.
        if (market) {
            detailReward.addChild(marketDiscountLabel(ContractRank.marketDiscountMultiplier(selectedAmount, maxAmount)));
            return;
        }
        // Break the reward down into coin icons, largest denomination first.
        int remaining = rewardSpurs;
        // Breaks the total down greedily, largest coin first. Denominations that do not fit are
        // skipped without using a slot.
        for (CurrencyDenomination denomination : CURRENCY) {
            int count = remaining / denomination.valueInSpurs();
            if (count <= 0) {
                continue;
            }
            // The total label is one child and each coin adds two, so after one coin there are 3
            // children and after two there are 5. At most two coins are shown: 5000 spurs shows 1
            // sun and 1 crown and stops before 6 cogs.
            if (detailReward.getChildren().size() >= 4) {
                break;
            }
            ItemStack coin = currencyStack(denomination.itemPath(), 1);
            detailReward.addChild(icon(coin, 12, 12, Component.literal("%sx %s".formatted(count, coin.getHoverName().getString()))));

            Label countLabel = label(
                    Component.literal(String.valueOf(count)),
                    TEXT_DARK,
                    Horizontal.LEFT,
                    TextWrap.HIDE,
                    0.82f
            );
            countLabel.layout(layout -> layout.width(18).height(10));
            detailReward.addChild(countLabel);
            // Takes the counted coins off the remainder before the next, smaller denomination.
            remaining -= count * denomination.valueInSpurs();
        }
    }

    /**
     * Shows the discount as a whole percent: a multiplier of 0.85 gives "D -15%". A multiplier of
     * 1 or above shows "D 0%".
     */
    private Label marketDiscountLabel(double multiplier) {
        // Rounded to the nearest percent, so 0.875 shows as 13.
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

    /**
     * Shows a multiplier as a signed percent after its source letter. 1.25 gives "S +25%", 0.9
     * gives "S -10%" and 1.0 gives "S 0%". Positive, negative and zero each get their own color.
     */
    private Label bonusLabel(String source, double multiplier) {
        // The minus sign comes from the negative number itself, which is why only positive values
        // get a prefix.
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

    /**
     * No rating and not a market, so a rated-looking reward still shows coins; used for P2P totals
     * and taken contracts.
     */
    private void setRewardIcons(int rewardSpurs) {
        setRewardIcons(rewardSpurs, 0, 1, 1, false);
    }

    /**
     * Shows bonus labels when rating is above 0 and coins otherwise.
     */
    private void setRewardIcons(int rewardSpurs, int rating) {
        setRewardIcons(rewardSpurs, rating, 1, 1, false);
    }

    /**
     * Sets the maximum, clamps selectedAmount into 1..maximum, and writes both widgets unless tab,
     * maximum and value all match the last write. For example, Integer.MAX_VALUE with a maximum of
     * 54 becomes 54.
     */
    private void syncSelectedAmount(int maxAmount) {
        selectedMaxAmount = Math.max(1, maxAmount);
        selectedAmount = Math.clamp(selectedAmount, 1, selectedMaxAmount);
        // Comparing the tab as well means a tab switch with equal numbers still rewrites the
        // field's blank-or-number state.
        boolean widgetsAlreadySynced = lastSyncedAmountTab == selectedTab
                && lastSyncedAmountMax == selectedMaxAmount
                && lastSyncedAmountValue == selectedAmount;
        if (widgetsAlreadySynced) {
            return;
        }

        // Marks the write so setSelectedAmount, reached from the widgets' callbacks, does not
        // write them again.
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

    /**
     * Changes only visibility; the layout position of the amount row is set by each refresher.
     */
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
     * Clamps to 1..selectedMaxAmount (500 with a maximum of 64 becomes 64), stores the value in
     * the current P2P context, clears the blank flag and updates both widgets. With refresh it
     * redraws the details, using a partial update for Browse selections.
     */
    private void setSelectedAmount(int amount, boolean refresh) {
        int clamped = Math.clamp(amount, 1, Math.max(1, selectedMaxAmount));
        // Without a refresh request, an unchanged value needs no work.
        if (selectedAmount == clamped && !refresh) {
            return;
        }
        selectedAmount = clamped;
        // Stores the value for the current P2P context, so it survives tab switches and browse
        // reselection.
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
        // Any accepted number means the field is no longer blank for this context.
        setActiveAmountInputEmpty(false);
        // Keeps the scroller and the field in step when one of them changed.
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
        // A Browse selection gets the partial update; other views run a full refreshDetails.
        if (refresh) {
            if (refreshP2PBrowseAmountOnly()) {
                return;
            }
            refreshDetails();
        }
    }

    // Updates only the amount-dependent detail widgets of the selected P2P listing or request.
    private boolean refreshP2PBrowseAmountOnly() {
        // Returns true only when a visible Browse listing or request was redrawn, letting
        // setSelectedAmount skip the full refreshDetails and its relayout on every scroller step.
        if (!menu.isP2PTerminal() || selectedTab != ContractorTab.AVAILABLE) {
            return false;
        }
        if (isSelectedP2PListingVisible()) {
            List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            int maxBuyAmount = purchasableAmountLimit(listing.itemId(), listing.remainingCount());
            // Clamped again because selectedAmount may have been set for a larger maximum before
            // this listing's limit applied.
            int buyAmount = Math.clamp(selectedAmount, 1, maxBuyAmount);
            detailCount.setText(Component.literal("x" + listing.remainingCount()));
            deliveryProgressLabel.setText(Component.translatable(
                    "label.createdeliveryrequired.p2p_browse_buying",
                    buyAmount,
                    listing.remainingCount()
            ));
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, (float) buyAmount / (float) maxBuyAmount);
            detailReward.clearAllChildren();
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
            setProgressFill(deliveryProgressFill, MARKET_SUPPLY_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, (float) fulfillAmount / (float) maxFulfillAmount);
            detailReward.clearAllChildren();
            setRewardIcons(Math.max(1, request.pricePerPiece()) * fulfillAmount);
            updatePlayerMarketButton();
            return true;
        }
        return false;
    }

    /**
     * Values no real sync writes: a null tab, a maximum of -1 and Integer.MIN_VALUE. The next
     * syncSelectedAmount always writes the widgets.
     */
    private void resetAmountWidgetSync() {
        lastSyncedAmountTab = null;
        lastSyncedAmountMax = -1;
        lastSyncedAmountValue = Integer.MIN_VALUE;
    }

    /**
     * Replaces the field's validators with ones bound to this maximum. Digits only, empty allowed,
     * and numbers outside 1..max are rejected as they are typed.
     */
    private void configureAmountFieldRange(int maxAmount) {
        if (amountField == null) {
            return;
        }
        int max = Math.max(1, maxAmount);
        // The lambda captures max, so a later change needs a new call; syncSelectedAmount makes it
        // on every widget write.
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

    /**
     * Sends a cancel for the selected active contract, identified by its zone id. The other
     * payload fields are zero, empty or the origin.
     */
    private void submitCancelContract() {
        List<ContractorMenu.ActiveContractView> active = menu.activeContracts();
        if (selectedTakenOrder < 0 || selectedTakenOrder >= active.size()) {
            return;
        }
        // The zone id, not the list index, identifies the contract, so the server is not affected
        // by list order.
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
     * P2P action dispatch. Browse with a listing buys it or takes it back, Browse with a request
     * fulfils or cancels it, Sell creates a listing and Request creates a request. If nothing
     * applies, nothing is sent.
     */
    private void submitPlayerMarketAction() {
        List<ContractBoard.PlayerMarketListingView> listings = menu.playerMarketListings();
        List<ContractBoard.P2PRequestView> requests = menu.p2pRequests();
        if (selectedTab == ContractorTab.AVAILABLE && isSelectedP2PListingVisible()) {
            ContractBoard.PlayerMarketListingView listing = listings.get(selectedPlayerMarketListing);
            ServerboundContractorActionPayload.Action action = listing.ownedByViewer()
                    ? ServerboundContractorActionPayload.Action.CANCEL_PLAYER_LISTING
                    : ServerboundContractorActionPayload.Action.BUY_PLAYER_LISTING;
            // Taking back an owned listing needs a return link. Without one the click sends
            // nothing and the button asks for a link.
            ContractBoard.P2PLinkView returnLink = listing.ownedByViewer() ? selectedP2PLink() : null;
            if (action == ServerboundContractorActionPayload.Action.CANCEL_PLAYER_LISTING && returnLink == null) {
                return;
            }
            // Buying needs a clipboard that passes ContractorMenu.isBlankClipboard. Taking back
            // does not.
            if (action == ServerboundContractorActionPayload.Action.BUY_PLAYER_LISTING
                    && !ContractorMenu.isBlankClipboard(menu.clipboardContainer().getItem(0))) {
                return;
            }
            // Taking back always returns the whole remaining count. Buying uses the amount field.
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
            // Cancelling one's own request sends amount 0. Fulfilling sends the selected amount.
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
        // Creating a listing needs an item, a valid amount, a return link and a price of at least
        // 1. -1 marks the payload as a new listing, not one that already exists.
        if (selectedTab == ContractorTab.TAKEN) {
            ItemStack item = activeListingItem();
            // hasValidSelectedAmount reads the field text, so a blank or out-of-range field stops
            // the action.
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
            // The trade id and price are read again here, so the field text at click time is what
            // gets sent.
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
        if (selectedTab == ContractorTab.PLAYER_MARKET) {
            submitP2PRequestAction();
        }
    }

    /**
     * Creates a request for the Request tab's item, amount and price, attached to the Request
     * tab's link.
     */
    private void submitP2PRequestAction() {
        ContractBoard.P2PLinkView link = selectedP2PLink();
        ItemStack item = activeListingItem();
        // Needs a link, an item in the Request slot and a valid amount. The price check follows.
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
     * Reads the price field's raw text, not the stored price fields. Blank or unparseable text
     * gives 0, which callers treat as missing, and any parsed number below 1 becomes 1.
     */
    private int listingPriceForSubmission() {
        // On the P2P Sell and Request tabs the price is parsed here. Other tabs use the same
        // parsing below.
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
     * Validates the amount field's raw text against 1..selectedMaxAmount. A blank or unparseable
     * field is invalid even though selectedAmount still holds the last number.
     */
    private boolean hasValidSelectedAmount() {
        // On the P2P Sell and Request tabs a missing field counts as invalid.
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
        // Outside those tabs, with no field, only selectedAmount is checked.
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
     * 1..selectedMaxAmount, and without an amount field selectedAmount is used.
     */
    private int amountForSubmission() {
        // Integer.parseInt cannot throw here, because hasValidSelectedAmount has just parsed the
        // same text.
        if (menu.isP2PTerminal() && (selectedTab == ContractorTab.TAKEN || selectedTab == ContractorTab.PLAYER_MARKET)) {
            if (!hasValidSelectedAmount()) {
                return 0;
            }
            return Math.clamp(Integer.parseInt(amountField.getRawText()), 1, selectedMaxAmount);
        }
        if (!hasValidSelectedAmount()) {
            return 0;
        }
        return amountField == null ? selectedAmount : Math.clamp(Integer.parseInt(amountField.getRawText()), 1, selectedMaxAmount);
    }

    /**
     * Unit value comes from the offer's price per piece, then the item's contract value, then the
     * total reward. Star and rank bonuses are added, not multiplied: 100 base with multipliers 1.2
     * and 1.1 gives 100 × 1.3 = 130.
     */
    private int contractRewardPreview(ContractOffer offer, int amount, int rankIndex) {
        int unitValue = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitContractValue(offer.requestedItemId()).orElseGet(() -> Math.max(1, offer.rewardSpurs()));
        // The product is taken in long and capped at Integer.MAX_VALUE, so large amounts cannot
        // overflow the int.
        double baseReward = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.max(1, amount));
        double bonus = ContractRank.starRewardBonusMultiplier(offer.rating()) - 1.0D
                + (ContractRank.rankRewardBonusMultiplier(rankIndex) - 1.0D);
        // Rounded to the nearest spur and at least 1.
        return Math.max(1, (int) Math.round(baseReward * (1.0D + bonus)));
    }

    /**
     * Unit value comes from the price per piece, then the item's market value, then the reward
     * divided by supply. The amount is clamped to supply before the discount applies: unit 10,
     * amount 20 and a multiplier of 0.9 give 180.
     */
    private int marketPricePreview(ContractOffer offer, int amount) {
        int maxAmount = menu.marketSupplyForOffer(offer);
        int unitValue = offer.pricePerPiece() > 0
                ? offer.pricePerPiece()
                : ContractPricing.unitMarketValue(offer.requestedItemId()).orElseGet(() -> Math.max(1, offer.rewardSpurs() / maxAmount));
        // Computed in long and capped at Integer.MAX_VALUE before the discount.
        double basePrice = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.clamp(amount, 1, maxAmount));
        return Math.max(1, (int) Math.round(basePrice * ContractRank.marketDiscountMultiplier(amount, maxAmount)));
    }

    /**
     * The remaining count capped by the menu's payload limit for the trade, at least 1: 500
     * remaining with a limit of 64 gives 64.
     */
    private int purchasableAmountLimit(String itemId, int availableAmount) {
        return Math.max(1, Math.min(Math.max(1, availableAmount), menu.maxMarketPayloadForTrade(itemId)));
    }

    /**
     * Total and supplied demand for each offer in order. Any change rebuilds the offer rows,
     * because row text is built from these numbers.
     */
    private String demandSignature() {
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < offers.size(); i++) {
            signature.append(menu.demandTotal(i)).append(':').append(menu.demandSupplied(i)).append('|');
        }
        return signature.toString();
    }

    /**
     * Covers every field that row text or rewards read, except the title. An offer whose title
     * alone changes keeps its old row.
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

    /**
     * Runs each tick in a fixed order: rank header, offer list, rows rebuilt for rank or demand,
     * row visibility, badges, P2P lists, reset timer, taken list, details, wallet, button label.
     */
    private void refreshDynamicUi() {
        // Only contract terminals have rank UI.
        if (!menu.isMarket() && !menu.isP2PTerminal()) {
            refreshRankUi();
        }
        boolean rebuiltOffers = refreshAvailableOffers();
        // A rank change rebuilds rows because displayedOffer applies the rank to offers that were
        // not synced, which changes prices.
        if (!menu.isMarket()
                && !menu.isP2PTerminal()
                && !rebuiltOffers
                && availableList != null
                && renderedAvailableRank != menu.rankIndex()) {
            rebuiltOffers = true;
            rebuildAvailableRows();
        }
        // Skipped when offers were just rebuilt, since rebuildAvailableRows records the demand
        // signature itself.
        if (!menu.isP2PTerminal() && !rebuiltOffers) {
            String demandSig = demandSignature();
            if (!renderedDemandSignature.equals(demandSig)) {
                renderedDemandSignature = demandSig;
                rebuildAvailableRows();
            }
        }
        // Runs every tick to hide rows whose offers became unavailable and to move the selection
        // off them.
        refreshAvailableRows();
        if (menu.isP2PTerminal()) {
            // The Browse badge counts all listings plus all requests. Sell and Request show "+" to
            // mark create actions.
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
        // The reset countdown appears only on the contract or market AVAILABLE tab.
        resetTimerLabel.setText(!menu.isP2PTerminal() && selectedTab == ContractorTab.AVAILABLE
                ? Component.translatable("label.createdeliveryrequired.resets_in", refreshTimer())
                : Component.empty());
        refreshTakenList();
        // The contract Taken tab and every P2P tab refresh details through the signature check.
        // The non-P2P AVAILABLE tab does this inside refreshAvailableRows.
        if (selectedTab == ContractorTab.TAKEN && !menu.isP2PTerminal()) {
            refreshDetailsIfChanged();
        } else if (menu.isP2PTerminal()) {
            refreshDetailsIfChanged();
        }
        // An empty card slot shows the empty text. A negative balance from the menu shows the
        // linked text instead of a number.
        ItemStack bankCard = menu.bankCardContainer().getItem(0);
        int balance = menu.bankCardBalance();
        if (bankCard.isEmpty()) {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_empty"));
        } else if (balance >= 0) {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_balance", formatSpurs(balance)));
        } else {
            balanceLabel.setText(Component.translatable("label.createdeliveryrequired.wallet_linked"));
        }
        // P2P labels come from updatePlayerMarketButton. The contract Taken tab shows Cancel only
        // while a contract is selected.
        if (acceptButton != null && menu.isP2PTerminal()) {
            updatePlayerMarketButton();
        } else if (acceptButton != null && selectedTab == ContractorTab.TAKEN && !menu.isMarket() && !menu.isP2PTerminal()) {
            List<ContractorMenu.ActiveContractView> active = menu.activeContracts();
            boolean cancellable = !active.isEmpty() && selectedTakenOrder >= 0 && selectedTakenOrder < active.size();
            acceptButton.setDisplay(cancellable);
            if (cancellable) {
                setAcceptButtonText(Component.translatable("button.createdeliveryrequired.cancel_contract"));
            }
        } else if (acceptButton != null && selectedTab == ContractorTab.AVAILABLE) {
            // Labels follow the click handler's order: clipboard first, then the bank card for
            // markets, then a valid amount.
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

    /**
     * Rebuilds the browse and link rows when listings, requests, links or browse mode change.
     * Selections are first clamped to -1..size-1, so with 3 listings a selection of 5 becomes 2
     * and an empty list gives -1.
     */
    private void refreshPlayerMarketList() {
        if (playerMarketList == null && p2pLinkList == null) {
            return;
        }
        String signature = playerMarketSignature();
        if (renderedPlayerMarketSignature.equals(signature)) {
            return;
        }
        renderedPlayerMarketSignature = signature;
        // The clamp bounds stay ordered even for an empty list, where both are -1.
        selectedPlayerMarketListing = Math.clamp(selectedPlayerMarketListing, -1, menu.playerMarketListings().size() - 1);
        selectedP2PRequest = Math.clamp(selectedP2PRequest, -1, menu.p2pRequests().size() - 1);
        rebuildPlayerMarketRows();
        rebuildP2PLinkRows();
        if (menu.isP2PTerminal()) {
            refreshPlayerMarketDetails();
        }
    }

    /**
     * Runs refreshDetails only when detailSignature changes. Anything the panel shows must appear
     * in the signature, or changes to it are not redrawn.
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
     * Combines mode, tab, every selection, the amount and the blank flag with the fields the
     * current view displays. For the Taken tab it includes remainingSeconds, so the countdown text
     * updates each second.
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
        // P2P adds browse mode, trade id, parsed price and the selected link, then the selected
        // listing or request if visible.
        if (menu.isP2PTerminal()) {
            signature.append(p2pBrowseMode).append('|')
                    .append(activeListingTradeId()).append('|')
                    .append(listingPriceForSubmission()).append('|');
            ContractBoard.P2PLinkView link = selectedP2PLink();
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
        // Only the selected contract's fields are added; other contracts do not trigger a details
        // refresh.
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
        // Includes availability, so an offer turning unavailable refreshes the panel.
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

    /**
     * Covers id, remaining count, price and ownership of each listing and request, each link's
     * name and position, and the browse mode. Other fields alone do not trigger a rebuild.
     */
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
        // Browse mode is included so a rebuild that depends on mode is not skipped after
        // setP2PBrowseMode.
        signature.append("browse=").append(p2pBrowseMode.name());
        return signature.toString();
    }

    /**
     * Picks the button label for the P2P action the click would take, testing the same conditions
     * as submitPlayerMarketAction in the same order.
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
        // Browse with no visible selection asks the player to select a listing.
        if (selectedTab == ContractorTab.AVAILABLE) {
            setAcceptButtonText(Component.translatable("button.createdeliveryrequired.select_listing"));
            return;
        }
        // The Request tab checks link, item, then amount and price. It does not check the bank
        // card or the clipboard.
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
        // The Sell tab checks link, bank card, clipboard, item, then amount and price, in that
        // order.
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
     * Compares resolved text, so two components with the same wording do not cause a setText.
     */
    private void setAcceptButtonText(Component text) {
        String rendered = text.getString();
        if (renderedAcceptButtonText.equals(rendered)) {
            return;
        }
        renderedAcceptButtonText = rendered;
        acceptButton.setText(text);
    }

    /**
     * Rewrites the rank subtitle and fill each tick. setProgressFill skips the layout when the
     * width is unchanged.
     */
    private void refreshRankUi() {
        if (rankLabel != null) {
            rankLabel.setText(headerSubtitle());
        }
        // 204 matches the width rankProgressBar was built with.
        setProgressFill(rankProgressFill, 204, 4, rankProgress());
    }

    /**
     * Records rank, epoch, offer and demand signatures, then replaces every row. Clearing
     * rowButtons and the scroller together keeps positions equal to offer indices.
     */
    private void rebuildAvailableRows() {
        renderedAvailableRank = menu.rankIndex();
        renderedAvailableEpoch = currentRefreshEpoch();
        renderedAvailableOfferSignature = offerSignature(offers);
        renderedDemandSignature = demandSignature();
        // Forces refreshSelection to restyle, since the new rows carry no highlight.
        renderedSelectedOffer = -1;
        rowButtons.clear();
        availableList.clearAllScrollViewChildren();
        populateAvailableRows(availableList);
        refreshSelection();
        refreshDetails();
    }

    /**
     * Returns true if the offer rows were rebuilt. Synced offers are compared by signature. With
     * no synced offers, a change of the board's refresh epoch triggers the rebuild.
     */
    private boolean refreshAvailableOffers() {
        if (availableList == null || minecraft == null || minecraft.level == null || minecraft.player == null) {
            return false;
        }

        List<ContractOffer> syncedOffers = menu.syncedOffers();
        // Nothing is compared before the client has a level and a player.
        if (!syncedOffers.isEmpty()) {
            String offerSignature = offerSignature(syncedOffers);
            if (offerSignature.equals(renderedAvailableOfferSignature)) {
                return false;
            }
            offers = syncedOffers;
            rebuildAvailableRows();
            return true;
        }

        // With no synced offers, only an epoch change rebuilds, and the synced list is read again.
        long epoch = currentRefreshEpoch();
        if (epoch == renderedAvailableEpoch) {
            return false;
        }
        offers = menu.syncedOffers();
        rebuildAvailableRows();
        return true;
    }

    /**
     * P2P terminals always report epoch 0, so the epoch path never rebuilds them.
     */
    private long currentRefreshEpoch() {
        if (menu.isP2PTerminal()) {
            return 0L;
        }
        return menu.refreshEpoch();
    }

    /**
     * Shows only available rows and moves the selection to the first available offer when the
     * selected one is out of range or hidden.
     */
    private void refreshAvailableRows() {
        boolean selectionVisible = selectedOffer >= 0
                && selectedOffer < offers.size()
                && menu.isOfferAvailable(selectedOffer);
        // Rows past the end of offers stay visible, but every row matches an offer because rows
        // are built from offers.
        for (int index = 0; index < rowButtons.size(); index++) {
            boolean available = menu.isOfferAvailable(index);
            rowButtons.get(index).setDisplay(available);
            // Any available row equal to the selection keeps it.
            selectionVisible |= available && index == selectedOffer;
        }

        // selectFirstAvailableOffer falls back to 0 when nothing is available, which
        // refreshDetails later shows as an empty panel.
        if (!selectionVisible) {
            selectFirstAvailableOffer();
        }
        refreshSelection();
        if (selectedTab == ContractorTab.AVAILABLE) {
            refreshDetailsIfChanged();
        }
    }

    /**
     * Picks the first available offer and resets the amount to its maximum. Resetting the widget
     * sync makes the new maximum reach the widgets.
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
        // With no available offer the index becomes 0. refreshDetails checks availability again
        // before using it.
        selectedOffer = 0;
        selectedAmount = Integer.MAX_VALUE;
        amountInputEmpty = false;
        resetAmountWidgetSync();
    }

    /**
     * Counts available offers for the AVAILABLE badge, so hidden rows are not counted.
     */
    private int availableOfferCount() {
        int count = 0;
        for (int index = 0; index < offers.size(); index++) {
            if (menu.isOfferAvailable(index)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Switching mode clears both browse selections, since they may not pass the new filter, then
     * restyles the filter buttons and rebuilds rows and details.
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

    /**
     * Switches tab and updates visibility, layout, labels and styles, then refreshes details.
     * Called from the tab buttons and once at the end of createRootUi.
     */
    private void setTab(ContractorTab tab) {
        selectedTab = tab;
        // In P2P each tab restores its own amount and blank state. Resetting the widget sync makes
        // the next sync rewrite the field with them.
        if (menu.isP2PTerminal()) {
            if (tab == ContractorTab.AVAILABLE) {
                selectedAmount = activeBrowseAmount();
            } else if (tab == ContractorTab.TAKEN) {
                selectedAmount = selectedSellAmount;
            } else if (tab == ContractorTab.PLAYER_MARKET) {
                selectedAmount = selectedRequestAmount;
            }
            // activeAmountInputEmpty already uses the new tab, since selectedTab was set first.
            amountInputEmpty = activeAmountInputEmpty();
            resetAmountWidgetSync();
            syncListingPriceField();
        }
        // A Taken tab with active contracts clamps the selection into range before it is drawn.
        if (tab == ContractorTab.TAKEN) {
            if (menu.takenContractCount() > 0) {
                selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, Math.max(0, menu.activeContracts().size() - 1));
            }
        }
        // Contract and taken lists never show on a P2P terminal; its lists are handled below.
        if (availableList != null) {
            availableList.setDisplay(!menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
        }
        if (takenList != null) {
            takenList.setDisplay(!menu.isP2PTerminal() && tab == ContractorTab.TAKEN);
        }
        if (playerMarketList != null) {
            // Shown only on Browse; updateP2PLinkListDisplay may hide it again for an owned
            // listing.
            playerMarketList.setDisplay(menu.isP2PTerminal() && tab == ContractorTab.AVAILABLE);
            // Browse mode uses a lower, taller list area than the other tabs.
            boolean browse = tab == ContractorTab.AVAILABLE;
            // Browse places the list below the filter buttons, at y 97 and 83 high. Other tabs use
            // y 76 and 78 high.
            int listY = browse ? 97 : 76;
            int listHeight = browse ? 83 : 78;
            place(playerMarketList, 22, listY, 193, listHeight);
        }
        // Placed at the default spot. updateP2PLinkListDisplay moves it down for an owned browse
        // listing.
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
        // In P2P the button shows on every tab. Otherwise it shows on AVAILABLE and on the
        // contract Taken tab, where it cancels.
        if (acceptButton != null) {
            boolean showForTaken = tab == ContractorTab.TAKEN
                    && !menu.isMarket()
                    && !menu.isP2PTerminal();
            // PLAYER_MARKET is only reached on a P2P terminal, so this term adds nothing outside
            // P2P.
            acceptButton.setDisplay(tab == ContractorTab.AVAILABLE
                    || tab == ContractorTab.PLAYER_MARKET
                    || showForTaken
                    || (menu.isP2PTerminal()));
        }
        // In P2P the amount controls show on Browse and Sell. The Request tab turns them on in
        // refreshPlayerMarketDetails.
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
        // Price entry and the listing slot appear only on the P2P Sell and Request tabs.
        if (listingPriceControls != null) {
            listingPriceControls.setDisplay(menu.isP2PTerminal()
                    && (tab == ContractorTab.TAKEN || tab == ContractorTab.PLAYER_MARKET));
        }
        if (listingItemSlot != null) {
            listingItemSlot.setDisplay(menu.isP2PTerminal()
                    && (tab == ContractorTab.TAKEN || tab == ContractorTab.PLAYER_MARKET));
        }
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
        // In P2P every tab switch clears the browse selection and rebuilds rows, so row highlights
        // start clear.
        if (menu.isP2PTerminal()) {
            selectedPlayerMarketListing = -1;
            selectedP2PRequest = -1;
            rebuildPlayerMarketRows();
            rebuildP2PLinkRows();
            updateP2PLinkListDisplay();
        }
        // Last, so the details use the final visibility and the restored amount.
        refreshDetails();
    }

    /**
     * Restyles all three filter buttons; a null button is skipped, so this is harmless outside
     * P2P.
     */
    private void styleP2PBrowseModeButtons() {
        styleP2PBrowseModeButton(p2pListingsButton, p2pBrowseMode == P2PBrowseMode.LISTINGS);
        styleP2PBrowseModeButton(p2pRequestsButton, p2pBrowseMode == P2PBrowseMode.REQUESTS);
        styleP2PBrowseModeButton(p2pPersonalButton, p2pBrowseMode == P2PBrowseMode.PERSONAL);
    }

    /**
     * Hover and pressed always use the active color. Only the base texture marks the current mode.
     */
    private void styleP2PBrowseModeButton(Button button, boolean active) {
        if (button == null) {
            return;
        }
        int baseColor = active ? P2P_SEGMENT_ACTIVE : P2P_SEGMENT;
        button.buttonStyle(style -> style
                .baseTexture(rect(baseColor, outerColor()))
                .hoverTexture(rect(P2P_SEGMENT_ACTIVE, outerColor()))
                .pressedTexture(rect(P2P_SEGMENT_ACTIVE, outerColor())));
    }

    /**
     * Restyles one tab. The active tab's hover color equals its base color, so hovering it shows
     * no change.
     */
    private void styleTabButton(Button button, boolean active) {
        int baseColor = tabBaseColor(active);
        // Inactive tabs use the mode's hover color.
        int hoverColor = active ? baseColor : tabHoverColor();
        button.buttonStyle(style -> style
                .baseTexture(rect(baseColor, outerColor()))
                .hoverTexture(rect(hoverColor, outerColor()))
                .pressedTexture(rect(baseColor, outerColor())));
    }

    /**
     * Rebuilds the taken rows only when the contract list's signature changes. With no contracts
     * it shows one placeholder row whose click does nothing.
     */
    private void refreshTakenList() {
        List<ContractorMenu.ActiveContractView> activeContracts = menu.activeContracts();
        String signature = takenSignature(activeContracts, menu.takenContractCount());
        // Returns early when the list was never built, so the snapshot is not stored then.
        if (takenList == null || renderedTakenSignature.equals(signature)) {
            return;
        }

        renderedTakenSignature = signature;

        takenList.clearAllScrollViewChildren();
        takenRowButtons.clear();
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
        // Clamped after a change, so a removed contract moves the selection to the last remaining
        // row.
        selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, activeContracts.size() - 1);
        for (int index = 0; index < activeContracts.size(); index++) {
            ContractorMenu.ActiveContractView active = activeContracts.get(index);
            ItemStack item = takenRequestedItem(active);
            // Market rows show time left. Contract rows show delivery progress with time left in
            // the subtitle.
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
     * Starts with the count and adds zone id, offer index, remaining seconds and rating for each
     * contract. remainingSeconds changes each second, which rebuilds the rows with fresh times.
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

    /**
     * Row used for taken contracts and for placeholders. An order index of -1 marks a placeholder
     * that never highlights and ignores clicks.
     */
    private Button takenInfoRow(Component title, Component subtitle, ItemStack iconStack, float progress, int orderIndex) {
        Button row = new Button().noText().setOnClick(event -> {
            // A click selects the contract and redraws the highlights and details directly,
            // without waiting for a signature change.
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
        row.layout(layout -> layout
                        .width(LIST_ROW_WIDTH)
                        .height(38)
                        .paddingAll(4)
                        .flexDirection(YogaFlexDirection.ROW)
                        .alignItems(YogaAlign.CENTER)
                        .gapAll(5))
                .style(style -> style.tooltips(title, subtitle));
        UIElement textColumn = new UIElement()
                .layout(layout -> layout
                .width(154)
                        .height(30)
                        .flexDirection(YogaFlexDirection.COLUMN)
                        .justifyContent(YogaJustify.CENTER)
                        .gapAll(2));
        Label titleLabel = fittedLabel(title, TEXT_DARK, Horizontal.LEFT, 154, 0.86F, 0.58F);
        titleLabel.layout(layout -> layout.width(154).height(12));
        Label subtitleLabel = label(subtitle, 0xFF654332, Horizontal.LEFT, TextWrap.HIDE, 0.72F);
        subtitleLabel.layout(layout -> layout.width(154).height(8));
        textColumn.addChildren(titleLabel, progressBar(150, 4, PROGRESS, progress), subtitleLabel);
        row.addChildren(icon(iconStack, 16, 16, iconStack.getHoverName()), textColumn);
        return row;
    }

    /**
     * Restyles only rows in takenRowButtons, so a placeholder is never highlighted.
     */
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
     * Taken-tab details. Both bars are visible, labels are narrowed to 74 to fit beside the bars,
     * and the demand section is hidden.
     */
    private void refreshTakenDetails() {
        if (deliveryProgressSection != null) {
            deliveryProgressSection.setDisplay(true);
            place(deliveryProgressSection, 0, 85, 156, 10);
        }
        if (deliveryProgressBar != null) {
            deliveryProgressBar.layout(layout -> layout.left(76).width(DETAIL_PROGRESS_WIDTH).height(DETAIL_PROGRESS_HEIGHT));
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
        // With no contracts, the panel shows placeholder text and empty bars.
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
                    TEXT_DARK,
                    Horizontal.LEFT,
                    TextWrap.HIDE,
                    0.72F));
            return;
        }
        // Clamped again, because a click handler may call this after the list shrank.
        selectedTakenOrder = Math.clamp(selectedTakenOrder, 0, activeContracts.size() - 1);
        ContractorMenu.ActiveContractView active = activeContracts.get(selectedTakenOrder);
        ItemStack item = takenRequestedItem(active);
        Component itemName = displayNameForTrade(active.requestedItemId(), item);
        setTradeTexture(detailIcon, active.requestedItemId(), item, itemName);
        setDetailTitle(takenTitle(active));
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
        // Markets show only time left. Contracts show time left and delivered over requested.
        setDetailProgress(timeProgress(active), menu.isMarket() ? 0.0F : deliveryProgress(active));
        // Shows the contract's reward as coins, since no rating is passed.
        setRewardIcons(active.rewardSpurs());
    }

    /**
     * Uses the contract's own item id when present. Otherwise it looks up the offer by index, and
     * a barrier marks an offer that cannot be found.
     */
    private ItemStack takenRequestedItem(ContractorMenu.ActiveContractView active) {
        if (active.requestedItemId() != null && !active.requestedItemId().isBlank()) {
            return stackFor(active.requestedItemId(), 1);
        }
        ContractOffer offer = offerByIndex(active.offerIndex());
        // offerByIndex may return null once the offer list has changed.
        return offer == null ? new ItemStack(Items.BARRIER) : stackFor(offer.requestedItemId(), 1);
    }

    /**
     * Prefers the contract's own title, then the offer's title. A zone-numbered label is the last
     * fallback.
     */
    private Component takenTitle(ContractorMenu.ActiveContractView active) {
        if (active.title() != null && !active.title().isBlank()) {
            return Component.literal(active.title());
        }
        ContractOffer offer = offerByIndex(active.offerIndex());
        return offer == null
                ? Component.translatable("label.createdeliveryrequired.taken_contract_row", active.zoneId())
                : offer.title();
    }

    /**
     * Formats the reset countdown as minutes and two-digit seconds, at least 1 second, so 125
     * shows as "2:05" and 0 shows as "0:01".
     */
    private String refreshTimer() {
        // The floor of 1 keeps the countdown from reading 0:00.
        int totalSeconds = Math.max(1, menu.refreshRemainingSeconds());
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return "%d:%02d".formatted(minutes, seconds);
    }

    /**
     * Like refreshTimer but without a floor; a negative count shows "?" for an unknown time.
     */
    private String formatTime(int totalSeconds) {
        if (totalSeconds < 0) {
            return "?";
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return "%d:%02d".formatted(minutes, seconds);
    }

    /**
     * Fraction of time left, so the bar shrinks as time passes: 90 of 300 seconds gives 0.3. A
     * missing limit or an unknown remaining time gives an empty bar.
     */
    private float timeProgress(ContractorMenu.ActiveContractView active) {
        if (active.timeLimitSeconds() <= 0 || active.remainingSeconds() < 0) {
            return 0F;
        }
        // Clamped so a remaining time above the limit still gives a full bar.
        return Math.clamp((float) active.remainingSeconds() / active.timeLimitSeconds(), 0F, 1F);
    }

    /**
     * Delivered over requested, clamped to 0..1. Over-delivery shows a full bar, and a requested
     * count of 0 or less shows an empty one.
     */
    private float deliveryProgress(ContractorMenu.ActiveContractView active) {
        if (active.requestedCount() <= 0) {
            return 0F;
        }
        return Math.clamp((float) active.deliveredCount() / active.requestedCount(), 0F, 1F);
    }

    /**
     * Both fills use the full 80-pixel width, so market and P2P views that narrow the delivery bar
     * set its fill themselves.
     */
    private void setDetailProgress(float timeProgress, float deliveryProgress) {
        setProgressFill(timeProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, timeProgress);
        setProgressFill(deliveryProgressFill, DETAIL_PROGRESS_WIDTH, DETAIL_PROGRESS_HEIGHT, deliveryProgress);
    }

    /**
     * Resizes a fill only when its rounded width changes, using progressFillWidths to remember the
     * last width. A null fill is ignored.
     */
    private void setProgressFill(UIElement fill, int width, int height, float progress) {
        if (fill == null) {
            return;
        }
        int fillWidth = progressWidth(width, progress);
        Integer previousWidth = progressFillWidths.get(fill);
        // Unboxing is guarded by the null check, so the first call for a fill always lays it out.
        if (previousWidth != null && previousWidth == fillWidth) {
            return;
        }
        progressFillWidths.put(fill, fillWidth);
        fill.layout(layout -> layout.width(fillWidth).height(height));
    }

    /**
     * Width times progress, rounded and clamped to 0..width: 80 × 0.37 = 29.6 gives 30, and a
     * progress above 1 gives the full 80.
     */
    private int progressWidth(int width, float progress) {
        return Math.clamp(Math.round(width * progress), 0, width);
    }

    /**
     * Title keys for the tabs and list headers, chosen by terminal type.
     */
    private Component primaryTabTitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.player_market.short");
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market.short")
                : Component.translatable("label.createdeliveryrequired.available_contracts.short");
    }

    private Component primaryListTitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.player_market");
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market")
                : Component.translatable("label.createdeliveryrequired.available_contracts");
    }

    private Component takenTabTitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.taken_contracts.short");
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.taken_market_orders.short")
                : Component.translatable("label.createdeliveryrequired.taken_contracts.short");
    }

    private Component takenListTitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.taken_contracts.short");
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.taken_market_orders")
                : Component.translatable("label.createdeliveryrequired.taken_contracts.short");
    }

    /**
     * Finds the offer for a taken contract. It falls back to the menu's synced list when the index
     * is outside the current list, and returns null when the index fits neither.
     */
    private ContractOffer offerByIndex(int index) {
        List<ContractOffer> source = offers;
        // The current offers are tried first; the synced list is read only when the index is out
        // of range here.
        if (index < 0 || index >= source.size() && minecraft != null && minecraft.level != null && minecraft.player != null) {
            source = menu.syncedOffers();
        }
        if (index >= 0 && index < source.size()) {
            if (menu.isMarket()) {
                return source.get(index);
            }
            // Synced offers already carry final values and are returned as sent.
            if (!menu.syncedOffers().isEmpty()) {
                return source.get(index);
            }
            // Unsynced contract offers are adjusted for rank and priced on the client, as in
            // displayedOffer.
            return ContractPricing.pricedContractOffer(minecraft != null ? minecraft.level : null,
                    ContractRank.apply(source.get(index), menu.rankIndex()));
        }
        return null;
    }

    /**
     * Returns the offer as rows and details show it. Market and synced offers are used as sent;
     * otherwise the offer is adjusted for the viewer's rank and priced on the client. An
     * out-of-range index gives null.
     */
    private ContractOffer displayedOffer(int index) {
        if (index >= 0 && index < offers.size()) {
            ContractOffer offer = offers.get(index);
            if (menu.isMarket()) {
                return offer;
            }
            // When the menu has synced offers they are used as sent.
            if (!menu.syncedOffers().isEmpty()) {
                return offer;
            }
            // Because this pricing depends on the rank, refreshDynamicUi rebuilds rows when the
            // rank changes.
            return ContractPricing.pricedContractOffer(minecraft != null ? minecraft.level : null,
                    ContractRank.apply(offer, menu.rankIndex()));
        }
        return null;
    }

    /**
     * Header line under the title, naming the viewer and, on contract terminals only, their rank.
     */
    private Component headerSubtitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.p2p_terminal_account", playerName);
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_account", playerName)
                : Component.translatable("label.createdeliveryrequired.player_rank", playerName, rankName());
    }

    /**
     * Translation keys count ranks from 1, so rank index 0 uses rank_1.
     */
    private Component rankName() {
        return Component.translatable("label.createdeliveryrequired.rank_" + (menu.rankIndex() + 1));
    }

    /**
     * Fill for the rank bar. The top rank shows full, and other ranks show progress over target
     * clamped to 0..1.
     */
    private float rankProgress() {
        if (ContractRank.isMaxRank(menu.rankIndex())) {
            return 1F;
        }
        // A float division, so 30 of 120 gives 0.25 rather than 0.
        return Math.clamp((float) menu.rankProgress() / menu.rankProgressTarget(), 0F, 1F);
    }

    /**
     * Ratings are clamped by ContractRank before they reach any display.
     */
    private int rating(ContractOffer offer) {
        return ContractRank.clampRating(offer.rating());
    }

    private String ratingStars(ContractOffer offer) {
        return ratingStars(rating(offer));
    }

    /**
     * Filled stars, then hollow ones, out of five: a rating of 3 gives three filled and two
     * hollow.
     */
    private String ratingStars(int rating) {
        rating = ContractRank.clampRating(rating);
        return "\u2605".repeat(rating) + "\u2606".repeat(5 - rating);
    }

    /**
     * A small bordered box holding a tab's count label, inset by 1 pixel.
     */
    private UIElement badge(Label text) {
        UIElement badge = panel(-1320535, EDGE);
        badge.addChild(place(text, 1, 1, 14, 8));
        return badge;
    }

    private Label badgeText(String text) {
        return label(Component.literal(text), TEXT_DARK, Horizontal.CENTER, TextWrap.HIDE, 0.78F);
    }

    /**
     * A rectangle panel. A border color of 0 gives a plain rectangle with no stroke. Hit testing
     * is off so panels never take clicks from widgets above them.
     */
    private UIElement panel(int color, int borderColor) {
        UIElement panel = new UIElement()
                .style(style -> style.backgroundTexture(borderColor == 0 ? RectTexture.of(color) : rect(color, borderColor)));
        panel.setAllowHitTest(false);
        return panel;
    }

    /**
     * Bar fill without a border, with hit testing off so the bar does not take clicks.
     */
    private UIElement progressFill(int color) {
        UIElement fill = new UIElement().style(style -> style.backgroundTexture(rect(color, 0)));
        fill.setAllowHitTest(false);
        return fill;
    }

    /**
     * Fixed-size item icon with a tooltip, used for heads, coins and row icons.
     */
    private UIElement icon(ItemStack stack, int width, int height, Component tooltip) {
        return new UIElement().layout(layout -> layout.width(width).height(height))
                .style(style -> style.backgroundTexture(new ItemStackTexture(stack)).tooltips(tooltip));
    }

    /**
     * Like icon, but fluid trades get a fluid texture through setTradeTexture.
     */
    private UIElement tradeIcon(String tradeId, ItemStack fallback, int width, int height, Component tooltip) {
        UIElement element = new UIElement().layout(layout -> layout.width(width).height(height));
        setTradeTexture(element, tradeId, fallback, tooltip);
        return element;
    }

    /**
     * Shorter label overloads default to hidden overflow and a scale of 1.
     */
    private Label label(Component text, int color, Horizontal horizontal) {
        return label(text, color, horizontal, TextWrap.HIDE);
    }

    private Label label(Component text, int color, Horizontal horizontal, TextWrap wrap) {
        return label(text, color, horizontal, wrap, 1F);
    }

    /**
     * Labels default to 10 pixels high. Callers that need another height re-lay them out.
     */
    private Label label(Component text, int color, Horizontal horizontal, TextWrap wrap, float fontScale) {
        Label label = new Label();
        label.setText(text);
        label.layout(layout -> layout.height(10));
        label.textStyle(style -> style
                .textColor(color)
                .textShadow(false)
                .textWrap(wrap)
                .fontSize(DEFAULT_FONT_SIZE * fontScale)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    /**
     * Label whose font shrinks so the text fits the given width. setFittedLabelText also adds a
     * tooltip with the full text.
     */
    private Label fittedLabel(Component text, int color, Horizontal horizontal, int width, float normalSize, float minSize) {
        Label label = new Label();
        label.layout(layout -> layout.height(10));
        setFittedLabelText(label, text, width, color, horizontal, normalSize, minSize);
        return label;
    }

    private void setFittedLabelText(Label label, Component text, int width, int color, Horizontal horizontal, float normalSize, float minSize) {
        label.setText(text);
        label.style(style -> style.tooltips(text));
        label.textStyle(style -> style
                .textColor(color)
                .textShadow(false)
                .textWrap(TextWrap.HIDE)
                .fontSize(DEFAULT_FONT_SIZE * fittedFontScale(text.getString(), width, normalSize, minSize))
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
    }

    /**
     * Returns normalSize when the text fits and otherwise shrinks to fit, never below minSize. For
     * example, a 200-pixel text at normal 0.86 in 103 pixels gives 103 / 200 = 0.515, raised to a
     * minimum of 0.60.
     */
    private float fittedFontScale(String text, int width, float normalSize, float minSize) {
        // Before the font is available, each character counts as 6 pixels.
        int textWidth = font == null ? text.length() * 6 : font.width(text);
        // Empty text, or text that already fits at normal size, keeps the normal size.
        if (textWidth <= 0 || textWidth * normalSize <= width) {
            return normalSize;
        }
        // Hidden overflow in setFittedLabelText cuts off anything still too wide at the minimum
        // size.
        return Math.max(minSize, Math.min(normalSize, width / (float) textWidth));
    }

    /**
     * 132 matches the width detailTitle was placed with in createDetailsPanel.
     */
    private void setDetailTitle(Component text) {
        setFittedLabelText(detailTitle, text, 132, TEXT_DARK, Horizontal.LEFT, 0.92F, 0.58F);
    }

    /**
     * 126 matches the width detailItem was placed with.
     */
    private void setDetailItem(Component text) {
        setFittedLabelText(detailItem, text, 126, -10598088, Horizontal.LEFT, 0.86F, 0.58F);
    }

    /**
     * Positions an element absolutely inside its parent, with left and top measured from the
     * parent's origin, and returns it so it can be assigned in the same expression.
     */
    private <T extends UIElement> T place(T element, int x, int y, int width, int height) {
        element.layout(layout -> layout
                .positionType(YogaPositionType.ABSOLUTE)
                .left(x)
                .top(y)
                .width(width)
                .height(height));
        return element;
    }

    /**
     * Each color helper checks P2P first, then market, and uses the contract color otherwise, so a
     * menu reporting both uses P2P colors.
     */
    private int outerColor() {
        if (menu.isP2PTerminal()) {
            return P2P_OUTER;
        }
        return menu.isMarket() ? MARKET_OUTER : OUTER;
    }

    private int bodyColor() {
        if (menu.isP2PTerminal()) {
            return P2P_BODY;
        }
        return menu.isMarket() ? MARKET_BODY : BODY;
    }

    private int edgeColor() {
        if (menu.isP2PTerminal()) {
            return P2P_EDGE;
        }
        return menu.isMarket() ? MARKET_EDGE : EDGE;
    }

    private int trackColor() {
        if (menu.isP2PTerminal()) {
            return P2P_TRACK;
        }
        return menu.isMarket() ? MARKET_TRACK : TRACK;
    }

    private int accentColor() {
        if (menu.isP2PTerminal()) {
            return P2P_ACTION;
        }
        return menu.isMarket() ? MARKET_ACTION : ACTION;
    }

    private int headerColor() {
        if (menu.isP2PTerminal()) {
            return -2630696;
        }
        return menu.isMarket() ? -2038059 : -1780054;
    }

    private int panelColor() {
        if (menu.isP2PTerminal()) {
            return -3551025;
        }
        return menu.isMarket() ? -2695470 : -3030897;
    }

    private int subtitleColor() {
        if (menu.isP2PTerminal()) {
            return P2P_BODY;
        }
        return bodyColor();
    }

    private int mutedColor() {
        if (menu.isP2PTerminal()) {
            return -10918289;
        }
        return menu.isMarket() ? -11965081 : -9483208;
    }

    private int actionHoverColor() {
        if (menu.isP2PTerminal()) {
            return -7497053;
        }
        return menu.isMarket() ? -12408688 : -2520750;
    }

    private int actionPressedColor() {
        if (menu.isP2PTerminal()) {
            return -11708063;
        }
        return menu.isMarket() ? -14784422 : -7388373;
    }

    private int tabHoverColor() {
        if (menu.isP2PTerminal()) {
            return -2498852;
        }
        return menu.isMarket() ? -3746874 : -2504551;
    }

    private int tabBaseColor(boolean active) {
        if (menu.isP2PTerminal()) {
            return active ? -1578262 : -4669245;
        }
        if (!menu.isMarket()) {
            return active ? -1320535 : -3689858;
        }
        return active ? -1775142 : -4798531;
    }

    /**
     * Row fill and border for a row's selected or unselected state. The contract colors come from
     * the ROW constants.
     */
    private IGuiTexture rowTexture(boolean selected) {
        if (menu.isP2PTerminal()) {
            return rect(selected ? -1578262 : -4077110, selected ? -9470070 : -10918289);
        }
        if (menu.isMarket()) {
            return rect(selected ? -1775142 : -3681337, selected ? -13660294 : -11965081);
        }
        return rect(selected ? ROW_SELECTED : ROW, selected ? -4700619 : -10469071);
    }

    /**
     * Hover textures use each mode's edge color, except contract rows, which use EDGE directly.
     */
    private IGuiTexture rowHoverTexture(boolean selected) {
        if (menu.isP2PTerminal()) {
            return rect(selected ? -986382 : -2629923, edgeColor());
        }
        if (menu.isMarket()) {
            return rect(selected ? -985626 : -2629164, edgeColor());
        }
        return rect(selected ? -7761 : ROW_HOVERED, EDGE);
    }

    /**
     * Rounded rectangle with a 2-pixel radius. A border color of 0 turns the stroke off.
     */
    private IGuiTexture rect(int color, int borderColor) {
        return RectTexture.of(color)
                .setStroke(borderColor == 0 ? 0 : 1)
                .setBorderColor(borderColor)
                .setRadius(new Vector4f(2, 2, 2, 2));
    }

    /**
     * Builds a display stack for a trade id. A fluid id that does not resolve, or an unknown item,
     * shows as a barrier.
     */
    private ItemStack stackFor(String itemId, int count) {
        if (ContractBoard.isFluidTradeId(itemId)) {
            // One bucket's volume is used only to test that the id resolves to a fluid; the
            // displayed count comes from count.
            FluidStack stack = ContractBoard.fluidStackFromTradeId(itemId, FluidType.BUCKET_VOLUME);
            if (stack.isEmpty()) {
                return new ItemStack(Items.BARRIER);
            }
            return displayStackForTrade(itemId, count);
        }
        // ResourceLocation.parse throws for text a resource location does not allow, so item ids
        // reaching here must be well formed.
        ResourceLocation location = ResourceLocation.parse(itemId);
        // An unregistered item id shows a barrier, not the registry's default item.
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            return new ItemStack(Items.BARRIER);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(location), count);
    }

    /**
     * Finds the fluid a stack stands for. It first checks a block item's block for a fluid, then
     * looks for the fluid whose bucket is this item. Flowing variants become their source, so a
     * water bucket gives source water.
     */
    private Fluid fluidFromStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return Fluids.EMPTY;
        }
        // A block item counts only if its block's default state holds a fluid.
        if (stack.getItem() instanceof BlockItem blockItem) {
            Fluid fluid = sourceFluid(blockItem.getBlock().defaultBlockState().getFluidState().getType());
            if (fluid != Fluids.EMPTY) {
                return fluid;
            }
        }
        // Scans every registered fluid, so the first one whose bucket matches wins.
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && fluid.getBucket() == stack.getItem()) {
                return sourceFluid(fluid);
            }
        }
        return Fluids.EMPTY;
    }

    /**
     * Only potion, splash and lingering potion items count. A stack without a registered potion
     * key gives an empty string, and the item is then listed as a fluid or an item.
     */
    private String potionTradeIdFromStack(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() != Items.POTION && stack.getItem() != Items.SPLASH_POTION && stack.getItem() != Items.LINGERING_POTION) {
            return "";
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // The potion's registry location becomes a potion fluid trade id through ContractBoard.
        return contents.potion()
                .flatMap(holder -> holder.unwrapKey())
                .map(key -> ContractBoard.potionFluidTradeId(key.location()))
                .orElse("");
    }

    /**
     * Flowing fluids become their source, so a listing never stores a flowing variant.
     */
    private Fluid sourceFluid(Fluid fluid) {
        return fluid instanceof FlowingFluid flowingFluid ? flowingFluid.getSource() : fluid;
    }

    /**
     * Display stack for a fluid. It uses the first registered block whose default state holds that
     * fluid and has an item, then the fluid's bucket, and a barrier if there is neither.
     */
    private ItemStack displayStackForFluid(Fluid fluid, int count) {
        if (fluid == Fluids.EMPTY) {
            return new ItemStack(Items.BARRIER, count);
        }
        // A full registry scan on each call; the first matching block in registry order wins.
        for (var block : BuiltInRegistries.BLOCK) {
            if (block.defaultBlockState().getFluidState().getType() == fluid && block.asItem() != Items.AIR) {
                return new ItemStack(block.asItem(), count);
            }
        }
        // An empty fluid never reaches here, because it returned a barrier above.
        return fluid.getBucket() == Items.AIR ? new ItemStack(Items.BARRIER, count) : new ItemStack(fluid.getBucket(), count);
    }

    /**
     * Display stack for a fluid trade id. Potion ids give a potion carrying that potion, and other
     * ids go through the fluid's block or bucket.
     */
    private ItemStack displayStackForTrade(String tradeId, int count) {
        // An unknown potion id gives a barrier.
        if (ContractBoard.isPotionFluidTradeId(tradeId)) {
            ResourceLocation potionId = ContractBoard.potionIdFromTradeId(tradeId);
            if (potionId != null) {
                return BuiltInRegistries.POTION.getHolder(potionId)
                        .map(holder -> {
                            ItemStack stack = PotionContents.createItemStack(Items.POTION, holder);
                            stack.setCount(count);
                            return stack;
                        })
                        .orElseGet(() -> new ItemStack(Items.BARRIER, count));
            }
        }
        // Non-potion ids are resolved to a fluid first; an empty fluid then shows a barrier.
        Fluid fluid = ContractBoard.fluidFromTradeId(tradeId);
        return displayStackForFluid(fluid, count);
    }

    /**
     * Hit test for the listing slot, used only on the P2P Sell and Request tabs. Screen
     * coordinates are compared against the 16-pixel slot content relative to leftPos and topPos.
     */
    private boolean isInsideListingItemBox(double mouseX, double mouseY) {
        if (selectedTab != ContractorTab.TAKEN && selectedTab != ContractorTab.PLAYER_MARKET || !menu.isP2PTerminal()) {
            return false;
        }
        // 16 + 7 = 23, matching the slot frame at x 22 plus its 1-pixel inset.
        int slotX = leftPos + LIST_X + 7;
        // 54 + 132 - 24 = 162, the top of the slot frame inside its container at y 160.
        int slotY = topPos + CONTENT_Y + LIST_HEIGHT - 24;
        return mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16;
    }

    /**
     * Coin items are looked up by path in one fixed namespace. When that item is not registered, a
     * gold nugget stands in so the reward row still draws.
     */
    private ItemStack currencyStack(String coinId, int count) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("numismatics", coinId);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            return new ItemStack(Items.GOLD_NUGGET, count);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(location), count);
    }

    /**
     * Shortens large counts: 1500 gives "1.5k", 2000 gives "2k", and 999999 gives "1000.0k", since
     * it is divided by 1000 and then rounded.
     */
    private String formatDemand(int value) {
        if (value >= 1_000_000) {
            return compactNumber(value, 1_000_000, "m");
        }
        if (value >= 1_000) {
            return compactNumber(value, 1_000, "k");
        }
        return String.valueOf(value);
    }

    /**
     * Same rules as formatDemand, for wallet balances.
     */
    private String formatSpurs(int valueInSpurs) {
        if (valueInSpurs >= 1_000_000) {
            return compactNumber(valueInSpurs, 1_000_000, "m");
        }
        if (valueInSpurs >= 1_000) {
            return compactNumber(valueInSpurs, 1_000, "k");
        }
        return String.valueOf(valueInSpurs);
    }

    /**
     * Exact multiples print without a decimal. Others print one decimal using the ROOT locale, so
     * the separator is always a dot.
     */
    private String compactNumber(int value, int unit, String suffix) {
        if (value % unit == 0) {
            return (value / unit) + suffix;
        }
        // %.1f rounds to one decimal: 1250 with unit 1000 gives 1.3 on the usual half-up rounding.
        return String.format(Locale.ROOT, "%.1f%s", value / (double) unit, suffix);
    }
}
