/*
 * Draws a hover panel during a battle that lists which attacking types hit the hovered Pokemon
 * hard, which it resists or is immune to, and, in formats with more than one Pokemon per side, its
 * stat stage changes. init registers a per-frame HUD callback that checks the mouse against tile
 * rectangles computed from the battle format, resolves the hovered Pokemon's types, and passes
 * them to renderWeaknessPanel. Types come first from an optional randomizer class found by
 * reflection, then from TypeIconRenderer, then from the Pokemon's own getTypes method, with
 * reflective lookups cached in static maps. The panel sorts the 18 attack types through TypeChart
 * into reused thread-local lists, sizes itself from the rows it will draw, stays on screen, and
 * draws rows with scaled labels and icons cut from a type sprite sheet.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class WeaknessTooltipRenderer {
    private static final int TILE_WIDTH = 140;
    private static final int COMPACT_TILE_WIDTH = 128;
    private static final int TILE_HEIGHT = 40;
    private static final int COMPACT_TILE_HEIGHT = 28;
    private static final int HORIZONTAL_INSET = 12;
    private static final int VERTICAL_INSET = 10;
    private static final int HORIZONTAL_SPACING = 4;
    /**
     * Non-compact spacing equals TILE_HEIGHT, so single-format tiles touch with no gap; compact
     * spacing 30 against a height of 28 leaves 2 pixels between tiles.
     */
    private static final int VERTICAL_SPACING = 40;
    private static final int COMPACT_VERTICAL_SPACING = 30;

    /**
     * The sheet is one row of square icons in TYPE_ORDER order: 18 types times ICON_SIZE 36 gives
     * the 648-pixel width below, so adding a type means changing the sheet width too.
     */
    private static final ResourceLocation TYPE_SPRITE_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");
    private static final int ICON_SIZE = 36; // Sprite sheet icon size
    private static final int SPRITE_SHEET_WIDTH = 648;
    /**
     * Each 36-pixel sprite cell is drawn shrunk into a 10-pixel square, and rows place icons 11
     * pixels apart, leaving a 1-pixel gap.
     */
    private static final int DISPLAY_ICON_SIZE = 10;
    /**
     * Stat lines are drawn under a 0.6 pose scale, so their layout math divides screen coordinates
     * by this factor and multiplies widths by it.
     */
    private static final float STAT_STAGE_SCALE = 0.6f;
    private static final int STAT_STAGE_LINE_SPACING = 7;
    private static final int STAT_PIP_WIDTH = 4;
    private static final int STAT_PIP_GAP = 1;
    /**
     * Stage magnitudes above this are clamped, so a change of 8 still fills only 6 pips.
     */
    private static final int STAT_MAX_PIPS = 6;
    private static final int PANEL_BACKGROUND = 0xE0101828;
    private static final int PANEL_TOP_STRIP = 0x4E24344A;
    private static final int PANEL_BOTTOM_STRIP = 0x3A1F2F42;
    private static final int PANEL_BODY_VEIL = 0x4610182A;
    private static final int PANEL_HEADER_GLOW = 0x74CCDCF2;
    private static final int PANEL_INNER_FRAME = 0x52D6E0EF;
    /**
     * Background tints for the rows, chosen by multiplier group; PANEL_ROW_EDGE is the thin accent
     * at the left of plain rows and of the stat block.
     */
    private static final int PANEL_ROW_4X = 0x312C223A;
    private static final int PANEL_ROW_2X = 0x2E2A2436;
    private static final int PANEL_ROW_HALF = 0x262F2538;
    private static final int PANEL_ROW_QUARTER = 0x00242D3A;
    private static final int PANEL_ROW_0X = 0x32232531;
    private static final int PANEL_ROW_STAT = 0x2A1A2738;
    private static final int PANEL_ROW_EDGE = 0x82CBDCF8;
    private static final int PANEL_LABEL_SHADOW = 0x8A10182A;
    private static final int PANEL_LABEL_PLATE_BASE = 0xB0101828;
    private static final int PANEL_LABEL_PLATE_HIGHLIGHT = 0x26FFFFFF;
    private static final int PANEL_ROW_INSET = 5;
    /**
     * Content sits 2 pixels inside the row inset, giving 7 pixels from each panel edge, which the
     * panel width formula counts on both sides.
     */
    private static final int PANEL_CONTENT_INSET = PANEL_ROW_INSET + 2;

    // Type order from types.png sprite sheet
    private static final String[] TYPE_ORDER = {
        "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
        "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark",
        "steel", "fairy"
    };
    /**
     * Maps each lowercase type name to its column in the sprite sheet; filled once in the static
     * block and only read after that.
     */
    private static final Map<String, Integer> TYPE_INDEX = new HashMap<>();

    // Cache reflection lookups for hot-path calls.
    private static final Map<Class<?>, Method> GET_UUID_METHOD_CACHE = new HashMap<>();
    /**
     * Classes known to lack the method are remembered here so getMethod and its exception are not
     * repeated every frame for them.
     */
    private static final Set<Class<?>> GET_UUID_METHOD_MISS = new HashSet<>();
    private static final Map<Class<?>, Method> GET_TYPES_METHOD_CACHE = new HashMap<>();
    private static final Set<Class<?>> GET_TYPES_METHOD_MISS = new HashSet<>();
    /**
     * The randomizer lookup runs at most once: checked is set before the attempt, so a failed
     * lookup is never retried and available stays false.
     */
    private static boolean randomizerReflectionChecked = false;
    private static boolean randomizerReflectionAvailable = false;
    private static Class<?> randomizerClientClass;
    private static Method randomizerGetWildPokemonTypes;
    private static Method randomizerHasOpponentPokemonTypes;
    private static Method randomizerGetOpponentPokemonTypes;
    private static Method randomizerIsRunActive;
    private static Method randomizerIsRandomTypes;
    private static Method randomizerGetTypesForPokemon;

    // Reuse scratch lists to reduce per-frame allocations while rendering hover panels.
    private static final ThreadLocal<ArrayList<String>> SCRATCH_4X =
        ThreadLocal.withInitial(() -> new ArrayList<>(6));
    private static final ThreadLocal<ArrayList<String>> SCRATCH_2X =
        ThreadLocal.withInitial(() -> new ArrayList<>(8));
    private static final ThreadLocal<ArrayList<String>> SCRATCH_HALF =
        ThreadLocal.withInitial(() -> new ArrayList<>(8));
    private static final ThreadLocal<ArrayList<String>> SCRATCH_QUARTER =
        ThreadLocal.withInitial(() -> new ArrayList<>(6));
    private static final ThreadLocal<ArrayList<String>> SCRATCH_0X =
        ThreadLocal.withInitial(() -> new ArrayList<>(6));
    
    // Type colors for border styling
    private static final Map<String, Integer> TYPE_COLORS = new HashMap<>();
    
    static {
        // Build type index map
        for (int i = 0; i < TYPE_ORDER.length; i++) {
            // Index i becomes the horizontal sprite cell, so renderTypeIcon reads from u = i *
            // ICON_SIZE.
            TYPE_INDEX.put(TYPE_ORDER[i], i);
        }
        
        // Normal
        TYPE_COLORS.put("normal", 0xFFA8A878);
        // Fire
        TYPE_COLORS.put("fire", 0xFFF08030);
        // Water
        TYPE_COLORS.put("water", 0xFF6890F0);
        // Electric
        TYPE_COLORS.put("electric", 0xFFF8D030);
        // Grass
        TYPE_COLORS.put("grass", 0xFF78C850);
        // Ice
        TYPE_COLORS.put("ice", 0xFF98D8D8);
        // Fighting
        TYPE_COLORS.put("fighting", 0xFFC03028);
        // Poison
        TYPE_COLORS.put("poison", 0xFFA040A0);
        // Ground
        TYPE_COLORS.put("ground", 0xFFE0C068);
        // Flying
        TYPE_COLORS.put("flying", 0xFFA890F0);
        // Psychic
        TYPE_COLORS.put("psychic", 0xFFF85888);
        // Bug
        TYPE_COLORS.put("bug", 0xFFA8B820);
        // Rock
        TYPE_COLORS.put("rock", 0xFFB8A038);
        // Ghost
        TYPE_COLORS.put("ghost", 0xFF705898);
        // Dragon
        TYPE_COLORS.put("dragon", 0xFF7038F8);
        // Dark
        TYPE_COLORS.put("dark", 0xFF705848);
        // Steel
        TYPE_COLORS.put("steel", 0xFFB8B8D0);
        // Fairy
        TYPE_COLORS.put("fairy", 0xFFEE99AC);
    }

    /**
     * Does nothing unless the battle mod is loaded, so the Cobblemon classes used by the callback
     * are never touched without it.
     */
    public static void init() {
        if (!Services.PLATFORM.isModLoaded("cobblemon")) {
            return;
        }
        
        // Any Throwable from a frame is swallowed, so a failure in hit testing or drawing skips
        // that frame's panel and never breaks the rest of HUD rendering.
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> {
            try {
                renderWeaknessTooltip(guiGraphics);
            } catch (Throwable t) {
                // ignore
            }
        });
        
        CobblemonBattleInfoClient.debug("Weakness tooltip renderer initialized");
    }

    /**
     * The guards run cheapest first: config flags, then an active battle, then a free cursor. Only
     * after that are tile rectangles rebuilt from the battle format and tested against the mouse,
     * with the first hit drawing a panel and ending the frame.
     */
    private static void renderWeaknessTooltip(GuiGraphics gui) {
        if (!BattleExtrasConfig.isWeaknessTooltipEnabled()) {
            return;
        }

        // Skip when the stat tab renderer draws its own hover panels
        if (BattleStatTabRenderer.useBattleTileHoverPanels()) {
            return;
        }

        if (BattleExtrasConfig.useEdgeStatTabs()) {
            return;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // A grabbed mouse means there is no visible cursor to hover with, so no panel is drawn.
        if (mc.mouseHandler.isMouseGrabbed()) {
            return;
        }
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // Converts raw window pixels to GUI-scaled coordinates, the space the tiles are laid out
        // in; for example, raw x 960 in a 1920-wide window with a scaled width of 480 becomes 240.
        double mouseX = mc.mouseHandler.xpos() * (double)mc.getWindow().getGuiScaledWidth() / (double)mc.getWindow().getScreenWidth();
        double mouseY = mc.mouseHandler.ypos() * (double)mc.getWindow().getGuiScaledHeight() / (double)mc.getWindow().getScreenHeight();
        
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
        
        // More than one Pokemon per side switches to the smaller compact tile sizes and spacing,
        // and also turns on the stat-stage lines in the panel.
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        
        // Count opponent Pokemon
        // Note: getActiveClientBattlePokemon is a collection of the active Pokemon so the
        // amount of Pokemon can be found by counting the number of elements in the collection
        int totalOpponentPokemon = 0;
        // The counts drive reverse ordering of opponent tiles and the single-ally check below;
        // each entry counts, even one whose battle Pokemon is null.
        for (ActiveClientBattlePokemon activePokemon : opponentSide.getActiveClientBattlePokemon()) {totalOpponentPokemon++;}

        // Count player Pokemon
        int totalPlayerPokemon = 0;
        for (ActiveClientBattlePokemon pokemon : playerSide.getActiveClientBattlePokemon()) {totalPlayerPokemon++;}
        
        // Check player tiles for hover in compact mode, or when only one ally is out
        if (isCompact || totalPlayerPokemon == 1) {
            int playerSlot = 0;
            for (ClientBattleActor actor : playerSide.getActors()) {
                for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                    ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                    if (battlePokemon == null) continue;
                    
                    int tileWidth = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
                    int tileHeight = isCompact ? COMPACT_TILE_HEIGHT : TILE_HEIGHT;
                    
                    // Player tiles are on the left, stacked vertically
                    float x = HORIZONTAL_INSET;
                    // Player tiles stack downward from the top-left; in compact mode slot 1 sits
                    // at 10 + 30 = 40 and covers y 40 to 68.
                    int y = VERTICAL_INSET + playerSlot * (isCompact ? COMPACT_VERTICAL_SPACING : VERTICAL_SPACING);
                    
                    // Check if mouse is over this tile
                    if (mouseX >= x && mouseX <= x + tileWidth && mouseY >= y && mouseY <= y + tileHeight) {
                        String pokemonName = battlePokemon.getSpecies().getName();
                        List<String> types = getPokemonTypes(battlePokemon, pokemonName, "player");
                        renderWeaknessPanel(gui, (int)mouseX, (int)mouseY, types, pokemonName, "player");
                        return;
                    }
                    
                    // The slot advances only for entries that were not skipped, so a null battle
                    // Pokemon takes no vertical space.
                    playerSlot++;
                }
            }
        }
        
        // With the battle info panel enabled, only player tiles get a hover panel here
        if (BattleExtrasConfig.isBattleInfoPanelEnabled()) {
            // When the info panel is enabled, opponent tiles get no hover panel from this
            // renderer.
            return;
        }

        // Check opponent tiles for hover (top-right)
        int opponentSlot = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) continue;
                
                int tileWidth = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
                int tileHeight = isCompact ? COMPACT_TILE_HEIGHT : TILE_HEIGHT;
                int slotCount = battle.getBattleFormat().getBattleType().getSlotsPerActor();
                
                // Opponent tiles are right-aligned and laid out in reverse slot order
                float x = screenWidth - HORIZONTAL_INSET - (slotCount - (totalOpponentPokemon - opponentSlot - 1) - 1) * HORIZONTAL_SPACING - tileWidth;
                int y = VERTICAL_INSET + (totalOpponentPokemon - opponentSlot - 1) * (isCompact ? COMPACT_VERTICAL_SPACING : VERTICAL_SPACING);
                
                // Check if mouse is over this tile
                if (mouseX >= x && mouseX <= x + tileWidth && 
                    mouseY >= y && mouseY <= y + tileHeight) {
                    
                    String pokemonName = battlePokemon.getSpecies().getName();
                    List<String> types = getPokemonTypes(battlePokemon, pokemonName, "opponent");
                    renderWeaknessPanel(gui, (int)mouseX, (int)mouseY, types, pokemonName, "opponent");
                    return;
                }
                
                opponentSlot++;
            }
        }
    }

    /**
     * Returns lowercase type names, possibly empty, by trying sources in order: randomized wild
     * types; randomized opponent types for the opponent side; randomized types from an active run
     * for the player side; TypeIconRenderer's display types; and finally the Pokemon's own
     * getTypes. The first source that gives a non-empty result wins.
     */
    static List<String> getPokemonTypes(Object battlePokemon, String pokemonName, String side) {
        List<String> types = new ArrayList<>(2);
        String pokemonUUID = getPokemonUuidString(battlePokemon);

        // Without a UUID the randomizer stage is skipped entirely, since every randomizer lookup
        // except the run flags is keyed by it.
        if (pokemonUUID != null) {
            try {
                ensureRandomizerReflection();
                // Throwing this jumps to the silent catch below, so a missing randomizer does not
                // write a debug line on every hover.
                if (!randomizerReflectionAvailable) throw new ClassNotFoundException("Randomizer reflection not available");
                
                String[] wildTypes = (String[]) randomizerGetWildPokemonTypes.invoke(null, pokemonUUID);
                if (wildTypes != null && wildTypes.length > 0) {
                    // Names are lowercased with Locale.ROOT so they match the TYPE_INDEX and
                    // TYPE_COLORS keys whatever the user's locale.
                    for (String t : wildTypes) types.add(t.toLowerCase(java.util.Locale.ROOT));
                    CobblemonBattleInfoClient.debug("[WeaknessTooltip] Using wild randomized types for {}: {}", pokemonName, types);
                    return types;
                }
                
                if ("opponent".equals(side)) {
                    Boolean hasOpponentTypes = (Boolean) randomizerHasOpponentPokemonTypes.invoke(null);
                    if (hasOpponentTypes != null && hasOpponentTypes) {
                        String[] opponentTypes = (String[]) randomizerGetOpponentPokemonTypes.invoke(null, pokemonUUID);
                        if (opponentTypes != null && opponentTypes.length > 0) {
                            for (String t : opponentTypes) types.add(t.toLowerCase(java.util.Locale.ROOT));
                            CobblemonBattleInfoClient.debug("[WeaknessTooltip] Using PvP opponent randomized types for {}: {}", pokemonName, types);
                            return types;
                        }
                    }
                }
                
                if ("player".equals(side)) {
                    // Both flags are unboxed directly, so a null return throws here and ends up in
                    // the Throwable catch, which logs it and falls through to the display types.
                    if ((Boolean) randomizerIsRunActive.invoke(null) && (Boolean) randomizerIsRandomTypes.invoke(null)) {
                        String[] randomizedTypes = (String[]) randomizerGetTypesForPokemon.invoke(null, pokemonName, pokemonUUID);
                        if (randomizedTypes != null && randomizedTypes.length > 0) {
                            for (String t : randomizedTypes) types.add(t.toLowerCase(java.util.Locale.ROOT));
                            CobblemonBattleInfoClient.debug("[WeaknessTooltip] Using player randomized types for {}: {}", pokemonName, types);
                            return types;
                        }
                    }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable t) {
                CobblemonBattleInfoClient.debug("[WeaknessTooltip] Error checking randomizer types: {}", t.getMessage());
            }
        }

        // Reached when the randomizer stage was skipped, failed or gave no types; the UUID may be
        // null here.
        List<ElementalType> displayTypes = TypeIconRenderer.getDisplayTypes(
            battlePokemon,
            pokemonName,
            side,
            pokemonUUID
        );
        
        // A null result returns the empty list, which calculateEffectiveness treats as neutral
        // against every type, so no type rows are built.
        if (displayTypes == null) return types;
        
        if (!displayTypes.isEmpty()) {
            for (ElementalType t : displayTypes) types.add(t.getName().toLowerCase(java.util.Locale.ROOT));
        } else {
            // Fall back to the Pokemon's own types
            try {
                // The method is resolved per concrete class and cached; a class without a public
                // getTypes returns the still-empty list.
                Method getTypes = getCachedNoArgMethod(battlePokemon.getClass(), "getTypes", GET_TYPES_METHOD_CACHE, GET_TYPES_METHOD_MISS);
                if (getTypes == null) return types;
                Object typesObj = getTypes.invoke(battlePokemon);
                if (typesObj instanceof Iterable) {
                    for (Object t : (Iterable<?>) typesObj) {
                        // Elements that are not ElementalType are skipped rather than failing the
                        // whole lookup.
                        if (t instanceof ElementalType) types.add(((ElementalType) t).getName().toLowerCase(java.util.Locale.ROOT));
                    }
                }
            } catch (Throwable ignored) {}
        }
        return types;
    }

    /**
     * Sorts every attack type into a multiplier group against the defender's types, sizes the
     * panel from the non-empty groups and stat lines, places it near the cursor, then draws it on
     * a raised z layer. Rows are drawn in the order 4x, 2x, 0x, 0.25x, 0.5x.
     */
    static void renderWeaknessPanel(GuiGraphics gui, int mouseX, int mouseY, List<String> defenderTypes, String pokemonName, String side) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        // The battle may be null here; the panel is then treated as non-compact and no stat lines
        // are fetched.
        boolean isCompact = battle != null && battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        
        List<String> superEffective4x = SCRATCH_4X.get();
        List<String> superEffective2x = SCRATCH_2X.get();
        List<String> resistedHalf = SCRATCH_HALF.get();
        List<String> resistedQuarter = SCRATCH_QUARTER.get();
        List<String> immune = SCRATCH_0X.get();

        // The lists are thread-local scratch reused across calls, so they must be emptied before
        // any type is added.
        superEffective4x.clear();
        superEffective2x.clear();
        resistedHalf.clear();
        resistedQuarter.clear();
        immune.clear();
        
        // Only show resistances for player Pokemon (side = "player")
        // Both sides always show immunities; resist rows are owner-only.
        boolean showResistances = "player".equals(side);
        // Going through TYPE_ORDER keeps icons in each row in sprite-sheet order. Thresholds are
        // tested top down: exactly 0 is immune, 4 or more is 4x, 2 or more is 2x, 0.25 or less is
        // quarter, below 1 is half, and neutral 1.0 goes nowhere. The resistance branches apply
        // only to the player side, so an opponent's 0.5x types are dropped.
        for (String attackType : TYPE_ORDER) {
            float effectiveness = calculateEffectiveness(attackType, defenderTypes);
            if (effectiveness == 0) {
                immune.add(attackType);
            } else if (effectiveness >= 4.0f) {
                superEffective4x.add(attackType);
            } else if (effectiveness >= 2.0f) {
                superEffective2x.add(attackType);
            } else if (showResistances && effectiveness <= 0.25f) {
                resistedQuarter.add(attackType);
            } else if (showResistances && effectiveness < 1.0f) {
                resistedHalf.add(attackType);
            }
        }
        
        // Stat-stage lines below type rows, only in formats with more than one Pokemon per side.
        Map<String, Integer> stats = null;
        boolean hasStatChanges = false;
        if (isCompact) {
            // Stat stages are looked up by side and species name.
            stats = BattleMessageSubscriber.getStatStagesForPokemon(side, pokemonName);
            hasStatChanges = hasNonZeroStatChange(stats);
        }

        boolean hasWeaknessRows = !superEffective4x.isEmpty() || !superEffective2x.isEmpty();
        // For the player, immunities belong to the resistance group; for an opponent they form
        // their own group. This decides both whether the panel is drawn and where the section gap
        // goes.
        boolean hasResistanceRows = showResistances && (!resistedHalf.isEmpty() || !resistedQuarter.isEmpty() || !immune.isEmpty());
        boolean hasImmunityRows = !showResistances && !immune.isEmpty();

        // Don't show panel if no data
        if (!hasWeaknessRows && !hasResistanceRows && !hasImmunityRows && !hasStatChanges) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        
        // Calculate panel dimensions
        int rowContentWidth = 0;
        if (!superEffective4x.isEmpty()) {
            // Each label is measured with the same styling flag that renderCompactRow later uses,
            // so the widest row decides the panel width.
            rowContentWidth = Math.max(rowContentWidth, getCompactRowContentWidth(mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x4"), superEffective4x.size(), showResistances));
        }
        if (!superEffective2x.isEmpty()) {
            rowContentWidth = Math.max(rowContentWidth, getCompactRowContentWidth(mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x2"), superEffective2x.size(), showResistances));
        }
        if (showResistances && !resistedHalf.isEmpty()) {
            rowContentWidth = Math.max(rowContentWidth, getCompactRowContentWidth(mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x05"), resistedHalf.size(), true));
        }
        if (showResistances && !resistedQuarter.isEmpty()) {
            rowContentWidth = Math.max(rowContentWidth, getCompactRowContentWidth(mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x025"), resistedQuarter.size(), true));
        }
        if (!immune.isEmpty()) {
            rowContentWidth = Math.max(rowContentWidth, getCompactRowContentWidth(mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x0"), immune.size(), showResistances));
        }
        
        // Label + icons + border cushion
        int panelWidth = Math.max(64, rowContentWidth + PANEL_CONTENT_INSET * 2 + 2);
        // Starting padding; the matching 4 at the bottom is added after the stat lines.
        int panelHeight = 6;

        int rowCount = 0;
        if (!superEffective4x.isEmpty()) rowCount++;
        if (!superEffective2x.isEmpty()) rowCount++;
        if (showResistances) {
            if (!resistedHalf.isEmpty()) rowCount++;
            if (!resistedQuarter.isEmpty()) rowCount++;
            if (!immune.isEmpty()) rowCount++;
        } else if (!immune.isEmpty()) {
            rowCount++;
        }

        int rowGap = 2;
        int sectionGap = PANEL_ROW_INSET;
        boolean showResistanceSeparator = hasWeaknessRows && hasResistanceRows;
        // Each type row takes 12 pixels with 2-pixel gaps between rows. A player panel with 2x,
        // 0.5x and 0x rows gives 6 + 36 + 4 = 46, plus the 5-pixel section gap for 51, and the
        // final 4 brings it to 55.
        panelHeight += rowCount * 12;
        if (rowCount > 1) {
            panelHeight += (rowCount - 1) * rowGap;
        }
        if (showResistanceSeparator) {
            panelHeight += sectionGap;
        }

        // Counts the same non-zero entries that renderStatStages draws, so the reserved height
        // matches the lines drawn.
        int statStageLines = 0;
        int statWidth = 0;
        if (hasStatChanges) {
            for (Integer val : stats.values()) {
                if (val != null && val != 0) statStageLines++;
            }
            
            if (statStageLines > 0) {
                panelHeight += sectionGap; // Gap
                panelHeight += statStageLines * STAT_STAGE_LINE_SPACING;
                // The 8 extra pixels pad the scaled stat width; the panel then uses at least that
                // width plus 12.
                statWidth = getMaxStatStageRowWidth(mc, stats) + 8;
            }
        }
        panelWidth = Math.max(panelWidth, statWidth + 12);
        panelHeight += 4;

        // Position panel near mouse, but keep on screen
        int panelX = mouseX - panelWidth - 8;
        int panelY = mouseY + 8;
        
        if (panelX < 4) {
            panelX = mouseX + 12;
        }
        if (panelX + panelWidth > screenWidth - 4) {
            panelX = screenWidth - panelWidth - 4;
        }
        if (panelY + panelHeight > screenHeight - 4) {
            panelY = mouseY - panelHeight - 8;
        }
        if (panelY < 4) {
            panelY = 4;
        }
        
        // Get border color based on primary type
        int borderColor = defenderTypes.isEmpty() ? 0xFF808080 : TYPE_COLORS.getOrDefault(defenderTypes.get(0), 0xFF808080);
        // The border gradient runs from the type color to a 60% brightness version of it.
        int borderColorDark = darkenColor(borderColor, 0.6f);
        
        // Depth testing and depth writes are turned off and blending on so the panel draws over
        // world and HUD elements; all three are restored after popPose.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        gui.pose().pushPose();
        // Pushing the pose forward by 6000 in z keeps the panel above other GUI elements drawn in
        // the same frame.
        gui.pose().translate(0, 0, 6000);

        // Draw rounded panel with a compact battle-style gradient shell.
        drawRoundedTooltipBox(gui, panelX, panelY, panelWidth, panelHeight, PANEL_BACKGROUND, borderColor, borderColorDark);
        // Overlays go on after the box so their translucent strips tint its background.
        drawPanelOverlays(gui, panelX, panelY, panelWidth, panelHeight, borderColor, borderColorDark);

        // Render content from top
        int currentY = panelY + PANEL_ROW_INSET;
        boolean needsSeparator = false;
        
        // 4x Weakness (super effective)
        if (!superEffective4x.isEmpty()) {
            // The row gap is added only between rows, matching the (rowCount - 1) * rowGap
            // reserved in the height.
            if (needsSeparator) currentY += rowGap;
            renderCompactRow(gui, mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x4"), superEffective4x, panelX, currentY, panelWidth, PANEL_ROW_4X, 0xFFFA9A9A, showResistances);
            currentY += 12;
            needsSeparator = true;
        }
        
        // 2x Weakness (super effective)
        if (!superEffective2x.isEmpty()) {
            if (needsSeparator) currentY += rowGap;
            // Row labels come from translation keys, so their width depends on the active
            // language.
            renderCompactRow(gui, mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x2"), superEffective2x, panelX, currentY, panelWidth, PANEL_ROW_2X, 0xFFFFC77C, showResistances); // Yellow
            currentY += 12;
            needsSeparator = true;
        }

        // The section gap separates weakness rows from resistance and immunity rows, and is added
        // only when both groups exist, as in the height.
        if (showResistanceSeparator) {
            currentY += sectionGap;
        }

        // 0x Immune/No Effect
        if (!immune.isEmpty()) {
            if (needsSeparator) currentY += rowGap;
            // Passing showResistances styles the immunity row like the player's resistance rows,
            // and like the plain weakness rows for an opponent.
            renderCompactRow(gui, mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x0"), immune, panelX, currentY, panelWidth, PANEL_ROW_0X, 0xFFBCC5D2, showResistances);
            currentY += 12;
            needsSeparator = true;
        }

        // 0.25x Resistance (owner-only)
        if (showResistances) {
            // The quarter row is drawn before the half row, the reverse of the order used when
            // measuring widths; only the widths matter there.
            if (!resistedQuarter.isEmpty()) {
                if (needsSeparator) currentY += rowGap;
                renderCompactRow(gui, mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x025"), resistedQuarter, panelX, currentY, panelWidth, PANEL_ROW_QUARTER, 0xFF8FD7FF, true); // Light blue
                currentY += 12;
                needsSeparator = true;
            }

            // 0.5x Resistance
            if (!resistedHalf.isEmpty()) {
                if (needsSeparator) currentY += rowGap;
                renderCompactRow(gui, mc, Component.translatable("tooltip.cobblemon-battle-extras.weakness.multiplier.x05"), resistedHalf, panelX, currentY, panelWidth, PANEL_ROW_HALF, 0xFF92E2A8, true);
                currentY += 12;
                needsSeparator = true;
            }
        }
        
        // Stat stages
        if (hasStatChanges) {
            // Only 3 pixels separate type rows from the stat block here, while the height reserved
            // 5, so the bottom padding grows by the difference.
            if (needsSeparator) currentY += 3; // Small separator gap
            
            int rowHeight = statStageLines * STAT_STAGE_LINE_SPACING;
            // The stat background extends 1 pixel above and below the lines, with a 1-pixel accent
            // edge on its left.
            gui.fill(panelX + 3, currentY - 1, panelX + panelWidth - 3, currentY + rowHeight + 1, PANEL_ROW_STAT);
            gui.fill(panelX + 3, currentY - 1, panelX + 4, currentY + rowHeight + 1, PANEL_ROW_EDGE);
            
            // The x offset of 4 places the stat text just right of that accent edge.
            renderStatStages(gui, mc, stats, panelX + 4, currentY);
        }
        
        gui.pose().popPose();

        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Fills a body with its corners cut in steps of a 3-pixel radius using several overlapping
     * rectangles, then draws a 1-pixel border. The border fades from borderStart to borderEnd
     * along each edge; the top-left corner uses borderStart, the bottom-right borderEnd, and the
     * other two an even mix of both.
     */
    private static void drawRoundedTooltipBox(GuiGraphics gui, int x, int y, int width, int height, int backgroundColor, int borderStart, int borderEnd) {
        int r = 3; // Corner radius
        
        // Core background
        gui.fill(x + r, y + r, x + width - r, y + height - r, backgroundColor);
        gui.fill(x + r, y + 1, x + width - r, y + r, backgroundColor);
        gui.fill(x + r, y + height - r, x + width - r, y + height - 1, backgroundColor);
        gui.fill(x + 1, y + r, x + r, y + height - r, backgroundColor);
        gui.fill(x + width - r, y + r, x + width - 1, y + height - r, backgroundColor);
        
        // Diagonal corners (smooth-ish step)
        gui.fill(x + 2, y + 2, x + r, y + r, backgroundColor);
        gui.fill(x + width - r, y + 2, x + width - 2, y + r, backgroundColor);
        gui.fill(x + 2, y + height - r, x + r, y + height - 2, backgroundColor);
        gui.fill(x + width - r, y + height - r, x + width - 2, y + height - 2, backgroundColor);
        
        // Gradient border
        gui.fillGradient(x + r, y, x + width - r, y + 1, borderStart, borderEnd);
        gui.fillGradient(x + r, y + height - 1, x + width - r, y + height, borderEnd, borderStart);
        gui.fillGradient(x, y + r, x + 1, y + height - r, borderStart, borderEnd);
        gui.fillGradient(x + width - 1, y + r, x + width, y + height - r, borderEnd, borderStart);

        // Corner pixels (mixing both colors)
        gui.fill(x + 1, y + 2, x + 2, y + r, borderStart);
        gui.fill(x + 2, y + 1, x + r, y + 2, borderStart);

        int topRightColor = mixColors(borderStart, borderEnd, 0.5f);
        gui.fill(x + width - 2, y + 2, x + width - 1, y + r, topRightColor);
        gui.fill(x + width - r, y + 1, x + width - 2, y + 2, topRightColor);

        int bottomLeftColor = mixColors(borderStart, borderEnd, 0.5f);
        gui.fill(x + 1, y + height - r, x + 2, y + height - 2, bottomLeftColor);
        gui.fill(x + 2, y + height - 2, x + r, y + height - 1, bottomLeftColor);

        gui.fill(x + width - 2, y + height - r, x + width - 1, y + height - 2, borderEnd);
        gui.fill(x + width - r, y + height - 2, x + width - 2, y + height - 1, borderEnd);
    }

    /**
     * Layers translucent tints over the box: a glow fading down from the top, a darker band near
     * the bottom, horizontal strips, and a 1-pixel inner frame along the top and left. Every limit
     * is clamped so short panels do not draw inverted rectangles.
     */
    private static void drawPanelOverlays(GuiGraphics gui, int x, int y, int width, int height, int borderStart, int borderEnd) {
        // The top glow is at most 17 pixels tall and stops 2 pixels above the bottom; on a
        // 12-pixel panel it ends at y + 10.
        int topEnd = Math.min(y + 17, y + height - 2);
        if (topEnd > y + 1) {
            gui.fillGradient(x + 1, y + 1, x + width - 1, topEnd, setColorAlpha(borderStart, 0x24), setColorAlpha(borderStart, 0x08));
        }

        // The bottom gradient covers at most the last 16 pixels and never starts above the first
        // row inside the border.
        int bottomStart = Math.max(y + 1, y + height - 16);
        if (bottomStart < y + height - 1) {
            gui.fillGradient(x + 1, bottomStart, x + width - 1, y + height - 1, setColorAlpha(borderEnd, 0x06), setColorAlpha(borderEnd, 0x1E));
        }

        gui.fill(x + 3, y + 3, x + width - 3, y + 8, PANEL_TOP_STRIP);
        // Math.max keeps the bottom strip from starting above y + 8 on short panels.
        gui.fill(x + 3, Math.max(y + 8, y + height - 12), x + width - 3, y + height - 3, PANEL_BOTTOM_STRIP);
        gui.fill(x + 3, y + 9, x + width - 3, y + height - 4, PANEL_BODY_VEIL);
        gui.fill(x + 2, y + 2, x + width - 2, y + 3, PANEL_INNER_FRAME);
        gui.fill(x + 2, y + 2, x + 3, y + height - 2, PANEL_INNER_FRAME);
    }

    /**
     * Draws a 1-pixel line in the given color at alpha 0x5C, fading at both ends, with a 2x2
     * bright mark at its center.
     */
    private static void drawSeparator(GuiGraphics gui, int x, int y, int width, int color) {
        int lineColor = setColorAlpha(color, 0x5C);
        drawHorizontalLineWithFade(gui, x, x + width, y, lineColor, true, true);
        // Add a tiny highlight at center
        int centerX = x + width / 2;
        gui.fill(centerX - 1, y, centerX + 1, y + 2, setColorAlpha(0xFFFFFFFF, 0xA0));
    }

    /**
     * Blends each ARGB channel separately: ratio 0 gives color1, ratio 1 gives color2, and values
     * in between are cut down to whole numbers, so channels 0 and 255 mixed at 0.5 give 127.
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
        
        int a = (int) (a1 * (1 - ratio) + a2 * ratio);
        int r = (int) (r1 * (1 - ratio) + r2 * ratio);
        int g = (int) (g1 * (1 - ratio) + g2 * ratio);
        int b = (int) (b1 * (1 - ratio) + b2 * ratio);
        
        // Shifting alpha back into the top byte gives a negative int for alpha at or above 0x80,
        // which is the normal packed ARGB form.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Mirrors the layout of renderStatStages: label width, 3 pixels, then 6 pip slots of 5 pixels,
     * scaled by 0.6 and rounded up. An 18-pixel label gives 18 + 3 + 30 = 51, and 51 * 0.6 = 30.6
     * rounds up to 31.
     */
    private static int getMaxStatStageRowWidth(Minecraft mc, Map<String, Integer> stats) {
        int maxWidth = 0;
        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            Integer val = entry.getValue();
            if (val == null || val == 0) continue;
            
            String statLabel = abbreviateStatKey(entry.getKey());
            int labelWidth = mc.font.width(statLabel);
            int pipsWidth = STAT_MAX_PIPS * (STAT_PIP_WIDTH + STAT_PIP_GAP);
            int rowWidth = labelWidth + 3 + pipsWidth;
            
            // Scaled width
            int scaledWidth = (int)Math.ceil(rowWidth * STAT_STAGE_SCALE);
            if (scaledWidth > maxWidth) maxWidth = scaledWidth;
        }
        return maxWidth;
    }

    /**
     * Draws one line per non-zero stat: a label with a 1-pixel shadow, then six pips filled up to
     * the clamped stage, green for a rise and red for a drop. The pose is scaled by 0.6 for the
     * whole call, so screen positions are divided by the scale before drawing.
     */
    private static void renderStatStages(GuiGraphics gui, Minecraft mc, Map<String, Integer> stats, int x, int y) {
        int lineY = y;
        gui.pose().pushPose();
        gui.pose().scale(STAT_STAGE_SCALE, STAT_STAGE_SCALE, 1f);

        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            String rawKey = entry.getKey();
            Integer val = entry.getValue();
            // Zero and null entries are skipped without advancing lineY, so the drawn lines match
            // the count used for the panel height.
            if (val == null || val == 0) continue;

            String statLabel = abbreviateStatKey(rawKey);
            int absVal = Math.min(STAT_MAX_PIPS, Math.abs(val));
            boolean isPositive = val > 0;
            int filledColor = isPositive ? 0xFF55FF55 : 0xFFFF5555;
            int emptyColor = 0x66333333;
            int labelColor = 0xFFCCCCCC;

            // Coordinates within scaled context
            int scaledX = (int)(x / STAT_STAGE_SCALE);
            int scaledY = (int)(lineY / STAT_STAGE_SCALE);

            // Draw label with shadow
            int labelWidth = mc.font.width(statLabel);
            gui.drawString(mc.font, statLabel, scaledX + 1, scaledY + 1, 0x40000000, false); // Shadow
            gui.drawString(mc.font, statLabel, scaledX, scaledY, labelColor, false); // Text

            // Draw pips
            int pipStartX = scaledX + labelWidth + 3;
            int pipY = scaledY + 2;
            int pipHeight = 5;
            int pipStride = STAT_PIP_WIDTH + STAT_PIP_GAP;

            for (int i = 0; i < STAT_MAX_PIPS; i++) {
                int pipX = pipStartX + i * pipStride;
                boolean filled = i < absVal;
                
                if (filled) {
                    // Solid pip
                    gui.fill(pipX, pipY, pipX + STAT_PIP_WIDTH, pipY + pipHeight, filledColor);
                    // Glossy highlight
                    int highlight = isPositive ? 0x5000FF00 : 0x50FF0000;
                    gui.fill(pipX, pipY, pipX + STAT_PIP_WIDTH, pipY + 1, highlight);
                } else {
                    // Ghost pip
                    gui.fill(pipX, pipY, pipX + STAT_PIP_WIDTH, pipY + pipHeight, emptyColor);
                }
            }

            // lineY advances in unscaled screen pixels and is converted again on the next line, so
            // the 7-pixel spacing holds on screen.
            lineY += STAT_STAGE_LINE_SPACING;
        }

        gui.pose().popPose();
    }

    /**
     * Turns a stat key into a short label. Known short forms are returned directly; otherwise
     * keywords are searched, with the special attack and special defense checks first so
     * "special_attack" becomes SP.ATK rather than ATK. SPD maps to SP.DEF, not speed, and anything
     * unrecognized is returned uppercased and trimmed.
     */
    private static String abbreviateStatKey(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toUpperCase();
        if (s.isEmpty()) return s;
        
        switch (s) {
            case "ATK", "DEF", "SPE", "ACC", "EVA", "CRIT" -> { return s; }
            case "SP.ATK", "SP.AT", "SPATK", "SPA" -> { return "SP.ATK"; }
            case "SP.DEF", "SPDEF", "SPD" -> { return "SP.DEF"; }
        }
        
        String lower = s.toLowerCase();
        if (lower.contains("special") && lower.contains("attack")) return "SP.ATK";
        if (lower.contains("special") && lower.contains("def")) return "SP.DEF";
        if (lower.contains("attack")) return "ATK";
        if (lower.contains("defense") || lower.contains("defence")) return "DEF";
        if (lower.contains("speed")) return "SPE";
        if (lower.contains("accuracy")) return "ACC";
        if (lower.contains("evasion")) return "EVA";
        if (lower.contains("crit")) return "CRIT";
        
        return s;
    }

    /**
     * Draws one multiplier row: a 12-pixel tinted band from y - 1 to y + 11, an edge accent, a
     * label scaled to 0.8 with a shadow, and type icons 11 pixels apart. The label plate and icons
     * are centered in the row but never start left of the content edge. The enhanced style adds a
     * tinted label plate 8 pixels wider than the label and widens the label gap from 2 to 4.
     */
    private static void renderCompactRow(GuiGraphics gui, Minecraft mc, Component label, List<String> types, int x, int y, int panelWidth, int rowColor, int labelColor, boolean enhancedStyle) {
        // Explicitly reset shader color before sprite/type icon rendering
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int rowTop = y - 1;
        int rowBottom = y + 10 + 1;
        int rowLeft = x + PANEL_ROW_INSET;
        int rowRight = x + panelWidth - PANEL_ROW_INSET;

        gui.fill(rowLeft, rowTop, rowRight, rowBottom, rowColor);
        if (enhancedStyle) {
            gui.fill(rowLeft, rowTop, rowLeft + 2, rowBottom, setColorAlpha(labelColor, 0x6E));
        } else {
            gui.fill(rowLeft, rowTop, rowLeft + 1, rowBottom, PANEL_ROW_EDGE);
        }
        
        int iconSpacing = 11;
        // Measured and rounded up the same way as in getCompactRowContentWidth, so the row content
        // never exceeds the width the panel was sized for.
        int labelWidth = (int)Math.ceil(mc.font.width(label) * 0.8f);
        int iconsWidth = types.size() * iconSpacing;
        int labelPlateWidth = enhancedStyle ? labelWidth + 8 : labelWidth;
        int labelGap = enhancedStyle ? 4 : 2;
        int totalWidth = labelPlateWidth + labelGap + iconsWidth;
        int contentLeft = rowLeft + 2;
        int contentRight = rowRight - 2;
        int availableWidth = Math.max(0, contentRight - contentLeft);
        // The content is centered in the space left; with panelWidth 100 the content runs from x +
        // 7 to x + 93, 86 pixels, so a 60-pixel row starts at x + 20. When the content is wider,
        // it starts at the left edge instead of going negative.
        int startX = Math.max(contentLeft, contentLeft + (availableWidth - totalWidth) / 2);
        int labelDrawX = enhancedStyle ? startX + 4 : startX;
        int labelYOffset = 2;

        if (enhancedStyle) {
            int labelPlateX = startX;
            int labelPlateY = rowTop + 1;
            int labelPlateBottom = rowBottom - 1;
            // The plate mixes the dark base with 35% of the label color at low alpha, so each
            // multiplier's plate takes on a trace of its hue.
            int labelPlateColor = mixColors(PANEL_LABEL_PLATE_BASE, setColorAlpha(labelColor, 0x3A), 0.35f);
            gui.fill(labelPlateX, labelPlateY, labelPlateX + labelPlateWidth, labelPlateBottom, labelPlateColor);
            gui.fill(labelPlateX, labelPlateY, labelPlateX + 1, labelPlateBottom, setColorAlpha(labelColor, 0x82));
            gui.fillGradient(labelPlateX + 1, labelPlateY, labelPlateX + labelPlateWidth, labelPlateY + 1, PANEL_LABEL_PLATE_HIGHLIGHT, 0x00FFFFFF);
        }
        
        gui.pose().pushPose();
        gui.pose().translate(labelDrawX, y + labelYOffset, 0);
        gui.pose().scale(0.8f, 0.8f, 1.0f);
        gui.drawString(mc.font, label, 1, 1, PANEL_LABEL_SHADOW, false);
        gui.drawString(mc.font, label, 0, 0, labelColor, false);
        gui.pose().popPose();
        
        // Ensure everything is flushed before texture switch
        gui.flush();
        
        // Re-assert color for sprite rendering
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        int iconsStartX = startX + labelPlateWidth + labelGap;
        for (int i = 0; i < types.size(); i++) {
            renderTypeIcon(gui, types.get(i), iconsStartX + i * iconSpacing, y);
        }
    }

    /**
     * Must match the width arithmetic in renderCompactRow; the panel width is built from this, so
     * any change to one must be made to the other.
     */
    private static int getCompactRowContentWidth(Minecraft mc, Component label, int typeCount, boolean enhancedStyle) {
        int iconSpacing = 11;
        int labelWidth = (int)Math.ceil(mc.font.width(label) * 0.8f);
        int labelPlateWidth = enhancedStyle ? labelWidth + 8 : labelWidth;
        int labelGap = enhancedStyle ? 4 : 2;
        int iconsWidth = typeCount * iconSpacing;
        return labelPlateWidth + labelGap + iconsWidth;
    }

    /**
     * Draws a 1-pixel line whose ends fade to transparent. The fade length is a third of the
     * width, kept between 2 and 10: 60 pixels gives 10 and 4 pixels gives 2. The right fade never
     * starts before the left fade ends, and a solid middle is drawn only if room is left.
     */
    private static void drawHorizontalLineWithFade(GuiGraphics gui, int startX, int endX, int y, int color, boolean fadeLeft, boolean fadeRight) {
        int width = endX - startX;
        if (width <= 0) {
            return;
        }

        // Reapplying the color's own alpha leaves it unchanged; the fades run between this and the
        // same RGB at alpha 0.
        int opaque = setColorAlpha(color, (color >>> 24) & 0xFF);
        int transparent = setColorAlpha(color, 0);
        int fadeWidth = Math.min(10, Math.max(2, width / 3));

        int solidStart = startX;
        int solidEnd = endX;

        if (fadeLeft) {
            int leftFadeEnd = Math.min(endX, startX + fadeWidth);
            gui.fillGradient(startX, y, leftFadeEnd, y + 1, transparent, opaque);
            solidStart = leftFadeEnd;
        }

        if (fadeRight) {
            int rightFadeStart = Math.max(solidStart, endX - fadeWidth);
            gui.fillGradient(rightFadeStart, y, endX, y + 1, opaque, transparent);
            solidEnd = rightFadeStart;
        }

        if (solidEnd > solidStart) {
            gui.fill(solidStart, y, solidEnd, y + 1, opaque);
        }
    }

    /**
     * Replaces the top byte with the low 8 bits of alpha and keeps RGB, so 0x80 on an opaque color
     * gives that color at half alpha.
     */
    private static int setColorAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Blits the 36x36 cell for the type from the 648x36 sheet, scaled into a 10x10 square; water
     * at index 2 reads from u = 72. Names not in TYPE_ORDER draw nothing.
     */
    private static void renderTypeIcon(GuiGraphics gui, String typeName, int x, int y) {
        int typeIndex = getTypeIndex(typeName);
        if (typeIndex < 0) return;

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        int u = typeIndex * ICON_SIZE;
        gui.blit(TYPE_SPRITE_SHEET,
            x, y,
            DISPLAY_ICON_SIZE, DISPLAY_ICON_SIZE,
            u, 0,
            ICON_SIZE, ICON_SIZE,
            SPRITE_SHEET_WIDTH, ICON_SIZE
        );
    }

    /**
     * Lookups are lowercased, so any capitalization works; null, blank and unknown names give -1.
     */
    private static int getTypeIndex(String typeName) {
        if (typeName == null || typeName.isBlank()) return -1;
        Integer index = TYPE_INDEX.get(typeName.toLowerCase(java.util.Locale.ROOT));
        return index != null ? index : -1;
    }

    /**
     * An empty type list is neutral, 1.0, against everything. Only the first two types are passed
     * to TypeChart, with null for the second when there is just one.
     */
    private static float calculateEffectiveness(String attackType, List<String> defenderTypes) {
        if (defenderTypes.isEmpty()) {
            return 1.0f;
        }

        String defenderType1 = defenderTypes.get(0);
        String defenderType2 = defenderTypes.size() > 1 ? defenderTypes.get(1) : null;

        return TypeChart.getEffectivenessAgainstTypes(attackType, defenderType1, defenderType2);
    }

    /**
     * Scales RGB by the factor and keeps alpha; at 0.6 a channel of 240 becomes 144.
     */
    private static int darkenColor(int color, float factor) {
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * factor);
        int g = (int)(((color >> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * True if any entry is non-null and non-zero; a null or empty map gives false.
     */
    private static boolean hasNonZeroStatChange(Map<String, Integer> stats) {
        if (stats == null || stats.isEmpty()) {
            return false;
        }
        for (Integer value : stats.values()) {
            if (value != null && value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls a public no-arg getUuid by reflection and returns its string form. Any failure or
     * missing method gives null, which makes getPokemonTypes skip the randomizer stage.
     */
    private static String getPokemonUuidString(Object battlePokemon) {
        if (battlePokemon == null) return null;
        try {
            Method getUuid = getCachedNoArgMethod(battlePokemon.getClass(), "getUuid", GET_UUID_METHOD_CACHE, GET_UUID_METHOD_MISS);
            if (getUuid == null) return null;
            Object uuidObj = getUuid.invoke(battlePokemon);
            return uuidObj != null ? uuidObj.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds a public no-arg method, including inherited ones, and caches the result per concrete
     * class. Hits are stored in cache and misses in misses, so each class is looked up at most
     * once; the method name is not part of the key, so each name needs its own pair of
     * collections.
     */
    private static Method getCachedNoArgMethod(Class<?> clazz, String methodName, Map<Class<?>, Method> cache, Set<Class<?>> misses) {
        if (clazz == null) {
            return null;
        }
        if (misses.contains(clazz)) {
            return null;
        }

        Method method = cache.get(clazz);
        if (method != null) {
            return method;
        }

        try {
            method = clazz.getMethod(methodName);
            cache.put(clazz, method);
            return method;
        } catch (NoSuchMethodException ignored) {
            misses.add(clazz);
            return null;
        }
    }

    /**
     * Resolves the randomizer class and all six of its methods by name; they are later called as
     * static methods with a null receiver. Available becomes true only if every lookup succeeds,
     * and because the checked flag is set first, any failure stays final for the session.
     */
    private static void ensureRandomizerReflection() {
        if (randomizerReflectionChecked) {
            return;
        }

        randomizerReflectionChecked = true;
        try {
            randomizerClientClass = Class.forName("cobblemon.randomizer.client.RandomizerClient");
            randomizerGetWildPokemonTypes = randomizerClientClass.getMethod("getWildPokemonTypes", String.class);
            randomizerHasOpponentPokemonTypes = randomizerClientClass.getMethod("hasOpponentPokemonTypes");
            randomizerGetOpponentPokemonTypes = randomizerClientClass.getMethod("getOpponentPokemonTypes", String.class);
            randomizerIsRunActive = randomizerClientClass.getMethod("isRunActive");
            randomizerIsRandomTypes = randomizerClientClass.getMethod("isRandomTypes");
            randomizerGetTypesForPokemon = randomizerClientClass.getMethod("getTypesForPokemon", String.class, String.class);
            randomizerReflectionAvailable = true;
        } catch (Throwable ignored) {
            randomizerReflectionAvailable = false;
        }
    }
}
