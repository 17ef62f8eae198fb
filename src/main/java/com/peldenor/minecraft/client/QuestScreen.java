/*
 * Client screen for a quest menu, drawn as a custom panel. init derives the panel geometry from
 * the window size and builds the action buttons and, when the view has entries, one page of entry
 * cards. Every button forwards its numeric id as an inventory button click through send, gated by
 * menu.actionEnabled. Rendering draws the header and, when there are no entries, a scrollable
 * story, objective and reward block clipped to the body. The mouse wheel and the N/K keys turn
 * pages in list mode and scroll pixels in text mode. tick closes the screen once the player's open
 * container is no longer this menu.
 */
package com.peldenor.minecraft.client;

import com.peldenor.minecraft.QuestMenu;
import com.peldenor.minecraft.QuestMenus;
import com.peldenor.minecraft.QuestView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.lwjgl.glfw.GLFW;

public final class QuestScreen extends Screen implements MenuAccess<QuestMenu> {
    private static final int INK = 0xFFF0E8D5;
    private static final int MUTED = 0xFFACB7B8;
    private static final int GOLD = 0xFFE1B76B;
    private final QuestMenu menu;
    /**
     * Maps action id to its button so tick can refresh each button's active flag every tick.
     */
    private final Map<Integer, Button> actions = new HashMap<>();
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int bodyTop;
    private int bodyBottom;
    /**
     * Pixel offset of the text block, used only when the view has no entries.
     */
    private int scroll;
    /**
     * Measured during rendering, so scroll limits use the value from the last drawn frame and are
     * zero before the first one.
     */
    private int contentHeight;
    /**
     * Not reset in init, so the current page survives rebuildWidgets and resizes; init clamps it
     * to the pages that exist.
     */
    private int page;
    private int perPage;

