package io.github.ixtavo.createdelivery.client.gui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.RectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.appliedenergistics.yoga.YogaPositionType;
import org.joml.Vector4f;

public class ContractorScreen extends AbstractContainerScreen<ContractorMenu> {

    private List<ContractOffer> offers;
    private final Component playerName;

    private ContractorTab selectedTab = ContractorTab.AVAILABLE;

    private Label detailTitle;
    private Label detailItem;
    /**
     * Keyed by element identity and holds the last width applied to each fill, so an unchanged
     * width does not trigger a new layout pass.
     */
    private final Map<UIElement, Integer> progressFillWidths = new IdentityHashMap<>();
    private UIElement timeProgressFill;
    private UIElement deliveryProgressFill;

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
     * The item id sent with the active contract is used first. Without it, the id comes from the
     * offer list, and a barrier is shown when that offer no longer exists.
     */
    private ItemStack takenRequestedItem(ContractorMenu.ActiveContractView active) {
        if (active.requestedItemId() != null && !active.requestedItemId().isBlank()) {
            return stackFor(active.requestedItemId(), 1);
        }
        ContractOffer offer = offerByIndex(active.offerIndex());
        return offer == null ? new ItemStack(Items.BARRIER) : stackFor(offer.requestedItemId(), 1);
    }

