/*
 * Draws client-side battle overlays: tooltips above the gimmick and back buttons, type icons and a
 * mega marker on switch-screen tiles, and small coloured matchup squares on those same tiles. Both
 * switch-screen renderers walk the shared cachedTiles array and read each tile's position, size
 * and Pokemon through helper getters. The matchup squares compare each party Pokemon's types with
 * the active opponents' types, which come from the current client battle and are rebuilt at most
 * every 500 ms. Every render path wraps its drawing in a try/catch that discards any Throwable, so
 * a failure skips that drawing instead of interrupting the frame.
 */
package name.modid.client;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static members, so the caches and tuning values below are shared by every call in the
 * client.
 */
public class CustomBattleController {

    /**
     * Pixel adjustments for the 8x8 mega marker on switch tiles: X +5 shifts it right, Y -5 lifts
     * it up, both applied after its base position is computed from the type icons.
     */
    private static int MEGA_ICON_OFFSET_X_SWITCH = 5;
    private static int MEGA_ICON_OFFSET_Y_SWITCH = -5;
    private static int MEGA_ICON_SIZE_SWITCH = 8;

    /**
     * Read by both switch-screen renderers, which return at once when it is null or empty; entries
     * whose class name lacks "SwitchTile" are skipped.
     */
    private static Object[] cachedTiles = null;

    /**
     * The sheet is 648 by 36 pixels, a single row of 36-pixel cells (18 cells); a type's column is
     * getTextureXMultiplier() times 36.
     */
    private static final ResourceLocation COBBLEMON_TYPES_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");

    /**
     * Sampled as one whole 64x64 image and scaled down when drawn.
     */
    private static final ResourceLocation MEGA_ICON_SHEET = ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");

    /**
     * Per-Pokemon snapshot returned by getSwitchTypeIconCacheData; the switch-screen renderer
     * reads its tera flag, tera type, mega flag and type list.
     */
    private static final class SwitchTypeIconCacheData {
        private final long expiresAt;
        private final String pokemonName;
        private final boolean terastallized;
        private final String teraType;
        private final boolean megaEvolved;
        private final List<ElementalType> types;

        private SwitchTypeIconCacheData(long expiresAt, String pokemonName, boolean terastallized, String teraType,
                boolean megaEvolved, List<ElementalType> types) {
            this.expiresAt = expiresAt;
            this.pokemonName = pokemonName;
            this.terastallized = terastallized;
            this.teraType = teraType;
            this.megaEvolved = megaEvolved;
            this.types = types;
        }
    }

