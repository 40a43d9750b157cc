/*
 * Draws the battle HUD additions each frame while a client battle is active: stat-stage rows or
 * compact strips, a speed readout, field-screen tints and labels, and volatile-status icons with
 * hover tooltips, for every active Pokemon on both sides. init registers render as a HUD callback.
 * render walks the player side's actors and then the opponent's, gives each non-null active
 * Pokemon a slot that offsets its widgets vertically, and calls the per-widget methods with
 * opponent positions mirrored against the screen width. Stat stages come from
 * BattleMessageSubscriber lookups, with a fallback to the battle Pokemon's own stat changes, and
 * are normalized to one key set before drawing. Colors are blended from the active theme palette
 * and passed through BattleOpacityHelper with the battle opacity.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders stat stage changes (boosts/drops) on the UI
 */
public class StatStageRenderer {
    /**
     * Fixed draw order, and the only keys that ever get drawn. Stats are normalized to these
     * names, and both renderStats and the compact strip iterate this array, so any other key is
     * ignored. In the compact strip the index also picks the cell: the first four entries fill the
     * top row and the rest fill the second.
     */
    private static final String[] CLASSIC_STAGE_HUD_ORDER = new String[]{
        "attack", "defence", "specialattack", "specialdefence",
        "speed", "accuracy", "evasion", "crit"
    };
    /**
     * Geometry of the compact strip. Its 16-pixel height holds two 6-pixel rows starting 2 pixels
     * below the top, leaving the last two pixel rows for the shadow line and border. Six 2-pixel
     * pips with 1-pixel gaps take 6*2 + 5*1 = 17 pixels after each label.
     */
    private static final int COMPACT_CLASSIC_STRIP_HEIGHT = 16;
    private static final int COMPACT_CLASSIC_COLUMNS = 4;
    private static final int COMPACT_CLASSIC_ROW_HEIGHT = 6;
    private static final float COMPACT_CLASSIC_TEXT_SCALE = 0.34f;
    private static final int COMPACT_CLASSIC_PIP_WIDTH = 2;
    private static final int COMPACT_CLASSIC_PIP_HEIGHT = 3;
    private static final int COMPACT_CLASSIC_PIP_GAP = 1;
    private static final int COMPACT_CLASSIC_MAX_PIPS = 6;

    private static final String UP_ARROW = "↑";
    private static final String DOWN_ARROW = "↓";

    private static final ResourceLocation LEECH_SEED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/leech_seed.png");
    private static final ResourceLocation TAILWIND_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/tailwind.png");
    private static final ResourceLocation UNGROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/ungrounded.png");
    private static final ResourceLocation GROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/grounded.png");
    private static final ResourceLocation INGRAIN_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/ingrain.png");
    private static final ResourceLocation AQUA_RING_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/aqua_ring.png");
    private static final ResourceLocation SUBSTITUTE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/substitute.png");
    private static final ResourceLocation EMBARGO_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/embargo.png");
    private static final ResourceLocation HEAL_BLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/heal_block.png");
    private static final ResourceLocation CONFUSION_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/confusion.png");
    private static final ResourceLocation TAUNT_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/taunt.png");
    private static final ResourceLocation ENCORE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/encore.png");
    private static final ResourceLocation SALT_CURE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/salt_cure.png");
    private static final ResourceLocation INFESTATION_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/infestation.png");
    private static final ResourceLocation IDENTIFIED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/identified.png");
    /**
     * renderIcon draws each icon texture at ICON_SIZE on screen while sampling the whole
     * ICON_TEXTURE_SIZE square, so a 64x64 image is shown at 16x16. ICON_SIZE is also the hover
     * box for tooltips and the base step when icons stack.
     */
    private static final int ICON_SIZE = 16;
    private static final int ICON_TEXTURE_SIZE = 64;

    // Colors
    private static final int COLOR_POSITIVE = 0xFF55FF55;  // Green for positive boosts
    /**
     * These two colors fill the pips and are chosen by the sign of the stage value. A zero stage
     * selects the negative color but draws no filled pip, so the color never shows.
     */
    private static final int COLOR_NEGATIVE = 0xFFFF5555;  // Red for negative drops

    // Screen colors
    private static final int COLOR_SCREEN_LIGHT = 0xFFFFFF55;   // Light Screen - light yellow
    /**
     * getScreenColor maps screen names to these values. Each one tints the portrait overlay at a
     * reduced alpha and colors that screen's turn label at full strength.
     */
    private static final int COLOR_SCREEN_REFLECT = 0xFFFF55AA;  // Reflect - pink/magenta
    private static final int COLOR_SCREEN_VEIL = 0xFF55FFFF;     // Aurora Veil - cyan
    private static final int COLOR_SCREEN_SAFEGUARD = 0xFF55FF55; // Safeguard - green
    private static final int COLOR_SCREEN_MIST = 0xFFAADDFF;     // Mist - light blue
    private static final int COLOR_SCREEN_LUCKY_CHANT = 0xFFFFD700; // Lucky Chant - gold

    // Portrait dimensions
    private static final int PORTRAIT_WIDTH = 35;
    /**
     * Portrait rectangle, used only as the tint area for screen overlays. The player's portrait
     * sits at x=14 and the opponent's is mirrored to screenWidth - 35 - 14; each moves down 50
     * pixels per slot.
     */
    private static final int PORTRAIT_HEIGHT = 33;
    private static final int PORTRAIT_X_OFFSET = 14;
    private static final int PORTRAIT_Y_OFFSET = 16;
    
    // Type icon constants
    private static final int TYPE_ICON_SIZE = 14;
    /**
     * Type-icon row geometry, used to place screen labels beside the row. n icons take n*14 +
     * (n-1) pixels, so two types span 29 pixels. The player row starts at x=12, and the opponent
     * row is taken to end at screenWidth - 15.
     */
    private static final int TYPE_ICON_SPACING = 1;
    private static final int TYPE_ICON_BASE_X_PLAYER = 12;
    private static final int TYPE_ICON_BASE_Y = 50;
    /**
     * Added to the compact speed label X in multi-actor battles. The player label moves from 112
     * to 106, and the opponent label moves from screenWidth - 140 to screenWidth - 134.
     */
    private static final int COOP_PLAYER_SPEED_LABEL_X_OFFSET = -6;
    private static final int COOP_OPPONENT_SPEED_LABEL_X_OFFSET = 6;
    private static final int COLOR_SUBSTITUTE = 0xFF55AAFF;
    private static final int COLOR_LEECH_SEED = 0xFF55FF55;
    private static final int COLOR_INGRAIN = 0xFF88AA44;
    /**
     * Tints the Tailwind turn count. COLOR_UNGROUNDED, COLOR_EMBARGO and COLOR_HEAL_BLOCK tint the
     * counts beside their own icons in the same way.
     */
    private static final int COLOR_TAILWIND = 0xFF99DDFF;
    private static final int COLOR_UNGROUNDED = 0xFFFFDD55;
    private static final int COLOR_GROUNDED = 0xFF8B4513;
    private static final int COLOR_EMBARGO = 0xFF444444;
    private static final int COLOR_HEAL_BLOCK = 0xFFFF4444;
    private static final String SUBSTITUTE_SYMBOL = "▒";
    private static final String LEECH_SEED_SYMBOL = "❀";
    private static final String INGRAIN_SYMBOL = "↓";
    private static final String TAILWIND_SYMBOL = "⇒";

