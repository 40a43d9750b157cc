/*
 * Draws move tooltips for a battle screen in three styles: a translucent rounded box with a
 * gradient border, an icon card that styles each line by its kind, and a fixed-size textured panel
 * that puts stats in a left column and wrapped description text in a right one. The icon card and
 * the textured panel classify lines from their text, a leading symbol character and, for a few
 * lines, the root style colour. Each of those two paths keeps a static cache of its parsed lines,
 * keyed on the identity of the caller's list and holding only the most recent list. Placement
 * either follows the cursor or sits above a given anchor row, and is then clamped to the
 * GUI-scaled window.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders custom-styled tooltips with a colored frame.
 */
public class CustomTooltipRenderer {
    // Default tooltip colors
    private static final int DEFAULT_BACKGROUND = 0xE0101828;
    private static final int DEFAULT_BORDER_START = 0xFF5050FF;
    private static final int DEFAULT_BORDER_END = 0xFF8040C0;
    private static final int MOVE_TITLE_SHADOW = 0xCC10182A;
    private static final int MOVE_TITLE_TEXT = 0xFFF2F6FF;
    private static final int MOVE_ROW_SHADOW = 0xB010182A;
    private static final int MOVE_TYPE_TEXT = 0xFFC5D2E8;
    private static final int MOVE_TYPE_SEPARATOR = 0xFF7F90A8;
    private static final int MOVE_BODY_VEIL = 0x4E10182A;
    private static final int MOVE_BODY_VEIL_STRONG = 0x6410182A;
    private static final int MOVE_TEXT_HIGHLIGHT = 0xFFE4EBF9;
    private static final int MOVE_TEXT_NEUTRAL = 0xFFD2DBEC;
    private static final int MOVE_FRAME_INNER = 0x66D6E0EF;
    private static final int MOVE_FRAME_CORNER = 0xB8F0F5FF;
    private static final int MOVE_HEADER_STRIP = 0x5A24344A;
    private static final int MOVE_TYPE_STRIP = 0x4A233145;
    private static final int MOVE_LOWER_STRIP = 0x48213042;
    private static final int MOVE_HEADER_GLOW = 0x96CFDDF1;
    private static final int MOVE_HEADER_GLOW_SOFT = 0x5DABC2DE;
    private static final int MOVE_STAT_ROW_A = 0x2A1A2A3F;
    private static final int MOVE_STAT_ROW_B = 0x351D2F45;
    private static final int MOVE_STAT_EDGE = 0x94D7E4F8;
    private static final int MOVE_EFFECT_CHIP = 0x3B293D5A;
    private static final int MOVE_EFFECT_EDGE = 0x88DCE8F9;
    private static final int MOVE_DESC_ROW = 0x211A273C;
    private static final int MOVE_DESC_TEXT = 0xFFE8EEFC;
    private static final int MOVE_EFFECTIVENESS_TOP_GAP = 1;
    private static final int MOVE_EFFECTIVENESS_TEXT_INSET = 2;
    private static final int MOVE_SEPARATOR_FADE_SEGMENTS = 5;
    private static final int MOVE_PRIORITY_TEXT_X_OFFSET = 2;
    /**
     * Depth offset that drawRoundedTooltipBox applies inside its own push/pop and that the text
     * passes apply too. In the icon card it stacks on MOVE_TOOLTIP_BASE_Z because the pose scale
     * leaves z at 1, so both the box and the content end up at depth 8400.
     */
    private static final int DEFAULT_TOOLTIP_Z = 400;
    private static final int MOVE_TOOLTIP_BASE_Z = 8000;
    /**
     * Radius in pixels for the stepped corners. drawRoundedTooltipBox fills corner wedges from
     * offset 2 up to this value, so the corner shape depends on it being at least 2.
     */
    private static final int CORNER_RADIUS = 3;  // Radius for rounded corners
    /**
     * Minimum gap kept between an anchored or cursor-following move tooltip and the screen edges.
     */
    private static final int TOOLTIP_MARGIN = 4;

    // Separator colors
    private static final int SEPARATOR_COLOR = 0x60FFFFFF;
    private static final int SEPARATOR_ACCENT = 0x40FFFFFF;
    /**
     * Layout cache for the icon card. The list is compared by reference, and the three arrays
     * below run parallel to it with one entry per line, so they are valid only while their length
     * equals the list size. Starting them as empty arrays lets the length checks run before the
     * first layout without null checks.
     */
    private static List<Component> cachedIconTooltipLinesRef = null;
    private static int cachedIconTooltipUnscaledWidth = 0;
    private static int cachedIconTooltipUnscaledHeight = 0;
    private static String[] cachedIconTooltipLineStrings = new String[0];
    private static byte[] cachedIconTooltipLineKinds = new byte[0];
    private static int[] cachedIconTooltipOverrideColors = new int[0];

    /**
     * Line kinds that classifyMoveLine stores per line in cachedIconTooltipLineKinds. The card
     * uses them to choose row backgrounds, vertical spacing and how the text is drawn.
     * MOVE_LINE_EFFECTIVENESS further down belongs to this set.
     */
    private static final byte MOVE_LINE_EMPTY = 0;
    private static final byte MOVE_LINE_DEFAULT = 1;
    private static final byte MOVE_LINE_DESCRIPTION = 2;
    private static final byte MOVE_LINE_STAT = 3;
    /**
     * Description lines are drawn at 90% size and step 9 pixels instead of 10. The layout cache
     * scales their measured width by the same factor so the card width matches what is drawn.
     */
    private static final float DESC_SCALE = 0.9F;
    private static final int DESC_LINE_HEIGHT = 9;
    private static final byte MOVE_LINE_EFFECTIVENESS = 4;

    /**
     * Leading glyphs that mark stat lines. getLeadingMoveSymbol looks for them after skipping
     * whitespace and bullets; cleanStatText removes them anywhere in a stat string, and
     * stripLeadingSymbols removes them only from the front.
     */
    private static final char MOVE_SYMBOL_POWER = '\u2694';
    private static final char MOVE_SYMBOL_ACCURACY = '\u25CE';
    private static final char MOVE_SYMBOL_STAR = '\u2605';
    private static final char MOVE_SYMBOL_PP = '\u2726';
    private static final char MOVE_SYMBOL_PP_ALT = '\u2666';
    private static final char MOVE_SYMBOL_PRIORITY = '\u26A1';
    /**
     * Maximum pixel width of a wrapped description line in the textured panel, measured in
     * unscaled texture space before the panel scale is applied.
     */
    private static final int VANILLA_DESC_WRAP_WIDTH = 110;
    /**
     * Cache for the textured panel. It is matched on list identity alone, so a list changed in
     * place is not parsed again.
     */
    private static List<Component> cachedVanillaTooltipLinesRef = null;
    private static VanillaTooltipData cachedVanillaTooltipData = null;

    /**
     * Renders a tooltip at the given position with a colored frame
     * @param graphics GuiGraphics context
     * @param lines List of text lines to display
     * @param mouseX Mouse X position
     * @param mouseY Mouse Y position
     * @param borderColor The primary border color (will create gradient from this)
     */
    public static void renderTooltip(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY, int borderColor) {
        // An empty list draws nothing; the measuring below relies on there being at least one
        // line.
        if (lines.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        // Calculate tooltip dimensions
        int maxWidth = 0;
        for (Component line : lines) {
            int width = font.width(line);
            if (width > maxWidth) maxWidth = width;
        }

        // Width is the widest line plus 6 pixels on each side. Height is 10 per line plus 12
        // padding, plus 2 for the gap under the first line when there is more than one line. Three
        // lines at most 80 wide give 92 by 44.
        int tooltipWidth = maxWidth + 12;
        int tooltipHeight = lines.size() * 10 + 12;
        if (lines.size() > 1) {
            tooltipHeight += 2;
        }

        // Position tooltip
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Starts 12 pixels right of the cursor and 12 pixels above it.
        int x = mouseX + 12;
        int y = mouseY - 12;

        // Keep on screen
        if (x + tooltipWidth > screenWidth) {
            // On right overflow the tooltip flips so its right edge sits 4 pixels left of the
            // cursor.
            x = mouseX - tooltipWidth - 4;
        }
        // The bottom fit runs before the top clamp, so a tooltip taller than the screen keeps its
        // top at 4 and extends past the bottom.
        if (y + tooltipHeight > screenHeight) {
            y = screenHeight - tooltipHeight;
        }
        if (y < 4) {
            y = 4;
        }

        // Blending is needed for the translucent background and border colours; it is switched off
        // again at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Draw background and border
        int borderStart = borderColor;
        // The border gradient runs from the given colour to the same colour at 60% brightness,
        // with alpha unchanged.
        int borderEnd = darkenColor(borderColor, 0.6f);

        // Draw rounded tooltip box
        drawRoundedTooltipBox(graphics, x, y, tooltipWidth, tooltipHeight, DEFAULT_BACKGROUND, borderStart, borderEnd);

        // Draw text
        graphics.pose().pushPose();
        // Text is pushed to the same depth offset the box uses inside drawRoundedTooltipBox and is
        // drawn after the box.
        graphics.pose().translate(0, 0, DEFAULT_TOOLTIP_Z);

        // Text starts 6 pixels inside the box, steps 10 per line and adds 2 after the first line,
        // which matches the height worked out above.
        int textY = y + 6;
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            graphics.drawString(font, line, x + 6, textY, 0xFFFFFFFF, true);
            textY += 10;

            if (i == 0 && lines.size() > 1) {
                textY += 2;
            }
        }

        graphics.pose().popPose();
        RenderSystem.disableBlend();
    }

