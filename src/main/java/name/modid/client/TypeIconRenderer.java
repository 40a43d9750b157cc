/*
 * Draws each active battler's elemental types as small icons on the battle HUD, along with a Mega
 * marker and a hover tooltip, using Cobblemon's client battle state. init registers a HUD callback
 * that runs renderTypeIcons every frame. That method walks the player side and then the opponent
 * side, works out a screen anchor for each active Pokémon, asks getDisplayTypes which types to
 * show, and picks the stellar, typeless or normal icon path. getDisplayTypes layers battle-message
 * effects over base types, which it finds through a chain of reflective lookups, the randomizer
 * client class and loaded entities. Results are cached per side and Pokémon for 75 ms in a shared
 * concurrent map, and the randomizer and ElementalTypes method handles are looked up once and kept
 * in static fields.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class TypeIconRenderer {

    /**
     * Holds the text and border color of the single type tooltip drawn at the end of a frame; the
     * render helpers create one only when the mouse is over an icon.
     */
    private static final class TypeTooltipData {
        private final Component text;
        private final int borderColor;

        private TypeTooltipData(Component text, int borderColor) {
            this.text = text;
            this.borderColor = borderColor;
        }
    }

    /**
     * One cached getDisplayTypes result. expiresAt is an absolute System.currentTimeMillis value;
     * once it has passed, the entry is ignored and recomputed.
     */
    private static final class CachedDisplayTypes {
        private final long expiresAt;
        private final List<ElementalType> types;

        private CachedDisplayTypes(long expiresAt, List<ElementalType> types) {
            this.expiresAt = expiresAt;
            this.types = types;
        }
    }

    /**
     * Cache lifetime in milliseconds. At 60 frames per second a cached list is reused for about
     * four or five frames, so changes recorded from battle messages show up within that window.
     */
    private static final long DISPLAY_TYPES_CACHE_TTL_MS = 75L;
    /**
     * Keyed by buildDisplayTypesCacheKey and overwritten on each recompute. ConcurrentHashMap
     * keeps concurrent get and put calls from corrupting the map.
     */
    private static final Map<String, CachedDisplayTypes> DISPLAY_TYPES_CACHE = new ConcurrentHashMap<>();

    // Cobblemon type sprite sheet: 648x36 (18 types × 36px each)
    // Each type icon is 36x36 pixels
    private static final ResourceLocation TYPE_SPRITE_SHEET = 
        ResourceLocation.parse("cobblemon:textures/gui/types.png");

    /**
     * Folder holding one Tera icon per type from the mega_showdown mod; a file name is the
     * lower-case type name plus .png, for example fire.png.
     */
    private static final String MEGA_SHOWDOWN_TERA_PATH = "mega_showdown:textures/gui/summary/tera_types/";
    /**
     * Read once when the class loads; the row and column renderers draw Tera icons only when this
     * is true.
     */
    private static final boolean MEGA_SHOWDOWN_LOADED =
            Services.PLATFORM.isModLoaded("mega_showdown");

    /**
     * Guards ensureRandomizerReflection so the class lookup runs once; AVAILABLE becomes true only
     * when every required method was found.
     */
    private static boolean RANDOMIZER_REFLECTION_CHECKED = false;
    private static boolean RANDOMIZER_REFLECTION_AVAILABLE = false;
    /**
     * Static methods of the randomizer client class, filled by ensureRandomizerReflection and
     * invoked with a null receiver. RANDOMIZER_GET_TYPES_FOR_SPECIES is optional and may stay null
     * even when AVAILABLE is true.
     */
    private static java.lang.reflect.Method RANDOMIZER_HAS_OPPONENT_TYPES;
    private static java.lang.reflect.Method RANDOMIZER_GET_OPPONENT_TYPES;
    private static java.lang.reflect.Method RANDOMIZER_GET_WILD_TYPES;
    private static java.lang.reflect.Method RANDOMIZER_IS_RUN_ACTIVE;
    private static java.lang.reflect.Method RANDOMIZER_IS_RANDOM_TYPES;
    private static java.lang.reflect.Method RANDOMIZER_GET_TYPES_FOR_POKEMON;
    private static java.lang.reflect.Method RANDOMIZER_GET_TYPES_FOR_SPECIES;
    /**
     * Type ids that parseRandomizerTypeSuffix tries as prefixes of a showdown id suffix, listed
     * from eight letters down to three.
     */
    private static final String[] RANDOMIZER_TYPE_IDS = {
        "electric", "fighting", "psychic", "poison", "ground", "dragon",
        "normal", "flying", "ghost", "steel", "grass", "water", "fairy",
        "rock", "dark", "fire", "bug", "ice"
    };

    /**
     * Same once-only pattern as the randomizer flags, applied to the ElementalTypes.get(String)
     * lookup that stringToElementalType uses.
     */
    private static boolean ELEMENTAL_TYPES_REFLECTION_CHECKED = false;
    private static boolean ELEMENTAL_TYPES_REFLECTION_AVAILABLE = false;
    private static java.lang.reflect.Method ELEMENTAL_TYPES_GET_METHOD;

    /**
     * 64x64 source texture that renderMegaIcon draws scaled down to 8x8.
     */
    private static final ResourceLocation MEGA_ICON = 
        ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");
    private static final int MEGA_ICON_SIZE = 64;
    private static final int MEGA_ICON_DISPLAY_SIZE = 8;  // 8x8 display

    /**
     * Pixel offsets that renderMegaIcon adds to its base position. The player pair applies to
     * two-type rows; the opponent pairs apply to two-type and one-type rows.
     */
    private static int MEGA_ICON_OFFSET_X_PLAYER = 14;
    private static int MEGA_ICON_OFFSET_Y_PLAYER = -15;
    
    private static int MEGA_ICON_OFFSET_X_OPPONENT = 30;
    private static int MEGA_ICON_OFFSET_Y_OPPONENT = -15;
    private static int MEGA_ICON_OFFSET_X_OPPONENT_SINGLE = 15;
    private static int MEGA_ICON_OFFSET_Y_OPPONENT_SINGLE = -15;

    /**
     * Tooltip border colors for the stellar and typeless icons, which have no ElementalType hue to
     * take a color from.
     */
    private static final int STELLAR_TOOLTIP_BORDER = 0xFFD9B34D;
    private static final int TYPELESS_TOOLTIP_BORDER = 0xFF8FA0B5;

    /**
     * Each source icon is a 36x36 cell of the sprite sheet. The cell for a type starts at
     * getTextureXMultiplier() times 36, so multiplier 3 samples u from 108 to 143.
     */
    private static final int ICON_WIDTH = 36;
    private static final int ICON_HEIGHT = 36;
    private static final int SPRITE_SHEET_WIDTH = 648; // 18 icons × 36px wide each
    private static final int SPRITE_SHEET_HEIGHT = 36;

    /**
     * Separate 36x36 texture for a Pokémon left with no type; it is drawn at DISPLAY_SIZE.
     */
    private static final ResourceLocation TYPELESS_ICON =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/typeless.png");
    private static final int TYPELESS_ICON_SIZE = 36;
    private static final int TERA_ICON_SIZE = 32;

    /**
     * On-screen sizes are 14 px for normal icons in a row and 18 px when Terastallized. Rows step
     * by size plus ICON_SPACING, so 14 px icons start 15 px apart.
     */
    private static final int DISPLAY_SIZE = 14;
    private static final int TERA_DISPLAY_SIZE = 18;
    private static final int ICON_SPACING = 1;

    /**
     * Registers the per-frame HUD callback. It is skipped entirely when Cobblemon is not loaded,
     * since every drawing path here reads Cobblemon's client battle classes.
     */
    public static void init() {
        if (!Services.PLATFORM.isModLoaded("cobblemon")) {
            CobblemonBattleInfoClient.debug("Cobblemon not found, type icons disabled");
            return;
        }

        // Use callback-based HUD rendering
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> {
            try {
                renderTypeIcons(guiGraphics);
            } catch (Throwable t) {
                // prevent crashes
            }
        });
        
        CobblemonBattleInfoClient.debug("Type icon renderer initialized");
    }

    /**
     * Draws every icon for one frame. Player Pokémon are laid out from the left edge and opponents
     * from the right. Each one is checked for Mega Evolution and then given its display types. It
     * is then drawn through one of three paths: a null list means Stellar; an empty list after
     * Burn Up or Double Shock means typeless; anything else becomes a row in singles or a column
     * in multi-battles.
     */
    private static void renderTypeIcons(GuiGraphics gui) {
        // Returns before any drawing when type icons are switched off, or when the battle tiles
        // are hidden or replaced by the custom top tiles layout.
        if (!BattleExtrasConfig.isTypeIconsEnabled()) return;
        if (BattleExtrasConfig.isHideBattleTilesEnabled() || BattleExtrasConfig.useCustomTopBattleTiles()) return;
        
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        
        // The compact layout applies whenever the format puts more than one Pokémon on each side,
        // such as doubles.
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        // Used as the shader alpha for every icon drawn below, so all icons fade together with the
        // battle UI.
        float opacity = BattleOpacityHelper.getBattleOpacity();
        
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // Converts the raw window cursor into GUI-scaled coordinates. A cursor at x 800 in a
        // 1920-wide window with a 480-wide scaled GUI maps to 800 * 480 / 1920 = 200.
        int mouseX = (int) (mc.mouseHandler.xpos() * screenWidth / mc.getWindow().getScreenWidth());
        int mouseY = (int) (mc.mouseHandler.ypos() * screenHeight / mc.getWindow().getScreenHeight());
        // Holds the first tooltip found this frame; later hovered icons never replace it. It is
        // drawn only after every icon, so no icon covers it.
        TypeTooltipData hoveredTypeTooltip = null;
        
        final int HORIZONTAL_INSET = 12;
        final int VERTICAL_INSET = 10;
        final int VERTICAL_SPACING = 40;
        final int COMPACT_VERTICAL_SPACING = 30;
        
        // The helper decides which side counts as the player's. That side is laid out from the
        // left edge and the other side from the right.
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
        
        // Counts only the player Pokémon that get drawn. Slots with no battle Pokémon are skipped
        // without advancing it, so later icons close the gap.
        int playerSlot = 0;
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) continue;
                
                String pokemonName = battlePokemon.getSpecies().getName();
                String pokemonUUID = battlePokemon.getUuid().toString();
                
                // Mega status is first read from battle messages, keyed by the lower-cased species
                // name. The three reflective checks below run only if that returns false. Each
                // looks for "mega" in the form name, the properties form, or the aspects text, and
                // the chain stops at the first hit.
                boolean isMegaEvolved = BattleMessageSubscriber.isMegaEvolved("player", pokemonName.toLowerCase());
                
                if (!isMegaEvolved) {
                    try {
                        // Each reflective step catches its own exception, so a method missing from
                        // this battle Pokémon class just moves on to the next check.
                        java.lang.reflect.Method getFormMethod = battlePokemon.getClass().getMethod("getForm");
                        Object form = getFormMethod.invoke(battlePokemon);
                        if (form != null) {
                            java.lang.reflect.Method getNameMethod = form.getClass().getMethod("getName");
                            String formName = (String) getNameMethod.invoke(form);
                            if (formName != null && formName.toLowerCase().contains("mega")) {
                                isMegaEvolved = true;
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                    
                    if (!isMegaEvolved) {
                        try {
                            java.lang.reflect.Method getPropsMethod = battlePokemon.getClass().getMethod("getProperties");
                            Object props = getPropsMethod.invoke(battlePokemon);
                            if (props != null) {
                                java.lang.reflect.Method getFormMethod = props.getClass().getMethod("getForm");
                                Object formName = getFormMethod.invoke(props);
                                if (formName != null) {
                                    String formStr = formName.toString();
                                    if (formStr.toLowerCase().contains("mega")) {
                                        isMegaEvolved = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    
                    if (!isMegaEvolved) {
                        try {
                            java.lang.reflect.Method getAspectsMethod = battlePokemon.getClass().getMethod("getAspects");
                            Object aspects = getAspectsMethod.invoke(battlePokemon);
                            if (aspects != null) {
                                String aspectsStr = aspects.toString().toLowerCase();
                                if (aspectsStr.contains("mega")) {
                                    isMegaEvolved = true;
                                }
                            }
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
                
                // Passing the side and UUID lets getDisplayTypes read side-specific battle
                // messages and the randomizer or entity data, and gives the cache a per-Pokémon
                // key.
                List<ElementalType> displayTypes = getDisplayTypes(battlePokemon, pokemonName, "player", pokemonUUID);
                
                int baseX, baseY;
                if (isCompact) {
                    // Multi-battles: close to left edge and aligned with Pokemon icon center
                    int actorYOffset = BattleSideHelper.getCompactActorVerticalOffset(battle, activePokemon, true);
                    baseX = 2;
                    int baseSlotY = 10 + (playerSlot * 30);
                    // Compact example: slot 1 with no actor offset gives baseY = 10 + 30 + 0 + 5 =
                    // 45, at x 2.
                    baseY = baseSlotY + actorYOffset + 5;
                } else {
                    // Singles: near top edge
                    baseX = 12;
                    // Singles example: slot 0 gives baseY = 10 + 0 + 40 = 50, at x 12; each
                    // further slot moves 40 px down.
                    baseY = 10 + (playerSlot * 40) + 40;
                }
                
                boolean isTerastallized = BattleMessageSubscriber.isTerastallized("player", pokemonName);
                
                // getDisplayTypes returns null only for a Stellar Tera type. The stellar icon is
                // drawn in place of type icons, and the Mega marker is placed as if there were one
                // type.
                if (displayTypes == null) {
                    TypeTooltipData hovered = renderStellarType(gui, baseX, baseY, opacity, mouseX, mouseY);
                    if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    
                    if (isMegaEvolved) {
                        renderMegaIcon(gui, baseX, baseY, opacity, true, 1);
                    }
                } else if (displayTypes.isEmpty() && isTypeless("player", pokemonName)) {
                    // An empty list alone is not enough here. The typeless icon is drawn only when
                    // Burn Up or Double Shock was recorded; any other empty list falls to the
                    // branch below and draws no type icon.
                    TypeTooltipData hovered = renderTypelessIcon(gui, baseX, baseY, opacity, mouseX, mouseY);
                    if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;

                    if (isMegaEvolved) {
                        renderMegaIcon(gui, baseX, baseY, opacity, true, 1);
                    }
                } else {
                    // Multi-battles stack the types in a 10 px column; singles draw them in a
                    // left-to-right row starting at baseX.
                    if (isCompact) {
                        TypeTooltipData hovered = renderTypesColumn(gui, displayTypes, baseX, baseY, opacity, isTerastallized, mouseX, mouseY);
                        if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    } else {
                        TypeTooltipData hovered = renderTypesRow(gui, displayTypes, baseX, baseY, opacity, isTerastallized, mouseX, mouseY);
                        if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    }
                    
                    if (isMegaEvolved) {
                        // The Mega marker's position depends on how many type icons were drawn, so
                        // the list size is passed through.
                        renderMegaIcon(gui, baseX, baseY, opacity, true, displayTypes.size());
                    }
                }
                
                // Advances only after a Pokémon was handled, which keeps the slots contiguous.
                playerSlot++;
            }
        }
        
        // Opponents are counted first because the compact layout places them in reverse order, and
        // that needs the total before the first one is drawn.
        int totalOpponentPokemon = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                if (activePokemon.getBattlePokemon() != null) {
                    totalOpponentPokemon++;
                }
            }
        }
        
        int opponentSlot = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                if (battlePokemon == null) continue;
                
                String pokemonName = battlePokemon.getSpecies().getName();
                String pokemonUUID = battlePokemon.getUuid().toString();
                
                boolean isMegaEvolved = BattleMessageSubscriber.isMegaEvolved("opponent", pokemonName.toLowerCase());
                if (!isMegaEvolved) {
                    try {
                        java.lang.reflect.Method getFormMethod = battlePokemon.getClass().getMethod("getForm");
                        Object form = getFormMethod.invoke(battlePokemon);
                        if (form != null) {
                            java.lang.reflect.Method getNameMethod = form.getClass().getMethod("getName");
                            String formName = (String) getNameMethod.invoke(form);
                            if (formName != null && formName.toLowerCase().contains("mega")) {
                                isMegaEvolved = true;
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                    
                    if (!isMegaEvolved) {
                        try {
                            java.lang.reflect.Method getPropsMethod = battlePokemon.getClass().getMethod("getProperties");
                            Object props = getPropsMethod.invoke(battlePokemon);
                            if (props != null) {
                                java.lang.reflect.Method getFormMethod = props.getClass().getMethod("getForm");
                                Object formName = getFormMethod.invoke(props);
                                if (formName != null) {
                                    String formStr = formName.toString();
                                    if (formStr.toLowerCase().contains("mega")) {
                                        isMegaEvolved = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    
                    if (!isMegaEvolved) {
                        try {
                            java.lang.reflect.Method getAspectsMethod = battlePokemon.getClass().getMethod("getAspects");
                            Object aspects = getAspectsMethod.invoke(battlePokemon);
                            if (aspects != null) {
                                String aspectsStr = aspects.toString().toLowerCase();
                                if (aspectsStr.contains("mega")) {
                                    isMegaEvolved = true;
                                }
                            }
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
                
                List<ElementalType> displayTypes = getDisplayTypes(battlePokemon, pokemonName, "opponent", pokemonUUID);
                
                int baseX, baseY;
                if (isCompact) {
                    int actorYOffset = BattleSideHelper.getCompactActorVerticalOffset(battle, activePokemon, false);
                    // Reverses the slot order so the first opponent takes the bottom row. With two
                    // opponents, slot 0 maps to row 1 (y 10 + 30) and slot 1 to row 0 (y 10),
                    // before the actor offset and the 5 px shift.
                    int reversedSlot = totalOpponentPokemon - opponentSlot - 1;
                    // In compact mode the column is drawn by renderTypesColumn, which extends
                    // rightward from this x, so the 10 px icons sit between screenWidth - 12 and
                    // screenWidth - 2.
                    baseX = screenWidth - 12;
                    int baseSlotY = 10 + (reversedSlot * 30);
                    baseY = baseSlotY + actorYOffset + 5;  // 5 pixels down
                } else {
                    // Singles anchor is the right end of a reversed row. With two 14 px types, the
                    // icons cover screenWidth - 44 to screenWidth - 15.
                    baseX = screenWidth - 15;
                    baseY = 10 + (opponentSlot * 40) + 40;
                }
                
                boolean isTerastallized = BattleMessageSubscriber.isTerastallized("opponent", pokemonName);
                
                if (isMegaEvolved) {
                    CobblemonBattleInfoClient.debug("[TypeIconRenderer] OPPONENT Pokemon: {} - MEGA DETECTED!", pokemonName);
                }
                
                // Same three paths as the player side, except the stellar and typeless icons use
                // their reversed variants so they end at baseX instead of starting there.
                if (displayTypes == null) {
                    TypeTooltipData hovered = renderStellarTypeReversed(gui, baseX, baseY, opacity, mouseX, mouseY);
                    if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    
                    if (isMegaEvolved) {
                        renderMegaIcon(gui, baseX, baseY, opacity, false, 1);
                    }
                } else if (displayTypes.isEmpty() && isTypeless("opponent", pokemonName)) {
                    TypeTooltipData hovered = renderTypelessIconReversed(gui, baseX, baseY, opacity, mouseX, mouseY);
                    if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;

                    if (isMegaEvolved) {
                        renderMegaIcon(gui, baseX, baseY, opacity, false, 1);
                    }
                } else {
                    if (isCompact) {
                        TypeTooltipData hovered = renderTypesColumn(gui, displayTypes, baseX, baseY, opacity, isTerastallized, mouseX, mouseY);
                        if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    } else {
                        // The reversed row keeps the list order on screen but right-aligns it to
                        // baseX.
                        TypeTooltipData hovered = renderTypesRowReversed(gui, displayTypes, baseX, baseY, opacity, isTerastallized, mouseX, mouseY);
                        if (hoveredTypeTooltip == null) hoveredTypeTooltip = hovered;
                    }
                    
                    if (isMegaEvolved) {
                        renderMegaIcon(gui, baseX, baseY, opacity, false, displayTypes.size());
                    }
                }
                
                opponentSlot++;
            }
        }

        // Tooltips with blank text are dropped. Type tooltips get their text from the type's
        // display name or its capitalized id.
        if (hoveredTypeTooltip != null && !hoveredTypeTooltip.text.getString().isBlank()) {
            renderTypeTooltip(gui, mouseX, mouseY, hoveredTypeTooltip);
        }
    }
    
    /**
     * Convenience overload. With no side or UUID, the battle-message lookups, randomizer and
     * entity scan get null, and the cache key falls back to "?" plus the name.
     */
    public static List<ElementalType> getDisplayTypes(Object battlePokemon, String pokemonName) {
        return getDisplayTypes(battlePokemon, pokemonName, null, null);
    }
    
    public static List<ElementalType> getDisplayTypes(Object battlePokemon, String pokemonName, String side) {
        return getDisplayTypes(battlePokemon, pokemonName, side, null);
    }
    
    /**
     * Starts each lookup with a fresh visited set, so Reflect Type chains are tracked per
     * top-level call only.
     */
    public static List<ElementalType> getDisplayTypes(Object battlePokemon, String pokemonName, String side, String pokemonUUID) {
        return getDisplayTypesInternal(battlePokemon, pokemonName, side, pokemonUUID, new HashSet<>());
    }

    /**
     * Resolves the types to show, trying sources in priority order: cached result, Tera type,
     * Soak, a recorded replacement type, Reflect Type, Mega form types, Meloetta's form,
     * randomized types, and finally base types from the entity, form, underlying Pokémon or
     * species. The first source that yields a type returns. Base types are then adjusted for
     * Roost, Burn Up, Double Shock and an added type. Null is returned only for a Stellar Tera
     * type.
     */
    private static List<ElementalType> getDisplayTypesInternal(Object battlePokemon, String pokemonName, String side, String pokemonUUID, Set<String> reflectVisitKeys) {
        String cacheKey = buildDisplayTypesCacheKey(battlePokemon, pokemonName, side, pokemonUUID);
        long now = System.currentTimeMillis();
        if (cacheKey != null) {
            CachedDisplayTypes cached = DISPLAY_TYPES_CACHE.get(cacheKey);
            // Expiry is inclusive: an entry stored at t = 1000 expires at 1075 and is still served
            // at exactly 1075.
            if (cached != null && cached.expiresAt >= now) {
                return cached.types;
            }
        }

        List<ElementalType> result = new ArrayList<>();
        // Built from the lower-cased name, so side "opponent" with name "Eevee" becomes
        // "opponent:eevee". It is null when either part is missing, which turns off Reflect Type
        // handling for this call.
        String reflectVisitKey = (side != null && pokemonName != null)
                ? side + ":" + pokemonName.toLowerCase(Locale.ROOT)
                : null;
        
        // A Tera type overrides every other source. Stellar returns null instead of a list, and
        // the renderer turns that into the stellar icon. A name that does not resolve to an
        // ElementalType falls through to the checks below.
        String teraType = BattleMessageSubscriber.getTeraType(side, pokemonName);
        
        if (teraType != null && !teraType.isEmpty()) {
            if (teraType.equalsIgnoreCase("Stellar")) {
                return null;
            } else {
                ElementalType teraElementType = stringToElementalType(teraType);
                if (teraElementType != null) {
                    result.add(teraElementType);
                    return cacheDisplayTypes(cacheKey, now, result);
                }
            }
        }

        // Soak sets the type to Water alone; a type added by battle messages is kept on top unless
        // it is Water already.
        if (BattleMessageSubscriber.isSoaked(side, pokemonName)) {
            ElementalType waterType = stringToElementalType("Water");
            if (waterType != null) {
                result.add(waterType);
                String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
                if (addedType != null && !addedType.isEmpty()) {
                    ElementalType addType = stringToElementalType(addedType);
                    if (addType != null && !result.contains(addType)) {
                        result.add(addType);
                    }
                }
                return cacheDisplayTypes(cacheKey, now, result);
            }
        }

        // A single replacement type recorded from battle messages takes the place of the base
        // types; only an added type is layered on top of it.
        String transformedType = BattleMessageSubscriber.getTransformedType(side, pokemonName);
        
        if (transformedType != null && !transformedType.isEmpty()) {
            ElementalType transformType = stringToElementalType(transformedType);
            if (transformType != null) {
                result.add(transformType);
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found transformed type {} for Pokemon '{}' side '{}'", transformedType, pokemonName, side);
                String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
                if (addedType != null && !addedType.isEmpty()) {
                    ElementalType addType = stringToElementalType(addedType);
                    if (addType != null && !result.contains(addType)) {
                        result.add(addType);
                    }
                }
                return cacheDisplayTypes(cacheKey, now, result);
            }
        }

        // Reflect Type copies the target's current display types, resolved recursively through
        // getReflectTargetTypes. The visited set breaks cycles: if A copies B and B copies A,
        // resolving A adds A's key, and B's own Reflect Type step then finds that key present and
        // falls back to B's other types. The key is removed afterwards so other branches can visit
        // it again.
        String reflectTarget = BattleMessageSubscriber.getReflectTypeTarget(side, pokemonName);
        if (reflectTarget != null && !reflectTarget.isEmpty() && reflectVisitKey != null) {
            if (reflectVisitKeys.add(reflectVisitKey)) {
                List<ElementalType> targetTypes = getReflectTargetTypes(reflectTarget, reflectVisitKeys);
                reflectVisitKeys.remove(reflectVisitKey);

                // A null from the target, because it could not be resolved or is Stellar, leaves
                // this Pokémon to the checks below.
                if (targetTypes != null) {
                    result.addAll(targetTypes);
                    return cacheDisplayTypes(cacheKey, now, result);
                }
            }
        }
        
        // Mega detection mirrors renderTypeIcons but keeps the matched form name for logging. The
        // empty-string fallback avoids lower-casing a null name.
        boolean isMegaEvolved = BattleMessageSubscriber.isMegaEvolved(side, pokemonName != null ? pokemonName.toLowerCase() : "");
        String megaFormName = null;
        
        if (!isMegaEvolved) {
            try {
                java.lang.reflect.Method getForm = battlePokemon.getClass().getMethod("getForm");
                Object form = getForm.invoke(battlePokemon);
                if (form != null) {
                    java.lang.reflect.Method formNameMethod = form.getClass().getMethod("getName");
                    String formName = (String) formNameMethod.invoke(form);
                    if (formName != null && formName.toLowerCase().contains("mega")) {
                        isMegaEvolved = true;
                        megaFormName = formName;
                    }
                }
            } catch (Throwable ignored) {
            }
            
            if (!isMegaEvolved) {
                try {
                    java.lang.reflect.Method getProps = battlePokemon.getClass().getMethod("getProperties");
                    Object props = getProps.invoke(battlePokemon);
                    if (props != null) {
                        java.lang.reflect.Method getFormMethod = props.getClass().getMethod("getForm");
                        Object formName = getFormMethod.invoke(props);
                        if (formName != null) {
                            String formStr = formName.toString();
                            if (formStr.toLowerCase().contains("mega")) {
                                isMegaEvolved = true;
                                megaFormName = formStr;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        
        // For a Mega, four sources are tried in order: the loaded entity's primary and secondary
        // types, the battle Pokémon's form types, Mega types recorded from battle messages, and a
        // second read of the form types. Each applies Roost by dropping Flying and using Normal if
        // nothing is left.
        if (isMegaEvolved) {
            List<ElementalType> entityFormTypes = getTypesFromPokemonEntity(pokemonUUID, pokemonName);
            if (entityFormTypes != null && !entityFormTypes.isEmpty()) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} mega types from Pokemon entity for {} (UUID: {})", 
                    entityFormTypes.size(), pokemonName, pokemonUUID);
                
                // Roost example: a Flying/Dragon Mega shows only Dragon, and a pure Flying one
                // shows Normal.
                if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
                    for (ElementalType type : entityFormTypes) {
                        if (!type.getName().equalsIgnoreCase("flying")) {
                            result.add(type);
                        }
                    }
                    if (result.isEmpty()) {
                        ElementalType normalType = stringToElementalType("Normal");
                        if (normalType != null) result.add(normalType);
                    }
                } else {
                    result.addAll(entityFormTypes);
                }
                
                return cacheDisplayTypes(cacheKey, now, result);
            }
            
            // Second Mega source, used when the entity is not loaded or reported no types: the
            // battle Pokémon's own form types.
            try {
                java.lang.reflect.Method getForm = battlePokemon.getClass().getMethod("getForm");
                Object form = getForm.invoke(battlePokemon);
                if (form != null) {
                    java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                    Object types = getTypes.invoke(form);
                    if (types instanceof Iterable) {
                        for (Object type : (Iterable<?>) types) {
                            if (type instanceof ElementalType) {
                                result.add((ElementalType) type);
                            }
                        }
                    }
                    
                    if (!result.isEmpty()) {
                        CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} mega types from form for {} (form={})", 
                            result.size(), pokemonName, megaFormName);
                        
                        if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
                            result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                            if (result.isEmpty()) {
                                ElementalType normalType = stringToElementalType("Normal");
                                if (normalType != null) result.add(normalType);
                            }
                        }
                        return cacheDisplayTypes(cacheKey, now, result);
                    }
                }
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get mega form types: {}", e.getMessage());
            }
            
            // Third Mega source: type names recorded from battle messages, resolved through
            // stringToElementalType.
            List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(side, pokemonName);
            if (megaTypes != null && !megaTypes.isEmpty()) {
                for (String typeName : megaTypes) {
                    ElementalType megaType = stringToElementalType(typeName);
                    if (megaType != null) {
                        result.add(megaType);
                    }
                }
                if (!result.isEmpty()) {
                    if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
                        result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                        if (result.isEmpty()) {
                            ElementalType normalType = stringToElementalType("Normal");
                            if (normalType != null) result.add(normalType);
                        }
                    }
                    return cacheDisplayTypes(cacheKey, now, result);
                }
            }
            
            // The last Mega source reads the form types once more. If every source yields nothing,
            // the normal lookups below run.
            try {
                java.lang.reflect.Method getForm = battlePokemon.getClass().getMethod("getForm");
                Object form = getForm.invoke(battlePokemon);
                if (form != null) {
                    java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                    Object types = getTypes.invoke(form);
                    if (types instanceof Iterable) {
                        for (Object type : (Iterable<?>) types) {
                            if (type instanceof ElementalType) {
                                result.add((ElementalType) type);
                            }
                        }
                    }
                    
                    if (!result.isEmpty()) {
                        if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
                            result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                            if (result.isEmpty()) {
                                ElementalType normalType = stringToElementalType("Normal");
                                if (normalType != null) result.add(normalType);
                            }
                        }
                        return cacheDisplayTypes(cacheKey, now, result);
                    }
                }
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get mega form types: {}", e.getMessage());
            }
        }
        
        // Check if Meloetta and get its form
        String meloettaForm = BattleMessageSubscriber.getMeloettaForm(pokemonName);
        // Meloetta's form is tracked from battle messages. pirouette maps to Normal/Fighting and
        // aria to Normal/Psychic; any other value falls through to the usual lookups.
        if (meloettaForm != null && pokemonName.toLowerCase().contains("meloetta")) {
            if (meloettaForm.equals("pirouette")) {
                ElementalType normalType = stringToElementalType("Normal");
                ElementalType fightingType = stringToElementalType("Fighting");
                if (normalType != null) result.add(normalType);
                if (fightingType != null) result.add(fightingType);
                return cacheDisplayTypes(cacheKey, now, result);
            } else if (meloettaForm.equals("aria")) {
                ElementalType normalType = stringToElementalType("Normal");
                ElementalType psychicType = stringToElementalType("Psychic");
                if (normalType != null) result.add(normalType);
                if (psychicType != null) result.add(psychicType);
                return cacheDisplayTypes(cacheKey, now, result);
            }
        }
        
        // baseTypes collects the unmodified types. result is filled only after the Roost, Burn Up,
        // Double Shock and added-type adjustments below.
        List<ElementalType> baseTypes = new ArrayList<>();
        
        // Randomized types are tried only when a UUID is present, since the randomizer client is
        // queried by UUID. Parsing the showdown id is a second source, used when the randomizer
        // adds nothing.
        if (pokemonUUID != null && !pokemonUUID.isEmpty()) {
            try {
                appendRandomizedTypes(baseTypes, pokemonName, pokemonUUID, side);
                if (baseTypes.isEmpty()) {
                    appendRandomizedTypesFromShowdownId(baseTypes, battlePokemon, pokemonName, pokemonUUID, side);
                }

                if (!baseTypes.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} randomized types for {} (UUID: {}, side: {})",
                        baseTypes.size(), pokemonName, pokemonUUID, side);

                    // Randomized types get the same Roost rule as base types: Flying is removed,
                    // and Normal is used if that leaves nothing.
                    if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
                        baseTypes.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                        if (baseTypes.isEmpty()) {
                            ElementalType normalType = stringToElementalType("Normal");
                            if (normalType != null) baseTypes.add(normalType);
                        }
                    }

                    String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
                    if (addedType != null && !addedType.isEmpty()) {
                        ElementalType addType = stringToElementalType(addedType);
                        if (addType != null && !baseTypes.contains(addType)) {
                            baseTypes.add(addType);
                        }
                    }

                    result.addAll(baseTypes);
                    return result;
                }
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to check randomizer types: {}", e.getMessage());
            }
        }
        
        // Try to get types from actual Pokemon entity using UUID
        if (pokemonUUID != null && !pokemonUUID.isEmpty()) {
            // Scans loaded entities for a matching Pokémon UUID and uses that entity's primary and
            // secondary types as base types when found.
            List<ElementalType> entityTypes = getTypesFromPokemonEntity(pokemonUUID, pokemonName);
            if (entityTypes != null && !entityTypes.isEmpty()) {
                baseTypes.addAll(entityTypes);
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from Pokemon entity for {} (UUID: {})", 
                    baseTypes.size(), pokemonName, pokemonUUID);
            }
        }
        
        // Looks the form up by name on the species. getProperties().getForm() gives a form name,
        // and species.getForm(String) returns the form whose getTypes() are used.
        if (baseTypes.isEmpty()) {
            try {
                java.lang.reflect.Method getProperties = battlePokemon.getClass().getMethod("getProperties");
                Object properties = getProperties.invoke(battlePokemon);
                if (properties != null) {
                    java.lang.reflect.Method getFormMethod = properties.getClass().getMethod("getForm");
                    Object formName = getFormMethod.invoke(properties);
                    
                    java.lang.reflect.Method getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                    Object species = getSpeciesMethod.invoke(battlePokemon);
                    
                    if (formName != null && species != null) {
                        String formNameStr = formName.toString();
                        CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found form '{}' for {}", formNameStr, pokemonName);
                        
                        try {
                            java.lang.reflect.Method getFormByName = species.getClass().getMethod("getForm", String.class);
                            Object form = getFormByName.invoke(species, formNameStr);
                            if (form != null) {
                                java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                                Object types = getTypes.invoke(form);
                                if (types instanceof Iterable) {
                                    for (Object type : (Iterable<?>) types) {
                                        if (type instanceof ElementalType) {
                                            baseTypes.add((ElementalType) type);
                                        }
                                    }
                                }
                                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from species.getForm('{}') for {}",
                                    baseTypes.size(), formNameStr, pokemonName);
                            }
                        } catch (NoSuchMethodException e) {
                            // When the species has no getForm(String), walks getForms(), takes the
                            // first form whose name matches case-insensitively, and stops there.
                            try {
                                java.lang.reflect.Method getForms = species.getClass().getMethod("getForms");
                                Object forms = getForms.invoke(species);
                                if (forms instanceof Iterable) {
                                    for (Object form : (Iterable<?>) forms) {
                                        java.lang.reflect.Method getName = form.getClass().getMethod("getName");
                                        String name = getName.invoke(form).toString();
                                        
                                        if (name.equalsIgnoreCase(formNameStr)) {
                                            java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                                            Object types = getTypes.invoke(form);
                                            if (types instanceof Iterable) {
                                                for (Object type : (Iterable<?>) types) {
                                                    if (type instanceof ElementalType) {
                                                        baseTypes.add((ElementalType) type);
                                                    }
                                                }
                                            }
                                            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from iterating forms for {}",
                                                baseTypes.size(), pokemonName);
                                            break;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to iterate forms: {}", t.getMessage());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get form from properties: {}", e.getMessage());
            }
        }
        
        // Next tries to reach an underlying Pokémon object through the first of these getter names
        // that exists and returns non-null, then reads its form types.
        if (baseTypes.isEmpty()) {
            Object pokemon = null;
            String[] pokemonGetterMethods = {"getEffectedPokemon", "effectedPokemon", "getPokemon", "pokemon", "getOriginalPokemon"};
            
            for (String methodName : pokemonGetterMethods) {
                try {
                    java.lang.reflect.Method method = battlePokemon.getClass().getMethod(methodName);
                    pokemon = method.invoke(battlePokemon);
                    if (pokemon != null) {
                        CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got Pokemon via {} for {}", methodName, pokemonName);
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            
            if (pokemon != null) {
                try {
                    java.lang.reflect.Method getForm = pokemon.getClass().getMethod("getForm");
                    Object form = getForm.invoke(pokemon);
                    if (form != null) {
                        java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                        Object types = getTypes.invoke(form);
                        if (types instanceof Iterable) {
                            for (Object type : (Iterable<?>) types) {
                                if (type instanceof ElementalType) {
                                    baseTypes.add((ElementalType) type);
                                }
                            }
                        }
                        CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from Pokemon.getForm().getTypes() for {}", 
                            baseTypes.size(), pokemonName);
                    }
                } catch (Throwable e) {
                    CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get form types from Pokemon: {}", e.getMessage());
                }
            }
        }
        
        // Then tries the battle Pokémon's own form types, and finally the species types; each step
        // runs only while nothing has been found.
        if (baseTypes.isEmpty()) {
            try {
                java.lang.reflect.Method getForm = battlePokemon.getClass().getMethod("getForm");
                Object form = getForm.invoke(battlePokemon);
                if (form != null) {
                    java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                    Object types = getTypes.invoke(form);
                    if (types instanceof Iterable) {
                        for (Object type : (Iterable<?>) types) {
                            if (type instanceof ElementalType) {
                                baseTypes.add((ElementalType) type);
                            }
                        }
                    }
                }
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from battlePokemon.getForm() for {}", 
                    baseTypes.size(), pokemonName);
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get form types from battlePokemon: {}", e.getMessage());
            }
        }
        
        if (baseTypes.isEmpty()) {
            try {
                java.lang.reflect.Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                Object species = getSpecies.invoke(battlePokemon);
                if (species != null) {
                    java.lang.reflect.Method getTypes = species.getClass().getMethod("getTypes");
                    Object types = getTypes.invoke(species);
                    if (types instanceof Iterable) {
                        for (Object type : (Iterable<?>) types) {
                            if (type instanceof ElementalType) {
                                baseTypes.add((ElementalType) type);
                            }
                        }
                    }
                }
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Got {} types from species for {}", baseTypes.size(), pokemonName);
            } catch (Throwable e) {
                CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to get species types for {}: {}", pokemonName, e.getMessage());
            }
        }
        
        // Roost removes Flying and uses Normal when that empties the list: Flying alone becomes
        // Normal, and Fire/Flying becomes Fire. An added type is then appended.
        if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
            for (ElementalType type : baseTypes) {
                if (!type.getName().equalsIgnoreCase("flying")) {
                    result.add(type);
                }
            }
            
            if (result.isEmpty()) {
                ElementalType normalType = stringToElementalType("Normal");
                if (normalType != null) result.add(normalType);
            }
            
            String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
            if (addedType != null && !addedType.isEmpty()) {
                ElementalType addType = stringToElementalType(addedType);
                if (addType != null && !result.contains(addType)) {
                    result.add(addType);
                }
            }
            
            return result;
        }
        
        // Burn Up uses a recorded replacement type alone if there is one; otherwise it removes
        // Fire. A pure Fire Pokémon ends with an empty list, which the renderer shows as typeless
        // because hasBurnedUp is set.
        if (BattleMessageSubscriber.hasBurnedUp(side, pokemonName)) {
            String burnUpTransformedType = BattleMessageSubscriber.getTransformedType(side, pokemonName);
            
            if (burnUpTransformedType != null && !burnUpTransformedType.isEmpty()) {
                ElementalType newType = stringToElementalType(burnUpTransformedType);
                if (newType != null) {
                    result.add(newType);
                }
            } else {
                for (ElementalType type : baseTypes) {
                    if (!type.getName().equalsIgnoreCase("fire")) {
                        result.add(type);
                    }
                }
            }
            
            String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
            if (addedType != null && !addedType.isEmpty()) {
                ElementalType addType = stringToElementalType(addedType);
                if (addType != null && !result.contains(addType)) {
                    result.add(addType);
                }
            }
            
            return result;
        }
        
        // Double Shock removes Electric in the same way. Electric alone leaves an empty list,
        // which is drawn as the typeless icon.
        if (BattleMessageSubscriber.hasDoubleShocked(side, pokemonName)) {
            for (ElementalType type : baseTypes) {
                if (!type.getName().equalsIgnoreCase("electric")) {
                    result.add(type);
                }
            }
            
            String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
            if (addedType != null && !addedType.isEmpty()) {
                ElementalType addType = stringToElementalType(addedType);
                if (addType != null && !result.contains(addType)) {
                    result.add(addType);
                }
            }
            
            return result;
        }
        
        // The added type goes after the base types and is skipped when already present, so Grass
        // plus an added Grass stays a single Grass.
        String addedType = BattleMessageSubscriber.getAddedType(side, pokemonName);
        if (addedType != null && !addedType.isEmpty()) {
            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Adding {} type to {} - baseTypes size: {}, baseTypes: {}",
                addedType, pokemonName, baseTypes.size(), baseTypes);
            result.addAll(baseTypes);
            ElementalType addType = stringToElementalType(addedType);
            if (addType != null && !result.contains(addType)) {
                result.add(addType);
            }
            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Final types for {} with added type: {}", pokemonName, result);
            return cacheDisplayTypes(cacheKey, now, result);
        }
        
        // No effect applies, so the base types are cached and returned as they are, possibly
        // empty.
        return cacheDisplayTypes(cacheKey, now, baseTypes);
    }

    /**
     * Stores an unmodifiable copy with an expiry of now + 75 ms and returns that same copy, so
     * every caller gets the cached instance and cannot change it.
     */
    private static List<ElementalType> cacheDisplayTypes(String cacheKey, long now, List<ElementalType> types) {
        List<ElementalType> immutableTypes = List.copyOf(types);
        if (cacheKey != null) {
            DISPLAY_TYPES_CACHE.put(cacheKey, new CachedDisplayTypes(now + DISPLAY_TYPES_CACHE_TTL_MS, immutableTypes));
        }
        return immutableTypes;
    }

    /**
     * Key format is side|id|class, for example "player|" followed by the UUID, a bar and the
     * battle Pokémon's class name. The UUID is preferred; the name is used when the UUID is null
     * or blank. The class name keeps results for different kinds of battle objects apart, and the
     * method never returns null.
     */
    private static String buildDisplayTypesCacheKey(Object battlePokemon, String pokemonName, String side, String pokemonUUID) {
        StringBuilder key = new StringBuilder();
        key.append(side != null ? side : "?");
        key.append('|');
        key.append(pokemonUUID != null && !pokemonUUID.isBlank() ? pokemonUUID : (pokemonName != null ? pokemonName : "unknown"));
        key.append('|');
        key.append(battlePokemon != null ? battlePokemon.getClass().getName() : "no-battle-pokemon");
        return key.toString();
    }

    /**
     * Turns a Reflect Type storage key into the target's current display types. It finds the
     * target among the active battlers and runs the full lookup on it with the shared visited set.
     * Returns null when there is no battle, the key has no name, or no battler matches.
     */
    private static List<ElementalType> getReflectTargetTypes(String targetStorageKey, Set<String> reflectVisitKeys) {
        if (targetStorageKey == null || targetStorageKey.isBlank()) {
            return null;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return null;
        }

        String targetSide = extractSideFromStorageKey(targetStorageKey);
        String targetName = extractPokemonFromStorageKey(targetStorageKey);
        if (targetName == null || targetName.isBlank()) {
            return null;
        }

        Object targetBattlePokemon = findBattlePokemon(battle, targetSide, targetName);
        if (targetBattlePokemon == null) {
            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Could not resolve Reflect Type target '{}'", targetStorageKey);
            return null;
        }

        String targetUuid = extractBattlePokemonUuid(targetBattlePokemon);
        return getDisplayTypesInternal(targetBattlePokemon, targetName, targetSide, targetUuid, reflectVisitKeys);
    }

    /**
     * Storage keys carry the side as a prefix: "player_", "opponent_" or "unknown_". Any other key
     * has no recognized side and gives null.
     */
    private static String extractSideFromStorageKey(String storageKey) {
        if (storageKey == null) {
            return null;
        }
        if (storageKey.startsWith("player_")) {
            return "player";
        }
        if (storageKey.startsWith("opponent_")) {
            return "opponent";
        }
        if (storageKey.startsWith("unknown_")) {
            return "unknown";
        }
        return null;
    }

    /**
     * Strips the side prefix and its underscore, so "opponent_Gengar" gives "Gengar". A key
     * without a known prefix is returned whole as the name.
     */
    private static String extractPokemonFromStorageKey(String storageKey) {
        if (storageKey == null || storageKey.isBlank()) {
            return null;
        }

        String side = extractSideFromStorageKey(storageKey);
        if (side == null) {
            return storageKey;
        }

        return storageKey.substring(side.length() + 1);
    }

    /**
     * Searches the named side first. With side "player" the fallback is the opponent side. With
     * any other non-blank side, including "unknown", the opponent side comes first and the player
     * side second. With a null or blank side, the opponent side is tried before the player side.
     */
    private static Object findBattlePokemon(ClientBattle battle, String side, String pokemonName) {
        if (battle == null || pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        Object match = findBattlePokemonOnSide("player".equals(side) ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle), pokemonName);
        if (match != null) {
            return match;
        }

        // With a known side, fall back only to the opposite side
        if (side != null && !side.isBlank()) {
            return findBattlePokemonOnSide("player".equals(side) ? BattleSideHelper.getOpponentSide(battle) : BattleSideHelper.getPlayerSide(battle), pokemonName);
        }

        match = findBattlePokemonOnSide(BattleSideHelper.getPlayerSide(battle), pokemonName);
        if (match != null) {
            return match;
        }

        return findBattlePokemonOnSide(BattleSideHelper.getOpponentSide(battle), pokemonName);
    }

    /**
     * Returns the first active battler whose name matches. The side object is cast to
     * ClientBattleSide, and any failure while walking it yields null.
     */
    private static Object findBattlePokemonOnSide(Object battleSide, String pokemonName) {
        if (battleSide == null || pokemonName == null || pokemonName.isBlank()) {
            return null;
        }

        String normalizedSearch = pokemonName.toLowerCase(Locale.ROOT);
        try {
            for (ClientBattleActor actor : ((ClientBattleSide) battleSide).getActors()) {
                for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                    ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                    if (battlePokemon == null) {
                        continue;
                    }
                    if (matchesBattlePokemonName(battlePokemon, normalizedSearch)) {
                        return battlePokemon;
                    }
                }
            }
        } catch (Throwable ignored) {
            return null;
        }

        return null;
    }

    /**
     * An exact case-insensitive match on the species name wins; otherwise a display name
     * containing the search text also matches, so "mime" matches "Mr. Mime". The search text must
     * already be lower-cased.
     */
    private static boolean matchesBattlePokemonName(Object battlePokemon, String normalizedSearch) {
        try {
            String speciesName = ((ClientBattlePokemon) battlePokemon).getSpecies().getName();
            if (speciesName != null && speciesName.toLowerCase(Locale.ROOT).equals(normalizedSearch)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            String displayName = ((ClientBattlePokemon) battlePokemon).getDisplayName().getString();
            return displayName != null && displayName.toLowerCase(Locale.ROOT).contains(normalizedSearch);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads getUuid reflectively and returns its string form, or null when the method is missing
     * or the call fails.
     */
    private static String extractBattlePokemonUuid(Object battlePokemon) {
        try {
            Object uuid = battlePokemon.getClass().getMethod("getUuid").invoke(battlePokemon);
            return uuid != null ? uuid.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Fills baseTypes from the randomizer client when its class is present. For opponents it uses
     * stored PvP types by UUID when hasOpponentPokemonTypes is true, and wild types by UUID
     * otherwise. For the player it requires both isRunActive and isRandomTypes to be true, then
     * looks up by name and UUID. Other sides add nothing, and reflective exceptions reach the
     * caller's catch.
     */
    private static void appendRandomizedTypes(List<ElementalType> baseTypes, String pokemonName, String pokemonUUID, String side) throws Exception {
        ensureRandomizerReflection();
        if (!RANDOMIZER_REFLECTION_AVAILABLE) {
            return;
        }

        if ("opponent".equals(side)) {
            // These are static methods, so the receiver is null. A null Boolean return counts as
            // false under Boolean.TRUE.equals.
            Boolean hasOpponentTypesStored = (Boolean) RANDOMIZER_HAS_OPPONENT_TYPES.invoke(null);
            if (Boolean.TRUE.equals(hasOpponentTypesStored)) {
                String[] opponentTypes = (String[]) RANDOMIZER_GET_OPPONENT_TYPES.invoke(null, pokemonUUID);
                if (opponentTypes != null && opponentTypes.length > 0) {
                    CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found PvP opponent types for {} (UUID: {})",
                        pokemonName, pokemonUUID);
                    appendTypeNames(baseTypes, opponentTypes);
                }
            }

            if (baseTypes.isEmpty()) {
                String[] wildTypes = (String[]) RANDOMIZER_GET_WILD_TYPES.invoke(null, pokemonUUID);
                if (wildTypes != null && wildTypes.length > 0) {
                    CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found wild types for {} (UUID: {})",
                        pokemonName, pokemonUUID);
                    appendTypeNames(baseTypes, wildTypes);
                }
            }
            return;
        }

        if (!"player".equals(side)) {
            return;
        }

        Boolean isRunActive = (Boolean) RANDOMIZER_IS_RUN_ACTIVE.invoke(null);
        Boolean isRandomTypes = (Boolean) RANDOMIZER_IS_RANDOM_TYPES.invoke(null);
        if (!Boolean.TRUE.equals(isRunActive) || !Boolean.TRUE.equals(isRandomTypes)) {
            return;
        }

        String[] playerTypes = (String[]) RANDOMIZER_GET_TYPES_FOR_POKEMON.invoke(null, pokemonName, pokemonUUID);
        // The species lookup runs only when the per-Pokémon call returned nothing and the optional
        // method was found.
        if ((playerTypes == null || playerTypes.length == 0) && RANDOMIZER_GET_TYPES_FOR_SPECIES != null) {
            playerTypes = (String[]) RANDOMIZER_GET_TYPES_FOR_SPECIES.invoke(null, pokemonName);
        }
        if (playerTypes != null && playerTypes.length > 0) {
            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found player's randomized types for {} (UUID: {}): {}",
                pokemonName, pokemonUUID, Arrays.toString(playerTypes));
            appendTypeNames(baseTypes, playerTypes);
        }
    }

    /**
     * Names that do not resolve are skipped, so a two-name array with one unknown name adds a
     * single type.
     */
    private static void appendTypeNames(List<ElementalType> out, String[] names) {
        for (String typeName : names) {
            ElementalType type = stringToElementalType(typeName);
            if (type != null) {
                out.add(type);
            }
        }
    }

    /**
     * Fallback randomizer source that reads types encoded at the end of a showdown id. Candidates
     * are tried in insertion order, and the first that yields at least one known ElementalType
     * wins.
     */
    private static void appendRandomizedTypesFromShowdownId(List<ElementalType> baseTypes, Object battlePokemon, String pokemonName, String pokemonUUID, String side) {
        if (battlePokemon == null) {
            return;
        }

        LinkedHashSet<String> showdownIds = collectShowdownIdCandidates(battlePokemon);
        for (String showdownId : showdownIds) {
            String[] randomizedTypes = parseRandomizerTypeSuffix(showdownId);
            if (randomizedTypes == null || randomizedTypes.length == 0) {
                continue;
            }

            appendTypeNames(baseTypes, randomizedTypes);
            if (!baseTypes.isEmpty()) {
                CobblemonBattleInfoClient.debug(
                    "[TypeIconRenderer] Parsed randomized showdown id '{}' for {} (UUID: {}, side: {}) -> {}",
                    showdownId,
                    pokemonName,
                    pokemonUUID,
                    side,
                    Arrays.toString(randomizedTypes)
                );
                return;
            }
        }
    }

    /**
     * Collects showdown ids from the species and form of the battle Pokémon and then of its
     * properties, in that order. The LinkedHashSet drops duplicates while keeping that order.
     */
    private static LinkedHashSet<String> collectShowdownIdCandidates(Object battlePokemon) {
        LinkedHashSet<String> showdownIds = new LinkedHashSet<>();

        tryAddShowdownIdFromGetter(showdownIds, battlePokemon, "getSpecies");
        tryAddShowdownIdFromGetter(showdownIds, battlePokemon, "getForm");

        try {
            java.lang.reflect.Method getProperties = battlePokemon.getClass().getMethod("getProperties");
            Object properties = getProperties.invoke(battlePokemon);
            if (properties != null) {
                tryAddShowdownIdFromGetter(showdownIds, properties, "getSpecies");
                tryAddShowdownIdFromGetter(showdownIds, properties, "getForm");
            }
        } catch (Throwable ignored) {
        }

        return showdownIds;
    }

    /**
     * Adds the normalized id read through source.getterName(); a missing getter or a null result
     * adds nothing.
     */
    private static void tryAddShowdownIdFromGetter(Set<String> showdownIds, Object source, String getterName) {
        if (source == null) {
            return;
        }

        try {
            java.lang.reflect.Method getter = source.getClass().getMethod(getterName);
            Object target = getter.invoke(source);
            String showdownId = extractNormalizedShowdownId(target);
            if (showdownId != null && !showdownId.isEmpty()) {
                showdownIds.add(showdownId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers a showdownId() method on the target, and falls back to its toString() text when that
     * method is missing, fails or returns null. Both results are normalized.
     */
    private static String extractNormalizedShowdownId(Object target) {
        if (target == null) {
            return null;
        }

        try {
            java.lang.reflect.Method showdownIdMethod = target.getClass().getMethod("showdownId");
            Object showdownId = showdownIdMethod.invoke(target);
            if (showdownId != null) {
                return normalizeShowdownId(showdownId.toString());
            }
        } catch (Throwable ignored) {
        }

        return normalizeShowdownId(target.toString());
    }

    /**
     * Lower-cases and strips everything except a-z and 0-9, so " Mr. Mime " becomes "mrmime".
     * Returns null when nothing remains.
     */
    private static String normalizeShowdownId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return null;
        }

        String normalized = rawId.trim()
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Parses the text after the last "rand" as one or two type ids. For "charizardrandfirewater"
     * the suffix is "firewater"; "fire" matches as a prefix and the rest, "water", is an exact id,
     * giving [fire, water]. Returns null when no split matches.
     */
    private static String[] parseRandomizerTypeSuffix(String showdownId) {
        if (showdownId == null || showdownId.isBlank()) {
            return null;
        }

        int randIndex = showdownId.lastIndexOf("rand");
        // Nothing follows "rand" when randIndex + 4 reaches the length; for "xrand", index 1 + 4
        // equals length 5, so the result is null.
        if (randIndex < 0 || randIndex + 4 >= showdownId.length()) {
            return null;
        }

        String suffix = showdownId.substring(randIndex + 4);
        if (suffix.isBlank()) {
            return null;
        }

        for (String firstType : RANDOMIZER_TYPE_IDS) {
            // A prefix whose remainder is not an id does not end the search; the loop moves on to
            // the next candidate first type.
            if (!suffix.startsWith(firstType)) {
                continue;
            }

            String remainder = suffix.substring(firstType.length());
            if (remainder.isEmpty()) {
                return new String[] {firstType};
            }

            for (String secondType : RANDOMIZER_TYPE_IDS) {
                if (remainder.equals(secondType)) {
                    return new String[] {firstType, secondType};
                }
            }
        }

        return null;
    }

    /**
     * Looks the randomizer client up once. CHECKED is set before the lookup, so a failed lookup is
     * not retried. AVAILABLE is set only after all six required methods resolve;
     * getTypesForSpecies alone may be missing.
     */
    private static void ensureRandomizerReflection() {
        if (RANDOMIZER_REFLECTION_CHECKED) {
            return;
        }
        RANDOMIZER_REFLECTION_CHECKED = true;
        try {
            Class<?> randomizerClientClass = Class.forName("cobblemon.randomizer.client.RandomizerClient");
            RANDOMIZER_HAS_OPPONENT_TYPES = randomizerClientClass.getMethod("hasOpponentPokemonTypes");
            RANDOMIZER_GET_OPPONENT_TYPES = randomizerClientClass.getMethod("getOpponentPokemonTypes", String.class);
            RANDOMIZER_GET_WILD_TYPES = randomizerClientClass.getMethod("getWildPokemonTypes", String.class);
            RANDOMIZER_IS_RUN_ACTIVE = randomizerClientClass.getMethod("isRunActive");
            RANDOMIZER_IS_RANDOM_TYPES = randomizerClientClass.getMethod("isRandomTypes");
            RANDOMIZER_GET_TYPES_FOR_POKEMON = randomizerClientClass.getMethod("getTypesForPokemon", String.class, String.class);
            try {
                RANDOMIZER_GET_TYPES_FOR_SPECIES = randomizerClientClass.getMethod("getTypesForSpecies", String.class);
            } catch (NoSuchMethodException ignored) {
                RANDOMIZER_GET_TYPES_FOR_SPECIES = null;
            }
            RANDOMIZER_REFLECTION_AVAILABLE = true;
        } catch (Throwable ignored) {
            RANDOMIZER_REFLECTION_AVAILABLE = false;
        }
    }

    /**
     * Resolves ElementalTypes.get(String) once by reflection; every later stringToElementalType
     * call reuses the handle.
     */
    private static void ensureElementalTypesReflection() {
        if (ELEMENTAL_TYPES_REFLECTION_CHECKED) return;
        ELEMENTAL_TYPES_REFLECTION_CHECKED = true;
        try {
            Class<?> elementalTypesClass = Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes");
            ELEMENTAL_TYPES_GET_METHOD = elementalTypesClass.getMethod("get", String.class);
            ELEMENTAL_TYPES_REFLECTION_AVAILABLE = true;
        } catch (Throwable ignored) {
            ELEMENTAL_TYPES_REFLECTION_AVAILABLE = false;
        }
    }

    /**
     * Maps a type name to Cobblemon's ElementalType by lower-casing it and calling
     * ElementalTypes.get, so "Water" and "WATER" resolve alike. Returns null for null or empty
     * input, an unknown name, a non-ElementalType result or any failure, so callers check for null
     * before adding.
     */
    public static ElementalType stringToElementalType(String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return null;
        }
        
        try {
            ensureElementalTypesReflection();
            if (!ELEMENTAL_TYPES_REFLECTION_AVAILABLE || ELEMENTAL_TYPES_GET_METHOD == null) {
                return null;
            }

            // Invoked as a static method with a null receiver. Lower-casing with Locale.ROOT keeps
            // the lookup independent of the system locale.
            Object result = ELEMENTAL_TYPES_GET_METHOD.invoke(null, typeName.toLowerCase(Locale.ROOT));
            if (!(result instanceof ElementalType type)) {
                return null;
            }

            return type;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("Could not resolve type: {}", typeName);
            return null;
        }
    }

    /**
     * Finds the loaded entity whose Pokémon UUID equals the given one and returns its primary and
     * secondary types. Entities are filtered by a class name containing "PokemonEntity", and those
     * lacking the expected methods are skipped. A match with no types does not end the scan.
     * Returns null when there is no level, no match, or no types.
     */
    private static List<ElementalType> getTypesFromPokemonEntity(String pokemonUUID, String pokemonName) {
        if (pokemonUUID == null || pokemonUUID.isEmpty()) {
            return null;
        }

        try {
            // Try to find Pokemon entity in the world
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return null;
            
            // UUID.fromString throws on a malformed string; the outer catch turns that into null.
            UUID targetUUID = UUID.fromString(pokemonUUID);
            
            // Search through all entities in the world
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity == null || !entity.getClass().getName().contains("PokemonEntity")) continue;
                
                try {
                    // Get the Pokemon object from the entity
                    java.lang.reflect.Method getPokemonMethod = entity.getClass().getMethod("getPokemon");
                    Object pokemonData = getPokemonMethod.invoke(entity);
                    if (pokemonData == null) continue;
                    
                    // Check if this Pokemon's UUID matches
                    java.lang.reflect.Method getUuidMethod = pokemonData.getClass().getMethod("getUuid");
                    java.util.UUID entityPokemonUUID = (java.util.UUID) getUuidMethod.invoke(pokemonData);
                    
                    if (entityPokemonUUID != null && entityPokemonUUID.equals(targetUUID)) {
                        // Found the right Pokemon! Get its types from the Pokemon object
                        // NOTE: This Pokemon object may have randomized types applied by the server
                        List<ElementalType> result = new ArrayList<>();
                        
                        // Get primary type
                        java.lang.reflect.Method getPrimaryTypeMethod = pokemonData.getClass().getMethod("getPrimaryType");
                        Object primaryType = getPrimaryTypeMethod.invoke(pokemonData);
                        if (primaryType instanceof ElementalType) {
                            result.add((ElementalType) primaryType);
                        }
                        
                        // Get secondary type
                        java.lang.reflect.Method getSecondaryTypeMethod = pokemonData.getClass().getMethod("getSecondaryType");
                        Object secondaryType = getSecondaryTypeMethod.invoke(pokemonData);
                        if (secondaryType instanceof ElementalType) {
                            result.add((ElementalType) secondaryType);
                        }
                        
                        if (!result.isEmpty()) {
                            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Found Pokemon entity {} with UUID {}, got {} types from Pokemon object (may be randomized)", 
                                pokemonName, pokemonUUID, result.size());
                            return result;
                        }
                    }
                } catch (Throwable ignored) {
                    // Entity doesn't expose these methods
                }
            }
            
            return null;
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[TypeIconRenderer] Failed to find Pokemon entity for {}: {}", pokemonName, e.getMessage());
            return null;
        }
    }
    
    /**
     * Draws the types left to right from x, at 18 px when Terastallized and 14 px otherwise, and
     * returns the tooltip of the first icon under the mouse. The shader alpha is set to the battle
     * opacity and reset to 1 at the end, so later HUD drawing is not faded.
     */
    private static TypeTooltipData renderTypesRow(GuiGraphics gui, List<ElementalType> types, int x, int y, float opacity, boolean isTerastallized, int mouseX, int mouseY) {
        int offsetX = 0;
        TypeTooltipData hoveredType = null;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);

        int iconSize = isTerastallized ? TERA_DISPLAY_SIZE : DISPLAY_SIZE;
        
        for (ElementalType type : types) {
            int iconX = x + offsetX;
            
            // Tera icons come from a separate 32x32 file per type, scaled to iconSize. Without the
            // mega_showdown mod, the normal sprite sheet is used even when Terastallized.
            if (isTerastallized && MEGA_SHOWDOWN_LOADED) {
                String typeName = type.getName().toLowerCase();
                ResourceLocation teraIcon = ResourceLocation.parse(MEGA_SHOWDOWN_TERA_PATH + typeName + ".png");
                
                gui.blit(teraIcon, iconX, y, iconSize, iconSize, 0.0f, 0.0f, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE);
            } else {
                // Sprite sheet example: multiplier 2 samples the 36x36 cell at u = 72 on the
                // 648x36 sheet and scales it to iconSize.
                int textureX = type.getTextureXMultiplier() * ICON_WIDTH;
                gui.blit(TYPE_SPRITE_SHEET, iconX, y, iconSize, iconSize, textureX, 0, ICON_WIDTH, ICON_HEIGHT, SPRITE_SHEET_WIDTH, SPRITE_SHEET_HEIGHT);
            }

            if (hoveredType == null && isMouseOver(mouseX, mouseY, iconX, y, iconSize, iconSize)) {
                hoveredType = getTypeTooltipData(type);
            }
            
            // Two 14 px types sit at x and x + 15; two 18 px Tera types sit at x and x + 19.
            offsetX += iconSize + ICON_SPACING;
        }
        
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return hoveredType;
    }

    /**
     * Column variant for multi-battles. It always uses 10 px icons stacked downward 11 px apart
     * from y, drawn rightward from x on both sides.
     */
    private static TypeTooltipData renderTypesColumn(GuiGraphics gui, List<ElementalType> types, int x, int y, float opacity, boolean isTerastallized, int mouseX, int mouseY) {
        int offsetY = 0;
        TypeTooltipData hoveredType = null;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);

        int iconSize = 10;
        
        for (ElementalType type : types) {
            int iconY = y + offsetY;
            
            if (isTerastallized && MEGA_SHOWDOWN_LOADED) {
                String typeName = type.getName().toLowerCase();
                ResourceLocation teraIcon = ResourceLocation.parse(MEGA_SHOWDOWN_TERA_PATH + typeName + ".png");
                
                gui.blit(teraIcon, x, iconY, iconSize, iconSize, 0.0f, 0.0f, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE);
            } else {
                int textureX = type.getTextureXMultiplier() * ICON_WIDTH;
                gui.blit(TYPE_SPRITE_SHEET, x, iconY, iconSize, iconSize, textureX, 0, ICON_WIDTH, ICON_HEIGHT, SPRITE_SHEET_WIDTH, SPRITE_SHEET_HEIGHT);
            }

            if (hoveredType == null && isMouseOver(mouseX, mouseY, x, iconY, iconSize, iconSize)) {
                hoveredType = getTypeTooltipData(type);
            }
            
            offsetY += iconSize + ICON_SPACING;
        }
        
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return hoveredType;
    }
    
    /**
     * Right-aligned row. It iterates from the last type and places each one further left, so
     * on-screen order still matches list order. With x = 100 and two 14 px types, the second type
     * is drawn at 86 and the first at 71.
     */
    private static TypeTooltipData renderTypesRowReversed(GuiGraphics gui, List<ElementalType> types, int x, int y, float opacity, boolean isTerastallized, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        TypeTooltipData hoveredType = null;

        int iconSize = isTerastallized ? TERA_DISPLAY_SIZE : DISPLAY_SIZE;
        int offsetX = 0;

        for (int i = types.size() - 1; i >= 0; i--) {
            ElementalType type = types.get(i);
            int iconX = x - iconSize - offsetX;
            
            if (isTerastallized && MEGA_SHOWDOWN_LOADED) {
                String typeName = type.getName().toLowerCase();
                ResourceLocation teraIcon = ResourceLocation.parse(MEGA_SHOWDOWN_TERA_PATH + typeName + ".png");
                
                gui.blit(teraIcon, iconX, y, iconSize, iconSize, 0.0f, 0.0f, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE);
            } else {
                int textureX = type.getTextureXMultiplier() * ICON_WIDTH;
                gui.blit(TYPE_SPRITE_SHEET, iconX, y, iconSize, iconSize, textureX, 0, ICON_WIDTH, ICON_HEIGHT, SPRITE_SHEET_WIDTH, SPRITE_SHEET_HEIGHT);
            }

            if (hoveredType == null && isMouseOver(mouseX, mouseY, iconX, y, iconSize, iconSize)) {
                hoveredType = getTypeTooltipData(type);
            }
            
            offsetX += iconSize + ICON_SPACING;
        }
        
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return hoveredType;
    }

    /**
     * Draws the 18 px stellar Tera icon starting at x and returns a Stellar tooltip when it is
     * hovered.
     */
    private static TypeTooltipData renderStellarType(GuiGraphics gui, int x, int y, float opacity, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        
        ResourceLocation stellarIcon = ResourceLocation.parse(MEGA_SHOWDOWN_TERA_PATH + "stellar.png");
        gui.blit(stellarIcon, x, y, TERA_DISPLAY_SIZE, TERA_DISPLAY_SIZE, 0.0f, 0.0f, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE);
        
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (isMouseOver(mouseX, mouseY, x, y, TERA_DISPLAY_SIZE, TERA_DISPLAY_SIZE)) {
            return new TypeTooltipData(Component.literal("Stellar"), STELLAR_TOOLTIP_BORDER);
        }
        return null;
    }
    
    /**
     * Shifts left by the icon size so the icon ends at x, matching the right-anchored opponent
     * layout.
     */
    private static TypeTooltipData renderStellarTypeReversed(GuiGraphics gui, int x, int y, float opacity, int mouseX, int mouseY) {
        return renderStellarType(gui, x - TERA_DISPLAY_SIZE, y, opacity, mouseX, mouseY);
    }

    /**
     * True once Burn Up or Double Shock was recorded. Combined with an empty type list, it selects
     * the typeless icon.
     */
    private static boolean isTypeless(String side, String pokemonName) {
        return BattleMessageSubscriber.hasBurnedUp(side, pokemonName)
                || BattleMessageSubscriber.hasDoubleShocked(side, pokemonName);
    }

    /**
     * Draws the typeless texture at normal icon size starting at x, and returns its tooltip when
     * hovered.
     */
    private static TypeTooltipData renderTypelessIcon(GuiGraphics gui, int x, int y, float opacity, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);

        gui.blit(TYPELESS_ICON, x, y, DISPLAY_SIZE, DISPLAY_SIZE, 0.0f, 0.0f, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (isMouseOver(mouseX, mouseY, x, y, DISPLAY_SIZE, DISPLAY_SIZE)) {
            return new TypeTooltipData(Component.literal("Typeless"), TYPELESS_TOOLTIP_BORDER);
        }
        return null;
    }

    /**
     * Right-anchored version: the icon covers x - 14 to x.
     */
    private static TypeTooltipData renderTypelessIconReversed(GuiGraphics gui, int x, int y, float opacity, int mouseX, int mouseY) {
        int iconX = x - DISPLAY_SIZE;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);

        gui.blit(TYPELESS_ICON, iconX, y, DISPLAY_SIZE, DISPLAY_SIZE, 0.0f, 0.0f, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE, TYPELESS_ICON_SIZE);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (isMouseOver(mouseX, mouseY, iconX, y, DISPLAY_SIZE, DISPLAY_SIZE)) {
            return new TypeTooltipData(Component.literal("Typeless"), TYPELESS_TOOLTIP_BORDER);
        }
        return null;
    }

    /**
     * Bounds are inclusive on every side, so a 14 px icon at x 12 reacts to mouse x 12 through 26.
     */
    private static boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Uses the type's localized display name when it is non-blank; otherwise it capitalizes the
     * type id, so "fire" becomes "Fire". The border color comes from the type's hue.
     */
    private static TypeTooltipData getTypeTooltipData(ElementalType type) {
        if (type == null) {
            return null;
        }

        Component tooltipText = null;
        try {
            Component displayName = type.getDisplayName();
            if (displayName != null) {
                String localized = displayName.getString();
                if (localized != null && !localized.isBlank()) {
                    tooltipText = displayName;
                }
            }
        } catch (Throwable ignored) {
        }

        if (tooltipText == null) {
            String fallback = type.getName();
            if (fallback == null || fallback.isBlank()) {
                return null;
            }

            fallback = fallback.substring(0, 1).toUpperCase(Locale.ROOT)
                    + fallback.substring(1).toLowerCase(Locale.ROOT);
            tooltipText = Component.literal(fallback);
        }

        int borderColor = normalizeTooltipBorderColor(type.getHue());
        return new TypeTooltipData(tooltipText, borderColor);
    }

    /**
     * A color with a zero alpha byte gets full alpha, so 0x3399FF becomes 0xFF3399FF; values that
     * already carry alpha are kept.
     */
    private static int normalizeTooltipBorderColor(int color) {
        if ((color & 0xFF000000) == 0) {
            return 0xFF000000 | (color & 0x00FFFFFF);
        }
        return color;
    }

    /**
     * Pushes the pose and moves the tooltip 5000 units forward in z so it draws over the icons,
     * then pops so later drawing keeps the old transform.
     */
    private static void renderTypeTooltip(GuiGraphics gui, int mouseX, int mouseY, TypeTooltipData tooltipData) {
        gui.pose().pushPose();
        gui.pose().translate(0.0f, 0.0f, 5000.0f);
        CustomTooltipRenderer.renderCompactCenteredTooltip(gui, tooltipData.text, mouseX, mouseY, tooltipData.borderColor);
        gui.pose().popPose();
    }
    
    /**
     * Places the 8 px Mega marker relative to the type icons. On the player side it starts at x -
     * 10, y + 3, and both one and two types shift it by (14, -15) to x + 4, y - 12. On the
     * opponent side it starts left of the full type width, and for one or two types the offsets
     * bring it to x - 9, y - 12. Other counts keep the unshifted position.
     */
    private static void renderMegaIcon(GuiGraphics gui, int x, int y, float opacity, boolean isPlayerSide, int typeCount) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacity);
        
        // Row width at normal size: n icons of 14 px plus n - 1 gaps of 1 px, so one type gives 14
        // and two give 29. For two opponent types that is x - 29 - 10 + 30 = x - 9.
        int typeIconsWidth = (typeCount * DISPLAY_SIZE) + ((typeCount - 1) * ICON_SPACING);
        
        int megaSize = MEGA_ICON_DISPLAY_SIZE;
        
        int megaX, megaY;
        
        if (isPlayerSide) {
            megaX = x - megaSize - 2;
            megaY = y + 3;
            
            if (typeCount == 1) {
                megaX += 14;
                megaY -= 15;
            } else if (typeCount == 2) {
                megaX += MEGA_ICON_OFFSET_X_PLAYER;
                megaY += MEGA_ICON_OFFSET_Y_PLAYER;
            }
        } else {
            megaX = x - typeIconsWidth - megaSize - 2;
            megaY = y + 3;
            
            if (typeCount == 1) {
                megaX += MEGA_ICON_OFFSET_X_OPPONENT_SINGLE;
                megaY += MEGA_ICON_OFFSET_Y_OPPONENT_SINGLE;
            }
            else if (typeCount == 2) {
                megaX += MEGA_ICON_OFFSET_X_OPPONENT;
                megaY += MEGA_ICON_OFFSET_Y_OPPONENT;
            }
        }
        
        gui.blit(MEGA_ICON, megaX, megaY, megaSize, megaSize, 0.0f, 0.0f, 
                 MEGA_ICON_SIZE, MEGA_ICON_SIZE, MEGA_ICON_SIZE, MEGA_ICON_SIZE);
        
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