    /**
     * Registers render as a HUD render callback through the platform service layer, so drawing
     * happens on every HUD frame; the tick delta is not used.
     */
    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            // Guard against rendering issues
            try {
                // Any Throwable from render ends drawing for the current frame at the point where
                // it was thrown. The next HUD frame starts over from the top of render.
                render(gui);
            } catch (Throwable t) {
                // Silently ignore
            }
        });
        CobblemonBattleInfoClient.debug("StatStageRenderer initialized");
    }

    /**
     * Per-frame entry. Returns early when CobblemonClient has no battle or the opacity is near
     * zero. Each side is then handled in two passes: first it counts the non-null active Pokemon,
     * a count that feeds screen-label placement and the opponent's reversed slots, and then it
     * draws the widgets per Pokemon. Slots advance only for non-null entries, so empty active
     * positions leave no gap on screen.
     */
    private static void render(GuiGraphics gui) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        
        Minecraft mc = Minecraft.getInstance();

        // Get screen dimensions for right-aligned opponent stats
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        
        // Compact layout applies whenever a side fields more than one Pokemon at once. It changes
        // where speed labels sit, switches the stat HUD to strips, and limits screen labels to one
        // combined line per side.
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        
        // Calculate spacing like other components
        final int VERTICAL_INSET = 10;
        // Singles speed labels sit at VERTICAL_SPACING + slot*40. Compact ones sit at
        // VERTICAL_INSET + slot*COMPACT_VERTICAL_SPACING, plus an actor offset and 22.
        final int VERTICAL_SPACING = 40;
        final int COMPACT_VERTICAL_SPACING = 30;
        
        // Get battle opacity for HUD elements
        float opacity = BattleOpacityHelper.getBattleOpacity();
        // Skips the whole HUD when the battle opacity is at or below 0.01, so a fully faded HUD
        // does no lookups and no drawing.
        if (opacity <= 0.01f) return;

        // Get ALL player side Pokemon, not just this player's
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
        
        // Count total player Pokemon for screen stacking
        int totalPlayerPokemon = 0;
        // Counting pass: only active positions holding a battle Pokemon are counted.
        // totalPlayerPokemon is passed to renderScreenOverlays, where it sets how far down the
        // compact screen label sits.
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) totalPlayerPokemon++;
            }
        }
        
        // Render stats for ALL player Pokemon (multi-mon)
        int playerSlot = 0;
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                // Empty active positions are skipped without advancing playerSlot, so the next
                // Pokemon takes that slot.
                if (pokemon == null) continue;
            
            // Species name, not display name, is the key for the volatile-status lookups below.
            // The stat lookup tries the display name first.
            String speciesName = pokemon.getSpecies().getName();
            
            // Get stat stages for this specific Pokemon
            Map<String, Integer> stats = findStatsForPokemon("player", pokemon);
            
            // TOP PLAYER STATS/BOOSTS INFO
            if (BattleExtrasConfig.useClassicTopTileStatHud() || BattleExtrasConfig.isStatStagesEnabled()) {
                // Stats rendering - render ON TOP of everything with pushPose to ensure it's above other components
                gui.pose().pushPose();
                gui.pose().translate(0, 0, 100); // Push stats to front layer
                
                // Compact mode with the classic top-tile option draws a strip placed by
                // CustomBattleTileRenderer. Singles without edge stat tabs draws the row list
                // under the portrait. Any other combination draws no stat HUD here, though the
                // pose is still pushed and popped.
                if (isCompact && BattleExtrasConfig.useClassicTopTileStatHud()) {
                    renderCompactClassicStatsStrip(gui, mc, battle, active, stats, true, playerSlot, opacity);
                } else if (!isCompact && !BattleExtrasConfig.useEdgeStatTabs()) {
                    // Singles mode: top-left under portrait
                    // Portrait is at x=14, y=16+slot*50, so start stats at x=8, y=68+slot*40
                    int baseX = 8;
                    // Worked position: slot 0 starts at (8, 68) and slot 1 at (8, 108).
                    // renderStats divides these by its 0.75 scale, so slot 0 is drawn at (10, 90)
                    // in scaled coordinates.
                    int baseY = 68 + (playerSlot * 40);
                    renderStats(gui, mc, stats, baseX, baseY, false, opacity, false);
                }
                
                // Pops the front-layer translation pushed above. It must pair with that push, or
                // later widgets would inherit the z offset.
                gui.pose().popPose();
            }
                
                // Speed range display - PLAYER SIDE (top-left)
                // TOP PLAYER SPEED INFO
                // Only render individual tile speed if full tile display is enabled (not hideBattleTiles/compact mode)
                if (BattleExtrasConfig.isSpeedRangeEnabled() && !BattleExtrasConfig.isHideBattleTilesEnabled() && !BattleExtrasConfig.useCustomTopBattleTiles()) {
                    // The per-tile speed label is skipped when battle tiles are hidden or custom
                    // top tiles are in use.
                    int speedX, speedY;
                    
                    if (isCompact) {
                        // Match the native multi-mon top bars so SPEED lines up with the player's HP/health stats.
                        int actorYOffset = BattleSideHelper.getCompactActorVerticalOffset(battle, active, true);
                        speedX = 112;
                        if (BattleSideHelper.isMultiActorBattle(battle)) {
                            speedX += COOP_PLAYER_SPEED_LABEL_X_OFFSET;
                        }
                        // Compact example: slot 1 with an actor offset of 0 gives 10 + 30 + 0 + 22
                        // = 62. The actor offset comes from BattleSideHelper for the actor that
                        // owns this Pokemon.
                        speedY = VERTICAL_INSET + (playerSlot * COMPACT_VERTICAL_SPACING) + actorYOffset + 22;
                    } else {
                        // On left: 112 for Cobblemon standard positioning
                        speedX = 112;
                        // Spacing: 40px like other components
                        speedY = VERTICAL_SPACING + (playerSlot * 40);
                    }
                    
                    // Passing "player" as the side lets renderSpeedRange try to resolve an exact
                    // speed; for the opponent side it only estimates a range.
                    renderSpeedRange(gui, mc, active, pokemon, speedX, speedY, false, opacity, "player", screenWidth);
                }
                
                // Screen overlays for player side (OUR SCREENS on top of our Pokemon)
                if (BattleExtrasConfig.isScreensDisplayEnabled() && !BattleExtrasConfig.useCustomTopBattleTiles() && (!isCompact || playerSlot == 0)) {
                    // Screens are looked up per side, not per Pokemon, so every Pokemon on a side
                    // shares the same map. In compact mode the slot-0 condition draws them once
                    // per side.
                    Map<String, Integer> playerScreens = BattleMessageSubscriber.getScreensForSide("player");
                    
                    // Player portrait position: x=14, y=16 + slot*50
                    int portraitX = PORTRAIT_X_OFFSET;
                    // Slot 1 example: the portrait tint is drawn at (14, 66) and the type icons
                    // sit at y=100.
                    int portraitY = PORTRAIT_Y_OFFSET + (playerSlot * 50);
                    
                    // Type icons Y position for player: TYPE_ICON_BASE_Y = 50 + slot*50
                    int numTypes = getTypeCount(pokemon);
                    // getTypeCount gives how many type icons sit on this row, which decides where
                    // the screen label starts.
                    int typeIconsY = TYPE_ICON_BASE_Y + (playerSlot * 50);
                    
                    // Render colored overlay on our portrait + text label next to type icons
                    renderScreenOverlays(gui, mc, playerScreens, portraitX, portraitY, PORTRAIT_WIDTH, PORTRAIT_HEIGHT, false, opacity, numTypes, typeIconsY, screenWidth, isCompact, totalPlayerPokemon);
                }

                
                // Volatile status conditions (Leech Seed, Substitute, Tailwind) - player side
                if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                    // Icons stack rightward from a fixed X on the left side
                    int statusX = 165;
                    // Volatile icons start at x=165 and stack rightward on the portrait's row, at
                    // y = 16 + slot*50.
                    int statusY = PORTRAIT_Y_OFFSET + (playerSlot * 50); // Match portrait Y with slot-based stacking
                    // Status lookups inside are keyed by side and species name.
                    renderVolatileStatus(gui, mc, speciesName, statusX, statusY, false, opacity, "player");
                }
                
                // Incremented only after all widgets for this Pokemon are drawn, so they all share
                // the same slot value.
                playerSlot++;
            }
        }
        
        // Count total opponent Pokemon for screen stacking
        int totalOpponentPokemon = 0;
        // Same counting pass for the opponent. The total must be known before drawing, because
        // opponent widgets are placed by reversedSlot = total - oppSlot - 1.
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) totalOpponentPokemon++;
            }
        }
        
        // Render stats for ALL opponent Pokemon (multi-mon)
        int oppSlot = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                if (pokemon == null) continue;
            
                // RIGHT TOP OPPONENT INFO
                String speciesName = pokemon.getSpecies().getName();
                
                // Get stat stages for this specific Pokemon
                Map<String, Integer> stats = findStatsForPokemon("opponent", pokemon);
                
                // Right-align opponent stats
                // Calculate reverse slot for top-to-bottom rendering (first opponent at top)
                int reversedSlot = totalOpponentPokemon - oppSlot - 1;
                
                // TOP OPPONENT STATS
                if (BattleExtrasConfig.useClassicTopTileStatHud() || BattleExtrasConfig.isStatStagesEnabled()) {
                    // Stats rendering - render ON TOP of everything with pushPose to ensure it's above other components
                    gui.pose().pushPose();
                    gui.pose().translate(0, 0, 100); // Push stats to front layer
                    
                    // Placement uses reversedSlot. With two opponents, the first one iterated gets
                    // reversedSlot 1 and the second gets 0, so iteration order is reversed on
                    // screen.
                    if (isCompact && BattleExtrasConfig.useClassicTopTileStatHud()) {
                        renderCompactClassicStatsStrip(gui, mc, battle, active, stats, false, reversedSlot, opacity);
                    } else if (!isCompact && !BattleExtrasConfig.useEdgeStatTabs()) {
                        // Singles mode: top-right under portrait (right-aligned)
                        // Portrait is at (screenWidth - 35 - 14), so we need stats right-aligned with portrait
                        // Start stats at x=screenWidth - 18, y=64+reversedSlot*40
                        // reversedSlot first so stacking works correctly
                        int baseX = screenWidth - 18;
                        // Right-aligned rows end at screenWidth - 18, which is x=382 on a 400-wide
                        // screen; with reversedSlot 1 the rows start at y=104.
                        int baseY = 64 + (reversedSlot * 40);
                        renderStats(gui, mc, stats, baseX, baseY, true, opacity, false);
                    }
                    
                    gui.pose().popPose();
                }
                
                // Speed display - OPPONENT SIDE (top-right)
                // TOP OPPONENT SPEED INFO
                // Only render individual tile speed if full tile display is enabled (not hideBattleTiles/compact mode)
                if (BattleExtrasConfig.isSpeedRangeEnabled() && !BattleExtrasConfig.isHideBattleTilesEnabled() && !BattleExtrasConfig.useCustomTopBattleTiles()) {
                    int speedX, speedY;
                    
                    if (isCompact) {
                        // Match the native multi-mon top bars so SPEED lines up with the opponent's HP/health stats.
                        int actorYOffset = BattleSideHelper.getCompactActorVerticalOffset(battle, active, false);
                        // Compact opponent speed label sits at screenWidth - 140. As on the player
                        // side this is the label's left edge, since renderSpeedRange always grows
                        // rightward from x.
                        speedX = screenWidth - 140;
                        if (BattleSideHelper.isMultiActorBattle(battle)) {
                            speedX += COOP_OPPONENT_SPEED_LABEL_X_OFFSET;
                        }
                        // Same formula as the player side, but with reversedSlot and the
                        // opponent's actor offset.
                        speedY = VERTICAL_INSET + (reversedSlot * COMPACT_VERTICAL_SPACING) + actorYOffset + 22;
                    } else {
                        // On right: 145 from edge
                        speedX = screenWidth - 145;
                        // Spacing: 40px like other components
                        speedY = VERTICAL_SPACING + (reversedSlot * 40);
                    }
                    
                    // The "opponent" side never resolves an exact speed, so the label shows a
                    // min-max estimate from base speed and level.
                    renderSpeedRange(gui, mc, active, pokemon, speedX, speedY, true, opacity, "opponent", screenWidth);
                }
                
                // Screen overlays for opponent side (THEIR SCREENS on top of enemy Pokemon)
                // TOP OPPONENT SCREENS INFO
                if (BattleExtrasConfig.isScreensDisplayEnabled() && !BattleExtrasConfig.useCustomTopBattleTiles() && (!isCompact || oppSlot == 0)) {
                    // The slot-0 condition here uses oppSlot, the iteration index, so in compact
                    // mode the screen label is drawn for the first iterated opponent only.
                    Map<String, Integer> oppScreens = BattleMessageSubscriber.getScreensForSide("opponent");
                    
                    // Opponent portrait is mirrored: x = screenWidth - PORTRAIT_WIDTH - PORTRAIT_X_OFFSET
                    int portraitX = screenWidth - PORTRAIT_WIDTH - PORTRAIT_X_OFFSET;
                    // Y STACKING: first opponent at Y=16, later ones at Y=66, 116, etc. (50 spacing)
                    int portraitY = PORTRAIT_Y_OFFSET + (reversedSlot * 50); // Use reversedSlot for proper stacking
                    
                    // Type icons Y position for opponent: TYPE_ICON_BASE_Y = 50 + slot*50
                    int numTypes = getTypeCount(pokemon);
                    // Mirrored placement: on a 400-wide screen the portrait tint starts at x=351
                    // and, for reversedSlot 0, the type icons sit at y=50.
                    int typeIconsY = TYPE_ICON_BASE_Y + (reversedSlot * 50);
                    
                    // Render colored overlay on enemy portrait + text label next to type icons
                    renderScreenOverlays(gui, mc, oppScreens, portraitX, portraitY, PORTRAIT_WIDTH, PORTRAIT_HEIGHT, true, opacity, numTypes, typeIconsY, screenWidth, isCompact, totalOpponentPokemon);
                }

                
                // Volatile status conditions - opponent side
                // TOP OPPONENT VOLATILE STATUSES INFO
                if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                    // X from right edge for screen width independence
                    int statusX = screenWidth - 165;
                    // Opponent icons start at screenWidth - 165 and stack leftward. On a 400-wide
                    // screen the first icon covers x 219 to 235.
                    int statusY = PORTRAIT_Y_OFFSET + (reversedSlot * 50); // Match opponent reversed stacking
                    renderVolatileStatus(gui, mc, speciesName, statusX, statusY, true, opacity, "opponent");
                }
                
                oppSlot++;
            }
        }
    }
    
    /**
     * Find the stat stages of an active Pokemon on a side ("player" or "opponent")
     */
    static Map<String, Integer> findStatsForPokemon(String side, ClientBattlePokemon pokemon) {
        // Lookup chain: first the side-keyed entry by display name, which includes nicknames; then
        // the species name, when it differs; then the Pokemon's own stat-change map. Each step
        // runs only if the previous one found nothing, so a non-empty subscriber entry always wins
        // over the Pokemon object.
        String displayName = pokemon.getDisplayName().getString();
        String speciesName = pokemon.getSpecies().getName();
        // Try displayName first (includes nicknames), then species name as fallback
        Map<String, Integer> stats = findStatsForPokemon(side, displayName);
        if (stats.isEmpty() && !displayName.equals(speciesName)) {
            stats = findStatsForPokemon(side, speciesName);
        }
        // If still empty, try to get it directly from the ClientBattlePokemon object
        // This handles the case where stat stages are stored in the object but not in BattleMessageSubscriber
        if (stats.isEmpty()) {
            // The fallback returns short keys such as "atk" and "spa".
            // normalizeClassicStageHudStats later maps them to the keys in
            // CLASSIC_STAGE_HUD_ORDER.
            stats = getStatsFromPokemon(pokemon);
        }
        return stats;
    }

    /**
     * Find stats for a Pokemon by name, trying multiple matching strategies
     */
    private static Map<String, Integer> findStatsForPokemon(String side, String searchName) {
        // Null or empty names short-circuit to an immutable empty map. Callers only read the
        // result and never write into it.
        if (searchName == null || searchName.isEmpty()) return Collections.emptyMap();
        
        // Try exact key match with side prefix (most common case)
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(side, searchName);
        // A null or empty result counts as not found, so an entry that exists but holds no stages
        // falls through to the next strategy in the caller.
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }
        
        return Collections.emptyMap();
    }
    
    /**
     * Get stat stages directly from a ClientBattlePokemon object
     * This is used as a fallback when stats aren't found in BattleMessageSubscriber
     */
    private static Map<String, Integer> getStatsFromPokemon(com.cobblemon.mod.common.client.battle.ClientBattlePokemon pokemon) {
        // Fallback reader of the battle Pokemon's stat-change map. A null or empty map gives an
        // empty result, and so does any exception thrown while reading.
        if (pokemon == null) return Collections.emptyMap();
        
        try {
            // Try to get stat changes from the ClientBattlePokemon object
            java.util.Map<?, Integer> statChanges = pokemon.getStatChanges();
            if (statChanges == null || statChanges.isEmpty()) {
                return Collections.emptyMap();
            }
            
            Map<String, Integer> result = new HashMap<>();
            for (var entry : statChanges.entrySet()) {
                // Null and zero stages are dropped, so the result holds only real changes. Keys
                // come from each stat key's toString, lowercased with Locale.ROOT.
                if (entry.getValue() != null && entry.getValue() != 0) {
                    // Convert stat enum to lowercase key format matching our renderer
                    String statName = entry.getKey().toString().toLowerCase(Locale.ROOT);
                    // Map to our standard keys
                    switch (statName) {
                        // Maps each name to a short key and accepts both spellings of defence.
                        // Unrecognized names stay as the lowercased name, and
                        // normalizeStageHudStatKey later strips underscores from those.
                        case "attack":
                            result.put("atk", entry.getValue());
                            break;
                        case "defence":
                        case "defense":
                            result.put("def", entry.getValue());
                            break;
                        case "special_attack":
                            result.put("spa", entry.getValue());
                            break;
                        case "special_defence":
                        case "special_defense":
                            result.put("spd", entry.getValue());
                            break;
                        case "speed":
                            result.put("spe", entry.getValue());
                            break;
                        case "accuracy":
                            result.put("accuracy", entry.getValue());
                            break;
                        case "evasion":
                            result.put("evasion", entry.getValue());
                            break;
                        default:
                            // Keep the original name if it doesn't match
                            result.put(statName, entry.getValue());
                            break;
                    }
                }
            }
            
            return result;
        } catch (Exception e) {
            // If we can't get stats from the object, return empty map
            return Collections.emptyMap();
        }
    }
    
    /**
     * Find stats for a Pokemon by name, trying multiple matching strategies
     */
    private static Map<String, Integer> findStatsForPokemon(String searchName) {
        // Name-only search over all stored stages, in three tiers: the subscriber's exact lookup,
        // then a case-insensitive equal key, then a substring match in either direction. Keys
        // starting with player_ or opponent_ are skipped in the last two tiers.
        if (searchName == null || searchName.isEmpty()) return Collections.emptyMap();
        
        // First try exact match
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(searchName);
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }
        
        // Try searching all stored stat stages for a partial match
        Map<String, Map<String, Integer>> allStats = BattleMessageSubscriber.getAllStatStages();
        
        // First pass: try exact match (case-insensitive, excluding side-prefixed entries)
        String searchLower = searchName.toLowerCase();
        // Case-insensitive equality; the first equal key in the map's iteration order is returned.
        for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
            String keyLower = entry.getKey().toLowerCase();
            // Skip side-prefixed entries (they're handled by the side-aware method)
            if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) continue;
            if (keyLower.equals(searchLower)) {
                return entry.getValue();
            }
        }
        
        // Second pass: try partial match with minimum length requirement
        // Only match if one string contains the other AND both have meaningful length
        if (searchName.length() >= 3) {
            for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
                String keyLower = entry.getKey().toLowerCase();
                // Skip side-prefixed entries
                if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) continue;
                
                // Both strings must be at least 3 characters long. For example, "Pikachu" matches
                // a stored key "pika" because the lowercased search text contains the key. The
                // first hit in iteration order wins, so with several partial matches the choice
                // depends on the map's ordering.
                if (entry.getKey().length() >= 3 && 
                    (keyLower.contains(searchLower) ||
                     searchLower.contains(keyLower))) {
                    return entry.getValue();
                }
            }
        }
        
        return Collections.emptyMap();
    }

    /**
     * Draws one row per non-zero stage, in CLASSIC_STAGE_HUD_ORDER: a label, then six pips filled
     * up to the stage's magnitude, on a themed background. x is the row's left edge, or its right
     * edge when alignRight is set. Returns the height used in unscaled coordinates, one
     * lineSpacing per row (10, or 8 when compact), or 0 when nothing changed; two changed stats in
     * normal mode give 20.
     */
    static int renderStats(GuiGraphics gui, Minecraft mc, Map<String, Integer> stats, int x, int y, boolean alignRight, float opacity, boolean isCompact) {
        Map<String, Integer> normalizedStats = normalizeClassicStageHudStats(stats);
        // Normalizes first so that either key spelling counts. A map whose values are all zero or
        // null draws nothing and pushes no pose.
        boolean hasChanges = normalizedStats.values().stream().anyMatch(v -> v != null && v != 0);
        if (!hasChanges) return 0;

        // Everything below is drawn under this scale, so positions are divided by it before use:
        // y=68 at scale 0.75 becomes 90.
        float scale = isCompact ? 0.60f : 0.75f;
        int lineSpacing = isCompact ? 8 : 10;
        // The theme is read once per call, and every row shares it.
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();

        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0f);

        // lineY stays in unscaled units and is converted per row, so truncation does not
        // accumulate: rows at 68, 78 and 88 map to 90, 104 and 117.
        int lineY = y;
        for (String statKey : CLASSIC_STAGE_HUD_ORDER) {
            int val = normalizedStats.getOrDefault(statKey, 0);
            if (val == 0) continue;

            String statLabel = getEdgeStyleStageHudLabel(statKey);
            int absVal = Math.abs(val);
            boolean isPositive = val > 0;

            int accentColor = getEdgeStyleStageHudAccent(statKey);
            int statColor = isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE;
            int pipFilledColor = BattleOpacityHelper.applyOpacity(statColor, opacity);
            // Colors are mixed from the active theme. Empty pips take the bottom panel color mixed
            // 42% toward near-black at alpha 176. Each background layer tints a theme color toward
            // the stat's accent before its alpha is set.
            int pipEmptyColor = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgBottom(), 0xFF05070B, 0.42f), 176), opacity);
            int labelColor = BattleOpacityHelper.applyOpacity(accentColor, opacity);
            int shadowColor = BattleOpacityHelper.applyOpacity(theme.headerTextShadow(), opacity);
            int rowBorder = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.borderHighlight(), accentColor, 0.30f), 132), opacity);
            int rowTop = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgGradient(), accentColor, 0.18f), 232), opacity);
            int rowBottom = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgBottom(), accentColor, 0.10f), 220), opacity);
            int rowSheen = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.headerText(), accentColor, 0.20f), 96), opacity);

            int scaledX = (int) (x / scale);
            int scaledY = (int) (lineY / scale);

            // Calculate text width to draw background
            int labelWidth = mc.font.width(statLabel);
            int pipWidth = 4;
            int pipGap = 1;
            int maxPips = 6;
            // Six 4-pixel pips with 1-pixel gaps give 29 pixels. The row is the label, then 5
            // pixels, the pips, and 6 more, so an 18-pixel label gives a 58-pixel row; rowHeight
            // is 9.
            int pipsWidth = maxPips * pipWidth + (maxPips - 1) * pipGap;
            int rowWidth = labelWidth + 5 + pipsWidth + 6;
            int rowHeight = 9;

            // Right alignment subtracts the full row width from the scaled anchor, so the row ends
            // exactly at x.
            int drawX = alignRight ? (scaledX - rowWidth) : scaledX;

            // Background for readability
            gui.fill(drawX - 2, scaledY - 1, drawX + rowWidth + 2, scaledY + rowHeight + 1, rowBorder);
            gui.fill(drawX - 1, scaledY, drawX + rowWidth + 1, scaledY + rowHeight, rowTop);
            gui.fill(drawX - 1, scaledY + rowHeight / 2, drawX + rowWidth + 1, scaledY + rowHeight, rowBottom);
            gui.fill(drawX, scaledY, drawX + rowWidth, scaledY + 1, rowSheen);

            // Draw Label (shadow + text)
            gui.drawString(mc.font, statLabel, drawX + 1, scaledY + 1, shadowColor, false);
            gui.drawString(mc.font, statLabel, drawX, scaledY, labelColor, false);

            // Draw Pips
            int pipStartX = drawX + labelWidth + 5;
            int pipY = scaledY + 2;
            int pipHeight = 5;

            for (int i = 0; i < maxPips; i++) {
                int pipX = pipStartX + i * (pipWidth + pipGap);
                // A pip is filled while i is below the stage's magnitude, so magnitudes over six
                // fill all six. A stage of -2 fills two pips in COLOR_NEGATIVE, each with a
                // translucent red top line.
                boolean filled = i < absVal;

                if (filled) {
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + pipHeight, pipFilledColor);
                    int highlightColor = isPositive ? 0x4000FF00 : 0x40FF0000;
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + 1, BattleOpacityHelper.applyOpacity(highlightColor, opacity));
                } else {
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + pipHeight, pipEmptyColor);
                }
            }

            lineY += lineSpacing;
        }
        gui.pose().popPose();
        // Height in unscaled coordinates: one lineSpacing for each drawn row.
        return lineY - y;
    }

    /**
     * Draws a fixed 16-pixel strip holding all eight stages in a 4x2 grid, including zero stages
     * shown as empty pips. The strip is placed by CustomBattleTileRenderer for this Pokemon's
     * tile; rank is the vertical slot, which is reversedSlot for opponents.
     */
    private static void renderCompactClassicStatsStrip(GuiGraphics gui, Minecraft mc, ClientBattle battle, ActiveClientBattlePokemon activePokemon,
            Map<String, Integer> stats, boolean playerSide, int rank, float opacity) {
        Map<String, Integer> normalizedStats = normalizeClassicStageHudStats(stats);
        CustomBattleTileRenderer.TilePlacement placement = CustomBattleTileRenderer.calculateTilePlacement(mc, battle, activePokemon, playerSide, rank, true);

        // The strip's X, Y and width come from BattleStatTabRenderer using the tile placement, so
        // the strip follows wherever that tile is drawn.
        int stripX = BattleStatTabRenderer.getCompactStripX(placement);
        int stripY = BattleStatTabRenderer.getCompactStripY(placement);
        int stripWidth = BattleStatTabRenderer.getCompactStripWidth(placement);
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();

        int border = BattleOpacityHelper.applyOpacity(mixColors(theme.borderHighlight(), theme.panelBgGradient(), 0.25f), opacity);
        int stripTop = BattleOpacityHelper.applyOpacity(withAlpha(theme.panelBgGradient(), 232), opacity);
        int stripBottom = BattleOpacityHelper.applyOpacity(withAlpha(theme.panelBgBottom(), 224), opacity);
        int sheen = BattleOpacityHelper.applyOpacity(withAlpha(theme.headerText(), 68), opacity);
        int shadow = BattleOpacityHelper.applyOpacity(withAlpha(theme.panelBgBottom(), 210), opacity);

        // Strip layers: an outer border, an inner top fill, the lower half overdrawn in the bottom
        // color, then a sheen line just inside the top and a shadow line just inside the bottom.
        gui.fill(stripX, stripY, stripX + stripWidth, stripY + COMPACT_CLASSIC_STRIP_HEIGHT, border);
        gui.fill(stripX + 1, stripY + 1, stripX + stripWidth - 1, stripY + COMPACT_CLASSIC_STRIP_HEIGHT - 1, stripTop);
        gui.fill(stripX + 1, stripY + 1 + (COMPACT_CLASSIC_STRIP_HEIGHT / 2), stripX + stripWidth - 1, stripY + COMPACT_CLASSIC_STRIP_HEIGHT - 1, stripBottom);
        gui.fill(stripX + 2, stripY + 1, stripX + stripWidth - 2, stripY + 2, sheen);
        gui.fill(stripX + 2, stripY + COMPACT_CLASSIC_STRIP_HEIGHT - 2, stripX + stripWidth - 2, stripY + COMPACT_CLASSIC_STRIP_HEIGHT - 1, shadow);

        int contentLeft = stripX + 2;
        int contentTop = stripY + 2;
        // Each column is at least 18 pixels wide; a 100-pixel strip gives (100 - 4)/4 = 24.
        int cellWidth = Math.max(18, (stripWidth - 4) / COMPACT_CLASSIC_COLUMNS);

        for (int index = 0; index < CLASSIC_STAGE_HUD_ORDER.length; index++) {
            String statKey = CLASSIC_STAGE_HUD_ORDER[index];
            int stageValue = normalizedStats.getOrDefault(statKey, 0);
            // Index 5 (accuracy) lands in column 1 of row 1, so with 24-pixel cells cellX is
            // contentLeft + 24 and cellY is contentTop + 6.
            int cellColumn = index % COMPACT_CLASSIC_COLUMNS;
            int cellRow = index / COMPACT_CLASSIC_COLUMNS;
            int cellX = contentLeft + (cellColumn * cellWidth);
            int cellY = contentTop + (cellRow * COMPACT_CLASSIC_ROW_HEIGHT);
            // The last column takes whatever width remains up to 2 pixels inside the right edge,
            // absorbing the remainder of the integer division: a 101-pixel strip has 24-pixel
            // cells but a 25-pixel last cell.
            int actualCellWidth = (cellColumn == COMPACT_CLASSIC_COLUMNS - 1)
                    ? (stripX + stripWidth - 2 - cellX)
                    : cellWidth;
            renderCompactClassicStageCell(gui, mc, statKey, stageValue, cellX, cellY, actualCellWidth, opacity, theme);
        }
    }

    /**
     * Draws one compact cell: border, fills, a small label and six pips. A zero stage still draws
     * the cell, showing only empty pips.
     */
    private static void renderCompactClassicStageCell(GuiGraphics gui, Minecraft mc, String statKey, int stageValue,
            int x, int y, int width, float opacity, BattleUiThemePalette.Theme theme) {
        int accentColor = getEdgeStyleStageHudAccent(statKey);
        int statColor = stageValue > 0 ? COLOR_POSITIVE : COLOR_NEGATIVE;
        int cellBorder = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.borderHighlight(), accentColor, 0.28f), 88), opacity);
        int cellTop = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgGradient(), accentColor, 0.16f), 220), opacity);
        int cellBottom = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgBottom(), accentColor, 0.08f), 208), opacity);
        int rowSheen = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.headerText(), accentColor, 0.18f), 72), opacity);
        int labelColor = BattleOpacityHelper.applyOpacity(accentColor, opacity);
        int shadowColor = BattleOpacityHelper.applyOpacity(theme.headerTextShadow(), opacity);
        int pipEmptyColor = BattleOpacityHelper.applyOpacity(withAlpha(mixColors(theme.panelBgBottom(), 0xFF05070B, 0.42f), 168), opacity);
        int pipFilledColor = BattleOpacityHelper.applyOpacity(statColor, opacity);

        // Fills stop one pixel short on the right and bottom, so neighbouring cells keep a
        // one-pixel gap between them.
        gui.fill(x, y, x + width - 1, y + COMPACT_CLASSIC_ROW_HEIGHT - 1, cellBorder);
        gui.fill(x + 1, y + 1, x + width - 2, y + COMPACT_CLASSIC_ROW_HEIGHT - 2, cellTop);
        gui.fill(x + 1, y + COMPACT_CLASSIC_ROW_HEIGHT - 2, x + width - 2, y + COMPACT_CLASSIC_ROW_HEIGHT - 1, cellBottom);
        gui.fill(x + 1, y + 1, x + width - 2, y + 2, rowSheen);

        String statLabel = getEdgeStyleStageHudLabel(statKey);
        // drawCompactClassicText draws the label at COMPACT_CLASSIC_TEXT_SCALE, and the pip
        // placement below measures it with the same scale.
        drawCompactClassicText(gui, mc, statLabel, x + 1, y + 2, labelColor, shadowColor);

        // An unscaled label width of 12 becomes round(12 * 0.34) = 4, so the pips start 7 pixels
        // into the cell.
        int labelWidth = getScaledFontWidth(mc, statLabel, COMPACT_CLASSIC_TEXT_SCALE);
        int pipStartX = x + labelWidth + 3;
        int pipY = y + 2;
        // The magnitude is clamped to COMPACT_CLASSIC_MAX_PIPS. A stage of +3 fills the first
        // three pips in green, each with a translucent green top line.
        int absVal = Math.min(COMPACT_CLASSIC_MAX_PIPS, Math.abs(stageValue));
        for (int i = 0; i < COMPACT_CLASSIC_MAX_PIPS; i++) {
            int pipX = pipStartX + (i * (COMPACT_CLASSIC_PIP_WIDTH + COMPACT_CLASSIC_PIP_GAP));
            boolean filled = i < absVal;
            gui.fill(pipX, pipY, pipX + COMPACT_CLASSIC_PIP_WIDTH, pipY + COMPACT_CLASSIC_PIP_HEIGHT, filled ? pipFilledColor : pipEmptyColor);
            if (filled) {
                int highlightColor = stageValue > 0 ? 0x4000FF00 : 0x40FF0000;
                gui.fill(pipX, pipY, pipX + COMPACT_CLASSIC_PIP_WIDTH, pipY + 1, BattleOpacityHelper.applyOpacity(highlightColor, opacity));
            }
        }
    }

    /**
     * Draws the text twice, shadow then main, each scaled about its own origin. Each draw pushes
     * and pops its own pose, so the caller's transform is left unchanged.
     */
    private static void drawCompactClassicText(GuiGraphics gui, Minecraft mc, String text, int x, int y, int color, int shadowColor) {
        gui.pose().pushPose();
        // The shadow's one-pixel offset is applied before the scale, so it stays a full GUI pixel
        // while the text itself shrinks to 0.34.
        gui.pose().translate(x + 1, y + 1, 0.0f);
        gui.pose().scale(COMPACT_CLASSIC_TEXT_SCALE, COMPACT_CLASSIC_TEXT_SCALE, 1.0f);
        gui.drawString(mc.font, text, 0, 0, shadowColor, false);
        gui.pose().popPose();

        gui.pose().pushPose();
        gui.pose().translate(x, y, 0.0f);
        gui.pose().scale(COMPACT_CLASSIC_TEXT_SCALE, COMPACT_CLASSIC_TEXT_SCALE, 1.0f);
        gui.drawString(mc.font, text, 0, 0, color, false);
        gui.pose().popPose();
    }

    /**
     * Rounds rather than truncates: a width of 12 at scale 0.34 is 4.08, which becomes 4.
     */
    private static int getScaledFontWidth(Minecraft mc, String text, float scale) {
        return Math.round(mc.font.width(text) * scale);
    }

    /**
     * Returns a new mutable map keyed by normalized stat names. Null values, and keys that
     * normalize to an empty string, are dropped. When two source keys normalize alike, such as
     * "atk" and "attack", the one iterated last overwrites the other.
     */
    private static Map<String, Integer> normalizeClassicStageHudStats(Map<String, Integer> stats) {
        Map<String, Integer> normalized = new HashMap<>();
        if (stats == null || stats.isEmpty()) {
            return normalized;
        }

        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            Integer value = entry.getValue();
            if (value == null) {
                continue;
            }
            String statKey = normalizeStageHudStatKey(entry.getKey());
            if (!statKey.isEmpty()) {
                normalized.put(statKey, value);
            }
        }

        return normalized;
    }

    /**
     * Lowercases and strips spaces, dots and underscores before matching aliases, so "Sp. Atk"
     * becomes "spatk" and then "specialattack". Unrecognized keys come back in this stripped form,
     * and null gives "".
     */
    private static String normalizeStageHudStatKey(String raw) {
        if (raw == null) {
            return "";
        }

        String key = raw.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace(".", "")
                .replace("_", "");

        return switch (key) {
            case "atk", "attack" -> "attack";
            case "def", "defense", "defence" -> "defence";
            case "spa", "spatk", "specialattack" -> "specialattack";
            case "spd", "spdef", "specialdefense", "specialdefence" -> "specialdefence";
            case "spe", "speed" -> "speed";
            case "acc", "accuracy" -> "accuracy";
            case "eva", "evasion" -> "evasion";
            case "crt", "crit", "critical", "criticalhit" -> "crit";
            // Unknown keys pass through unchanged; since drawing iterates only
            // CLASSIC_STAGE_HUD_ORDER, they are never shown.
            default -> key;
        };
    }

    /**
     * Known keys are shown through translation keys, so the label follows the client's language
     * and the row width depends on the translated text. Any other key falls back to
     * abbreviateStatKey.
     */
    private static String getEdgeStyleStageHudLabel(String statKey) {
        String translationKey = switch (statKey) {
            case "attack" -> "battle.stat.abbr.attack";
            case "defence" -> "battle.stat.abbr.defense";
            case "specialattack" -> "battle.stat.abbr.special_attack";
            case "specialdefence" -> "battle.stat.abbr.special_defense";
            case "speed" -> "battle.stat.abbr.speed";
            case "accuracy" -> "battle.stat.abbr.accuracy";
            case "evasion" -> "battle.stat.abbr.evasion";
            case "crit" -> "battle.stat.abbr.crit";
            default -> null;
        };
        return translationKey != null ? Component.translatable(translationKey).getString() : abbreviateStatKey(statKey);
    }

    /**
     * Fixed accent color per stat, used for the label and mixed into each row's background;
     * unknown keys get light grey.
     */
    private static int getEdgeStyleStageHudAccent(String statKey) {
        return switch (statKey) {
            case "attack" -> 0xFFE46C65;
            case "defence" -> 0xFFFFA24D;
            case "specialattack" -> 0xFF6FA8FF;
            case "specialdefence" -> 0xFFC68BFF;
            case "speed" -> 0xFFF4E36B;
            case "accuracy" -> 0xFF66D9EF;
            case "evasion" -> 0xFF7FE7B4;
            case "crit" -> 0xFFFF7AC8;
            default -> 0xFFCCCCCC;
        };
    }

    /**
     * Blends each 8-bit channel linearly, alpha included, with amount clamped to 0..1: 0 returns
     * first and 1 returns second. Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give 0xFF808080, since
     * 127.5 rounds to 128.
     */
    private static int mixColors(int first, int second, float amount) {
        float clamped = Math.max(0f, Math.min(1f, amount));
        int a1 = (first >>> 24) & 0xFF;
        int r1 = (first >>> 16) & 0xFF;
        int g1 = (first >>> 8) & 0xFF;
        int b1 = first & 0xFF;

        int a2 = (second >>> 24) & 0xFF;
        int r2 = (second >>> 16) & 0xFF;
        int g2 = (second >>> 8) & 0xFF;
        int b2 = second & 0xFF;

        int a = Math.round(a1 + ((a2 - a1) * clamped));
        int r = Math.round(r1 + ((r2 - r1) * clamped));
        int g = Math.round(g1 + ((g2 - g1) * clamped));
        int b = Math.round(b1 + ((b2 - b1) * clamped));

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits: withAlpha(0xFF123456, 176) gives 0xB0123456.
     * Only the low 8 bits of alpha are used.
     */
    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Label fallback for stat keys that have no translation key. Known abbreviations are made
     * canonical first, so SPA, SPATK and SP.AT become SP.ATK, and SPD, SPDEF and SP. DEF become
     * SP.DEF. Next come substring checks on the lowercased text, then Spanish stat names. Anything
     * else is returned trimmed but otherwise unchanged, and null gives "".
     */
    private static String abbreviateStatKey(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return s;
        String upper = s.toUpperCase(Locale.ROOT);

        switch (upper) {
            case "ATK":
            case "DEF":
            case "SPE":
            case "ACC":
            case "EVA":
            case "CRIT":
            case "SP.ATK":
            case "SPATK":
            case "SPA":
            case "SP.AT":
            case "SP. DEF":
            case "SPDEF":
            case "SPD":
            case "SP.DEF":
                return switch (upper) {
                    case "SP.AT", "SPATK", "SPA" -> "SP.ATK";
                    case "SPDEF", "SPD", "SP. DEF" -> "SP.DEF";
                    default -> upper;
                };
        }

        String lower = s.toLowerCase(Locale.ROOT);

        // Order matters here: the special-stat checks run before the plain "attack" and "def"
        // checks, so "special attack" becomes SP.ATK rather than ATK.
        if (lower.contains("special") && lower.contains("attack")) return "SP.ATK";
        if (lower.contains("special") && lower.contains("def")) return "SP.DEF";
        if (lower.contains("sp") && (lower.contains("atk") || lower.contains("attack"))) return "SP.ATK";
        if (lower.contains("sp") && (lower.contains("def") || lower.contains("defense") || lower.contains("defence"))) return "SP.DEF";
        if (lower.contains("attack")) return "ATK";
        if (lower.contains("defense") || lower.contains("defence")) return "DEF";
        if (lower.contains("speed")) return "SPE";
        if (lower.contains("accuracy") || lower.contains("acc")) return "ACC";
        if (lower.contains("evasion") || lower.contains("evasiveness") || lower.contains("eva")) return "EVA";
        if (lower.contains("crit")) return "CRIT";

        // The Spanish attack and defence checks exclude "especial", so that "ataque especial"
        // reaches the SP.ATK rule below.
        if (lower.contains("ataque") && !lower.contains("especial")) return "ATK";
        if (lower.contains("defensa") && !lower.contains("especial")) return "DEF";
        if (lower.contains("especial") && lower.contains("ataque")) return "SP.ATK";
        if (lower.contains("especial") && lower.contains("defensa")) return "SP.DEF";
        if (lower.contains("velocidad")) return "SPE";
        if (lower.contains("precisi")) return "ACC";
        if (lower.contains("evasi")) return "EVA";
        if (lower.contains("cr\0edt") || lower.contains("crit")) return "CRIT";

        return s;
    }
    
    /**
     * Render screen overlays for a Pokemon (colored tint on portrait area + text label next to type icons)
     * 
     * @param gui GuiGraphics context
     * @param mc Minecraft instance
     * @param screens Map of screen name -> remaining turns
     * @param x Portrait X position
     * @param y Portrait Y position (top)
     * @param w Portrait width
     * @param h Portrait height
     * @param alignRight If true, text is right-aligned
     * @param opacity Battle opacity
     * @param numTypes Number of type icons
     * @param typeIconsY Y position of type icons row
     * @param screenWidth Screen width for text alignment
     */
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens, 
            int x, int y, int w, int h, boolean alignRight, float opacity,
            int numTypes, int typeIconsY, int screenWidth, boolean isCompact, int totalSlots) {
        // Each screen with positive turns tints the portrait (singles only) and adds a label such
        // as "LS:5" in its color; labels follow the map's iteration order. In compact mode all
        // labels are joined on one line under the side's last stacked portrait. Otherwise they sit
        // beside the type-icon row, on the side facing the screen's center.
        if (screens == null || screens.isEmpty()) return;
        
        // Collect active screens and their info
        List<String> labels = new java.util.ArrayList<>();
        List<Integer> colors = new java.util.ArrayList<>();
        
        for (Map.Entry<String, Integer> entry : screens.entrySet()) {
            Integer turns = entry.getValue();
            // A null, zero or negative count is treated as an ended screen and skipped.
            if (turns == null || turns <= 0) continue;
            
            String screenName = entry.getKey();
            int baseColor = getScreenColor(screenName);
            // Overlay alpha starts at 96 out of 255 and is scaled by opacity, so opacity 0.5 gives
            // 48. Each active screen draws its own fill, so two screens stack two tints over the
            // portrait.
            int alpha = 96;
            
            // Draw colored overlay on portrait area only when not compact
            if (!isCompact) {
                int r = (baseColor >> 16) & 0xFF;
                int g = (baseColor >> 8) & 0xFF;
                int b = baseColor & 0xFF;
                int a = (int)(alpha * opacity);
                int overlayColor = (a << 24) | (r << 16) | (g << 8) | b;
                
                gui.fill(x, y, x + w, y + h, overlayColor);
            }
            
            // Store label info
            String abbrev = getScreenAbbrev(screenName);
            // Uses the abbreviation when the screen name is known: Reflect with 3 turns shows
            // "Ref:3".
            labels.add(abbrev + ":" + turns);
            colors.add(baseColor);
        }
        
        // Stops before pushing a pose when every screen was skipped.
        if (labels.isEmpty()) return;

        gui.pose().pushPose();
        // Lifts the labels 100 in z, above the portrait tint.
        gui.pose().translate(0, 0, 100); // Render on top of portraits/overlays

        // Compact branch: the whole combined line is drawn at 0.7 scale, in the first screen's
        // color.
        if (isCompact) {
            // Render at bottom left/right (coop mode)
            float scale = 0.7f;
            gui.pose().scale(scale, scale, 1.0f);
            
            StringBuilder combined = new StringBuilder();
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) combined.append(" ");
                combined.append(labels.get(i));
            }
            String labelText = combined.toString();
            int textWidth = mc.font.width(labelText);
            
            // Position below the last portrait in the stack
            int bottomPortraitY = 10 + (totalSlots - 1) * 30 + 35;
            int textX, textY;
            
            if (alignRight) {
                // textWidth is in scaled units, so subtracting it after dividing the edge by the
                // scale ends the text at screenWidth - 10 on screen.
                textX = (int)((screenWidth - 10) / scale) - textWidth;
                textY = (int)(bottomPortraitY / scale);
            } else {
                textX = (int)(10 / scale);
                textY = (int)(bottomPortraitY / scale);
            }
            
            int textColor = BattleOpacityHelper.applyOpacity(colors.get(0), opacity);
            gui.drawString(mc.font, labelText, textX, textY, textColor, true);
        } else {
            // Render horizontally next to type icons (default singles)
            // Text aligned with type icons, positioned on opposite side of portrait
            int textY = typeIconsY + (TYPE_ICON_SIZE - mc.font.lineHeight) / 2;
            
            // textY centers the font line in the 14-pixel icon row; with a 9-pixel line height it
            // is typeIconsY + 2. The icon row is 2*14 + 1 = 29 pixels wide for two types and 14
            // for one.
            int typeIconsWidth = numTypes * TYPE_ICON_SIZE + (numTypes - 1) * TYPE_ICON_SPACING;
            int gap = 3;
            
            // Calculate total width
            int totalWidth = 0;
            // Width of all labels joined by single spaces, measured with the font; it is only
            // needed to right-align on the opponent side.
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) totalWidth += mc.font.width(" ");
                totalWidth += mc.font.width(labels.get(i));
            }
            
            int textX;
            // Opponent example: two types on a 400-wide screen put the icons from 356 to 385, so
            // labels totalling 40 pixels start at 356 - 40 - 3 = 313.
            if (alignRight) {
                int typeIconsRightEdge = screenWidth - 15;
                int typeIconsLeftEdge = typeIconsRightEdge - typeIconsWidth;
                textX = typeIconsLeftEdge - totalWidth - gap;
            } else {
                // Player labels start 3 pixels right of the icons; with two types that is 12 + 29
                // + 3 = 44.
                int typeIconsRightEdge = TYPE_ICON_BASE_X_PLAYER + typeIconsWidth;
                textX = typeIconsRightEdge + gap;
            }
            
            // Each label is drawn in its own screen color, then the cursor advances by its width
            // plus one space width, matching the total measured above.
            int currentX = textX;
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) currentX += mc.font.width(" ");
                String label = labels.get(i);
                int textColor = BattleOpacityHelper.applyOpacity(colors.get(i), opacity);
                gui.drawString(mc.font, label, currentX, textY, textColor, true);
                currentX += mc.font.width(label);
            }
        }
        
        gui.pose().popPose();
    }
    
    // Overload for the non-compact layout
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens, 
            int x, int y, int w, int h, boolean alignRight, float opacity,
            int numTypes, int typeIconsY, int screenWidth) {
        // Fixes isCompact to false and totalSlots to 1, so this overload always uses the portrait
        // tint and the beside-icons layout.
        renderScreenOverlays(gui, mc, screens, x, y, w, h, alignRight, opacity, numTypes, typeIconsY, screenWidth, false, 1);
    }
    
    /**
     * Get abbreviated screen name for display
     */
    private static String getScreenAbbrev(String screen) {
        // Unknown screen names are returned as given, so their label shows the full name.
        return switch (screen) {
            case "Light Screen" -> "LS";
            case "Reflect" -> "Ref";
            case "Aurora Veil" -> "AV";
            case "Safeguard" -> "SG";
            case "Mist" -> "Mst";
            case "Lucky Chant" -> "LC";
            default -> screen;
        };
    }

    /**
     * Get the type count for a Pokemon (1, 2, or 3 types if somehow effective)
     */
    private static int getTypeCount(ClientBattlePokemon pokemon) {
        // Counts the type icons shown for this Pokemon, with special states looked up by species
        // name. Terastallized counts as one; Soaked or a transformed type counts as one plus any
        // added type. Otherwise the count is the species types (at least one) plus any added type,
        // so a dual-type species with an added type gives 3. Null gives 1.
        if (pokemon == null) return 1;
        
        String pokemonName = pokemon.getSpecies().getName();
        String addedType = BattleMessageSubscriber.getAddedType(pokemonName);
        boolean hasAddedType = addedType != null && !addedType.isEmpty();

        if (BattleMessageSubscriber.isTerastallized(pokemonName)) return 1;
        if (BattleMessageSubscriber.isSoaked(pokemonName)) return hasAddedType ? 2 : 1;
        
        String transformedType = BattleMessageSubscriber.getTransformedType(pokemonName);
        if (transformedType != null && !transformedType.isEmpty()) return hasAddedType ? 2 : 1;
        
        try {
            // A species with no listed types still counts as one. Any exception while reading the
            // types falls back to one, or two when there is an added type.
            int baseCount = 1;
            Iterable<ElementalType> types = pokemon.getSpecies().getTypes();
            if (types != null) {
                int count = 0;
                for (ElementalType ignored : types) count++;
                if (count > 0) baseCount = count;
            }
            return hasAddedType ? baseCount + 1 : baseCount;
        } catch (Exception e) {
            return hasAddedType ? 2 : 1;
        }
    }
    
    /**
     * Get color for a screen type
     */
    private static int getScreenColor(String screen) {
        // Unknown screens get opaque white, which also colors their label.
        return switch (screen) {
            case "Light Screen" -> COLOR_SCREEN_LIGHT;
            case "Reflect" -> COLOR_SCREEN_REFLECT;
            case "Aurora Veil" -> COLOR_SCREEN_VEIL;
            case "Safeguard" -> COLOR_SCREEN_SAFEGUARD;
            case "Mist" -> COLOR_SCREEN_MIST;
            case "Lucky Chant" -> COLOR_SCREEN_LUCKY_CHANT;
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Draws a row of 16-pixel status icons in a fixed order, each with a hover tooltip; every
     * drawn icon advances offset so the next one sits beside it. Icons without a count advance by
     * 18, and icons followed by a turn count advance by 26. Lookups use side and species name,
     * except Tailwind, which is per side.
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity, String side) {
        // alignRight=true (opponent side): icons stack leftward from x
        // alignRight=false (player side): icons stack rightward from x

        final float scale = 1.5f;

        // When tooltips can't be rendered, NaN is passed as the mouse position instead of real
        // coordinates. Both values are read once and reused for every icon.
        double mouseX = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiX(mc) : Double.NaN;
        double mouseY = BattleHudTooltipHelper.canRenderTooltips(mc) ? BattleHudTooltipHelper.getMouseGuiY(mc) : Double.NaN;
        
        int iconGap = 2;  // Gap between icons
        // The 26 pixels leave room after the 16-pixel icon for the count digits, which start 1
        // pixel to its right.
        int iconWithTurnsWidth = 26;  // Icon + turn count
        int iconOnlyWidth = ICON_SIZE + iconGap;  // Just icon + gap
        
        // Track current offset for stacking icons
        int offset = 0;
        
        // === AQUA RING (icon only, no duration) ===
        if (BattleMessageSubscriber.hasAquaRing(side,speciesName)) {
            // Every icon uses this placement rule: on the right side the icon ends offset pixels
            // left of x, and on the left side it starts offset pixels right of x. With offset 18
            // and x=235 on the right side, the icon covers 201 to 217.
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, AQUA_RING_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Aqua Ring"));
            offset += iconOnlyWidth;
        }
        
        // === INGRAIN (icon only) ===
        if (BattleMessageSubscriber.isIngrained(side,speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, INGRAIN_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Ingrain"));
            offset += iconOnlyWidth;
        }
        
        // === SUBSTITUTE (icon only) ===
        if (BattleMessageSubscriber.hasSubstitute(side,speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, SUBSTITUTE_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Substitute"));
            offset += iconOnlyWidth;
        }
        
        // === LEECH SEED (icon only) ===
        if (BattleMessageSubscriber.isLeechSeeded(side,speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, LEECH_SEED_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Leech Seed"));
            offset += iconOnlyWidth;
        }
        
        // === TAILWIND (icon + turns, side-wide) ===
        int tailwindTurns = BattleMessageSubscriber.getTailwindTurns(side);
        if (tailwindTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, TAILWIND_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal(formatTurnTooltip("Tailwind", tailwindTurns)));
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_TAILWIND, opacity);
            // On the right side the turn count sits 8 pixels left of the icon; on the left side it
            // sits 1 pixel right of it. In both cases it is 4 pixels down.
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(tailwindTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }
        
        // === GROUNDED / UNGROUNDED (icon + turns when ungrounded) ===
        // Show Grounded icon only if SmackDown and NOT Ingrained
        // Otherwise show Ungrounded icon (+ turns) while turns remain
        boolean isSmackDownGrounded = BattleMessageSubscriber.isSmackDownGrounded(side, speciesName);
        int ungroundedTurns = BattleMessageSubscriber.getUngroundedTurns(side,speciesName);
        // Smack Down grounding shows the Grounded icon unless the Pokemon is also ingrained.
        // Otherwise the Ungrounded icon and its turns appear while turns remain, so at most one of
        // the two icons is drawn.
        boolean showGroundedIcon = isSmackDownGrounded && !BattleMessageSubscriber.isIngrained(side,speciesName);
        
        if (showGroundedIcon) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, GROUNDED_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Grounded"));
            offset += iconOnlyWidth;
        } else if (ungroundedTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, UNGROUNDED_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal(formatTurnTooltip("Ungrounded", ungroundedTurns)));
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_UNGROUNDED, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(ungroundedTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }
        
        // === EMBARGO (icon + turns) ===
        int embargoTurns = BattleMessageSubscriber.getEmbargoTurns(side, speciesName);
        // Embargo and Heal Block follow the Tailwind pattern: an icon, a tooltip with the turn
        // count, and digits in their own color.
        if (embargoTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, EMBARGO_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal(formatTurnTooltip("Embargo", embargoTurns)));
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_EMBARGO, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(embargoTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }
        
        // === HEAL BLOCK (icon + turns) ===
        int healBlockTurns = BattleMessageSubscriber.getHealBlockTurns(side, speciesName);
        if (healBlockTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, HEAL_BLOCK_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal(formatTurnTooltip("Heal Block", healBlockTurns)));
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_HEAL_BLOCK, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(healBlockTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }

        // === TAUNT (icon only, no duration) ===
        if (BattleMessageSubscriber.hasTaunt(side, speciesName)) {
            // The remaining statuses are icon-only with plain tooltips, each advancing offset by
            // 18.
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, TAUNT_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Taunt"));
            offset += iconOnlyWidth;
        }

        // === ENCORE (icon only) ===
        if (BattleMessageSubscriber.hasEncore(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, ENCORE_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Encore"));
            offset += iconOnlyWidth;
        }

        // === SALT CURE (icon only) ===
        if (BattleMessageSubscriber.isSaltCured(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, SALT_CURE_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Salt Cure"));
            offset += iconOnlyWidth;
        }

        // === INFESTATION (icon only) ===
        if (BattleMessageSubscriber.hasInfestation(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, INFESTATION_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Infestation"));
            offset += iconOnlyWidth;
        }

        // === CONFUSION (icon only) ===
        if (BattleMessageSubscriber.isConfused(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, CONFUSION_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Confusion"));
            offset += iconOnlyWidth;
        }

        // === IDENTIFIED (icon only) ===
        if (BattleMessageSubscriber.isIdentified(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, IDENTIFIED_ICON, drawX, y, ICON_SIZE, opacity);
            renderStatusTooltip(gui, mouseX, mouseY, drawX, y, Component.literal("Identified"));
            offset += iconOnlyWidth;
        }
    }
    
    // === STATUS TOOLTIPS ===
    private static String formatTurnTooltip(String label, int turns) {
        // Builds a tooltip such as "Embargo (3)".
        return label + " (" + turns + ")";
    }

    /**
     * The hover box is the icon's 16x16 square at (x, y). When BattleHudTooltipHelper reports a
     * hover, the tooltip is drawn at the mouse position.
     */
    private static void renderStatusTooltip(GuiGraphics gui, double mouseX, double mouseY, int x, int y, Component tooltip) {
        if (BattleHudTooltipHelper.isHovered(mouseX, mouseY, x, y, ICON_SIZE, ICON_SIZE)) {
            BattleHudTooltipHelper.renderCompactThemedTooltip(gui, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Overload that derives the side from the alignment: right-aligned means "opponent", otherwise
     * "player".
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity) {
        renderVolatileStatus(gui, mc, speciesName, x, y, alignRight, opacity, alignRight ? "opponent" : "player");
    }
    
    /**
     * Render a single status symbol with specified scale
     */
    private static void renderSingleSymbol(GuiGraphics gui, Minecraft mc, String symbol, int color, int x, int y, float scale, float opacity) {
        // Draws a font glyph at (x, y), scaled about that point, with a text shadow and the color
        // passed through BattleOpacityHelper; the pose is restored afterwards.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(scale, scale, 1.0f);
        
        int finalColor = BattleOpacityHelper.applyOpacity(color, opacity);
        gui.drawString(mc.font, symbol, 0, 0, finalColor, true);
        
        gui.pose().popPose();
    }
    
    /**
     * Draws a texture as a size x size quad at z+100 with blending on and the shader alpha set to
     * opacity. The shader color is then reset to opaque white so that later draws are not faded.
     */
    private static void renderIcon(GuiGraphics gui, ResourceLocation texture, int x, int y, int size, float opacity) {
        gui.pose().pushPose();
        gui.pose().translate(0, 0, 100);
        // We use blit with specific UVs. Linear filtering avoids nearest-neighbor pixelation.
        AbstractTexture abstractTexture = Minecraft.getInstance().getTextureManager().getTexture(texture, MissingTextureAtlasSprite.getTexture());
        // Sets linear filtering without mipmaps on the texture each time it is drawn; a missing
        // texture falls back to the missing-texture placeholder.
        abstractTexture.setFilter(true, false);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        // Samples the full 64x64 region of the texture and stretches it to size pixels on screen.
        gui.blit(texture, x, y, size, size, 0f, 0f, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        gui.pose().popPose();
    }
    
    /**
     * Counts the non-null, non-zero values; a null map gives 0.
     */
    private static int getStatLinesCount(Map<String, Integer> stats) {
        if (stats == null) return 0;
        return (int) stats.values().stream().filter(v -> v != null && v != 0).count();
    }
    
    // === SPEED RANGE CALCULATION METHODS ===
    
    /**
     * Calculate minimum Speed stat at the given level with 0 IV/EV and a hindering nature (0.9x)
     * Formula: Floor(Floor(((2 * Base + IV + (EV / 4)) * Level / 100) + 5) * 0.9)
     */
    private static int calculateMinSpeed(int baseSpeed, int level) {
        // Example at level 50 with base 100: 2*100 = 200, 200*50/100 = 100, plus 5 is 105, times
        // 0.9 is 94.5, floored to 94. Integer division floors the level step before the nature
        // multiplier is applied.
        int iv = 0;  // Minimum IV
        int ev = 0;  // No EVs
        
        // Calculate base stat
        int rawStat = ((2 * baseSpeed + iv + (ev / 4)) * level / 100) + 5;
        
        // Apply negative nature (0.9x) and floor
        return (int) Math.floor(rawStat * 0.9);
    }
    
    /**
     * Calculate maximum Speed stat at specified level with 31 IV, 252 EV and positive nature (1.1x)
     * Formula: Floor(Floor(((2 * Base + IV + (EV / 4)) * Level / 100) + 5) * 1.1)
     */
    private static int calculateMaxSpeed(int baseSpeed, int level) {
        // Same example with 31 IV and 252 EV: 200 + 31 + 63 = 294, 294*50/100 = 147, plus 5 is
        // 152, times 1.1 is 167.2, floored to 167.
        int iv = 31;   // Best IV
        int ev = 252;  // Best EV
        
        // Calculate base stat
        int rawStat = ((2 * baseSpeed + iv + (ev / 4)) * level / 100) + 5;
        
        // Apply positive nature (1.1x) and floor
        return (int) Math.floor(rawStat * 1.1);
    }
    
    /**
     * Apply Pokemon's stat stage modifier to a speed range
     * Stage range: -6 to +6
     * Formula: Positive: (2 + Stage) / 2, Negative: 2 / (2 - Stage)
     */
    private static int applyStatStage(int speed, int stage) {
        // Integer arithmetic truncates after the multiply: 100 at +2 gives 100*4/2 = 200, at -1
        // gives 200/3 = 66, and at -6 gives 200/8 = 25. The stage is used as given.
        if (stage == 0) return speed;
        if (stage > 0) {
            // Positive: multiply by (2 + stage) / 2
            return speed * (2 + stage) / 2;
        } else {
            // Negative: multiply by 2 / (2 - stage)
            return speed * 2 / (2 - stage);
        }
    }

    /**
     * Reads the current speed stat of a party Pokemon by UUID. The first attempt uses the client
     * storage's private party field, read by reflection, and its findByUUID method; the second
     * scans Cobblemon's party storage for the local player's UUID. Failures in either attempt are
     * swallowed; null means not found, or no player or level.
     */
    private static Integer getActualPlayerSpeedFromParty(java.util.UUID pokemonUUID) {
        if (pokemonUUID == null) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }

        try {
            Object storage = com.cobblemon.mod.common.client.CobblemonClient.INSTANCE.getStorage();
            Field partyField = storage.getClass().getDeclaredField("party");
            partyField.setAccessible(true);
            Object clientParty = partyField.get(storage);
            Object cachedPartyPokemon = clientParty.getClass().getMethod("findByUUID", java.util.UUID.class).invoke(clientParty, pokemonUUID);
            if (cachedPartyPokemon != null) {
                return ((com.cobblemon.mod.common.pokemon.Pokemon) cachedPartyPokemon).getStat(com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED);
            }
        } catch (Throwable ignored) {}

        if (mc.level == null) {
            return null;
        }

        try {
            // The second attempt needs a loaded level for registry access, and matches party
            // members by UUID.
            Iterable<com.cobblemon.mod.common.pokemon.Pokemon> party = com.cobblemon.mod.common.Cobblemon.INSTANCE.getStorage().getParty(mc.player.getUUID(), mc.level.registryAccess());
            for (com.cobblemon.mod.common.pokemon.Pokemon partyPokemon : party) {
                if (partyPokemon != null && pokemonUUID.equals(partyPokemon.getUuid())) {
                    return partyPokemon.getStat(com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED);
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Returns the speed stat of the client's selected party slot, but only when the active
     * Pokemon's actor is the local player. It reads the private selectedSlot and party fields by
     * reflection. A negative slot, a non-Pokemon entry, or any failure gives null.
     */
    private static Integer getSelectedClientPartySpeedForLocalActor(com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null || activePokemon.getActor() == null) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.getUUID().equals(activePokemon.getActor().getUuid())) {
            return null;
        }

        try {
            Object storage = com.cobblemon.mod.common.client.CobblemonClient.INSTANCE.getStorage();
            Field selectedSlotField = storage.getClass().getDeclaredField("selectedSlot");
            selectedSlotField.setAccessible(true);
            int selectedSlot = selectedSlotField.getInt(storage);
            if (selectedSlot < 0) {
                return null;
            }

            Field partyField = storage.getClass().getDeclaredField("party");
            partyField.setAccessible(true);
            Object clientParty = partyField.get(storage);
            // Calls the party's get(int) by reflection; a null slot fails the instanceof check and
            // returns null.
            Object selectedPokemon = clientParty.getClass().getMethod("get", int.class).invoke(clientParty, selectedSlot);
            if (!(selectedPokemon instanceof com.cobblemon.mod.common.pokemon.Pokemon partyPokemon)) {
                return null;
            }
            return partyPokemon.getStat(com.cobblemon.mod.common.api.pokemon.stats.Stats.SPEED);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Draws a "SPD" panel at (x, y). Player-side Pokemon whose exact speed
     * BattlePokemonSpeedResolver can resolve show one number; otherwise the panel shows a min-max
     * range from base speed and level. The speed stage and Tailwind are applied to whichever is
     * shown, and the number color follows the stage's sign.
     */
    private static void renderSpeedRange(GuiGraphics gui, Minecraft mc, ActiveClientBattlePokemon active, ClientBattlePokemon pokemon, int x, int y, boolean alignRight, float opacity, String side, int screenWidth) {
        try {
            // Get base speed from the species/form base stats
            int baseSpeed = 0;
            // The level is only used for the estimated range.
            int level = pokemon.getLevel();
            
            // Get the species name as string
            String pokemonName = pokemon.getSpecies().getName().toLowerCase();
            java.util.UUID pokemonUUID = pokemon.getUuid();
            
            // Try to get base speed from the Pokemon's species by looking at its form
            String formName = "unknown";
            try {
                // Try to get the form - ClientBattlePokemon may have different field names
                Object species = pokemon.getSpecies();
                java.util.Set<?> aspects = null;
                
                // Try to find aspects through reflection
                try {
                    // Base speed is first read from the form matching the Pokemon's aspects,
                    // reached by reflection on an "aspects" field and a getForm(Set) method. A
                    // failure at any step leaves baseSpeed at 0.
                    java.lang.reflect.Field aspectsField = pokemon.getClass().getDeclaredField("aspects");
                    aspectsField.setAccessible(true);
                    aspects = (java.util.Set<?>) aspectsField.get(pokemon);
                } catch (Exception ignored) {}
                
                if (species != null && aspects != null && !aspects.isEmpty()) {
                    try {
                        java.lang.reflect.Method getForm = species.getClass().getMethod("getForm", java.util.Set.class);
                        Object form = getForm.invoke(species, aspects);
                        if (form != null) {
                            formName = form.getClass().getSimpleName();
                            try {
                                java.lang.reflect.Method getName = form.getClass().getMethod("getName");
                                formName = (String) getName.invoke(form);
                            } catch (Exception ignored) {}
                            
                            java.lang.reflect.Method getBaseStats = form.getClass().getMethod("getBaseStats");
                            Object baseStats = getBaseStats.invoke(form);
                            
                            // Base stats must be a Map. The first key whose lowercased name
                            // contains "speed" or equals "spe" supplies the value; it is cast to
                            // Integer, so a value of another type throws, is caught, and leaves
                            // baseSpeed at 0.
                            if (baseStats instanceof java.util.Map) {
                                java.util.Map<?, ?> statsMap = (java.util.Map<?, ?>) baseStats;
                                for (java.util.Map.Entry<?, ?> entry : statsMap.entrySet()) {
                                    String statName = entry.getKey().toString().toLowerCase();
                                    if (statName.contains("speed") || statName.equals("spe")) {
                                        baseSpeed = (Integer) entry.getValue();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Throwable ignored) {}
            
            // If we couldn't get from form, try direct species
            if (baseSpeed == 0) {
                // When the form gives nothing, the species' own base stats are read the same way;
                // a failure here is logged and baseSpeed stays 0.
                try {
                    Object species = pokemon.getSpecies();
                    if (species != null) {
                        java.lang.reflect.Method getBaseStats = species.getClass().getMethod("getBaseStats");
                        Object baseStats = getBaseStats.invoke(species);
                        
                        if (baseStats instanceof java.util.Map) {
                            java.util.Map<?, ?> statsMap = (java.util.Map<?, ?>) baseStats;
                            for (java.util.Map.Entry<?, ?> entry : statsMap.entrySet()) {
                                String statName = entry.getKey().toString().toLowerCase();
                                if (statName.contains("speed") || statName.equals("spe")) {
                                    baseSpeed = (Integer) entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    CobblemonBattleInfoClient.debug("[StatStageRenderer 2D Tile] Failed to get base speed: {}", e.getMessage());
                }
            }
            
            // Get active stat stage for speed (-6 to +6)
            int speedStage = BattleMessageSubscriber.getStatStage(side, pokemonName, "speed");
            
            // Check for Tailwind (doubles speed for side)
            boolean hasTailwind = BattleMessageSubscriber.getTailwindTurns(side) > 0;
            // The speed stage comes from BattleMessageSubscriber, keyed by side and lowercased
            // species name, and Tailwind from the side's remaining turns. An exact speed is tried
            // only for the player side.
            Integer exactPlayerSpeed = null;
            if ("player".equals(side)) {
                Pokemon actorPokemon = BattlePokemonSpeedResolver.findBattleActorPokemon(active);
                exactPlayerSpeed = BattlePokemonSpeedResolver.resolveDisplayedSpeed(actorPokemon);
            }
            
            // Nothing is drawn unless a positive exact speed or a positive base speed is
            // available.
            if ((exactPlayerSpeed == null || exactPlayerSpeed <= 0) && baseSpeed <= 0) return;
            
            String numbers;
            if (exactPlayerSpeed != null && exactPlayerSpeed > 0) {
                int displayedSpeed = exactPlayerSpeed;
                // The stage is applied first, then the Tailwind doubling: 150 at +1 becomes
                // 150*3/2 = 225, and 450 with Tailwind.
                displayedSpeed = applyStatStage(displayedSpeed, speedStage);
                if (hasTailwind) {
                    displayedSpeed *= 2;
                }
                numbers = Integer.toString(displayedSpeed);
            } else {
                // Range example at level 50 with base 100 gives 94-167. At stage -1 each end
                // becomes 94*2/3 = 62 and 167*2/3 = 111, shown as "62-111".
                int minSpeed = calculateMinSpeed(baseSpeed, level);
                int maxSpeed = calculateMaxSpeed(baseSpeed, level);
                minSpeed = applyStatStage(minSpeed, speedStage);
                maxSpeed = applyStatStage(maxSpeed, speedStage);
                if (hasTailwind) {
                    minSpeed *= 2;
                    maxSpeed *= 2;
                }
                numbers = minSpeed + "-" + maxSpeed;
            }
            
            String label = "SPD ";
            String fullText = label + numbers;
            
            // Apply scaling for the speed display
            float scale = 0.75f;
            
            // The panel is the scaled text size plus 2 pixels on each side horizontally and 1
            // vertically; the width is truncated to whole pixels.
            int textWidth = (int)(mc.font.width(fullText) * scale);
            int textHeight = (int)(mc.font.lineHeight * scale);
            int paddingH = 2;  // Horizontal padding
            int paddingV = 1;  // Vertical padding
            int panelWidth = textWidth + paddingH * 2;
            int panelHeight = textHeight + paddingV * 2;
            
            // Text colors:
            int labelColor = 0xFF88CCFF;  // Light blue for "SPD" label
            int numberColor;  // Cyan for base, green for boosted, red for lowered
            // The color follows only the stage's sign, so Tailwind alone leaves the number cyan.
            if (speedStage > 0) {
                numberColor = 0xFF55FF55;  // Green for boosted
            } else if (speedStage < 0) {
                numberColor = 0xFFFF5555;  // Red for lowered
            } else {
                numberColor = 0xFF66FFFF;  // Light cyan for base (no stage)
            }
            
            int finalLabelColor = BattleOpacityHelper.applyOpacity(labelColor, opacity);
            int finalNumberColor = BattleOpacityHelper.applyOpacity(numberColor, opacity);
            int bgColor = BattleOpacityHelper.applyOpacity(0xCC1A2A3A, opacity);  // Dark blue-gray background
            int borderTop = BattleOpacityHelper.applyOpacity(0x6688CCFF, opacity);
            int borderBottom = BattleOpacityHelper.applyOpacity(0x33446688, opacity);
            
            // Panel surrounds the text with padding on each side
            int panelX = x - paddingH;
            // The panel always extends rightward from x - 2, so x is the text's left edge on both
            // sides.
            int panelY = y - paddingV;
            
            // Background first, then 1-pixel borders: the brighter color on top and left, the
            // darker one on bottom and right.
            gui.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, bgColor);
            gui.fill(panelX, panelY, panelX + panelWidth, panelY + 1, borderTop);  // Top border
            gui.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, borderBottom);  // Bottom border
            gui.fill(panelX, panelY, panelX + 1, panelY + panelHeight, borderTop);  // Left border
            gui.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, borderBottom);  // Right border
            
            // Text rendering
            gui.pose().pushPose();
            // Lifts the text to z 200, above the panel, and scales it about (x, y).
            gui.pose().translate(x, y, 200.0f);
            gui.pose().scale(scale, scale, 1.0f);
            
            // Draw "SPD" label in light blue
            gui.drawString(mc.font, label, 0, 0, finalLabelColor, true);
            
            // Draw number part in appropriate color (after the label)
            int labelWidth = mc.font.width(label);
            // The label width is measured unscaled because the number is drawn inside the same
            // scaled pose.
            gui.drawString(mc.font, numbers, labelWidth, 0, finalNumberColor, true);
            
            gui.pose().popPose();
            
        } catch (Throwable t) {
            // Any failure while building or drawing the panel is logged with its message through
            // the debug channel, and the frame goes on without this label.
            CobblemonBattleInfoClient.debug("[StatStageRenderer] Error rendering speed range: {}", t.getMessage());
        }
    }
}
