/*
 * Adds a detailed tooltip to each battle move tile: name, type and category, wrapped description,
 * power with same-type bonus, adjusted accuracy, priority, crit chance, PP, effect chance, and
 * per-opponent effectiveness with an optional damage range. Both render injections call
 * renderMoveTooltipIfNeeded, which chooses between mouse hover and controller selection and passes
 * a position to renderTooltipAtPosition. That method reads the move template, the client battle
 * and the weather, stat stages and form changes tracked by BattleMessageSubscriber. It stores the
 * built lines in static fields keyed on move, PP, turn, field state and opponent state, so
 * unchanged frames only redraw. Every tile instance shares these static caches.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleMoveSelection;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import name.modid.client.BattleMessageSubscriber;
import name.modid.client.BattlePokemonSpeedResolver;
import name.modid.client.BattleSideHelper;
import name.modid.client.CustomBattleController;
import name.modid.client.LocalBattlePartyTracker;
import name.modid.client.MoveDamagePreviewCalculator;
import name.modid.client.PokemonNameHelper;
import name.modid.client.TypeIconRenderer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for Cobblemon's MoveTile class.
 * Hides the native move tile when custom tiles are in use and renders the move tooltip.
 */
@Mixin(BattleMoveSelection.MoveTile.class)
public abstract class MoveTileMixin {
    
    // Logger for debug output
    private static final Logger LOGGER = LoggerFactory.getLogger(MoveTileMixin.class);
    
    // Shadow fields from MoveTile class
    @Shadow(remap = false) public MoveTemplate moveTemplate;
    
    // Cache for dynamic form types (for Cobblemon forms that change)
    private static String cachedOpponentId = null;
    /**
     * Types last returned by getCurrentFormTypes for the species-and-form key held in
     * cachedOpponentId. A copy is returned only while that key matches and less than 1000 ms have
     * passed since lastCacheTime, so a form change is picked up within a second.
     */
    private static java.util.List<com.cobblemon.mod.common.api.types.ElementalType> cachedFormTypes = null;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the time cachedFormTypes was
     * stored; a value of 0 makes any comparison against the current time fail the one-second
     * window.
     */
    private static long lastCacheTime = 0;
    
    // Cache for player Pokemon ability (to prevent Pressure from interfering with Super Luck)
    private static String cachedPlayerPokemonId = null;
    /**
     * Ability name last resolved by getCachedPlayerAbility for the Pokemon named in
     * cachedPlayerPokemonId; may be null when no ability was found, which the cache check treats
     * as a miss.
     */
    private static String cachedPlayerAbility = null;
    /**
     * Millisecond timestamp of the last ability lookup; the cache is reused only if fewer than
     * 1000 ms have passed.
     */
    private static long lastAbilityCacheTime = 0;
    /**
     * Mega state at the moment the ability was cached; when BattleMessageSubscriber reports a
     * different mega state, the cached ability is not reused even inside the one-second window.
     */
    private static boolean cachedPlayerIsMega = false;

    /**
     * Move template the cached tooltip was built for, compared by reference identity rather than
     * equals, so a different template object always forces a rebuild.
     */
    private static MoveTemplate cachedMoveTooltipTemplate = null;
    /**
     * These starting values never match a real PP, so even without the null check on the cached
     * lines the first lookup would miss.
     */
    private static int cachedMoveTooltipCurrentPp = Integer.MIN_VALUE;
    private static int cachedMoveTooltipMaxPp = Integer.MIN_VALUE;
    /**
     * Turn number at build time; a new turn reported by BattleMessageSubscriber invalidates the
     * tooltip immediately.
     */
    private static int cachedMoveTooltipTurnNumber = Integer.MIN_VALUE;
    /**
     * Combined weather, terrain and Wonder Room key; stays a non-null string so the equals check
     * in isCachedMoveTooltipValid cannot throw.
     */
    private static String cachedMoveTooltipWeatherKey = "";
    /**
     * Sum of each opponent's HP value times 1000, truncated to int, taken when the cached tooltip
     * was built.
     */
    private static int cachedMoveTooltipOpponentHpKey = Integer.MIN_VALUE;
    /**
     * Concatenated identity, species, level and HP fields of every active opponent, used together
     * with the HP sum so two different opponent sets with equal HP sums still invalidate.
     */
    private static String cachedMoveTooltipOpponentStateKey = "";
    /**
     * Copy of the built tooltip lines; null means nothing is cached and is the first thing the
     * validity check tests.
     */
    private static java.util.List<net.minecraft.network.chat.Component> cachedMoveTooltipLines = null;
    /**
     * Move-type hue used for the title colour and the renderer frame, replayed on cache hits.
     */
    private static int cachedMoveTooltipTypeColor = 0xFFFFFF;
    /**
     * Move type and category are cached with the lines because the tooltip renderers take them
     * separately from the text.
     */
    private static ElementalType cachedMoveTooltipMoveType = null;
    private static DamageCategory cachedMoveTooltipMoveCategory = null;
    
    // Shadow methods from MoveTile class
    @Shadow(remap = false) public abstract boolean isHovered(double mouseX, double mouseY);

    // Cache the "move" field inside MoveTile (InBattleMove) via reflection
    private static java.lang.reflect.Field inBattleMoveField = null;
    /**
     * Set to true before the reflective lookup runs, so a failed lookup leaves inBattleMoveField
     * null and is never retried on later frames.
     */
    private static boolean inBattleMoveFieldResolved = false;
    
    /**
     * Inject at the HEAD of MoveTile.render() to hide the native tile when using custom tiles
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", 
            at = @At("HEAD"), 
            cancellable = true, 
            remap = false)
    public void hideNativeMoveTile(net.minecraft.client.gui.GuiGraphics context, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // If using custom tiles, cancel native rendering to prevent "ghost" tiles.
        if (name.modid.client.BattleExtrasConfig.useCustomMoveTiles() && CustomBattleController.isMovesSelectionActive()) {
            // Native rendering is cancelled, so render the tooltip here
            renderMoveTooltipIfNeeded(context, mouseX, mouseY);
            // Cancelling at HEAD returns from render before the native tile draws and before the
            // TAIL injection is reached, so the tooltip drawn just above is the only one for this
            // frame.
            ci.cancel();
        }
    }

    /**
     * Runs after the native tile has drawn, so the tooltip is painted on top of it. When custom
     * tiles are active the HEAD injection has already cancelled render and this callback does not
     * run.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("TAIL"),
            remap = false)
    public void onRender(net.minecraft.client.gui.GuiGraphics context, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // Shares the same hover and controller logic as the HEAD path; only one of the two
        // injections reaches this call in a given frame.
        renderMoveTooltipIfNeeded(context, mouseX, mouseY);
    }

    /**
     * Renders the tooltip for this tile when it is hovered by the mouse,
     * or when it is selected via controller (keyboard/gamepad) while no tile is mouse-hovered.
     */
    private void renderMoveTooltipIfNeeded(net.minecraft.client.gui.GuiGraphics context, int mouseX, int mouseY) {
        // "Move stats" config setting gates the tooltip
        if (!name.modid.client.BattleExtrasConfig.isMoveTooltipsEnabled()) {
            // With move stats disabled in the config, neither the mouse nor the controller tooltip
            // is drawn.
            return;
        }
        
        // Only if we're in move selection mode
        if (!CustomBattleController.isMovesSelectionActive()) {
            // Outside the move-selection submenu the tiles may still render, but no tooltip is
            // shown.
            return;
        }
        
        // Get this tile's real state
        boolean isMouseHovered = isHovered(mouseX, mouseY);
        // Passes the mixin instance itself, which at runtime is the MoveTile, so the controller
        // compares it with its own selected tile.
        boolean isControllerSelected = CustomBattleController.isTileControllerSelected(this);
        
        // Mouse hover has the highest priority
        if (isMouseHovered) {
            // Only render tooltip for tiles that have moves
            if (moveTemplate == null) {
                return;
            }
            // Passing -1 as the bottom anchor makes the renderer place the tooltip relative to the
            // mouse position given in tooltipX and tooltipY.
            renderTooltipAtPosition(context, mouseX, mouseY, -1); // -1 = follow mouse
            return;
        }
        
        // If mouse is NOT hovering but tile is selected via CONTROLLER, render controller tooltip
        if (isControllerSelected && !CustomBattleController.isMouseHoveringAnyMoveTile()) {
            // Only render tooltip for tiles that have moves
            if (moveTemplate == null) {
                return;
            }
            
            // The position array is read as x, y, width, height; only the y at index 1 and the
            // height at index 3 are used here.
            int[] tilePos = CustomBattleController.getSelectedTilePosition();
            int tileIndex = CustomBattleController.getSelectedTileIndex();
            // A null position or a negative index means the controller has no usable selection, so
            // nothing is drawn.
            if (tilePos != null && tileIndex >= 0) {
                int tileY = tilePos[1];
                int tileHeight = tilePos[3];
                
                int tooltipX = 8; // Align with the left edge of the move tile
                int anchorBottomY;
                // Tiles at index 0 and 1 anchor 8 px above themselves; other tiles anchor one tile
                // height plus two 8 px gaps higher. For tileY 200 and height 24, index 0 or 1
                // gives 192, while index 2 or 3 gives 200 - 24 - 16 = 160.
                if (tileIndex <= 1) {
                    // Tiles 0-1: anchor 8px above the tile
                    anchorBottomY = tileY - 8;
                } else {
                    // Other tiles: anchor one tile height plus spacing above the tile
                    anchorBottomY = tileY - tileHeight - 8 - 8;
                }
                // Y is passed as 0 because a non-negative anchorBottomY tells the renderer to
                // place the tooltip's bottom edge at that value instead of following the mouse.
                renderTooltipAtPosition(context, tooltipX, 0, anchorBottomY);
            }
        }
    }
    
