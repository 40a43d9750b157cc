/*
 * Draws a hover tooltip beside a party switch tile during a battle. The tooltip lists each move
 * with a type icon and PP, then the ability and speed, then optional damage-preview lines against
 * the active opponents and optional type-matchup lines. Move, ability and speed data and the base
 * box size are cached under a key built from the Pokémon's identity, the turn, the field state,
 * opponent HP and the Pokémon's own status. Preview and matchup lines are rebuilt on every call
 * and can only widen or lengthen the box. The whole layout is measured before anything is drawn,
 * and the drawing pass then places rows in the same order the measuring pass counted them.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Holds static helpers and small value types that render the switch tooltip; no instance state is
 * used.
 */
public class CustomBattleController {

    // ============================================
    // SWITCH TOOLTIP - MOVES ON HOVER
    // ============================================

    private static final ResourceLocation COBBLEMON_TYPES_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");

    /**
     * Cache entry that stores the measured base box alongside the data it was measured from, so a
     * cache hit skips all text measuring; it also carries its key and an expiry timestamp.
     */
    private static final class SwitchTooltipCacheData {
        private final String key;
        private final long expiresAt;
        private final List<MoveDisplayInfo> moveInfos;
        private final String abilityName;
        /**
         * A null speed means no speed row is drawn and no row height is reserved for it.
         */
        private final Integer speedStat;
        private final int boxWidth;
        private final int boxHeight;

        private SwitchTooltipCacheData(String key, long expiresAt, List<MoveDisplayInfo> moveInfos, String abilityName, Integer speedStat, int boxWidth, int boxHeight) {
            this.key = key;
            this.expiresAt = expiresAt;
            this.moveInfos = moveInfos;
            this.abilityName = abilityName;
            this.speedStat = speedStat;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
        }
    }

    /**
     * One active opponent as seen by the damage preview; displayName is what the preview line
     * shows when several opponents are compared.
     */
    private static final class OpponentMatchupEntry {
        final String displayName;
        final List<ElementalType> types;
        final String speciesName;
        final Object matchedForm;
        final ClientBattlePokemon battlePokemon;

        OpponentMatchupEntry(String displayName, List<ElementalType> types, String speciesName, Object matchedForm, ClientBattlePokemon battlePokemon) {
            this.displayName = displayName;
            this.types = types;
            this.speciesName = speciesName;
            this.matchedForm = matchedForm;
            this.battlePokemon = battlePokemon;
        }
    }

    /**
     * Wraps one prebuilt matchup line; it is measured and drawn at 0.75 scale.
     */
    private static final class MatchupLineDisplay {
        final Component component;

        MatchupLineDisplay(Component component) {
            this.component = component;
        }
    }

