/*
 * Shows a two-pane client screen: a scrollable list of battle log entries on the left and the text
 * of the selected entry on the right. init fetches the entries from BattleLogger and computes the
 * layout that render and the input handlers rely on. Clicks and arrow keys both go through
 * selectLog, which loads the entry's lines and rebuilds the parallel Component list that render
 * draws. Both scroll offsets are clamped by the wheel and paging handlers. Deleting removes the
 * file through BattleLogger and then reselects a neighbouring entry.
 */
package name.modid.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Desktop;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI screen for viewing battle logs
 */
public class BattleLogScreen extends Screen {

    /**
     * Pixel height of one list row. It is used both to draw rows and to turn a click's Y position
     * into an index, so the two stay in step when it changes.
     */
    private static final int LIST_ITEM_HEIGHT = 24;
    private static final int LOG_VIEW_WIDTH = 400;

    /**
     * Entries re-fetched on every init. selectedLogIndex and listScrollOffset are indices into
     * this list.
     */
    private List<BattleLogger.BattleLogEntry> logs = new ArrayList<>();
    // Raw lines of the selected log, plus one Component per line for rendering
    private List<String> currentLogContent = new ArrayList<>();
    /**
     * Kept the same length as currentLogContent by selectLog. render uses getLineColor for any
     * index past this list's size.
     */
    private List<Component> currentLogContentColored = new ArrayList<>();
    /**
     * -1 means no selection. This value decides whether the delete button is active and whether
     * the placeholder text appears.
     */
    private int selectedLogIndex = -1;
    /**
     * Counted in list rows, not pixels.
     */
    private int listScrollOffset = 0;
    /**
     * Counted in 12-pixel text lines.
     */
    private int contentScrollOffset = 0;
    /**
     * Placeholder values. init replaces both from the computed pane heights.
     */
    private int maxVisibleListItems = 10;
    private int maxVisibleContentLines = 20;
    private int listX, listY, listWidth, listHeight;
    private int contentX, contentY, contentWidth, contentHeight;
    private Button openFolderButton;
    private Button deleteButton;
    private Button closeButton;

    public BattleLogScreen() {
        super(Component.translatable("gui.cobblemon-battle-extras.battle_logs.title"));
    }

    @Override
    protected void init() {
        super.init();
        // Minecraft runs init again when the window is resized, so the list is re-read from
        // BattleLogger each time.
        logs = BattleLogger.getAllLogs();

        // Setup layout
        int padding = 20;
        int centerGap = 10;

        // List view (left side)
        listWidth = 200;
        // Leaves room for the titles above and the buttons below. For example, a height of 240
        // gives 240 - 40 - 50 = 150 pixels.
        listHeight = height - padding * 2 - 50;
        listX = padding;
        listY = padding + 30;

        // Content view (right side)
        contentX = listX + listWidth + centerGap;
        contentY = listY;
        // The content pane takes whatever width remains. With a width of 427, contentX = 20 + 200
        // + 10 = 230 and contentWidth = 427 - 230 - 20 = 177.
        contentWidth = width - contentX - padding;
        contentHeight = listHeight;

        // Calculate visible items
        maxVisibleListItems = listHeight / LIST_ITEM_HEIGHT;
        // The 12-pixel line height must match the 12-pixel step in render. A height of 150 gives
        // 12 text lines, alongside 150 / 24 = 6 list rows.
        maxVisibleContentLines = contentHeight / 12; // Smaller line height for log content

        // Buttons
        int buttonY = height - padding - 18;
        // Buttons sit 18 pixels above the bottom padding, for example at y = 240 - 20 - 18 = 202.
        int buttonWidth = 100;
        int buttonSpacing = 10;

        // Open Folder button
        openFolderButton = Button.builder(
            Component.translatable("gui.cobblemon-battle-extras.battle_logs.open_folder"),
            button -> openLogsFolder()
        ).bounds(listX, buttonY, buttonWidth, 20).build();
        addRenderableWidget(openFolderButton);

        // Delete button
        deleteButton = Button.builder(
            Component.translatable("gui.cobblemon-battle-extras.battle_logs.delete"),
            button -> deleteSelectedLog()
        ).bounds(listX + buttonWidth + buttonSpacing, buttonY, 80, 20).build();
        // selectedLogIndex survives a re-init, so the rebuilt button keeps the current enabled
        // state.
        deleteButton.active = selectedLogIndex >= 0;
        addRenderableWidget(deleteButton);

        // Close button
        closeButton = Button.builder(
            Component.translatable("gui.cobblemon-battle-extras.battle_logs.close"),
            button -> onClose()
        ).bounds(width - padding - 80, buttonY, 80, 20).build();
        addRenderableWidget(closeButton);
    }

