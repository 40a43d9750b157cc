/*
 * Draws the custom look of a battle menu and its keyboard-selection feedback. General action
 * buttons are styled by matching a tile's option key or label to an id and accent pair, then
 * painted as a rounded gradient box with an accent bar, a divider and a shadowed label. Icons are
 * hand-placed pixel art built from one-pixel fills, with a dark layer drawn first and coloured
 * layers on top. The highlight and tooltip paths read tile geometry through getters and skip any
 * tile with a non-positive position or size. They share static state: the selected index, the
 * selection type string, the last navigation time and the cached tile array.
 */
package name.modid.client;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * All state is static, so it is shared by every render call and persists between frames until
 * something overwrites it.
 */
public class CustomBattleController {

    /**
     * Index into the array returned by findBattleOptionTiles; drawButtonHighlight resets it to 0
     * when it is past the end, and its parity picks the arrow side.
     */
    private static int selectedButton = 0;
    /**
     * Compared against "switch" and "general" to enable switch tooltips and arrows on general
     * option tiles; the initial "none" matches neither.
     */
    private static String currentSelectionType = "none";
    /**
     * Millisecond timestamp; for 80 ms after it the highlight is not drawn, and the initial 0
     * means no delay on the first frame.
     */
    private static long lastNavigationTime = 0L;
    /**
     * Tiles used for hover hit-testing; when null or empty, hover tooltips do nothing and
     * isMouseOverAnyTile returns false.
     */
    private static Object[] cachedTiles = null;

    /**
     * Tests the categories in a fixed order and returns the first match, checking both the option
     * key and the lower-cased label, so a key or a label alone is enough. For example, a label
     * "Switch Out" whose key has no known marker still yields "switch". Anything unmatched becomes
     * "run". Forfeit and run share the same colours and differ only in the id that picks the icon.
     */
    private static GeneralActionButtonStyle resolveGeneralActionButtonStyle(Object tile, String label) {
        String key = getBattleOptionKey(tile);
        // A null label becomes empty so only the key can match; Locale.ROOT keeps lower-casing
        // independent of the user's locale.
        String lowerLabel = label == null ? "" : label.toLowerCase(Locale.ROOT);

        if (key.contains(".fight") || lowerLabel.contains("fight")) {
            return new GeneralActionButtonStyle("fight", -2006926, -7393724);
        }
        if (key.contains(".switch") || lowerLabel.contains("switch")) {
            return new GeneralActionButtonStyle("switch", -9644163, -13731004);
        }
        // Capture and bag options both map to the "catch" style and icon.
        if (key.contains(".capture") || key.contains(".bag") || lowerLabel.contains("catch") || lowerLabel.contains("capture") || lowerLabel.contains("bag")) {
            return new GeneralActionButtonStyle("catch", -998070, -6654940);
        }
        if (key.contains(".forfeit") || lowerLabel.contains("forfeit")) {
            return new GeneralActionButtonStyle("forfeit", -9262593, -13346145);
        }
        return new GeneralActionButtonStyle("run", -9262593, -13346145);
    }

