/*
 * Hooks two screen events: the render hook draws the panel on Cobblemon's battle screen, matched
 * by a class name containing "BattleGUI" while the enhanced style is on, and the mouse hook routes
 * press, drag, release and scroll. Layout lives in BattleExtrasConfig; drags write it transiently
 * and a release saves it, or toggles the expanded state when a header press never moved. Rows are
 * cached and rebuilt only when the log's revision or the wrap width changes. Render records the
 * panel position, scale and scroll limit that the mouse handlers then hit-test against, so input
 * always uses the last drawn frame.
 */
package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogAbilityTooltipHelper;
import name.modid.client.BattleLogMoveTooltipHelper;
import name.modid.client.BattleUiThemePalette;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The enhanced in-battle log panel, drawn over Cobblemon's battle screen while the enhanced style is on:
 * BattleLogManager's entries, newest last, with a row marking each new turn. A click on its header
 * collapses or expands it, dragging the header moves it and dragging its bottom-right corner resizes it;
 * hovering a move or ability row shows that move's or ability's tooltip.
 */
public final class EnhancedBattleLogWidget {
    private static final int HEADER_HEIGHT = 14;
    private static final int RESIZE_CORNER = 6;
    private static final int MIN_WIDTH = 100;
    private static final int MIN_HEIGHT = 40;
    private static final int MARGIN = 8;

    /**
     * Counts rows back from the newest; 0 shows the bottom of the log.
     */
    private static int scrollOffset = 0;

    // Where the panel was last drawn (screen pixels) and how far it can scroll
    private static int panelX, panelY, maxScroll;
    /**
     * Multiplies the config width and height, which are in unscaled panel units, to get screen
     * pixels.
     */
    private static float panelScale = 1.0f;

    // Rows built from the log, rebuilt when its revision or the wrap width changes
    private static List<Row> rows = List.of();
    /**
     * -1 means nothing is cached yet, so the first render builds the rows.
     */
    private static int rowsRevision = -1;
    private static int rowsWrapWidth = -1;

    // Header or corner drag in progress, with the press position and the layout it started from
    private enum Drag { NONE, MOVE, RESIZE }
    private static Drag drag = Drag.NONE;
    /**
     * Distinguishes a click on the header, which toggles expansion, from a header drag, which
     * moves the panel.
     */
    private static boolean dragMoved;
    private static double pressX, pressY;
    private static int startX, startY, startWidth, startHeight;

    private record Row(FormattedCharSequence text, boolean turnMarker, Component message) {
    }

    private EnhancedBattleLogWidget() {
    }

    public static void init() {
        Services.EVENTS.registerScreenRender((screen, graphics, mouseX, mouseY, tickDelta) -> {
            if (isShownOn(screen)) {
                render(screen, graphics, mouseX, mouseY);
            }
        });
        // The && short-circuits, so on any other screen no handler runs and the event is reported
        // unhandled.
        Services.EVENTS.registerScreenMouse((screen, action, mouseX, mouseY, button, scrollY) ->
            isShownOn(screen) && switch (action) {
                // Only the left button can start a move or resize.
                case PRESS -> button == 0 && press(mouseX, mouseY);
                case DRAG -> dragTo(mouseX, mouseY);
                case RELEASE -> release();
                case SCROLL -> scroll(mouseX, mouseY, scrollY);
            });
    }

    /** Reset scroll position for a new battle. */
    public static void clear() {
        // Only the scroll position resets; the cached rows stay until the log's revision changes.
        scrollOffset = 0;
    }

    private static boolean isShownOn(Screen screen) {
        return screen != null && screen.getClass().getName().contains("BattleGUI")
            && BattleExtrasConfig.useEnhancedBattleLogStyle();
    }

    private static int panelHeight() {
        // Collapsed, the panel is just its header.
        return BattleExtrasConfig.isBattleLogExpanded() ? BattleExtrasConfig.getBattleLogHeight() : HEADER_HEIGHT;
    }

    private static void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int width = BattleExtrasConfig.getBattleLogWidth();
        int height = panelHeight();
        panelScale = BattleExtrasConfig.getBattleLogScale();
        if (BattleExtrasConfig.isBattleLogCustomPosition()) {
            panelX = BattleExtrasConfig.getBattleLogX();
            panelY = BattleExtrasConfig.getBattleLogY();
        } else {
            // Default: bottom-right corner of the screen
            panelX = screen.width - Math.round(width * panelScale) - MARGIN;
            // Uses the full configured height, not panelHeight, so collapsing keeps the header
            // where the expanded panel's top was: screen height 480, log height 120, scale 1 gives
            // panelY 352 either way.
            panelY = screen.height - Math.round(BattleExtrasConfig.getBattleLogHeight() * panelScale) - MARGIN;
        }