    /**
     * Chooses a label and accent colour from the gimmick button's class name, falling back to
     * getGimmickType when the name matches nothing, then draws a themed box above the button with
     * a tera type icon for terastallization.
     */
    private static void renderGimmickTooltip(GuiGraphics graphics, Object gimmickButton, int buttonX, int buttonY) {
        try {
            Component tooltipText;
            int tooltipColor;
            boolean isTerastallize = false;

            // Lowercased so the checks ignore case; checks run in order, so a name containing both
            // "mega" and "tera" gets the mega label.
            String className = gimmickButton.getClass().getName().toLowerCase();

            if (className.contains("mega")) {
                tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.mega");
                tooltipColor = 0xFFAA00FF;
            } else if (className.contains("tera")) {
                tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.tera");
                tooltipColor = 0xFF00AAFF;
                isTerastallize = true;
            } else if (className.contains("dynamax") || className.contains("gigantamax")) {
                tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.dynamax");
                tooltipColor = 0xFFFF0066;
            } else if (className.contains("zpower") || className.contains("zmove")) {
                tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.zmove");
                tooltipColor = 0xFFFFAA00;
            } else {
                // Fallback for class names with no known keyword; the "z" test is last because it
                // matches any remaining string containing that letter.
                String gimmickType = getGimmickType(gimmickButton);

                if (gimmickType.contains("mega")) {
                    tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.mega");
                    tooltipColor = 0xFFAA00FF;
                } else if (gimmickType.contains("tera")) {
                    tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.tera");
                    tooltipColor = 0xFF00AAFF;
                    isTerastallize = true;
                } else if (gimmickType.contains("dynamax")) {
                    tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.dynamax");
                    tooltipColor = 0xFFFF0066;
                } else if (gimmickType.contains("z")) {
                    tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.zmove");
                    tooltipColor = 0xFFFFAA00;
                } else {
                    tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.gimmick.generic");
                    tooltipColor = 0xFFFFFFFF;
                }
            }

            // Only the tera case looks up a type; when it stays null no icon space is reserved and
            // no icon is drawn.
            String teraTypeName = null;
            if (isTerastallize) {
                teraTypeName = getActiveTeraType();
            }

            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            int textWidth = font.width(tooltipText);
            // Fixed at 9 pixels, the vanilla font's line height, rather than measured.
            int textHeight = 9;

            int iconSize = 14;
            int iconPadding = 3;
            int totalWidth = textWidth;
            if (teraTypeName != null) {
                totalWidth += iconSize + iconPadding;
            }

            int paddingH = 4;
            int paddingV = 3;

            // Example: text 60 wide with a tera icon gives totalWidth 60 + 14 + 3 = 77, so the box
            // is 85 by 15.
            int boxWidth = totalWidth + paddingH * 2;
            int boxHeight = textHeight + paddingV * 2;

            // Centres the box on buttonX + 8 and sets it 3 pixels above the button; with buttonX
            // 100 and boxWidth 85, tooltipX = 100 + 8 - 42 = 66.
            int tooltipX = buttonX + 8 - boxWidth / 2;
            int tooltipY = buttonY - boxHeight - 3;

            // Clamps to a 5-pixel margin on the left, right and top; the right clamp runs last, so
            // it wins when the box is wider than the screen minus 10. The bottom edge is not
            // clamped.
            int screenWidth = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
            if (tooltipX < 5) tooltipX = 5;
            if (tooltipX + boxWidth > screenWidth - 5) tooltipX = screenWidth - boxWidth - 5;
            if (tooltipY < 5) tooltipY = 5;

            // Blending is needed for the 0xE0 alpha background and the translucent shadow.
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

            graphics.pose().pushPose();
            // Raises the tooltip to z 520 so it draws over GUI elements at lower depth; the
            // matching popPose must run before returning.
            graphics.pose().translate(0.0, 0.0, 520.0);

            int bgColor = 0xE0101828;
            int borderStart = tooltipColor;
            // The border runs from the accent colour to a 60% darkened version of it.
            int borderEnd = darkenColor(tooltipColor, 0.6f);
            drawFancyTooltipBox(graphics, tooltipX, tooltipY, boxWidth, boxHeight, bgColor,
                borderStart, borderEnd);

            int textX = tooltipX + paddingH;
            int textY = tooltipY + paddingV;
            BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
            // Text colour comes from the active battle-log theme, nudged 14% toward white; the
            // shadow is drawn one pixel down-right first and the text on top, so drawString's own
            // shadow is turned off.
            int tooltipTextColor = mixColors(theme.headerText(), 0xFFFFFFFF, 0.14f);
            int tooltipTextShadow = withAlpha(theme.headerTextShadow(), 220);
            graphics.drawString(font, tooltipText, textX + 1, textY + 1, tooltipTextShadow, false);
            graphics.drawString(font, tooltipText, textX, textY, tooltipTextColor, false);

            if (teraTypeName != null) {
                int iconX = textX + textWidth + iconPadding;
                // Centres the 14-pixel icon on the 9-pixel text: (9 - 14) / 2 truncates to -2, so
                // the icon starts 2 pixels above the text line.
                int iconY = textY + (textHeight - iconSize) / 2;

                // With mega_showdown loaded, each tera type has its own 32x32 texture under that
                // mod's namespace, path lowercased; otherwise a cell of the Cobblemon type sheet
                // is used.
                boolean megaShowdownLoaded = Services.PLATFORM.isModLoaded("mega_showdown");

                if (megaShowdownLoaded) {
                    ResourceLocation teraIcon = ResourceLocation.parse("mega_showdown:textures/gui/summary/tera_types/"
                        + teraTypeName.toLowerCase() + ".png");
                    graphics.blit(teraIcon, iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, 32, 32, 32, 32);
                } else {
                    ElementalType elementType = TypeIconRenderer.stringToElementalType(teraTypeName);
                    // An unrecognised type name gives null and the icon is left out while the text
                    // still draws.
                    if (elementType != null) {
                        // Example: multiplier 3 selects textureX 108, the fourth 36-pixel cell.
                        int textureX = elementType.getTextureXMultiplier() * 36;
                        graphics.blit(COBBLEMON_TYPES_SHEET, iconX, iconY, iconSize, iconSize, textureX, 0.0F, 36, 36, 648, 36);
                    }
                }
            }

            graphics.pose().popPose();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        } catch (Throwable e) {
        }
    }

