/*
 * Draws custom battle move tiles and reads data out of battle option tiles whose classes are
 * handled only as Object, through reflection. For each tile object, a TileSnapshot is built once
 * and kept in an identity map; it holds bounds, label, translation key and, for move-like tiles,
 * the visual data the renderer needs. The renderer mixes the move type's accent color into every
 * surface, tints the border from type matchups against the opposing entries, and passes each color
 * through BattleOpacityHelper so the whole tile fades as one. All cache state is static and
 * shared, so it must be cleared or rebuilt whenever the set of tiles changes.
 */
package name.modid.client;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public class CustomBattleController {

    /**
     * These four fields are reset together by clearTileCaches. An expiry of 0L is the cleared
     * state.
     */
    private static Object[] cachedTiles = null;
    private static Screen cachedScreen = null;
    private static Object cachedActionSelection = null;
    private static long cachedTilesExpiresAt = 0L;
    /**
     * Keyed by reference identity, so two distinct tile objects never share a snapshot even if
     * they compare equal. Entries stay until the map is cleared or rebuilt.
     */
    private static final IdentityHashMap<Object, TileSnapshot> tileSnapshotCache = new IdentityHashMap<>();
    /**
     * The sheet is read as 36x36 cells across a 648x36 texture, which gives 18 horizontal cells
     * indexed by typeTextureMultiplier.
     */
    private static final ResourceLocation COBBLEMON_TYPES_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");

    /**
     * A frozen copy of a tile's values taken when it is first seen. If the tile later changes,
     * this copy goes stale until the cache is cleared.
     */
    private record TileSnapshot(
        int x,
        int y,
        int width,
        int height,
        String label,
        String key,
        MoveTileVisualData moveData
    ) {}

    /**
     * Ordered by moveEffectivenessRank so the strongest matchup across several targets wins.
     */
    private enum MoveEffectivenessTint {
        NONE,
        SUPER_EFFECTIVE,
        NOT_VERY_EFFECTIVE
    }

    /**
     * Only the types list is read in this code, to work out matchups. The other fields are carried
     * along with it.
     */
    private static final class OpponentMatchupEntry {
        final String displayName;
        final List<ElementalType> types;
        final String speciesName;
        final Object matchedForm;
        final ClientBattlePokemon battlePokemon;

        OpponentMatchupEntry(
            String displayName,
            List<ElementalType> types,
            String speciesName,
            Object matchedForm,
            ClientBattlePokemon battlePokemon
        ) {
            this.displayName = displayName;
            this.types = types;
            this.speciesName = speciesName;
            this.matchedForm = matchedForm;
            this.battlePokemon = battlePokemon;
        }
    }

    /**
     * A negative typeTextureMultiplier means no type icon is drawn. A PP pair of 100/100 is shown
     * as "--/--".
     */
    private record MoveTileVisualData(
        String moveName,
        int currentPp,
        int maxPp,
        boolean selectable,
        String categoryKey,
        int power,
        String moveTypeName,
        int typeColor,
        int typeTextureMultiplier
    ) {}

    /**
     * Colors are ARGB. Opacity is applied only when the chip is drawn.
     */
    private record CategoryChipStyle(
        String label,
        int width,
        int bgTop,
        int bgBottom,
        int border,
        int text
    ) {}

    private static void renderCustomMoveTile(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.gui.Font font,
        int x,
        int y,
        int width,
        int height,
        MoveTileVisualData data,
        boolean hovered,
        boolean selected,
        float opacity,
        List<OpponentMatchupEntry> targetEntries
    ) {
        int accent = data.typeColor();
        // Computed before any color, because the outer border and the power chip both switch
        // palettes on it.
        MoveEffectivenessTint effectivenessTint = resolveMoveEffectivenessTint(data, targetEntries);
        // The transparent default is never shown, because every NONE branch below uses the accent
        // color instead.
        int effectBorderColor = switch (effectivenessTint) {
            case SUPER_EFFECTIVE -> 0xFF58E26E;
            case NOT_VERY_EFFECTIVE -> 0xFFB23A4A;
            default -> 0x00000000;
        };
        // The body starts as a fixed gray gradient. Hovering lifts it 6% toward white and raises
        // the accent share from 16% to 22%. Alpha is then fixed at 236 before opacity scales it.
        int topColor = BattleOpacityHelper.applyOpacity(
            withAlpha(
                mixColors(
                    hovered
                        ? mixColors(mixColors(0xFF5A5F6B, 0xFF252930, 0.34f), 0xFFFFFFFF, 0.06f)
                        : mixColors(0xFF5A5F6B, 0xFF252930, 0.34f),
                    accent,
                    hovered ? 0.22f : 0.16f
                ),
                236
            ),
            opacity
        );
        int bottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(
                mixColors(
                    hovered
                        ? mixColors(mixColors(0xFF2B2F38, 0xFF0F1217, 0.18f), mixColors(0xFF5A5F6B, 0xFF2D3139, 0.2f), 0.08f)
                        : mixColors(0xFF2B2F38, 0xFF0F1217, 0.18f),
                    accent,
                    hovered ? 0.48f : 0.40f
                ),
                242
            ),
            opacity
        );
        // When there is no matchup tint, the border follows the accent. Otherwise it follows the
        // green or red effect color, and selection lightens it more than hover does.
        int outerTopColor = BattleOpacityHelper.applyOpacity(
            withAlpha(
                effectivenessTint == MoveEffectivenessTint.NONE
                    ? mixColors(mixColors(0xFFD7DBE3, accent, 0.38f), 0xFFFFFFFF, selected ? 0.40f : hovered ? 0.26f : 0.14f)
                    : mixColors(effectBorderColor, 0xFFFFFFFF, selected ? 0.24f : hovered ? 0.14f : 0.08f),
                250
            ),
            opacity
        );
        int outerBottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(
                effectivenessTint == MoveEffectivenessTint.NONE
                    ? mixColors(0xFF161920, mixColors(accent, 0xFF12151C, 0.58f), 0.54f)
                    : mixColors(effectBorderColor, 0xFF171A22, 0.42f),
                245
            ),
            opacity
        );
        int sheenColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0x6AFFFFFF, accent, 0.10f), hovered ? 118 : 92),
            opacity
        );
        int footerTopColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xE2282C34, 0xFF0A0C10, 0.18f), accent, 0.10f), 214),
            opacity
        );
        int footerBottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xEE0C0F14, 0xFF020305, 0.16f), accent, 0.07f), 226),
            opacity
        );
        int footerAccentColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0x94B7BEC9, accent, 0.24f), 208),
            opacity
        );
        int footerEdgeColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0x8C090B10, accent, 0.16f), 182),
            opacity
        );
        int textColor = BattleOpacityHelper.applyOpacity(selected ? 0xFFFFFFFF : 0xFFECEFF5, opacity);
        int shadowColor = BattleOpacityHelper.applyOpacity(withAlpha(0xD0000000, 220), opacity);
        int mutedTextColor = BattleOpacityHelper.applyOpacity(0xFFC6CCD8, opacity);
        int badgeBorderColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0xFFD0D6E0, accent, 0.34f), 244),
            opacity
        );
        int badgeTopColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xFF6C7280, 0xFF383D47, 0.18f), accent, 0.64f), 246),
            opacity
        );
        int badgeBottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xFF2A2E37, 0xFF111419, 0.14f), accent, 0.76f), 248),
            opacity
        );
        int badgeInnerColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0x74FFFFFF, accent, 0.08f), 120),
            opacity
        );
        int badgeBorderBottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0xFF161920, mixColors(0xFFD0D6E0, accent, 0.24f), 0.52f), 240),
            opacity
        );
        int iconZoneTopColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xFF575D69, 0xFF2A2F38, 0.16f), accent, 0.48f), 230),
            opacity
        );
        int iconZoneBottomColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(mixColors(0xFF20242C, 0xFF0C0F14, 0.14f), accent, 0.62f), 236),
            opacity
        );
        int iconZoneAccentColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0xA8D6DBE4, accent, 0.20f), 156),
            opacity
        );
        int iconZoneShadowColor = BattleOpacityHelper.applyOpacity(
            withAlpha(mixColors(0xB420232A, accent, 0.18f), 180),
            opacity
        );
        // The drawn tile reaches 11 pixels left of the given rect while its right edge stays at x
        // + width, which leaves room for the icon gutter.
        int tileX = x - 11;
        int tileWidth = width + 11;
        int leftGutterWidth = 20;
        int iconZoneX = tileX + 2;
        int iconZoneRight = iconZoneX + leftGutterWidth;
        // Text starts after the 20-pixel gutter plus 5 pixels of padding, e.g. x=100, width=90
        // gives tileX=89, tileWidth=101 and infoX=114.
        int infoX = tileX + leftGutterWidth + 5;
        String ppText = formatMovePpText(data.currentPp(), data.maxPp());
        int ppRightX = tileX + tileWidth - 7;
        int ppTextWidth = font.width(ppText);
        // With the example above, nameMaxWidth = (89+101-6)-114 = 70. The floor of 16 keeps very
        // narrow tiles from truncating to nothing.
        int nameMaxWidth = Math.max(16, (tileX + tileWidth - 6) - infoX);
        // An overlong name is shrunk to 0.9 first and then cut to round(70/0.9)=78 unscaled
        // pixels, so after scaling it still fits in about 70.
        float nameScale = font.width(data.moveName()) > nameMaxWidth ? 0.90f : 1.0f;
        String renderedName = font.plainSubstrByWidth(
            data.moveName(),
            Math.max(16, Math.round(nameMaxWidth / nameScale))
        );

        // Order matters: each fill paints over the ones before it, so the body goes first, then
        // the sheen, icon gutter, gutter edge lines and the footer band.
        drawRoundedGradientBox(graphics, tileX, y, tileWidth, height, topColor, bottomColor, outerTopColor, outerBottomColor);
        graphics.fill(tileX + 3, y + 2, tileX + tileWidth - 3, y + 4, sheenColor);
        graphics.fillGradient(iconZoneX, y + 2, iconZoneRight, y + height - 2, iconZoneTopColor, iconZoneBottomColor);
        graphics.fill(iconZoneRight, y + 3, iconZoneRight + 1, y + height - 3, iconZoneAccentColor);
        graphics.fill(iconZoneRight + 1, y + 4, iconZoneRight + 2, y + height - 4, iconZoneShadowColor);
        graphics.fillGradient(tileX + 2, y + height - 10, tileX + tileWidth - 2, y + height - 2, footerTopColor, footerBottomColor);
        graphics.fill(tileX + 2, y + height - 10, tileX + tileWidth - 2, y + height - 9, footerAccentColor);
        graphics.fill(tileX + 2, y + height - 2, tileX + tileWidth - 2, y + height - 1, footerEdgeColor);

        int badgeX = tileX + 3;
        int badgeY = y + 4;
        // The badge is a 16x16 rounded box. The type icon inside it is 12x12, inset 2 pixels on
        // each side.
        drawRoundedGradientBox(graphics, badgeX, badgeY, 16, 16, badgeTopColor, badgeBottomColor, badgeBorderColor, badgeBorderBottomColor);
        graphics.fill(badgeX + 2, badgeY + 1, badgeX + 16 - 2, badgeY + 3, badgeInnerColor);
        renderMoveTypeBadgeIcon(graphics, data, badgeX + 2, badgeY + 2, opacity);

        drawScaledShadowedString(graphics, font, renderedName, infoX, y + 4, textColor, shadowColor, nameScale);

        // Category and power chips sit in the 10-pixel footer band, left-aligned from infoX.
        CategoryChipStyle categoryStyle = resolveMoveCategoryChipStyle(data.categoryKey());
        renderMoveInfoChip(
            graphics,
            font,
            infoX,
            y + height - 10,
            categoryStyle.width(),
            categoryStyle.label(),
            BattleOpacityHelper.applyOpacity(categoryStyle.bgTop(), opacity),
            BattleOpacityHelper.applyOpacity(categoryStyle.bgBottom(), opacity),
            BattleOpacityHelper.applyOpacity(categoryStyle.border(), opacity),
            BattleOpacityHelper.applyOpacity(categoryStyle.text(), opacity),
            shadowColor,
            0.84f
        );
        // Moves with no positive power get no power chip. Three-digit values get a 16-pixel chip
        // instead of 12.
        if (data.power() > 0) {
            // The power chip uses a brighter red for weak matchups than the border's darker red.
            int baseTypeColor = switch (effectivenessTint) {
                case SUPER_EFFECTIVE -> 0xFF58E26E;
                case NOT_VERY_EFFECTIVE -> 0xFFE05C5C;
                default -> accent;
            };
            int powerBgTop = effectivenessTint == MoveEffectivenessTint.NONE
                ? BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xDC545965, accent, 0.24f), 220), opacity)
                : BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xDC545965, baseTypeColor, 0.38f), 226), opacity);
            int powerBgBottom = effectivenessTint == MoveEffectivenessTint.NONE
                ? BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xE6242830, accent, 0.16f), 228), opacity)
                : BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xE6242830, baseTypeColor, 0.18f), 234), opacity);
            int powerBorder = effectivenessTint == MoveEffectivenessTint.NONE
                ? BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xC7BBC2CE, accent, 0.28f), 180), opacity)
                : BattleOpacityHelper.applyOpacity(withAlpha(mixColors(0xC7BBC2CE, baseTypeColor, 0.68f), 214), opacity);
            int powerText = effectivenessTint == MoveEffectivenessTint.NONE
                ? mutedTextColor
                : BattleOpacityHelper.applyOpacity(mixColors(0xFFFFFFFF, baseTypeColor, 0.30f), opacity);
            renderMoveInfoChip(
                graphics,
                font,
                infoX + categoryStyle.width() + 4,
                y + height - 10,
                data.power() >= 100 ? 16 : 12,
                Integer.toString(data.power()),
                powerBgTop,
                powerBgBottom,
                powerBorder,
                powerText,
                shadowColor,
                0.84f
            );
        }
        int ppAccentColor = BattleOpacityHelper.applyOpacity(resolveMovePpColor(data.currentPp(), data.maxPp()), opacity);
        // The PP text is right-aligned to ppRightX, and its shadow is drawn one pixel right and
        // down before the main text.
        ppTextWidth = font.width(ppText);
        graphics.drawString(font, ppText, ppRightX - ppTextWidth + 1, y + height - 8, shadowColor, false);
        graphics.drawString(font, ppText, ppRightX - ppTextWidth, y + height - 9, ppAccentColor, false);

        // Unselectable moves get a dark overlay over the whole tile plus a line across the name
        // area.
        if (!data.selectable()) {
            int disabledTint = BattleOpacityHelper.applyOpacity(withAlpha(0xFF07080C, 138), opacity);
            int disabledDivider = BattleOpacityHelper.applyOpacity(withAlpha(0xD0000000, 170), opacity);
            graphics.fill(tileX + 1, y + 1, tileX + tileWidth - 1, y + height - 1, disabledTint);
            graphics.fill(infoX, y + 12, tileX + tileWidth - 8, y + 13, disabledDivider);
        }
    }

    /**
     * Returns early for a negative index. Otherwise it picks cell index*36, e.g. 3 gives textureX
     * 108, and draws that 36x36 cell shrunk to 12x12.
     */
    private static void renderMoveTypeBadgeIcon(
        net.minecraft.client.gui.GuiGraphics graphics,
        MoveTileVisualData data,
        int x,
        int y,
        float opacity
    ) {
        if (data.typeTextureMultiplier() < 0) {
            return;
        }

        int textureX = data.typeTextureMultiplier() * 36;
        graphics.blit(COBBLEMON_TYPES_SHEET, x, y, 12, 12, textureX, 0, 36, 36, 648, 36);
    }

    /**
     * At scale 1 it draws directly. Otherwise it translates to (x, y) before scaling, so the
     * position stays unscaled while the text and its 1-pixel shadow offset shrink. The push/pop
     * pair restores the pose for later draws.
     */
    private static void drawScaledShadowedString(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.gui.Font font,
        String text,
        int x,
        int y,
        int color,
        int shadowColor,
        float scale
    ) {
        if (scale == 1.0f) {
            graphics.drawString(font, text, x + 1, y + 1, shadowColor, false);
            graphics.drawString(font, text, x, y, color, false);
            return;
        }

        graphics.pose().pushPose();
        graphics.pose().translate((float) x, (float) y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, 1, 1, shadowColor, false);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Status moves, missing move types and an empty target list give NONE. Otherwise the result
     * starts at NOT_VERY_EFFECTIVE and rises to the best tint found across targets, e.g. targets
     * at 0.5x and 1x give NONE, and any target at 2x or more gives SUPER_EFFECTIVE.
     */
    private static MoveEffectivenessTint resolveMoveEffectivenessTint(
        MoveTileVisualData data,
        List<OpponentMatchupEntry> targetEntries
    ) {
        if (data == null || isStatusMoveCategory(data.categoryKey()) || data.moveTypeName() == null || data.moveTypeName().isBlank()) {
            return MoveEffectivenessTint.NONE;
        }
        if (targetEntries == null || targetEntries.isEmpty()) {
            return MoveEffectivenessTint.NONE;
        }

        MoveEffectivenessTint bestTint = MoveEffectivenessTint.NOT_VERY_EFFECTIVE;
        int bestRank = moveEffectivenessRank(bestTint);
        String moveType = data.moveTypeName().toLowerCase(Locale.ROOT);

        for (OpponentMatchupEntry targetEntry : targetEntries) {
            // Entries with no known types are skipped and do not affect the result.
            if (targetEntry == null || targetEntry.types == null || targetEntry.types.isEmpty()) {
                continue;
            }

            // Type names are lower-cased with Locale.ROOT before lookup. A single-typed defender
            // passes null as its second type.
            String defenderType1 = targetEntry.types.get(0).getName().toLowerCase(Locale.ROOT);
            String defenderType2 = targetEntry.types.size() > 1
                ? targetEntry.types.get(1).getName().toLowerCase(Locale.ROOT)
                : null;

            float effectiveness = TypeChart.getEffectivenessAgainstTypes(moveType, defenderType1, defenderType2);
            // Exactly 1x maps to NONE. Anything below 1, including 0, maps to NOT_VERY_EFFECTIVE.
            MoveEffectivenessTint tint = effectiveness >= 2.0f
                ? MoveEffectivenessTint.SUPER_EFFECTIVE
                : effectiveness < 1.0f
                ? MoveEffectivenessTint.NOT_VERY_EFFECTIVE
                : MoveEffectivenessTint.NONE;
            int tintRank = moveEffectivenessRank(tint);
            if (tintRank > bestRank) {
                bestTint = tint;
                bestRank = tintRank;
            }
        }

        return bestTint;
    }

    private static int moveEffectivenessRank(MoveEffectivenessTint tint) {
        return switch (tint) {
            case NOT_VERY_EFFECTIVE -> 0;
            case NONE -> 1;
            case SUPER_EFFECTIVE -> 2;
        };
    }

    /**
     * Any key other than "physical" or "special", including null, counts as status.
     */
    private static boolean isStatusMoveCategory(String categoryKey) {
        return !"physical".equals(categoryKey) && !"special".equals(categoryKey);
    }

    /**
     * Unknown or null keys fall back to the STA style. All three styles use the same 16-pixel
     * width.
     */
    private static CategoryChipStyle resolveMoveCategoryChipStyle(String categoryKey) {
        if ("physical".equals(categoryKey)) {
            return new CategoryChipStyle("PHY", 16, 0xFFB55A35, 0xFF7B2B1D, 0xFFD98C5A, 0xFFFFFFFF);
        }
        if ("special".equals(categoryKey)) {
            return new CategoryChipStyle("SPC", 16, 0xFF3A77D7, 0xFF1F3F8A, 0xFF76A6FF, 0xFFFFFFFF);
        }
        return new CategoryChipStyle("STA", 16, 0xFF7B8196, 0xFF4A4F61, 0xFFC5CAD9, 0xFFFFFFFF);
    }

    private static void renderMoveInfoChip(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.gui.Font font,
        int x,
        int y,
        int width,
        String text,
        int topColor,
        int bottomColor,
        int borderColor,
        int textColor,
        int shadowColor,
        float textScale
    ) {
        // Chips are always 7 pixels tall, whatever width is passed.
        fillChipBox(graphics, x, y, width, 7, topColor, bottomColor, borderColor);
        // Text is centered by its scaled width, e.g. width 17 at 0.84 rounds to 14, giving offset
        // (16-14)/2 = 1. The minimum offset of 1 means wider text spills past the right edge
        // instead of the left.
        int scaledTextWidth = Math.max(1, Math.round(font.width(text) * textScale));
        int textX = x + Math.max(1, ((width - scaledTextWidth) / 2));
        drawScaledShadowedString(graphics, font, text, textX, y + 1, textColor, shadowColor, textScale);
    }

    private static void fillChipBox(
        net.minecraft.client.gui.GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        int topColor,
        int bottomColor,
        int borderColor
    ) {
        // Two overlapping border rects leave the four corner pixels empty, which rounds the
        // corners. The gradient then fills the 1-pixel-inset interior.
        graphics.fill(x, y + 1, x + width, y + height - 1, borderColor);
        graphics.fill(x + 1, y, x + width - 1, y + height, borderColor);
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, topColor, bottomColor);
    }

    /**
     * The exact pair 100/100 is shown as "--/--" rather than as numbers.
     */
    private static String formatMovePpText(int currentPp, int maxPp) {
        if (currentPp == 100 && maxPp == 100) {
            return "--/--";
        }
        return currentPp + "/" + maxPp;
    }

    /**
     * For maxPp 20: current 11 and up stays light, 6 to 10 (at most half) gets the half color, 1
     * to 5 (at most a quarter) gets the quarter color, and 0 or less is red. For maxPp 1, both
     * limits clamp to 1, so 1 PP already gets the quarter color.
     */
    private static int resolveMovePpColor(int currentPp, int maxPp) {
        if (currentPp == 100 && maxPp == 100) {
            return 0xFFC6CCD8;
        }
        if (currentPp <= 0) {
            return 0xFFFF7575;
        }
        if (maxPp > 0 && currentPp <= Math.max(1, maxPp / 2)) {
            return currentPp <= Math.max(1, maxPp / 4) ? 0xFFF5BF5B : 0xFFFFE086;
        }
        return 0xFFECEFF5;
    }

    private static int normalizeOpaqueColor(int color) {
        // Only a color whose alpha is exactly zero is forced to full alpha. Any nonzero alpha is
        // kept.
        return (color & 0xFF000000) == 0 ? 0xFF000000 | (color & 0x00FFFFFF) : color;
    }

    /**
     * Resets every static cache field together, so no cached screen, selection or snapshot
     * outlives the tile set it came from.
     */
    private static void clearTileCaches() {
        cachedTiles = null;
        cachedScreen = null;
        cachedActionSelection = null;
        cachedTilesExpiresAt = 0L;
        tileSnapshotCache.clear();
    }

    /**
     * Replaces all snapshots with fresh ones for the given array. Null elements are skipped, and a
     * null or empty array leaves the map empty.
     */
    private static void rebuildTileSnapshotCache(Object[] tiles) {
        tileSnapshotCache.clear();
        if (tiles == null || tiles.length == 0) {
            return;
        }
        for (Object tile : tiles) {
            if (tile != null) {
                tileSnapshotCache.put(tile, buildTileSnapshot(tile));
            }
        }
    }

    /**
     * Builds on a cache miss and stores the result. A stored snapshot is never refreshed, so it
     * changes only after clear or rebuild.
     */
    private static TileSnapshot getTileSnapshot(Object tile) {
        if (tile == null) {
            return null;
        }

        TileSnapshot cached = tileSnapshotCache.get(tile);
        if (cached != null) {
            return cached;
        }

        TileSnapshot snapshot = buildTileSnapshot(tile);
        tileSnapshotCache.put(tile, snapshot);
        return snapshot;
    }

    private static TileSnapshot buildTileSnapshot(Object tile) {
        String tileClassName = tile.getClass().getName();
        MoveTileVisualData moveData = null;
        // The tile kind is decided by substrings of the runtime class name. Other tiles get null
        // moveData.
        if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
            moveData = resolveMoveTileVisualDataUncached(tile);
        }

        return new TileSnapshot(
            getTileXUncached(tile),
            getTileYUncached(tile),
            getTileWidthUncached(tile),
            getTileHeightUncached(tile),
            getBattleOptionLabelUncached(tile),
            getBattleOptionKeyUncached(tile),
            moveData
        );
    }

    /**
     * Reads the displayed text of a battle option tile, from the snapshot cache or its private `text` field.
     */
    private static String getBattleOptionLabel(Object tile) {
        // Any non-null tile yields a snapshot, so the uncached fallback only runs for null and
        // returns an empty string.
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.label();
        }
        return getBattleOptionLabelUncached(tile);
    }

    private static String getBattleOptionLabelUncached(Object tile) {
        if (tile == null) {
            return "";
        }

        try {
            // getDeclaredField looks only at the runtime class itself. If that class has no "text"
            // field, or anything throws, the result is an empty string.
            Field textField = tile.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            Object textObject = textField.get(tile);
            // A Component gives its resolved display string. Any other non-null value falls back
            // to toString.
            if (textObject instanceof Component component) {
                return component.getString();
            }
            return textObject != null ? textObject.toString() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the lower-cased translation key of the tile's text component.
     */
    private static String getBattleOptionKey(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.key();
        }
        return getBattleOptionKeyUncached(tile);
    }

    private static String getBattleOptionKeyUncached(Object tile) {
        if (tile == null) {
            return "";
        }
        try {
            Field textField = tile.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            Object textObject = textField.get(tile);
            // Only a Component with translatable contents has a key. Literal text and
            // non-Component values give an empty string.
            if (textObject instanceof Component component) {
                ComponentContents contents = component.getContents();
                if (contents instanceof TranslatableContents translatable) {
                    return translatable.getKey().toLowerCase(java.util.Locale.ROOT);
                }
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isTileHovered(Object tile, int mouseX, int mouseY) {
        if (tile == null) {
            return false;
        }

        // These getters are tile-based, like the snapshot helpers above.
        int x = getTileX(tile);
        int y = getTileY(tile);
        int width = getTileWidth(tile);
        int height = getTileHeight(tile);

        // A rect with a zero or negative coordinate or size is treated as not placed and is never
        // hovered.
        if (x <= 0 || y <= 0 || width <= 0 || height <= 0) {
            return false;
        }

        // Move tiles are rendered with a preferred size that extends past the
        // nominal clickable rect, so include that horizontal overlap in hover checks.
        String tileClassName = tile.getClass().getName();
        if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
            x -= 10;
            width += 10;
        }

        // Edges are inclusive on all four sides, so the pixel at x + width still counts as
        // hovered.
        return mouseX >= x && mouseX <= (x + width) &&
               mouseY >= y && mouseY <= (y + height);
    }

}