    /**
     * Renders a tooltip with type-specific colors
     */
    public static void renderMoveTooltip(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY, int typeHue) {
        // Use the type's RGB color with full alpha as border color
        int borderColor = 0xFF000000 | (typeHue & 0x00FFFFFF);
        // The top byte of the type colour is discarded and replaced by full alpha, so 0x00FF8800
        // becomes the border colour 0xFFFF8800.
        renderTooltip(graphics, lines, mouseX, mouseY, borderColor);
    }

    /**
     * Draws a single line as a small chip with the text centred in it; a null or blank component
     * draws nothing. The chip is 14 pixels tall and at least 34 wide, and it is kept 4 pixels
     * inside every screen edge.
     */
    public static void renderCompactCenteredTooltip(GuiGraphics graphics, Component line, int mouseX, int mouseY, int borderColor) {
        if (line == null || line.getString().isBlank()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int textWidth = font.width(line);
        // Width is the text plus 5 pixels a side, with a floor of 34. Text 60 wide gives 70; text
        // 10 wide gives 34, with the text centred 12 pixels in.
        int tooltipWidth = Math.max(34, textWidth + 10);
        int tooltipHeight = 14;

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int x = mouseX + 10;
        int y = mouseY - 12;
        // Right overflow flips the chip to the cursor's left. The clamps that follow then keep it
        // at least 4 pixels from the left and top edges, even when that puts it over the cursor.
        if (x + tooltipWidth > screenWidth - 4) {
            x = mouseX - tooltipWidth - 4;
        }
        if (x < 4) {
            x = 4;
        }
        if (y + tooltipHeight > screenHeight - 4) {
            y = screenHeight - tooltipHeight - 4;
        }
        if (y < 4) {
            y = 4;
        }

        int borderStart = borderColor;
        int borderEnd = darkenColor(borderColor, 0.6f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The background keeps its colour but takes alpha 235, a little more opaque than the box
        // drawn by renderTooltip.
        drawRoundedTooltipBox(graphics, x, y, tooltipWidth, tooltipHeight,
                setColorAlpha(DEFAULT_BACKGROUND, 235), borderStart, borderEnd);

        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, DEFAULT_TOOLTIP_Z);
        // The spare width is halved with integer division, so an odd remainder leaves the extra
        // pixel on the right.
        int textX = x + (tooltipWidth - textWidth) / 2;
        int textY = y + 3;
        graphics.drawString(font, line, textX, textY, 0xFFFFFFFF, true);
        graphics.pose().popPose();

        RenderSystem.disableBlend();
    }

    /**
     * Renders a move tooltip with type and category icons
     */
    public static void renderMoveTooltipWithIcons(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY,
                                                   int typeHue, ElementalType type, DamageCategory category) {
        // Passing -1 as the anchor selects cursor-following placement in the full overload.
        renderMoveTooltipWithIcons(graphics, lines, mouseX, mouseY, typeHue, type, category, -1);
    }

    /**
     * Renders a move tooltip with type and category icons, anchored near a target row.
     */
    public static void renderMoveTooltipWithIcons(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY,
                                                   int typeHue, ElementalType type, DamageCategory category,
                                                   int anchorBottomY) {
        if (lines.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Must run before the cached width, height and per-line arrays are read below. It rebuilds
        // them only when the list instance or its text has changed.
        ensureIconTooltipLayoutCache(lines, font);

        // The layout is computed unscaled and scaled through the pose, so only placement uses the
        // scaled size. A 150 by 100 card at scale 0.8 is placed as 120 by 80.
        float tooltipScale = BattleExtrasConfig.getMoveTooltipScale();

        // Compute layout in unscaled space.
        int unscaledWidth = cachedIconTooltipUnscaledWidth;
        int unscaledHeight = cachedIconTooltipUnscaledHeight;

        // Scale tooltip size
        int tooltipWidth = (int) (unscaledWidth * tooltipScale);
        int tooltipHeight = (int) (unscaledHeight * tooltipScale);

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int x;
        int y;

        // A non-negative anchor puts the card's bottom edge on that row and its left edge at the
        // cursor. Only the right, left and top edges are then kept on screen.
        if (anchorBottomY >= 0) {
            x = mouseX;
            y = anchorBottomY - tooltipHeight;
            if (x + tooltipWidth > screenWidth) {
                // Right overflow pulls the card back to leave TOOLTIP_MARGIN. The left clamp after
                // it wins if the card is wider than the screen.
                x = screenWidth - tooltipWidth - TOOLTIP_MARGIN;
            }
            if (x < TOOLTIP_MARGIN) {
                x = TOOLTIP_MARGIN;
            }
            if (y < TOOLTIP_MARGIN) {
                y = TOOLTIP_MARGIN;
            }
        } else {
            int[] pos = getMouseFollowTooltipPosition(mouseX, mouseY, tooltipWidth, tooltipHeight, screenWidth, screenHeight);
            x = pos[0];
            y = pos[1];
        }

        int borderColor = 0xFF000000 | (typeHue & 0x00FFFFFF);

        int borderStart = borderColor;
        int borderEnd = darkenColor(borderColor, 0.6f);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Draw custom tooltip shell with subtle transparency to keep battle context visible.
        graphics.pose().pushPose();
        // Translating first and scaling afterwards makes every coordinate below an unscaled card
        // coordinate with the top-left corner at 0,0. The base depth is not affected by the scale
        // because the z factor is 1.
        graphics.pose().translate(x, y, MOVE_TOOLTIP_BASE_Z);
        graphics.pose().scale(tooltipScale, tooltipScale, 1.0f);

        // The box adds its own 400 of depth inside a push/pop. The translate that follows moves
        // all later drawing to the same total depth, so the card content is drawn on the box.
        drawRoundedTooltipBox(graphics, 0, 0, unscaledWidth, unscaledHeight, DEFAULT_BACKGROUND, borderStart, borderEnd);
        graphics.pose().translate(0, 0, DEFAULT_TOOLTIP_Z);

        // Keep movepool card sections aligned, but let the outer tooltip context stay visible.
        int topWashEnd = Math.min(unscaledHeight - 2, 18);
        if (topWashEnd > 1) {
            graphics.fill(1, 1, unscaledWidth - 1, topWashEnd, setColorAlpha(borderStart, 34));
        }

        // The bottom wash covers the last 17 rows but never starts above row 1.
        int bottomWashStart = Math.max(1, unscaledHeight - 17);
        if (bottomWashStart < unscaledHeight - 1) {
            graphics.fill(1, bottomWashStart, unscaledWidth - 1, unscaledHeight - 1, setColorAlpha(borderEnd, 24));
        }

        // Fixed bands sit behind the title (rows 3 to 15) and the type row (rows 15 to 25). A
        // lower band covers the last rows and never starts above row 25.
        graphics.fill(3, 3, unscaledWidth - 3, 15, MOVE_HEADER_STRIP);
        graphics.fill(3, 15, unscaledWidth - 3, 25, MOVE_TYPE_STRIP);
        graphics.fill(3, Math.max(25, unscaledHeight - 38), unscaledWidth - 3, unscaledHeight - 5, MOVE_LOWER_STRIP);

        // Faded highlight lines sit under the top border at rows 4 and 5, and a softer one sits at
        // row 24 between the type row and the body.
        drawHorizontalLineWithFade(graphics, 5, unscaledWidth - 5, 4, MOVE_HEADER_GLOW, true, true);
        drawHorizontalLineWithFade(graphics, 5, unscaledWidth - 5, 5, MOVE_HEADER_GLOW_SOFT, true, true);
        drawHorizontalLineWithFade(graphics, 6, unscaledWidth - 6, 24, setColorAlpha(MOVE_HEADER_GLOW_SOFT, 120), true, true);

        // Inner frame one pixel inside the border. The top and left edges use the constant's own
        // alpha; the bottom and right edges use alpha 120.
        graphics.fill(2, 2, unscaledWidth - 2, 3, MOVE_FRAME_INNER);
        graphics.fill(2, unscaledHeight - 3, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_INNER, 120));
        graphics.fill(2, 2, 3, unscaledHeight - 2, MOVE_FRAME_INNER);
        graphics.fill(unscaledWidth - 3, 2, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_INNER, 120));

        // Five-pixel corner ticks run along both edges from each inner corner; the bottom two
        // corners use alpha 170.
        int cornerLen = 5;
        graphics.fill(2, 2, 2 + cornerLen, 3, MOVE_FRAME_CORNER);
        graphics.fill(2, 2, 3, 2 + cornerLen, MOVE_FRAME_CORNER);
        graphics.fill(unscaledWidth - 2 - cornerLen, 2, unscaledWidth - 2, 3, MOVE_FRAME_CORNER);
        graphics.fill(unscaledWidth - 3, 2, unscaledWidth - 2, 2 + cornerLen, MOVE_FRAME_CORNER);
        graphics.fill(2, unscaledHeight - 3, 2 + cornerLen, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        graphics.fill(2, unscaledHeight - 2 - cornerLen, 3, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        graphics.fill(unscaledWidth - 2 - cornerLen, unscaledHeight - 3, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));
        graphics.fill(unscaledWidth - 3, unscaledHeight - 2 - cornerLen, unscaledWidth - 2, unscaledHeight - 2, setColorAlpha(MOVE_FRAME_CORNER, 170));

        // The body veil spans from just below the type row to 5 rows above the bottom. Its darker
        // part covers the lowest 42 rows, or the whole body when the body is shorter. Nothing is
        // drawn when the card is too short to have a body.
        int bodyTop = 26;
        int bodyBottom = unscaledHeight - 5;
        if (bodyBottom > bodyTop) {
            graphics.fill(3, bodyTop, unscaledWidth - 3, bodyBottom, MOVE_BODY_VEIL);
            int statsVeilTop = Math.max(bodyTop, bodyBottom - 42);
            graphics.fill(4, statsVeilTop, unscaledWidth - 4, bodyBottom, MOVE_BODY_VEIL_STRONG);
        }

        // Draw text with icons.
        int textY = 6;
        // Content is inset 6 pixels on each side, so contentWidth is the card width less 12.
        int textX = 6;
        int contentWidth = unscaledWidth - 12;
        int statRowIndex = 0;
        boolean previousWasSeparator = false;
        String typeName = null;
        String categoryName = null;
        int typeTextWidth = 0;
        int separatorWidth = 0;
        // Names and widths for the type row are resolved once, outside the loop. This happens only
        // when both type and category are given, since only then is that row drawn with icons.
        if (type != null && category != null) {
            typeName = type.getDisplayName().getString();
            categoryName = category.getDisplayName().getString();
            typeTextWidth = font.width(typeName);
            separatorWidth = font.width(" | ");
        }

        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // Per-line data comes from the cache by index. The arrays match the list length
            // because the cache was checked or rebuilt above.
            String lineStr = cachedIconTooltipLineStrings[i];
            byte lineKind = cachedIconTooltipLineKinds[i];
            int forcedColor = cachedIconTooltipOverrideColors[i];
            // An empty line becomes a faded separator and advances 12 pixels: the usual 10 plus
            // the 2 per separator that the cached height reserves.
            if (lineStr.isEmpty()) {
                // Draw separator line with gradient fade
                drawFancySeparator(graphics, textX, textY + 3, contentWidth, borderStart);
                textY += 12;
                previousWasSeparator = true;
                continue;
            }

            // An effectiveness line directly after a separator gets one extra pixel, matching the
            // effectivenessGapCount term in the cached height.
            if (lineKind == MOVE_LINE_EFFECTIVENESS && previousWasSeparator) {
                textY += MOVE_EFFECTIVENESS_TOP_GAP;
            }
            previousWasSeparator = false;

            // Type | Category line - render icons directly
            if (i == 1 && type != null && category != null) {
                // Draw type icon and text
                renderTypeIcon(graphics, textX, textY, type);
                // The row is laid out as type icon 9 wide, a 2 pixel gap, the type name, " | ",
                // the category icon 12 wide, a 2 pixel gap and the category name. Each text is
                // drawn twice: a dark copy one pixel to the right first, then the coloured text
                // over it.
                int typeIconWidth = 9;
                graphics.drawString(font, typeName, textX + typeIconWidth + 3, textY, MOVE_ROW_SHADOW, true);
                graphics.drawString(font, typeName, textX + typeIconWidth + 2, textY, MOVE_TYPE_TEXT, true);

                // Draw "|" separator
                String separator = " | ";
                int separatorX = textX + typeIconWidth + 2 + typeTextWidth;
                graphics.drawString(font, separator, separatorX + 1, textY, MOVE_ROW_SHADOW, true);
                graphics.drawString(font, separator, separatorX, textY, MOVE_TYPE_SEPARATOR, true);

                // Draw category icon
                int categoryIconX = textX + typeIconWidth + 2 + typeTextWidth + separatorWidth;
                renderCategoryIcon(graphics, categoryIconX, textY, category);

                // Draw category text
                int categoryIconWidth = 12;
                graphics.drawString(font, categoryName, categoryIconX + categoryIconWidth + 3, textY, MOVE_ROW_SHADOW, true);
                graphics.drawString(font, categoryName, categoryIconX + categoryIconWidth + 2, textY, MOVE_TYPE_TEXT, true);
            } else {
                int lineTextX = textX;
                // Effectiveness lines are inset 2 pixels and priority lines another 2. The
                // priority shift is also added to that line's measured width in the cache.
                if (lineKind == MOVE_LINE_EFFECTIVENESS) {
                    lineTextX += MOVE_EFFECTIVENESS_TEXT_INSET;
                }
                if (isPriorityStatLine(lineStr)) {
                    lineTextX += MOVE_PRIORITY_TEXT_X_OFFSET;
                }

                // Stat rows alternate between two backgrounds by their own count, not by line
                // index, so the banding stays regular when other kinds of line sit between stat
                // rows. The first stat row uses MOVE_STAT_ROW_A.
                if (lineKind == MOVE_LINE_STAT) {
                    int rowTop = textY - 1;
                    int rowBottom = textY + 9;
                    int rowColor = (statRowIndex & 1) == 0 ? MOVE_STAT_ROW_A : MOVE_STAT_ROW_B;
                    graphics.fill(textX - 2, rowTop, textX + contentWidth + 2, rowBottom, rowColor);
                    graphics.fill(textX - 2, rowTop, textX - 1, rowBottom, setColorAlpha(MOVE_STAT_EDGE, 126));
                    statRowIndex++;
                } else if (lineKind == MOVE_LINE_EFFECTIVENESS) {
                    int rowTop = textY - 1;
                    int rowBottom = textY + 10;
                    graphics.fill(textX - 2, rowTop, textX + contentWidth + 2, rowBottom, MOVE_EFFECT_CHIP);
                    graphics.fill(textX - 2, rowTop, textX, rowBottom, setColorAlpha(MOVE_EFFECT_EDGE, 128));
                } else if (lineKind == MOVE_LINE_DESCRIPTION) {
                    graphics.fill(textX - 1, textY - 1, textX + contentWidth + 1, textY + 8, MOVE_DESC_ROW);
                }

                // The title and forced-colour lines are drawn from their plain string, so the
                // component's own colours are dropped. Descriptions are also drawn plain, scaled
                // to DESC_SCALE about their own origin, with a shadow copy offset by one pixel.
                if (i == 0) {
                    graphics.drawString(font, lineStr, lineTextX + 1, textY + 1, MOVE_TITLE_SHADOW, true);
                    graphics.drawString(font, lineStr, lineTextX, textY, MOVE_TITLE_TEXT, true);
                } else if (forcedColor != -1) {
                    graphics.drawString(font, lineStr, lineTextX + 1, textY, MOVE_ROW_SHADOW, true);
                    graphics.drawString(font, lineStr, lineTextX, textY, forcedColor, true);
                } else if (lineKind == MOVE_LINE_DESCRIPTION) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(lineTextX, textY, 0);
                    graphics.pose().scale(DESC_SCALE, DESC_SCALE, 1.0f);
                    graphics.drawString(font, lineStr, 1, 1, MOVE_ROW_SHADOW, true);
                    graphics.drawString(font, lineStr, 0, 0, MOVE_DESC_TEXT, true);
                    graphics.pose().popPose();
                }
                // This condition holds for exactly the lines that none of the three branches above
                // drew, so every line other than the icon row is drawn once. These lines keep the
                // component's styling, with white only as the fallback colour.
                if (i != 0 && forcedColor == -1 && lineKind != MOVE_LINE_DESCRIPTION) {
                    graphics.drawString(font, line, lineTextX, textY, 0xFFFFFFFF, true);
                }
            }

            // Description lines step 9 and all others step 10, matching the cached height.
            textY += lineKind == MOVE_LINE_DESCRIPTION ? DESC_LINE_HEIGHT : 10;

            // Draw subtle separator after first line
            if (i == 0 && lines.size() > 1) {
                drawSubtleSeparator(graphics, textX, textY, contentWidth, borderStart);
                textY += 4;
            }
        }