    /**
     * Same layout as the gimmick tooltip but with a fixed label, grey accent, wider padding (6 and
     * 4, so a box 17 high), a 4-pixel gap above the button and text mixed 10% toward white.
     */
    private static void renderBackButtonTooltip(GuiGraphics graphics, int buttonX, int buttonY) {
        try {
            Component tooltipText = Component.translatable("tooltip.cobblemon-battle-extras.back");
            int tooltipColor = 0xFFCCCCCC;

            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            int textWidth = font.width(tooltipText);
            int paddingH = 6;
            int paddingV = 4;

            int boxWidth = textWidth + paddingH * 2;
            int boxHeight = 9 + paddingV * 2;

            int tooltipX = buttonX + 8 - boxWidth / 2;
            int tooltipY = buttonY - boxHeight - 4;

            int screenWidth = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
            if (tooltipX < 5) tooltipX = 5;
            if (tooltipX + boxWidth > screenWidth - 5) tooltipX = screenWidth - boxWidth - 5;
            if (tooltipY < 5) tooltipY = 5;

            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

            graphics.pose().pushPose();
            graphics.pose().translate(0.0, 0.0, 520.0);

            int bgColor = 0xE0101828;
            int borderStart = tooltipColor;
            int borderEnd = darkenColor(tooltipColor, 0.6f);
            drawFancyTooltipBox(graphics, tooltipX, tooltipY, boxWidth, boxHeight, bgColor,
                borderStart, borderEnd);

            int textX = tooltipX + paddingH;
            int textY = tooltipY + paddingV;
            BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
            int tooltipTextColor = mixColors(theme.headerText(), 0xFFFFFFFF, 0.10f);
            int tooltipTextShadow = withAlpha(theme.headerTextShadow(), 220);
            graphics.drawString(font, tooltipText, textX + 1, textY + 1, tooltipTextShadow, false);
            graphics.drawString(font, tooltipText, textX, textY, tooltipTextColor, false);

            graphics.pose().popPose();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        } catch (Throwable e) {
        }
    }