    /**
     * Helper method to render tooltip at specific position
     * This allows us to render from multiple contexts (tile render, controller, etc.)
     */
    private void renderTooltipAtPosition(net.minecraft.client.gui.GuiGraphics context, int tooltipX, int tooltipY, int anchorBottomY) {
        // The outer catch of Throwable means any failure while building or drawing simply skips
        // the tooltip for this frame.
        try {
            // Cheap cache key: remaining PP + opponent form info + active weather
            InBattleMove mv = getInBattleMoveForTile();
            // -1 stands for a tile whose in-battle move could not be read; it still serves as a
            // stable cache key and hides the PP line.
            int cachePp = mv != null ? mv.getPp() : -1;
            int cacheMaxPp = mv != null ? mv.getMaxpp() : -1;
            // Include active weather in cache key so tooltip refreshes when weather changes
            String weatherKey = name.modid.client.BattleMessageSubscriber.getCurrentWeather();
            // getCurrentWeather may hand back null here, so it is turned into an empty string
            // before being joined into the key.
            if (weatherKey == null) weatherKey = "";
            // Include active terrain + Wonder Room turns so tooltips refresh instantly
            String terrainKey = name.modid.client.BattleMessageSubscriber.getCurrentTerrain();
            if (terrainKey == null) terrainKey = "";
            // For weather "rain", no terrain and zero Wonder Room turns the key becomes
            // "rain||wr=0"; any change in these three parts changes the string and rebuilds the
            // tooltip.
            weatherKey = weatherKey + "|" + terrainKey + "|wr=" + name.modid.client.BattleMessageSubscriber.getWonderRoomTurns();
            // Include current turn number to invalidate tooltip caches immediately on new turns.
            int turnNumber = name.modid.client.BattleMessageSubscriber.getLastTurnNumber();
            // Opponent HP and state start empty and are filled only when a battle exists; failures
            // inside the loop leave whatever was gathered so far.
            int opponentHpKey = 0;
            String opponentStateKey = "";
            try {
                ClientBattle b = CobblemonClient.INSTANCE.getBattle();
                if (b != null) {
                    // BattleSideHelper decides which side belongs to the opponent; each actor on
                    // it may contribute several active slots.
                    ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(b);
                    StringBuilder opponentStateBuilder = new StringBuilder();
                    for (ClientBattleActor actor : opponentSide.getActors()) {
                        for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                            ClientBattlePokemon bp = active.getBattlePokemon();
                            // Empty slots are skipped. Each opponent adds its HP value times 1000
                            // to the sum, so 0.5 and 0.25 give 750, the same as 0.25 and 0.5,
                            // which is why the state string is also kept.
                            if (bp == null) {
                                continue;
                            }
                            // Use a stable-ish representation of HP for cache invalidation.
                            opponentHpKey += (int) (bp.getHpValue() * 1000f);

                            // Records uuid, species, level, whether HP is flat, current HP and max
                            // HP per opponent, separated by bars and ending in a semicolon, so a
                            // switch-in, level change or HP change alters the key.
                            opponentStateBuilder.append(bp.getUuid())
                                .append('|')
                                .append(bp.getSpecies().getName())
                                .append('|')
                                .append(bp.getLevel())
                                .append('|')
                                .append(bp.isHpFlat())
                                .append('|')
                                .append(bp.getHpValue())
                                .append('|')
                                .append(bp.getMaxHp())
                                .append(';');
                        }
                    }
                    // Built only when a battle exists; without one the key stays the empty string,
                    // matching the empty cached default.
                    opponentStateKey = opponentStateBuilder.toString();
                }
            } catch (Throwable ignoredHp) {
            }

            // All seven parts must match the cached ones; on a hit the stored lines are redrawn
            // without touching reflection, translations or damage math.
            if (isCachedMoveTooltipValid(moveTemplate, cachePp, cacheMaxPp, turnNumber, weatherKey, opponentHpKey, opponentStateKey)) {
                renderMoveTooltipFromCache(context, tooltipX, tooltipY, anchorBottomY);
                return;
            }

            // Cache miss: every line is rebuilt from scratch and stored again at the end.
            List<Component> tooltip = new ArrayList<>();
            // The move type's hue colours the bold title and is cached for the frame colour.
            int typeColor = moveTemplate.getElementalType().getHue();

            // Move Name
            // Prefer the translated display name (via reflection), fall back to a formatted name
            String moveName;
            // getDisplayName is called by reflection so the translated move name is used when
            // available; any failure or a null result falls back to formatMoveName on the raw
            // name.
            try {
                // Try to get the translated display name if available
                Object displayName = moveTemplate.getClass().getMethod("getDisplayName").invoke(moveTemplate);
                if (displayName != null) {
                    // getString turns the display component into plain text in the client's
                    // current language.
                    moveName = displayName.getClass().getMethod("getString").invoke(displayName).toString();
                } else {
                    // Fallback to formatted name (better than raw name)
                    moveName = formatMoveName(moveTemplate.getName());
                }
            } catch (Exception e) {
                // Fallback to formatted name (better than raw name)
                moveName = formatMoveName(moveTemplate.getName());
            }
            // The title line is literal text in the move-type hue and bold.
            tooltip.add(Component.literal(moveName)
                .withStyle(style -> style.withColor(typeColor).withBold(true)));

            // Type | Category
            String typeName;
            // Same reflective lookup for the type's translated name; on failure capitalize turns
            // the raw type name into, for example, "Fire".
            try {
                // Try to get the translated type name
                Object typeDisplayName = moveTemplate.getElementalType().getClass()
                    .getMethod("getDisplayName").invoke(moveTemplate.getElementalType());
                typeName = typeDisplayName.getClass().getMethod("getString").invoke(typeDisplayName).toString();
            } catch (Exception e) {
                // Fallback to capitalized English name
                typeName = capitalize(moveTemplate.getElementalType().getName());
            }
            
            String category;
            try {
                // Try to get the translated category name
                Object categoryDisplayName = moveTemplate.getDamageCategory().getClass()
                    .getMethod("getDisplayName").invoke(moveTemplate.getDamageCategory());
                // Category names follow the same pattern as type names, with capitalize as the
                // fallback.
                category = categoryDisplayName.getClass().getMethod("getString").invoke(categoryDisplayName).toString();
            } catch (Exception e) {
                // Fallback to capitalized English name
                category = capitalize(moveTemplate.getDamageCategory().getName());
            }
            
            // Second line reads "Type | Category", for example "Fire | Special", in grey.
            tooltip.add(Component.literal(typeName + " | " + category)
                .withStyle(ChatFormatting.GRAY));
            
            // Move Description
            try {
                // Get the move description using the translation key pattern: cobblemon.move.<movename>.desc
                String moveId = moveTemplate.getName().toLowerCase();
                // Description keys follow cobblemon.move.<lower-case move name>.desc.
                String translationKey = "cobblemon.move." + moveId + ".desc";
                Component descComponent = Component.translatable(translationKey);
                // When a translation is missing, getString returns the key itself, which the
                // following check uses to detect that no description exists.
                String description = descComponent.getString();
                
                // Check if description was found (not just returning the key)
                if (description != null && !description.isEmpty() && !description.equals(translationKey)) {
                    // The empty component produces a blank spacer line between header and
                    // description.
                    tooltip.add(Component.empty()); // Separator line
                    // Split description into lines of max 35 characters
                    List<String> descLines = wrapText(description, 35);
                    // Each wrapped line is a separate white italic component, so the renderer sees
                    // one tooltip line per entry.
                    for (String line : descLines) {
                        tooltip.add(Component.literal(line)
                            .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
                    }
                }
            } catch (Exception e) {
                // If description fetch fails, just skip it
            }

            // Move Stats section
            // Check if this is a STATUS move (no power)
            boolean isStatus = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSTATUS();
            
            // Power and Accuracy
            double power = moveTemplate.getPower();
            // Accuracy of 0 or less is treated later as a move that never misses.
            double accuracy = moveTemplate.getAccuracy();
            
            // STAB multiplier
            float stabMultiplier = 1.0f;
            // Crit chance and adjusted accuracy defaults (used when there is no player Pokemon)
            double critChance = 6.25;
            // These defaults stand when there is no player Pokemon or when any of the three
            // calculations throws: no same-type bonus, 6.25 crit and unmodified accuracy.
            double adjustedAccuracy = accuracy; // Base accuracy
            
            // getPlayerActiveBattlePokemon prefers the Pokemon named by the pending request,
            // falling back to the first active slot on the player side.
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            ActiveClientBattlePokemon activePlayerPokemon = getPlayerActiveBattlePokemon(battle);
            // The battle Pokemon is needed for name lookups, types and items; the active slot
            // wrapper is kept for the damage-range calculation.
            ClientBattlePokemon playerPokemon = activePlayerPokemon != null ? activePlayerPokemon.getBattlePokemon() : null;
            
            // Store Pokemon name for later use in effectiveness section
            String playerPokemonName = null;
            
            // Only calculate if we have a valid player Pokemon
            if (playerPokemon != null) {
                // The three calculations share one try, so an exception in a later one keeps the
                // values from the earlier ones and the defaults for the rest.
                try {
                    // The lower-cased display or species name is the key used for every tracked
                    // lookup in BattleMessageSubscriber.
                    playerPokemonName = getPlayerPokemonName(playerPokemon);
                    
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] About to call getCritChancePercentage for: {}", playerPokemonName);
                    
                    // Same-type bonus is 1.0, 1.5 or 2.0 and is used both for the power line and
                    // for the damage range.
                    stabMultiplier = calculateStabMultiplier(moveTemplate, playerPokemon, playerPokemonName);
                    
                    // Returns one of 4.17, 12.5, 50 or 100, which the crit line below matches
                    // exactly.
                    critChance = getCritChancePercentage(playerPokemonName, playerPokemon, moveTemplate);
                    
                    // Applies weather, stages and held-item multipliers to base accuracy, capped
                    // at 100.
                    adjustedAccuracy = calculateAdjustedAccuracy(accuracy, playerPokemonName, playerPokemon, moveTemplate);
                    
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] getCritChancePercentage returned: {}%", critChance);
                } catch (Exception e) {
                    // Logged at error level and not rethrown, so the tooltip still renders with
                    // default numbers.
                    LOGGER.error("[MoveTileMixin] Exception in tooltip calculation", e);
                    // Keep default values on error
                }
            } else {
                // With no active player Pokemon the tooltip shows raw template values.
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] playerPokemon is null, using defaults");
            }

            // Blank line separating the description from the stat block.
            tooltip.add(Component.empty()); // Spaziatura

            // Moves with positive power get a power line; damaging moves with no power get "no
            // power"; status moves get neither.
            if (power > 0) {
                // The cast truncates a fractional power toward zero.
                int basePower = (int) power;
                // Only a multiplier above 1.0 shows the boosted figure; 1.0 prints the base power
                // alone.
                boolean hasStab = stabMultiplier > 1.0f;
                
                if (hasStab) {
                    // Truncates the product: 90 power at 1.5 gives 135, at 2.0 gives 180, and 55
                    // at 1.5 gives 82 rather than 82.5.
                    int multipliedPower = (int) (basePower * stabMultiplier);
                    tooltip.add(Component.translatable("move.battleinfo.power.stab", basePower, multipliedPower)
                        .withStyle(ChatFormatting.RED));
                } else {
                    // Single-argument translation with base power only, in red like the boosted
                    // variant.
                    tooltip.add(Component.translatable("move.battleinfo.power", basePower)
                        .withStyle(ChatFormatting.RED));
                }
            } else if (!isStatus) {
                // Solo segna "No power" se NON è una status move
                tooltip.add(Component.translatable("move.battleinfo.power.none")
                    .withStyle(ChatFormatting.DARK_GRAY));
            }
            
            // Show boosted accuracy if applicable
            if (accuracy > 0) {
                // Both values are truncated before comparing, so a change smaller than one point
                // shows as no boost.
                int baseAccuracy = (int) accuracy;
                // Zoom Lens on an 80-accuracy move gives about 95.996, shown as 95.
                int boostedAccuracy = (int) adjustedAccuracy;
                // Any change, up or down, switches to the before-and-after form, so Hustle's
                // reduction is shown the same way as a boost.
                boolean hasBoost = boostedAccuracy != baseAccuracy;
                
                if (hasBoost) {
                    // Show Before -> After accuracy
                    tooltip.add(Component.translatable("move.battleinfo.accuracy.boost", baseAccuracy, boostedAccuracy)
                        .withStyle(ChatFormatting.BLUE));
                } else {
                    // Unchanged accuracy prints a single value in blue.
                    tooltip.add(Component.translatable("move.battleinfo.accuracy", baseAccuracy)
                        .withStyle(ChatFormatting.BLUE));
                }
            } else {
                // Mossa sempre a segno (accuracy = 0)
                tooltip.add(Component.translatable("move.battleinfo.accuracy.none")
                    .withStyle(ChatFormatting.DARK_GRAY));
            }

            // Priority is shown with an explicit plus sign above zero and coloured gold above
            // zero, red below and grey at zero.
            int priority = moveTemplate.getPriority();
            tooltip.add(Component.translatable("move.battleinfo.priority", formatPriorityValue(priority))
                .withStyle(getPriorityFormatting(priority)));
            
            // Only display crit chance for damaging moves with power > 0
            if (!isStatus && power > 0) {
                // Get critical chance text and color
                String critText;
                ChatFormatting critColor;
                
                // getCritChancePercentage only returns 4.17, 12.5, 50 or 100, so the exact
                // comparisons match. With no player Pokemon critChance keeps its 6.25 default and
                // reaches the last branch, printed as 6.3% in yellow.
                if (critChance <= 4.17) {
                    // ~4.17% critical chance
                    critText = "4.17%";
                    critColor = ChatFormatting.GRAY;
                } else if (critChance == 12.5) {
                    // 12.5% critical chance
                    critText = "12.5%";
                    critColor = ChatFormatting.YELLOW;
                } else if (critChance == 50) {
                    // 50% critical chance
                    critText = "50%";
                    critColor = ChatFormatting.GOLD;
                } else if (critChance >= 100) {
                    // 100% critical chance
                    critText = "100%";
                    critColor = ChatFormatting.RED;
                } else {
                    // Other percentages (show with decimal)
                    critText = String.format("%.1f%%", critChance);
                    critColor = ChatFormatting.YELLOW;
                }
                
                // Only reached for damaging moves with positive power; status moves have no crit
                // line.
                tooltip.add(Component.translatable("move.battleinfo.crit", critText)
                    .withStyle(critColor));
            }

            // PP remaining
            if (mv != null) {
                // PP comes from the tile's in-battle move, not from the template, so it reflects
                // uses already spent.
                int pp = mv.getPp();
                int maxPP = mv.getMaxpp();

                // Red at zero, gold at a quarter or less, green otherwise; with 16 max PP the
                // integer quarter is 4, so 1 to 4 remaining shows gold.
                ChatFormatting ppColor = pp == 0 ? ChatFormatting.RED :
                                       pp <= maxPP / 4 ? ChatFormatting.GOLD :
                                       ChatFormatting.GREEN;

                // Shown as current over max, for example 12/16.
                tooltip.add(Component.translatable("move.battleinfo.pp", pp, maxPP)
                    .withStyle(ppColor));
            }

            // Effect chance - only if > 0
            try {
                // The chance comes from the first entry of effectChances, read through a public
                // getter first and then through the declared field.
                double effectChance = 0.0;
                try {
                    // Only an array result is read, and only its first element when it is a
                    // Number; a List or other type leaves the chance at 0.
                    java.lang.reflect.Method method = moveTemplate.getClass().getMethod("getEffectChances");
                    Object result = method.invoke(moveTemplate);
                    if (result != null && result.getClass().isArray()) {
                        int length = java.lang.reflect.Array.getLength(result);
                        if (length > 0) {
                            Object firstElement = java.lang.reflect.Array.get(result, 0);
                            if (firstElement instanceof Number) {
                                effectChance = ((Number) firstElement).doubleValue();
                            }
                        }
                    }
                } catch (Exception e) {
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Failed to get effectChances for {}: {}", moveTemplate.getName(), e.getMessage());
                }
                
                // The field is consulted only when the getter gave nothing positive, including
                // when the getter returned 0.
                if (effectChance == 0.0) {
                    try {
                        // getDeclaredField looks only at the runtime class itself, not its
                        // superclasses, and setAccessible lifts private access.
                        java.lang.reflect.Field field = moveTemplate.getClass().getDeclaredField("effectChances");
                        field.setAccessible(true);
                        Object result = field.get(moveTemplate);
                        if (result != null && result.getClass().isArray()) {
                            int length = java.lang.reflect.Array.getLength(result);
                            if (length > 0) {
                                Object firstElement = java.lang.reflect.Array.get(result, 0);
                                if (firstElement instanceof Number) {
                                    effectChance = ((Number) firstElement).doubleValue();
                                }
                            }
                        }
                    } catch (Exception e) {
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Failed to access effectChances field for {}: {}", moveTemplate.getName(), e.getMessage());
                    }
                }
                
                // A chance of 0 or less hides the effect line completely.
                if (effectChance > 0) {
                    // Returns a short label such as " Burn" or " Stat ↑/↓" with a leading space,
                    // or an empty string when nothing is recognised.
                    String effectDescription = getEffectDescriptionFromMove(moveTemplate);
                    
                    if (effectDescription != null && !effectDescription.isEmpty()) {
                        // The chance is truncated to an int, so 30.0 prints as 30; the label is
                        // appended after the translated text.
                        tooltip.add(Component.translatable("move.battleinfo.effect", (int) effectChance)
                            .append(Component.literal(effectDescription))
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    } else {
                        // With no recognised effect label the line shows only the percentage.
                        tooltip.add(Component.translatable("move.battleinfo.effect", (int) effectChance)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                }
            } catch (Exception e) {
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Error extracting effect chance: {}", e.getMessage());
            }

            // Type Effectiveness against opponent(s)
            // Skip for status moves
            if (battle != null && !isStatus) {
                // Effectiveness lines are skipped for status moves and when no battle is active.
                ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
                List<ClientBattleActor> opponentActors = opponentSide.getActors();
                List<ClientBattlePokemon> opponentPokemon = new ArrayList<>();
                
                // Collects every non-empty active slot from every opponent actor, so doubles or
                // multi-battles produce several lines.
                for (ClientBattleActor actor : opponentActors) {
                    for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                        ClientBattlePokemon bp = active.getBattlePokemon();
                        if (bp != null) {
                            opponentPokemon.add(bp);
                        }
                    }
                }

                // With two or more opponents the list order is reversed before lines are added, so
                // the tooltip lists them in the opposite order to the side's actor and slot
                // iteration.
                if (opponentPokemon.size() > 1) {
                    java.util.Collections.reverse(opponentPokemon);
                }
                
                // When every slot is empty there is no spacer and no effectiveness section.
                if (!opponentPokemon.isEmpty()) {
                    tooltip.add(Component.empty());
                    
                    int opponentIndex = 1; // For numbering multiple opponents
                    for (ClientBattlePokemon opponent : opponentPokemon) {
                        // Use PokemonProperties.getForm() to get the form name
                        PokemonProperties properties = opponent.getProperties();
                        // The form name from the battle properties is what the loop below matches
                        // against the species' form list.
                        String formName = properties.getForm();
                        Species speciesObj = opponent.getSpecies();
                        String speciesName = speciesObj.getName();
                        // The raw species name is the fallback label and is also the key for all
                        // tracked tera, transform, mega and added-type lookups.
                        String displayName = speciesName;
                        // getTranslatedName is tried first by reflection; if it throws,
                        // getDisplayName is tried; if both fail the raw species name is kept.
                        try {
                            // Prefer the species' translated name
                            java.lang.reflect.Method getTranslated = speciesObj.getClass().getMethod("getTranslatedName");
                            Object compTrans = getTranslated.invoke(speciesObj);
                            if (compTrans != null) {
                                Object str = compTrans.getClass().getMethod("getString").invoke(compTrans);
                                if (str != null && !str.toString().isEmpty()) displayName = str.toString();
                            }
                        } catch (Throwable ignored) {
                            // Fallback to display name, then raw name
                            try {
                                java.lang.reflect.Method getDisplay = speciesObj.getClass().getMethod("getDisplayName");
                                Object compDisp = getDisplay.invoke(speciesObj);
                                if (compDisp != null) {
                                    Object str = compDisp.getClass().getMethod("getString").invoke(compDisp);
                                    if (str != null && !str.toString().isEmpty()) displayName = str.toString();
                                }
                            } catch (Throwable ignored2) {}
                        }
                        
                        // Check for dynamic types: Terastallization, Transformation, and Mega Evolution
                        ElementalType type1 = null;
                        // Both start null; type1 staying null after the form loop triggers the
                        // create() fallback.
                        ElementalType type2 = null;
                        
                        // Get the form types using the properties formName
                        com.cobblemon.mod.common.pokemon.FormData matchedFormData = null; // Saved for damage range calc
                        // matchedFormData keeps the matched form so the damage range can read
                        // form-specific base stats.
                        try {
                            List<com.cobblemon.mod.common.pokemon.FormData> forms = speciesObj.getForms();
                            for (com.cobblemon.mod.common.pokemon.FormData form : forms) {
                                String currentFormName = form.getName();
                                
                                // Match the form name using properties.getForm()
                                boolean isMatch = false;
                                // An empty or null form name never matches. Otherwise a form
                                // matches by name ignoring case, with underscores and hyphens
                                // swapped, or after stripping spaces, hyphens and underscores, so
                                // "galar_zen" matches a form named "Galar-Zen".
                                if (formName != null && !formName.isEmpty()) {
                                    // Case-insensitive match with variations
                                    isMatch = currentFormName.equalsIgnoreCase(formName) ||
                                            currentFormName.equalsIgnoreCase(formName.replace("_", "-")) ||
                                            currentFormName.equalsIgnoreCase(formName.replace("-", "_")) ||
                                            currentFormName.replace(" ", "").replace("-", "").replace("_", "").equalsIgnoreCase(formName.replace(" ", "").replace("-", "").replace("_", ""));
                                }
                                
                                // The first matching form in list order wins; later forms are not
                                // examined.
                                if (isMatch) {
                                    matchedFormData = form; // Save for damage range calc
                                    Iterable<ElementalType> types = form.getTypes();
                                    List<ElementalType> typeList = new ArrayList<>();
                                    for (ElementalType t : types) {
                                        typeList.add(t);
                                    }
                                    // Forms with one type leave type2 null; a form with no types
                                    // leaves type1 null and falls through to create().
                                    type1 = typeList.size() > 0 ? typeList.get(0) : null;
                                    type2 = typeList.size() > 1 ? typeList.get(1) : null;
                                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Matched form '{}' for {} with types: {}/{}", 
                                        currentFormName, speciesName, 
                                        type1 != null ? type1.getName() : "null", 
                                        type2 != null ? type2.getName() : "null");
                                    // Stops at the first match so a later similar name cannot
                                    // overwrite the types.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Fallback to create()
                            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Error matching form: {}", e.getMessage());
                            // If reading the forms throws, a throwaway Pokemon built from the
                            // battle properties supplies primary and secondary types.
                            Pokemon tempPokemon = properties.create();
                            type1 = tempPokemon.getPrimaryType();
                            type2 = tempPokemon.getSecondaryType();
                        }
                        // No matching form (or no types found): fall back to create()
                        if (type1 == null) {
                            // Covers no matching form, an empty form name and a matched form
                            // without types; create() gives the types of whatever form the
                            // properties resolve to.
                            Pokemon tempPokemon = properties.create();
                            type1 = tempPokemon.getPrimaryType();
                            type2 = tempPokemon.getSecondaryType();
                        }
                        
                        // Check for RandomizedPokemon types
                        String randType1Name = null;
                        String randType2Name = null;
                        // The randomizer class is looked up by name, so without that mod installed
                        // ClassNotFoundException is caught and the types stay null.
                        try {
                            Class<?> clientClass = Class.forName("cobblemon.randomizer.client.RandomizerClient");
                            // Type overrides are keyed by the opponent's uuid in string form.
                            String pokemonUUID = opponent.getUuid().toString();
                            
                            // Try wild Pokemon types first
                            java.lang.reflect.Method getWildPokemonTypesMethod = clientClass.getMethod("getWildPokemonTypes", String.class);
                            // Static methods are invoked with a null receiver; a null or empty
                            // result means no override for this Pokemon.
                            String[] wildTypes = (String[]) getWildPokemonTypesMethod.invoke(null, pokemonUUID);
                            
                            // Override type names are lower-cased so they compare with the chart's
                            // lower-case move type.
                            if (wildTypes != null && wildTypes.length > 0) {
                                randType1Name = wildTypes[0].toLowerCase();
                                randType2Name = wildTypes.length > 1 ? wildTypes[1].toLowerCase() : null;
                                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found wild types for {}: {}/{}", 
                                    speciesName, randType1Name, randType2Name);
                            }
                            
                            // If no wild types found, check for PvP opponent types
                            if (randType1Name == null) {
                                // Player-versus-player overrides are checked only when no wild
                                // override was found and the randomizer reports that it holds
                                // opponent types.
                                java.lang.reflect.Method hasOpponentTypesMethod = clientClass.getMethod("hasOpponentPokemonTypes");
                                Boolean hasOpponentTypes = (Boolean) hasOpponentTypesMethod.invoke(null);
                                
                                if (hasOpponentTypes != null && hasOpponentTypes) {
                                    java.lang.reflect.Method getOpponentTypesMethod = clientClass.getMethod("getOpponentPokemonTypes", String.class);
                                    String[] opponentTypes = (String[]) getOpponentTypesMethod.invoke(null, pokemonUUID);
                                    
                                    if (opponentTypes != null && opponentTypes.length > 0) {
                                        randType1Name = opponentTypes[0].toLowerCase();
                                        // A single-element array leaves the second override type
                                        // null, meaning single-typed.
                                        randType2Name = opponentTypes.length > 1 ? opponentTypes[1].toLowerCase() : null;
                                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found PvP opponent types for {}: {}/{}", 
                                            speciesName, randType1Name, randType2Name);
                                    }
                                }
                            }
                        } catch (ClassNotFoundException e) {
                            // RandomizerClient not available, not a problem
                        } catch (Throwable e) {
                            // Ignore any other errors
                        }

                        // Calculate damage multiplier using the chain of active transformations
                        // Priority order (highest to lowest):
                        // 1. Terastallization (use ONLY tera type)
                        // 2. Transformation (use ONLY transformed type)
                        // 3. Mega Evolution (use ONLY mega types)
                        // 4. RandomizedPokemon types (if in wild/pvp encounter with randomizer active)
                        // 5. Added type (combined with form types)
                        // 6. Form types (base form types as fallback)
                        String moveType = moveTemplate.getElementalType().getName().toLowerCase();
                        // Neutral effectiveness is the starting value, overwritten by exactly one
                        // branch of the chain below.
                        float effectiveness = 1.0f;
                        
                        // Terastallization wins outright: the Pokemon is treated as having only
                        // its tera type.
                        String teraType = name.modid.client.BattleMessageSubscriber.getTeraType("opponent", speciesName);
                        
                        if (teraType != null && !teraType.isEmpty()) {
                            // Passing null as the second type makes the chart treat the defender
                            // as single-typed.
                            effectiveness = name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, teraType, null);
                        } else {
                            // Transform is checked only without tera and also yields a single
                            // type.
                            String transformedType = name.modid.client.BattleMessageSubscriber.getTransformedType("opponent", speciesName);
                            if (transformedType != null && !transformedType.isEmpty()) {
                                effectiveness = name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, transformedType, null);
                            } else {
                                // Tracked mega types replace the form types entirely; a
                                // single-entry list gives a single-typed defender.
                                List<String> megaTypes = name.modid.client.BattleMessageSubscriber.getMegaTypes("opponent", speciesName);
                                if (megaTypes != null && !megaTypes.isEmpty()) {
                                    String megaType1 = megaTypes.get(0);
                                    String megaType2 = megaTypes.size() > 1 ? megaTypes.get(1) : null;
                                    effectiveness = name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, megaType1, megaType2);
                                } else if (randType1Name != null) {
                                    // Randomizer overrides rank below tera, transform and mega but
                                    // above the form data.
                                    effectiveness = name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, randType1Name, randType2Name);
                                } else {
                                    // An added type stacks on top of the form types instead of
                                    // replacing them.
                                    String addedType = name.modid.client.BattleMessageSubscriber.getAddedType("opponent", speciesName);
                                    if (addedType != null && !addedType.isEmpty()) {
                                        String formType1Lower = type1 != null ? type1.getName().toLowerCase() : null;
                                        String formType2Lower = type2 != null ? type2.getName().toLowerCase() : null;
                                        float mult1 = formType1Lower != null ? name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, formType1Lower, null) : 1.0f;
                                        float mult2 = formType2Lower != null ? name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, formType2Lower, null) : 1.0f;
                                        float mult3 = name.modid.client.TypeChart.getEffectivenessAgainstTypes(moveType, addedType, null);
                                        // Per-type multipliers are multiplied, so a move hitting
                                        // both form types for 2 and the added type for 1 gives 4;
                                        // a missing form type counts as 1.
                                        effectiveness = mult1 * mult2 * mult3;
                                    } else {
                                        // Default path: the chart combines the move with the
                                        // matched or created form types, type2 being null for
                                        // single-typed Pokemon.
                                        effectiveness = name.modid.client.TypeChart.getEffectiveness(moveTemplate, type1, type2);
                                    }
                                }
                            }
                        }
                        
                        // Target name prefix (only shown with multiple opponents), colored by primary type
                        boolean showTargetName = opponentPokemon.size() > 1;
                        // The name colour follows the same precedence as effectiveness but with no
                        // added-type branch, and takes only the first mega type.
                        String colorSourceType = null;
                        String teraTypeForNameColor = name.modid.client.BattleMessageSubscriber.getTeraType("opponent", speciesName);
                        if (teraTypeForNameColor != null && !teraTypeForNameColor.isEmpty()) {
                            colorSourceType = teraTypeForNameColor;
                        } else {
                            String transformedTypeForNameColor = name.modid.client.BattleMessageSubscriber.getTransformedType("opponent", speciesName);
                            if (transformedTypeForNameColor != null && !transformedTypeForNameColor.isEmpty()) {
                                colorSourceType = transformedTypeForNameColor;
                            } else {
                                List<String> megaTypesForNameColor = name.modid.client.BattleMessageSubscriber.getMegaTypes("opponent", speciesName);
                                if (megaTypesForNameColor != null && !megaTypesForNameColor.isEmpty()) {
                                    colorSourceType = megaTypesForNameColor.get(0);
                                } else if (randType1Name != null) {
                                    colorSourceType = randType1Name;
                                } else if (type1 != null) {
                                    colorSourceType = type1.getName();
                                }
                            }
                        }

                        // The name is normalised first, so a namespaced or decorated name still
                        // resolves; an unknown name gives null.
                        ElementalType colorType = getElementalTypeFromName(colorSourceType);
                        if (colorType == null) {
                            // Falls back to the first displayed type from TypeIconRenderer, then
                            // to the form types.
                            colorType = resolveTargetNameColorType(opponent, speciesName, type1, type2);
                        }
                        // Grey is used only when no type at all could be determined.
                        int targetNameColor = colorType != null
                            ? colorType.getHue()
                            : ChatFormatting.GRAY.getColor();
                        // With a single opponent the prefix is an empty component, so the
                        // effectiveness text starts the line.
                        Component targetName = showTargetName
                            ? Component.literal(displayName + ": ")
                                .withStyle(style -> style.withColor(targetNameColor))
                            : Component.empty();
                        
                        // Prepare damage range component if enabled in settings
                        MutableComponent damageRangeComp = null;
                        // Damage ranges are computed only for damaging moves with power against a
                        // Pokemon that is not immune, and only when the config setting is on.
                        if (effectiveness != 0 && !isStatus && power > 0
                            && name.modid.client.BattleExtrasConfig.isMoveDamageRangeEnabled()) {
                            // Returns null whenever stats, levels or the player's backing Pokemon
                            // cannot be resolved, and the line then shows effectiveness alone.
                            damageRangeComp = computeDamageRangeComponent(
                                activePlayerPokemon,
                                playerPokemon, playerPokemonName,
                                speciesObj, matchedFormData,
                                speciesName, moveTemplate, effectiveness, stabMultiplier, opponent
                            );
                        }
                        
                        // Immune
                        if (effectiveness == 0) {
                            // Bands and labels: exactly 0 is immune, up to 0.25 is ×0.25, below 1
                            // is ×0.5, exactly 1 is ×1, 4 and above is ×4, and anything between 1
                            // and 4 is labelled ×2.
                            MutableComponent effectComp = Component.translatable("move.battleinfo.immune", "×0")
                                .withStyle(ChatFormatting.DARK_GRAY);
                            // The damage range is appended after the effectiveness text so both
                            // share one coloured line.
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        } else if (effectiveness <= 0.25f) {
                            // A value of 0.125 also lands in this band, since any positive value
                            // up to 0.25 qualifies.
                            MutableComponent effectComp = Component.translatable("move.battleinfo.mostly_ineffective", "×0.25")
                                .withStyle(ChatFormatting.DARK_GRAY);
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        } else if (effectiveness < 1.0f) {
                            MutableComponent effectComp = Component.translatable("move.battleinfo.not_effective", "×0.5")
                                .withStyle(ChatFormatting.GRAY);
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        } else if (effectiveness == 1.0f) {
                            MutableComponent effectComp = Component.translatable("move.battleinfo.normal_effective", "×1")
                                .withStyle(ChatFormatting.GRAY);
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        } else if (effectiveness >= 4.0f) {
                            // Values above 4 land in this band as well.
                            MutableComponent effectComp = Component.translatable("move.battleinfo.extremely_effective", "×4")
                                .withStyle(ChatFormatting.GOLD);
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        } else {
                            // Reached for every value above 1 and below 4.
                            MutableComponent effectComp = Component.translatable("move.battleinfo.super_effective", "×2")
                                .withStyle(ChatFormatting.GREEN);
                            if (damageRangeComp != null) effectComp.append(damageRangeComp);
                            tooltip.add(Component.empty()
                                .append(targetName)
                                .append(effectComp));
                        }
                        
                        opponentIndex++;
                    }
                }
            }

            // The title line is always added, so on a normal path the list is not empty and is
            // cached before drawing.
            if (!tooltip.isEmpty()) {
                ElementalType cacheMoveType = moveTemplate.getElementalType();
                DamageCategory cacheMoveCategory = moveTemplate.getDamageCategory();
                // Stores a copy of the lines together with every key part, so the next frame with
                // identical inputs is a cache hit.
                cacheMoveTooltipData(moveTemplate, cachePp, cacheMaxPp, turnNumber, weatherKey, opponentHpKey, opponentStateKey, tooltip, typeColor, cacheMoveType, cacheMoveCategory);
                // The freshly built lines are drawn this frame through the same path a cache hit
                // uses.
                renderMoveTooltipFromData(context, tooltip, typeColor, cacheMoveType, cacheMoveCategory, tooltipX, tooltipY, anchorBottomY);
            }
        } catch (Throwable e) {
            // Silently ignore if rendering fails
        }
    }

    /**
     * Reads the tile's private move field by reflection; the Field object is resolved once and
     * shared across all tiles through static state.
     */
    private InBattleMove getInBattleMoveForTile() {
        try {
            if (!inBattleMoveFieldResolved) {
                // Marked resolved before getDeclaredField runs, so a missing field is attempted
                // only once and afterwards the method keeps returning null.
                inBattleMoveFieldResolved = true;
                inBattleMoveField = BattleMoveSelection.MoveTile.class.getDeclaredField("move");
                inBattleMoveField.setAccessible(true);
            }
            // A null field means the earlier lookup failed; every tile then reports no in-battle
            // move.
            if (inBattleMoveField == null) return null;
            Object val = inBattleMoveField.get(this);
            // Any value that is not an InBattleMove, including null, yields null and hides the PP
            // line.
            return (val instanceof InBattleMove) ? (InBattleMove) val : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks the cached lines against the current key parts one by one; the first mismatch makes
     * it return false.
     */
    private static boolean isCachedMoveTooltipValid(MoveTemplate template, int pp, int maxPp, int turnNumber, String weatherKey, int opponentHpKey, String opponentStateKey) {
        // Nothing cached yet, or nothing cached since start-up.
        if (cachedMoveTooltipLines == null) return false;
        // Identity comparison: switching to another tile with a different template always
        // rebuilds.
        if (cachedMoveTooltipTemplate != template) return false;
        if (cachedMoveTooltipCurrentPp != pp || cachedMoveTooltipMaxPp != maxPp) return false;
        if (cachedMoveTooltipTurnNumber != turnNumber) return false;
        if (cachedMoveTooltipOpponentHpKey != opponentHpKey) return false;
        // Called on the cached side, which starts as an empty string and is only ever replaced by
        // a non-null key.
        if (!cachedMoveTooltipWeatherKey.equals(weatherKey)) return false;
        return cachedMoveTooltipOpponentStateKey.equals(opponentStateKey);
    }

    /**
     * Overwrites every cache field at once so the key parts and the lines always describe the same
     * build.
     */
    private static void cacheMoveTooltipData(MoveTemplate template, int pp, int maxPp, int turnNumber, String weatherKey, int opponentHpKey, String opponentStateKey,
                                             List<Component> tooltipLines, int typeColor,
                                             ElementalType moveType, DamageCategory moveCategory) {
        cachedMoveTooltipTemplate = template;
        cachedMoveTooltipCurrentPp = pp;
        cachedMoveTooltipMaxPp = maxPp;
        cachedMoveTooltipTurnNumber = turnNumber;
        cachedMoveTooltipWeatherKey = weatherKey;
        cachedMoveTooltipOpponentHpKey = opponentHpKey;
        cachedMoveTooltipOpponentStateKey = opponentStateKey;
        // Copies the list so later changes to the caller's list do not alter the cached lines.
        cachedMoveTooltipLines = new ArrayList<>(tooltipLines);
        cachedMoveTooltipTypeColor = typeColor;
        cachedMoveTooltipMoveType = moveType;
        cachedMoveTooltipMoveCategory = moveCategory;
    }

    /**
     * Only called after isCachedMoveTooltipValid returned true, so the cached lines are non-null.
     */
    private static void renderMoveTooltipFromCache(net.minecraft.client.gui.GuiGraphics context, int tooltipX, int tooltipY, int anchorBottomY) {
        renderMoveTooltipFromData(context, cachedMoveTooltipLines, cachedMoveTooltipTypeColor, cachedMoveTooltipMoveType, cachedMoveTooltipMoveCategory, tooltipX, tooltipY, anchorBottomY);
    }

    private static void renderMoveTooltipFromData(net.minecraft.client.gui.GuiGraphics context, List<Component> tooltipLines, int typeColor,
                                                  ElementalType moveType, DamageCategory moveCategory,
                                                  int tooltipX, int tooltipY, int anchorBottomY) {
        // A config flag chooses between the vanilla-style frame and the icon-decorated renderer;
        // both receive the same lines, hue, type, category and position.
        if (name.modid.client.BattleExtrasConfig.isVanillaStyleMoveTooltipsEnabled()) {
            name.modid.client.CustomTooltipRenderer.renderVanillaStyleMoveTooltip(context, tooltipLines, tooltipX, tooltipY, typeColor, moveType, moveCategory, anchorBottomY);
        } else {
            name.modid.client.CustomTooltipRenderer.renderMoveTooltipWithIcons(context, tooltipLines, tooltipX, tooltipY, typeColor, moveType, moveCategory, anchorBottomY);
        }
    }
    
    /**
     * Get effect description from move using reflection
     * Returns a short, readable description of the effect
     */
    private String getEffectDescriptionFromMove(MoveTemplate move) {
        // Try to get secondary effects (most common source of status effects)
        try {
            // Secondary effects come through a reflective getter; both List and array results are
            // accepted and only the first effect is described.
            java.lang.reflect.Method method = move.getClass().getMethod("getSecondaryEffects");
            Object result = method.invoke(move);
            // A null result skips to the stat-change check.
            if (result != null) {
                // Handle both List and array
                if (result instanceof java.util.List) {
                    java.util.List<?> effects = (java.util.List<?>) result;
                    if (!effects.isEmpty()) {
                        Object firstEffect = effects.get(0);
                        // Only the first secondary effect is examined; moves with several effects
                        // show one label.
                        return extractEffectDescription(firstEffect);
                    }
                } else if (result.getClass().isArray()) {
                    // Arrays are read through java.lang.reflect.Array so any component type works.
                    int length = java.lang.reflect.Array.getLength(result);
                    if (length > 0) {
                        Object firstEffect = java.lang.reflect.Array.get(result, 0);
                        return extractEffectDescription(firstEffect);
                    }
                }
            }
        } catch (Exception e) {
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Failed to get secondary effects for {}: {}", move.getName(), e.getMessage());
        }
        
        // Try to get stat changes as fallback
        try {
            // Stat changes are consulted only when no secondary effect produced a label, including
            // when a first effect was found but not recognised.
            java.lang.reflect.Method method = move.getClass().getMethod("getStatChanges");
            Object result = method.invoke(move);
            if (result != null) {
                if (result instanceof java.util.List && !((java.util.List<?>) result).isEmpty()) {
                    // Any non-empty stat change list produces the same generic label, regardless
                    // of which stats or in which direction.
                    return " Stat ↑/↓";
                }
                if (result.getClass().isArray() && java.lang.reflect.Array.getLength(result) > 0) {
                    return " Stat ↑/↓";
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // An empty string makes the caller show the chance without a label.
        return ""; // No effect found
    }
    
    /**
     * Extract a short effect description from a secondary effect object.
     * Returns an empty string if no known status or volatile status is found.
     */
    private String extractEffectDescription(Object effect) {
        // Try to get the status
        try {
            // The status object's lower-cased toString is matched by substring, in a fixed order
            // where the first hit wins.
            java.lang.reflect.Method getStatus = effect.getClass().getMethod("getStatus");
            Object status = getStatus.invoke(effect);
            if (status != null) {
                String statusStr = status.toString().toLowerCase();
                // Each status accepts a full word or a short code, so both "burn" and "brn" give "
                // Burn".
                if (statusStr.contains("burn") || statusStr.contains("brn")) return " Burn";
                if (statusStr.contains("paralyze") || statusStr.contains("par")) return " Paralyze";
                // "tox" maps to the same poison label as ordinary poison.
                if (statusStr.contains("poison") || statusStr.contains("psn") || statusStr.contains("tox")) return " Poison";
                if (statusStr.contains("sleep") || statusStr.contains("slp")) return " Sleep";
                if (statusStr.contains("freeze") || statusStr.contains("frz")) return " Freeze";
                if (statusStr.contains("confuse")) return " Confuse";
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Try to get volatile status
        try {
            // Volatile statuses are checked only when the main status gave no recognised label.
            java.lang.reflect.Method getVolatileStatus = effect.getClass().getMethod("getVolatileStatus");
            Object volatileStatus = getVolatileStatus.invoke(effect);
            if (volatileStatus != null) {
                String volatileStr = volatileStatus.toString().toLowerCase();
                // Flinch is tested before confuse, so a string mentioning both yields Flinch.
                if (volatileStr.contains("flinch")) return " Flinch";
                if (volatileStr.contains("confuse")) return " Confuse";
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Unrecognised statuses give an empty string so no misleading label is appended.
        return ""; // No effect found
    }
    
    /**
     * Convert type name string to ElementalType object
     */
    private com.cobblemon.mod.common.api.types.ElementalType getElementalTypeFromName(String typeName) {
        // A null name returns null so the caller falls back to resolveTargetNameColorType.
        if (typeName == null) return null;
        
        // normalizeTypeName lower-cases and strips namespaces, extra words and trailing
        // punctuation before matching.
        String type = normalizeTypeName(typeName);
        // Blank input after normalising has no type.
        if (type.isEmpty()) return null;

        // Use Cobblemon's built-in types
        switch (type) {
            // Covers the eighteen standard types by their lower-case names; anything else returns
            // null.
            case "normal":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getNORMAL();
            case "fire":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getFIRE();
            case "water":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getWATER();
            case "electric":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getELECTRIC();
            case "grass":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getGRASS();
            case "ice":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getICE();
            case "fighting":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getFIGHTING();
            case "poison":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getPOISON();
            case "ground":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getGROUND();
            case "flying":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getFLYING();
            case "psychic":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getPSYCHIC();
            case "bug":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getBUG();
            case "rock":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getROCK();
            case "ghost":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getGHOST();
            case "dragon":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getDRAGON();
            case "dark":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getDARK();
            case "steel":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getSTEEL();
            case "fairy":
                return com.cobblemon.mod.common.api.types.ElementalTypes.INSTANCE.getFAIRY();
            default:
                return null;
        }
    }

    /**
     * Picks a colour type for an opponent's name: the first displayed type when TypeIconRenderer
     * can provide one, otherwise the form's primary type, then its secondary type.
     */
    private ElementalType resolveTargetNameColorType(
            ClientBattlePokemon opponent,
            String speciesName,
            ElementalType fallbackPrimary,
            ElementalType fallbackSecondary
    ) {
        try {
            // A null uuid is passed through as null, leaving TypeIconRenderer to resolve the
            // Pokemon by the other arguments.
            String pokemonUuid = opponent.getUuid() != null ? opponent.getUuid().toString() : null;
            // Display types reflect what the battle shows for the opponent, so they are preferred
            // over static form data.
            List<ElementalType> displayTypes = TypeIconRenderer.getDisplayTypes(opponent, speciesName, "opponent", pokemonUuid);
            if (displayTypes != null && !displayTypes.isEmpty()) {
                ElementalType primary = displayTypes.get(0);
                // A null first entry is skipped in favour of the form fallbacks rather than
                // returned.
                if (primary != null) {
                    return primary;
                }
            }
        } catch (Throwable ignored) {
        }

        // Reached when display types are null, empty, lead with null or throw.
        if (fallbackPrimary != null) {
            return fallbackPrimary;
        }
        if (fallbackSecondary != null) {
            return fallbackSecondary;
        }
        // Null tells the caller to use grey.
        return null;
    }

    /**
     * Normalises a type name: "  Fire Type " becomes "fire", "cobblemon:fire" becomes "fire", and
     * "fire:" keeps no namespace cut and then loses the colon as trailing punctuation.
     */
    private String normalizeTypeName(String rawTypeName) {
        if (rawTypeName == null) {
            return "";
        }

        // Locale.ROOT keeps lower-casing independent of the client's language settings.
        String normalized = rawTypeName.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty()) {
            return normalized;
        }

        // Text after the first colon is kept only when something follows the colon.
        int colonIndex = normalized.indexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1);
        }

        // Only the first word is kept; a leading space cannot appear here because of the earlier
        // trim.
        int spaceIndex = normalized.indexOf(' ');
        if (spaceIndex > 0) {
            normalized = normalized.substring(0, spaceIndex);
        }

        // Trailing non-letters are removed one at a time, so "fire!!" becomes "fire" and "123"
        // becomes empty.
        while (!normalized.isEmpty() && !Character.isLetter(normalized.charAt(normalized.length() - 1))) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }
    
    /**
     * Wrap text by word boundaries
     * Splits text into lines of maximum maxChars characters without breaking words
     */
    private List<String> wrapText(String text, int maxChars) {
        // Word-wraps on single spaces and never breaks a word; a word longer than the limit gets a
        // line of its own.
        List<String> lines = new ArrayList<>();
        // Runs of spaces yield empty words, which still add a space to the current line and are
        // trimmed off at line ends.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            // Check if adding this word would exceed the line length
            if (currentLine.length() + word.length() + 1 > maxChars && currentLine.length() > 0) {
                // The current line already ends in a space, so the plus one makes the check
                // stricter: the joined line reaches at most 34 characters when the limit is 35.
                lines.add(currentLine.toString().trim());
                currentLine = new StringBuilder();
            }
            currentLine.append(word).append(" ");
        }
        
        // Add the last line
        if (currentLine.length() > 0) {
            // The last partial line is added only when something was appended after the last
            // flush.
            lines.add(currentLine.toString().trim());
        }
        
        // Empty input text returns a single empty line.
        return lines;
    }
    
    /**
     * Format move name to readable format
     * Converts camelCase or snake_case to Title Case
     * Examples: "iceBeam" -> "Ice Beam", "thunder_bolt" -> "Thunder Bolt"
     */
    private String formatMoveName(String moveName) {
        // Null or empty names are returned as they are.
        if (moveName == null || moveName.isEmpty()) return moveName;
        
        // If already has spaces, just capitalize each word
        if (moveName.contains(" ")) {
            // Names already containing spaces only get each word capitalised, with the rest
            // lower-cased.
            return capitalizeWords(moveName);
        }
        
        // If contains underscores, replace with spaces and capitalize
        if (moveName.contains("_")) {
            // Snake case becomes spaced title case, so "thunder_bolt" gives "Thunder Bolt".
            return capitalizeWords(moveName.replace("_", " "));
        }
        
        // If camelCase, split on capital letters
        String formatted = moveName.replaceAll("([a-z])([A-Z])", "$1 $2");
        // Camel case is split before each lower-to-upper boundary, so "iceBeam" gives "Ice Beam".
        if (formatted.contains(" ")) {
            return capitalizeWords(formatted);
        }
        
        // It's a single concatenated word - try smart splitting
        String lowerName = moveName.toLowerCase();
        
        // Move names that are complete single words (don't split further)
        String[] completeMoveNames = {"ingrain", "agility", "amnesia", "attract", "barrier", 
            "bide", "blizzard", "disable", "embargo", "encore", "endure", "entrainment", 
            "explosion", "facade", "fissure", "flatter", "foresight", "frustration", 
            "growl", "guillotine", "harden", "hypnosis", "imprison", "incinerate", 
            "inferno", "magnitude", "meditate", "memento", "metronome", "mimic", 
            "minimize", "moonlight", "nightmare", "outrage", "overheat", "payback",
            "protect", "psych", "psychic", "pursuit", "quiver", "rage", "recover", 
            "recycle", "reflect", "refresh", "rest", "retaliate", "return", "revenge",
            "roar", "safeguard", "screech", "selfdestruct", "sharpen", "sketch", 
            "snore", "splash", "spore", "stockpile", "stomp", "strength", "struggle",
            "substitute", "swagger", "swallow", "switcheroo", "synthesis", "tackle",
            "tailwind", "taunt", "teleport", "thrash", "tickle", "torment", "toxic",
            "transform", "uproar", "venoshock", "whirlpool", "withdraw", "yawn"};
        
        // A whole lower-case name in this list is capitalised as one word, so "selfdestruct" gives
        // "Selfdestruct" rather than being split.
        for (String complete : completeMoveNames) {
            if (lowerName.equals(complete)) {
                // capitalize upper-cases the first letter and lower-cases the rest.
                return capitalize(complete);
            }
        }
        
        // Try to split into words intelligently
        String[] commonWords = {
            // Damage/attack words
            "chip", "away", "leer", "tackle", "scratch", "pound", "slam", "stomp", "kick", 
            "punch", "slap", "strike", "smash", "crush", "bash", "whack", "swipe", "slash",
            "cut", "chop", "hack", "rend", "tear", "rip", "bite", "crunch", "chomp", "gnaw",
            "fang", "claw", "horn", "tusk", "peck", "drill", "stab", "pierce", "thrust",
            "lunge", "charge", "rush", "dash", "quick", "swift", "rapid", "speed", "agility",
            "haste", "throw", "fling", "toss", "hurl", "launch", "shoot", "fire", "blast",
            "gun", "beam", "ray", "pulse", "wave", "burst", "explosion", "boom", "bang",
            "spin", "roll", "tumble", "flip", "twist", "whirl", "twirl", "gyro", "jump",
            "leap", "hop", "bounce", "spring", "vault", "soar", "fly", "dive", "plunge",
            "drop", "fall", "crash", "land", "wrap", "bind", "squeeze", "constrict", "coil",
            "trap", "snare", "grab", "hold", "grip", "seize", "catch", "snatch", "steal",
            "thief", "block", "guard", "shield", "protect", "defend", "barrier", "wall",
            "dodge", "evade", "avoid", "escape", "flee", "run", "retreat",
            
            // Nature/elemental words
            "vine", "whip", "razor", "leaf", "petal", "seed", "spore", "powder", "grass",
            "plant", "flower", "bloom", "blossom", "garden", "forest", "jungle", "water",
            "aqua", "hydro", "surf", "splash", "bubble", "foam", "rain", "drizzle", "storm",
            "flood", "torrent", "cascade", "waterfall", "flame", "blaze", "scorch", "sear",
            "ember", "inferno", "heat", "warm", "hot", "lava", "magma", "volcano", "eruption",
            "ice", "freeze", "frost", "cold", "chill", "snow", "hail", "blizzard", "icicle",
            "glacier", "arctic", "polar", "winter", "frozen", "electric", "thunder", "lightning",
            "bolt", "shock", "spark", "zap", "volt", "static", "magnetic", "electro", "plasma",
            "current", "ground", "earth", "rock", "stone", "boulder", "pebble", "sand", "mud",
            "dirt", "soil", "quake", "tremor", "fissure", "earthquake", "psychic", "psych",
            "mind", "mental", "brain", "telekinesis", "telepathy", "confusion", "hypnosis",
            "dream", "sleep", "rest", "wake", "nightmare", "ghost", "shadow", "shade",
            "spirit", "soul", "haunt", "curse", "hex", "dark", "night", "black", "evil",
            "wicked", "sinister", "foul", "nasty", "dragon", "draconic", "draco",
            "rage", "rampage", "outrage", "fury", "fairy", "charm", "cute", "sweet",
            "lovely", "beauty", "grace", "elegant", "steel", "iron", "metal", "chrome",
            "silver", "gold", "bronze", "copper", "poison", "toxic", "venom", "acid",
            "sludge", "smog", "gas", "fume", "bug", "insect", "beetle", "spider", "web",
            "string", "silk", "cocoon", "flying", "air", "wind", "gust", "breeze", "tornado",
            "hurricane", "cyclone", "fighting", "combat", "battle", "martial", "karate",
            "judo", "normal", "basic", "simple", "plain", "regular", "standard", "common",
            
            // Stats/effects
            "attack", "defense", "special", "accuracy", "evasion", "power", "force",
            "strength", "might", "energy", "aura", "chi", "ki", "boost", "raise", "increase",
            "enhance", "buff", "up", "rise", "grow", "lower", "reduce", "decrease", "weaken",
            "debuff", "down", "heal", "recover", "restore", "cure", "remedy", "medicine",
            "potion", "damage", "hurt", "harm", "pain", "wound", "injure", "destroy",
            "demolish", "status", "condition", "effect", "state", "mode", "form", "change",
            
            // Qualifiers
            "paralyze", "confuse", "attract", "super", "hyper", "ultra", "mega", "giga",
            "tera", "max", "extreme", "double", "triple", "multi", "twin", "dual", "combo",
            "chain", "link", "cross", "plus", "minus", "zero", "one", "two", "three", "four",
            "five", "first", "second", "third", "last", "final", "ultimate", "supreme",
            "solar", "lunar", "sun", "moon", "star", "cosmic", "space", "galaxy", "light",
            "bright", "shine", "glow", "flash", "gleam", "sparkle", "glitter",
            
            // Body parts and sounds
            "head", "body", "tail", "arm", "leg", "wing", "fin", "tentacle", "eye", "ear",
            "nose", "mouth", "tongue", "tooth", "teeth", "jaw", "roar", "growl", "howl",
            "screech", "scream", "cry", "yell", "shout",
            
            // Actions
            "sing", "song", "melody", "tune", "music", "sound", "noise", "echo", "dance",
            "sway", "groove", "rhythm", "beat", "tempo", "move", "motion",
            
            // Objects and misc
            "ball", "bomb", "canon", "cannon", "shot", "arrow", "spear", "sword", "axe",
            "hammer", "mallet", "club", "staff", "wand", "rod", "stick",
            "tail", "wing", "claw", "fang", "bite", "sting", "horn", "tusk",
            "flare", "nova", "comet", "meteor", "asteroid", "orbit",
            "void", "scald", "steam", "mist", "fog", "haze",
            "cloud", "sky", "heaven", "hell", "abyss", "void", "null",
            "empty", "full", "half", "part", "whole", "complete", "total",
            "partial", "minor", "major", "critical", "secret", "hidden",
            "stealth", "sneak", "ambush", "surprise", "trap",
            "toxic", "spit", "spray", "jet", "stream", "geyser", "fountain",
            "needle", "spine", "thorn", "barb", "spike", "point", "edge", "blade",
            "reversal", "revenge", "payback", "return", "retaliate", "counter",
            "bulk", "mass", "weight", "heavy", "light", "feather", "float", "sink",
            "anchor", "lock", "key", "door", "gate", "portal", "warp", "teleport",
            "psycho", "mind", "will", "spirit", "heart", "core", "center", "focus",
            "aurora", "veil", "screen", "reflect", "safeguard", "wish", "trick", "room",
            "tailwind", "weather", "terrain", "zone", "field", "arena", "court",
            "sword", "shield", "armor", "shell", "protect", "detect", "endure",
            "follow", "pursuit", "chase", "hunt", "track", "search", "find", "seek",
            "sucker", "fake", "feint", "bait", "lure", "decoy", "taunt", "encore",
            "disable", "imprison", "spite", "grudge", "destiny", "bond", "perish",
            "assist", "copy", "mimic", "sketch", "metronome", "transform", "ditto",
            "baton", "pass", "relay", "switch", "pivot", "uturn", "volt", "close",
            "mach", "bullet", "vacuum", "extreme", "priority", "aqua", "jet", "accel",
            "rock", "detect", "mat", "block", "wide", "breaking", "swipe", "surging",
            "strikes", "make", "it", "rain", "stomping", "tantrum", "plot", "smack"
        };
        
        // Greedy scan over the lower-case name: at each position the longest list word starting
        // there is taken, otherwise one character is copied. "thunderbolt" gives "Thunder Bolt",
        // and "swordsdance" gives "Sword", then a lowercase "s", then "Dance", so "Swords Dance".
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < lowerName.length()) {
            boolean found = false;
            // Try to match longest words first
            String bestMatch = null;
            int bestMatchLen = 0;
            
            for (String word : commonWords) {
                // A later word replaces the current best only when strictly longer, so repeated
                // entries in the list have no effect.
                if (lowerName.startsWith(word, i) && word.length() > bestMatchLen) {
                    bestMatch = word;
                    bestMatchLen = word.length();
                    found = true;
                }
            }
            
            // A matched word starts a new capitalised word, separated by a space from anything
            // before it.
            if (found && bestMatch != null) {
                if (result.length() > 0) result.append(" ");
                result.append(capitalize(bestMatch));
                i += bestMatchLen;
            } else {
                // No word match found, capitalize this character and move on
                char c = lowerName.charAt(i);
                // An unmatched first character is upper-cased so the result always begins with a
                // capital.
                if (result.length() == 0) {
                    result.append(Character.toUpperCase(c));
                } else {
                    // Capitalize only right after a space
                    if (result.charAt(result.length() - 1) == ' ') {
                        // Reached only if a space precedes the character; with no spaces in the
                        // input this happens right after a matched word.
                        result.append(Character.toUpperCase(c));
                    } else {
                        // Unmatched characters after a letter join the previous word in lower
                        // case.
                        result.append(c);
                    }
                }
                // Advances by one so the scan always makes progress even when no word matches.
                i++;
            }
        }
        
        // For a name no list word covers, the result is the whole name with only its first letter
        // capitalised.
        return result.toString();
    }
    
    /**
     * Helper: Capitalize each word in a string
     */
    private String capitalizeWords(String text) {
        // Splits on single spaces; doubled spaces leave empty pieces that capitalize returns
        // unchanged, so the spacing is preserved.
        String[] words = text.split(" ");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) result.append(" ");
            result.append(capitalize(words[i]));
        }
        return result.toString();
    }
    
    /**
     * Helper: Capitalize first letter of a string
     */
    private String capitalize(String str) {
        // Null and empty input are returned unchanged rather than throwing.
        if (str == null || str.isEmpty()) return str;
        // Lower-cases everything after the first character, so "THUNDER" gives "Thunder" and
        // "iceBeam" gives "Icebeam".
        return Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
    }
    
    /**
     * Get current form types from a battle Pokemon.
     * This method reads the CURRENT form of the Pokemon, not the base species.
     * Results are cached for one second per species/form ID.
     */
    @SuppressWarnings("unchecked")
    private List<ElementalType> getCurrentFormTypes(ClientBattlePokemon battlePokemon) {
        // Create a unique ID based on Pokemon species and form to detect changes
        String pokemonId = null;
        // Form and species names build the cache key, so a form change inside the same species
        // misses the cache.
        String formName = null;
        String speciesName = null;
        try {
            // Get properties which contain species + form info
            java.lang.reflect.Method getPropertiesMethod = battlePokemon.getClass().getMethod("getProperties");
            Object properties = getPropertiesMethod.invoke(battlePokemon);
            if (properties != null) {
                // Get the form name from properties
                java.lang.reflect.Method getFormMethod = properties.getClass().getMethod("getForm");
                // A null form from getForm makes toString throw, which is caught and produces the
                // fallback key.
                formName = getFormMethod.invoke(properties).toString();

                // Get species name from battlePokemon.getSpecies()
                java.lang.reflect.Method getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                Object species = getSpeciesMethod.invoke(battlePokemon);
                if (species != null) {
                    // The species object's toString is used, not getName, so the key depends on
                    // how that object prints itself.
                    speciesName = species.toString();
                }
            }
            // Create unique ID from species + form
            pokemonId = speciesName + "_" + formName;
        } catch (Throwable e) {
            // The identity hash ties the fallback key to this particular battle Pokemon object.
            pokemonId = "unknown_" + System.identityHashCode(battlePokemon);
        }

        // Check if we have cached types for this Pokemon
        long currentTime = System.currentTimeMillis();
        // Three conditions: same key, a stored list, and less than 1000 ms since it was stored.
        if (pokemonId.equals(cachedOpponentId) && cachedFormTypes != null && (currentTime - lastCacheTime) < 1000) {
            // A copy is returned so callers cannot change the cached list.
            return new java.util.ArrayList<>(cachedFormTypes); // Return cached types
        }

        // The methods below run in order, each only while no types have been found yet.
        List<ElementalType> types = new ArrayList<>();
        String methodUsed = "none";
        // Method 0: Use effectedPokemon to get the REAL form
        try {
            // First source: the effected Pokemon behind the battle entry, whose current form
            // carries its types.
            java.lang.reflect.Method getEffectedPokemonMethod = battlePokemon.getClass().getMethod("getEffectedPokemon");
            Object effectedPokemon = getEffectedPokemonMethod.invoke(battlePokemon);
            if (effectedPokemon != null) {
                // Try to get the form from the effectedPokemon
                try {
                    java.lang.reflect.Method getFormMethod = effectedPokemon.getClass().getMethod("getForm");
                    Object currentForm = getFormMethod.invoke(effectedPokemon);
                    if (currentForm != null) {
                        java.lang.reflect.Method getTypesMethod = currentForm.getClass().getMethod("getTypes");
                        Object typesIterable = getTypesMethod.invoke(currentForm);
                        // Only iterables are read and only ElementalType elements are kept, so
                        // foreign objects are skipped silently.
                        if (typesIterable instanceof Iterable) {
                            for (Object t : (Iterable<?>) typesIterable) {
                                if (t instanceof ElementalType) {
                                    types.add((ElementalType) t);
                                }
                            }
                            if (!types.isEmpty()) {
                                methodUsed = "effectedPokemon.getForm()";
                            }
                        }
                    }
                } catch (Throwable e0a) {
                    // Form method not available
                }

                // Fallback: use primary/secondary types from effectedPokemon
                if (types.isEmpty()) {
                    // When the form route gave nothing, the effected Pokemon's own primary and
                    // secondary types are used; a null secondary means single-typed.
                    try {
                        java.lang.reflect.Method getPrimaryTypeMethod = effectedPokemon.getClass().getMethod("getPrimaryType");
                        java.lang.reflect.Method getSecondaryTypeMethod = effectedPokemon.getClass().getMethod("getSecondaryType");
                        ElementalType primaryType = (ElementalType) getPrimaryTypeMethod.invoke(effectedPokemon);
                        ElementalType secondaryType = (ElementalType) getSecondaryTypeMethod.invoke(effectedPokemon);
                        if (primaryType != null) types.add(primaryType);
                        if (secondaryType != null) types.add(secondaryType);
                        if (!types.isEmpty()) {
                            methodUsed = "effectedPokemon types";
                        }
                    } catch (Throwable e0b) {
                        // Not available
                    }
                }
            }
        } catch (Throwable e0) {
            // Ignore Method 0 failure; we'll try other methods below.
        }

        // Method 1: Try to get the actual Pokemon object (includes form) - FALLBACK
        if (types.isEmpty()) {
            try {
                // Try common method names for accessing the underlying Pokemon
                String[] methodNames = {"getPokemon", "pokemon", "getOriginalPokemon"};
                for (String methodName : methodNames) {
                    try {
                        java.lang.reflect.Method getPokemonMethod = battlePokemon.getClass().getMethod(methodName);
                        Object pokemon = getPokemonMethod.invoke(battlePokemon);
                        if (pokemon != null) {
                            // Now try to get the form from the Pokemon object
                            try {
                                java.lang.reflect.Method getFormMethod = pokemon.getClass().getMethod("getForm");
                                Object currentForm = getFormMethod.invoke(pokemon);
                                if (currentForm != null) {
                                    // Get types from the current form
                                    java.lang.reflect.Method getTypesMethod = currentForm.getClass().getMethod("getTypes");
                                    Object typesIterable = getTypesMethod.invoke(currentForm);
                                    if (typesIterable instanceof Iterable) {
                                        for (Object t : (Iterable<?>) typesIterable) {
                                            if (t instanceof ElementalType) {
                                                types.add((ElementalType) t);
                                            }
                                        }
                                        if (!types.isEmpty()) {
                                            methodUsed = methodName + ".getForm()";
                                            // Stops at the first accessor that produced types;
                                            // later names are not tried.
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable e1a) {
                                // Pokemon might not have getForm() method
                            }
                        }
                    } catch (Throwable e1) {
                        // Continue to next method name
                    }
                }
            } catch (Throwable e1) {
                // Silent - continue to next method
            }
        }

        // Method 2: Try battlePokemon.getForm() as fallback
        if (types.isEmpty()) {
            try {
                // Third source: a getForm method directly on the battle Pokemon.
                java.lang.reflect.Method getFormMethod = battlePokemon.getClass().getMethod("getForm");
                Object currentForm = getFormMethod.invoke(battlePokemon);
                if (currentForm != null) {
                    java.lang.reflect.Method getTypesMethod = currentForm.getClass().getMethod("getTypes");
                    Object typesIterable = getTypesMethod.invoke(currentForm);
                    if (typesIterable instanceof Iterable) {
                        for (Object t : (Iterable<?>) typesIterable) {
                            if (t instanceof ElementalType) {
                                types.add((ElementalType) t);
                            }
                        }
                        if (!types.isEmpty()) {
                            methodUsed = "battlePokemon.getForm()";
                        }
                    }
                }
            } catch (Throwable e2) {
                // Silent - will try next method
            }
        }

        // Method 3: Try properties.getForm() and species.getForms() to find the matching form
        if (types.isEmpty()) {
            try {
                java.lang.reflect.Method getPropertiesMethod = battlePokemon.getClass().getMethod("getProperties");
                Object properties = getPropertiesMethod.invoke(battlePokemon);
                if (properties != null) {
                    java.lang.reflect.Method getFormNameMethod = properties.getClass().getMethod("getForm");
                    Object formNameObj = getFormNameMethod.invoke(properties);

                    java.lang.reflect.Method getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                    Object species = getSpeciesMethod.invoke(battlePokemon);
                    if (formNameObj != null && species != null) {
                        String formNameStr = formNameObj.toString();

                        // Try getForm(String) method
                        try {
                            // Fourth source: look up the form by name on the species; a missing
                            // getForm(String) method switches to scanning getForms.
                            java.lang.reflect.Method getFormByNameMethod = species.getClass().getMethod("getForm", String.class);
                            Object matchingForm = getFormByNameMethod.invoke(species, formNameStr);
                            if (matchingForm != null) {
                                java.lang.reflect.Method getTypesMethod = matchingForm.getClass().getMethod("getTypes");
                                Object typesIterable = getTypesMethod.invoke(matchingForm);
                                if (typesIterable instanceof Iterable) {
                                    for (Object t : (Iterable<?>) typesIterable) {
                                        if (t instanceof ElementalType) {
                                            types.add((ElementalType) t);
                                        }
                                    }
                                    if (!types.isEmpty()) {
                                        methodUsed = "species.getForm(name)";
                                    }
                                }
                            }
                        } catch (NoSuchMethodException noGetForm) {
                            // fallback: iterate all forms and match by normalized name
                            try {
                                java.lang.reflect.Method getFormsMethod = species.getClass().getMethod("getForms");
                                Object formsListObj = getFormsMethod.invoke(species);
                                if (formsListObj instanceof Iterable) {
                                    for (Object form : (Iterable<?>) formsListObj) {
                                        java.lang.reflect.Method getNameMethod = form.getClass().getMethod("getName");
                                        String currentFormName = getNameMethod.invoke(form).toString();
                                        // Normalize names: remove punctuation, lowercase for comparison
                                        String normA = currentFormName.replaceAll("[''`´\\-]", "").toLowerCase();
                                        String normB = formNameStr.replaceAll("[''`´\\-]", "").toLowerCase();
                                        if (normA.equals(normB)) {
                                            java.lang.reflect.Method getTypesMethod = form.getClass().getMethod("getTypes");
                                            Object typesIterable = getTypesMethod.invoke(form);
                                            if (typesIterable instanceof Iterable) {
                                                for (Object t : (Iterable<?>) typesIterable) {
                                                    if (t instanceof ElementalType) {
                                                        types.add((ElementalType) t);
                                                    }
                                                }
                                                if (!types.isEmpty()) {
                                                    methodUsed = "species.getForms() iteration";
                                                }
                                            }
                                            // Stops at the first name match even if that form
                                            // yields no types.
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // ignore
                            }
                        }
                    }
                }
            } catch (Throwable e3) {
                // Silent - continue
            }
        }

        // Method 4: Fallback - use pokemon.create() which gives base types
        if (types.isEmpty()) {
            try {
                // Temporarily create a Pokemon to get its details
                Pokemon tempPokemon = battlePokemon.getProperties().create();
                if (tempPokemon != null) {
                    // Try to get the form of this temp Pokemon
                    try {
                        java.lang.reflect.Method getFormMethod = tempPokemon.getClass().getMethod("getForm");
                        Object currentForm = getFormMethod.invoke(tempPokemon);
                        if (currentForm != null) {
                            java.lang.reflect.Method getTypesMethod = currentForm.getClass().getMethod("getTypes");
                            Object typesIterable = getTypesMethod.invoke(currentForm);
                            if (typesIterable instanceof Iterable) {
                                for (Object t : (Iterable<?>) typesIterable) {
                                    if (t instanceof ElementalType) {
                                        types.add((ElementalType) t);
                                    }
                                }
                                if (!types.isEmpty()) {
                                    methodUsed = "create().getForm() fallback";
                                }
                            }
                        }
                    } catch (Throwable e7) {
                        // Fallback to primary/secondary types
                        ElementalType primary = tempPokemon.getPrimaryType();
                        ElementalType secondary = tempPokemon.getSecondaryType();
                        if (primary != null) types.add(primary);
                        if (secondary != null) types.add(secondary);
                        if (!types.isEmpty()) {
                            methodUsed = "create() primary/secondary fallback";
                        }
                    }
                }
            } catch (Throwable e4) {
                // Logged only when creating the Pokemon itself throws; earlier failures are
                // silent.
                LOGGER.error("[getCurrentFormTypes] All methods failed for Pokemon ID: {}", pokemonId, e4);
            }
        }

        // Log the final result
        if (types.isEmpty()) {
            // An empty result is logged as a warning but still cached below.
            methodUsed = "FAILED - no types found";
            LOGGER.warn("[getCurrentFormTypes] Failed to get types for Pokemon ID: {}", pokemonId);
        } else {
            // Types are joined with slashes for the debug line, for example "fire/flying".
            String typeNames = types.stream().map(t -> t.getName()).reduce((a, b) -> a + "/" + b).orElse("none");
            name.modid.CobblemonBattleInfoClient.debug("[getCurrentFormTypes] Pokemon ID: {}, Types: {}, Method: {}", pokemonId, typeNames, methodUsed);
        }

        // Cache the result for this Pokemon
        cachedOpponentId = pokemonId;
        // Empty results are cached too, so a Pokemon whose types cannot be found is not retried
        // for one second.
        cachedFormTypes = new ArrayList<>(types);
        // The current call's timestamp starts the one-second window.
        lastCacheTime = currentTime;
        // The caller receives the working list, while the cache holds its own copy.
        return types;
    }
    
    /**
     * Get the Pokemon name from the battle Pokemon object
     */
    private String getPlayerPokemonName(ClientBattlePokemon battlePokemon) {
        // Returns the lower-cased name used as the key for tracked battle state: display name
        // first, then species name, then the species of a Pokemon created from the properties.
        if (battlePokemon == null) return null;
        
        // Prefer the display name
        try {
            if (battlePokemon.getDisplayName() != null) {
                String displayName = battlePokemon.getDisplayName().getString();
                if (displayName != null && !displayName.isBlank()) {
                    // Lower-casing keeps the key consistent with how the tracked maps are looked
                    // up in this class, for example "absol" in the ability logic.
                    return displayName.toLowerCase();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Then the species name
        try {
            if (battlePokemon.getSpecies() != null) {
                String speciesName = battlePokemon.getSpecies().getName();
                if (speciesName != null && !speciesName.isBlank()) {
                    // Used when the display name is null, blank or throws.
                    return speciesName.toLowerCase();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Try to create Pokemon to get name
        try {
            // Any failure here, including a null species, ends in null, and the caller then uses
            // default values.
            Pokemon pokemon = battlePokemon.getProperties().create();
            return pokemon.getSpecies().getName().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get the player's active Pokemon from the battle
     */
    private ClientBattlePokemon getPlayerActivePokemon(ClientBattle battle) {
        // Thin wrapper that unwraps the slot found by getPlayerActiveBattlePokemon.
        ActiveClientBattlePokemon activePokemon = getPlayerActiveBattlePokemon(battle);
        return activePokemon != null ? activePokemon.getBattlePokemon() : null;
    }

    private ActiveClientBattlePokemon getPlayerActiveBattlePokemon(ClientBattle battle) {
        // No battle means no player Pokemon and null is returned.
        if (battle == null) {
            return null;
        }
        try {
            // The first unanswered request names the Pokemon whose action is pending, so it is
            // preferred over guessing a slot.
            com.cobblemon.mod.common.client.battle.SingleActionRequest request = battle.getFirstUnansweredRequest();
            if (request != null && request.getActivePokemon() != null) {
                return request.getActivePokemon();
            }

            // Without a pending request the first active slot of the first actor on the player
            // side is used.
            ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
            if (playerSide == null) {
                return null;
            }

            List<ClientBattleActor> actors = playerSide.getActors();
            if (actors.isEmpty()) {
                return null;
            }

            ClientBattleActor actor = actors.get(0);
            List<ActiveClientBattlePokemon> activePokemon = actor.getActivePokemon();
            if (activePokemon.isEmpty()) {
                return null;
            }

            return activePokemon.get(0);
        } catch (Exception e) {
            // Any exception during the lookup is treated as no active Pokemon.
            return null;
        }
    }
    
    /**
     * Calculate STAB (Same-Type Attack Bonus) multiplier for a move
     * STAB gives 1.5x power boost when move type matches Pokemon type (2.0x when it also matches the Tera type)
     */
    private float calculateStabMultiplier(MoveTemplate move, ClientBattlePokemon playerPokemon, String pokemonName) {
        // Missing move, Pokemon or name gives a neutral 1.0.
        if (move == null || playerPokemon == null || pokemonName == null) {
            return 1.0f;
        }

        try {
            // The move type is lower-cased for case-insensitive comparisons with the tracked type
            // strings.
            String moveType = move.getElementalType().getName().toLowerCase();
            // Tera is read once and applied in every branch through
            // resolveTeraAwareStabMultiplier.
            String teraType = name.modid.client.BattleMessageSubscriber.getTeraType("player", pokemonName);
            name.modid.CobblemonBattleInfoClient.debug("[STAB] Checking STAB for {} using {} move (type: {})",
                pokemonName, move.getName(), moveType);

            // A tracked transform replaces the Pokemon's own types: only the transformed type
            // counts as native.
            String transformedType = name.modid.client.BattleMessageSubscriber.getTransformedType("player", pokemonName);
            if (transformedType != null && !transformedType.isEmpty()) {
                boolean transformedMoveMatch = transformedType.equalsIgnoreCase(moveType);
                name.modid.CobblemonBattleInfoClient.debug("[STAB] {} has transformed type: {}, move type: {}, native STAB: {}",
                    pokemonName, transformedType, moveType, transformedMoveMatch);
                // The transformed match combines with tera, so a matching transform plus matching
                // tera gives 2.0.
                return resolveTeraAwareStabMultiplier(transformedMoveMatch, teraType, moveType);
            } else {
                // Without a transform, tracked mega types are the native types; any one of them
                // matching the move counts.
                List<String> megaTypes = name.modid.client.BattleMessageSubscriber.getMegaTypes("player", pokemonName);
                if (megaTypes != null && !megaTypes.isEmpty()) {
                    boolean megaMoveMatch = false;
                    for (String megaType : megaTypes) {
                        if (megaType != null && megaType.equalsIgnoreCase(moveType)) {
                            megaMoveMatch = true;
                            break;
                        }
                    }
                    name.modid.CobblemonBattleInfoClient.debug("[STAB] {} mega types {} native STAB for {}: {}", pokemonName, megaTypes, moveType, megaMoveMatch);
                    return resolveTeraAwareStabMultiplier(megaMoveMatch, teraType, moveType);
                } else {
                    // Only without tera can a displayed-type match return 1.5 at once; with tera
                    // the method must also weigh the tera match, so it skips to the form types.
                    if (teraType == null || teraType.isEmpty()) {
                        // No Terastallization: a match with the displayed types gives STAB directly
                        try {
                            String pokemonUuid = playerPokemon.getUuid().toString();
                            // Displayed types reflect what the battle currently shows, so they are
                            // checked before form data.
                            List<ElementalType> displayTypes = TypeIconRenderer.getDisplayTypes(playerPokemon, pokemonName, "player", pokemonUuid);

                            if (displayTypes != null && !displayTypes.isEmpty()) {
                                for (ElementalType displayType : displayTypes) {
                                    if (displayType != null && displayType.getName().equalsIgnoreCase(moveType)) {
                                        name.modid.CobblemonBattleInfoClient.debug("[STAB] {} has type {} (from getDisplayTypes) matching move type {}, STAB: true", pokemonName, displayType.getName(), moveType);
                                        // Any displayed type matching the move gives 1.5
                                        // immediately, skipping the added-type check.
                                        return 1.5f;
                                    }
                                }

                                String typeList = displayTypes.stream().map(t -> t.getName()).reduce((a, b) -> a + "/" + b).orElse("NONE");
                                name.modid.CobblemonBattleInfoClient.debug("[STAB] {} has types {} but none match move type {}", pokemonName, typeList, moveType);
                            }
                        } catch (Throwable e) {
                            // Fallback to the base-form approach
                            name.modid.CobblemonBattleInfoClient.debug("[STAB] Error using getDisplayTypes: {}", e.getMessage());
                        }
                    }

                    // Check both Native STAB and Tera STAB
                    List<ElementalType> currentFormTypes = getCurrentFormTypes(playerPokemon);
                    // Reached when there is a tera type, when display types are empty or throw, or
                    // when none matched; the current form types from getCurrentFormTypes decide
                    // the native match.
                    boolean currentTypeMatch = false;
                    name.modid.CobblemonBattleInfoClient.debug("[STAB] {} base types from getCurrentFormTypes: {}", pokemonName,
                        currentFormTypes.isEmpty() ? "EMPTY" : currentFormTypes.stream().map(t -> t.getName()).reduce((a, b) -> a + "/" + b).orElse("NONE"));

                    // Null entries are skipped and the loop stops at the first match.
                    for (ElementalType type : currentFormTypes) {
                        if (type != null && type.getName().equalsIgnoreCase(moveType)) {
                            currentTypeMatch = true;
                            break;
                        }
                    }

                    // A tracked added type also counts as a native match for the bonus.
                    String addedType = name.modid.client.BattleMessageSubscriber.getAddedType("player", pokemonName);
                    if (addedType != null && !addedType.isEmpty()) {
                        if (addedType.equalsIgnoreCase(moveType)) {
                            currentTypeMatch = true;
                        }
                    }

                    // Combines the native match with the tera type read at the start of the
                    // method.
                    float stabMultiplier = resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
                    name.modid.CobblemonBattleInfoClient.debug("[STAB] Final STAB for {} with move type {} is {} (nativeMatch={}, teraType={})", pokemonName, moveType, stabMultiplier, currentTypeMatch, teraType);
                    return stabMultiplier;
                }
            }
        } catch (Exception e) {
            LOGGER.error("[STAB] Error calculating STAB for {}: {}", pokemonName, e.getMessage());
            // Errors are logged with the message only and give a neutral multiplier.
            return 1.0f; // Default multiplier on error
        }
    }
    
    /**
     * Two for a native and tera match together, 1.5 for either alone, 1.0 otherwise. A Fire
     * Pokemon tera'd to Fire using a Fire move gets 2.0; a Water Pokemon tera'd to Fire using a
     * Fire move gets 1.5.
     */
    private float resolveTeraAwareStabMultiplier(boolean nativeTypeMatch, String teraType, String moveType) {
        boolean teraTypeMatch = teraType != null && !teraType.isEmpty() && teraType.equalsIgnoreCase(moveType);
        if (nativeTypeMatch && teraTypeMatch) {
            return 2.0f;
        }
        if (nativeTypeMatch || teraTypeMatch) {
            return 1.5f;
        }
        return 1.0f;
    }
    
    /**
     * Get the player's Pokemon ability with a short cache.
     * For Absol, a missing or "pressure" ability is treated as Super Luck.
     */
    private String getCachedPlayerAbility(String pokemonName, Pokemon pokemon, ClientBattlePokemon battlePokemon) {
        // Returns the ability name for a named player Pokemon, reusing a result less than one
        // second old when the Pokemon name and mega state are unchanged.
        if (pokemonName == null || pokemon == null) return null;
        
        // One timestamp is used both for the age check and for storing a fresh result.
        long currentTime = System.currentTimeMillis();
        // The mega state is part of the cache key because mega evolution can change the ability.
        boolean currentIsMega = name.modid.client.BattleMessageSubscriber.isMegaEvolved(pokemonName);
        
        // Check if Mega Evolution was just detected - clear cache if needed
        if (name.modid.client.CritChanceCache.shouldClearAndReset()) {
            // When the crit cache signals a reset after a mega evolution, the ability cache is
            // wiped before the lookup.
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Clearing ability cache due to Mega Evolution flag");
            clearPlayerAbilityCache();
        }
        
        // Check if we have a valid cached ability for the same Pokemon (within 1 second)
        // Also check Mega Evolution state hasn't changed since caching
        if (cachedPlayerPokemonId != null && 
            cachedPlayerPokemonId.equals(pokemonName) && 
            cachedPlayerAbility != null && 
            currentTime - lastAbilityCacheTime < 1000 && // 1 second cache
            cachedPlayerIsMega == currentIsMega) {
            // Reused only when the name matches, an ability was cached, the entry is under a
            // second old and the mega state is the same.
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Using cached ability for {}: {} (isMega: {})", pokemonName, cachedPlayerAbility, currentIsMega);
            return cachedPlayerAbility;
        }
        
        // If Mega Evolution state changed, invalidate cache
        if (cachedPlayerPokemonId != null && 
            cachedPlayerPokemonId.equals(pokemonName) && 
            cachedPlayerIsMega != currentIsMega) {
            // Only logs the mega change; execution falls through to a fresh lookup either way.
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Mega Evolution state changed for {}: {} -> {}, refreshing ability", 
                pokemonName, cachedPlayerIsMega, currentIsMega);
            // Fall through to re-fetch ability
        }
        
        // Get ability only if different Pokemon or cache expired
        String ability = null;
        
        // Method 1: Try to get ability from Pokemon object
        try {
            // First source: the Pokemon object's ability, read reflectively through getAbility and
            // getName.
            java.lang.reflect.Method getAbilityMethod = pokemon.getClass().getMethod("getAbility");
            Object abilityObj = getAbilityMethod.invoke(pokemon);
            if (abilityObj != null) {
                try {
                    java.lang.reflect.Method getNameMethod = abilityObj.getClass().getMethod("getName");
                    // The cast assumes getName yields a String; a failed cast is caught and leaves
                    // the ability null.
                    ability = (String) getNameMethod.invoke(abilityObj);
                } catch (Exception e) {
                    // Ignore
                }
            }
        } catch (Exception e1) {
            // Ignore
        }
        
        // Method 2: Try to get ability from ClientBattlePokemon
        // Used if Method 1 failed or returned "pressure"
        if (ability == null || "pressure".equals(ability.toLowerCase())) {
            // The battle Pokemon is consulted only when the first source found nothing or found
            // "pressure".
            try {
                java.lang.reflect.Method getAbilityMethod = battlePokemon.getClass().getMethod("getAbility");
                Object abilityObj = getAbilityMethod.invoke(battlePokemon);
                if (abilityObj != null) {
                    try {
                        java.lang.reflect.Method getNameMethod = abilityObj.getClass().getMethod("getName");
                        String battleAbility = (String) getNameMethod.invoke(abilityObj);
                        // Only update if we found something other than pressure
                        if (battleAbility != null && !"pressure".equals(battleAbility.toLowerCase())) {
                            // A "pressure" result here never replaces the first result, so the
                            // value changes only to a different ability.
                            ability = battleAbility;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            } catch (Exception e2) {
                // Ignore
            }
        }
        
        // Absol with no ability or just Pressure -> assume Super Luck
        if ("absol".equals(pokemonName) && (ability == null || "pressure".equals(ability.toLowerCase()))) {
             // For a Pokemon named "absol", a missing or "pressure" ability is replaced with
             // "superluck", matching the method's documented rule.
             ability = "superluck";
        }

        // Don't downgrade a cached 'superluck' to 'pressure'
        if ("absol".equals(pokemonName) && ability != null) {
             // At this point an "absol" entry holds "superluck" or another non-"pressure" name,
             // and it is cached as is.
             String abilityLower = ability.toLowerCase();
             if ("superluck".equals(abilityLower)) {
                 // It is Super Luck, cache it
             } else if ("pressure".equals(abilityLower) && "superluck".equals(cachedPlayerAbility)) {
                 // Keep the cached Super Luck
                 return cachedPlayerAbility;
             }
        }
        
        // Cache the ability for this Pokemon AND the current Mega state
        cachedPlayerPokemonId = pokemonName;
        // Null abilities are cached too, but the cache check requires a non-null ability, so a
        // null result is looked up again next time.
        cachedPlayerAbility = ability;
        cachedPlayerIsMega = currentIsMega;
        lastAbilityCacheTime = currentTime;
        
        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Cached ability for {}: {} (isMega: {})", pokemonName, ability, currentIsMega);
        // Returns the raw name, whose case may differ from the lower-case strings compared
        // elsewhere.
        return ability;
    }
    
    /**
     * Clear cached player ability
     */
    private static void clearPlayerAbilityCache() {
        // Resets every ability cache field so the next call performs a full lookup.
        cachedPlayerPokemonId = null;
        cachedPlayerAbility = null;
        cachedPlayerIsMega = false;
        lastAbilityCacheTime = 0;
    }
    
    /**
     * Check if a Pokemon is Mega Evolved
     * Looks for a "mega_evolution=mega", "mega_evolution=mega_x" or "mega_evolution=mega_y" aspect
     */
    private boolean isMegaEvolved(Pokemon pokemon) {
        // A null Pokemon is never mega.
        if (pokemon == null) return false;
        
        try {
            // Try to get the aspects/properties from the Pokemon
            java.lang.reflect.Method getAspectsMethod = pokemon.getClass().getMethod("getAspects");
            Object aspectsSet = getAspectsMethod.invoke(pokemon);
            
            if (aspectsSet == null) return false;
            
            // Check if any aspect contains "mega_evolution"
            String aspectsString = aspectsSet.toString().toLowerCase();
            // The first substring already covers the mega_x and mega_y aspects, since both start
            // with "mega_evolution=mega".
            boolean isMega = aspectsString.contains("mega_evolution=mega") || 
                   aspectsString.contains("mega_evolution=mega_x") || 
                   aspectsString.contains("mega_evolution=mega_y");
            
            return isMega;
        } catch (Exception e) {
            // Fallback: check via species name
            try {
                String speciesName = pokemon.getSpecies().getName().toLowerCase();
                // Used only when reading aspects throws; the species name containing "mega" is
                // taken as the signal.
                return speciesName.contains("mega");
            } catch (Exception e2) {
                return false;
            }
        }
    }
    
    /**
     * Check if Pokemon's held item boosts critical hit chance
     * @param pokemon The Pokemon to check
     * @return true if the held item boosts crit chance
     */
    private boolean checkPokemonHeldItemForCrit(com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        // Checks accessor methods first and then declared fields for a held item recognised by
        // isCritItem.
        if (pokemon == null) return false;
        
        // Method 1: accessor methods
        String[] methodNames = {"heldItem", "getHeldItem"};
        // Each accessor is tried independently; a missing method moves on to the next name.
        for (String methodName : methodNames) {
            try {
                java.lang.reflect.Method getHeldItemMethod = pokemon.getClass().getMethod(methodName);
                Object heldItem = getHeldItemMethod.invoke(pokemon);
                if (heldItem != null && isCritItem(heldItem)) {
                    return true;
                }
            } catch (Exception e) {
                // Try the next accessor
            }
        }
        
        // Method 2: access the fields directly
        String[] fieldNames = {"heldItemNoCopy", "heldItem"};
        for (String fieldName : fieldNames) {
            try {
                // getDeclaredField looks only at the runtime class, and setAccessible opens
                // private fields.
                java.lang.reflect.Field heldItemField = pokemon.getClass().getDeclaredField(fieldName);
                heldItemField.setAccessible(true);
                Object heldItem = heldItemField.get(pokemon);
                if (heldItem != null && isCritItem(heldItem)) {
                    return true;
                }
            } catch (Exception e) {
                // Try the next field
            }
        }
        
        // No crit item found by any route.
        return false;
    }
    
    /**
     * Check if an item is a crit-boosting item
     */
    private boolean isCritItem(Object item) {
        // Decides from the item's lower-cased string form, then from a getId result, whether it
        // names a crit-raising item.
        if (item == null) return false;
        
        try {
            // The string representation should contain the item identifier
            String itemString = item.toString().toLowerCase();
            
            // Logs every item string checked, which helps when a new item format is not
            // recognised.
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Checking item: {}", itemString);
            
            // Check for air (no item)
            if (itemString.contains("minecraft:air")) {
                // An air entry stands for an empty slot and is rejected before the name checks.
                return false;
            }
            
            // Check if item contains crit-boosting item names
            if (itemString.contains("razor_claw") || itemString.contains("razorclaw") ||
                itemString.contains("scope_lens") || itemString.contains("scopelens")) {
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found crit-boosting item: {}", itemString);
                // Both underscored and joined spellings are accepted, so different string forms of
                // the same item match.
                return true;
            }
            
            // Try to get the registry name directly (fallback).
            try {
                // When the string form does not mention the item, a reflective getId is tried;
                // only the underscored spellings are checked there.
                java.lang.reflect.Method getIdMethod = item.getClass().getMethod("getId");
                Object id = getIdMethod.invoke(item);
                if (id != null) {
                    String idString = id.toString().toLowerCase();
                    if (idString.contains("razor_claw") || idString.contains("scope_lens")) {
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found crit-boosting item via getId: {}", idString);
                        return true;
                    }
                }
            } catch (Exception e) {}
            
        } catch (Exception e) {
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Error checking if item is crit item: {}", e.getMessage());
        }
        
        // Anything not recognised, including errors, counts as no crit item.
        return false;
    }
    
    /**
     * Check if BattlePokemon's held item boosts critical hit chance
     * @param battlePokemon The BattlePokemon to check
     * @return true if the held item boosts crit chance
     */
    private boolean checkBattlePokemonHeldItemForCrit(com.cobblemon.mod.common.client.battle.ClientBattlePokemon battlePokemon) {
        // Same two-stage search as for Pokemon but on the client battle Pokemon, with its own
        // accessor and field names.
        if (battlePokemon == null) return false;
        
        // Method 1: accessor methods
        String[] methodNames = {"getHeldItem", "heldItem"};
        // The accessor order here is the reverse of the Pokemon variant; the first one that
        // reveals a crit item ends the search.
        for (String methodName : methodNames) {
            try {
                java.lang.reflect.Method getHeldItemMethod = battlePokemon.getClass().getMethod(methodName);
                Object heldItem = getHeldItemMethod.invoke(battlePokemon);
                if (heldItem != null && isCritItem(heldItem)) {
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found crit item via BattlePokemon.{}: {}", methodName, heldItem);
                    return true;
                }
            } catch (Exception e) {
                // Try the next accessor
            }
        }
        
        // Method 2: access the fields directly
        String[] fieldNames = {"heldItem", "item"};
        // Field fallback checks both a heldItem and an item field.
        for (String fieldName : fieldNames) {
            try {
                java.lang.reflect.Field heldItemField = battlePokemon.getClass().getDeclaredField(fieldName);
                heldItemField.setAccessible(true);
                Object heldItem = heldItemField.get(battlePokemon);
                if (heldItem != null && isCritItem(heldItem)) {
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Found crit item via BattlePokemon field {}: {}", fieldName, heldItem);
                    return true;
                }
            } catch (Exception e) {
                // Try the next field
            }
        }
        
        // No crit item on the battle Pokemon.
        return false;
    }
    
    /**
     * Calculate critical hit chance from crit stages
     * Base: 4.17%
     * +1 stage: 1/8 (12.5%)
     * +2 stages: 1/2 (50%)
     * +3 stages: 1/1 (100%)
     * @param pokemonName The player's Pokemon name
     * @param battlePokemon The BattlePokemon object
     * @return Critical hit chance as percentage (e.g., 4.17, 12.5, 50, 100)
     */
    private double getCritChancePercentage(String pokemonName, ClientBattlePokemon battlePokemon, MoveTemplate move) {
        // Return default 4.17% if no Pokemon name
        if (pokemonName == null) {
            // Without a name no tracked data can be found, so the base value is returned.
            return 4.17;
        }
        
        // Stages from the move, tracked stat changes, held item and ability are summed before
        // mapping to a percentage.
        int critStage = 0; // Base stage
        
        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ========================================");
        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Calculating crit chance for: {}", pokemonName);
        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Move: {}", move != null ? move.getName() : "null");
        
        try {
            // Source 1: High-crit moves (e.g., Stone Edge)
            // Safe check: Only try if move has a getCritRatio method
            if (move != null) {
                try {
                    // getCritRatio is read reflectively; a missing method is logged and treated as
                    // normal crit odds.
                    java.lang.reflect.Method getCritRatioMethod = move.getClass().getMethod("getCritRatio");
                    Object critRatioObj = getCritRatioMethod.invoke(move);
                    if (critRatioObj != null) {
                        int critRatio = 0;
                        // Only Integer and Double results are read; any other type leaves the
                        // ratio at 0, which adds nothing.
                        if (critRatioObj instanceof Integer) {
                            critRatio = (Integer) critRatioObj;
                        } else if (critRatioObj instanceof Double) {
                            critRatio = ((Double) critRatioObj).intValue();
                        }
                        
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Move crit ratio: {}", critRatio);
                        
                        // critRatio 1 is normal; each point above 1 adds one crit stage
                        if (critRatio > 1) {
                            // A ratio of 1 is normal and adds nothing; a ratio of 2 adds one
                            // stage, giving 12.5% on its own.
                            int stages = critRatio - 1;
                            critStage += stages;
                            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ✓✓✓ High-crit move! Added {} stage(s) (critStage now: {})", stages, critStage);
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Move doesn't have getCritRatio method - that's fine, it's a normal move
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] getCritRatio method not found, move likely has normal crit ratio");
                } catch (Exception e) {
                    // Other errors - just log and continue
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Error checking move crit ratio: {}", e.getMessage());
                }
            }
            
            // Source 2: Dynamic Crit Stages (Accumulated stat changes) - BASE STAGES
            Map<String, Integer> statStages = name.modid.client.BattleMessageSubscriber.getStatStagesForPokemon("player", pokemonName);
            // Tracked crit stages are looked up under "player" by the Pokemon name; both lower and
            // capitalised keys are accepted.
            if (statStages != null && (statStages.containsKey("crit") || statStages.containsKey("Crit"))) {
                // "crit" wins when both keys exist; a negative value lowers the total stage.
                int stageChange = statStages.containsKey("crit") ? statStages.get("crit") : statStages.get("Crit");
                critStage += stageChange;
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Added {} crit stage(s) from stat stages (critStage now: {})", stageChange, critStage);
            } else {
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] No base crit stages found");
            }

            // Source 3: Held Items
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Checking for held items...");
            
            // Check for held items from volatile map (Pokemon name)
            String heldItem = name.modid.client.BattleMessageSubscriber.getHeldItem(pokemonName);
            // The held item comes from BattleMessageSubscriber's tracking by name, not from the
            // Pokemon object.
            if (heldItem != null) {
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Held item: {}", heldItem);
                // Lower-cased so underscored and joined spellings both match.
                String itemLower = heldItem.toLowerCase();
                
                // Razor Claw / Scope Lens: +1 crit stage
                if (itemLower.contains("razor_claw") || itemLower.contains("razorclaw") || 
                    itemLower.contains("scope_lens") || itemLower.contains("scopelens")) {
                    // Scope Lens and Razor Claw add one stage for any Pokemon.
                    critStage++;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ✓✓✓ Held item boosts crit! (critStage now: {})", critStage);
                }
                // Lucky Punch: +2 crit stages (ONLY for Chansey)
                else if (itemLower.contains("lucky_punch") || itemLower.contains("luckypunch")) {
                    // Lucky Punch adds two stages only when the name equals "chansey", ignoring
                    // case.
                    if (pokemonName.equalsIgnoreCase("chansey")) {
                        critStage += 2;
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ✓✓✓ Lucky Punch detected for Chansey! (critStage now: {})", critStage);
                    }
                }
                // Leek / Stick: +2 crit stages (ONLY for Farfetch'd/Sirfetch'd)
                else if (itemLower.contains("leek") || itemLower.contains("stick")) {
                    // Check if Pokemon is Farfetch'd or Sirfetch'd (with or without apostrophe)
                    if (pokemonName.equalsIgnoreCase("farfetchd") || 
                        pokemonName.equalsIgnoreCase("farfetch'd") ||
                        pokemonName.equalsIgnoreCase("sirfetchd") || 
                        pokemonName.equalsIgnoreCase("sirfetch'd")) {
                        // Leek or stick adds two stages only for the four accepted spellings;
                        // because matching is by substring, any item name containing "stick"
                        // qualifies here.
                        critStage += 2;
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ✓✓✓ Leek detected for Farfetch'd/Sirfetch'd! (critStage now: {})", critStage);
                    }
                }
            } else {
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] No held item");
            }
            
            // Source 4: Special Abilities (Stage-based)
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Checking for ability bonuses...");
            
            // Get player Pokemon to access ability
            if (battlePokemon != null) {
                try {
                    // A Pokemon is created from the battle properties only to read its ability;
                    // getCachedPlayerAbility also falls back to the battle Pokemon.
                    com.cobblemon.mod.common.pokemon.Pokemon pokemon = battlePokemon.getProperties().create();
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Pokemon object: {}", pokemon);
                    if (pokemon != null) {
                        // If Pokemon is Mega Evolved, ignore its ability
                        boolean isMega = name.modid.client.BattleMessageSubscriber.isMegaEvolved(pokemonName);
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Is Mega Evolved: {}", isMega);
                        
                        if (!isMega) {
                            // Get player Pokemon ability with caching
                            String abilityName = getCachedPlayerAbility(pokemonName, pokemon, battlePokemon);
                            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Current ability: {}", abilityName);
                            
                            if (abilityName != null) {
                                // Several spellings of Super Luck are accepted, each adding one
                                // stage.
                                String abilityNameLower = abilityName.toLowerCase();
                                // Super Luck: +1 crit stage
                                if (abilityNameLower.contains("super_luck") || abilityNameLower.contains("superluck") ||
                                    abilityNameLower.contains("super luck") || abilityNameLower.equals("superluck")) {
                                    critStage += 1;
                                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ✓✓✓ Super Luck detected! (critStage now: {})", critStage);
                                } else {
                                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Ability does not boost crit: {}", abilityName);
                                }
                            } else {
                                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] No ability found (null)");
                            }
                        } else {
                            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Skipping ability check because Pokemon is Mega Evolved");
                        }
                    }
                } catch (Exception e) {
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Ability check failed: {}", e.getMessage());
                    // The stack trace goes to standard error in addition to the debug line; the
                    // stage keeps what was gathered so far.
                    e.printStackTrace();
                }
            }
            
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Final crit stage: {}", critStage);
            
            // Convert stage to percentage (3+ = always crit)
            double result;
            // Stage 0 or below gives 4.17, 1 gives 12.5, 2 gives 50, and 3 or more gives 100. A
            // ratio-2 move with Scope Lens reaches stage 2, so 50%.
            if (critStage <= 0) {
                result = 4.17;
            } else if (critStage == 1) {
                result = 12.5; // 1/8
            } else if (critStage == 2) {
                result = 50.0; // 1/2
            } else {
                result = 100.0; // Always crit
            }
            
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Final crit chance: {}%", result);
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] ========================================");
            
            return result;
        } catch (Exception e) {
            // If any error occurs, log it and return default value
            LOGGER.error("[MoveTileMixin] Critical error in getCritChancePercentage", e);
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Returning default 4.17%");
            // On any error the base value is returned, discarding stages already gathered.
            return 4.17; // Safe fallback
        }
    }
    
    /**
     * Calculate adjusted accuracy
     * Includes: weather bonuses, ability boosts, stat stages and item boosts
     * @param baseAccuracy The move's base accuracy (0 or less = always hits)
     * @param pokemonName The player's Pokemon name
     * @param battlePokemon The BattlePokemon object
     * @param move The move template (for weather-dependent moves like Thunder)
     * @return Adjusted accuracy percentage
     */
    private double calculateAdjustedAccuracy(double baseAccuracy, String pokemonName, ClientBattlePokemon battlePokemon, MoveTemplate move) {
        // Moves that always hit: return base
        if (baseAccuracy <= 0) {
            // Zero or negative accuracy means the move never misses, so no modifiers apply.
            return baseAccuracy;
        }
        
        // Modifiers are applied to this running value in order: weather overrides, ability,
        // stages, held item, then the cap.
        double adjustedAccuracy = baseAccuracy;
        
        // Check for weather-dependent moves (Thunder, Hurricane, Blizzard)
        if (move != null) {
            // Weather-dependent moves are recognised by lower-case name, not by id.
            String moveName = move.getName().toLowerCase();
            // The weather string is matched by substring, so any weather name containing "rain",
            // "sun", "harsh", "snow" or "hail" counts.
            String currentWeather = name.modid.client.BattleMessageSubscriber.getCurrentWeather().toLowerCase();
            
            // Thunder and Hurricane: 100% in rain, 50% in harsh sun
            if (moveName.equals("thunder") || moveName.equals("hurricane")) {
                // Rain is checked before sun, so a weather string containing both substrings
                // counts as rain.
                if (currentWeather.contains("rain")) {
                    adjustedAccuracy = 100.0;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] {} in rain - 100% accuracy!", move.getName());
                    // These weather overrides return at once, so stages, items and the cap are
                    // skipped for them.
                    return adjustedAccuracy; // Skip other modifiers
                } else if (currentWeather.contains("sun") || currentWeather.contains("harsh")) {
                    // In sun the move drops to 50, shown as a before-and-after change against its
                    // base value.
                    adjustedAccuracy = 50.0;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] {} in harsh sunlight - 50% accuracy!", move.getName());
                    return adjustedAccuracy; // Skip other modifiers
                }
            }
            
            // Blizzard: Never misses in hail/snow
            if (moveName.equals("blizzard")) {
                // Blizzard only has a positive override; in other weather it continues to the
                // normal modifiers.
                if (currentWeather.contains("snow") || currentWeather.contains("hail")) {
                    adjustedAccuracy = 100.0;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Blizzard in snow/hail - 100% accuracy!");
                    return adjustedAccuracy; // Skip other modifiers
                }
            }
        }
        
        try {
            // Source 1: Ability boosts
            if (battlePokemon != null) {
                // The ability used for accuracy comes from getAbilityNameForAccuracy.
                String abilityName = getAbilityNameForAccuracy(battlePokemon);
                
                if (abilityName != null) {
                    // Spaces and underscores are removed, so "Compound Eyes" and "compound_eyes"
                    // both become "compoundeyes".
                    String abilityLower = abilityName.toLowerCase().replace(" ", "").replace("_", "");
                    
                    // Compound Eyes: +30% accuracy (1.3x multiplier)
                    // Also accepts "compoundlens"
                    if (abilityLower.equals("compoundeyes") || abilityLower.equals("compoundlens")) {
                        // A 70-accuracy move becomes 91 with this multiplier.
                        adjustedAccuracy = adjustedAccuracy * 1.3;
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Compound Eyes detected! Accuracy boosted by 30%");
                    }
                    // Victory Star: +10% accuracy (1.1x multiplier)
                    else if (abilityLower.equals("victorystar")) {
                        adjustedAccuracy = adjustedAccuracy * 1.1;
                        name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Victory Star detected! Accuracy boosted by 10%");
                    }
                    // Hustle: -20% accuracy for physical moves (0.8x multiplier)
                    else if (abilityLower.equals("hustle") && move != null) {
                        // Hustle lowers accuracy only for physical moves; 100 becomes 80.
                        if (move.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL()) {
                            adjustedAccuracy = adjustedAccuracy * 0.8;
                            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Hustle detected! Physical move accuracy reduced by 20%");
                        }
                    }
                    
                }
            }
            
            // Source 2: Stat stage changes (accuracy)
            Map<String, Integer> statStages = findStatsForPokemon(pokemonName);
            // Stages are found through findStatsForPokemon, which tries several name forms before
            // giving up.
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] calculateAdjustedAccuracy: pokemonName='{}', statStages={}", pokemonName, statStages);
            
            // Zero stage leaves accuracy unchanged; "accuracy" is preferred over "ACC" when both
            // keys exist.
            int accuracyStage = 0;
            if (statStages != null) {
                if (statStages.containsKey("accuracy")) {
                    accuracyStage = statStages.get("accuracy");
                } else if (statStages.containsKey("ACC")) {
                    accuracyStage = statStages.get("ACC");
                }
            }
            
            if (accuracyStage != 0) {
                // Stage multipliers: -6 = 3/9, -5 = 3/8, -4 = 3/7, -3 = 3/6, -2 = 3/5, -1 = 3/4, 0 = 3/3, +1 = 4/3, +2 = 5/3, +3 = 6/3, +4 = 7/3, +5 = 8/3, +6 = 9/3
                double stageMultiplier = 1.0;
                if (accuracyStage > 0) {
                    // Positive stages scale by (3 + stage) / 3: +1 gives 4/3 and +2 gives 5/3, so
                    // 80 accuracy at +2 becomes about 133 before the cap.
                    stageMultiplier = (3.0 + accuracyStage) / 3.0;
                } else if (accuracyStage < 0) {
                    // Negative stages scale by 3 / (3 - stage): -1 gives 3/4 and -6 gives 1/3, so
                    // 90 at -1 becomes 67.5.
                    stageMultiplier = 3.0 / (3.0 - accuracyStage);
                }
                // Stages apply after the ability multiplier, and the order does not change the
                // product.
                adjustedAccuracy = adjustedAccuracy * stageMultiplier;
                name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Accuracy stage: {}, multiplier: {}", accuracyStage, stageMultiplier);
            }
            
            // Source 3: Held items (Wide Lens, Zoom Lens) from the volatile map
            String heldItem = name.modid.client.BattleMessageSubscriber.getHeldItem(pokemonName);
            
            // Only the tracked held item is used here; Wide Lens is tested before Zoom Lens.
            if (heldItem != null) {
                String itemLower = heldItem.toLowerCase();
                // Wide Lens: ~+10% accuracy
                if (itemLower.contains("wide_lens") || itemLower.contains("widelens")) {
                    // With this multiplier a 90-accuracy move becomes about 98.99, which the
                    // tooltip truncates to 98.
                    adjustedAccuracy = adjustedAccuracy * 1.099853515625;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Wide Lens detected! Accuracy boosted by ~10%");
                }
                // Zoom Lens: ~+20% accuracy
                else if (itemLower.contains("zoom_lens") || itemLower.contains("zoomlens")) {
                    // With this multiplier an 80-accuracy move becomes about 95.996, shown as 95.
                    adjustedAccuracy = adjustedAccuracy * 1.199951171875;
                    name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Zoom Lens detected! Accuracy boosted by ~20%");
                }
            }
            
            // Cap at 100% (never exceed)
            if (adjustedAccuracy > 100.0) {
                // The cap is applied once, after every multiplier, so a stage boost past 100 reads
                // as 100.
                adjustedAccuracy = 100.0;
            }
            
            name.modid.CobblemonBattleInfoClient.debug("[MoveTileMixin] Base accuracy: {}%, Adjusted accuracy: {}%", baseAccuracy, adjustedAccuracy);
            
        } catch (Exception e) {
            // On error the accuracy gathered so far is returned without the cap.
            LOGGER.error("[MoveTileMixin] Error calculating adjusted accuracy", e);
            // Return the accuracy computed so far on error
        }

        return adjustedAccuracy;
    }

    /**
     * Positive values get an explicit plus sign: 1 becomes "+1", 0 stays "0" and -3 stays "-3".
     */
    private String formatPriorityValue(int priority) {
        return priority > 0 ? "+" + priority : Integer.toString(priority);
    }

    /**
     * Gold for moves that act earlier, red for moves that act later, grey at zero.
     */
    private ChatFormatting getPriorityFormatting(int priority) {
        if (priority > 0) {
            return ChatFormatting.GOLD;
        } else if (priority < 0) {
            return ChatFormatting.RED;
        }
        return ChatFormatting.GRAY;
    }
    
    /**
     * Get ability name from BattlePokemon for accuracy calculations
     */
    private String getAbilityNameForAccuracy(ClientBattlePokemon battlePokemon) {
        // No ability lookup is done here; always returns null
        return null;
    }

    /**
     * Extract a readable ability name from an ability object
     */
    private String extractAbilityName(Object abilityObj) {
        // Resolves a readable ability name: display-name text first, then getName, then the same
        // two on getTemplate, then toString.
        if (abilityObj == null) return null;
        try {
            // When getString is missing, the display object's own toString is used, if non-empty.
            java.lang.reflect.Method getDisplayNameMethod = abilityObj.getClass().getMethod("getDisplayName");
            Object displayName = getDisplayNameMethod.invoke(abilityObj);
            if (displayName != null) {
                try {
                    java.lang.reflect.Method getStringMethod = displayName.getClass().getMethod("getString");
                    Object s = getStringMethod.invoke(displayName);
                    if (s != null && !s.toString().isEmpty()) return s.toString();
                } catch (Exception e) {
                    String ds = displayName.toString();
                    if (ds != null && !ds.isEmpty()) return ds;
                }
            }
        } catch (Exception e) {
        }

        try {
            // Raw ability name, used when the display name route produced nothing.
            java.lang.reflect.Method getNameMethod = abilityObj.getClass().getMethod("getName");
            Object n = getNameMethod.invoke(abilityObj);
            if (n != null && !n.toString().isEmpty()) return n.toString();
        } catch (Exception e) {
        }

        try {
            // Some ability objects wrap a template carrying the name, so both lookups are repeated
            // on it.
            java.lang.reflect.Method getTemplateMethod = abilityObj.getClass().getMethod("getTemplate");
            Object template = getTemplateMethod.invoke(abilityObj);
            if (template != null) {
                try {
                    java.lang.reflect.Method getDisplayNameMethod = template.getClass().getMethod("getDisplayName");
                    Object displayName = getDisplayNameMethod.invoke(template);
                    if (displayName != null) {
                        try {
                            java.lang.reflect.Method getStringMethod = displayName.getClass().getMethod("getString");
                            Object s = getStringMethod.invoke(displayName);
                            if (s != null && !s.toString().isEmpty()) return s.toString();
                        } catch (Exception e) {
                            String ds = displayName.toString();
                            if (ds != null && !ds.isEmpty()) return ds;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    java.lang.reflect.Method getNameMethod = template.getClass().getMethod("getName");
                    Object name = getNameMethod.invoke(template);
                    if (name != null && !name.toString().isEmpty()) return name.toString();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        String fallback = abilityObj.toString();
        // A toString containing "@" looks like the default class-and-hash form and is rejected,
        // giving null.
        if (fallback != null && !fallback.isEmpty() && !fallback.contains("@")) return fallback;
        return null;
    }

    
    /**
     * Find stat stages for a Pokemon, trying multiple name variations
     */
    private Map<String, Integer> findStatsForPokemon(String pokemonName) {
        // Finds tracked stat stages for a name in four steps: the player-side entry, the entry
        // without side, a case-insensitive exact key, then a partial key match.
        if (pokemonName == null || pokemonName.isEmpty()) {
            return Collections.emptyMap();
        }
        
        // Try exact match first (most common case)
        Map<String, Integer> stats = name.modid.client.BattleMessageSubscriber.getStatStagesForPokemon("player", pokemonName);
        // Non-empty player-side stages are returned straight away.
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }
        
        // Try without side parameter
        stats = name.modid.client.BattleMessageSubscriber.getStatStagesForPokemon(pokemonName);
        // The side-less lookup is used next, for entries that were not stored under "player".
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }
        
        // Try case-insensitive search through all stat stages
        Map<String, Map<String, Integer>> allStats = name.modid.client.BattleMessageSubscriber.getAllStatStages();
        // The full map is scanned next, comparing lower-cased keys with the lower-cased name.
        String lowerPokemonName = pokemonName.toLowerCase();
        
        // First try exact match (case-insensitive)
        for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
            String key = entry.getKey();
            String lowerKey = key.toLowerCase();
            
            // The first key equal to the name ignoring case wins, in the map's iteration order.
            if (lowerKey.equals(lowerPokemonName)) {
                return entry.getValue();
            }
        }
        
        // If no exact match, try partial match
        if (pokemonName.length() >= 3) {
            // Partial matching runs only for names and keys of three characters or more; either
            // one containing the other is a match, so "absol" matches a key "mega absol".
            for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
                String key = entry.getKey();
                String lowerKey = key.toLowerCase();
                
                if (key.length() >= 3) {
                    if (lowerKey.contains(lowerPokemonName) || lowerPokemonName.contains(lowerKey)) {
                        return entry.getValue();
                    }
                }
            }
        }
        
        // An empty map, never null, so callers can read keys without a null check.
        return Collections.emptyMap();
    }

    /**
     * Resolves the player's real Pokemon: the battle actor's Pokemon behind the active slot first,
     * then a match in the local party.
     */
    private static Pokemon getPlayerPokemon(ActiveClientBattlePokemon activeBattlePokemon, ClientBattlePokemon playerPokemon) {
        if (activeBattlePokemon != null) {
            try {
                // Any failure in the first route is swallowed and the party route is tried.
                Pokemon backingPokemon = BattlePokemonSpeedResolver.findBattleActorPokemon(activeBattlePokemon);
                if (backingPokemon != null) {
                    return backingPokemon;
                }
            } catch (Throwable ignored) {
            }
        }
        if (playerPokemon == null) {
            return null;
        }
        try {
            // Needs the battle Pokemon to search the party; errors give null, and the damage range
            // is then skipped.
            return LocalBattlePartyTracker.findLocalPartyPokemon(playerPokemon);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Standard non-HP stat formula; level 0 or below returns 1.
     */
    private static int calcNonHPStat(int base, int iv, int ev, double natureMult, int level) {
        if (level <= 0) {
            return 1;
        }
        // ev / 4 is integer division. Base 100, IV 31, EV 252 at level 50 gives floor(294 * 50 /
        // 100) + 5 = 152.
        int inner = (int) Math.floor((2 * base + iv + ev / 4) * level / 100.0) + 5;
        // The nature multiplier is applied after the inner value and floored: 152 * 1.1 gives 167;
        // the result is never below 1.
        return Math.max(1, (int) Math.floor(inner * natureMult));
    }

    /**
     * HP formula; level 0 or below returns 1.
     */
    private static int calcHPStat(int base, int iv, int ev, int level) {
        if (level <= 0) {
            return 1;
        }
        // Adds level plus 10 instead of 5: base 100, IV 31, EV 252 at level 50 gives 147 + 50 + 10
        // = 207.
        return Math.max(1, (int) Math.floor((2 * base + iv + ev / 4) * level / 100.0) + level + 10);
    }

    /**
     * Battle stage multiplier: +2 gives 2.0, +6 gives 4.0, -2 gives 0.5 and -6 gives 0.25.
     */
    private static double statStageMult(int stage) {
        if (stage >= 0) {
            return (2.0 + stage) / 2.0;
        }
        return 2.0 / (2.0 - stage);
    }

    /**
     * Core damage formula without modifiers: level 50, power 90, attack 150, defence 100 gives
     * floor(20 + 2) = 22, then floor(22 * 90 * 150 / 100) = 2970, then floor(2970 / 50 + 2) = 61.
     */
    private static int calcBaseDamage(int level, int power, int attackStat, int defenseStat) {
        // Zero or negative inputs return 0 instead of dividing by zero.
        if (defenseStat <= 0 || power <= 0 || attackStat <= 0) {
            return 0;
        }
        double base = Math.floor((2.0 * level / 5.0) + 2.0);
        base = Math.floor((base * power * attackStat) / defenseStat);
        // Any valid input yields at least 1 damage.
        return Math.max(1, (int) Math.floor(base / 50.0 + 2.0));
    }

    /**
     * Reads one base stat, preferring the matched form's map and falling back to the species map;
     * 0 means neither provided a value.
     */
    private static int getBaseStatValue(Object formDataObj, Object speciesObj, com.cobblemon.mod.common.api.pokemon.stats.Stat stat) {
        // Try form-specific base stats first
        if (formDataObj != null) {
            try {
                Object formBaseStats = formDataObj.getClass().getMethod("getBaseStats").invoke(formDataObj);
                // Pattern-matching instanceof binds the map so it can be indexed by the Stat key
                // without a separate cast.
                if (formBaseStats instanceof java.util.Map<?, ?> formMap) {
                    Object val = formMap.get(stat);
                    // A form value must be positive to win; 0 or a missing entry falls through to
                    // the species.
                    if (val instanceof Number n && n.intValue() > 0) {
                        return n.intValue();
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Fallback to species base stats
        try {
            Object result = speciesObj.getClass().getMethod("getBaseStats").invoke(speciesObj);
            if (result instanceof java.util.Map<?, ?> map) {
                Object val = map.get(stat);
                // The species value is accepted as is, including 0, which callers treat as
                // unknown.
                if (val instanceof Number n) {
                    return n.intValue();
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Builds the inline damage range for one opponent: gathers the player's level, stats and
     * stages and the opponent's level, base stats and stages, hands them to
     * MoveDamagePreviewCalculator and returns its component, or null when anything required is
     * missing.
     */
    private MutableComponent computeDamageRangeComponent(
        ActiveClientBattlePokemon activePlayerPokemon,
        ClientBattlePokemon playerPokemon, String playerPokemonName,
        Object speciesObj, Object matchedFormObj, String opponentName,
        MoveTemplate move, float typeEffectiveness, float stabMultiplier,
        ClientBattlePokemon opponentPokemon
    ) {
        try {
            // No player Pokemon or opponent species means no range.
            if (playerPokemon == null || speciesObj == null) return null;

            double movePower = move.getPower();
            // Power of 0 or less means no range.
            if (movePower <= 0) return null; // status move — no damage range

            // IVs, EVs, nature, item, ability and status come from the real Pokemon; without it
            // there is no range.
            Pokemon playerPokemonObj = getPlayerPokemon(activePlayerPokemon, playerPokemon);
            if (playerPokemonObj == null) return null;

            // Player stats at the player's CURRENT level
            int playerLevel = playerPokemon.getLevel();
            // The battle level is preferred; the real Pokemon's level is used only when the battle
            // reports 0 or less.
            if (playerLevel <= 0) playerLevel = playerPokemonObj.getLevel();
            if (playerLevel <= 0) return null;

            // Opponent level comes from this matchup's ClientBattlePokemon,
            // falling back to the player's level
            int opponentLevel = playerLevel;
            // The opponent's battle level is used when positive; otherwise the player's level
            // stands in, and 1 is the floor.
            try {
                int battleLevel = opponentPokemon != null ? opponentPokemon.getLevel() : 0;
                if (battleLevel > 0) opponentLevel = battleLevel;
            } catch (Throwable ignored) {}
            // Guarantees a positive level even when both sources report 0 or less.
            if (opponentLevel <= 0) opponentLevel = 1;

            // Defending-side base stats. getBaseStatValue falls back to species
            // when form stats are unavailable, so a 0 here means we
            // genuinely can't determine these stats.
            int defBase = getBaseStatValue(matchedFormObj, speciesObj, Stats.DEFENCE);
            // Defence, special defence and HP base stats must all be positive, otherwise the range
            // is skipped.
            int spdBase = getBaseStatValue(matchedFormObj, speciesObj, Stats.SPECIAL_DEFENCE);
            int hpBase  = getBaseStatValue(matchedFormObj, speciesObj, Stats.HP);
            if (defBase <= 0 || spdBase <= 0 || hpBase <= 0) return null;

            // Outgoing-stat IVs/EVs need a real `Pokemon`. Defending-side stats are
            // base stats only (no IVs/EVs).
            Pokemon trustedPlayerForAttackerOutgoing = playerPokemonObj;

            // Player stat stages may be stored under different names (display name,
            // species name, nickname), so try every candidate key.
            int playerAtkStage = resolveTrackedStatStage("player", "attack",
                playerPokemonName, battlePokemonDisplayName(playerPokemon), battlePokemonSpeciesName(playerPokemon),
                pokemonDisplayName(playerPokemonObj), pokemonSpeciesName(playerPokemonObj));
            // Stages are tracked under whichever name the battle log used, so display, species and
            // real-Pokemon names are all tried.
            int playerSpaStage = resolveTrackedStatStage("player", "special-attack",
                playerPokemonName, battlePokemonDisplayName(playerPokemon), battlePokemonSpeciesName(playerPokemon),
                pokemonDisplayName(playerPokemonObj), pokemonSpeciesName(playerPokemonObj));

            // Opponent defence stages are looked up by the species name and the battle display and
            // species names.
            int oppDefStage = resolveTrackedStatStage("opponent", "defense",
                opponentName, battlePokemonDisplayName(opponentPokemon), battlePokemonSpeciesName(opponentPokemon));
            int oppSpdStage = resolveTrackedStatStage("opponent", "special-defense",
                opponentName, battlePokemonDisplayName(opponentPokemon), battlePokemonSpeciesName(opponentPokemon));

            // Mega Evolution: use mega form base stats for attack calculation
            java.util.Map<Stat, Integer> megaBaseStats = resolveMegaBaseStats(playerPokemonObj, "player", playerPokemonName);

            // Player's real RPG stats
            int playerAtk = computeStatAtLevel(trustedPlayerForAttackerOutgoing, Stats.ATTACK, playerLevel, megaBaseStats);
            // Attack stats use the real IVs, EVs and nature at the current level, with mega base
            // stats substituted when the player is mega evolved.
            int playerSpa = computeStatAtLevel(trustedPlayerForAttackerOutgoing, Stats.SPECIAL_ATTACK, playerLevel, megaBaseStats);

            // Player's own DEFENSE and its live battle stage
            int playerDefStat = computeStatAtLevel(trustedPlayerForAttackerOutgoing, Stats.DEFENCE, playerLevel, megaBaseStats);
            // The player's own defence and its stage are passed along as well, for moves whose
            // damage depends on the user's defence.
            int playerDefStage = resolveTrackedStatStage("player", "defense",
                playerPokemonName, battlePokemonDisplayName(playerPokemon), battlePokemonSpeciesName(playerPokemon),
                pokemonDisplayName(playerPokemonObj), pokemonSpeciesName(playerPokemonObj));
            // The attack side bundles real stats and conditions; the defence side carries base
            // stats, the opponent's HP scale, stages, HP ratio, grounding and rock typing for the
            // calculator.
            MoveDamagePreviewCalculator.DamagePreview preview = MoveDamagePreviewCalculator.calculatePreview(
                new MoveDamagePreviewCalculator.AttackContext(
                    playerLevel,
                    playerAtk,
                    playerSpa,
                    playerAtkStage,
                    playerSpaStage,
                    getPokemonStatusId(playerPokemonObj),
                    isPokemonGrounded("player", playerPokemonName),
                    getHeldItemPath(playerPokemonObj),
                    getAbilityName(playerPokemonObj),
                    getHpRatio(playerPokemonObj),
                    playerDefStat,
                    playerDefStage
                ),
                new MoveDamagePreviewCalculator.DefenceContext(
                    opponentLevel,
                    hpBase,
                    defBase,
                    spdBase,
                    opponentPokemon != null ? opponentPokemon.getMaxHp() : 0.0f,
                    opponentPokemon != null && opponentPokemon.isHpFlat(),
                    oppDefStage,
                    oppSpdStage,
                    getBattlePokemonHpRatio(opponentPokemon),
                    isPokemonGrounded("opponent", opponentName),
                    isRockType(opponentPokemon, opponentName)
                ),
                move,
                typeEffectiveness,
                stabMultiplier
            );
            // MoveDamagePreviewCalculator turns the preview into the component appended after the
            // effectiveness text.
            return MoveDamagePreviewCalculator.buildInlineComponent(preview);

        } catch (Throwable ignored) {}
        // Any exception anywhere above ends here and the line shows effectiveness only.
        return null;
    }

    /**
     * Current over max health clamped to the 0 to 1 range: 30 of 120 gives 0.25.
     */
    private static float getHpRatio(Pokemon pokemon) {
        try {
            int max = pokemon.getMaxHealth();
            // A max health of 0 or less reports full health, 1.0, instead of dividing by zero.
            return max > 0 ? Math.max(0.0f, Math.min(1.0f, (float) pokemon.getCurrentHealth() / (float) max)) : 1.0f;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Returns the registry path of the held item, the part after the namespace; an empty stack or
     * any error gives an empty string.
     */
    private static String getHeldItemPath(Pokemon pokemon) {
        try {
            net.minecraft.world.item.ItemStack stack = pokemon.heldItem();
            if (stack == null || stack.isEmpty()) {
                return "";
            }
            // The built-in item registry maps the stack's item to its id, and only the path is
            // kept.
            net.minecraft.resources.ResourceLocation itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            return itemId != null ? itemId.getPath() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Computes a non-HP stat from base stat, IVs, EVs, level and nature; callers here pass only
     * attack, special attack and defence.
     */
    private static int computeStatAtLevel(Pokemon pokemon, Stats stat, int level,
            java.util.Map<Stat, Integer> baseStatsOverride) {
        try {
            int baseStat;
            if (baseStatsOverride != null) {
                // With an override map, a stat missing from it falls back to a base of 1, not to
                // the form's value.
                Integer override = baseStatsOverride.get(stat);
                baseStat = override != null ? override : 1;
            } else {
                // Without an override the current form's base stats are used, again with 1 for a
                // missing entry.
                Integer baseVal = pokemon.getForm().getBaseStats().get(stat);
                baseStat = baseVal != null ? baseVal : 1;
            }
            // getOrDefault supplies a default when the IV or EV is unset.
            int iv = pokemon.getIvs().getOrDefault(stat);
            int ev = pokemon.getEvs().getOrDefault(stat);
            // Integer arithmetic floors at each division, matching calcNonHPStat for whole
            // numbers.
            int inner = (2 * baseStat + iv + (ev / 4)) * level / 100 + 5;
            // The effective nature scales the inner value for stats it raises or lowers.
            return pokemon.getEffectiveNature().modifyStat(stat, inner);
        } catch (Throwable ignored) {
            // On any error the Pokemon's own computed stat is used, and 1 if that also fails.
            try { return pokemon.getStat(stat); } catch (Throwable ignored2) {}
            return 1;
        }
    }

    /**
     * If the Pokemon is currently Mega Evolved, returns the mega form's base stats.
     * When several mega forms exist, prefers the one whose types match the tracked
     * mega types, otherwise the first mega form.
     */
    private static java.util.Map<Stat, Integer> resolveMegaBaseStats(Pokemon pokemon, String side, String pokemonName) {
        // Returns mega base stats only while BattleMessageSubscriber reports the Pokemon as mega
        // evolved; otherwise null, meaning normal form stats.
        try {
            // The side and name form the lookup key, the same pair used for the other tracked mega
            // data.
            if (!BattleMessageSubscriber.isMegaEvolved(side, pokemonName)) return null;
            Species species = pokemon.getSpecies();
            List<FormData> allForms = species.getForms();
            // Collect all "mega" forms (by formOnlyShowdownId)
            java.util.List<FormData> megaForms = new java.util.ArrayList<>();
            for (FormData form : allForms) {
                // A form counts as mega when its form-only id contains "mega".
                String sdId = form.formOnlyShowdownId();
                if (sdId.contains("mega")) {
                    megaForms.add(form);
                }
            }
            if (megaForms.isEmpty()) return null;
            // A single mega form is used without checking types.
            if (megaForms.size() == 1) return megaForms.get(0).getBaseStats();
            // Multiple mega forms: prefer one whose types match the in-battle mega types
            List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(side, pokemonName);
            // With several mega forms, every tracked mega type must be one of a form's types;
            // tracked types fire and dragon select a fire/dragon form over a fire/flying one.
            if (megaTypes != null && !megaTypes.isEmpty()) {
                for (FormData f : megaForms) {
                    String type1 = f.getPrimaryType().getName().toLowerCase(java.util.Locale.ROOT);
                    String type2 = f.getSecondaryType() != null
                        ? f.getSecondaryType().getName().toLowerCase(java.util.Locale.ROOT) : null;
                    boolean typesMatch = true;
                    for (String t : megaTypes) {
                        String normalized = t.toLowerCase(java.util.Locale.ROOT);
                        if (!normalized.equals(type1) && !normalized.equals(type2)) {
                            typesMatch = false;
                            break;
                        }
                    }
                    // The first form in list order whose types cover every tracked type wins.
                    if (typesMatch) return f.getBaseStats();
                }
            }
            // Fallback: use the first mega form
            return megaForms.get(0).getBaseStats();
        } catch (Throwable ignored) {}
        // Errors give null, which computeStatAtLevel treats as use the current form.
        return null;
    }

    /**
     * Lower-case ability name, or an empty string when it cannot be read.
     */
    private static String getAbilityName(Pokemon pokemon) {
        try {
            return pokemon.getAbility().getName().toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Returns the status's showdown name, or null when there is no Pokemon, no container, no
     * status or an error.
     */
    private static String getPokemonStatusId(Pokemon pokemon) {
        if (pokemon == null) {
            return null;
        }
        try {
            PersistentStatusContainer statusContainer = pokemon.getStatus();
            if (statusContainer == null || statusContainer.getStatus() == null) {
                return null;
            }
            return statusContainer.getStatus().getShowdownName();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the opponent's HP as a fraction: flat HP is divided by max HP, otherwise the HP
     * value is returned as it is. Flat 45 of 90 gives 0.5.
     */
    private static float getBattlePokemonHpRatio(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            // Missing data reports full health.
            return 1.0f;
        }
        try {
            if (battlePokemon.isHpFlat() && battlePokemon.getMaxHp() > 0) {
                return battlePokemon.getHpValue() / battlePokemon.getMaxHp();
            }
            return battlePokemon.getHpValue();
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Gravity grounds every Pokemon; otherwise an active ungrounding counter wins, and then
     * tracked grounding or a Smack Down hit decides.
     */
    private static boolean isPokemonGrounded(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        // Gravity is checked first, so it overrides any ungrounded turns.
        if (BattleMessageSubscriber.getGravityTurns() > 0) return true;
        if (BattleMessageSubscriber.getUngroundedTurns(side, pokemonName) > 0) return false;
        return BattleMessageSubscriber.isGrounded(pokemonName)
            || BattleMessageSubscriber.isSmackDownGrounded(side, pokemonName);
    }

    /**
     * True when any displayed type of the opponent is rock; null inputs or errors give false.
     */
    private static boolean isRockType(ClientBattlePokemon battlePokemon, String pokemonName) {
        if (battlePokemon == null || pokemonName == null) {
            return false;
        }
        try {
            java.util.List<ElementalType> displayTypes =
                TypeIconRenderer.getDisplayTypes(battlePokemon, pokemonName, "opponent", null);
            if (displayTypes == null) {
                return false;
            }
            for (ElementalType elementalType : displayTypes) {
                if (elementalType != null && "rock".equalsIgnoreCase(elementalType.getName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Looks up a tracked stat stage under several candidate names and returns the stage from the
     * first name that has any tracked stages at all.
     */
    private static int resolveTrackedStatStage(String side, String stat, String... candidateNames) {
        // A LinkedHashSet drops null, blank and repeated names while keeping the given order, so
        // the preferred name is tried first.
        java.util.LinkedHashSet<String> deduped = new java.util.LinkedHashSet<>();
        if (candidateNames != null) {
            for (String candidate : candidateNames) {
                if (candidate == null || candidate.isBlank()) {
                    continue;
                }
                deduped.add(candidate);
            }
        }
        for (String candidate : deduped) {
            Map<String, Integer> tracked =
                name.modid.client.BattleMessageSubscriber.getStatStagesForPokemon(side, candidate);
            if (!tracked.isEmpty()) {
                // The first name with any tracked stages decides; if that entry lacks the
                // requested stat, later names are not consulted.
                return name.modid.client.BattleMessageSubscriber.getStatStage(side, candidate, stat);
            }
        }
        // No candidate had tracked stages, so the stage is 0 and the multiplier neutral.
        return 0;
    }

    /**
     * Display name text of a battle Pokemon, or null when missing or on error.
     */
    private static String battlePokemonDisplayName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }
        try {
            return battlePokemon.getDisplayName() != null ? battlePokemon.getDisplayName().getString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Species name of a battle Pokemon, or null when missing or on error.
     */
    private static String battlePokemonSpeciesName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }
        try {
            return battlePokemon.getSpecies() != null ? battlePokemon.getSpecies().getName() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Display name of a real Pokemon through PokemonNameHelper, or null on error.
     */
    private static String pokemonDisplayName(Pokemon pokemon) {
        if (pokemon == null) {
            return null;
        }
        try {
            return PokemonNameHelper.getDisplayNameString(pokemon);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Species name of a real Pokemon, or null when missing or on error.
     */
    private static String pokemonSpeciesName(Pokemon pokemon) {
        if (pokemon == null) {
            return null;
        }
        try {
            return pokemon.getSpecies() != null ? pokemon.getSpecies().getName() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