    public QuestScreen(QuestMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public QuestMenu getMenu() {
        return menu;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public Component getNarrationMessage() {
        QuestView view = menu.view();
        return Component.literal(view.title() + ". " + view.speaker() + ". "
                + view.story() + ". Objetivo: " + view.objective()
                + ". Recompensa: " + view.reward());
    }

    @Override
    protected void init() {
        // init runs again on resize and on each page change, so old button references are dropped
        // before new ones are added.
        actions.clear();
        // The panel is at most 568 by 380, with at least 8 px of margin on each side. For example,
        // a 400-wide window gives panelWidth 384 and left 8.
        panelWidth = Math.min(568, width - 16);
        panelHeight = Math.min(380, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // Actions wrap into two columns only on a narrow panel with more than two actions; the
        // taller 66 px footer fits a second 24 px row.
        boolean multipleLines = panelWidth < 410 && menu.view().actions().size() > 2;
        int footer = multipleLines ? 66 : 42;
        bodyTop = top + 79;
        bodyBottom = top + panelHeight - footer;
        int actionCount = menu.view().actions().size();
        int columns = multipleLines ? 2 : Math.max(1, actionCount);
        // Splits the inner width evenly, with 6 px gaps. For example, panelWidth 568 with 3
        // actions gives (568 - 24 - 12) / 3 = 177.
        int actionWidth = (panelWidth - 24 - (columns - 1) * 6) / columns;
        for (int index = 0; index < actionCount; index++) {
            QuestView.Action action = menu.view().actions().get(index);
            QuestButton button = addRenderableWidget(new QuestButton(
                    left + 12 + (index % columns) * (actionWidth + 6),
                    bodyBottom + 8 + (index / columns) * 24,
                    actionWidth, 20, Component.literal(action.label()),
                    ignored -> send(action.id()), action.id() == 38));
            button.active = menu.actionEnabled(action.id());
            actions.put(action.id(), button);
        }
        // Each entry card takes 47 px (42 high plus a 5 px gap). For a 380-high panel with the 42
        // px footer, the body is 259 px, so (259 - 20) / 47 = 5 cards per page.
        perPage = Math.max(1, (bodyBottom - bodyTop - 20) / 47);
        // The last page index is (size - 1) / perPage. With 12 entries and 5 per page that is 2;
        // with no entries it is 0, because integer division truncates toward zero.
        page = Math.clamp(page, 0, Math.max(0, (menu.view().entries().size() - 1) / perPage));
        for (int index = page * perPage; index < Math.min(menu.view().entries().size(), (page + 1) * perPage); index++) {
            QuestView.Entry entry = menu.view().entries().get(index);
            int row = index - page * perPage;
            addRenderableWidget(new EntryButton(left + 12, bodyTop + 4 + row * 47, panelWidth - 24, entry));
        }
        // Page arrows appear only when the entries overflow one page, and each arrow is disabled
        // at its end of the range.
        if (menu.view().entries().size() > perPage) {
            QuestButton back = addRenderableWidget(new QuestButton(left + panelWidth - 88, top + 10, 24, 18,
                    Component.literal("<"), ignored -> turnPage(-1), false));
            QuestButton next = addRenderableWidget(new QuestButton(left + panelWidth - 58, top + 10, 24, 18,
                    Component.literal(">"), ignored -> turnPage(1), false));
            back.active = page > 0;
            next.active = (page + 1) * perPage < menu.view().entries().size();
        }
    }

    private void turnPage(int direction) {
        page += direction;
        rebuildWidgets();
    }

    /**
     * Re-checks actionEnabled at click time, because the state may have changed since the last
     * tick. Entry cards pass their entry id through here too.
     */
    private void send(int button) {
        if (minecraft.gameMode != null && menu.actionEnabled(button)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    /**
     * Closes through the player's container rather than only dropping the screen, so the open menu
     * is closed as well.
     */
    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
    }

    @Override
    public void tick() {
        // Closes on death or when the player's container menu has changed, then skips the
        // active-state refresh.
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) {
            onClose();
            return;
        }
        actions.forEach((id, widget) -> widget.active = menu.actionEnabled(id));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only wheel events inside the body area are handled, and they are consumed even when
        // nothing moves.
        if (mouseX >= left && mouseX < left + panelWidth && mouseY >= bodyTop && mouseY < bodyBottom) {
            if (!menu.view().entries().isEmpty()) {
                // Moves one page per wheel event, whatever its magnitude; scrolling down (negative
                // vertical) goes to the next page.
                int next = Math.clamp(page + (vertical < 0.0D ? 1 : -1), 0,
                        (menu.view().entries().size() - 1) / perPage);
                if (next != page) {
                    page = next;
                    rebuildWidgets();
                }
            } else {
                // Moves 24 px per wheel unit, kept between 0 and the content height minus the
                // visible body height.
                scroll = Math.clamp(
                        scroll - (int) (vertical * 24.0D), 0, Math.max(0, contentHeight - (bodyBottom - bodyTop)));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != GLFW.GLFW_KEY_N && event.key() != GLFW.GLFW_KEY_K) {
            return super.keyPressed(event);
        }
        // N and K fake a wheel event just inside the body. N acts as -4, which gives the next page
        // or 96 px down; K acts as +4.
        return mouseScrolled(left + 20, bodyTop + 2, 0.0D, event.key() == GLFW.GLFW_KEY_N ? -4.0D : 4.0D);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        QuestView view = menu.view();
        // The translucent shadow is offset 4 px right and 5 px down, then the panel is drawn over
        // it.
        graphics.fill(left + 4, top + 5, left + panelWidth + 4, top + panelHeight + 5, 0x70000000);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF719252A);
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF566164);
        graphics.fill(left, top, left + 3, top + panelHeight, GOLD);
        graphics.text(font, "PELDENOR", left + 14, top + 13, GOLD, false);
        graphics.text(font, view.section(), left + 14, top + 28, MUTED, false);
        int titleY = top + 43;
        var titleLines = font.split(Component.literal(view.title()), panelWidth - 28);
        // Long titles are cut after two wrapped lines.
        for (int index = 0; index < Math.min(2, titleLines.size()); index++) {
            graphics.text(font, titleLines.get(index), left + 14, titleY + index * 10, INK, false);
        }
        if (!view.speaker().isBlank()) {
            graphics.text(font, fit(view.speaker(), panelWidth - 28), left + 14, top + 65, GOLD, false);
        }
        graphics.fill(left + 12, bodyTop - 2, left + panelWidth - 12, bodyTop - 1, 0xFF465255);
        // Clips the scrolled text so it never draws outside the body band.
        graphics.enableScissor(left + 8, bodyTop, left + panelWidth - 8, bodyBottom);
        if (view.entries().isEmpty()) {
            // Starting at bodyTop minus scroll shifts the whole text block up as the reader
            // scrolls.
            int y = bodyTop + 7 - scroll;
            y = paragraph(graphics, "O PEDIDO", view.story(), y, INK);
            if (!view.objective().isBlank()) {
                y += 8;
                y = paragraph(graphics, "OBJETIVO", view.objective(), y, INK);
                if (view.tracked()) {
                    // Progress is clamped to 0..total. The bar fills (panelWidth - 36) * amount /
                    // total, so on a 568-wide panel 3 of 4 fills 399 of 532 px. Math.max avoids
                    // dividing by zero when total is 0.
                    int amount = Math.clamp(menu.progress(), 0, view.total());
                    graphics.text(font, "Progresso  " + amount + " / " + view.total(), left + 16, y + 3, MUTED, false);
                    graphics.fill(left + 16, y + 16, left + panelWidth - 20, y + 20, 0xFF354347);
                    graphics.fill(left + 16, y + 16, left + 16 + (panelWidth - 36) * amount / Math.max(1, view.total()),
                            y + 20, 0xFF70B996);
                    y += 28;
                }
                y += 8;
                y = paragraph(graphics, "RECOMPENSA", view.reward(), y, 0xFFDCC99F);
                y += 8;
                y = paragraph(graphics, "", view.context(), y, MUTED);
            }
            // Because y already includes -scroll, adding scroll back gives the full unscrolled
            // text height plus 8 px of padding.
            contentHeight = y - bodyTop + scroll + 8;
        }
        graphics.disableScissor();
        graphics.fill(left + 12, bodyBottom, left + panelWidth - 12, bodyBottom + 1, 0xFF465255);
        if (view.entries().isEmpty() && contentHeight > bodyBottom - bodyTop) {
            int viewportHeight = bodyBottom - bodyTop;
            // The thumb is proportional to the visible share, with a minimum of 12 px. A 259 px
            // body over 518 px of content gives a 129 px thumb, placed by scroll's share of the
            // scrollable range.
            int thumbHeight = Math.max(12, viewportHeight * viewportHeight / contentHeight);
            int thumbY = bodyTop + (viewportHeight - thumbHeight) * scroll / Math.max(1, contentHeight - viewportHeight);
            graphics.fill(left + panelWidth - 8, thumbY, left + panelWidth - 5, thumbY + thumbHeight, GOLD);
        }
        // The page total is (size - 1) / perPage + 1, which is the ceiling of size / perPage.
        String footer = !view.entries().isEmpty()
                ? "Missões " + (page + 1) + " / " + ((view.entries().size() - 1) / perPage + 1)
                : contentHeight > bodyBottom - bodyTop ? "Role para ler  ·  Tab: botões  ·  Esc: sair"
                : "Tab: botões  ·  Esc: sair";
        graphics.text(font, footer, left + 14, top + panelHeight - 12, MUTED, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws an optional gold heading (15 px) and then the wrapped lines (12 px each), and returns
     * the y just below the last line so callers can chain sections.
     */
    private int paragraph(GuiGraphicsExtractor graphics, String heading, String text, int y, int color) {
        if (!heading.isBlank()) {
            graphics.text(font, heading, left + 16, y, GOLD, false);
            y += 15;
        }
        for (var line : font.split(Component.literal(text), panelWidth - 42)) {
            graphics.text(font, line, left + 16, y, color, false);
            y += 12;
        }
        return y;
    }

    /**
     * Text that is too wide is cut to 10 px less than the limit and an ellipsis is appended.
     */
    private String fit(String text, int width) {
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, width - 10) + "…";
    }

    /**
     * A 42 px card for one quest entry. Its message joins title, speaker and status for narration,
     * and pressing it sends the entry id.
     */
    private final class EntryButton extends Button {
        private final QuestView.Entry entry;

        EntryButton(int x, int y, int width, QuestView.Entry entry) {
            super(x, y, width, 42,
                    Component.literal(entry.title() + ". " + entry.speaker() + ". " + entry.status()),
                    ignored -> QuestScreen.this.send(entry.id()), DEFAULT_NARRATION);
            this.entry = entry;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                    isHoveredOrFocused() ? 0xFF33454C : 0xFF24343A);
            graphics.fill(getX(), getY(), getX() + 2, getY() + getHeight(), GOLD);
            graphics.text(font, fit(entry.title(), getWidth() - 20), getX() + 10, getY() + 6, INK, false);
            graphics.text(font, fit(entry.speaker(), getWidth() - 20), getX() + 10, getY() + 18, MUTED, false);
            graphics.text(font, entry.status() + "  ·  " + entry.progress() + "/" + entry.total(),
                    getX() + 10, getY() + 30, GOLD, false);
        }
    }

    /**
     * Button whose fill shows disabled, primary or normal state, with lighter shades when hovered
     * or focused and a gold outline when focused.
     */
    private final class QuestButton extends Button {
        private final boolean primary;
        QuestButton(int x, int y, int width, int height, Component message, OnPress press, boolean primary) {
            super(x, y, width, height, message, press, DEFAULT_NARRATION);
            this.primary = primary;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            int background = !active ? 0xFF273338
                    : primary ? (isHoveredOrFocused() ? 0xFF3E8064 : 0xFF2B624D)
                            : (isHoveredOrFocused() ? 0xFF45575F : 0xFF33444B);
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
            graphics.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? GOLD : 0xFF64736F);
            graphics.centeredText(font, fit(getMessage().getString(), getWidth() - 8),
                    getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? INK : MUTED);
        }
    }

    /**
     * On the client, binds the QUEST menu type to this screen's constructor.
     */
    @EventBusSubscriber(modid = "peldenor", value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            event.register(QuestMenus.QUEST.get(), QuestScreen::new);
        }
    }
}