        graphics.pose().pushPose();
        // Translate then scale, so everything drawn below is in unscaled panel units with the
        // origin at the panel's top-left.
        graphics.pose().translate(panelX, panelY, 0);
        graphics.pose().scale(panelScale, panelScale, 1);
        graphics.fill(-1, -1, width + 1, height + 1, theme.borderColor());
        graphics.fill(0, 0, width, height, theme.panelBg());
        graphics.fill(0, 0, width, HEADER_HEIGHT, theme.headerBg());
        graphics.drawString(font, Component.translatable("gui.cobblemon-battle-extras.battle_log.title"), 4, 3, theme.headerText(), false);
        Component hovered = null;
        if (BattleExtrasConfig.isBattleLogExpanded()) {
            // Undoes the translate and scale for the hit test: mouse 400, panel at 352, scale 2
            // gives a local 24.
            hovered = renderRows(graphics, font, theme, width, height, (mouseX - panelX) / panelScale, (mouseY - panelY) / panelScale);
            graphics.fill(width - RESIZE_CORNER, height - RESIZE_CORNER, width, height, theme.borderHighlight());
        }
        graphics.pose().popPose();

        // Drawn after popPose, so the tooltip is placed in screen coordinates and not scaled with
        // the panel.
        List<Component> tooltip = hovered != null ? tooltipFor(hovered) : null;
        if (tooltip != null) {
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    /** Draws the rows that fit, newest at the bottom; returns the message of the row under the mouse. */
    private static Component renderRows(GuiGraphics graphics, Font font, BattleUiThemePalette.Theme theme,
                                        int width, int height, float localX, float localY) {
        float fontScale = BattleExtrasConfig.getBattleLogFontScale();
        // One pixel of spacing is added per row; a 9-pixel font at scale 0.8 gives round(7.2) + 1
        // = 8.
        int lineHeight = Math.round(font.lineHeight * fontScale) + 1;
        // Leaves 4 units of padding on each side and divides by the font scale because text is
        // drawn scaled: width 200 at scale 0.5 wraps at 384.
        buildRows(font, (int) ((width - 8) / fontScale));

        // Rows that fit below the header and 4 units of padding: height 120 with 10-unit rows
        // gives (120 - 14 - 4) / 10 = 10.
        int visible = Math.max(0, (height - HEADER_HEIGHT - 4) / lineHeight);
        maxScroll = Math.max(0, rows.size() - visible);
        // The clamp keeps the offset valid after the panel grows or the row count changes.
        scrollOffset = Math.min(scrollOffset, maxScroll);
        // With 30 rows, 10 visible and offset 5, first is 15, so rows 15 to 24 are drawn.
        int first = Math.max(0, rows.size() - visible - scrollOffset);

        Component hovered = null;
        for (int i = first; i < Math.min(rows.size(), first + visible); i++) {
            Row row = rows.get(i);
            int y = HEADER_HEIGHT + 2 + (i - first) * lineHeight;
            graphics.pose().pushPose();
            graphics.pose().translate(4, y, 0);
            graphics.pose().scale(fontScale, fontScale, 1);
            graphics.drawString(font, row.text(), 0, 0, row.turnMarker() ? theme.headerAccent() : theme.headerText(), false);
            graphics.pose().popPose();
            // Compared in panel units against the row's top y, so the hit band matches the drawn
            // row.
            if (localX >= 0 && localX < width && localY >= y && localY < y + lineHeight) {
                hovered = row.message();
            }
        }
        return hovered;
    }

    private static void buildRows(Font font, int wrapWidth) {
        int revision = BattleLogManager.getRevision();
        // Nothing is rebuilt while both the log revision and the wrap width match the cache.
        if (revision == rowsRevision && wrapWidth == rowsWrapWidth) {
            return;
        }
        List<Row> built = new ArrayList<>();
        int turn = 0;
        for (BattleLogEntry entry : BattleLogManager.getEntriesView()) {
            boolean marker = entry.getType() == BattleLogEntry.EntryType.TURN;
            // A synthetic turn row is added when the turn changes and the entry is not itself a
            // TURN entry; turn starts at 0, so entries of turn 0 get no header while the first
            // entry of turn 1 does.
            if (entry.getTurn() != turn && !marker) {
                Component turnText = Component.literal("─── " + Component.translatable("battle.turn_counter", entry.getTurn()).getString() + " ───");
                built.add(new Row(turnText.getVisualOrderText(), true, null));
            }
            // Also updated by TURN entries, so later entries of the same turn get no extra
            // synthetic header.
            turn = entry.getTurn();
            // Every wrapped line carries the whole message, so hovering any line of an entry finds
            // the same tooltip; turn rows carry null and show none.
            for (FormattedCharSequence line : font.split(entry.getMessage(), wrapWidth)) {
                built.add(new Row(line, marker, marker ? null : entry.getMessage()));
            }
        }
        rows = built;
        rowsRevision = revision;
        rowsWrapWidth = wrapWidth;
    }

    /** The tooltip of the first move or ability a message names, or null. */
    private static List<Component> tooltipFor(Component message) {
        // Checks the message's own style for a move, then for an ability, then searches siblings
        // followed by translatable arguments depth-first; the first hit wins and non-Component
        // arguments are skipped.
        BattleLogMoveTooltipHelper.MoveTooltipData move =
            BattleLogMoveTooltipHelper.getTooltipData(BattleLogMoveTooltipHelper.parseMoveId(message.getStyle()));
        if (move != null) {
            return move.lines();
        }
        BattleLogAbilityTooltipHelper.AbilityTooltipData ability =
            BattleLogAbilityTooltipHelper.getTooltipData(BattleLogAbilityTooltipHelper.parseAbilityId(message.getStyle()));
        if (ability != null) {
            return ability.lines();
        }
        List<Object> parts = new ArrayList<>(message.getSiblings());
        if (message.getContents() instanceof TranslatableContents translatable) {
            parts.addAll(List.of(translatable.getArgs()));
        }
        for (Object part : parts) {
            List<Component> lines = part instanceof Component component ? tooltipFor(component) : null;
            if (lines != null) {
                return lines;
            }
        }
        return null;
    }

    private static boolean isOverPanel(double mouseX, double mouseY) {
        // Combines the last drawn position and scale with the current configured width and height.
        return mouseX >= panelX && mouseX < panelX + BattleExtrasConfig.getBattleLogWidth() * panelScale
            && mouseY >= panelY && mouseY < panelY + panelHeight() * panelScale;
    }

    private static boolean press(double mouseX, double mouseY) {
        if (!isOverPanel(mouseX, mouseY)) {
            return false;
        }
        float right = panelX + BattleExtrasConfig.getBattleLogWidth() * panelScale;
        float bottom = panelY + panelHeight() * panelScale;
        // The header zone is checked first; while collapsed the whole panel is header, so a resize
        // can only start while expanded.
        if (mouseY < panelY + HEADER_HEIGHT * panelScale) {
            drag = Drag.MOVE;
        } else if (mouseX >= right - RESIZE_CORNER * panelScale && mouseY >= bottom - RESIZE_CORNER * panelScale) {
            drag = Drag.RESIZE;
        } else {
            // A press on the rows area is not claimed.
            return false;
        }
        dragMoved = false;
        pressX = mouseX;
        pressY = mouseY;
        startX = panelX;
        startY = panelY;
        startWidth = BattleExtrasConfig.getBattleLogWidth();
        startHeight = BattleExtrasConfig.getBattleLogHeight();
        return true;
    }

    private static boolean dragTo(double mouseX, double mouseY) {
        if (drag == Drag.MOVE) {
            // The move offset stays in screen pixels, matching panelX and panelY.
            BattleExtrasConfig.setBattleLogPositionTransient(startX + (int) Math.round(mouseX - pressX), startY + (int) Math.round(mouseY - pressY));
        } else if (drag == Drag.RESIZE) {
            // The mouse delta is divided by the scale because size is in panel units: a 40-pixel
            // drag at scale 2 adds 20, with width at least 100 and height at least 40.
            BattleExtrasConfig.setBattleLogSizeTransient(
                Math.max(MIN_WIDTH, startWidth + (int) Math.round((mouseX - pressX) / panelScale)),
                Math.max(MIN_HEIGHT, startHeight + (int) Math.round((mouseY - pressY) / panelScale)));
        } else {
            return false;
        }
        dragMoved = true;
        return true;
    }

    private static boolean release() {
        if (drag == Drag.NONE) {
            return false;
        }
        // A header press released without any drag toggles the expanded state; any completed drag
        // saves the layout instead.
        if (drag == Drag.MOVE && !dragMoved) {
            BattleExtrasConfig.setBattleLogExpanded(!BattleExtrasConfig.isBattleLogExpanded());
        } else {
            BattleExtrasConfig.saveBattleLogLayout();
        }
        drag = Drag.NONE;
        return true;
    }

    private static boolean scroll(double mouseX, double mouseY, double scrollY) {
        if (!isOverPanel(mouseX, mouseY)) {
            return false;
        }
        // Scrolling up shows older rows
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + (scrollY > 0 ? 1 : -1)));
        return true;
    }
}