    /**
     * As with the item, a sent title wins. Otherwise the offer's title is used, and finally a
     * generic row label built from the zone id.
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

    private record CurrencyDenomination(String itemPath, int valueInSpurs) {
    }

    private String refreshTimer() {
        // Floored at 1 so the timer never reads 0:00; 0 or a negative count shows "0:01", and 125
        // shows "2:05".
        int totalSeconds = Math.max(1, menu.refreshRemainingSeconds());
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return "%d:%02d".formatted(minutes, seconds);
    }

    /**
     * A negative count means the time is unknown and shows "?". Minutes never roll over into
     * hours, so 3725 shows "62:05".
     */
    private String formatTime(int totalSeconds) {
        if (totalSeconds < 0) {
            return "?";
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return "%d:%02d".formatted(minutes, seconds);
    }

    private float timeProgress(ContractorMenu.ActiveContractView active) {
        // With no limit or an unknown remainder the bar is empty. Otherwise it shows the fraction
        // of time left, so it shrinks as the deadline nears.
        if (active.timeLimitSeconds() <= 0 || active.remainingSeconds() < 0) {
            return 0F;
        }
        return Math.clamp((float) active.remainingSeconds() / active.timeLimitSeconds(), 0F, 1F);
    }

    private float deliveryProgress(ContractorMenu.ActiveContractView active) {
        // A zero or negative request count would divide by zero. Over-delivery is clamped, so the
        // bar stays full.
        if (active.requestedCount() <= 0) {
            return 0F;
        }
        return Math.clamp((float) active.deliveredCount() / active.requestedCount(), 0F, 1F);
    }

    private void setDetailProgress(float timeProgress, float deliveryProgress) {
        setProgressFill(timeProgressFill, 80, 4, timeProgress);
        setProgressFill(deliveryProgressFill, 80, 4, deliveryProgress);
    }

    private void setProgressFill(UIElement fill, int width, int height, float progress) {
        if (fill == null) {
            return;
        }
        int fillWidth = progressWidth(width, progress);
        Integer previousWidth = progressFillWidths.get(fill);
        // The Integer is unboxed here, so this compares the width values rather than object
        // references.
        if (previousWidth != null && previousWidth == fillWidth) {
            return;
        }
        progressFillWidths.put(fill, fillWidth);
        fill.layout(layout -> layout.width(fillWidth).height(height));
    }

    private int progressWidth(int width, float progress) {
        // Rounds to whole pixels and clamps so the fill never leaves the track, e.g. width 80 at
        // 0.5 gives 40, and at 0.994 gives round(79.52) = 80.
        return Math.clamp(Math.round(width * progress), 0, width);
    }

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

    private ContractOffer offerByIndex(int index) {
        List<ContractOffer> source = offers;
        // && binds tighter than ||, so a negative index always switches to the synced list, while
        // an index past the local list switches only once the client level and player exist. The
        // bounds check below still returns null for either case if the index is out of range.
        if (index < 0 || index >= source.size() && minecraft != null && minecraft.level != null && minecraft.player != null) {
            source = menu.syncedOffers();
        }
        if (index >= 0 && index < source.size()) {
            if (menu.isMarket()) {
                return source.get(index);
            }
            // Offers the server has synced are returned as they are; rank and pricing are applied
            // on the client only when nothing has been synced.
            if (!menu.syncedOffers().isEmpty()) {
                return source.get(index);
            }
            return ContractPricing.pricedContractOffer(minecraft != null ? minecraft.level : null,
                    ContractRank.apply(source.get(index), menu.rankIndex()));
        }
        return null;
    }

    /**
     * Unlike offerByIndex, this reads only the local list and never falls back to synced offers,
     * so an out-of-range index gives null.
     */
    private ContractOffer displayedOffer(int index) {
        if (index >= 0 && index < offers.size()) {
            ContractOffer offer = offers.get(index);
            if (menu.isMarket()) {
                return offer;
            }
            if (!menu.syncedOffers().isEmpty()) {
                return offer;
            }
            return ContractPricing.pricedContractOffer(minecraft != null ? minecraft.level : null,
                    ContractRank.apply(offer, menu.rankIndex()));
        }
        return null;
    }

    private Component headerSubtitle() {
        if (menu.isP2PTerminal()) {
            return Component.translatable("label.createdeliveryrequired.p2p_terminal_account", playerName);
        }
        return menu.isMarket()
                ? Component.translatable("label.createdeliveryrequired.market_account", playerName)
                : Component.translatable("label.createdeliveryrequired.player_rank", playerName, rankName());
    }

    private Component rankName() {
        // Translation keys are 1-based: rank index 0 maps to rank_1.
        return Component.translatable("label.createdeliveryrequired.rank_" + (menu.rankIndex() + 1));
    }

    private float rankProgress() {
        // At the top rank the bar is always full and the target is never divided by.
        if (ContractRank.isMaxRank(menu.rankIndex())) {
            return 1F;
        }
        return Math.clamp((float) menu.rankProgress() / menu.rankProgressTarget(), 0F, 1F);
    }

    private int rating(ContractOffer offer) {
        return ContractRank.clampRating(offer.rating());
    }

    private String ratingStars(ContractOffer offer) {
        return ratingStars(rating(offer));
    }

    private String ratingStars(int rating) {
        rating = ContractRank.clampRating(rating);
        // Uses a five-star scale. 5 - rating must not go below zero, because String.repeat throws
        // on a negative count.
        return "\u2605".repeat(rating) + "\u2606".repeat(5 - rating);
    }

    private UIElement badge(Label text) {
        // The text is inset 1 px inside a 14 × 8 area of the badge.
        UIElement badge = panel(-1320535, -7644612);
        badge.addChild(place(text, 1, 1, 14, 8));
        return badge;
    }

    private Label badgeText(String text) {
        // A scale of 0.78 gives a font of about 7 px, which fits the 8 px badge text area.
        return label(Component.literal(text), -13953263, Horizontal.CENTER, TextWrap.HIDE, 0.78F);
    }

    private UIElement panel(int color, int borderColor) {
        UIElement panel = new UIElement()
                .style(style -> style.backgroundTexture(borderColor == 0 ? RectTexture.of(color) : rect(color, borderColor)));
        // Decorative panels are excluded from hit tests so they do not take mouse input.
        panel.setAllowHitTest(false);
        return panel;
    }

    private UIElement progressFill(int color) {
        UIElement fill = new UIElement().style(style -> style.backgroundTexture(rect(color, 0)));
        fill.setAllowHitTest(false);
        return fill;
    }

    private UIElement icon(ItemStack stack, int width, int height, Component tooltip) {
        return new UIElement().layout(layout -> layout.width(width).height(height))
                .style(style -> style.backgroundTexture(new ItemStackTexture(stack)).tooltips(tooltip));
    }

    private UIElement tradeIcon(String tradeId, ItemStack fallback, int width, int height, Component tooltip) {
        UIElement element = new UIElement().layout(layout -> layout.width(width).height(height));
        setTradeTexture(element, tradeId, fallback, tooltip);
        return element;
    }

    private Label label(Component text, int color, Horizontal horizontal) {
        return label(text, color, horizontal, TextWrap.HIDE);
    }

    private Label label(Component text, int color, Horizontal horizontal, TextWrap wrap) {
        return label(text, color, horizontal, wrap, 1F);
    }

    private Label label(Component text, int color, Horizontal horizontal, TextWrap wrap, float fontSize) {
        Label label = new Label();
        label.setText(text);
        // Labels have a fixed height of 10, and the font is 9 × the given scale.
        label.layout(layout -> layout.height(10));
        label.textStyle(style -> style
                .textColor(color)
                .textShadow(false)
                .textWrap(wrap)
                .fontSize(9F * fontSize)
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
        return label;
    }

    private Label fittedLabel(Component text, int color, Horizontal horizontal, int width, float normalSize, float minSize) {
        Label label = new Label();
        label.layout(layout -> layout.height(10));
        setFittedLabelText(label, text, width, color, horizontal, normalSize, minSize);
        return label;
    }

    private void setFittedLabelText(Label label, Component text, int width, int color, Horizontal horizontal, float normalSize, float minSize) {
        label.setText(text);
        // The tooltip carries the full text, since the label may be shrunk or clipped.
        label.style(style -> style.tooltips(text));
        label.textStyle(style -> style
                .textColor(color)
                .textShadow(false)
                .textWrap(TextWrap.HIDE)
                .fontSize(9F * fittedFontScale(text.getString(), width, normalSize, minSize))
                .textAlignHorizontal(horizontal)
                .textAlignVertical(Vertical.CENTER));
    }

    private float fittedFontScale(String text, int width, float normalSize, float minSize) {
        // With no font available, each character is estimated at 6 pixels.
        int textWidth = font == null ? text.length() * 6 : font.width(text);
        if (textWidth <= 0 || textWidth * normalSize <= width) {
            return normalSize;
        }
        // Shrinks text only when it would overflow. For example, 200 px of text in a 132 px box at
        // 0.92 needs 184 px, so the scale becomes 132/200 = 0.66. For 300 px of text the scale
        // would be 0.44, but it is floored at minSize 0.58 and the excess is clipped by
        // TextWrap.HIDE.
        return Math.max(minSize, Math.min(normalSize, width / (float) textWidth));
    }

    private void setDetailTitle(Component text) {
        setFittedLabelText(detailTitle, text, 132, -13953263, Horizontal.LEFT, 0.92F, 0.58F);
    }

    private void setDetailItem(Component text) {
        setFittedLabelText(detailItem, text, 126, -10598088, Horizontal.LEFT, 0.86F, 0.58F);
    }

    /**
     * Positions the element absolutely within its parent, ignoring flex flow.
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

    private int outerColor() {
        if (menu.isP2PTerminal()) {
            return -14999516;
        }
        return menu.isMarket() ? -15654104 : -13953263;
    }

    private int bodyColor() {
        if (menu.isP2PTerminal()) {
            return -12893110;
        }
        return menu.isMarket() ? -14203318 : -10865884;
    }

    private int edgeColor() {
        if (menu.isP2PTerminal()) {
            return -7497053;
        }
        return menu.isMarket() ? -10776700 : -7644612;
    }

    private int trackColor() {
        if (menu.isP2PTerminal()) {
            return -14341328;
        }
        return menu.isMarket() ? -15389647 : -12968169;
    }

    private int accentColor() {
        if (menu.isP2PTerminal()) {
            return -9470070;
        }
        return menu.isMarket() ? -13660294 : -4100291;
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

    /**
     * Returns the same value as bodyColor in every mode.
     */
    private int subtitleColor() {
        if (menu.isP2PTerminal()) {
            return -12893110;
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

    private IGuiTexture rowTexture(boolean selected) {
        if (menu.isP2PTerminal()) {
            return rect(selected ? -1578262 : -4077110, selected ? -9470070 : -10918289);
        }
        if (menu.isMarket()) {
            return rect(selected ? -1775142 : -3681337, selected ? -13660294 : -11965081);
        }
        return rect(selected ? -1912918 : -3096911, selected ? -4700619 : -10469071);
    }

    private IGuiTexture rowHoverTexture(boolean selected) {
        if (menu.isP2PTerminal()) {
            return rect(selected ? -986382 : -2629923, edgeColor());
        }
        if (menu.isMarket()) {
            return rect(selected ? -985626 : -2629164, edgeColor());
        }
        return rect(selected ? -7761 : -2504517, -7644612);
    }

    private IGuiTexture rect(int color, int borderColor) {
        return RectTexture.of(color)
                .setStroke(borderColor == 0 ? 0 : 1)
                .setBorderColor(borderColor)
                .setRadius(new Vector4f(2, 2, 2, 2));
    }

    private ItemStack stackFor(String itemId, int count) {
        if (ContractBoard.isFluidTradeId(itemId)) {
            // The amount of 1000 is used only to test that the id resolves to a fluid; the
            // displayed count comes from count.
            FluidStack stack = ContractBoard.fluidStackFromTradeId(itemId, 1000);
            if (stack.isEmpty()) {
                return new ItemStack(Items.BARRIER);
            }
            return displayStackForTrade(itemId, count);
        }
        // parse throws on a malformed id. A well-formed id that is not registered shows a barrier
        // instead.
        ResourceLocation location = ResourceLocation.parse(itemId);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            return new ItemStack(Items.BARRIER);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(location), count);
    }

    private Fluid fluidFromStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return Fluids.EMPTY;
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            // Blocks whose default state holds a fluid map to that fluid, with flowing variants
            // turned into their source.
            Fluid fluid = sourceFluid(blockItem.getBlock().defaultBlockState().getFluidState().getType());
            if (fluid != Fluids.EMPTY) {
                return fluid;
            }
        }
        // Falls back to a linear scan of every registered fluid, looking for one whose bucket is
        // this item.
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && fluid.getBucket() == stack.getItem()) {
                return sourceFluid(fluid);
            }
        }
        return Fluids.EMPTY;
    }

    private String potionTradeIdFromStack(ItemStack stack) {
        // Only plain, splash and lingering potions produce an id; every other item, or an empty
        // stack, returns "".
        if (stack.isEmpty() || stack.getItem() != Items.POTION && stack.getItem() != Items.SPLASH_POTION && stack.getItem() != Items.LINGERING_POTION) {
            return "";
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        // A potion with no registry key also yields "".
        return contents.potion()
                .flatMap(holder -> holder.unwrapKey())
                .map(key -> ContractBoard.potionFluidTradeId(key.location()))
                .orElse("");
    }

    private Fluid sourceFluid(Fluid fluid) {
        return fluid instanceof FlowingFluid flowingFluid ? flowingFluid.getSource() : fluid;
    }

    private ItemStack displayStackForFluid(Fluid fluid, int count) {
        if (fluid == Fluids.EMPTY) {
            return new ItemStack(Items.BARRIER, count);
        }
        for (var block : BuiltInRegistries.BLOCK) {
            // Picks the first block in registry order whose default state holds this fluid and
            // that has an item form. Otherwise it uses the bucket, and a barrier if there is no
            // bucket.
            if (block.defaultBlockState().getFluidState().getType() == fluid && block.asItem() != Items.AIR) {
                return new ItemStack(block.asItem(), count);
            }
        }
        return fluid.getBucket() == Items.AIR ? new ItemStack(Items.BARRIER, count) : new ItemStack(fluid.getBucket(), count);
    }

    private ItemStack displayStackForTrade(String tradeId, int count) {
        // If the potion id cannot be read from the trade id, the method falls through to the fluid
        // lookup below.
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
        Fluid fluid = ContractBoard.fluidFromTradeId(tradeId);
        return displayStackForFluid(fluid, count);
    }

    private boolean isInsideListingItemBox(double mouseX, double mouseY) {
        // Only the P2P terminal on the TAKEN or PLAYER_MARKET tab has this item box; every other
        // combination returns false.
        if (selectedTab != ContractorTab.TAKEN && selectedTab != ContractorTab.PLAYER_MARKET || !menu.isP2PTerminal()) {
            return false;
        }
        // The slot sits at leftPos + 23, topPos + 162, and the hit box is 16 × 16 with the right
        // and bottom edges excluded.
        int slotX = leftPos + 16 + 7;
        int slotY = topPos + 54 + 132 - 24;
        return mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16;
    }

    private ItemStack currencyStack(String coinId, int count) {
        // Coins come from the numismatics namespace. A gold nugget stands in when the item is not
        // registered.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("numismatics", coinId);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            return new ItemStack(Items.GOLD_NUGGET, count);
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(location), count);
    }

    private String formatDemand(int value) {
        if (value >= 1_000_000) {
            return compactNumber(value, 1_000_000, "m");
        }
        if (value >= 1_000) {
            return compactNumber(value, 1_000, "k");
        }
        return String.valueOf(value);
    }

    private String formatSpurs(int valueInSpurs) {
        if (valueInSpurs >= 1_000_000) {
            return compactNumber(valueInSpurs, 1_000_000, "m");
        }
        if (valueInSpurs >= 1_000) {
            return compactNumber(valueInSpurs, 1_000, "k");
        }
        return String.valueOf(valueInSpurs);
    }

    private String compactNumber(int value, int unit, String suffix) {
        if (value % unit == 0) {
            return (value / unit) + suffix;
        }
        // Locale.ROOT keeps '.' as the decimal separator. For example, 1500 gives "1.5k" and 2000
        // gives "2k", but 999_999 rounds to "1000.0k" because the unit is chosen before rounding.
        // Negative values are never compacted.
        return String.format(Locale.ROOT, "%.1f%s", value / (double) unit, suffix);
    }
}