    /**
     * Every colour comes from the theme blended toward a fixed tone, with larger blend weights
     * when hovered. A 26 pixel zone on the right is left free, with a 3 pixel accent bar one pixel
     * before it. For width 100 at x 0, the divider sits at 74, the accent bar at 70 to 73, and the
     * label is trimmed to 62 pixels.
     */
    private static void renderCustomGeneralActionButton(GuiGraphics graphics,
                                                        Font font,
                                                        int x,
                                                        int y,
                                                        int width,
                                                        int height,
                                                        String label,
                                                        GeneralActionButtonStyle style,
                                                        boolean hovered,
                                                        boolean selected,
                                                        BattleUiThemePalette.Theme theme) {
        // Hover raises the blend toward the light tone from 0.26 to 0.36, so hovered buttons read
        // brighter at the same alpha.
        int baseTop = withAlpha(mixColors(theme.headerBgLight(), 0xFFF2F2F2, hovered ? 0.36f : 0.26f), 0xEE);
        int baseBottom = withAlpha(mixColors(theme.headerBg(), 0xFF5E616B, hovered ? 0.22f : 0.16f), 0xEC);
        int borderTop = withAlpha(mixColors(theme.borderHighlight(), 0xFFFFFFFF, hovered ? 0.40f : 0.24f), 0xFA);
        int borderBottom = withAlpha(mixColors(theme.borderColor(), 0xFF181A20, 0.42f), 0xF5);
        int innerSheen = withAlpha(mixColors(0xFFFFFFFF, style.accent(), 0.12f), hovered ? 0x70 : 0x58);
        // A selected button forces the text to opaque white instead of the blended header text
        // colour.
        int textColor = selected ? 0xFFFFFFFF : mixColors(theme.headerText(), 0xFFFFFFFF, 0.18f);
        int textShadow = withAlpha(theme.headerTextShadow(), 0xDC);
        // Selection lightens the accent by 18 percent; the glow below then takes its alpha from
        // hover state.
        int accent = selected ? mixColors(style.accent(), 0xFFFFFFFF, 0.18f) : style.accent();
        int accentDark = style.accentDark();
        int accentGlow = withAlpha(accent, hovered ? 0x76 : 0x5A);
        int iconZoneWidth = 26;
        int accentWidth = 3;
        int iconSeparatorX = x + width - iconZoneWidth;
        int accentX = iconSeparatorX - accentWidth - 1;

        // The box is drawn first because every later fill paints over it; reordering would hide
        // the sheen, bar and divider.
        drawRoundedGradientBox(graphics, x, y, width, height, baseTop, baseBottom, borderTop, borderBottom);
        graphics.fill(x + 3, y + 2, x + width - 3, y + 4, innerSheen);
        // The glow bar is drawn full width and the dark bar is then inset one pixel on the left,
        // top and bottom, leaving the glow as a thin rim.
        graphics.fill(accentX, y + 2, accentX + accentWidth, y + height - 2, accentGlow);
        graphics.fill(accentX + 1, y + 3, accentX + accentWidth, y + height - 3, accentDark);
        // A dark column and a light column side by side form a bevelled divider between the label
        // area and the icon zone.
        graphics.fill(iconSeparatorX - 1, y + 4, iconSeparatorX, y + height - 4, withAlpha(theme.panelBgBottom(), 0x78));
        graphics.fill(iconSeparatorX, y + 4, iconSeparatorX + 1, y + height - 4, withAlpha(theme.borderHighlight(), 0x52));

        // The 12 pixels subtracted cover the 6 pixel left text inset plus some gap before the
        // accent bar.
        String trimmedLabel = font.plainSubstrByWidth(label, width - iconZoneWidth - 12);
        // The shadow is drawn one pixel right and down before the main text, so the text lands on
        // top of it.
        graphics.drawString(font, trimmedLabel, x + 7, y + 9, textShadow, false);
        graphics.drawString(font, trimmedLabel, x + 6, y + 8, textColor, false);
    }

    /**
     * Dispatches on the style id; any id not listed falls through to the run icon, the same as
     * "run".
     */
    private static void renderGeneralActionIcon(GuiGraphics graphics,
                                                String id,
                                                int centerX,
                                                int centerY,
                                                int accentColor,
                                                int detailColor,
                                                int shadowColor) {
        switch (id) {
            case "fight":
                renderFightIcon(graphics, centerX, centerY, accentColor, detailColor, shadowColor);
                break;
            case "switch":
                renderSwitchIcon(graphics, centerX, centerY, accentColor, detailColor, shadowColor);
                break;
            case "catch":
                renderCatchIcon(graphics, centerX, centerY, accentColor, detailColor, shadowColor);
                break;
            case "forfeit":
                renderForfeitIcon(graphics, centerX, centerY, accentColor, detailColor, shadowColor);
                break;
            case "run":
            default:
                renderRunIcon(graphics, centerX, centerY, accentColor, detailColor, shadowColor);
                break;
        }
    }