    /**
     * Replaces the default screen background with a solid fill, which render then draws everything
     * else over.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Opaque dark background
        guiGraphics.fill(0, 0, width, height, 0xFF0A0A1A);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is painted first so the panes, text and buttons all appear on top of it.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Title
        guiGraphics.drawCenteredString(font, "Battle Logs", width / 2, 10, 0xFFFFFF);

        // Draw list view background
        guiGraphics.fill(listX - 2, listY - 2, listX + listWidth + 2, listY + listHeight + 2, 0xFF333355);
        guiGraphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0xFF1A1A2E);

        // Draw list title
        guiGraphics.drawString(font, "Recent Battles (" + logs.size() + ")", listX + 5, listY - 15, 0xFFAAAAFF);

        // Draw log list items
        int visibleItems = Math.min(maxVisibleListItems, logs.size() - listScrollOffset);
        // Draws at most one window of rows from the scroll offset. With 8 logs, offset 3 and 6
        // visible rows, that is min(6, 5) = 5 rows.
        for (int i = 0; i < visibleItems; i++) {
            int logIndex = i + listScrollOffset;
            // Guard that matches the visibleItems bound above.
            if (logIndex >= logs.size()) break;

            BattleLogger.BattleLogEntry log = logs.get(logIndex);
            int itemY = listY + i * LIST_ITEM_HEIGHT;

            // Highlight selected
            if (logIndex == selectedLogIndex) {
                // The highlight stops 2 pixels short of the row height, leaving a visible gap
                // between rows.
                guiGraphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT - 2, 0xFF4455AA);
            } else if (isMouseOverListItem(mouseX, mouseY, itemY)) {
                guiGraphics.fill(listX, itemY, listX + listWidth, itemY + LIST_ITEM_HEIGHT - 2, 0xFF333366);
            }

            // Draw log title and date
            String title = truncateString(log.getDisplayTitle(), 22);
            String date = log.getShortDate();

            guiGraphics.drawString(font, title, listX + 5, itemY + 3, 0xFFFFFFFF);
            guiGraphics.drawString(font, date, listX + 5, itemY + 13, 0xFFAAAAAA);

            // Result indicator
            if (log.result != null && !log.result.isEmpty()) {
                int resultColor = 0xFFAAAAAA;
                // The match is a case-insensitive substring test, and win or victory is tested
                // first, so a result containing both "win" and "lose" is shown green.
                if (log.result.toLowerCase().contains("win") || log.result.toLowerCase().contains("victory")) {
                    resultColor = 0xFF55FF55;
                } else if (log.result.toLowerCase().contains("lose") || log.result.toLowerCase().contains("defeat")) {
                    resultColor = 0xFFFF5555;
                }
                // Result dot near the row's right edge. Grey means the result text matched neither
                // group.
                guiGraphics.drawString(font, "●", listX + listWidth - 15, itemY + 8, resultColor);
            }
        }

        // Scroll indicators for list
        if (listScrollOffset > 0) {
            guiGraphics.drawCenteredString(font, "▲", listX + listWidth / 2, listY - 10, 0xFFAAAAFF);
        }
        // The down marker appears only while entries remain below the visible window.
        if (listScrollOffset + maxVisibleListItems < logs.size()) {
            guiGraphics.drawCenteredString(font, "▼", listX + listWidth / 2, listY + listHeight + 2, 0xFFAAAAFF);
        }

        // Draw content view background
        guiGraphics.fill(contentX - 2, contentY - 2, contentX + contentWidth + 2, contentY + contentHeight + 2, 0xFF333355);
        guiGraphics.fill(contentX, contentY, contentX + contentWidth, contentY + contentHeight, 0xFF1A1A2E);

        // Draw content title
        if (selectedLogIndex >= 0 && selectedLogIndex < logs.size()) {
            // The header is drawn above the pane, outside the scissor region set up below.
            BattleLogger.BattleLogEntry log = logs.get(selectedLogIndex);
            String vsHeader = log.playerName + " VS " + log.opponentName;
            guiGraphics.drawCenteredString(font, vsHeader, contentX + contentWidth / 2, contentY - 15, 0xFFFFAA55);
        } else {
            guiGraphics.drawString(font, "Select a battle to view", contentX + 5, contentY - 15, 0xFF888888);
        }

        // Draw log content with scissoring
        if (!currentLogContent.isEmpty()) {
            // The scissor box is in framebuffer pixels with the origin at the bottom-left. The Y
            // value is therefore flipped, and every value is multiplied by the GUI scale truncated
            // to an int. With scale 2, height 240, contentY 50 and contentHeight 150, the box's Y
            // is (240 - 200) * 2 = 80.
            RenderSystem.enableScissor(
                contentX * (int) minecraft.getWindow().getGuiScale(),
                (height - contentY - contentHeight) * (int) minecraft.getWindow().getGuiScale(),
                contentWidth * (int) minecraft.getWindow().getGuiScale(),
                contentHeight * (int) minecraft.getWindow().getGuiScale()
            );

            // The first line starts 5 pixels into the pane and moves up 12 pixels per scrolled
            // line. An offset of 3 puts it at contentY - 31.
            int lineY = contentY + 5 - contentScrollOffset * 12;
            for (int i = 0; i < currentLogContent.size(); i++) {
                // Only lines from one line-height above the pane down to its bottom are drawn. The
                // scissor trims any partly visible line.
                if (lineY >= contentY - 12 && lineY < contentY + contentHeight) {
                    // Determine which render path to use
                    if (i < currentLogContentColored.size()) {
                        // selectLog builds this list alongside the raw lines, so this is the usual
                        // path. Literal components carry no style, so the white colour passed here
                        // applies.
                        Component coloredLine = currentLogContentColored.get(i);
                        guiGraphics.drawString(font, coloredLine, contentX + 5, lineY, 0xFFFFFFFF);
                    } else {
                        String line = currentLogContent.get(i);
                        // Color code different types of lines (fallback)
                        int color = getLineColor(line);
                        guiGraphics.drawString(font, line, contentX + 5, lineY, color);
                    }
                }
                lineY += 12;
            }

            // The scissor is turned off before the scroll arrows and buttons are drawn, so those
            // are not clipped.
            RenderSystem.disableScissor();

            // Scroll indicators for content
            if (contentScrollOffset > 0) {
                guiGraphics.drawCenteredString(font, "▲", contentX + contentWidth / 2, contentY - 10, 0xFFAAAAFF);
            }
            // Uses the same bound as the wheel and Page Down clamps.
            if (contentScrollOffset + maxVisibleContentLines < currentLogContent.size()) {
                guiGraphics.drawCenteredString(font, "▼", contentX + contentWidth / 2, contentY + contentHeight + 2, 0xFFAAAAFF);
            }
        } else if (selectedLogIndex < 0) {
            // Instruction text
            guiGraphics.drawCenteredString(font, "Click a battle on the left",
                contentX + contentWidth / 2, contentY + 50, 0xFF666666);
            // The instructions appear only when nothing is selected. A selected log with no lines
            // leaves the pane empty.
            guiGraphics.drawCenteredString(font, "to view its log",
                contentX + contentWidth / 2, contentY + 65, 0xFF666666);
        }

        // Render buttons
        openFolderButton.render(guiGraphics, mouseX, mouseY, partialTick);
        // The buttons are drawn explicitly because this render override does not call
        // super.render.
        deleteButton.render(guiGraphics, mouseX, mouseY, partialTick);
        closeButton.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Get color for log line based on content (fallback used when colored Component not available)
     */
    private int getLineColor(String line) {
        // The first matching rule wins. Separators beat everything else, and a line containing
        // both "Turn " and "fainted" is red, not yellow.
        if (line.contains("═") || line.contains("─")) {
            return 0xFF6688FF; // Blue for separators
        } else if (line.contains("BATTLE START") || line.contains("BATTLE END")) {
            return 0xFFFFAA00; // Orange for important headers
        } else if (line.startsWith("Result:")) {
            // The win and lose words only affect lines that start with "Result:". Otherwise those
            // lines are white.
            if (line.toLowerCase().contains("win") || line.toLowerCase().contains("victory")) {
                return 0xFF55FF55; // Green for victory
            } else if (line.toLowerCase().contains("lose") || line.toLowerCase().contains("defeat")) {
                return 0xFFFF5555; // Red for defeat
            }
            return 0xFFFFFFFF;
        } else if (line.toLowerCase().contains("super effective")) {
            return 0xFF55FF55; // Green
        } else if (line.toLowerCase().contains("not very effective")) {
            return 0xFFFF8855; // Orange
        } else if (line.toLowerCase().contains("fainted") || line.toLowerCase().contains("was knocked out")) {
            return 0xFFFF5555; // Red
        } else if (line.contains("Turn ")) {
            return 0xFFFFFF55; // Yellow
        } else if (line.startsWith("  •")) {
            return 0xFFAAAAFF; // Light blue for indented lines (logic/details)
        } else if (line.startsWith("---") || line.startsWith("Date:") || line.startsWith("Duration:")) {
            return 0xFFAAAAAA;
        }
        return 0xFFFFFFFF; // White for normal text
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check list item clicks
        if (button == 0 && mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            // Converts the click's Y position into an entry index. With listY 50, mouseY 100 and
            // offset 2, that gives 50 / 24 = 2, plus 2, which is index 4. Clicks below the last
            // entry fall through to super so widgets still receive them.
            int clickedIndex = (int)((mouseY - listY) / LIST_ITEM_HEIGHT) + listScrollOffset;
            if (clickedIndex >= 0 && clickedIndex < logs.size()) {
                selectLog(clickedIndex);
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Check if scrolling in list view
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            if (scrollY > 0) {
                // A positive scrollY means the wheel moved up, which moves the list toward the
                // first entry.
                listScrollOffset = Math.max(0, listScrollOffset - 1);
            } else if (scrollY < 0) {
                // The offset cannot pass size minus visible rows, and never goes below 0. For
                // example, 8 logs with 6 visible rows allows at most 2.
                listScrollOffset = Math.min(Math.max(0, logs.size() - maxVisibleListItems), listScrollOffset + 1);
            }
            return true;
        }
        // Check if scrolling in content view
        else if (mouseX >= contentX && mouseX < contentX + contentWidth && mouseY >= contentY && mouseY < contentY + contentHeight) {
            if (scrollY > 0) {
                contentScrollOffset = Math.max(0, contentScrollOffset - 3);
            } else if (scrollY < 0) {
                // The content pane scrolls 3 lines per wheel notch and stops once the last line
                // reaches the bottom of the window.
                contentScrollOffset = Math.min(Math.max(0, currentLogContent.size() - maxVisibleContentLines), contentScrollOffset + 3);
            }
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The values are GLFW key codes. Keys handled here return true so super does not act on
        // them as well.
        if (keyCode == 256) { // ESC
            onClose();
            return true;
        }

        // Arrow keys for navigation
        if (keyCode == 265) { // Up arrow
            // With no selection (-1) or the first entry selected, Up does nothing here and falls
            // through to super.
            if (selectedLogIndex > 0) {
                selectLog(selectedLogIndex - 1);
                // Scroll into view if needed
                if (selectedLogIndex < listScrollOffset) {
                    listScrollOffset = selectedLogIndex;
                }
                return true;
            }
        } else if (keyCode == 264) { // Down arrow
            // From no selection, -1 is less than size - 1 for any non-empty list, so Down selects
            // index 0.
            if (selectedLogIndex < logs.size() - 1) {
                selectLog(selectedLogIndex + 1);
                // Scroll into view if needed
                if (selectedLogIndex >= listScrollOffset + maxVisibleListItems) {
                    // Makes the selected entry the bottom visible row. With 6 visible rows and
                    // index 6 selected, the offset becomes 1.
                    listScrollOffset = selectedLogIndex - maxVisibleListItems + 1;
                }
                return true;
            }
        } else if (keyCode == 266) { // Page Up
            // Page Up moves back by one full pane of lines, stopping at 0.
            contentScrollOffset = Math.max(0, contentScrollOffset - maxVisibleContentLines);
            return true;
        } else if (keyCode == 267) { // Page Down
            // Page Down moves forward by one full pane, using the same upper bound as the wheel.
            contentScrollOffset = Math.min(Math.max(0, currentLogContent.size() - maxVisibleContentLines), contentScrollOffset + maxVisibleContentLines);
            return true;
        } else if (keyCode == 261) { // Delete
            if (selectedLogIndex >= 0) {
                deleteSelectedLog();
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void selectLog(int index) {
        // Out-of-range indices are ignored, so callers can pass a neighbour index without checking
        // it first.
        if (index < 0 || index >= logs.size()) return;

        selectedLogIndex = index;
        // Every newly selected log starts scrolled to its top.
        contentScrollOffset = 0;

        BattleLogger.BattleLogEntry log = logs.get(index);

        // Load full log content if we have a filename
        if (log.fileName != null && !log.fileName.isEmpty()) {
            // When the entry has a file name, the file's lines are used instead of the entry's
            // stored messages.
            currentLogContent = BattleLogger.loadBattleLog(log.fileName);
        } else {
            // Use stored messages
            currentLogContent = new ArrayList<>(log.messages);
        }

        // Build component list, one literal per line
        currentLogContentColored = new ArrayList<>();
        // Rebuilt from scratch for each selection so its indices line up one-to-one with
        // currentLogContent.
        for (String line : currentLogContent) {
            currentLogContentColored.add(Component.literal(line));
        }

        // Enable delete button
        deleteButton.active = true;
    }

    private void openLogsFolder() {
        try {
            // Picks the folder launcher by substring of the lowercased OS name. Anything
            // unrecognised falls back to the Desktop API.
            String os = System.getProperty("os.name").toLowerCase();
            String path = BattleLogger.getLogDirectory().toAbsolutePath().toString();

            if (os.contains("win")) {
                // The array form of exec passes the path as a single argument, so spaces in it do
                // not split it.
                Runtime.getRuntime().exec(new String[]{"explorer", path});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", path});
            } else if (os.contains("nix") || os.contains("nux")) {
                Runtime.getRuntime().exec(new String[]{"xdg-open", path});
            } else {
                // Fallback - let the desktop open the folder
                Desktop.getDesktop().open(BattleLogger.getLogDirectory().toFile());
            }
        } catch (Exception e) {
            // If can't open folder, copy path to clipboard for Minecraft client
            if (minecraft != null) {
                // On any failure, including an unsupported Desktop action, the path is copied to
                // the clipboard. A chat message is shown only when a player exists.
                minecraft.keyboardHandler.setClipboard(BattleLogger.getLogDirectory().toString());
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(
                        Component.translatable("gui.cobblemon-battle-extras.battle_logs.path_copied", BattleLogger.getLogDirectory()),
                        false
                    );
                }
            }
        }
    }

    private void deleteSelectedLog() {
        // Also guards the delete button when there is no valid selection.
        if (selectedLogIndex < 0 || selectedLogIndex >= logs.size()) return;

        BattleLogger.BattleLogEntry log = logs.get(selectedLogIndex);

        // Delete the log file
        if (BattleLogger.deleteLog(log.fileName)) {
            // Remove from list
            logs.remove(selectedLogIndex);

            // Adjust selection
            if (logs.isEmpty()) {
                // Clearing the lines makes render show the instruction text again, since it checks
                // currentLogContent.
                selectedLogIndex = -1;
                currentLogContent.clear();
                deleteButton.active = false;
            } else if (selectedLogIndex >= logs.size()) {
                // After deleting the last entry, the new last one is selected. Otherwise the same
                // index now holds the next entry. Deleting index 4 of 5 selects 3; deleting index
                // 2 of 5 reselects index 2, which is the former index 3.
                selectLog(logs.size() - 1);
            } else {
                selectLog(selectedLogIndex);
            }
        }
    }

    private boolean isMouseOverListItem(int mouseX, int mouseY, int itemY) {
        // The hover area matches the highlight height, so the 2-pixel gap between rows does not
        // count as hovering.
        return mouseX >= listX && mouseX < listX + listWidth &&
               mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT - 2;
    }

    private String truncateString(String str, int maxLength) {
        if (str == null) return "";
        if (str.length() <= maxLength) return str;
        // The result keeps the total length at maxLength. For 22, that is 19 characters plus
        // "...". maxLength must be at least 3.
        return str.substring(0, maxLength - 3) + "...";
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false; // Don't pause the game
    }

    /**
     * Open the GUI
     */
    public static void open() {
        // A new instance is created each time, so init fetches a fresh list of logs.
        Minecraft.getInstance().setScreen(new BattleLogScreen());
    }
}
