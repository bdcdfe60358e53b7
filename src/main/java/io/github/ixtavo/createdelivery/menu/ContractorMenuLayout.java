package io.github.ixtavo.createdelivery.menu;

/**
 * Pixel layout for the contractor menu. Slot coordinates are offsets inside the 420 by 302 image.
 */
public final class ContractorMenuLayout {
    public static final int IMAGE_WIDTH = 420;
    public static final int IMAGE_HEIGHT = 302;

    public static final int CLIPBOARD_SLOT_X = 180;
    public static final int CLIPBOARD_SLOT_Y = 206;
    public static final int BANK_CARD_SLOT_X = 180;
    public static final int BANK_CARD_SLOT_Y = 232;

    public static final int PLAYER_INVENTORY_X = 12;
    public static final int PLAYER_INVENTORY_Y = 212;
    public static final int HOTBAR_Y = 270;

    private ContractorMenuLayout() {
    }
}