    /**
     * Draws each switch tile's type icons in a row that grows leftward from near the tile's
     * bottom-right corner, using tera textures when terastallized with mega_showdown loaded, and
     * adds the mega marker to the left of the row.
     */
    private static void renderSwitchScreenTypeIcons(GuiGraphics graphics) {
        if (cachedTiles == null || cachedTiles.length == 0) {
            return;
        }

        try {
            int iconSrcSize = 36;
            int sheetWidth = 648;
            int sheetHeight = 36;
            int iconSize = 12;
            int iconSpacing = 1;
            int teraIconSize = 32;
            boolean megaShowdownLoaded = isMegaShowdownLoadedCached();

            for (Object tile : cachedTiles) {
                if (tile == null) continue;

                String tileClassName = tile.getClass().getName();
                // Tiles are recognised by class name alone, so any class whose name contains
                // "SwitchTile" is handled.
                if (!tileClassName.contains("SwitchTile")) continue;

                try {
                    int tileX = getTileX(tile);
                    int tileY = getTileY(tile);
                    int tileWidth = getTileWidth(tile);
                    int tileHeight = getTileHeight(tile);

                    // Tiles at x or y of zero or less are skipped.
                    if (tileX <= 0 || tileY <= 0) {
                        continue;
                    }

                    Object pokemon = getPokemonFromSwitchTile(tile);
                    if (pokemon == null) continue;

                    String pokemonName = getPokemonSpeciesName(pokemon);
                    SwitchTypeIconCacheData typeData = getSwitchTypeIconCacheData(pokemon, pokemonName);
                    if (typeData == null) {
                        continue;
                    }

                    boolean isTerastallized = typeData.terastallized;
                    String teraType = typeData.teraType;
                    List<ElementalType> types = typeData.types;

                    // Stellar applies only when terastallized, mega_showdown is loaded and the
                    // tera type is "stellar" in any case; it draws one stellar icon instead of the
                    // type icons.
                    boolean isStellar = isTerastallized && megaShowdownLoaded &&
                        teraType != null && teraType.equalsIgnoreCase("stellar");

                    if ((types != null && !types.isEmpty()) || isStellar) {
                        // Anchors the icon row 18 pixels in from the tile's right edge and 4
                        // pixels above its bottom edge.
                        int iconX = tileX + tileWidth - 18;
                        int iconY = tileY + tileHeight - iconSize - 4;

                        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                        // Resets the shader colour to opaque white so earlier tinting does not
                        // carry into the icons.
                        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

                        int offsetX = 0;

                        if (isStellar) {
                            ResourceLocation stellarIcon = getTeraIconResource("stellar");
                            graphics.blit(stellarIcon, iconX - offsetX - iconSize, iconY, iconSize, iconSize, 0.0F, 0.0F, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                        } else {
                            // Each icon is placed left of the previous one: with iconX 200 and two
                            // types, the first draws at 188 and the second at 175, since offsetX
                            // grows by 13.
                            for (ElementalType type : types) {
                                if (isTerastallized && megaShowdownLoaded) {
                                    String typeName = type.getName();
                                    ResourceLocation teraIcon = getTeraIconResource(typeName);
                                    graphics.blit(teraIcon, iconX - offsetX - iconSize, iconY, iconSize, iconSize, 0.0F, 0.0F, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                                } else {
                                    int textureX = type.getTextureXMultiplier() * iconSrcSize;
                                    graphics.blit(COBBLEMON_TYPES_SHEET, iconX - offsetX - iconSize, iconY, iconSize, iconSize,
                                        textureX, 0.0F, iconSrcSize, iconSrcSize, sheetWidth, sheetHeight);
                                }
                                offsetX += iconSize + iconSpacing;
                            }
                        }

                        if (typeData.megaEvolved) {
                            int megaIconSize = 64;
                            int megaDisplaySize = MEGA_ICON_SIZE_SWITCH;
                            // Example: two types give typeIconsWidth 12 + 12 + 1 = 25, so with
                            // iconX 200 the marker's x is 200 - 25 - 8 - 2 + 5 = 170 and its y is
                            // iconY - 5.
                            int typeIconsWidth = (types.size() * iconSize) + ((types.size() - 1) * iconSpacing);
                            int megaIconX = iconX - typeIconsWidth - megaDisplaySize - 2 + MEGA_ICON_OFFSET_X_SWITCH;
                            int megaIconY = iconY + MEGA_ICON_OFFSET_Y_SWITCH;

                            graphics.blit(MEGA_ICON_SHEET, megaIconX, megaIconY, megaDisplaySize, megaDisplaySize,
                                0.0F, 0.0F, megaIconSize, megaIconSize, megaIconSize, megaIconSize);
                        }

                    }

                } catch (Throwable e) {
                }
            }

        } catch (Throwable e) {
        }
    }

    // ── Switch Screen Matchup Borders ────────────────────────────────────────────

    private enum MatchupBorderColor {
        /**
         * NONE also marks opponents that are left out when combining results; it has rank 0 and
         * ARGB 0, so no square is drawn for it.
         */
        NONE,    // no type data
        GREEN,   // some opponent STAB resisted or immune, none super effective
        YELLOW,  // mix of resisted and weak
        GRAY,    // neutral everywhere
        RED      // some opponent STAB super effective, none resisted
    }

    /**
     * One entry per active opponent that has a species name and a non-empty type list; the matchup
     * calculation reads its types.
     */
    private static final class OpponentMatchupEntry {
        final String displayName;
        final List<ElementalType> types;
        final String speciesName;
        final Object matchedForm;
        final ClientBattlePokemon battlePokemon;

        OpponentMatchupEntry(String displayName, List<ElementalType> types, String speciesName, Object matchedForm,
                ClientBattlePokemon battlePokemon) {
            this.displayName = displayName;
            this.types = types;
            this.speciesName = speciesName;
            this.matchedForm = matchedForm;
            this.battlePokemon = battlePokemon;
        }
    }

    /**
     * Opponent list cache; the expiry is in epoch milliseconds and starts at 0, so the first call
     * always builds the list.
     */
    private static List<OpponentMatchupEntry> cachedOpponentEntries = null;
    private static long opponentEntriesCacheExpiry = 0;

    /**
     * For each switch tile, compares the party Pokemon's types with every active opponent and
     * fills a small square in the best-case colour; tiles without positive size, a Pokemon or
     * types are skipped.
     */
    private static void renderSwitchScreenMatchupBorders(GuiGraphics graphics) {
        if (cachedTiles == null || cachedTiles.length == 0) {
            return;
        }

        // getActiveOpponentEntries never returns null, so only the empty case needs checking.
        List<OpponentMatchupEntry> opponents = getActiveOpponentEntries();
        if (opponents.isEmpty()) {
            return;
        }

        for (Object tile : cachedTiles) {
            if (tile == null) continue;

            String tileClassName = tile.getClass().getName();
            if (!tileClassName.contains("SwitchTile")) continue;

            try {
                int tileX = getTileX(tile);
                int tileY = getTileY(tile);
                int tileWidth = getTileWidth(tile);
                int tileHeight = getTileHeight(tile);

                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) {
                    continue;
                }

                Object pokemon = getPokemonFromSwitchTile(tile);
                if (pokemon == null) continue;

                List<ElementalType> partyTypes = getTypesFromPokemon(pokemon);
                if (partyTypes == null || partyTypes.isEmpty()) continue;

                MatchupBorderColor borderColor = computeBestCaseBorderColor(partyTypes, opponents);
                int colorARGB = getMatchupBorderColorARGB(borderColor);
                // Zero is the colour returned for NONE, meaning nothing to draw.
                if (colorARGB != 0) {
                    // Small coloured square in the tile's top-left corner
                    int pipSize = 5;
                    int pipMargin = 3;
                    // Example: a tile at (40, 60) gets a square filling (43, 63) to (48, 68).
                    graphics.fill(tileX + pipMargin, tileY + pipMargin,
                        tileX + pipMargin + pipSize, tileY + pipMargin + pipSize, colorARGB);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Walks each actor's active Pokemon on the opponent side and keeps those with a species name
     * and display types. Errors are logged at debug level and whatever was collected so far, even
     * an empty list, is still cached.
     */
    private static List<OpponentMatchupEntry> getActiveOpponentEntries() {
        long now = System.currentTimeMillis();
        if (cachedOpponentEntries != null && now < opponentEntriesCacheExpiry) {
            return cachedOpponentEntries;
        }
        List<OpponentMatchupEntry> result = new ArrayList<>();
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle != null) {
                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                if (opponentSide != null) {
                    for (ClientBattleActor actor : opponentSide.getActors()) {
                        for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                            if (activePokemon == null) continue;
                            ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                            if (battlePokemon == null) continue;
                            String speciesName = null;
                            // Guarded on its own so a Pokemon whose species cannot be read is just
                            // skipped.
                            try {
                                speciesName = battlePokemon.getSpecies().getName();
                            } catch (Throwable e) {
                            }
                            if (speciesName == null) continue;

                            String displayName = battlePokemon.getDisplayName().getString();
                            // Display types are looked up with the "opponent" label and the UUID
                            // as a string, or null when the Pokemon has no UUID.
                            List<ElementalType> types = TypeIconRenderer.getDisplayTypes(battlePokemon, speciesName, "opponent",
                                battlePokemon.getUuid() != null ? battlePokemon.getUuid().toString() : null);
                            if (types == null || types.isEmpty()) continue;
                            Object matchedForm = resolveBattlePokemonForm(battlePokemon.getSpecies(), battlePokemon.getProperties().getForm());
                            result.add(new OpponentMatchupEntry(displayName, types, speciesName, matchedForm, battlePokemon));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[MatchupBorder] Error building opponent entries: {}", t.getMessage());
        }

        cachedOpponentEntries = result;
        // Example: a list built at time 1000 is served until 1499 and rebuilt on the first call at
        // 1500 or later.
        opponentEntriesCacheExpiry = now + 500;
        return result;
    }

    /**
     * Looks up the species' forms by reflection and returns the first whose name matches formName
     * under formNamesMatch; returns null for a null species, a blank name, a non-iterable result,
     * no match or any reflection failure.
     */
    private static Object resolveBattlePokemonForm(Object species, String formName) {
        if (species == null || formName == null || formName.isBlank()) {
            return null;
        }

        try {
            Method getForms = species.getClass().getMethod("getForms");
            Object formsObj = getForms.invoke(species);
            if (!(formsObj instanceof Iterable<?> forms)) {
                return null;
            }

            for (Object form : forms) {
                if (form == null) continue;
                String availableFormName;
                try {
                    Method getName = form.getClass().getMethod("getName");
                    Object rawName = getName.invoke(form);
                    availableFormName = rawName == null ? null : rawName.toString();
                } catch (Throwable ignored) {
                    continue;
                }
                if (availableFormName == null) continue;
                if (formNamesMatch(availableFormName, formName)) {
                    return form;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Compares names ignoring case in four steps: exact, underscores turned into hyphens, hyphens
     * turned into underscores, and finally with spaces, hyphens and underscores all removed.
     * Example: "alpha_one" matches "Alpha-One" at the second step, while "Alpha One" matches
     * "alpha_one" only at the last.
     */
    private static boolean formNamesMatch(String availableFormName, String formName) {
        if (availableFormName == null || formName == null) {
            return false;
        }
        if (availableFormName.equalsIgnoreCase(formName)) {
            return true;
        }
        if (availableFormName.equalsIgnoreCase(formName.replace("_", "-"))) {
            return true;
        }
        if (availableFormName.equalsIgnoreCase(formName.replace("-", "_"))) {
            return true;
        }

        String normalizedAvailable = availableFormName.replace(" ", "").replace("-", "").replace("_", "");
        String normalizedRequested = formName.replace(" ", "").replace("-", "").replace("_", "");
        return normalizedAvailable.equalsIgnoreCase(normalizedRequested);
    }

    /**
     * Compute the matchup border color for one opponent (defensive): how the
     * opponent's types hit the party Pokemon's types.
     */
    private static MatchupBorderColor computeMatchupForOpponent(List<ElementalType> opponentTypes, List<ElementalType> partyTypes) {
        if (opponentTypes == null || opponentTypes.isEmpty()) return MatchupBorderColor.NONE;
        if (partyTypes == null || partyTypes.isEmpty()) return MatchupBorderColor.NONE;

        // Only the first two party types are passed to the type chart; any further entries are
        // ignored.
        String partyType1 = partyTypes.get(0).getName().toLowerCase();
        String partyType2 = partyTypes.size() > 1 ? partyTypes.get(1).getName().toLowerCase() : null;

        boolean hasResist = false;
        boolean hasWeak = false;

        for (ElementalType opType : opponentTypes) {
            // Each opponent type is scored as an attack on the party types; 0.5 or less (immunity
            // included) counts as resisted and 2 or more (4x included) as weak. Example: one
            // opponent type at 0.5 and another at 2 gives YELLOW.
            float eff = TypeChart.getEffectivenessAgainstTypes(opType.getName().toLowerCase(), partyType1, partyType2);
            if (eff <= 0.5f) hasResist = true;
            if (eff >= 2.0f) hasWeak = true;
        }

        // The mixed case is tested first so that RED and GREEN mean only one kind of result was
        // seen.
        if (hasResist && hasWeak) return MatchupBorderColor.YELLOW;
        if (hasWeak)              return MatchupBorderColor.RED;
        if (hasResist)            return MatchupBorderColor.GREEN;
        return MatchupBorderColor.GRAY;
    }

    /**
     * Best-case matchup for one party Pokemon across all opponents: the color
     * with the highest rank wins (GREEN best, RED worst).
     */
    private static MatchupBorderColor computeBestCaseBorderColor(List<ElementalType> partyTypes, List<OpponentMatchupEntry> opponents) {
        if (opponents == null || opponents.isEmpty()) return MatchupBorderColor.NONE;

        // Starts at NONE (rank 0) so the first real colour replaces it; the strict comparison
        // keeps the earlier colour on equal ranks. Example: opponents giving RED and GRAY leave
        // GRAY, since 2 beats 1.
        MatchupBorderColor best = MatchupBorderColor.NONE;
        for (OpponentMatchupEntry opponent : opponents) {
            MatchupBorderColor color = computeMatchupForOpponent(opponent.types, partyTypes);
            if (color == MatchupBorderColor.NONE) continue;
            if (matchupColorRank(color) > matchupColorRank(best)) best = color;
        }
        return best;
    }

    /**
     * This order decides which opponent's colour is shown: GREEN outranks YELLOW, YELLOW outranks
     * GRAY, and RED is only kept when no opponent gives anything better.
     */
    private static int matchupColorRank(MatchupBorderColor c) {
        return switch (c) {
            case NONE   -> 0;
            case RED    -> 1;
            case GRAY   -> 2;
            case YELLOW -> 3;
            case GREEN  -> 4;
        };
    }

    /**
     * All colours share alpha 0xCC; NONE falls to the default 0, which the caller treats as
     * nothing to draw.
     */
    private static int getMatchupBorderColorARGB(MatchupBorderColor color) {
        return switch (color) {
            case GREEN  -> 0xCC55FF66;
            case YELLOW -> 0xCCFFDD22;
            case GRAY   -> 0xCC999999;
            case RED    -> 0xCCFF4444;
            default     -> 0;
        };
    }

}
