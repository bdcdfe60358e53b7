// Stand-in for LDLib2 (modular UI): only what this mod calls; routes screen input to the element
// tree (click, wheel, typing into the focused text field), drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ModularUI {
    public final UI ui;
    public final Player player;
    private AbstractContainerMenu menu;
    private Screen screen;
    private ModularUIWidget widget;
    private TextField focusedField;
    private boolean tickWhileRendering;
    private float leftPos;
    private float topPos;

    public ModularUI(UI ui, Player player) {
        this.ui = ui;
        this.player = player;
    }

    public static ModularUI of(UI ui, Player player) {
        return new ModularUI(ui, player);
    }

    public void setMenu(AbstractContainerMenu menu) {
        this.menu = menu;
    }

    public AbstractContainerMenu getMenu() {
        return menu;
    }

    public void setTickWhileRending(boolean tickWhileRendering) {
        this.tickWhileRendering = tickWhileRendering;
    }

    public void setScreenAndInit(Screen screen) {
        setScreen(screen);
        init(screen.width, screen.height);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public void init(int screenWidth, int screenHeight) {
        leftPos = Math.round((screenWidth - ui.rootElement.getSizeWidth()) / 2);
        topPos = Math.round((screenHeight - ui.rootElement.getSizeHeight()) / 2);
    }

    public float getLeftPos() {
        return leftPos;
    }

    public float getTopPos() {
        return topPos;
    }

    public void tick() {
        ui.rootElement.screenTick();
    }

    public void onRemoved() {
        focusedField = null;
    }

    public TextField getFocusedField() {
        return focusedField;
    }

    public ModularUIWidget getWidget() {
        if (widget == null) {
            widget = new ModularUIWidget();
        }
        return widget;
    }

    private UIElement elementAt(double mouseX, double mouseY) {
        ui.rootElement.arrange(leftPos, topPos);
        return ui.rootElement.hitTest(mouseX, mouseY);
    }

    public class ModularUIWidget implements GuiEventListener, Renderable {
        private boolean focused;

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            UIElement target = elementAt(mouseX, mouseY);
            focusedField = null;
            if (target == null) {
                return false;
            }
            UIEvent event = new UIEvent();
            event.x = (float) mouseX;
            event.y = (float) mouseY;
            event.button = button;
            event.target = target;
            boolean handled = false;
            for (UIElement element = target; element != null; element = element.getParent()) {
                if (focusedField == null && element instanceof TextField field) {
                    focusedField = field;
                    handled = true;
                }
                handled |= element.onMouseDown(event);
            }
            return handled;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            for (UIElement element = elementAt(mouseX, mouseY); element != null; element = element.getParent()) {
                if (element.onMouseScrolled(scrollY)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // 259 is GLFW backspace; any other key is taken by a focused field except escape (256).
            if (focusedField == null || keyCode == 256) {
                return false;
            }
            return keyCode != 259 || focusedField.deleteLast();
        }

        @Override
        public boolean charTyped(char codePoint, int modifiers) {
            return focusedField != null && focusedField.typeText(String.valueOf(codePoint));
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