        graphics.pose().popPose();
        RenderSystem.disableBlend();
    }

    /**
     * Returns a colour for lines that must ignore their own styling (crit stat rows) or -1 for
     * none. Because -1 is also opaque white, white cannot serve as an override colour.
     */
    private static int getMoveLineOverrideColor(Component line, String lineText, byte lineKind, String lower) {
        if (lineKind == MOVE_LINE_STAT && isCritStatLine(line, lineText, lower)) {
            return MOVE_TEXT_NEUTRAL;
        }
        return -1;
    }

    private static byte classifyMoveLine(String lineText, String lower, int index) {
        if (lineText == null || lineText.isEmpty()) {
            return MOVE_LINE_EMPTY;
        }
        if (isMoveStatLine(lineText, lower)) {
            return MOVE_LINE_STAT;
        }
        if (isMoveEffectivenessLine(lower)) {
            return MOVE_LINE_EFFECTIVENESS;
        }
        if (index >= 2) {
            return MOVE_LINE_DESCRIPTION;
        }
        return MOVE_LINE_DEFAULT;
    }

    /**
     * A line is a stat when its first visible character is one of the stat symbols, or when the
     * lowercased text contains any of the keys below. "has no effect" does not match, because
     * "effect:" needs the colon.
     */
    private static boolean isMoveStatLine(String lineText, String lower) {
        if (isMoveStatSymbol(getLeadingMoveSymbol(lineText))) {
            return true;
        }
        return lower.contains("power:") || lower.contains("accuracy:") ||
            lower.contains("priority:") || lower.contains("crit chance") ||
            lower.contains("pp:") || lower.contains("effect:");
    }

    /**
     * This check lowercases the text itself, unlike the checks that take a pre-lowercased string,
     * because it is called with the raw line text.
     */
    private static boolean isPriorityStatLine(String lineText) {
        if (lineText == null || lineText.isEmpty()) {
            return false;
        }
        if (getLeadingMoveSymbol(lineText) == MOVE_SYMBOL_PRIORITY) {
            return true;
        }
        return lineText.toLowerCase(Locale.ROOT).contains("priority:");
    }

    private static boolean isMoveEffectivenessLine(String lower) {
        // Prefix checks run on both the lowercased line and the same line with leading symbols
        // stripped, so a bulleted "• super effective" still matches. The bare "effective" prefix
        // is checked only on the unstripped text.
        String stripped = stripLeadingSymbols(lower);
        return containsEffectivenessMultiplier(lower) ||
            lower.startsWith("effective") ||
            lower.startsWith("not very effective") ||
            lower.startsWith("super effective") ||
            lower.startsWith("extremely effective") ||
            lower.startsWith("has no effect") ||
            lower.startsWith("no effect") ||
            lower.startsWith("immune") ||
            stripped.startsWith("not very effective") ||
            stripped.startsWith("super effective") ||
            stripped.startsWith("extremely effective") ||
            stripped.startsWith("has no effect") ||
            stripped.startsWith("no effect") ||
            stripped.startsWith("immune");
    }

    /**
     * These are plain substring tests, so a multiplier anywhere in the line counts, and a longer
     * number also matches a shorter key: "x10" contains "x1", and "x0.5" contains "x0".
     */
    private static boolean containsEffectivenessMultiplier(String lower) {
        return lower.contains("×0.25") || lower.contains("x0.25") ||
            lower.contains("×0.5") || lower.contains("x0.5") ||
            lower.contains("×0") || lower.contains("x0") ||
            lower.contains("×1") || lower.contains("x1") ||
            lower.contains("×2") || lower.contains("x2") ||
            lower.contains("×4") || lower.contains("x4");
    }

    /**
     * Accepts six glyphs as stat markers, with two alternatives for PP.
     */
    private static boolean isMoveStatSymbol(char symbol) {
        return symbol == MOVE_SYMBOL_POWER || symbol == MOVE_SYMBOL_ACCURACY ||
            symbol == MOVE_SYMBOL_PRIORITY || symbol == MOVE_SYMBOL_STAR ||
            symbol == MOVE_SYMBOL_PP || symbol == MOVE_SYMBOL_PP_ALT;
    }

    /**
     * Returns the first character that is neither whitespace nor a bullet, or '\0' for null, empty
     * or blank text. '\0' matches none of the symbol constants, so such lines fall through to the
     * keyword checks.
     */
    private static char getLeadingMoveSymbol(String text) {
        if (text == null || text.isEmpty()) {
            return '\0';
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && ch != '•') {
                return ch;
            }
        }
        return '\0';
    }

    /**
     * A star-led line is a crit row unless its root style is light purple, which marks it as an
     * effect row instead. Lines without the star are crit rows only when they mention "crit
     * chance".
     */
    private static boolean isCritStatLine(Component line, String lineText, String lower) {
        if (getLeadingMoveSymbol(lineText) == MOVE_SYMBOL_STAR) {
            return !hasExactColor(line, ChatFormatting.LIGHT_PURPLE);
        }
        return lower.contains("crit chance");
    }

    /**
     * Used only by the textured panel, to route star lines into the effect slot.
     */
    private static boolean isEffectStatLine(Component line, String lower) {
        return hasExactColor(line, ChatFormatting.LIGHT_PURPLE) || lower.contains("effect:");
    }

    /**
     * Compares only the component's root style colour with the formatting code's RGB value, so
     * colours set on child components are not seen. Formatting codes without a colour, such as
     * bold, never match.
     */
    private static boolean hasExactColor(Component line, ChatFormatting color) {
        Integer expected = color.getColor();
        if (expected == null || line == null) {
            return false;
        }

        TextColor styleColor = line.getStyle().getColor();
        return styleColor != null && styleColor.getValue() == expected;
    }

    private static void ensureIconTooltipLayoutCache(List<Component> lines, Font font) {
        // Fast path: the same list instance with arrays of matching length means there is nothing
        // to do. A list whose text changed in place but whose size did not is therefore not parsed
        // again.
        if (cachedIconTooltipLinesRef == lines &&
            cachedIconTooltipLineStrings.length == lines.size() &&
            cachedIconTooltipLineKinds.length == lines.size() &&
            cachedIconTooltipOverrideColors.length == lines.size()) {
            return;
        }

        // A different list carrying the same text adopts the cached layout without measuring
        // again. Only the strings are compared, so a change in styling alone keeps the old kinds
        // and override colours.
        if (isIconTooltipContentUnchanged(lines)) {
            cachedIconTooltipLinesRef = lines;
            return;
        }

        int maxWidth = 0;
        int separatorCount = 0;
        int effectivenessGapCount = 0;
        int descLineCount = 0;
        String[] lineStrings = new String[lines.size()];
        byte[] lineKinds = new byte[lines.size()];
        int[] overrideColors = new int[lines.size()];

        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            String lineStr = line.getString();
            String lower = lineStr.toLowerCase(Locale.ROOT);
            lineStrings[i] = lineStr;

            byte lineKind = classifyMoveLine(lineStr, lower, i);
            lineKinds[i] = lineKind;
            overrideColors[i] = getMoveLineOverrideColor(line, lineStr, lineKind, lower);

            // Width rules: description lines count at 90% of their font width, truncated. Priority
            // lines add their 2 pixel shift. Line index 1 adds 22 for the type-row icons, whether
            // or not icons are drawn later.
            int width;
            if (lineKind == MOVE_LINE_DESCRIPTION) {
                width = (int) (font.width(line) * DESC_SCALE);
                descLineCount++;
            } else {
                width = font.width(line);
                if (isPriorityStatLine(lineStr)) {
                    width += MOVE_PRIORITY_TEXT_X_OFFSET;
                }
                if (i == 1) {
                    width += 22;
                }
            }

            if (width > maxWidth) maxWidth = width;
            if (lineStr.isEmpty()) separatorCount++;
            // Counts effectiveness lines that follow an empty line; each of them gets one extra
            // pixel when drawn.
            if (i > 0 && lineKind == MOVE_LINE_EFFECTIVENESS && lineKinds[i - 1] == MOVE_LINE_EMPTY) {
                effectivenessGapCount++;
            }
        }

        // Height is 10 per ordinary line and 9 per description line, plus 14 padding, plus 2 when
        // there are several lines, plus 2 per separator and 1 per effectiveness gap. Title, type
        // row, empty, stat, empty, effectiveness gives 6*10+14+2+2*2+1 = 81. Width is the widest
        // line plus 16.
        int nonDescLineCount = lines.size() - descLineCount;
        int unscaledWidth = maxWidth + 16;
        int unscaledHeight = nonDescLineCount * 10 + (descLineCount * DESC_LINE_HEIGHT) + 14;
        if (lines.size() > 1) {
            unscaledHeight += 2;
        }
        unscaledHeight += separatorCount * 2;
        unscaledHeight += effectivenessGapCount * MOVE_EFFECTIVENESS_TOP_GAP;

        // All six fields are replaced together, so the reference and the arrays always describe
        // the same list.
        cachedIconTooltipLinesRef = lines;
        cachedIconTooltipUnscaledWidth = unscaledWidth;
        cachedIconTooltipUnscaledHeight = unscaledHeight;
        cachedIconTooltipLineStrings = lineStrings;
        cachedIconTooltipLineKinds = lineKinds;
        cachedIconTooltipOverrideColors = overrideColors;
    }

    /**
     * True only when the list has the cached length and every line's string equals the cached
     * string.
     */
    private static boolean isIconTooltipContentUnchanged(List<Component> lines) {
        if (cachedIconTooltipLineStrings.length != lines.size()
            || cachedIconTooltipLineKinds.length != lines.size()
            || cachedIconTooltipOverrideColors.length != lines.size()) {
            return false;
        }

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).getString();
            if (!line.equals(cachedIconTooltipLineStrings[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a fancy separator line with gradient fade to center
     */
    private static void drawFancySeparator(GuiGraphics graphics, int x, int y, int width, int accentColor) {
        // The separator splits at the centre. Each half is inset 4 pixels from the outer edge,
        // stops 5 short of the centre and fades out toward its outer end, and a single lighter
        // pixel marks the centre. At x 6 with width 100, the halves span 10 to 51 and 61 to 102,
        // with the dot at 56.
        int centerX = x + width / 2;
        // The accent is pulled 34% toward opaque white for the line and 46% for the dot. Halves
        // that would be empty on a narrow card are skipped.
        int lineColor = mixColors(accentColor, 0xFFFFFFFF, 0.34f);

        int leftStart = x + 4;
        int leftEnd = centerX - 5;
        int rightStart = centerX + 5;
        int rightEnd = x + width - 4;

        // Left half fades toward center.
        if (leftEnd > leftStart) {
            drawHorizontalLineWithFade(graphics, leftStart, leftEnd, y + 1, lineColor, true, false);
        }

        // Right half mirrors left half.
        if (rightEnd > rightStart) {
            drawHorizontalLineWithFade(graphics, rightStart, rightEnd, y + 1, lineColor, false, true);
        }

        // Small center break keeps the separator minimal and clean.
        int dotColor = mixColors(accentColor, 0xFFFFFFFF, 0.46f);
        graphics.fill(centerX, y + 1, centerX + 1, y + 2, dotColor);
    }

    private static void drawSubtleSeparator(GuiGraphics graphics, int x, int y, int width, int accentColor) {
        // Mixing toward fully transparent white lightens the accent and also cuts its alpha to
        // 80%, so an opaque accent yields alpha 204.
        int lineColor = mixColors(accentColor, 0x00FFFFFF, 0.20f);
        drawHorizontalLineWithFade(graphics, x, x + width, y, lineColor, true, true);
    }

    /**
     * Draws a one-pixel line with optional transparent ends. Each fade is a third of the length,
     * held between 2 and 10 pixels, and the rest of the line is solid. A 30 pixel line fades over
     * 10 pixels; a 4 pixel line fades over 2.
     */
    private static void drawHorizontalLineWithFade(GuiGraphics graphics, int startX, int endX, int y, int color,
                                                   boolean fadeLeft, boolean fadeRight) {
        int length = endX - startX;
        if (length <= 0) {
            return;
        }

        int alpha = (color >>> 24) & 0xFF;
        // A fully transparent colour draws nothing.
        if (alpha <= 0) {
            return;
        }

        int opaqueColor = setColorAlpha(color, alpha);
        int transparentColor = setColorAlpha(color, 0);
        int fadeWidth = Math.min(10, Math.max(2, length / 3));

        int solidStart = startX;
        int solidEnd = endX;

        if (fadeLeft) {
            int fadeEnd = Math.min(endX, startX + fadeWidth);
            drawHorizontalAlphaGradient(graphics, startX, fadeEnd, y, transparentColor, opaqueColor);
            solidStart = fadeEnd;
        }

        if (fadeRight) {
            // The right fade never starts before the end of the left fade, so on short lines the
            // two fades meet and no solid part remains.
            int fadeStart = Math.max(solidStart, endX - fadeWidth);
            drawHorizontalAlphaGradient(graphics, fadeStart, endX, y, opaqueColor, transparentColor);
            solidEnd = fadeStart;
        }

        if (solidEnd > solidStart) {
            graphics.fill(solidStart, y, solidEnd, y + 1, opaqueColor);
        }
    }

    /**
     * Approximates a gradient with at most MOVE_SEPARATOR_FADE_SEGMENTS flat segments, each
     * coloured at its midpoint. A 10 pixel run gives five 2 pixel segments at t = 0.1, 0.3, 0.5,
     * 0.7 and 0.9; a 3 pixel run gives three 1 pixel segments.
     */
    private static void drawHorizontalAlphaGradient(GuiGraphics graphics, int startX, int endX, int y,
                                                    int startColor, int endColor) {
        int width = endX - startX;
        if (width <= 0) {
            return;
        }

        int segments = Math.min(MOVE_SEPARATOR_FADE_SEGMENTS, width);
        for (int i = 0; i < segments; i++) {
            int segStart = startX + (width * i / segments);
            int segEnd = startX + (width * (i + 1) / segments);
            if (segEnd <= segStart) {
                continue;
            }

            float t = (i + 0.5f) / segments;
            int segColor = mixColors(startColor, endColor, t);
            graphics.fill(segStart, y, segEnd, y + 1, segColor);
        }
    }

    /**
     * Replaces the top byte with the low 8 bits of alpha, so 300 becomes 44; the RGB part is
     * untouched.
     */
    private static int setColorAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * The small type sheet is one row of 18 icons, each 18 pixels wide, for 324 pixels in total.
     * The type's multiplier picks the column, and the icon is drawn shrunk to 9 by 9. Multiplier 3
     * reads from u 54.
     */
    private static void renderTypeIcon(GuiGraphics graphics, int x, int y, ElementalType type) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/types_small.png");
        int ICON_SIZE = 18; // Icon size in the texture
        int TOTAL_TYPES = 18; // Total number of types in the texture
        int RENDER_SIZE = 9;  // How big to draw it on screen

        // Use multiplier to get correct x position
        // Each type is ICON_SIZE width horizontally
        int u = type.getTextureXMultiplier() * ICON_SIZE;
        graphics.blit(texture, x, y,
            RENDER_SIZE, RENDER_SIZE,
            u, 0,
            ICON_SIZE, ICON_SIZE,
            ICON_SIZE * TOTAL_TYPES, ICON_SIZE);
    }

    /**
     * The category sheet holds three 24 by 16 sprites stacked vertically in a 24 by 48 image, so
     * the multiplier picks a row. The sprite is drawn at half size, 12 by 8.
     */
    private static void renderCategoryIcon(GuiGraphics graphics, int x, int y, DamageCategory category) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/categories.png");
        int WIDTH = 24;       // Sprite width
        int HEIGHT = 16;      // Sprite height
        int TOTAL_CATEGORIES = 3;
        int RENDER_WIDTH = 12;
        int RENDER_HEIGHT = 8;

        // Categories are stacked vertically, so multiply by HEIGHT
        int v = category.getTextureXMultiplier() * HEIGHT;
        graphics.blit(texture, x, y,
            RENDER_WIDTH, RENDER_HEIGHT,
            0, v,
            WIDTH, HEIGHT,
            WIDTH, HEIGHT * TOTAL_CATEGORIES);
    }

    /**
     * Draws a box with stepped corners. The background is a centre block plus edge bands and
     * corner wedges, inset so the outermost ring is left for the border. The border edges use
     * fillGradient, which blends top to bottom, so the left side runs from start to end and the
     * right side from end to start. The corner steps are solid: start at the top left, the
     * midpoint mix at the top right and bottom left, and end at the bottom right.
     */
    private static void drawRoundedTooltipBox(GuiGraphics graphics, int x, int y, int width, int height,
                                              int backgroundColor, int borderStart, int borderEnd) {
        int z = DEFAULT_TOOLTIP_Z;
        int r = CORNER_RADIUS;
        graphics.pose().pushPose();
        // The box gets its own depth offset inside a push/pop, so the caller's pose is unchanged
        // afterwards.
        graphics.pose().translate(0, 0, z);

        // 1-pixel inset gives a softer shoulder so corners read as “puffy” without clipping text.
        graphics.fill(x + r, y + r, x + width - r, y + height - r, backgroundColor);
        graphics.fill(x + r, y + 1, x + width - r, y + r, backgroundColor);
        graphics.fill(x + r, y + height - r, x + width - r, y + height - 1, backgroundColor);
        graphics.fill(x + 1, y + r, x + r, y + height - r, backgroundColor);
        graphics.fill(x + width - r, y + r, x + width - 1, y + height - r, backgroundColor);
        // Corner wedges filled to avoid shoulder gaps on all four corners.
        graphics.fill(x + 2, y + 2, x + r, y + r, backgroundColor);
        graphics.fill(x + width - r, y + 2, x + width - 2, y + r, backgroundColor);
        graphics.fill(x + 2, y + height - r, x + r, y + height - 2, backgroundColor);
        graphics.fill(x + width - r, y + height - r, x + width - 2, y + height - 2, backgroundColor);

        graphics.fillGradient(x + r, y, x + width - r, y + 1, borderStart, borderEnd);
        graphics.fillGradient(x + r, y + height - 1, x + width - r, y + height, borderEnd, borderStart);
        graphics.fillGradient(x, y + r, x + 1, y + height - r, borderStart, borderEnd);
        graphics.fillGradient(x + width - 1, y + r, x + width, y + height - r, borderEnd, borderStart);

        graphics.fill(x + 1, y + 2, x + 2, y + r, borderStart);
        graphics.fill(x + 2, y + 1, x + r, y + 2, borderStart);
        int topRightColor = mixColors(borderStart, borderEnd, 0.5f);
        graphics.fill(x + width - 2, y + 2, x + width - 1, y + r, topRightColor);
        graphics.fill(x + width - r, y + 1, x + width - 2, y + 2, topRightColor);
        int bottomLeftColor = mixColors(borderStart, borderEnd, 0.5f);
        graphics.fill(x + 1, y + height - r, x + 2, y + height - 2, bottomLeftColor);
        graphics.fill(x + 2, y + height - 2, x + r, y + height - 1, bottomLeftColor);
        graphics.fill(x + width - 2, y + height - r, x + width - 1, y + height - 2, borderEnd);
        graphics.fill(x + width - r, y + height - 2, x + width - 2, y + height - 1, borderEnd);

        graphics.pose().popPose();
    }

    /**
     * Scales each colour channel by the factor and keeps alpha: 0xFFFF8800 at 0.6 gives
     * 0xFF995100.
     */
    private static int darkenColor(int color, float factor) {
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * factor);
        int g = (int)(((color >> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Mixes two colors together (interpolates between them)
     * @param color1 First color (ARGB)
     * @param color2 Second color (ARGB)
     * @param ratio Ratio of color2 to blend (0.0 = pure color1, 1.0 = pure color2)
     * @return Mixed color (ARGB)
     */
    private static int mixColors(int color1, int color2, float ratio) {
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        // Each channel is blended linearly and truncated, and the ratio is not clamped. Mixing
        // opaque black with opaque white at 0.34 gives RGB 0x565656.
        int a = (int)(a1 * (1 - ratio) + a2 * ratio);
        int r = (int)(r1 * (1 - ratio) + r2 * ratio);
        int g = (int)(g1 * (1 - ratio) + g2 * ratio);
        int b = (int)(b1 * (1 - ratio) + b2 * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }


    /**
     * Background image for the panel, drawn once at its full pixel size and shrunk or grown only
     * by the pose scale.
     */
    private static final ResourceLocation VANILLA_TOOLTIP_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/move_tooltip.png");

    // Size of move_tooltip.png
    private static final int VANILLA_TOOLTIP_WIDTH = 193;
    private static final int VANILLA_TOOLTIP_HEIGHT = 112;

    // Text padding inside the texture bounds
    private static final int VANILLA_PADDING_X = 4;
    private static final int VANILLA_PADDING_Y = 4;

    // Text scale (1.0 = normal, 0.5 = half size)
    private static final float VANILLA_TEXT_SCALE = 1.0f;
    private static final int VANILLA_LINE_HEIGHT = 11;

    /**
     * Renders a move tooltip with the move_tooltip.png texture background
     * Uses the same size as move_tooltip.png (193x112) scaled with config setting
     */
    public static void renderVanillaStyleMoveTooltip(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY,
                                                     int typeHue, ElementalType type, DamageCategory category) {
        // Passing -1 as the anchor selects cursor-following placement.
        renderVanillaStyleMoveTooltip(graphics, lines, mouseX, mouseY, typeHue, type, category, -1);
    }

    /**
     * Renders a move tooltip with the move_tooltip.png texture background, anchored near a target row.
     */
    public static void renderVanillaStyleMoveTooltip(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY,
                                                     int typeHue, ElementalType type, DamageCategory category,
                                                     int anchorBottomY) {
        if (lines.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        float tooltipScale = BattleExtrasConfig.getMoveTooltipScale();

        // Use fixed texture size (193x112) scaled by config
        int scaledWidth = (int) (VANILLA_TOOLTIP_WIDTH * tooltipScale);
        int scaledHeight = (int) (VANILLA_TOOLTIP_HEIGHT * tooltipScale);

        // Position tooltip
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        int x;
        int y;

        // Anchored placement works as in the icon card: bottom edge on the anchor row, then the
        // right, left and top clamps.
        if (anchorBottomY >= 0) {
            x = mouseX;
            y = anchorBottomY - scaledHeight;
            if (x + scaledWidth > screenWidth) {
                x = screenWidth - scaledWidth - TOOLTIP_MARGIN;
            }
            if (x < TOOLTIP_MARGIN) {
                x = TOOLTIP_MARGIN;
            }
            if (y < TOOLTIP_MARGIN) {
                y = TOOLTIP_MARGIN;
            }
        } else {
            int[] pos = getMouseFollowTooltipPosition(mouseX, mouseY, scaledWidth, scaledHeight, screenWidth, screenHeight);
            x = pos[0];
            y = pos[1];
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        graphics.pose().pushPose();
        graphics.pose().translate(x, y, MOVE_TOOLTIP_BASE_Z);
        // After the translate and the scale, all layout below is in texture pixel coordinates.
        graphics.pose().scale(tooltipScale, tooltipScale, 1.0f);

        // Draw the tooltip texture at full size (193x112)
        graphics.blit(VANILLA_TOOLTIP_TEXTURE, 0, 0, 0, 0,
            VANILLA_TOOLTIP_WIDTH, VANILLA_TOOLTIP_HEIGHT,
            VANILLA_TOOLTIP_WIDTH, VANILLA_TOOLTIP_HEIGHT);

        // Parse move data from lines
        VanillaTooltipData parsed = getVanillaTooltipData(lines, font);
        String moveName = parsed.moveName;
        String power = parsed.power;
        String accuracy = parsed.accuracy;
        String priority = parsed.priority;
        String crit = parsed.crit;
        String pp = parsed.pp;
        String effect = parsed.effect;
        String effectiveness = parsed.effectiveness;

        // Layout constants (based on 193x112 texture)
        int leftColX = 6;       // Stats column
        // The title sits at y 18 in the left column, and the type row shares that line in the
        // right column starting at x 100.
        int rightColX = 100;    // Description column (center-right)
        int currentY = 18;      // Start below title

        // Small scale for stats
        float statScale = 0.75f;
        int statLineHeight = 16;
        int descLineHeight = 12;

        // Draw move name in the type color
        graphics.pose().pushPose();
        graphics.pose().translate(leftColX, currentY, 0);
        graphics.pose().scale(1.0f, 1.0f, 1.0f);
        // ORing full alpha into typeHue makes the title opaque whatever the hue's top byte holds.
        graphics.drawString(font, moveName, 0, 0, (typeHue) | 0xFF000000, true);
        graphics.pose().popPose();

        // Type and category icons - draw right after title on same line (smaller icons)
        if (type != null && category != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(rightColX, currentY, 0);
            graphics.pose().scale(1.0f, 1.0f, 1.0f);

            // Small type icon (6x6 instead of 9x9)
            renderTypeIconSmall(graphics, 0, 0, type);
            String typeName = type.getDisplayName().getString();
            graphics.drawString(font, typeName, 7, 0, 0xFFAAAAAA, true);

            int typeWidth = font.width(typeName) + 7;
            graphics.drawString(font, "|", typeWidth + 2, 0, 0xFF666666, true);

            // Small category icon (8x5 instead of 12x8)
            renderCategoryIconSmall(graphics, typeWidth + 8, 0, category);
            String catName = category.getDisplayName().getString();
            graphics.drawString(font, catName, typeWidth + 17, 0, 0xFFAAAAAA, true);

            graphics.pose().popPose();
        }

        currentY += 13; // Move down after title

        List<String> descLines = parsed.descriptionLines;

        // Row 1: POWER (left) and first description line (right)
        int descLineIndex = 0;
        int descY = currentY;
        if (!power.isEmpty()) {
            drawScaledText(graphics, font, power, leftColX, currentY, getPowerColor(power), statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Row 2: ACCURACY (left) and second description line (right)
        if (!accuracy.isEmpty()) {
            drawScaledText(graphics, font, accuracy, leftColX, currentY, 0xFF5555FF, statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Row 3: PRIORITY (left) and third description line (right)
        if (!priority.isEmpty()) {
            drawScaledText(graphics, font, priority, leftColX, currentY, getPriorityColor(priority), statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Row 4: CRITS (left) and fourth description line (right)
        if (!crit.isEmpty()) {
            drawScaledText(graphics, font, crit, leftColX, currentY, getCritColor(crit), statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Row 5: PP (left) and fifth description line (right)
        if (!pp.isEmpty()) {
            drawScaledText(graphics, font, pp, leftColX, currentY, 0xFF55FF55, statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Row 6: EFFECT (left) and sixth description line (right)
        if (!effect.isEmpty()) {
            drawScaledText(graphics, font, effect, leftColX, currentY, 0xFFFF55FF, statScale);
        }
        if (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }
        currentY += statLineHeight;

        // Continue with remaining description lines (right column only)
        while (descLineIndex < descLines.size()) {
            drawScaledText(graphics, font, descLines.get(descLineIndex++), rightColX, descY, 0xFFFFFFFF, 0.80f);
            descY += descLineHeight;
        }

        // Effectiveness below description lines (right column)
        if (!effectiveness.isEmpty()) {
            // Effectiveness follows the last description line and is coloured by its multiplier or
            // wording.
            int effColor = getEffectivenessColor(effectiveness);
            drawScaledText(graphics, font, effectiveness, rightColX, descY, effColor, 0.80f);
        }

        graphics.pose().popPose();

        RenderSystem.disableBlend();
    }


    /**
     * Draws text at VANILLA_TEXT_SCALE about its own top-left corner, which stays at the unscaled
     * x and y.
     */
    private static void drawScaledVanillaText(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(VANILLA_TEXT_SCALE, VANILLA_TEXT_SCALE, 1.0f);
        graphics.drawString(font, text, 0, 0, color, true); // shadow = true for readability
        graphics.pose().popPose();
    }
    /**
     * The scale is applied after the translate, so x and y are positions in the caller's space and
     * only the glyphs shrink: at 0.75 a 40 pixel string covers 30 pixels.
     */
    private static void drawScaledText(GuiGraphics graphics, Font font, String text, int x, int y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, 0, 0, color, true);
        graphics.pose().popPose();
    }

    /**
     * Returns the cached data for the same list instance. Otherwise it parses the lines: the first
     * non-blank line is the move name, later lines containing "|" are skipped as the type row, and
     * stat lines fill one slot each. Effectiveness lines set the effectiveness slot, and
     * everything else is joined into the description, which is wrapped once and cached.
     */
    private static VanillaTooltipData getVanillaTooltipData(List<Component> lines, Font font) {
        if (cachedVanillaTooltipLinesRef == lines
            && cachedVanillaTooltipData != null
            && cachedVanillaTooltipData.descriptionLines != null) {
            return cachedVanillaTooltipData;
        }

        String moveName = "";
        String description = "";
        String power = "";
        String accuracy = "";
        String priority = "";
        String crit = "";
        String pp = "";
        String effect = "";
        String effectiveness = "";

        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            String text = line.getString();
            if (text == null) continue;
            String trimmedText = text.trim();
            if (trimmedText.isEmpty()) continue;
            String lowerText = trimmedText.toLowerCase(Locale.ROOT);

            if (moveName.isEmpty()) {
                // The first non-blank line becomes the name even if it reads like a stat.
                moveName = trimmedText;
                continue;
            }

            // Any later line containing a pipe is dropped, including description text that
            // contains one.
            if (trimmedText.contains("|")) {
                // Type/category row, skip
                continue;
            }

            if (isMoveStatLine(trimmedText, lowerText)) {
                String cleaned = stripLeadingSymbols(trimmedText);
                char symbol = getLeadingMoveSymbol(trimmedText);
                // The leading symbol decides the slot first; a line without a known symbol falls
                // through to the keyword checks. A later line that fills the same slot replaces
                // the earlier one.
                if (symbol == MOVE_SYMBOL_POWER) {
                    power = cleaned;
                } else if (symbol == MOVE_SYMBOL_ACCURACY) {
                    accuracy = cleaned;
                } else if (symbol == MOVE_SYMBOL_PRIORITY) {
                    priority = cleaned;
                } else if (symbol == MOVE_SYMBOL_PP || symbol == MOVE_SYMBOL_PP_ALT || cleaned.contains("/")) {
                    pp = cleaned;
                } else if (symbol == MOVE_SYMBOL_STAR) {
                    if (isEffectStatLine(line, lowerText)) {
                        effect = cleaned;
                    } else if (crit.isEmpty()) {
                        crit = cleaned;
                    } else {
                        effect = cleaned;
                    }
                } else if (lowerText.contains("power:")) {
                    power = cleaned;
                } else if (lowerText.contains("accuracy:")) {
                    accuracy = cleaned;
                } else if (lowerText.contains("priority:")) {
                    priority = cleaned;
                } else if (lowerText.contains("crit")) {
                    crit = cleaned;
                } else if (lowerText.contains("pp:")) {
                    pp = cleaned;
                } else if (lowerText.contains("effect:")) {
                    effect = cleaned;
                }
                continue;
            }

            if (isMoveEffectivenessLine(lowerText)) {
                // Effectiveness is kept with its leading symbols stripped, and the last such line
                // wins.
                effectiveness = stripLeadingSymbols(trimmedText);
                continue;
            }
            if (description.isEmpty()) {
                description = trimmedText;
            } else {
                description = description + " " + trimmedText;
            }
        }

        // Removes stat symbols anywhere in each slot and trims the result; empty slots stay empty.
        power = cleanStatText(power);
        accuracy = cleanStatText(accuracy);
        priority = cleanStatText(priority);
        crit = cleanStatText(crit);
        pp = cleanStatText(pp);
        effect = cleanStatText(effect);

        // Lines are measured at full size but drawn at 0.80, so a 110 pixel line takes 88 texture
        // pixels in the right column.
        List<String> descriptionLines = wrapTextForVanilla(description, font, VANILLA_DESC_WRAP_WIDTH);
        VanillaTooltipData data = new VanillaTooltipData(
            moveName,
            power,
            accuracy,
            priority,
            crit,
            pp,
            effect,
            effectiveness,
            descriptionLines
        );
        cachedVanillaTooltipLinesRef = lines;
        cachedVanillaTooltipData = data;
        return data;
    }

    /**
     * Removes the bullet and every stat symbol wherever they appear, then trims, so "• Power: 80 "
     * becomes "Power: 80". The builder is created only at the first removed character, so text
     * without symbols is just trimmed. Null and empty input come back unchanged.
     */
    private static String cleanStatText(String text) {
        if (text == null || text.isEmpty()) return text;
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean remove = ch == MOVE_SYMBOL_POWER
                || ch == MOVE_SYMBOL_ACCURACY
                || ch == MOVE_SYMBOL_STAR
                || ch == MOVE_SYMBOL_PP_ALT
                || ch == '•'
                || ch == MOVE_SYMBOL_PP
                || ch == MOVE_SYMBOL_PRIORITY;
            if (remove) {
                if (sb == null) {
                    sb = new StringBuilder(text.length());
                    sb.append(text, 0, i);
                }
            } else if (sb != null) {
                sb.append(ch);
            }
        }
        String cleaned = sb == null ? text : sb.toString();
        return cleaned.trim();
    }

    /**
     * Skips leading spaces, bullets and stat symbols, then trims the rest. Null or empty input
     * gives "". Only the space character is skipped, so a symbol that follows a leading tab is
     * kept.
     */
    private static String stripLeadingSymbols(String text) {
        if (text == null || text.isEmpty()) return "";
        int index = 0;
        for (index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == ' '
                || ch == '•'
                || ch == MOVE_SYMBOL_POWER
                || ch == MOVE_SYMBOL_ACCURACY
                || ch == MOVE_SYMBOL_PRIORITY
                || ch == MOVE_SYMBOL_STAR
                || ch == MOVE_SYMBOL_PP_ALT
                || ch == MOVE_SYMBOL_PP) {
                continue;
            }
            break;
        }
        return text.substring(index).trim();
    }

    /**
     * Greedy word wrap on single spaces: each word joins the current line if the joined width fits
     * maxWidth, otherwise it starts a new line. A word wider than maxWidth stands alone, unbroken.
     * Empty text gives an empty list, and a double space produces an empty word that adds an extra
     * space to the line.
     */
    private static List<String> wrapTextForVanilla(String text, Font font, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (font.width(currentLine + " " + word) <= maxWidth) {
                currentLine.append(" ").append(word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    private static int getPowerColor(String power) {
        // Same red whether or not the power line shows a modified value
        if (power.contains("STAB") || power.contains("→") || power.contains("->")) {
            return 0xFFFF5555;
        }
        return 0xFFFF5555; // Red for power
    }

    /**
     * Chooses the colour by the sign of the first integer in the text. "Priority: +1" counts as
     * positive, "Priority: -3" as negative, and text with no number counts as zero.
     */
    private static int getPriorityColor(String priority) {
        int value = parseSignedInt(priority);
        if (value > 0) {
            return 0xFFFFD75F;
        }
        if (value < 0) {
            return 0xFFFF7A7A;  // Red for negative (slow)
        }
        return 0xFFC8D2E3;    // Gray for zero
    }

    /**
     * Substring checks run in order and the first match wins: "100", then "50", then "12.5". "Crit
     * chance: 50%" takes the second colour.
     */
    private static int getCritColor(String crit) {
        if (crit.contains("100")) return 0xFFFF5555;   // Red - guaranteed
        if (crit.contains("50")) return 0xFFFFAA00;    // Orange - high
        if (crit.contains("12.5")) return 0xFFFFFF55;  // Yellow - normal
        return 0xFFAAAAAA;                             // Gray - low
    }

    private static int getEffectivenessColor(String eff) {
        // Order matters because the keys overlap: "x0.25" and "x0.5" both contain "x0", so the two
        // fractional checks run before the immune check.
        String lower = eff.toLowerCase(Locale.ROOT);
        if (lower.contains("×0.25") || lower.contains("x0.25") || lower.contains("mostly")) {
            return 0xFF777777; // Gray
        }
        if (lower.contains("×0.5") || lower.contains("x0.5") || lower.contains("not very")) {
            return 0xFFAAAAAA; // Gray
        }
        if (lower.contains("immune") || lower.contains("×0") || lower.contains("x0")) {
            return 0xFF555555; // Dark gray
        }
        if (lower.contains("×4") || lower.contains("x4") || lower.contains("extremely")) {
            return 0xFFFFAA00; // Orange
        }
        if (lower.contains("×2") || lower.contains("x2") || lower.contains("super")) {
            return 0xFF55FF55; // Green
        }
        return 0xFFAAAAAA;
    }

    /**
     * Reads the first run of digits and keeps a sign only if it comes directly before them:
     * "Priority: +1" gives 1 and "-3 turns" gives -3. A sign with no digit after it, text with no
     * digits, or a value beyond int range gives 0.
     */
    private static int parseSignedInt(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        String trimmed = text.trim();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((digits.length() == 0 && (ch == '+' || ch == '-'))
                || Character.isDigit(ch)) {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0 || "+".contentEquals(digits) || "-".contentEquals(digits)) {
            return 0;
        }
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int[] getMouseFollowTooltipPosition(int mouseX, int mouseY, int tooltipWidth, int tooltipHeight,
                                                       int screenWidth, int screenHeight) {
        int x;
        int y;

        // Anchor mode 1 centres the tooltip above the cursor with an 8 pixel gap, and moves it to
        // 12 pixels below the cursor when there is no room above. Other modes place it 12 pixels
        // right of and 12 pixels above the cursor, flipping to the left on overflow. Both finish
        // by clamping within TOOLTIP_MARGIN, bottom before top, so the top clamp wins for a tall
        // tooltip.
        if (BattleExtrasConfig.getMoveTooltipAnchorMode() == 1) {
            x = mouseX - (tooltipWidth / 2);
            y = mouseY - tooltipHeight - 8;

            if (x + tooltipWidth > screenWidth - TOOLTIP_MARGIN) {
                x = screenWidth - tooltipWidth - TOOLTIP_MARGIN;
            }
            if (x < TOOLTIP_MARGIN) {
                x = TOOLTIP_MARGIN;
            }

            if (y < TOOLTIP_MARGIN) {
                y = mouseY + 12;
            }
            if (y + tooltipHeight > screenHeight - TOOLTIP_MARGIN) {
                y = screenHeight - tooltipHeight - TOOLTIP_MARGIN;
            }
            if (y < TOOLTIP_MARGIN) {
                y = TOOLTIP_MARGIN;
            }
        } else {
            x = mouseX + 12;
            y = mouseY - 12;

            if (x + tooltipWidth > screenWidth) {
                // On right overflow the tooltip flips so its right edge sits TOOLTIP_MARGIN left
                // of the cursor.
                x = mouseX - tooltipWidth - TOOLTIP_MARGIN;
            }
            if (x < TOOLTIP_MARGIN) {
                x = TOOLTIP_MARGIN;
            }
            if (y + tooltipHeight > screenHeight - TOOLTIP_MARGIN) {
                y = screenHeight - tooltipHeight - TOOLTIP_MARGIN;
            }
            if (y < TOOLTIP_MARGIN) {
                y = TOOLTIP_MARGIN;
            }
        }

        // Returned as a two-element array, x first and y second.
        return new int[]{x, y};
    }

    /**
     * Immutable parse result for the textured panel. As built by getVanillaTooltipData, every
     * String is non-null, with "" for a missing value, and descriptionLines is a fresh list,
     * possibly empty.
     */
    private static final class VanillaTooltipData {
        private final String moveName;
        private final String power;
        private final String accuracy;
        private final String priority;
        private final String crit;
        private final String pp;
        private final String effect;
        private final String effectiveness;
        private final List<String> descriptionLines;

        private VanillaTooltipData(String moveName,
                                   String power,
                                   String accuracy,
                                   String priority,
                                   String crit,
                                   String pp,
                                   String effect,
                                   String effectiveness,
                                   List<String> descriptionLines) {
            this.moveName = moveName;
            this.power = power;
            this.accuracy = accuracy;
            this.priority = priority;
            this.crit = crit;
            this.pp = pp;
            this.effect = effect;
            this.effectiveness = effectiveness;
            this.descriptionLines = descriptionLines;
        }
    }

    /**
     * Small type icon (6x6 pixels instead of 9x9)
     * Uses same sprite sheet but smaller render size
     */
    private static void renderTypeIconSmall(GuiGraphics graphics, int x, int y, ElementalType type) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/types_small.png");
        int ICON_SIZE = 18; // Source size in texture
        int TOTAL_TYPES = 18;
        int RENDER_SIZE = 6; // Smaller render size

        // Use multiplier to get correct x position
        int u = type.getTextureXMultiplier() * ICON_SIZE;
        graphics.blit(texture, x, y,
            RENDER_SIZE, RENDER_SIZE,
            u, 0,
            ICON_SIZE, ICON_SIZE,
            ICON_SIZE * TOTAL_TYPES, ICON_SIZE);
    }

    /**
     * Small category icon (8x5 pixels instead of 12x8)
     * Uses same sprite sheet but smaller render size
     */
    private static void renderCategoryIconSmall(GuiGraphics graphics, int x, int y, DamageCategory category) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/categories.png");
        int WIDTH = 24;        // Source width
        int HEIGHT = 16;       // Source height
        int TOTAL_CATEGORIES = 3;
        int RENDER_WIDTH = 8;  // Smaller render width
        int RENDER_HEIGHT = 5; // Smaller render height

        // Categories are stacked vertically
        int v = category.getTextureXMultiplier() * HEIGHT;
        graphics.blit(texture, x, y,
            RENDER_WIDTH, RENDER_HEIGHT,
            0, v,
            WIDTH, HEIGHT,
            WIDTH, HEIGHT * TOTAL_CATEGORIES);
    }
}