    /**
     * Builds the layout in two phases: first the width and height (from cache or freshly measured,
     * then widened by preview and matchup lines), then the drawing of the box and its rows from
     * top to bottom.
     */
    private static void renderSwitchMovesTooltip(GuiGraphics graphics, Object switchTile, int tileX, int tileY, int tileWidth, int tileHeight) {
        // When the config flag is off the method returns before any lookup, so the cache is
        // neither read nor filled.
        if (!BattleExtrasConfig.isSwitchTooltipsEnabled()) {
            return;
        }

        // Any Throwable from here on ends the tooltip silently, so rows already drawn in this call
        // stay on screen while the rest are skipped.
        try {
            Object pokemon = getPokemonFromSwitchTile(switchTile);
            if (pokemon == null) {
                return;
            }

            int padding = 6;
            int lineHeight = 12;
            int typeIconSize = 10;

            Font font = Minecraft.getInstance().font;
            BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
            // Preview rows are drawn at 0.75 scale, so a 10 pixel row becomes ceil(7.5) = 8
            // pixels.
            int movePreviewLineHeight = (int) Math.ceil(10 * 0.75f);

            String cacheKey = buildSwitchTooltipCacheKey(pokemon);
            SwitchTooltipCacheData cache = getSwitchTooltipCache(cacheKey);
            List<MoveDisplayInfo> moves;
            String ability;
            Integer speed;
            int width;
            int height;

            // Width and height are copied into locals, so the later widening for preview and
            // matchup lines never changes the cached entry.
            if (cache != null) {
                moves = cache.moveInfos;
                ability = cache.abilityName;
                speed = cache.speedStat;
                width = cache.boxWidth;
                height = cache.boxHeight;
            } else {
                // A Pokémon without moves shows no tooltip, and because nothing is cached here the
                // lookup runs again on the next call.
                moves = getMovesWithPPFromPokemon(pokemon);
                if (moves.isEmpty()) {
                    return;
                }

                ability = getAbilityFromPokemon(pokemon);
                speed = getActualSwitchTooltipSpeed(pokemon);

                int maxWidth = 0;
                for (MoveDisplayInfo moveInfo : moves) {
                    // Measures the same text the draw loop later shows, name plus " cur/max", so
                    // each row fits the box.
                    String moveText = moveInfo.displayName + " " + moveInfo.currentPP + "/" + moveInfo.maxPP;
                    int textWidth = font.width(moveText);
                    if (textWidth > maxWidth) {
                        maxWidth = textWidth;
                    }
                }

                if (ability != null && !ability.isEmpty()) {
                    Component abilityText = Component.translatable("move.battleinfo.ability", ability);
                    int abilityWidth = font.width(abilityText);
                    if (abilityWidth > maxWidth) {
                        maxWidth = abilityWidth;
                    }
                }

                if (speed != null) {
                    Component speedText = Component.translatable("move.battleinfo.speed", String.valueOf(speed));
                    int speedWidth = font.width(speedText);
                    if (speedWidth > maxWidth) {
                        maxWidth = speedWidth;
                    }
                }

                // Width is the widest text plus 6 pixels of padding on each side, the 10 pixel
                // icon and an 8 pixel gap; for example, widest text 80 gives 80 + 12 + 10 + 8 =
                // 110.
                width = maxWidth + padding * 2 + typeIconSize + 8;
                // For example, 4 moves give 4 * 12 + 12 = 60, and adding both ability and speed
                // gives 60 + 2 * 12 + 4 = 88.
                height = moves.size() * lineHeight + padding * 2;

                int extraItems = 0;
                if (ability != null && !ability.isEmpty()) {
                    extraItems++;
                }
                if (speed != null) {
                    extraItems++;
                }
                if (extraItems > 0) {
                    height += extraItems * lineHeight + 4;
                }
                cacheSwitchTooltipData(cacheKey, moves, ability, speed, width, height);
            }

            // Opponents are read on every call and are not part of the cache, so preview and
            // matchup lines follow the current field.
            List<OpponentMatchupEntry> switchTooltipOpponents = getActiveOpponentEntries();
            List<Component> previewLinesPerMove = new ArrayList<>();
            int previewExtraHeight = 0;
            String attackerName = getPokemonSpeciesName(pokemon);
            // Opponent names are added to preview lines only when more than one opponent could be
            // the target.
            boolean showOpponentNames = switchTooltipOpponents.size() > 1;

            // Each preview line is measured at 0.75 scale and must fit after the icon column; for
            // example, a 120 pixel line becomes 90, which needs 6 + 10 + 4 + 90 + 6 = 116.
            if (BattleExtrasConfig.isMoveDamageRangeEnabled() && !switchTooltipOpponents.isEmpty()) {
                for (MoveDisplayInfo moveInfo : moves) {
                    Component previewLine = buildBestSwitchMovePreviewLine(pokemon, attackerName, moveInfo, switchTooltipOpponents, showOpponentNames);
                    previewLinesPerMove.add(previewLine);
                    if (previewLine != null) {
                        previewExtraHeight += movePreviewLineHeight;
                        int previewWidth = (int) Math.ceil(font.width(previewLine) * 0.75f);
                        int requiredWidth = padding + typeIconSize + 4 + previewWidth + padding;
                        if (requiredWidth > width) {
                            width = requiredWidth;
                        }
                    }
                }
                height += previewExtraHeight;
            } else {
                // Fills the list with one null per move so that the draw loop can index previews
                // by move position whatever branch was taken.
                for (int i = 0; i < moves.size(); i++) {
                    previewLinesPerMove.add(null);
                }
            }

            // Compute matchup lines to potentially expand box dimensions
            List<MatchupLineDisplay> earlyMatchupLines = Collections.emptyList();
            int earlyMatchupHeight = 0;
            // The matchup section adds a 3 pixel gap, a 6 pixel separator band, 9 pixels per line
            // (ceil(12 * 0.75)) and 4 more pixels; for example, 2 lines add 3 + 6 + 18 + 4 = 31.
            if (BattleExtrasConfig.isSwitchMatchupBorderEnabled()) {
                List<ElementalType> earlyPartyTypes = getTypesFromPokemon(pokemon);
                earlyMatchupLines = computeMatchupDisplayLines(switchTooltipOpponents, earlyPartyTypes);
                if (!earlyMatchupLines.isEmpty()) {
                    float earlyScale = 0.75f;
                    int earlyLineH = (int) Math.ceil(12 * earlyScale);
                    earlyMatchupHeight = 3 + 6 + earlyMatchupLines.size() * earlyLineH + 4;
                    int ep = 6;
                    for (MatchupLineDisplay m : earlyMatchupLines) {
                        // Each scaled matchup line plus 12 pixels of padding and 4 more can widen
                        // the box; the width is truncated here, while preview widths are rounded
                        // up.
                        int mw = (int)(Minecraft.getInstance().font.width(m.component) * 0.75f) + ep * 2 + 4;
                        if (mw > width) width = mw;
                    }
                }
            }

            ResourceLocation icons = COBBLEMON_TYPES_SHEET;
            // The type sheet holds 36 pixel square frames in one row, 648 / 36 = 18 frames, and
            // each frame is scaled down to the 10 pixel icon.
            int typeFrame = 36;
            int typeTextureWidth = 648;
            int typeTextureHeight = 36;

            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            int slotCenter = tileX + (tileWidth / 2);
            // Tiles whose center lies in the left half of the screen get the tooltip to their
            // left, and other tiles get it to their right, with an 8 pixel gap in both cases.
            boolean isLeftSide = slotCenter < (screenWidth / 2);

            int boxX;
            if (isLeftSide) {
                boxX = tileX - width - 8;
            } else {
                boxX = tileX + tileWidth + 8;
            }
            int totalHeight = height + earlyMatchupHeight;
            // Centers the full box, including the matchup section, vertically on the tile.
            int boxY = tileY + (tileHeight / 2) - (totalHeight / 2);

            // Clamps the box to a 5 pixel margin at the left, right and top edges of the scaled
            // window.
            if (boxX < 5) boxX = 5;
            if (boxX + width > screenWidth - 5) boxX = screenWidth - width - 5;
            if (boxY < 5) boxY = 5;

            // The frame is drawn first so that all the text that follows is painted over it.
            drawFancySwitchTooltipBox(graphics, boxX, boxY, width, totalHeight);

            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            int currentY = boxY + padding;

            // Rows advance currentY in the same order and by the same amounts that the measuring
            // phase added to the height.
            for (int idx = 0; idx < moves.size(); idx++) {
                MoveDisplayInfo moveInfo = moves.get(idx);

                int iconX = boxX + padding;
                int iconY = currentY;

                // A negative texture offset means the type sheet frame could not be resolved, so a
                // plain colored square stands in for the icon.
                if (moveInfo.typeTextureX >= 0) {
                    graphics.blit(icons, iconX, iconY, typeIconSize, typeIconSize,
                            moveInfo.typeTextureX, 0.0f, typeFrame, typeFrame,
                            typeTextureWidth, typeTextureHeight);
                } else {
                    graphics.fill(iconX, iconY + 1, iconX + typeIconSize, iconY + 1 + typeIconSize - 2, moveInfo.fallbackTypeColor);
                }

                String moveName = moveInfo.displayName;
                int textX = boxX + padding + typeIconSize + 4;
                graphics.drawString(font, moveName, textX, currentY + 1, theme.headerText());

                String ppText = moveInfo.ppText;
                int ppColor = moveInfo.ppColor;
                // The PP text starts at the name width that was measured when the move info was
                // built, and it already contains a leading space.
                int ppX = textX + moveInfo.displayNameWidth;
                graphics.drawString(font, ppText, ppX, currentY + 1, ppColor);

                currentY += lineHeight;

                // The size check keeps a missing preview entry from throwing, which would
                // otherwise abort the whole tooltip.
                Component previewLine = previewLinesPerMove.size() > idx ? previewLinesPerMove.get(idx) : null;
                if (previewLine != null) {
                    // Scaling is pushed and popped around each line so that the 0.75 scale does
                    // not leak into the rows that follow.
                    graphics.pose().pushPose();
                    graphics.pose().translate(textX, currentY - 1, 0);
                    graphics.pose().scale(0.75f, 0.75f, 1.0f);
                    graphics.drawString(font, previewLine, 0, 0, 0xFFFFFFFF, false);
                    graphics.pose().popPose();
                    currentY += movePreviewLineHeight;
                }
            }

            // The separator section is drawn only if at least one of the ability or speed rows
            // exists, which matches the extraItems check used while measuring.
            if ((ability != null && !ability.isEmpty()) || speed != null) {
                currentY += 3;
                drawFancySwitchSeparator(graphics, boxX + padding, currentY, width - padding * 2);
                currentY += 6;

                if (ability != null && !ability.isEmpty()) {
                    Component abilityText = Component.translatable("move.battleinfo.ability", ability);
                    graphics.drawString(font, abilityText,
                            boxX + padding, currentY,
                            mixColors(theme.headerAccent(), 0xFF9EF1E4, 0.38f));
                    currentY += lineHeight;
                }

                if (speed != null) {
                    Component speedText = Component.translatable("move.battleinfo.speed", String.valueOf(speed));
                    graphics.drawString(font, speedText.getString(),
                            boxX + padding, currentY,
                            0xFFF4E36B);
                    currentY += lineHeight;
                }
            }

            // --- Matchups: damage taken by your team ---
            if (!earlyMatchupLines.isEmpty()) {
                // Uses the same 9 pixel scaled line height and the same 3 + 6 pixel separator
                // offsets that earlyMatchupHeight reserved.
                float lineScale = 0.75f;
                int lineH = (int) Math.ceil(12 * lineScale);
                currentY += 3;
                drawFancySwitchSeparator(graphics, boxX + padding, currentY, width - padding * 2);
                currentY += 6;
                for (MatchupLineDisplay m : earlyMatchupLines) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(boxX + padding, currentY, 0);
                    graphics.pose().scale(lineScale, lineScale, 1.0f);
                    graphics.drawString(font, m.component, 0, 0, 0xFFFFFFFF, false);
                    graphics.pose().popPose();
                    currentY += lineH;
                }
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * The key changes whenever the cached moves, ability, speed or box size could change. Identity
     * falls back from UUID to lowercased species to the identity hash, and the fields after it
     * cover turn, weather, terrain, Wonder Room turns, opponent HP and status; for example,
     * "uuid:X|turn=3|weather=|terrain=|wr=0|oppHp=500".
     */
    private static String buildSwitchTooltipCacheKey(Object pokemon) {
        if (pokemon == null) return null;

        StringBuilder key = new StringBuilder();
        String uuid = getPokemonUuidString(pokemon);
        if (uuid != null && !uuid.isEmpty()) {
            key.append("uuid:").append(uuid);
        } else {
            String species = getPokemonSpeciesName(pokemon);
            if (species != null && !species.isEmpty()) {
                key.append("species:").append(species.toLowerCase());
            } else {
                key.append("obj:").append(System.identityHashCode(pokemon));
            }
        }
        // Turn and field state are part of the key, so a cached entry from an earlier turn or
        // under other conditions is never matched.
        key.append("|turn=").append(BattleMessageSubscriber.getLastTurnNumber());
        key.append("|weather=").append(safeCachePart(BattleMessageSubscriber.getCurrentWeather()));
        key.append("|terrain=").append(safeCachePart(BattleMessageSubscriber.getCurrentTerrain()));
        key.append("|wr=").append(BattleMessageSubscriber.getWonderRoomTurns());
        // Any HP change on the opposing side produces a new key, so cached data is rebuilt.
        key.append("|oppHp=").append(getActiveOpponentHpCacheKey());
        // Include Pokémon's own status so the cache invalidates when it gains/loses
        // a persistent status (burn, poison, paralysis, …) mid-battle.
        String myStatusId = getPokemonStatusId(pokemon);
        // When there is no status, the status segment is left out entirely instead of being
        // written empty.
        if (myStatusId != null && !myStatusId.isBlank()) {
            key.append("|status=").append(myStatusId);
        }
        return key.toString();
    }

    /**
     * Replaces '|' so that a weather or terrain name cannot create a false separator inside the
     * key; null or blank values become empty.
     */
    private static String safeCachePart(String value) {
        if (value == null || value.isBlank()) return "";
        return value.replace('|', '/').trim();
    }

    /**
     * Adds up each active opponent's HP ratio scaled to thousandths; for example, opponents at 0.5
     * and 0.25 give 500 + 250 = 750. Returns 0 with no battle or opposing side, and a failure
     * partway through returns the sum gathered so far.
     */
    private static int getActiveOpponentHpCacheKey() {
        int key = 0;
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return 0;
            ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
            if (opponentSide == null) return 0;
            for (ClientBattleActor actor : opponentSide.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    if (active == null) continue;
                    ClientBattlePokemon battlePokemon = active.getBattlePokemon();
                    if (battlePokemon == null) continue;
                    // The cast truncates, so HP changes smaller than a thousandth of the maximum
                    // do not change the key.
                    key += (int)(getBattlePokemonHpRatio(battlePokemon) * 1000f);
                }
            }
        } catch (Throwable ignored) {
        }
        return key;
    }