    /**
     * Draws the fight icon from fills placed relative to the centre, within about 6 pixels left or
     * right and 7 down; shadow strips go first so the accent and detail fills sit over them.
     */
    private static void renderFightIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        graphics.fill(centerX - 6, centerY - 6, centerX - 2, centerY - 5, shadowColor);
        graphics.fill(centerX + 2, centerY - 6, centerX + 6, centerY - 5, shadowColor);
        graphics.fill(centerX - 5, centerY - 5, centerX + 4, centerY - 4, accentColor);
        graphics.fill(centerX - 4, centerY - 4, centerX + 5, centerY - 3, accentColor);
        graphics.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 5, detailColor);
        graphics.fill(centerX - 5, centerY + 3, centerX + 2, centerY + 5, accentColor);
        graphics.fill(centerX - 3, centerY + 5, centerX + 4, centerY + 7, accentColor);
        graphics.fill(centerX - 6, centerY - 1, centerX - 4, centerY + 1, detailColor);
        graphics.fill(centerX + 4, centerY - 1, centerX + 6, centerY + 1, detailColor);
    }

    /**
     * Draws a shadow layer first, then the coloured arrows over it, mostly one row higher. The
     * short detail lines afterwards repaint part of each accent line, so their order matters.
     */
    private static void renderSwitchIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        drawIconHLine(graphics, centerX - 4, centerY - 3, 5, shadowColor);
        drawIconPixel(graphics, centerX + 1, centerY - 4, shadowColor);
        drawIconPixel(graphics, centerX + 2, centerY - 5, shadowColor);
        drawIconPixel(graphics, centerX + 3, centerY - 4, shadowColor);
        drawIconHLine(graphics, centerX - 5, centerY + 2, 5, shadowColor);
        drawIconPixel(graphics, centerX - 2, centerY + 1, shadowColor);
        drawIconPixel(graphics, centerX - 3, centerY, shadowColor);
        drawIconPixel(graphics, centerX - 4, centerY + 1, shadowColor);
        drawIconHLine(graphics, centerX - 5, centerY - 4, 6, accentColor);
        drawIconPixel(graphics, centerX + 1, centerY - 5, detailColor);
        drawIconPixel(graphics, centerX + 2, centerY - 6, detailColor);
        drawIconPixel(graphics, centerX + 3, centerY - 5, detailColor);
        drawIconHLine(graphics, centerX, centerY - 4, 2, detailColor);
        drawIconHLine(graphics, centerX - 1, centerY + 1, 6, accentColor);
        drawIconPixel(graphics, centerX - 3, centerY + 1, detailColor);
        drawIconPixel(graphics, centerX - 4, centerY, detailColor);
        drawIconPixel(graphics, centerX - 5, centerY + 1, detailColor);
        drawIconHLine(graphics, centerX - 1, centerY + 1, 2, detailColor);
    }

    /**
     * The outline rows of widths 7, 11, 13 (five rows), 11 and 7 form a disc spanning 13 pixels;
     * inner rows are inset one pixel. Later fills replace earlier ones, so the row above the
     * centre ends lightened and the centre row ends as an outline band.
     */
    private static void renderCatchIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        // Outline is the shadow colour pushed 45 percent toward black, and the lower half uses the
        // accent pushed toward a dark tone.
        int outline = mixColors(shadowColor, 0xFF000000, 0.45f);
        int lowerFill = mixColors(accentColor, 0xFF1A1D24, 0.34f);
        drawIconHLine(graphics, centerX - 3, centerY - 5, 7, outline);
        drawIconHLine(graphics, centerX - 5, centerY - 4, 11, outline);
        drawIconHLine(graphics, centerX - 6, centerY - 3, 13, outline);
        drawIconHLine(graphics, centerX - 6, centerY - 2, 13, outline);
        drawIconHLine(graphics, centerX - 6, centerY - 1, 13, outline);
        drawIconHLine(graphics, centerX - 6, centerY, 13, outline);
        drawIconHLine(graphics, centerX - 6, centerY + 1, 13, outline);
        drawIconHLine(graphics, centerX - 5, centerY + 2, 11, outline);
        drawIconHLine(graphics, centerX - 3, centerY + 3, 7, outline);

        drawIconHLine(graphics, centerX - 3, centerY - 4, 7, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY - 3, 11, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY - 2, 11, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY - 1, 11, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY, 11, accentColor);
        drawIconHLine(graphics, centerX - 5, centerY + 1, 11, lowerFill);
        drawIconHLine(graphics, centerX - 4, centerY + 2, 9, lowerFill);
        drawIconHLine(graphics, centerX - 5, centerY - 1, 11, mixColors(detailColor, 0xFFFFFFFF, 0.18f));
        drawIconHLine(graphics, centerX - 5, centerY, 11, outline);

        // A 3 by 3 centre button: outline rows above and below, an accent middle row, then a white
        // centre pixel painted last.
        drawIconPixel(graphics, centerX - 1, centerY - 1, outline);
        drawIconPixel(graphics, centerX, centerY - 1, outline);
        drawIconPixel(graphics, centerX + 1, centerY - 1, outline);
        drawIconPixel(graphics, centerX - 1, centerY + 1, outline);
        drawIconPixel(graphics, centerX, centerY + 1, outline);
        drawIconPixel(graphics, centerX + 1, centerY + 1, outline);
        drawIconPixel(graphics, centerX - 1, centerY, accentColor);
        drawIconPixel(graphics, centerX, centerY, accentColor);
        drawIconPixel(graphics, centerX + 1, centerY, accentColor);
        drawIconPixel(graphics, centerX, centerY, 0xFFFFFFFF);
    }

    /**
     * Every shadow fill sits exactly one row below its coloured counterpart, for example the
     * shadow stroke at centreY - 2 under the accent stroke at centreY - 3, giving a one-pixel drop
     * shadow.
     */
    private static void renderRunIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        drawIconHLine(graphics, centerX - 6, centerY - 2, 3, shadowColor);
        drawIconHLine(graphics, centerX - 7, centerY, 4, shadowColor);
        drawIconPixel(graphics, centerX, centerY - 5, shadowColor);
        drawIconPixel(graphics, centerX + 1, centerY - 4, shadowColor);
        drawIconHLine(graphics, centerX - 1, centerY - 3, 4, shadowColor);
        drawIconPixel(graphics, centerX - 2, centerY - 2, shadowColor);
        drawIconPixel(graphics, centerX + 3, centerY - 2, shadowColor);
        drawIconHLine(graphics, centerX - 1, centerY - 1, 4, shadowColor);
        drawIconHLine(graphics, centerX + 1, centerY, 4, shadowColor);
        drawIconPixel(graphics, centerX - 1, centerY + 1, shadowColor);
        drawIconPixel(graphics, centerX, centerY + 2, shadowColor);
        drawIconPixel(graphics, centerX + 1, centerY + 3, shadowColor);
        drawIconHLine(graphics, centerX + 2, centerY + 4, 4, shadowColor);

        drawIconHLine(graphics, centerX - 6, centerY - 3, 3, accentColor);
        drawIconHLine(graphics, centerX - 7, centerY - 1, 4, accentColor);
        drawIconPixel(graphics, centerX, centerY - 6, detailColor);
        drawIconPixel(graphics, centerX + 1, centerY - 5, detailColor);
        drawIconHLine(graphics, centerX - 1, centerY - 4, 4, detailColor);
        drawIconPixel(graphics, centerX - 2, centerY - 3, detailColor);
        drawIconPixel(graphics, centerX + 3, centerY - 3, detailColor);
        drawIconHLine(graphics, centerX - 1, centerY - 2, 4, accentColor);
        drawIconHLine(graphics, centerX + 1, centerY - 1, 4, accentColor);
        drawIconPixel(graphics, centerX - 1, centerY, detailColor);
        drawIconPixel(graphics, centerX, centerY + 1, detailColor);
        drawIconPixel(graphics, centerX + 1, centerY + 2, detailColor);
        drawIconHLine(graphics, centerX + 2, centerY + 3, 4, detailColor);
    }

    /**
     * The shadow layer sits one pixel right and, for the flag rows, one row below the coloured
     * layer, so the pole and flag get a diagonal drop shadow.
     */
    private static void renderForfeitIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        drawIconVLine(graphics, centerX - 5, centerY - 6, 12, shadowColor);
        drawIconHLine(graphics, centerX - 4, centerY - 5, 8, shadowColor);
        drawIconHLine(graphics, centerX - 3, centerY - 4, 8, shadowColor);
        drawIconHLine(graphics, centerX - 2, centerY - 3, 7, shadowColor);
        drawIconHLine(graphics, centerX - 4, centerY + 2, 6, shadowColor);

        drawIconVLine(graphics, centerX - 6, centerY - 6, 12, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY - 6, 8, accentColor);
        // The second flag row lightens the accent by 16 percent to give the flag some shading.
        drawIconHLine(graphics, centerX - 4, centerY - 5, 8, mixColors(accentColor, 0xFFFFFFFF, 0.16f));
        drawIconHLine(graphics, centerX - 3, centerY - 4, 7, detailColor);
        drawIconHLine(graphics, centerX - 2, centerY - 3, 6, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY + 1, 5, accentColor);
    }

    /**
     * Fill bounds are end-exclusive, so this covers exactly one pixel.
     */
    private static void drawIconPixel(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 1, y + 1, color);
    }

    /**
     * Covers width pixels starting at x on a single row.
     */
    private static void drawIconHLine(GuiGraphics graphics, int x, int y, int width, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
    }

    /**
     * Covers height pixels starting at y in a single column.
     */
    private static void drawIconVLine(GuiGraphics graphics, int x, int y, int height, int color) {
        graphics.fill(x, y, x + 1, y + height, color);
    }

    /**
     * Uses a corner radius of 3: two crossing rectangles leave the 3 by 3 corner squares
     * unpainted, so the box looks rounded. For width 40 and height 20 the bars span x+3 to x+37
     * and y+3 to y+17.
     */
    private static void drawRoundedGradientBox(GuiGraphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int borderTop, int borderBottom) {
        int r = 3;

        // Rounded corner mask (solid filled cross shape)
        graphics.fill(x + r, y, x + width - r, y + height, 0xFF000000);
        // The opaque black base means translucent theme colours are blended over black rather than
        // over whatever is behind the button.
        graphics.fill(x, y + r, x + width, y + height - r, 0xFF000000);

        // Inner gradient fill
        graphics.fillGradient(x + r, y + 1, x + width - r, y + height - 1, topColor, bottomColor);
        // The second gradient covers the side strips that the first, narrower gradient leaves out.
        graphics.fillGradient(x + 1, y + r, x + width - 1, y + height - r, topColor, bottomColor);

        // Main Borders (inset from the mask to show the rounded corners)
        graphics.fillGradient(x + r, y, x + width - r, y + 1, borderTop, borderTop); // Top edge
        graphics.fillGradient(x + r, y + height - 1, x + width - r, y + height, borderBottom, borderBottom); // Bottom edge
        graphics.fillGradient(x, y + r, x + 1, y + height - r, borderTop, borderBottom); // Left edge
        graphics.fillGradient(x + width - 1, y + r, x + width, y + height - r, borderTop, borderBottom); // Right edge

        // Corner pixels
        graphics.fill(x + 1, y + 1, x + 2, y + 2, borderTop);
        graphics.fill(x + width - 2, y + 1, x + width - 1, y + 2, borderTop);
        graphics.fill(x + 1, y + height - 2, x + 2, y + height - 1, borderBottom);
        graphics.fill(x + width - 2, y + height - 2, x + width - 1, y + height - 1, borderBottom);
    }

    /**
     * Keeps the RGB bits of the colour and replaces the top byte; alpha is masked to 8 bits, so
     * withAlpha(0xFF123456, 0x80) gives 0x80123456.
     */
    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * The id chooses the icon in renderGeneralActionIcon; accent and accentDark colour the bar
     * beside the icon zone.
     */
    private record GeneralActionButtonStyle(String id, int accent, int accentDark) {
    }

    private record MoveTileVisualData(String moveName, int currentPp, int maxPp,
                                      boolean selectable, String categoryKey, int power,
                                      String moveTypeName, int typeColor, int typeTextureMultiplier) {
    }

    private record CategoryChipStyle(
        String label,
        int width,
        int bgTop,
        int bgBottom,
        int border,
        int text
    ) {
    }

    /**
     * Clears the tile caches and returns when there is no screen, the screen is not a battle GUI,
     * or no tiles are found. Hit-testing then walks cachedTiles, so nothing shows until that array
     * holds tiles. The first tile under the mouse that qualifies draws its tooltip and ends the
     * call, checking back button, then gimmick, then switch tile.
     */
    private static void renderMouseHoverTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        Screen currentScreen = Minecraft.getInstance().screen;
        if (currentScreen == null || !isBattleGUI(currentScreen)) {
            clearTileCaches();
            return;
        }

        Object[] newTiles = findBattleOptionTiles(currentScreen);
        if (newTiles == null || newTiles.length == 0) {
            clearTileCaches();
            return;
        }

        if (cachedTiles == null || cachedTiles.length == 0) {
            return;
        }

        for (Object tile : cachedTiles) {
            if (tile == null) continue;
            try {
                int tileX = getTileX(tile);
                int tileY = getTileY(tile);
                int tileWidth = getTileWidth(tile);
                int tileHeight = getTileHeight(tile);

                // Tiles at x or y of 0 or less, or with no size, are skipped, so a tile touching
                // the top or left screen edge gets no tooltip.
                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) continue;

                String tileClassName = tile.getClass().getName();

                // Bounds are inclusive on both ends, so a mouse exactly on the right or bottom
                // edge still counts as over the tile.
                if (mouseX >= tileX && mouseX <= tileX + tileWidth && mouseY >= tileY && mouseY <= tileY + tileHeight) {
                    if (tileClassName.contains("BackButton")) {
                        // The 4 pixel shift matches the offset drawButtonHighlight applies to back
                        // buttons, so both paths place this tooltip alike.
                        renderBackButtonTooltip(graphics, tileX + 4, tileY);
                        return;
                    }
                    if (isGimmickButton(tile)) {
                        renderGimmickTooltip(graphics, tile, tileX, tileY);
                        return;
                    }
                    // Switch tooltips only appear while the selection type is "switch", even if a
                    // switch tile is under the mouse.
                    if (currentSelectionType.equals("switch") && tileClassName.contains("SwitchTile")) {
                        renderSwitchMovesTooltip(graphics, tile, tileX, tileY, tileWidth, tileHeight);
                        return;
                    }
                }
            } catch (Throwable e) {
                // Skip this tile
            }
        }
    }

    /**
     * Applies the same skip rule and widening as drawButtonHighlight and returns true on the first
     * tile containing the point. A getter that throws makes that tile count as not hit.
     */
    private static boolean isMouseOverAnyTile(int mouseX, int mouseY) {
        if (cachedTiles == null || cachedTiles.length == 0) return false;

        for (Object tile : cachedTiles) {
            if (tile == null) continue;
            try {
                int tileX = getTileX(tile);
                int tileY = getTileY(tile);
                int tileWidth = getTileWidth(tile);
                int tileHeight = getTileHeight(tile);

                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) continue;

                String tileClassName = tile.getClass().getName();
                if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                    // Move, gimmick and dynamax tiles extend 10 pixels to the left; a tile at x
                    // 100, width 80 is tested from 90 to 190.
                    tileX -= 10;
                    tileWidth += 10;
                }

                if (mouseX >= tileX && mouseX <= tileX + tileWidth && mouseY >= tileY && mouseY <= tileY + tileHeight) {
                    return true;
                }
            } catch (Throwable e) {
                // Ignore
            }
        }
        return false;
    }

    /**
     * Reads the tiles fresh from the screen, then marks the selected one with arrows, or with a
     * translucent overlay for other tile kinds. Any exception, including an out-of-range index, is
     * caught and simply ends drawing for this frame.
     */
    private static void drawButtonHighlight(GuiGraphics graphics, Screen gui, int mouseX, int mouseY) {
        try {
            // With navigation at time t, a frame at t + 50 draws nothing and one at t + 80 draws
            // again.
            if (System.currentTimeMillis() - lastNavigationTime < 80L) return;

            Object[] tiles = findBattleOptionTiles(gui);
            if (tiles == null || tiles.length == 0) return;

            boolean mouseOverTile = isMouseOverAnyTile(mouseX, mouseY);
            // The reset is written back to the shared index, so the selection stays at 0 on later
            // frames too.
            if (selectedButton >= tiles.length) selectedButton = 0;

            Object selectedTile = tiles[selectedButton];
            if (selectedTile == null) return;

            int x = getTileX(selectedTile);
            int y = getTileY(selectedTile);
            int width = getTileWidth(selectedTile);
            int height = getTileHeight(selectedTile);

            if (x <= 0 || y <= 0 || width <= 0 || height <= 0) return;

            String tileClassName = selectedTile.getClass().getName();
            // The same 10 pixel left widening as in the hit test, so the arrows wrap the area left
            // of the tile as well.
            if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                x -= 10;
                width += 10;
            }

            // Back buttons shift 4 pixels right; the tooltip below uses this shifted x.
            if (tileClassName.contains("BackButton")) {
                x += 4;
            }

            // Render Selection Arrows instead of brightness overlay
            if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                // Even indices are treated as the left column and odd ones as the right, which
                // sets which side the arrows face.
                boolean isLeftColumn = selectedButton % 2 == 0;
                renderSelectionArrows(graphics, x, y, width, height, isLeftColumn);
            } else if (currentSelectionType.equals("general") && tileClassName.contains("BattleOptionTile")) {
                boolean isLeftColumn = selectedButton % 2 == 0;
                renderSelectionArrows(graphics, x, y, width, height, isLeftColumn);
            } else if (tileClassName.contains("BackButton")) {
                renderSelectionArrows(graphics, x, y, width, height, true);
            } else if (isGimmickButton(selectedTile)) {
                // Special highlight for gimmick if no other arrows render
                renderSelectionArrows(graphics, x, y, width, height, false);
            } else {
                // Subtle brightness highlight for other buttons
                int brightnessOverlay = 0x30FFFFFF;
                graphics.fill(x, y, x + width, y + height, brightnessOverlay);
            }

            // Keyboard tooltips are drawn only when the mouse is over none of the tiles, so the
            // hover path handles tooltips while the pointer sits on a tile.
            if (!mouseOverTile) {
                if (isGimmickButton(selectedTile)) {
                    renderGimmickTooltip(graphics, selectedTile, x, y);
                }

                if (tileClassName.contains("BackButton")) renderBackButtonTooltip(graphics, x, y);
                if (currentSelectionType.equals("switch") && tileClassName.contains("SwitchTile")) {
                    renderSwitchMovesTooltip(graphics, selectedTile, x, y, width, height);
                }
            }

        } catch (Throwable t) {
        }
    }

    /**
     * Reports true only when the action selection object's class name contains the switch
     * selection marker; a null selection or any exception gives false.
     */
    private static boolean isSwitchScreenActive(Screen screen) {
        try {
            Object actionSelection = getActionSelection(screen);
            if (actionSelection == null) return false;
            String selectionClassName = actionSelection.getClass().getName();
            return selectionClassName.contains("SwitchPokemonSelection");
        } catch (Throwable t) {
            return false;
        }
    }
}