    /**
     * Safely reads HP ratio from a Pokemon object.
     */
    private static float getHpRatio(Pokemon pokemon) {
        // Returns current over max HP, clamped to the range 0 to 1; for example, 30 / 120 gives
        // 0.25.
        try {
            int maxHp = pokemon.getMaxHealth();
            // A non-positive maximum, and any exception, is treated as full health so that no
            // division by zero happens.
            if (maxHp <= 0) return 1.0f;
            return Math.max(0.0f, Math.min(1.0f, (float) pokemon.getCurrentHealth() / (float) maxHp));
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Safely reads the held item path from a Pokemon object.
     */
    private static String getHeldItemPath(Pokemon pokemon) {
        // Returns only the path of the item's registry id, so "namespace:path" yields "path"; an
        // empty stack or a lookup failure yields "".
        try {
            ItemStack held = pokemon.heldItem();
            if (held == null || held.isEmpty()) return "";
            var key = BuiltInRegistries.ITEM.getKey(held.getItem());
            return key != null ? key.getPath() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Safely reads the ability name from a Pokemon object.
     */
    private static String getAbilityName(Pokemon pokemon) {
        try {
            // Locale.ROOT keeps the lowercasing the same under every system locale; any failure,
            // including a null ability, yields "".
            return pokemon.getAbility().getName().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks getStatus(), then getStatus() on the result, then getShowdownName() by reflection, and
     * returns null if any step is missing, returns null or throws.
     */
    private static String getPokemonStatusId(Object pokemon) {
        if (pokemon == null) {
            return null;
        }
        try {
            Method getStatus = pokemon.getClass().getMethod("getStatus");
            Object container = getStatus.invoke(pokemon);
            if (container == null) {
                return null;
            }
            Method getStatusMethod = container.getClass().getMethod("getStatus");
            Object statusObj = getStatusMethod.invoke(container);
            if (statusObj == null) {
                return null;
            }
            Method getShowdownName = statusObj.getClass().getMethod("getShowdownName");
            Object result = getShowdownName.invoke(statusObj);
            return result == null ? null : result.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Runs the damage preview of one move against every opponent and keeps the strongest result:
     * the highest maxPercent wins, and on a tie the higher minPercent wins. For example, 40–48%
     * loses to 45–48%, and on a full tie the earlier opponent stays because the comparison is
     * strict.
     */
    private static Component buildBestSwitchMovePreviewLine(Object pokemon, String attackerName, MoveDisplayInfo moveInfo,
                                                           List<OpponentMatchupEntry> opponents, boolean showOpponentNames) {
        // Only a real Pokemon attacker with a move template can be previewed; otherwise no line is
        // shown for this move.
        if (!(pokemon instanceof Pokemon attackerPokemon) || attackerName == null || attackerName.isBlank()
                || moveInfo == null || moveInfo.moveTemplate == null || opponents == null || opponents.isEmpty()) {
            return null;
        }

        MoveDamagePreviewCalculator.DamagePreview bestPreview = null;
        String bestOpponentName = null;

        for (OpponentMatchupEntry opponent : opponents) {
            MoveDamagePreviewCalculator.DamagePreview preview = calculateSwitchDamagePreview(
                    attackerPokemon,
                    attackerName,
                    moveInfo.moveTemplate,
                    opponent
            );
            // Opponents for which no preview can be computed are skipped and do not count toward
            // the best result.
            if (preview == null) {
                continue;
            }
            if (bestPreview == null
                    || preview.maxPercent() > bestPreview.maxPercent()
                    || (preview.maxPercent() == bestPreview.maxPercent() && preview.minPercent() > bestPreview.minPercent())) {
                bestPreview = preview;
                bestOpponentName = opponent.displayName;
            }
        }

        // bestPreview is still null here when no opponent produced a preview, and that null is
        // passed on unchanged.
        return MoveDamagePreviewCalculator.buildSwitchSummaryComponent(
                bestOpponentName,
                bestPreview,
                showOpponentNames
        );
    }

    /**
     * Builds the frame in layers, where each later fill paints over the earlier ones. The rounded
     * border comes first, then a vertical tint gradient inset by 1 pixel, then a solid panel inset
     * by 2 pixels that leaves only a 1 pixel gradient ring, then a soft highlight strip along the
     * top and a darker line along the bottom.
     */
    private static void drawFancySwitchTooltipBox(GuiGraphics graphics, int x, int y, int width, int height) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int lineColor = withAlpha(theme.headerAccent(), 0xE8);
        int shadowColor = withAlpha(darkenColor(theme.headerAccent(), 0.6f), 0xE0);
        int borderOuter = lineColor;
        int borderInner = shadowColor;
        int fillColor = withAlpha(theme.panelBg(), 0xE8);
        int headerTint = withAlpha(mixColors(theme.headerBgLight(), theme.headerAccent(), 0.14f), 0xE8);
        int bottomTint = withAlpha(mixColors(theme.panelBgBottom(), theme.headerAccent(), 0.08f), 0xF0);
        int topHighlight = withAlpha(mixColors(theme.headerText(), 0xFFFFFFFF, 0.30f), 0x4A);
        int bottomHighlight = withAlpha(mixColors(theme.borderColor(), shadowColor, 0.42f), 0xCE);

        drawRoundedGradientBox(graphics, x, y, width, height, borderOuter, borderInner, borderOuter, borderInner);
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, headerTint, bottomTint);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fillColor);
        graphics.fill(x + 3, y + 1, x + width - 3, y + 3, topHighlight);
        graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, bottomHighlight);
    }

    /**
     * Draws a one pixel rule with a small cross-shaped marker in the middle and a 2 pixel gap on
     * each side of it. For example, x = 10 and width = 100 put the marker column at 59, the left
     * line from 10 to 55, the marker from 57 to 62 and the right line from 64 to 110.
     */
    private static void drawFancySwitchSeparator(GuiGraphics graphics, int x, int y, int width) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int centerX = x + width / 2;
        int diamondSize = 2;
        int diamondCenterX = centerX - 1;
        int leftLineEnd = diamondCenterX - diamondSize - 2;
        int rightLineStart = diamondCenterX + diamondSize + 3;
        int separatorColor = withAlpha(mixColors(theme.borderHighlight(), theme.headerAccent(), 0.46f), 0x90);

        // On very narrow widths one or both rule segments are skipped so that no fill runs
        // backwards.
        if (leftLineEnd > x) {
            graphics.fill(x, y, leftLineEnd, y + 1, separatorColor);
        }
        if (x + width > rightLineStart) {
            graphics.fill(rightLineStart, y, x + width, y + 1, separatorColor);
        }

        int diamondColor = withAlpha(theme.headerAccent(), 0xD4);
        // A 1 pixel wide vertical bar, 5 pixels tall, and a 5 pixel wide horizontal bar together
        // form the marker around (diamondCenterX, y).
        graphics.fill(diamondCenterX, y - diamondSize, diamondCenterX + 1, y + diamondSize + 1, diamondColor);
        graphics.fill(diamondCenterX - diamondSize, y, diamondCenterX + diamondSize + 1, y + 1, diamondColor);
    }

    /**
     * Get color for PP text based on remaining PP
     */
    private static int getPPColor(int currentPP, int maxPP) {
        // A non-positive maximum gives gray. Zero PP is checked before the ratio bands, which are
        // inclusive at their upper ends; for example, 5/20 = 0.25 is orange and 10/20 = 0.5 is
        // yellow.
        if (maxPP <= 0) return 0xFFAAAAAA;

        float pp = (float) currentPP / (float) maxPP;

        if (currentPP == 0) return 0xFFFF4444;      // Red - out of PP
        if (pp <= 0.25f) return 0xFFFFAA00;        // Orange - low
        if (pp <= 0.50f) return 0xFFFFFF00;        // Yellow - medium
        return 0xFF44FF44;                          // Green - good
    }


    /**
     * Precomputes everything the draw loop needs for one move row, including the texture offset,
     * the fallback color, the PP string, its color and the name width, so that rendering does not
     * re-measure on every call.
     */
    private static class MoveDisplayInfo {
        String rawName;
        String displayName;
        MoveTemplate moveTemplate;
        int currentPP;
        int maxPP;
        Object moveType;
        int typeTextureX;
        int fallbackTypeColor;
        String ppText;
        int displayNameWidth;
        int ppColor;
        double effectChance;
        String effectDescription;

        MoveDisplayInfo(String raw, String display, MoveTemplate template, int pp, int max, Object type,
                       double effectChance, String effectDesc) {
            this.rawName = raw;
            this.displayName = display;
            this.moveTemplate = template;
            this.currentPP = pp;
            this.maxPP = max;
            this.moveType = type;
            this.typeTextureX = resolveTypeTextureX(type);
            this.fallbackTypeColor = resolveFallbackTypeColor(type, raw);
            // The leading space makes name plus ppText render as "Name 10/20", the same string
            // that was measured for the box width.
            this.ppText = " " + pp + "/" + max;
            Font font = Minecraft.getInstance().font;
            // If the font is not available yet, a width of 0 is stored and the PP text is drawn
            // starting at the name's x position.
            this.displayNameWidth = font != null ? font.width(display) : 0;
            this.ppColor = getPPColor(pp, max);
            this.effectChance = effectChance;
            this.effectDescription = effectDesc;
        }
    }

    /**
     * Returns the pixel offset of the type's frame in the sheet, multiplier times the 36 pixel
     * frame width, so a multiplier of 3 gives 108. Returns -1 when there is no type, no such
     * method, or a non-numeric result.
     */
    private static int resolveTypeTextureX(Object moveType) {
        if (moveType == null) return -1;
        try {
            Method getXMultiplier = moveType.getClass().getMethod("getTextureXMultiplier");
            Object result = getXMultiplier.invoke(moveType);
            if (!(result instanceof Number)) return -1;
            return ((Number) result).intValue() * 36;
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Tries the type's getHue value as an RGB color first, then the colorizer's color for the raw
     * move name, and finally white.
     */
    private static int resolveFallbackTypeColor(Object moveType, String rawMoveName) {
        if (moveType != null) {
            try {
                Method getHue = moveType.getClass().getMethod("getHue");
                Object result = getHue.invoke(moveType);
                if (result instanceof Number) {
                    int hue = ((Number) result).intValue();
                    // ORing with 0xFF000000 forces the color fully opaque whatever alpha bits the
                    // value had.
                    return 0xFF000000 | hue;
                }
            } catch (Exception ignored) {
            }
        }

        Integer moveColor = BattleMessageColorizer.getMoveTypeColor(rawMoveName);
        if (moveColor == null) {
            moveColor = 0xFFFFFFFF;
        }
        return 0xFF000000 | moveColor;
    }

}
