package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import java.util.ArrayList;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.network.chat.MutableComponent;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Collections;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.LinkedHashSet;
import java.util.Objects;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import java.util.UUID;
import name.modid.client.net.TeraTypeClientData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Client-side controller and renderer for the battle screen. All state is static and tied to one
 * battle at a time; onBattleStart and onBattleEnd reset it. The battle screen and its widgets are
 * reached by reflection and class-name matching, so most helpers return a neutral value (0, "",
 * null or an empty list) rather than throwing when a member is absent.
 */
public class CustomBattleController {

    /**
     * Style of one root action button: id picks the icon drawn by renderGeneralActionIcon, and
     * accent and accentDark color the side bar.
     */
    private record GeneralActionButtonStyle(String id, int accent, int accentDark) {}

    /**
     * Everything renderCustomMoveTile needs for one move tile. currentPp and maxPp are both 100
     * when PP could not be read; typeColor and typeTextureMultiplier are -1 when the type could
     * not be read.
     */
    private record MoveTileVisualData(String moveName, int currentPp, int maxPp, boolean selectable, String categoryKey, int power, String moveTypeName, int typeColor, int typeTextureMultiplier) {}

    private static boolean initialized = false;
    /**
     * Index into cachedTiles of the controller-selected tile. Its meaning depends on the layout
     * findBattleOptionTiles builds for currentSelectionType, so it is reset wherever that layout
     * may change.
     */
    private static int selectedButton = 0;
    private static boolean wasInBattle = false;
    private static Screen lastRegisteredScreen = null;
    /**
     * One of "none", "general", "moves", "switch", "target" or "unknown". Only
     * findBattleOptionTiles and the battle start and end resets write it.
     */
    private static String currentSelectionType = "none";
    /**
     * Class name of the last action selection seen. A change resets the target selection to its
     * first tile.
     */
    private static String lastActionSelectionClassName = "";
    /**
     * Number of navigable tiles in the current layout, Back and gimmick buttons included. In the
     * switch layout navigation treats the last index as Back.
     */
    private static int maxButtons = 4;
    /**
     * Number of move tiles at the front of cachedTiles in the moves layout. Back sits at this
     * index and the gimmick buttons follow it.
     */
    private static int numMoveTiles = 4;
    /**
     * Column count for target navigation, taken from the distinct X positions of the target tiles.
     */
    private static int targetGridColumns = 2;
    /**
     * State of each input on the previous handled tick. An action fires only on the tick the input
     * goes from released to pressed.
     */
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean selectPressed = false;
    private static boolean backPressed = false;
    private static long lastInputTime = 0L;
    /**
     * Minimum gap in milliseconds between two handled input batches, whatever the input.
     */
    private static final long INPUT_COOLDOWN = 150L;
    private static long lastNavigationTime = 0L;
    /**
     * For this many milliseconds after a navigation step the selection highlight is not drawn.
     */
    private static final long NAVIGATION_HIDE_DURATION = 80L;
    /**
     * Time the battle GUI was last closed or the battle ended. Jumping is suppressed for
     * JUMP_SUPPRESS_DURATION after it.
     */
    private static long battleGuiClosedTime = 0L;
    private static final long JUMP_SUPPRESS_DURATION = 200L;
    private static boolean hasAutoExpandedLog = false;
    /**
     * Fallback tile size for when no known class name, no OPTION_WIDTH/OPTION_HEIGHT constant and
     * no plausible getter gives one.
     */
    private static int BUTTON_WIDTH = 139;
    private static int BUTTON_HEIGHT = 26;
    /**
     * Cobblemon's type sheet is a single row of 36 px icons: 648 / 36 gives 18 slots, and an
     * icon's source X is its texture multiplier times 36.
     */
    private static final int TYPE_SHEET_WIDTH = 648;
    private static final int TYPE_SHEET_HEIGHT = 36;
    private static final int TYPE_ICON_SOURCE_SIZE = 36;
    private static final int MOVE_TILE_TYPE_BADGE_SIZE = 16;
    private static final int MOVE_TILE_TYPE_ICON_SIZE = 12;
    private static final int MOVE_TILE_NEUTRAL_SHELL_TOP = -10854549;
    private static final int MOVE_TILE_NEUTRAL_SHELL_BOTTOM = -13947080;
    private static final int MOVE_TILE_NEUTRAL_BORDER_TOP = -2630685;
    private static final int MOVE_TILE_NEUTRAL_BORDER_BOTTOM = -15328992;
    private static final int MOVE_TILE_NEUTRAL_TOP_SHEEN = 1795162111;
    private static final int MOVE_TILE_NEUTRAL_LOWER_BAND_TOP = -500683724;
    private static final int MOVE_TILE_NEUTRAL_LOWER_BAND_BOTTOM = -301199596;
    private static final int MOVE_TILE_NEUTRAL_ACCENT_LINE = -1799897399;
    private static final int MOVE_TILE_NEUTRAL_ACCENT_SHADOW = -1945564400;
    private static final int MOVE_TILE_NEUTRAL_TEXT = -1249291;
    private static final int MOVE_TILE_NEUTRAL_TEXT_SHADOW = -805306368;
    private static final int MOVE_TILE_NEUTRAL_DIM_TEXT = -3748648;
    private static final int MOVE_TILE_NEUTRAL_BADGE_BORDER = -3090720;
    private static final int MOVE_TILE_NEUTRAL_BADGE_TOP = -9670016;
    private static final int MOVE_TILE_NEUTRAL_BADGE_BOTTOM = -14012873;
    private static final int MOVE_TILE_NEUTRAL_BADGE_SHEEN = 1962934271;
    private static final int MOVE_TILE_NEUTRAL_ICON_ZONE_TOP = -11051671;
    private static final int MOVE_TILE_NEUTRAL_ICON_ZONE_BOTTOM = -14670804;
    private static final int MOVE_TILE_NEUTRAL_ICON_ZONE_SEPARATOR = -1462314012;
    private static final int MOVE_TILE_NEUTRAL_ICON_ZONE_SHADOW = -1272962262;
    private static final int MOVE_TILE_NEUTRAL_CHIP_TOP = -598451867;
    private static final int MOVE_TILE_NEUTRAL_CHIP_BOTTOM = -433838032;
    private static final int MOVE_TILE_NEUTRAL_CHIP_BORDER = -943996210;
    /**
     * Position and size of the mega icon on switch tiles, relative to the left end of the type
     * icons; see renderSwitchScreenTypeIcons.
     */
    private static int MEGA_ICON_OFFSET_X_SWITCH = 5;
    private static int MEGA_ICON_OFFSET_Y_SWITCH = -5;
    private static int MEGA_ICON_SIZE_SWITCH = 8;
    /**
     * Tiles of the current action selection in navigation order. Null when no battle screen or
     * selection is showing.
     */
    private static Object[] cachedTiles = null;
    private static Screen cachedScreen = null;
    private static Object cachedActionSelection = null;
    /**
     * cachedTiles is reused until this time as long as the screen and the action selection are the
     * same objects, so tile reflection runs at most once per TILE_CACHE_TTL_MS.
     */
    private static long cachedTilesExpiresAt = 0L;
    private static final long TILE_CACHE_TTL_MS = 50L;
    /**
     * Per-tile snapshot of position, size, label, key and move data, keyed by object identity so
     * tiles that compare equal stay apart. It is cleared and rebuilt with cachedTiles, so its
     * values stay frozen for at most one cache period.
     */
    private static final IdentityHashMap<Object, TileSnapshot> tileSnapshotCache = new IdentityHashMap<>();
    /**
     * A switch tooltip entry expires after 750 ms. Its key also changes with turn, weather,
     * terrain, opponent HP and status, which retires it sooner.
     */
    private static final long SWITCH_TOOLTIP_CACHE_TTL_MS = 750L;
    private static final Map<String, SwitchTooltipCacheData> switchTooltipCache = new ConcurrentHashMap<>();
    private static final long SWITCH_TYPE_ICON_CACHE_TTL_MS = 1500L;
    /**
     * Keyed by System.identityHashCode of the party object. Each entry also stores the species
     * name and is reused only when that matches too.
     */
    private static final Map<Integer, SwitchTypeIconCacheData> switchTypeIconCache = new ConcurrentHashMap<>();
    /**
     * Parsed ResourceLocations of mega_showdown tera icons, by lower-case type name.
     */
    private static final Map<String, ResourceLocation> teraIconResourceCache = new ConcurrentHashMap<>();
    private static final ResourceLocation COBBLEMON_TYPES_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");
    private static final ResourceLocation MEGA_ICON_SHEET = ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");
    private static final String MEGA_SHOWDOWN_TERA_ICON_BASE = "mega_showdown:textures/gui/summary/tera_types/";
    /**
     * Null until the first check. After that the mod-loaded answer is kept for the rest of the
     * session.
     */
    private static Boolean cachedMegaShowdownLoaded = null;

    /**
     * Frozen view of one tile, taken when the tile cache is built. moveData is filled only for
     * move-like tiles.
     */
    private record TileSnapshot(int x, int y, int width, int height, String label, String key, MoveTileVisualData moveData) {}

    /**
     * Cached result of the expensive part of a switch tooltip. boxWidth and boxHeight cover only
     * the move, ability and speed rows; damage-preview and matchup rows are measured again every
     * frame and added on top.
     */
    private static final class SwitchTooltipCacheData {
        private final String key;
        private final long expiresAt;
        private final List<MoveDisplayInfo> moveInfos;
        private final String abilityName;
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
     * Type icons shown on one switch tile. types is null when the tera type is Stellar, which has
     * no ordinary type icon.
     */
    private static final class SwitchTypeIconCacheData {
        private final long expiresAt;
        private final String pokemonName;
        private final boolean terastallized;
        private final String teraType;
        private final boolean megaEvolved;
        private final List<ElementalType> types;

        private SwitchTypeIconCacheData(long expiresAt, String pokemonName, boolean terastallized, String teraType, boolean megaEvolved, List<ElementalType> types) {
            this.expiresAt = expiresAt;
            this.pokemonName = pokemonName;
            this.terastallized = terastallized;
            this.teraType = teraType;
            this.megaEvolved = megaEvolved;
            this.types = types;
        }
    }

    /**
     * Corner pip on a switch tile. GREEN means it only resists, YELLOW that it both resists and is
     * hit super-effectively, RED that it is only hit super-effectively, GRAY neither, and NONE
     * that there is no data.
     */
    private enum MatchupBorderColor {
        NONE,
        GREEN,
        YELLOW,
        GRAY,
        RED
    }

    /**
     * Border tint of a move tile against the active opponents.
     */
    private enum MoveEffectivenessTint {
        NONE,
        SUPER_EFFECTIVE,
        NOT_VERY_EFFECTIVE
    }

    /**
     * One active opponent as the matchup and damage code sees it. matchedForm is null when the
     * battle form could not be matched to a species form; base stats then come from the species.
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

    private static final class MatchupLineDisplay {
        final Component component;

        MatchupLineDisplay(Component component) {
            this.component = component;
        }
    }

    /**
     * Opponent entries are rebuilt at most every 500 ms, and an empty result is cached as well.
     */
    private static List<OpponentMatchupEntry> cachedOpponentEntries = null;
    private static long opponentEntriesCacheExpiry = 0L;
    private static final long OPPONENT_ENTRIES_CACHE_TTL_MS = 500L;

    /**
     * Can be called more than once; the hooks are registered only on the first call, and only
     * battle screens reach onScreenRender.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Services.EVENTS.registerClientTick(CustomBattleController::onClientTick);
        Services.EVENTS.registerScreenRender((screen, graphics, mouseX, mouseY, tickDelta) -> {
            if (isBattleGUI(screen)) {
                onScreenRender(screen, graphics, mouseX, mouseY, tickDelta);
            }
        });
        CobblemonBattleInfoClient.debug("[CustomController] Initialized custom battle controller");
    }

    /**
     * Runs every client tick. Any exception is swallowed so that a change in Cobblemon's internals
     * cannot break the game tick.
     */
    private static void onClientTick(Minecraft mc) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            boolean inBattle = battle != null;
            // Edge detection on the battle appearing or disappearing. wasInBattle must be updated
            // only after both checks.
            if (inBattle && !wasInBattle) {
                onBattleStart();
            }
            if (!inBattle && wasInBattle) {
                onBattleEnd();
            }
            wasInBattle = inBattle;
            // The log is expanded at most once per battle, and this runs even when controller
            // navigation is off.
            if (inBattle && isBattleGUI(mc.screen) && !hasAutoExpandedLog && BattleExtrasConfig.isAutoExpandLogEnabled()) {
                autoExpandBattleLog(mc.screen);
                hasAutoExpandedLog = true;
            }
            if (!BattleExtrasConfig.isControllerNavigationEnabled()) {
                return;
            }
            if (inBattle && isBattleGUI(mc.screen)) {
                handleInput(mc, mc.screen);
            }
            // With no screen open the battle is minimised; the back button can bring it back.
            if (BattleExtrasConfig.isBButtonReenterBattleEnabled() && inBattle && !isBattleGUI(mc.screen) && mc.screen == null) {
                handleMinimisedBattleInput(battle);
            }
        } catch (Throwable e) {
        }
    }

    // Reopens the battle screen when the back button is pressed while the battle is minimised.
    private static boolean minimisedBackPressed = false;

    /**
     * Reopens the battle only on the press edge. Setting backPressed makes handleInput treat the
     * same press as already held once the battle screen is open, so it does not immediately go
     * back again.
     */
    private static void handleMinimisedBattleInput(ClientBattle battle) {
        boolean backNow = isBackPressed();
        if (backNow && !minimisedBackPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] B pressed while battle minimised, opening BattleGUI");
            openBattleGUI();
            backPressed = true;
        }
        minimisedBackPressed = backNow;
    }

    /**
     * Draw order matters. renderMouseHoverTooltips is also where findBattleOptionTiles refreshes
     * cachedTiles, so the switch overlays before it use the previous frame's tiles and the custom
     * buttons and move tiles after it use the current ones.
     */
    private static void onScreenRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        try {
            if (!isBattleGUI(screen)) {
                return;
            }
            if (currentSelectionType.equals("switch") && BattleExtrasConfig.isTypeIconsEnabled() && isSwitchScreenActive(screen)) {
                renderSwitchScreenTypeIcons(graphics);
            }
            if (currentSelectionType.equals("switch") && BattleExtrasConfig.isSwitchMatchupBorderEnabled() && isSwitchScreenActive(screen)) {
                renderSwitchScreenMatchupBorders(graphics);
            }
            // Lingering buttons are drawn before the tooltips so the tooltips stay on top of them.
            boolean renderedLingeringGeneralButtons = shouldRenderLingeringGeneralActionButtons(screen);
            if (renderedLingeringGeneralButtons) {
                renderCustomGeneralActionButtons(graphics, mouseX, mouseY);
            }
            renderMouseHoverTooltips(graphics, mouseX, mouseY);
            // Skipped when the lingering pass already drew the buttons this frame, so they are not
            // drawn twice.
            if (!renderedLingeringGeneralButtons && shouldHideNativeGeneralActionButtons()) {
                renderCustomGeneralActionButtons(graphics, mouseX, mouseY);
            }
            if (shouldRenderCustomMoveTiles()) {
                renderCustomMoveTiles(graphics, mouseX, mouseY);
            }
            // The highlight needs both the highlight option and controller navigation; the custom
            // tiles and tooltips above need neither.
            if (!BattleExtrasConfig.isSelectionHighlightEnabled()) {
                return;
            }
            if (!BattleExtrasConfig.isControllerNavigationEnabled()) {
                return;
            }
            drawButtonHighlight(graphics, screen, mouseX, mouseY);
        } catch (Throwable e) {
        }
    }

    /**
     * True only while the cached state still says "general" but the screen already shows the
     * switch selection, that is, before the tile cache has been rebuilt for the new selection.
     * This keeps the custom buttons on screen through that gap.
     */
    private static boolean shouldRenderLingeringGeneralActionButtons(Screen screen) {
        if (!BattleExtrasConfig.useCustomActionButtons()) {
            return false;
        }
        if (!isBattleGUI(screen) || shouldHideNativeGeneralActionButtons()) {
            return false;
        }
        return "general".equals(currentSelectionType)
            && cachedTiles != null
            && cachedTiles.length > 0
            && isSwitchScreenActive(screen);
    }

    /**
     * Public so native rendering can skip its own general action buttons. True only when custom
     * action buttons are on and the current action selection is the general one.
     */
    public static boolean shouldHideNativeGeneralActionButtons() {
        if (!BattleExtrasConfig.useCustomActionButtons()) {
            return false;
        }
        Screen screen = Minecraft.getInstance().screen;
        if (!isBattleGUI(screen)) {
            return false;
        }
        try {
            Object actionSelection = getActionSelection(screen);
            return actionSelection != null && actionSelection.getClass().getName().contains("GeneralActionSelection");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches either the lower-case translation key or the lower-case visible label, so translated
     * labels are still caught through their key. Any label that merely contains one of these words
     * matches, such as one containing "run".
     */
    public static boolean shouldHideNativeBattleOptionTile(Object tile) {
        if (!BattleExtrasConfig.useCustomActionButtons() || tile == null) {
            return false;
        }
        String key = getBattleOptionKey(tile);
        String label = getBattleOptionLabel(tile).toLowerCase(Locale.ROOT);
        return key.contains(".fight")
            || key.contains(".switch")
            || key.contains(".capture")
            || key.contains(".bag")
            || key.contains(".run")
            || key.contains(".forfeit")
            || label.contains("fight")
            || label.contains("switch")
            || label.contains("catch")
            || label.contains("capture")
            || label.contains("bag")
            || label.contains("run")
            || label.contains("forfeit");
    }

    /**
     * Depends on cachedTiles, which is current only after renderMouseHoverTooltips has run this
     * frame.
     */
    private static boolean shouldRenderCustomMoveTiles() {
        if (!BattleExtrasConfig.useCustomMoveTiles()) {
            return false;
        }
        Screen screen = Minecraft.getInstance().screen;
        if (!isBattleGUI(screen)) {
            return false;
        }
        return hasRenderableMoveTiles(cachedTiles);
    }

    /**
     * Draws only BattleOptionTile entries, and only while the selection is "general". Tiles with
     * no known position (x or y of 0) are skipped.
     */
    private static void renderCustomGeneralActionButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        Object[] tiles = cachedTiles;
        if (tiles == null || tiles.length == 0 || !"general".equals(currentSelectionType)) {
            return;
        }
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        Font font = Minecraft.getInstance().font;
        for (Object tile : tiles) {
            if (tile == null) {
                continue;
            }
            String tileClassName = tile.getClass().getName();
            if (!tileClassName.contains("BattleOptionTile")) {
                continue;
            }
            int x = getTileX(tile);
            int y = getTileY(tile);
            int width = getTileWidth(tile);
            int height = getTileHeight(tile);
            if (x <= 0 || y <= 0 || width <= 0 || height <= 0) {
                continue;
            }
            String label = getBattleOptionLabel(tile);
            GeneralActionButtonStyle style = resolveGeneralActionButtonStyle(tile, label);
            boolean hovered = isTileHovered(tile, mouseX, mouseY);
            boolean selected = isTileControllerSelected(tile);
            renderCustomGeneralActionButton(graphics, font, x, y, width, height, label, style, hovered, selected, theme);
        }
    }

    /**
     * Draws the custom move tiles in place of the native ones, at the selection's own opacity.
     */
    private static void renderCustomMoveTiles(GuiGraphics graphics, int mouseX, int mouseY) {
        Object[] tiles = cachedTiles;
        if (tiles == null || tiles.length == 0) {
            return;
        }
        // The loop covers the first tileCount entries. This relies on findBattleOptionTiles
        // putting the move tiles ahead of Back and the gimmick buttons.
        int tileCount = countRenderableMoveTiles(tiles);
        if (tileCount <= 0) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        float opacity = getCurrentActionSelectionOpacity();
        // A selection that is nearly invisible, such as one fading in or out, is not drawn at all.
        if (opacity <= 0.05F) {
            return;
        }
        // Fetched once for all tiles; the list is itself cached for 500 ms.
        List<OpponentMatchupEntry> targetEntries = getActiveOpponentEntries();
        for (int index = 0; index < tileCount; index++) {
            Object tile = tiles[index];
            if (tile == null) {
                continue;
            }
            int x = getTileX(tile);
            int y = getTileY(tile);
            int width = getTileWidth(tile);
            int height = getTileHeight(tile);
            if (x <= 0 || y <= 0 || width <= 0 || height <= 0) {
                continue;
            }
            MoveTileVisualData data = resolveMoveTileVisualData(tile);
            if (data == null) {
                continue;
            }
            boolean hovered = isTileHovered(tile, mouseX, mouseY);
            boolean selected = isTileControllerSelected(tile);
            renderCustomMoveTile(graphics, font, x, y, width, height, data, hovered, selected, opacity, targetEntries);
        }
    }

    /**
     * Reads the selection's getOpacity() by reflection. Falls back to fully opaque when there is
     * no battle screen, no selection, no such method or a non-numeric result.
     */
    private static float getCurrentActionSelectionOpacity() {
        Screen screen = Minecraft.getInstance().screen;
        if (!isBattleGUI(screen)) {
            return 1.0f;
        }
        try {
            Object actionSelection = getActionSelection(screen);
            if (actionSelection == null) {
                return 1.0f;
            }
            Method getOpacityMethod = actionSelection.getClass().getMethod("getOpacity");
            Object result = getOpacityMethod.invoke(actionSelection);
            if (result instanceof Float value) {
                return value.floatValue();
            }
            if (result instanceof Number number) {
                return number.floatValue();
            }
            return 1.0f;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Snapshot data is preferred so move reflection runs once per cache rebuild instead of once
     * per frame.
     */
    private static MoveTileVisualData resolveMoveTileVisualData(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null && snapshot.moveData() != null) {
            return snapshot.moveData();
        }
        return resolveMoveTileVisualDataUncached(tile);
    }

    // Reads the move, PP, category and type of a move tile through reflection.
    private static MoveTileVisualData resolveMoveTileVisualDataUncached(Object tile) {
        // Returns null when the tile has no moveTemplate field or the field holds no MoveTemplate.
        // Every other piece that cannot be read falls back to a default.
        try {
            Field moveTemplateField = findFieldInHierarchy(tile.getClass(), "moveTemplate");
            if (moveTemplateField == null) {
                return null;
            }
            moveTemplateField.setAccessible(true);
            Object moveTemplateObject = moveTemplateField.get(tile);
            if (!(moveTemplateObject instanceof MoveTemplate moveTemplate)) {
                return null;
            }
            Object moveObject = null;
            Field moveField = findFieldInHierarchy(tile.getClass(), "move");
            if (moveField != null) {
                moveField.setAccessible(true);
                moveObject = moveField.get(tile);
            }
            // The tile's own elementalType field wins over the template's type. The template is
            // used when the field does not exist, cannot be read or is null.
            Object elementalTypeObject = null;
            try {
                Field elementalTypeField = findFieldInHierarchy(tile.getClass(), "elementalType");
                if (elementalTypeField != null) {
                    elementalTypeField.setAccessible(true);
                    elementalTypeObject = elementalTypeField.get(tile);
                }
            } catch (Throwable ignored) {
                elementalTypeObject = moveTemplate.getElementalType();
            }
            if (elementalTypeObject == null) {
                elementalTypeObject = moveTemplate.getElementalType();
            }
            String moveName;
            try {
                moveName = moveTemplate.getDisplayName().getString();
            } catch (Throwable ignored) {
                moveName = moveTemplate.getName();
            }
            // 100/100 doubles as "PP unknown": formatMovePpText shows it as "--/--" and
            // resolveMovePpColor gives it the neutral color.
            int currentPp = 100;
            int maxPp = 100;
            if (moveObject != null) {
                try {
                    Method getPpMethod = moveObject.getClass().getMethod("getPp");
                    Object result = getPpMethod.invoke(moveObject);
                    if (result instanceof Number number) {
                        currentPp = number.intValue();
                    }
                } catch (Throwable e) {
                }
                try {
                    Method getMaxPpMethod = moveObject.getClass().getMethod("getMaxpp");
                    Object result = getMaxPpMethod.invoke(moveObject);
                    if (result instanceof Number number) {
                        maxPp = number.intValue();
                    }
                } catch (Throwable e) {
                }
            }
            boolean selectable = true;
            try {
                Method getSelectableMethod = tile.getClass().getMethod("getSelectable");
                Object result = getSelectableMethod.invoke(tile);
                if (result instanceof Boolean value) {
                    selectable = value;
                }
            } catch (Throwable e) {
            }
            Object damageCategory = moveTemplate.getDamageCategory();
            String categoryKey = "";
            try {
                Method getNameMethod = damageCategory.getClass().getMethod("getName");
                Object result = getNameMethod.invoke(damageCategory);
                categoryKey = result != null ? result.toString().toLowerCase(Locale.ROOT) : "";
            } catch (Throwable e) {
            }
            // -1 means unknown. renderMoveTypeBadgeIcon skips a negative multiplier, while a
            // typeColor of -1 is used unchanged as the accent.
            int typeColor = -1;
            int typeTextureMultiplier = -1;
            String moveTypeName = "";
            if (elementalTypeObject != null) {
                try {
                    Method getNameMethod = elementalTypeObject.getClass().getMethod("getName");
                    Object result = getNameMethod.invoke(elementalTypeObject);
                    if (result != null) {
                        moveTypeName = result.toString();
                    }
                } catch (Throwable e) {
                }
                try {
                    Method getHueMethod = elementalTypeObject.getClass().getMethod("getHue");
                    Object result = getHueMethod.invoke(elementalTypeObject);
                    if (result instanceof Number number) {
                        // Hue values may arrive without an alpha byte; normalizeOpaqueColor makes
                        // them opaque before they are mixed.
                        typeColor = normalizeOpaqueColor(number.intValue());
                    }
                } catch (Throwable e) {
                }
                try {
                    Method getTextureXMethod = elementalTypeObject.getClass().getMethod("getTextureXMultiplier");
                    Object result = getTextureXMethod.invoke(elementalTypeObject);
                    if (result instanceof Number number) {
                        typeTextureMultiplier = number.intValue();
                    }
                } catch (Throwable e) {
                }
            }
            // Power is rounded to an int, and a power of 0 or less hides the power chip.
            return new MoveTileVisualData(moveName, currentPp, maxPp, selectable, categoryKey,
                (int) Math.round(moveTemplate.getPower()), moveTypeName, typeColor, typeTextureMultiplier);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private record CategoryChipStyle(
        String label,
        int width,
        int bgTop,
        int bgBottom,
        int border,
        int text
    ) {}

    /**
     * Draws one custom move tile. The tile is drawn 11 px further left than the widget's rectangle
     * and 11 px wider to fit the type gutter. Every color goes through applyOpacity so the tile
     * fades with the selection.
     */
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
        MoveEffectivenessTint effectivenessTint = resolveMoveEffectivenessTint(data, targetEntries);
        // Effectiveness replaces the accent in the border and the power chip; NONE keeps the
        // type-tinted look.
        int effectBorderColor = switch (effectivenessTint) {
            case SUPER_EFFECTIVE -> 0xFF58E26E;
            case NOT_VERY_EFFECTIVE -> 0xFFB23A4A;
            default -> 0x00000000;
        };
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
        // Horizontal layout: a 20 px type gutter 2 px in from the left, then the name and chips 5
        // px after it. Example: x = 100 gives tileX 89, an icon zone from 91 to 111, and text at
        // 114.
        int tileX = x - 11;
        int tileWidth = width + 11;
        int leftGutterWidth = 20;
        int iconZoneX = tileX + 2;
        int iconZoneRight = iconZoneX + leftGutterWidth;
        int infoX = tileX + leftGutterWidth + 5;
        String ppText = formatMovePpText(data.currentPp(), data.maxPp());
        int ppRightX = tileX + tileWidth - 7;
        int ppTextWidth = font.width(ppText);
        // The name always gets at least 16 px, even on very narrow tiles.
        int nameMaxWidth = Math.max(16, (tileX + tileWidth - 6) - infoX);
        // A name that does not fit is drawn at 90 % size and cut to the width that fits after
        // scaling. Example: with 70 px free, the text is cut at round(70 / 0.9) = 78 unscaled
        // pixels.
        float nameScale = font.width(data.moveName()) > nameMaxWidth ? 0.90f : 1.0f;
        String renderedName = font.plainSubstrByWidth(
            data.moveName(),
            Math.max(16, Math.round(nameMaxWidth / nameScale))
        );

        // Layers are painted back to front: body, sheen, icon zone with its separator, then the
        // footer band. The badge and the text go on top.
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
        // 16 px badge, with the 12 px type icon inset by 2 px.
        drawRoundedGradientBox(graphics, badgeX, badgeY, 16, 16, badgeTopColor, badgeBottomColor, badgeBorderColor, badgeBorderBottomColor);
        graphics.fill(badgeX + 2, badgeY + 1, badgeX + 16 - 2, badgeY + 3, badgeInnerColor);
        renderMoveTypeBadgeIcon(graphics, data, badgeX + 2, badgeY + 2, opacity);

        drawScaledShadowedString(graphics, font, renderedName, infoX, y + 4, textColor, shadowColor, nameScale);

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
        // Status moves and moves without base power show only the category chip.
        if (data.power() > 0) {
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
            // The power chip sits 4 px to the right of the category chip. It is 16 px wide for
            // three-digit power and 12 px otherwise.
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
        // PP is right-aligned 7 px from the right edge, with the shadow drawn first one pixel down
        // and to the right.
        int ppAccentColor = BattleOpacityHelper.applyOpacity(resolveMovePpColor(data.currentPp(), data.maxPp()), opacity);
        ppTextWidth = font.width(ppText);
        graphics.drawString(font, ppText, ppRightX - ppTextWidth + 1, y + height - 8, shadowColor, false);
        graphics.drawString(font, ppText, ppRightX - ppTextWidth, y + height - 9, ppAccentColor, false);

        // Unselectable moves get a dark wash and a line under the name, but they are still drawn.
        if (!data.selectable()) {
            int disabledTint = BattleOpacityHelper.applyOpacity(withAlpha(0xFF07080C, 138), opacity);
            int disabledDivider = BattleOpacityHelper.applyOpacity(withAlpha(0xD0000000, 170), opacity);
            graphics.fill(tileX + 1, y + 1, tileX + tileWidth - 1, y + height - 1, disabledTint);
            graphics.fill(infoX, y + 12, tileX + tileWidth - 8, y + 13, disabledDivider);
        }
    }

    /**
     * Blits one type icon from the shared type sheet, scaled from 36 px down to 12 px. Example:
     * multiplier 3 reads source X 108.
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

        int textureX = data.typeTextureMultiplier() * TYPE_ICON_SOURCE_SIZE;
        graphics.blit(COBBLEMON_TYPES_SHEET, x, y, MOVE_TILE_TYPE_ICON_SIZE, MOVE_TILE_TYPE_ICON_SIZE, textureX, 0, TYPE_ICON_SOURCE_SIZE, TYPE_ICON_SOURCE_SIZE, TYPE_SHEET_WIDTH, TYPE_SHEET_HEIGHT);
    }

    /**
     * Draws text with a one-pixel shadow. At scale 1 it draws directly; otherwise it scales around
     * (x, y), so the shadow offset shrinks with the scale.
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
     * Best outcome across all opponents: SUPER_EFFECTIVE beats NONE, which beats
     * NOT_VERY_EFFECTIVE. A status move, an unknown move type or no targets give NONE.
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

        // Starts at the lowest rank so that a single neutral or better target lifts it. Targets
        // without types are skipped and leave it unchanged.
        MoveEffectivenessTint bestTint = MoveEffectivenessTint.NOT_VERY_EFFECTIVE;
        int bestRank = moveEffectivenessRank(bestTint);
        String moveType = data.moveTypeName().toLowerCase(Locale.ROOT);

        for (OpponentMatchupEntry targetEntry : targetEntries) {
            if (targetEntry == null || targetEntry.types == null || targetEntry.types.isEmpty()) {
                continue;
            }

            String defenderType1 = targetEntry.types.get(0).getName().toLowerCase(Locale.ROOT);
            String defenderType2 = targetEntry.types.size() > 1
                ? targetEntry.types.get(1).getName().toLowerCase(Locale.ROOT)
                : null;

            float effectiveness = TypeChart.getEffectivenessAgainstTypes(moveType, defenderType1, defenderType2);
            // 2x or more is super-effective, anything below 1x (0x immunity included) is not very
            // effective, and exactly 1x is neutral.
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

    /**
     * Ranks used to pick the best tint; a higher rank is better for the attacker.
     */
    private static int moveEffectivenessRank(MoveEffectivenessTint tint) {
        return switch (tint) {
            case NOT_VERY_EFFECTIVE -> 0;
            case NONE -> 1;
            case SUPER_EFFECTIVE -> 2;
        };
    }

    /**
     * Anything other than physical or special counts as status, including the empty key left when
     * the category could not be read.
     */
    private static boolean isStatusMoveCategory(String categoryKey) {
        return !"physical".equals(categoryKey) && !"special".equals(categoryKey);
    }

    /**
     * Chip label and colors for each damage category. Unknown categories get the status style.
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

    /**
     * The chip is 7 px high; its text is scaled by textScale and centered with at least a 1 px
     * inset. Example: text 17 px wide at 0.84 becomes 14 px, so in a 16 px chip it starts at x +
     * 1.
     */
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
        fillChipBox(graphics, x, y, width, 7, topColor, bottomColor, borderColor);
        int scaledTextWidth = Math.max(1, Math.round(font.width(text) * textScale));
        int textX = x + Math.max(1, ((width - scaledTextWidth) / 2));
        drawScaledShadowedString(graphics, font, text, textX, y + 1, textColor, shadowColor, textScale);
    }

    /**
     * The two overlapping border rectangles leave the four corner pixels unpainted, which gives
     * clipped corners. The gradient then fills the inside, 1 px in.
     */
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
        graphics.fill(x, y + 1, x + width, y + height - 1, borderColor);
        graphics.fill(x + 1, y, x + width - 1, y + height, borderColor);
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, topColor, bottomColor);
    }

    /**
     * 100/100 is the default written when PP could not be read, so it is shown as "--/--".
     */
    private static String formatMovePpText(int currentPp, int maxPp) {
        if (currentPp == 100 && maxPp == 100) {
            return "--/--";
        }
        return currentPp + "/" + maxPp;
    }

    /**
     * Bands: 100/100 is neutral (unknown), 0 or below is empty, at most half of max (minimum 1) is
     * a warning, and at most a quarter of max (minimum 1) is a stronger warning. Example: max 10
     * puts the half mark at 5 and the quarter mark at 2, using integer division.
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

    /**
     * An all-zero alpha byte is read as "no alpha given" and replaced by full opacity, so
     * 0x00FF8800 becomes 0xFFFF8800. A color with any alpha is left alone.
     */
    private static int normalizeOpaqueColor(int color) {
        return (color & 0xFF000000) == 0 ? 0xFF000000 | (color & 0x00FFFFFF) : color;
    }

    /**
     * Drops every tile-derived cache together so that no snapshot outlives the tiles it came from.
     */
    private static void clearTileCaches() {
        cachedTiles = null;
        cachedScreen = null;
        cachedActionSelection = null;
        cachedTilesExpiresAt = 0L;
        tileSnapshotCache.clear();
    }

    /**
     * Snapshots are built for the whole new tile set at once, so per-frame lookups within the same
     * cache period do no reflection.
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
     * On a miss the snapshot is built and stored, so even a tile outside cachedTiles is reflected
     * on only once until the next clear.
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

    /**
     * Move data is resolved only for move-like tile classes; other tiles get null.
     */
    private static TileSnapshot buildTileSnapshot(Object tile) {
        String tileClassName = tile.getClass().getName();
        MoveTileVisualData moveData = null;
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
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.label();
        }
        return getBattleOptionLabelUncached(tile);
    }

    /**
     * Reads the "text" field declared on the tile's own class, not an inherited one. A Component
     * gives its visible string, any other value its toString, and a failure gives "".
     */
    private static String getBattleOptionLabelUncached(Object tile) {
        if (tile == null) {
            return "";
        }

        try {
            Field textField = tile.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            Object textObject = textField.get(tile);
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

    /**
     * Only translatable text gives a key. Literal text or an absent field give "", which contains
     * none of the ".fight"-style markers.
     */
    private static String getBattleOptionKeyUncached(Object tile) {
        if (tile == null) {
            return "";
        }
        try {
            Field textField = tile.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            Object textObject = textField.get(tile);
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

        int x = getTileX(tile);
        int y = getTileY(tile);
        int width = getTileWidth(tile);
        int height = getTileHeight(tile);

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

        return mouseX >= x && mouseX <= (x + width) &&
               mouseY >= y && mouseY <= (y + height);
    }

    /**
     * The first match wins, in the order fight, switch, catch/bag, forfeit; anything else is
     * styled as run.
     */
    private static GeneralActionButtonStyle resolveGeneralActionButtonStyle(Object tile, String label) {
        String key = getBattleOptionKey(tile);
        String lowerLabel = label == null ? "" : label.toLowerCase(Locale.ROOT);

        if (key.contains(".fight") || lowerLabel.contains("fight")) {
            return new GeneralActionButtonStyle("fight", -2006926, -7393724);
        }
        if (key.contains(".switch") || lowerLabel.contains("switch")) {
            return new GeneralActionButtonStyle("switch", -9644163, -13731004);
        }
        if (key.contains(".capture") || key.contains(".bag") || lowerLabel.contains("catch") || lowerLabel.contains("capture") || lowerLabel.contains("bag")) {
            return new GeneralActionButtonStyle("catch", -998070, -6654940);
        }
        if (key.contains(".forfeit") || lowerLabel.contains("forfeit")) {
            return new GeneralActionButtonStyle("forfeit", -9262593, -13346145);
        }
        return new GeneralActionButtonStyle("run", -9262593, -13346145);
    }

    /**
     * The icon zone is the right-most 26 px, with a 3 px accent bar just left of its separator.
     * Example: width 139 puts the separator at x + 113 and the bar at x + 109, and cuts the label
     * to 101 px.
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
        int baseTop = withAlpha(mixColors(theme.headerBgLight(), 0xFFF2F2F2, hovered ? 0.36f : 0.26f), 0xEE);
        int baseBottom = withAlpha(mixColors(theme.headerBg(), 0xFF5E616B, hovered ? 0.22f : 0.16f), 0xEC);
        int borderTop = withAlpha(mixColors(theme.borderHighlight(), 0xFFFFFFFF, hovered ? 0.40f : 0.24f), 0xFA);
        int borderBottom = withAlpha(mixColors(theme.borderColor(), 0xFF181A20, 0.42f), 0xF5);
        int innerSheen = withAlpha(mixColors(0xFFFFFFFF, style.accent(), 0.12f), hovered ? 0x70 : 0x58);
        int textColor = selected ? 0xFFFFFFFF : mixColors(theme.headerText(), 0xFFFFFFFF, 0.18f);
        int textShadow = withAlpha(theme.headerTextShadow(), 0xDC);
        int accent = selected ? mixColors(style.accent(), 0xFFFFFFFF, 0.18f) : style.accent();
        int accentDark = style.accentDark();
        int accentGlow = withAlpha(accent, hovered ? 0x76 : 0x5A);
        int iconZoneWidth = 26;
        int accentWidth = 3;
        int iconSeparatorX = x + width - iconZoneWidth;
        int accentX = iconSeparatorX - accentWidth - 1;

        drawRoundedGradientBox(graphics, x, y, width, height, baseTop, baseBottom, borderTop, borderBottom);
        graphics.fill(x + 3, y + 2, x + width - 3, y + 4, innerSheen);
        graphics.fill(accentX, y + 2, accentX + accentWidth, y + height - 2, accentGlow);
        graphics.fill(accentX + 1, y + 3, accentX + accentWidth, y + height - 3, accentDark);
        graphics.fill(iconSeparatorX - 1, y + 4, iconSeparatorX, y + height - 4, withAlpha(theme.panelBgBottom(), 0x78));
        graphics.fill(iconSeparatorX, y + 4, iconSeparatorX + 1, y + height - 4, withAlpha(theme.borderHighlight(), 0x52));
        renderGeneralActionIcon(graphics, style.id(), iconSeparatorX + iconZoneWidth / 2, y + height / 2, accent, textColor, textShadow);

        String trimmedLabel = font.plainSubstrByWidth(label, width - iconZoneWidth - 12);
        graphics.drawString(font, trimmedLabel, x + 7, y + 9, textShadow, false);
        graphics.drawString(font, trimmedLabel, x + 6, y + 8, textColor, false);
    }

    /**
     * Unknown ids fall through to the run icon.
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
     * Pixel-art icons are drawn around (centerX, centerY) with fill calls. Later fills paint over
     * earlier ones, so the order of the lines is part of the drawing.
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
     * Outline rows come first, then the fill, then the band and the center button. Later fills
     * overwrite parts of earlier rows, so reordering them changes the icon.
     */
    private static void renderCatchIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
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

    private static void renderForfeitIcon(GuiGraphics graphics, int centerX, int centerY, int accentColor, int detailColor, int shadowColor) {
        drawIconVLine(graphics, centerX - 5, centerY - 6, 12, shadowColor);
        drawIconHLine(graphics, centerX - 4, centerY - 5, 8, shadowColor);
        drawIconHLine(graphics, centerX - 3, centerY - 4, 8, shadowColor);
        drawIconHLine(graphics, centerX - 2, centerY - 3, 7, shadowColor);
        drawIconHLine(graphics, centerX - 4, centerY + 2, 6, shadowColor);

        drawIconVLine(graphics, centerX - 6, centerY - 6, 12, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY - 6, 8, accentColor);
        drawIconHLine(graphics, centerX - 4, centerY - 5, 8, mixColors(accentColor, 0xFFFFFFFF, 0.16f));
        drawIconHLine(graphics, centerX - 3, centerY - 4, 7, detailColor);
        drawIconHLine(graphics, centerX - 2, centerY - 3, 6, detailColor);
        drawIconHLine(graphics, centerX - 5, centerY + 1, 5, accentColor);
    }

    /**
     * Draws a 1x1 pixel; drawIconHLine and drawIconVLine draw 1 px thick lines of the given
     * length.
     */
    private static void drawIconPixel(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 1, y + 1, color);
    }

    private static void drawIconHLine(GuiGraphics graphics, int x, int y, int width, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
    }

    private static void drawIconVLine(GuiGraphics graphics, int x, int y, int height, int color) {
        graphics.fill(x, y, x + 1, y + height, color);
    }

    /**
     * Box with 3 px rounded corners. The two opaque black crossing rectangles leave the corner
     * triangles empty, and the gradient goes inside them. The straight borders stop r px short of
     * each corner, and a single pixel placed one in from each corner closes the curve. The top
     * edge uses borderTop and the bottom edge borderBottom; the side edges blend between the two.
     */
    private static void drawRoundedGradientBox(GuiGraphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int borderTop, int borderBottom) {
        int r = 3;

        // Rounded corner mask (solid filled cross shape)
        graphics.fill(x + r, y, x + width - r, y + height, 0xFF000000);
        graphics.fill(x, y + r, x + width, y + height - r, 0xFF000000);

        // Inner gradient fill
        graphics.fillGradient(x + r, y + 1, x + width - r, y + height - 1, topColor, bottomColor);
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
     * Replaces the alpha byte; alpha is masked to 0–255 first.
     */
    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Also drives the tile cache: findBattleOptionTiles is called here every frame, and an empty
     * result clears every tile cache. Shows at most one tooltip, for the first hovered tile that
     * has one.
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

                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) continue;

                String tileClassName = tile.getClass().getName();

                // Plain widget rectangle, inclusive on every edge, without the move-tile widening
                // used elsewhere.
                if (mouseX >= tileX && mouseX <= tileX + tileWidth && mouseY >= tileY && mouseY <= tileY + tileHeight) {
                    if (tileClassName.contains("BackButton")) {
                        renderBackButtonTooltip(graphics, tileX + 4, tileY);
                        return;
                    }
                    if (isGimmickButton(tile)) {
                        renderGimmickTooltip(graphics, tile, tileX, tileY);
                        return;
                    }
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
     * Used to drop the controller tooltip while the mouse is already showing one. Move-like tiles
     * are widened 10 px to the left, as in isTileHovered.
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
     * Draws the controller selection marker and, when the mouse is not over any tile, the tooltip
     * for the selected tile.
     */
    private static void drawButtonHighlight(GuiGraphics graphics, Screen gui, int mouseX, int mouseY) {
        try {
            if (System.currentTimeMillis() - lastNavigationTime < NAVIGATION_HIDE_DURATION) return;

            Object[] tiles = findBattleOptionTiles(gui);
            if (tiles == null || tiles.length == 0) return;

            boolean mouseOverTile = isMouseOverAnyTile(mouseX, mouseY);
            // Guards against a selection index left over from a longer layout.
            if (selectedButton >= tiles.length) selectedButton = 0;

            Object selectedTile = tiles[selectedButton];
            if (selectedTile == null) return;

            int x = getTileX(selectedTile);
            int y = getTileY(selectedTile);
            int width = getTileWidth(selectedTile);
            int height = getTileHeight(selectedTile);

            if (x <= 0 || y <= 0 || width <= 0 || height <= 0) return;

            String tileClassName = selectedTile.getClass().getName();
            if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                x -= 10;
                width += 10;
            }

            // The Back button's marker and tooltip sit 4 px further right, the same offset the
            // hover tooltip uses.
            if (tileClassName.contains("BackButton")) {
                x += 4;
            }

            // Render Selection Arrows instead of brightness overlay
            if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                // Even indexes are the left column, so their arrows point in from the left; odd
                // indexes get the arrows from the right.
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

            // Only one tooltip source at a time. The hover path in renderMouseHoverTooltips covers
            // the case where the mouse is over a tile.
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

    /**
     * Outline around a slot of the 2x2 grid, computed from layout constants. The constants are
     * read from BattleGUI and BattleOptionTile when present; otherwise the defaults below are
     * used. The grid is anchored 10 px above the bottom of the screen: with a 240 px screen, 39 px
     * tiles and 3 px spacing, row 1 starts at 191 and row 0 at 149.
     */
    private static void drawFallbackHighlight(GuiGraphics graphics, Screen gui) {
        try {
            int OPTION_ROOT_X = 6;
            int OPTION_VERTICAL_OFFSET = 101;
            int OPTION_HORIZONTAL_SPACING = 3;
            int OPTION_VERTICAL_SPACING = 3;
            int TILE_WIDTH = 139;
            int TILE_HEIGHT = 39;

            try {
                Class<?> battleGUIClass = gui.getClass();

                Field rootXField = battleGUIClass.getDeclaredField("OPTION_ROOT_X");
                rootXField.setAccessible(true);
                OPTION_ROOT_X = (int) rootXField.get(null);

                Field vertOffsetField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_OFFSET");
                vertOffsetField.setAccessible(true);
                OPTION_VERTICAL_OFFSET = (int) vertOffsetField.get(null);

                Field hSpacingField = battleGUIClass.getDeclaredField("OPTION_HORIZONTAL_SPACING");
                hSpacingField.setAccessible(true);
                OPTION_HORIZONTAL_SPACING = (int) hSpacingField.get(null);

                Field vSpacingField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_SPACING");
                vSpacingField.setAccessible(true);
                OPTION_VERTICAL_SPACING = (int) vSpacingField.get(null);
            } catch (Throwable ignored) {
            }

            try {
                Class<?> tileClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile");

                Field widthField = tileClass.getDeclaredField("OPTION_WIDTH");
                widthField.setAccessible(true);
                TILE_WIDTH = (int) widthField.get(null);

                Field heightField = tileClass.getDeclaredField("OPTION_HEIGHT");
                heightField.setAccessible(true);
                TILE_HEIGHT = (int) heightField.get(null);
            } catch (Throwable ignored) {
            }

            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();

            int row = selectedButton / 2;
            int col = selectedButton % 2;

            int bottomRowBottom = screenHeight - 10;

            int y;
            if (row == 1) {
                y = bottomRowBottom - TILE_HEIGHT;
            } else {
                y = bottomRowBottom - TILE_HEIGHT - OPTION_VERTICAL_SPACING - TILE_HEIGHT;
            }

            int x = OPTION_ROOT_X + (col * (TILE_WIDTH + OPTION_HORIZONTAL_SPACING));

            int color = 0xFFFFFFFF;

            graphics.fill(x - 2, y - 2, x + TILE_WIDTH + 2, y - 1, color);
            graphics.fill(x - 2, y + TILE_HEIGHT + 1, x + TILE_WIDTH + 2, y + TILE_HEIGHT + 2, color);
            graphics.fill(x - 2, y - 1, x - 1, y + TILE_HEIGHT + 1, color);
            graphics.fill(x + TILE_WIDTH + 1, y - 1, x + TILE_WIDTH + 2, y + TILE_HEIGHT + 1, color);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the current action selection and builds cachedTiles in navigation order, updating
     * currentSelectionType, maxButtons, numMoveTiles and selectedButton. Returns null and clears
     * every tile cache when there is no selection, no tiles or an error.
     */
    private static Object[] findBattleOptionTiles(Screen gui) {
        List<Object> tiles = new ArrayList<>();

        try {
            Object actionSelection = getActionSelection(gui);
            if (actionSelection == null) {
                lastActionSelectionClassName = "";
                clearTileCaches();
                return null;
            }

            // Reuse the cached tiles briefly while screen and selection are unchanged
            long now = System.currentTimeMillis();
            // Both identities must match, so a new screen or a new selection object skips the
            // cache even within its lifetime.
            if (gui == cachedScreen && actionSelection == cachedActionSelection && cachedTiles != null && cachedTiles.length > 0 && cachedTilesExpiresAt >= now) {
                return cachedTiles;
            }

            String selectionClassName = actionSelection.getClass().getName();
            boolean selectionChanged = !selectionClassName.equals(lastActionSelectionClassName);

            // Selection types are told apart by class-name substring, so the order of these checks
            // decides which layout an unexpected class gets. Anything unmatched becomes "unknown".
            if (selectionClassName.contains("GeneralActionSelection")) {
                currentSelectionType = "general";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                // The root menu is always a 2x2 grid.
                maxButtons = 4;

            } else if (selectionClassName.contains("MoveSelection")) {
                currentSelectionType = "moves";
                tiles = getTilesFromSelection(actionSelection, "getMoveTiles");
                if (tiles.isEmpty()) {
                    tiles = getTilesFromSelection(actionSelection, "getBaseTiles");
                }

                // Counted before sorting as a first value and counted again after the nulls are
                // dropped, since sortTilesByPosition always returns four slots.
                numMoveTiles = tiles.size();

                if (!tiles.isEmpty()) {
                    Object[] sorted = sortTilesByPosition(tiles);
                    tiles.clear();
                    for (Object t : sorted) {
                        if (t != null) tiles.add(t);
                    }
                    numMoveTiles = tiles.size();
                }

                // Moves layout: move tiles at 0..numMoveTiles-1, then Back at numMoveTiles, then
                // the enabled gimmick buttons. The navigate* methods depend on this order.
                Object backButton = getBackButton(actionSelection);
                if (backButton != null) {
                    tiles.add(backButton);
                }

                // Add every enabled gimmick button after the move tiles and back button
                List<Object> gimmickButtons = getAllGimmickButtons(actionSelection);
                for (Object gimmickButton : gimmickButtons) {
                    tiles.add(gimmickButton);
                }

                maxButtons = tiles.size();

            } else if (selectionClassName.contains("SwitchPokemonSelection")) {
                currentSelectionType = "switch";
                // Switch layout: party tiles first, Back last. Navigation treats maxButtons - 1 as
                // Back.
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                Object backButton = getBackButton(actionSelection);
                if (backButton != null) {
                    tiles.add(backButton);
                }
                maxButtons = tiles.size();
                // Party PP is refreshed on every rebuild of the switch layout, which is at most
                // once per cache period while this selection is open.
                refreshPartyPPData();

            } else if (selectionClassName.contains("TargetSelection")) {
                currentSelectionType = "target";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                if (tiles.isEmpty()) {
                    tiles = findTilesInFields(actionSelection);
                }
                maxButtons = tiles.size();

            } else {
                currentSelectionType = "unknown";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                if (tiles.isEmpty()) {
                    tiles = findTilesInFields(actionSelection);
                }
                maxButtons = tiles.size();
            }

            if (selectedButton >= maxButtons && maxButtons > 0) {
                selectedButton = 0;
            }

            if (!tiles.isEmpty()) {
                Object[] result;

                // Root buttons are put in 2x2 order (0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right); activateButton treats index 3 as Run.
                if (currentSelectionType.equals("general")) {
                    result = sortTilesByPosition(tiles);
                } else if (currentSelectionType.equals("target")) {
                    result = sortTilesTopToBottomLeftToRight(tiles);
                } else {
                    result = tiles.toArray();
                }

                // Target columns are recomputed on every rebuild, but the selection goes back to
                // the first target only when the selection class changed.
                if (currentSelectionType.equals("target")) {
                    targetGridColumns = calculateTargetGridColumns(result);
                    if (selectionChanged) {
                        selectedButton = 0;
                    }
                }

                if (selectedButton >= result.length && result.length > 0) {
                    selectedButton = 0;
                }

                // All cache parts are replaced together, snapshots included, so they describe the
                // same tile set.
                cachedTiles = result;
                cachedScreen = gui;
                cachedActionSelection = actionSelection;
                cachedTilesExpiresAt = now + TILE_CACHE_TTL_MS;
                rebuildTileSnapshotCache(result);
                lastActionSelectionClassName = selectionClassName;

                return result;
            }

            // Remembered even when the selection had no tiles, so the next non-empty rebuild does
            // not count as a selection change.
            lastActionSelectionClassName = selectionClassName;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error finding tiles: {}", t.getMessage());
        }

        clearTileCaches();
        return null;
    }

    /**
     * Prefers the public getCurrentActionSelection(). Only when that method does not exist are
     * fields with "action" or "selection" in their name scanned, up the class hierarchy, for a
     * value whose class name contains "ActionSelection". Any other failure returns null.
     */
    private static Object getActionSelection(Screen gui) {
        try {
            Method getSelectionMethod = gui.getClass().getMethod("getCurrentActionSelection");
            return getSelectionMethod.invoke(gui);
        } catch (NoSuchMethodException e) {
            Class<?> currentClass = gui.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("action") || fieldName.contains("selection")) {
                        try {
                            f.setAccessible(true);
                            Object value = f.get(gui);
                            if (value != null && value.getClass().getName().contains("ActionSelection")) {
                                return value;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Calls a no-argument method that returns a List and keeps its non-null elements. Any failure
     * gives an empty list.
     */
    private static List<Object> getTilesFromSelection(Object actionSelection, String methodName) {
        List<Object> tiles = new ArrayList<>();

        try {
            Method getTilesMethod = actionSelection.getClass().getMethod(methodName);
            Object tilesObj = getTilesMethod.invoke(actionSelection);

            if (tilesObj instanceof List<?> tilesList) {
                for (Object tile : tilesList) {
                    if (tile != null) tiles.add(tile);
                }
            }
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {
        }

        return tiles;
    }

    /**
     * Looks at fields named like "tile" or typed as a List, and returns the elements of the first
     * one that holds any object whose class name contains "Tile".
     */
    private static List<Object> findTilesInFields(Object actionSelection) {
        List<Object> tiles = new ArrayList<>();

        try {
            for (Field f : actionSelection.getClass().getDeclaredFields()) {
                if (f.getName().toLowerCase().contains("tile") || f.getType().getName().contains("List")) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(actionSelection);
                        if (value instanceof List<?> tilesList) {
                            for (Object tile : tilesList) {
                                if (tile != null && tile.getClass().getName().contains("Tile")) {
                                    tiles.add(tile);
                                }
                            }
                            if (!tiles.isEmpty()) return tiles;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return tiles;
    }

    /**
     * Tries getBackButton() first. The "backButton" field on the concrete class is tried only when
     * the method does not exist.
     */
    private static Object getBackButton(Object actionSelection) {
        try {
            Method getBackButtonMethod = actionSelection.getClass().getMethod("getBackButton");
            return getBackButtonMethod.invoke(actionSelection);
        } catch (NoSuchMethodException e) {
            try {
                Field backButtonField = actionSelection.getClass().getDeclaredField("backButton");
                backButtonField.setAccessible(true);
                return backButtonField.get(actionSelection);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Tries, in order: the first element of getGimmickButtons(), getMegaTeraButton(),
     * getGimmickButton(), then a scan of fields with gimmick-like names whose value looks like a
     * widget. Only an absent method moves on to the next step; any other exception ends the search
     * with null.
     */
    private static Object getGimmickButton(Object actionSelection) {
        try {
            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButtons");
                Object buttons = method.invoke(actionSelection);
                if (buttons instanceof List<?> buttonList && !buttonList.isEmpty()) {
                    return buttonList.get(0);
                }
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Method method = actionSelection.getClass().getMethod("getMegaTeraButton");
                Object button = method.invoke(actionSelection);
                if (button != null) {
                    return button;
                }
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButton");
                Object button = method.invoke(actionSelection);
                if (button != null) {
                    return button;
                }
            } catch (NoSuchMethodException ignored) {
            }

            Class<?> currentClass = actionSelection.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("mega") || fieldName.contains("tera") ||
                        fieldName.contains("gimmick") || fieldName.contains("zmove") ||
                        fieldName.contains("dynamax")) {
                        try {
                            f.setAccessible(true);
                            Object value = f.get(actionSelection);
                            if (value != null) {
                                String className = value.getClass().getName().toLowerCase();
                                if (className.contains("button") || className.contains("widget") ||
                                    className.contains("tile") || className.contains("component")) {
                                    return value;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
            }

            return null;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error finding gimmick button: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Collects every enabled gimmick button on the action selection, falling back to a single one.
     */
    private static List<Object> getAllGimmickButtons(Object actionSelection) {
        // Returns only enabled buttons. If getGimmickButtons() yields no enabled button, the
        // single-button lookup is used, and its result is also checked for being enabled.
        List<Object> result = new ArrayList<>();

        try {
            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButtons");
                Object buttons = method.invoke(actionSelection);
                if (buttons instanceof List<?> buttonList) {
                    for (Object button : buttonList) {
                        if (button != null && isGimmickButtonEnabled(button)) {
                            result.add(button);
                        }
                    }
                    if (!result.isEmpty()) {
                        return result;
                    }
                }
            } catch (NoSuchMethodException ignored) {
            }

            // Fall back to a single gimmick button
            Object singleButton = getGimmickButton(actionSelection);
            if (singleButton != null && isGimmickButtonEnabled(singleButton)) {
                result.add(singleButton);
            }

            return result;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error finding all gimmick buttons: {}", t.getMessage());
            return result;
        }
    }

    /**
     * Evidence is taken in this order: an "active" field anywhere up the hierarchy, isActive(),
     * getEnabled(), then an "enabled" field. When none gives a Boolean, or an unexpected exception
     * occurs, the button counts as enabled.
     */
    private static boolean isGimmickButtonEnabled(Object button) {
        if (button == null) {
            return false;
        }

        try {
            try {
                Field activeField = null;
                Class<?> cls = button.getClass();
                while (cls != null && cls != Object.class) {
                    try {
                        activeField = cls.getDeclaredField("active");
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                    cls = cls.getSuperclass();
                }

                if (activeField != null) {
                    activeField.setAccessible(true);
                    Object value = activeField.get(button);
                    if (value instanceof Boolean) {
                        boolean active = (Boolean) value;
                        CobblemonBattleInfoClient.debug("[CustomController] Gimmick button active field: {}", active);
                        return active;
                    }
                }
            } catch (Throwable ignored) {
            }

            try {
                Method isActiveMethod = button.getClass().getMethod("isActive");
                Object result = isActiveMethod.invoke(button);
                if (result instanceof Boolean) {
                    boolean active = (Boolean) result;
                    CobblemonBattleInfoClient.debug("[CustomController] Gimmick button isActive(): {}", active);
                    return active;
                }
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Method getEnabledMethod = button.getClass().getMethod("getEnabled");
                Object result = getEnabledMethod.invoke(button);
                if (result instanceof Boolean) {
                    boolean enabled = (Boolean) result;
                    CobblemonBattleInfoClient.debug("[CustomController] Gimmick button getEnabled(): {}", enabled);
                    return enabled;
                }
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Field enabledField = null;
                Class<?> cls = button.getClass();
                while (cls != null && cls != Object.class) {
                    try {
                        enabledField = cls.getDeclaredField("enabled");
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                    cls = cls.getSuperclass();
                }

                if (enabledField != null) {
                    enabledField.setAccessible(true);
                    Object value = enabledField.get(button);
                    if (value instanceof Boolean) {
                        boolean enabled = (Boolean) value;
                        CobblemonBattleInfoClient.debug("[CustomController] Gimmick button enabled field: {}", enabled);
                        return enabled;
                    }
                }
            } catch (Throwable ignored) {
            }

            CobblemonBattleInfoClient.debug("[CustomController] Could not determine gimmick button state, defaulting to enabled");
            return true;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error checking gimmick button enabled state: {}", t.getMessage());
            return true;
        }
    }

    /**
     * A class name containing "Tile" is never treated as a gimmick button, so gimmick move tiles
     * stay on the move-tile paths. Only button classes with these names qualify.
     */
    private static boolean isGimmickButton(Object tile) {
        if (tile == null) return false;

        String className = tile.getClass().getName();

        if (className.contains("GimmickTile") || className.contains("Tile")) {
            return false;
        }

        return className.contains("GimmickButton") ||
               className.contains("DynamaxButton") ||
               className.contains("ZPowerButton") ||
               className.contains("MegaButton") ||
               className.contains("TeraButton");
    }

    /**
     * Animated ">>" or "<<" beside a tile. The bob is sin(t / 150) × 3 px, a cycle of about 942
     * ms; the color cycles about every 1885 ms; and the pulse keeps alpha between 0.70 × 255 = 178
     * and 255.
     */
    private static void renderSelectionArrows(GuiGraphics graphics, int x, int y, int width, int height, boolean isLeftColumn) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        long time = System.currentTimeMillis();
        float bobOffset = (float) Math.sin(time / 150.0) * 3.0f;
        float colorPhase = (float)(0.5 + 0.5 * Math.sin(time / 300.0));

        int red1 = 0xFF, green1 = 0x32, blue1 = 0x32;
        int red2 = 0xFF, green2 = 0xB4, blue2 = 0x32;

        int r = (int)(red1 + (red2 - red1) * colorPhase);
        int g = (int)(green1 + (green2 - green1) * colorPhase);
        int b = (int)(blue1 + (blue2 - blue1) * colorPhase);

        float pulse = (float)(0.85 + 0.15 * Math.sin(time / 200.0));
        int alpha = (int)(255 * pulse);

        int arrowColor = (alpha << 24) | (r << 16) | (g << 8) | b;
        int shadowColor = 0x80000000;

        int glowAlpha = (int)(180 * pulse);
        int glowColor = (glowAlpha << 24) | (Math.min(255, r + 30) << 16) | (Math.min(255, g + 30) << 8) | Math.min(255, b + 30);

        String leftArrow = ">>";
        String rightArrow = "<<";

        // The text is centered vertically on the tile using the unscaled line height.
        int centerY = y + (height - font.lineHeight) / 2;
        float arrowScale = 1.2f;

        if (isLeftColumn) {
            int arrowWidth = (int)(font.width(leftArrow) * arrowScale);
            int leftArrowX = x - arrowWidth - 4 + (int)bobOffset;
            // The left arrow is kept at least 2 px from the screen edge; the right arrow is not
            // clamped.
            if (leftArrowX < 2) leftArrowX = 2;

            graphics.pose().pushPose();
            graphics.pose().translate(leftArrowX, centerY, 0);
            graphics.pose().scale(arrowScale, arrowScale, 1.0f);
            graphics.drawString(font, leftArrow, 1, 1, shadowColor, false);
            graphics.drawString(font, leftArrow, -1, 0, glowColor, false);
            graphics.drawString(font, leftArrow, 1, 0, glowColor, false);
            graphics.drawString(font, leftArrow, 0, 0, arrowColor, false);
            graphics.pose().popPose();
        } else {
            int rightArrowX = x + width + 4 - (int)bobOffset;

            graphics.pose().pushPose();
            graphics.pose().translate(rightArrowX, centerY, 0);
            graphics.pose().scale(arrowScale, arrowScale, 1.0f);
            graphics.drawString(font, rightArrow, 1, 1, shadowColor, false);
            graphics.drawString(font, rightArrow, -1, 0, glowColor, false);
            graphics.drawString(font, rightArrow, 1, 0, glowColor, false);
            graphics.drawString(font, rightArrow, 0, 0, arrowColor, false);
            graphics.pose().popPose();
        }
    }

    /**
     * Chooses the tooltip text from the button's class name first, then from getGimmickType(). For
     * Tera it also shows the active Pokémon's tera type icon.
     */
    private static void renderGimmickTooltip(GuiGraphics graphics, Object gimmickButton, int buttonX, int buttonY) {
        try {
            Component tooltipText;
            int tooltipColor;
            boolean isTerastallize = false;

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
                // Checked in the same order as above. The bare "z" test comes last because it is
                // the loosest.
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

            String teraTypeName = null;
            if (isTerastallize) {
                teraTypeName = getActiveTeraType();
            }

            net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
            int textWidth = font.width(tooltipText);
            int textHeight = 9;

            int iconSize = 14;
            int iconPadding = 3;
            int totalWidth = textWidth;
            if (teraTypeName != null) {
                totalWidth += iconSize + iconPadding;
            }

            int paddingH = 4;
            int paddingV = 3;

            int boxWidth = totalWidth + paddingH * 2;
            int boxHeight = textHeight + paddingV * 2;

            // Centered 8 px into the button and placed 3 px above it, then kept at least 5 px
            // inside the left, right and top edges of the screen.
            int tooltipX = buttonX + 8 - boxWidth / 2;
            int tooltipY = buttonY - boxHeight - 3;

            int screenWidth = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
            if (tooltipX < 5) tooltipX = 5;
            if (tooltipX + boxWidth > screenWidth - 5) tooltipX = screenWidth - boxWidth - 5;
            if (tooltipY < 5) tooltipY = 5;

            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

            graphics.pose().pushPose();
            // Pushed forward on Z so the tooltip draws over the other screen elements. The pose is
            // popped before blending is turned off.
            graphics.pose().translate(0.0, 0.0, 520.0);

            int bgColor = 0xE0101828;
            int borderStart = tooltipColor;
            int borderEnd = darkenColor(tooltipColor, 0.6f);
            drawFancyTooltipBox(graphics, tooltipX, tooltipY, boxWidth, boxHeight, bgColor,
                borderStart, borderEnd);

            int textX = tooltipX + paddingH;
            int textY = tooltipY + paddingV;
            BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
            int tooltipTextColor = mixColors(theme.headerText(), 0xFFFFFFFF, 0.14f);
            int tooltipTextShadow = withAlpha(theme.headerTextShadow(), 220);
            graphics.drawString(font, tooltipText, textX + 1, textY + 1, tooltipTextShadow, false);
            graphics.drawString(font, tooltipText, textX, textY, tooltipTextColor, false);

            if (teraTypeName != null) {
                int iconX = textX + textWidth + iconPadding;
                int iconY = textY + (textHeight - iconSize) / 2;

                // With mega_showdown loaded, its 32x32 tera icon is used, looked up by lower-case
                // type name; otherwise the type's icon from Cobblemon's sheet is used.
                boolean megaShowdownLoaded = Services.PLATFORM.isModLoaded("mega_showdown");

                if (megaShowdownLoaded) {
                    ResourceLocation teraIcon = ResourceLocation.parse("mega_showdown:textures/gui/summary/tera_types/"
                        + teraTypeName.toLowerCase() + ".png");
                    graphics.blit(teraIcon, iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, 32, 32, 32, 32);
                } else {
                    ElementalType elementType = TypeIconRenderer.stringToElementalType(teraTypeName);
                    if (elementType != null) {
                        int textureX = elementType.getTextureXMultiplier() * TYPE_ICON_SOURCE_SIZE;
                        graphics.blit(COBBLEMON_TYPES_SHEET, iconX, iconY, iconSize, iconSize, textureX, 0.0F, TYPE_ICON_SOURCE_SIZE, TYPE_ICON_SOURCE_SIZE, TYPE_SHEET_WIDTH, TYPE_SHEET_HEIGHT);
                    }
                }
            }

            graphics.pose().popPose();
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        } catch (Throwable e) {
        }
    }

    /**
     * Same layout as the gimmick tooltip but with larger padding. Callers pass buttonX already
     * shifted.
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
     * Draws type icons, or tera icons, in the bottom-right of each switch tile from right to left,
     * plus a mega icon to their left for Mega Evolved Pokémon. An error on one tile skips only
     * that tile.
     */
    private static void renderSwitchScreenTypeIcons(GuiGraphics graphics) {
        if (cachedTiles == null || cachedTiles.length == 0) {
            return;
        }

        try {
            int iconSize = 12;
            int iconSpacing = 1;
            int teraIconSize = 32;
            boolean megaShowdownLoaded = isMegaShowdownLoadedCached();

            for (Object tile : cachedTiles) {
                if (tile == null) continue;

                String tileClassName = tile.getClass().getName();
                if (!tileClassName.contains("SwitchTile")) continue;

                try {
                    int tileX = getTileX(tile);
                    int tileY = getTileY(tile);
                    int tileWidth = getTileWidth(tile);
                    int tileHeight = getTileHeight(tile);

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

                    // Stellar is drawn only with mega_showdown's icons; without that mod a Stellar
                    // tera has no icon source.
                    boolean isStellar = isTerastallized && megaShowdownLoaded &&
                        teraType != null && teraType.equalsIgnoreCase("stellar");

                    if ((types != null && !types.isEmpty()) || isStellar) {
                        // Icons end 18 px from the tile's right edge. The first is drawn at iconX
                        // - 12 and the next at iconX - 25, each step being 12 px plus 1 px of
                        // spacing.
                        int iconX = tileX + tileWidth - 18;
                        int iconY = tileY + tileHeight - iconSize - 4;

                        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

                        int offsetX = 0;

                        if (isStellar) {
                            ResourceLocation stellarIcon = getTeraIconResource("stellar");
                            graphics.blit(stellarIcon, iconX - offsetX - iconSize, iconY, iconSize, iconSize, 0.0F, 0.0F, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                        } else {
                            for (ElementalType type : types) {
                                if (isTerastallized && megaShowdownLoaded) {
                                    String typeName = type.getName();
                                    ResourceLocation teraIcon = getTeraIconResource(typeName);
                                    graphics.blit(teraIcon, iconX - offsetX - iconSize, iconY, iconSize, iconSize, 0.0F, 0.0F, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                                } else {
                                    int textureX = type.getTextureXMultiplier() * TYPE_ICON_SOURCE_SIZE;
                                    graphics.blit(COBBLEMON_TYPES_SHEET, iconX - offsetX - iconSize, iconY, iconSize, iconSize,
                                        textureX, 0.0F, TYPE_ICON_SOURCE_SIZE, TYPE_ICON_SOURCE_SIZE, TYPE_SHEET_WIDTH, TYPE_SHEET_HEIGHT);
                                }
                                offsetX += iconSize + iconSpacing;
                            }
                        }

                        if (typeData.megaEvolved) {
                            int megaIconSize = 64;
                            int megaDisplaySize = MEGA_ICON_SIZE_SWITCH;
                            // Total width of the type icons: two types give 2 × 12 + 1 = 25, so
                            // with the default offsets the mega icon lands at iconX - 25 - 8 - 2 +
                            // 5 = iconX - 30.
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

    /**
     * Marks each switch tile with a pip for its best-case defensive matchup against the active
     * opponents.
     */
    private static void renderSwitchScreenMatchupBorders(GuiGraphics graphics) {
        if (cachedTiles == null || cachedTiles.length == 0) {
            return;
        }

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
                if (colorARGB != 0) {
                    // Small coloured square in the tile's top-left corner
                    int pipSize = 5;
                    int pipMargin = 3;
                    graphics.fill(tileX + pipMargin, tileY + pipMargin,
                        tileX + pipMargin + pipSize, tileY + pipMargin + pipSize, colorARGB);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Active opponents with a species and displayed types. Pokémon without a species or without
     * types are left out. The result is cached for OPPONENT_ENTRIES_CACHE_TTL_MS even when it is
     * empty.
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
                            try {
                                speciesName = battlePokemon.getSpecies().getName();
                            } catch (Throwable e) {
                            }
                            if (speciesName == null) continue;

                            String displayName = battlePokemon.getDisplayName().getString();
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
        opponentEntriesCacheExpiry = now + OPPONENT_ENTRIES_CACHE_TTL_MS;
        return result;
    }

    /**
     * Finds the species form whose name matches the battle form under the loose rules of
     * formNamesMatch. Returns null when nothing matches or the forms cannot be read.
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
     * Case-insensitive, and treats '-', '_' and ' ' as equal or absent: "Galar Zen" matches
     * "galar-zen", "galar_zen" and "galarzen".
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

        String partyType1 = partyTypes.get(0).getName().toLowerCase();
        String partyType2 = partyTypes.size() > 1 ? partyTypes.get(1).getName().toLowerCase() : null;

        boolean hasResist = false;
        boolean hasWeak = false;

        // Each opponent type is tested as an attack on the party Pokémon's combined types. At most
        // 0.5x, 0x included, counts as resisted; 2x or more counts as weak.
        for (ElementalType opType : opponentTypes) {
            float eff = TypeChart.getEffectivenessAgainstTypes(opType.getName().toLowerCase(), partyType1, partyType2);
            if (eff <= 0.5f) hasResist = true;
            if (eff >= 2.0f) hasWeak = true;
        }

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
        // The highest rank across opponents wins. If every opponent yields NONE, the result stays
        // NONE.
        if (opponents == null || opponents.isEmpty()) return MatchupBorderColor.NONE;

        MatchupBorderColor best = MatchupBorderColor.NONE;
        for (OpponentMatchupEntry opponent : opponents) {
            MatchupBorderColor color = computeMatchupForOpponent(opponent.types, partyTypes);
            if (color == MatchupBorderColor.NONE) continue;
            if (matchupColorRank(color) > matchupColorRank(best)) best = color;
        }
        return best;
    }

    /**
     * Order used to choose the best-case color; a higher rank is better for the party Pokémon.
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
     * 0 means nothing is drawn.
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

    /**
     * One tooltip line per opponent, in the form "vs Name (Type/Type): result". Opponents without
     * types are skipped.
     */
    private static List<MatchupLineDisplay> computeMatchupDisplayLines(List<OpponentMatchupEntry> opponents, List<ElementalType> partyTypes) {
        List<MatchupLineDisplay> lines = new ArrayList<>();
        if (opponents == null || opponents.isEmpty() || partyTypes == null || partyTypes.isEmpty()) {
            return lines;
        }

        // Extract type names from party types (convert to lowercase for TypeChart)
        String partyType1 = partyTypes.get(0).getName().toLowerCase();
        String partyType2 = partyTypes.size() > 1 ? partyTypes.get(1).getName().toLowerCase() : null;

        // For each opponent Pokemon, check each of its types against the party Pokemon's types
        // Show summary line with all opponent types
        for (OpponentMatchupEntry opponent : opponents) {
            if (opponent.types == null || opponent.types.isEmpty()) {
                continue; // Skip if we can't get types
            }

            boolean hasWeakness = false;
            boolean hasResistance = false;
            boolean hasImmunity = false;
            boolean hasSuperWeakness = false;

            for (ElementalType opType : opponent.types) {
                String opTypeName = opType.getName().toLowerCase();

                // Check effectiveness against party's Pokemon as a whole (uses dual-type calculation)
                float effectiveness = TypeChart.getEffectivenessAgainstTypes(opTypeName, partyType1, partyType2);

                if (effectiveness == 0f) {
                    hasImmunity = true;
                    hasResistance = true; // Immunity is also a form of resistance
                } else if (effectiveness <= 0.5f) {
                    hasResistance = true;
                }
                if (effectiveness >= 4f) {
                    hasSuperWeakness = true;
                }
                if (effectiveness >= 2f) {
                    hasWeakness = true;
                }
            }
            
            // Build type names string (e.g., "Fire/Flying") with colorized types
            MutableComponent typeComponent = net.minecraft.network.chat.Component.empty();
            for (int i = 0; i < opponent.types.size(); i++) {
                if (i > 0) {
                    typeComponent.append(Component.literal("/").withStyle(s -> s.withColor(0xFF888888)));
                }
                typeComponent.append(BattleMessageColorizer.colorizeTypeComponent(opponent.types.get(i).getDisplayName()));
            }

            // Determine result and create summary line
            String resultKey;
            int resultColor;
            // Precedence: mixed, then very weak, weak, immune, resists, and finally neutral. A 4x
            // weakness also sets hasWeakness, so together with any resistance it still reads as
            // mixed.
            if (hasWeakness && hasResistance) {
                resultKey = "switch.tooltip.matchup.mixed";
                resultColor = 0xFFFFDD22; // Yellow
            } else if (hasSuperWeakness) {
                resultKey = "switch.tooltip.matchup.very_weak";
                resultColor = 0xFFFF4444; // Red
            } else if (hasWeakness) {
                resultKey = "switch.tooltip.matchup.weak";
                resultColor = 0xFFFF6666; // Light red
            } else if (hasImmunity) {
                resultKey = "switch.tooltip.matchup.immune";
                resultColor = 0xFF55FF66; // Green
            } else if (hasResistance) {
                resultKey = "switch.tooltip.matchup.resists";
                resultColor = 0xFF55FF66; // Green
            } else {
                resultKey = "switch.tooltip.matchup.neutral";
                resultColor = 0xFFAAAAAA; // Gray
            }

            // Create summary line: "vs Pokemon (Type1/Type2): Result"
            MutableComponent summaryLine = Component.translatable("switch.tooltip.matchup.vs")
                .withStyle(s -> s.withColor(0xFF888888))
                .append(Component.literal(" ").withStyle(s -> s.withColor(0xFF888888)))
                .append(Component.literal(opponent.displayName).withStyle(s -> s.withColor(0xFFDDDDDD)))
                .append(Component.literal(" (").withStyle(s -> s.withColor(0xFF888888)))
                .append(typeComponent)
                .append(Component.literal("): ").withStyle(s -> s.withColor(0xFF888888)))
                .append(Component.translatable(resultKey).withStyle(s -> s.withColor(resultColor)));

            lines.add(new MatchupLineDisplay(summaryLine));
        }

        return lines;
    }

    /**
     * Displayed types of a party Pokémon for matchups. Precedence: Randomizer prediction, then
     * Soak, then Tera, then Mega types, then the Pokémon's own types. Roost also applies to Mega
     * types; Burn Up applies only to the Pokémon's own types. On an unexpected error the types
     * gathered so far are returned.
     */
    private static List<ElementalType> getTypesFromPokemon(Object pokemon) {
        List<ElementalType> result = new ArrayList<>();

        try {
            // Get identifiers
            String pokemonName = getPokemonSpeciesName(pokemon);
            String pokemonUUID = getPokemonUuidString(pokemon);

            // Check Randomizer integration first
            try {
                // Randomizer is looked up by class name on each call. A missing class only means
                // the mod is absent, and the normal path runs.
                Class<?> randomizerClientClass = Class.forName("cobblemon.randomizer.client.RandomizerClient");
                java.lang.reflect.Method isRunActive = randomizerClientClass.getMethod("isRunActive");
                boolean isActive = (boolean) isRunActive.invoke(null);

                // Lookups go from most to least specific: opponent types by UUID, wild types by
                // UUID, name plus UUID, then species name. The first non-empty answer wins.
                if (isActive) {
                    // Randomizer is active - use it for type prediction
                    String[] randomizedTypes = null;

                    // Try by UUID first
                    if (pokemonUUID != null && !pokemonUUID.isEmpty()) {
                        // Try opponent types first
                        try {
                            java.lang.reflect.Method hasOpponentTypes = randomizerClientClass.getMethod("hasOpponentPokemonTypes");
                            if ((boolean) hasOpponentTypes.invoke(null)) {
                                java.lang.reflect.Method getOpponentTypes = randomizerClientClass.getMethod("getOpponentPokemonTypes", String.class);
                                randomizedTypes = (String[]) getOpponentTypes.invoke(null, pokemonUUID);
                            }
                        } catch (Throwable t) {
                            // Method not available or failed, continue
                        }

                        // Try wild types if opponent types not found
                        if (randomizedTypes == null || randomizedTypes.length == 0) {
                            try {
                                java.lang.reflect.Method getWildTypes = randomizerClientClass.getMethod("getWildPokemonTypes", String.class);
                                randomizedTypes = (String[]) getWildTypes.invoke(null, pokemonUUID);
                            } catch (Throwable t) {
                                // Method not available or failed, continue
                            }
                        }
                    }

                    // Fallback: try by name + UUID
                    if ((randomizedTypes == null || randomizedTypes.length == 0) && pokemonUUID != null && !pokemonUUID.isEmpty() && pokemonName != null) {
                        java.lang.reflect.Method getTypesForPokemon = randomizerClientClass.getMethod("getTypesForPokemon", String.class, String.class);
                        randomizedTypes = (String[]) getTypesForPokemon.invoke(null, pokemonName, pokemonUUID);
                    }

                    // Fallback: try by species name only
                    if ((randomizedTypes == null || randomizedTypes.length == 0) && pokemonName != null) {
                        java.lang.reflect.Method getTypesForSpecies = randomizerClientClass.getMethod("getTypesForSpecies", String.class);
                        randomizedTypes = (String[]) getTypesForSpecies.invoke(null, pokemonName);
                    }

                    if (randomizedTypes != null && randomizedTypes.length > 0) {
                        // Convert string types to ElementalType
                        for (String typeName : randomizedTypes) {
                            ElementalType type = stringToElementalType(typeName);
                            if (type != null) {
                                result.add(type);
                            }
                        }

                        if (!result.isEmpty()) {
                            CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} randomized types from Randomizer for {} (UUID: {})",
                                result.size(), pokemonName, pokemonUUID);
                            return result; // Return early - randomizer types override everything else
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Randomizer not installed - continue with normal logic
            } catch (Throwable t) {
                // Any other Randomizer failure is logged, and the normal type logic carries on.
                CobblemonBattleInfoClient.debug("[CustomBattleController] Failed to get randomized types: {}", t.getMessage());
                // Continue with normal type logic
            }

            // Check if Pokemon is soaked - overrides all other type logic
            if (pokemonName != null && BattleMessageSubscriber.isSoaked(pokemonName)) {
                // Pokemon is soaked - it's Water-type only
                ElementalType waterType = stringToElementalType("water");
                if (waterType != null) {
                    result.add(waterType);
                    return result; // Return immediately - soaked overrides everything
                }
            }

            // Check if Pokemon is Terastallized - overrides all other type logic
            if (pokemonName != null) {
                String teraType = BattleMessageSubscriber.getTeraType(pokemonName);
                if (teraType != null && !teraType.isEmpty()) {
                    ElementalType teraElementType = stringToElementalType(teraType);
                    if (teraElementType != null) {
                        result.add(teraElementType);
                        return result; // Return immediately - tera overrides everything
                    }
                }
            }

            // Check if Pokemon is Mega Evolved - overrides all other type logic
            if (pokemonName != null) {
                // Skipped silently when none of the mega type names resolve.
                List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(pokemonName);
                if (megaTypes != null && !megaTypes.isEmpty()) {
                    // Add all mega types (could be dual-type)
                    for (String typeName : megaTypes) {
                        ElementalType megaType = stringToElementalType(typeName);
                        if (megaType != null) {
                            result.add(megaType);
                        }
                    }
                    if (!result.isEmpty()) {
                        // Check if Pokemon has Roost - if so, remove Flying type temporarily
                        if (BattleMessageSubscriber.isRoosted(pokemonName)) {
                            // Remove Flying type from mega types
                            result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                            
                            // If result is now empty (Pokemon was pure Flying), default to Normal
                            if (result.isEmpty()) {
                                ElementalType normalType = stringToElementalType("normal");
                                if (normalType != null) {
                                    result.add(normalType);
                                }
                            }
                        }
                        return result; // Return immediately - mega overrides everything else
                    }
                }
            }

            // Use getPrimaryType/getSecondaryType first
            try {
                // Primary and secondary types are tried first. The form, species and getTypes()
                // lookups run only when those give nothing.
                java.lang.reflect.Method getPrimary = pokemon.getClass().getMethod("getPrimaryType");
                Object primary = getPrimary.invoke(pokemon);
                if (primary instanceof ElementalType) {
                    result.add((ElementalType) primary);
                }

                java.lang.reflect.Method getSecondary = pokemon.getClass().getMethod("getSecondaryType");
                Object secondary = getSecondary.invoke(pokemon);
                if (secondary instanceof ElementalType) {
                    result.add((ElementalType) secondary);
                }
            } catch (Throwable t) {
                // Ignore - will try other methods
            }

            // If we got types from getPrimaryType/getSecondaryType, use them and skip fallbacks
            if (!result.isEmpty()) {
                CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} types from getPrimaryType/getSecondaryType for {} (UUID: {})", 
                    result.size(), pokemonName, pokemonUUID);
            } else {
                // Fallback to getTypes methods if getPrimaryType/getSecondaryType didn't work

                // Try to get types - first try form-level
                Object types = null;
                // Form types come before species types so alternate forms keep their own typing.
                // The Pokémon's getTypes() is the last resort.
                try {
                    java.lang.reflect.Method getForm = pokemon.getClass().getMethod("getForm");
                    Object form = getForm.invoke(pokemon);
                    if (form != null) {
                        java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                        types = getTypes.invoke(form);
                    }
                } catch (Throwable t) {
                    // Ignore
                }

                // If form types not available, try species-level
                if (types == null) {
                    try {
                        java.lang.reflect.Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                        Object species = getSpecies.invoke(pokemon);
                        if (species != null) {
                            java.lang.reflect.Method getTypes = species.getClass().getMethod("getTypes");
                            types = getTypes.invoke(species);
                        }
                    } catch (Throwable t) {
                        // Ignore
                    }
                }

                // If still no types, try Pokemon's getTypes method
                if (types == null) {
                    try {
                        java.lang.reflect.Method getTypes = pokemon.getClass().getMethod("getTypes");
                        types = getTypes.invoke(pokemon);
                    } catch (Throwable t) {
                        // Ignore
                    }
                }

                if (types instanceof Iterable) {
                    for (Object type : (Iterable<?>) types) {
                        if (type instanceof ElementalType) {
                            result.add((ElementalType) type);
                        }
                    }
                }
            }

            // Check if Pokemon has Roost - if so, remove Flying type temporarily
            if (pokemonName != null && BattleMessageSubscriber.isRoosted(pokemonName)) {
                // Remove Flying type from types list (whether it's primary, secondary, or the only type)
                if (!result.isEmpty()) {
                    // Roost removes Flying, and a Pokémon left with no type counts as Normal.
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("flying");
                    });
                    
                    // If result is now empty (Pokemon was pure Flying), default to Normal
                    if (result.isEmpty()) {
                        ElementalType normalType = stringToElementalType("normal");
                        if (normalType != null) {
                            result.add(normalType);
                        }
                    }
                }
            }

            // Check if Pokemon has Burn Up - if so, remove Fire type temporarily (regardless of primary/secondary)
            if (pokemonName != null && BattleMessageSubscriber.hasBurnedUp(pokemonName)) {
                // Burn Up removes Fire and may leave the list empty; no replacement type is added.
                if (!result.isEmpty()) {
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("fire");
                    });
                }
            }

        } catch (Throwable t) {
            // Ignore - return what was collected so far
        }

        return result;
    }

    
    /**
     * Get types directly from the Pokemon object (bypass Randomizer integration).
     * @param pokemon The Pokemon object
     * @param pokemonName The display name of the Pokemon
     * @return List of types from the Pokemon object, or null for a Stellar Tera type
     */
    private static List<ElementalType> getTypesDirectlyFromPokemon(Object pokemon, String pokemonName) {
        // Type icons for a switch tile. Unlike getTypesFromPokemon, Tera is checked before Soak,
        // and Randomizer, Mega, Roost, Burn Up and the form and species fallbacks are not used.
        List<ElementalType> result = new ArrayList<>();
        
        // Check if Pokemon is Terastallized - overrides all other type logic
        if (pokemonName != null) {
            String teraType = BattleMessageSubscriber.getTeraType(pokemonName);
            if (teraType != null && !teraType.isEmpty()) {
                // Stellar can't be shown as a regular type
                if (teraType.equalsIgnoreCase("Stellar")) {
                    return null; // Return null so caller knows we need special handling
                }
                
                ElementalType teraElementType = stringToElementalType(teraType);
                if (teraElementType != null) {
                    result.add(teraElementType);
                    return result; // Return immediately - tera overrides everything
                }
            }
        }
        
        // Check if Pokemon is soaked - overrides all other type logic
        if (pokemonName != null && BattleMessageSubscriber.isSoaked(pokemonName)) {
            // Pokemon is soaked - it's Water-type only
            ElementalType waterType = stringToElementalType("water");
            // If Water cannot be resolved, the list is returned empty.
            if (waterType != null) {
                result.add(waterType);
            }
            return result; // Return immediately - soaked overrides everything
        }
        
        // Get types from the Pokemon object itself
        try {
            java.lang.reflect.Method getPrimary = pokemon.getClass().getMethod("getPrimaryType");
            Object primary = getPrimary.invoke(pokemon);
            if (primary instanceof ElementalType) {
                result.add((ElementalType) primary);
            }
            
            java.lang.reflect.Method getSecondary = pokemon.getClass().getMethod("getSecondaryType");
            Object secondary = getSecondary.invoke(pokemon);
            if (secondary instanceof ElementalType) {
                result.add((ElementalType) secondary);
            }
            
            CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} types from Pokemon.getPrimaryType/getSecondaryType for {}", 
                result.size(), pokemonName);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomBattleController] Failed to get types from Pokemon for {}: {}", pokemonName, t.getMessage());
        }
        
        // No further fallback - may be empty
        return result;
    }

    /**
     * Looks a type up by lower-case name through ElementalTypes.get. Returns null for null, empty
     * or unknown names.
     */
    private static ElementalType stringToElementalType(String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return null;
        }
        try {
            // Use ElementalTypes.get() to match by name
            Class<?> elementalTypesClass = Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes");
            java.lang.reflect.Method getMethod = elementalTypesClass.getMethod("get", String.class);
            Object result = getMethod.invoke(null, typeName.toLowerCase());
            return result instanceof ElementalType ? (ElementalType) result : null;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("Could not resolve type: {}", typeName);
            return null;
        }
    }

    /**
     * Tooltip beside a switch tile: moves with PP and type, optional damage previews, ability,
     * speed and matchup lines. The expensive part is cached per key, while the preview and matchup
     * rows are rebuilt every frame.
     */
    private static void renderSwitchMovesTooltip(GuiGraphics graphics, Object switchTile, int tileX, int tileY, int tileWidth, int tileHeight) {
        if (!BattleExtrasConfig.isSwitchTooltipsEnabled()) {
            return;
        }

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
            // Preview rows are drawn at 0.75 scale, so each takes ceil(10 × 0.75) = 8 px.
            int movePreviewLineHeight = (int) Math.ceil(10 * 0.75f);

            String cacheKey = buildSwitchTooltipCacheKey(pokemon);
            SwitchTooltipCacheData cache = getSwitchTooltipCache(cacheKey);
            List<MoveDisplayInfo> moves;
            String ability;
            Integer speed;
            int width;
            int height;

            if (cache != null) {
                moves = cache.moveInfos;
                ability = cache.abilityName;
                speed = cache.speedStat;
                width = cache.boxWidth;
                height = cache.boxHeight;
            } else {
                // With no moves there is no tooltip at all, and nothing is cached.
                moves = getMovesWithPPFromPokemon(pokemon);
                if (moves.isEmpty()) {
                    return;
                }

                ability = getAbilityFromPokemon(pokemon);
                speed = getActualSwitchTooltipSpeed(pokemon);

                int maxWidth = 0;
                for (MoveDisplayInfo moveInfo : moves) {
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

                // Leaves room for padding on both sides, the 10 px type icon and a gap. Height
                // example: four moves plus ability and speed give 4 × 12 + 12 = 60, plus 2 × 12 +
                // 4, for 88.
                width = maxWidth + padding * 2 + typeIconSize + 8;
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
                // Cached before the preview and matchup rows are added, so those never enter the
                // cached size.
                cacheSwitchTooltipData(cacheKey, moves, ability, speed, width, height);
            }

            List<OpponentMatchupEntry> switchTooltipOpponents = getActiveOpponentEntries();
            List<Component> previewLinesPerMove = new ArrayList<>();
            int previewExtraHeight = 0;
            String attackerName = getPokemonSpeciesName(pokemon);
            // Opponent names in the preview are needed only when more than one opponent is active.
            boolean showOpponentNames = switchTooltipOpponents.size() > 1;

            // previewLinesPerMove always gets one entry per move, null where no preview applies,
            // so it can be indexed by move.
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
                for (int i = 0; i < moves.size(); i++) {
                    previewLinesPerMove.add(null);
                }
            }

            // Compute matchup lines to potentially expand box dimensions
            List<MatchupLineDisplay> earlyMatchupLines = Collections.emptyList();
            int earlyMatchupHeight = 0;
            if (BattleExtrasConfig.isSwitchMatchupBorderEnabled()) {
                List<ElementalType> earlyPartyTypes = getTypesFromPokemon(pokemon);
                earlyMatchupLines = computeMatchupDisplayLines(switchTooltipOpponents, earlyPartyTypes);
                if (!earlyMatchupLines.isEmpty()) {
                    float earlyScale = 0.75f;
                    int earlyLineH = (int) Math.ceil(12 * earlyScale);
                    // Separator gap, separator, then one 9 px row per opponent: two opponents give
                    // 3 + 6 + 18 + 4 = 31 px.
                    earlyMatchupHeight = 3 + 6 + earlyMatchupLines.size() * earlyLineH + 4;
                    int ep = 6;
                    for (MatchupLineDisplay m : earlyMatchupLines) {
                        int mw = (int)(Minecraft.getInstance().font.width(m.component) * 0.75f) + ep * 2 + 4;
                        if (mw > width) width = mw;
                    }
                }
            }

            ResourceLocation icons = COBBLEMON_TYPES_SHEET;

            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            int slotCenter = tileX + (tileWidth / 2);
            // Tiles in the left half of the screen get the box on their left and the others on
            // their right. The box is then centered vertically on the tile and clamped 5 px inside
            // the screen.
            boolean isLeftSide = slotCenter < (screenWidth / 2);

            int boxX;
            if (isLeftSide) {
                boxX = tileX - width - 8;
            } else {
                boxX = tileX + tileWidth + 8;
            }
            int totalHeight = height + earlyMatchupHeight;
            int boxY = tileY + (tileHeight / 2) - (totalHeight / 2);

            if (boxX < 5) boxX = 5;
            if (boxX + width > screenWidth - 5) boxX = screenWidth - width - 5;
            if (boxY < 5) boxY = 5;

            // The box covers both the main rows and the matchup rows.
            drawFancySwitchTooltipBox(graphics, boxX, boxY, width, totalHeight);

            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            int currentY = boxY + padding;

            for (int idx = 0; idx < moves.size(); idx++) {
                MoveDisplayInfo moveInfo = moves.get(idx);

                int iconX = boxX + padding;
                int iconY = currentY;

                // A type with no texture slot gets a filled square in its fallback color instead.
                if (moveInfo.typeTextureX >= 0) {
                    graphics.blit(icons, iconX, iconY, typeIconSize, typeIconSize,
                            moveInfo.typeTextureX, 0.0f, TYPE_ICON_SOURCE_SIZE, TYPE_ICON_SOURCE_SIZE,
                            TYPE_SHEET_WIDTH, TYPE_SHEET_HEIGHT);
                } else {
                    graphics.fill(iconX, iconY + 1, iconX + typeIconSize, iconY + 1 + typeIconSize - 2, moveInfo.fallbackTypeColor);
                }

                String moveName = moveInfo.displayName;
                int textX = boxX + padding + typeIconSize + 4;
                graphics.drawString(font, moveName, textX, currentY + 1, theme.headerText());

                String ppText = moveInfo.ppText;
                int ppColor = moveInfo.ppColor;
                // ppText starts with a space and is drawn right after the measured name width.
                int ppX = textX + moveInfo.displayNameWidth;
                graphics.drawString(font, ppText, ppX, currentY + 1, ppColor);

                currentY += lineHeight;

                Component previewLine = previewLinesPerMove.size() > idx ? previewLinesPerMove.get(idx) : null;
                if (previewLine != null) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(textX, currentY - 1, 0);
                    graphics.pose().scale(0.75f, 0.75f, 1.0f);
                    graphics.drawString(font, previewLine, 0, 0, 0xFFFFFFFF, false);
                    graphics.pose().popPose();
                    currentY += movePreviewLineHeight;
                }
            }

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
     * Cache key: an identity part (UUID, else lower-case species, else identity hash) followed by
     * the battle state that changes the tooltip contents. Example:
     * "uuid:<id>|turn=3|weather=|terrain=|wr=0|oppHp=1250".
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
        // Any change in these parts gives a new key, so a stale entry is simply never found again.
        key.append("|turn=").append(BattleMessageSubscriber.getLastTurnNumber());
        key.append("|weather=").append(safeCachePart(BattleMessageSubscriber.getCurrentWeather()));
        key.append("|terrain=").append(safeCachePart(BattleMessageSubscriber.getCurrentTerrain()));
        key.append("|wr=").append(BattleMessageSubscriber.getWonderRoomTurns());
        key.append("|oppHp=").append(getActiveOpponentHpCacheKey());
        // Include Pokémon's own status so the cache invalidates when it gains/loses
        // a persistent status (burn, poison, paralysis, …) mid-battle.
        String myStatusId = getPokemonStatusId(pokemon);
        if (myStatusId != null && !myStatusId.isBlank()) {
            key.append("|status=").append(myStatusId);
        }
        return key.toString();
    }

    /**
     * '|' separates key parts, so it is replaced inside values to keep the part boundaries clear.
     */
    private static String safeCachePart(String value) {
        if (value == null || value.isBlank()) return "";
        return value.replace('|', '/').trim();
    }

    /**
     * Sum, over the active opponents, of each HP ratio × 1000, truncated: 50 % and 75 % give 500 +
     * 750 = 1250. Used only as a cache-key part.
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
        // Clamped to 0–1. A max HP of 0 or less, or an error, gives full health.
        try {
            int maxHp = pokemon.getMaxHealth();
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
        // Returns only the item ID's path, without namespace; "" for no item or on error.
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
        // Lower-case ability name, or "" on error.
        try {
            return pokemon.getAbility().getName().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks getStatus() to the status container, then getStatus() on that, then its Showdown name.
     * Returns null at any step that is absent.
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
     * Runs the damage preview against every opponent and keeps the one with the highest maximum
     * percent, with ties going to the higher minimum. Needs a full Pokemon object; other party
     * representations get no preview.
     */
    private static Component buildBestSwitchMovePreviewLine(Object pokemon, String attackerName, MoveDisplayInfo moveInfo,
                                                           List<OpponentMatchupEntry> opponents, boolean showOpponentNames) {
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

        return MoveDamagePreviewCalculator.buildSwitchSummaryComponent(
                bestOpponentName,
                bestPreview,
                showOpponentNames
        );
    }

    /**
     * Tooltip frame in the battle-log theme: rounded accent border, gradient lining, a solid body
     * inset 2 px, a sheen at the top and a shade at the bottom.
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
     * Horizontal rule with a small diamond in the middle. Each half of the line is drawn only if
     * it has some length.
     */
    private static void drawFancySwitchSeparator(GuiGraphics graphics, int x, int y, int width) {
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        int centerX = x + width / 2;
        int diamondSize = 2;
        int diamondCenterX = centerX - 1;
        int leftLineEnd = diamondCenterX - diamondSize - 2;
        int rightLineStart = diamondCenterX + diamondSize + 3;
        int separatorColor = withAlpha(mixColors(theme.borderHighlight(), theme.headerAccent(), 0.46f), 0x90);

        if (leftLineEnd > x) {
            graphics.fill(x, y, leftLineEnd, y + 1, separatorColor);
        }
        if (x + width > rightLineStart) {
            graphics.fill(rightLineStart, y, x + width, y + 1, separatorColor);
        }

        int diamondColor = withAlpha(theme.headerAccent(), 0xD4);
        graphics.fill(diamondCenterX, y - diamondSize, diamondCenterX + 1, y + diamondSize + 1, diamondColor);
        graphics.fill(diamondCenterX - diamondSize, y, diamondCenterX + diamondSize + 1, y + 1, diamondColor);
    }

    /**
     * Get color for PP text based on remaining PP
     */
    private static int getPPColor(int currentPP, int maxPP) {
        // Ratio bands: 0 PP, up to 25 %, up to 50 %, and above. A max of 0 or less gives neutral
        // gray and is checked first so nothing is divided by zero.
        if (maxPP <= 0) return 0xFFAAAAAA;

        float pp = (float) currentPP / (float) maxPP;

        if (currentPP == 0) return 0xFFFF4444;      // Red - out of PP
        if (pp <= 0.25f) return 0xFFFFAA00;        // Orange - low
        if (pp <= 0.50f) return 0xFFFFFF00;        // Yellow - medium
        return 0xFF44FF44;                          // Green - good
    }

    /**
     * One move row of the switch tooltip. The derived fields (texture X, fallback color, PP text,
     * name width and PP color) are computed once, at construction.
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
            // The leading space separates the PP from the name when it is drawn right after it.
            this.ppText = " " + pp + "/" + max;
            Font font = Minecraft.getInstance().font;
            this.displayNameWidth = font != null ? font.width(display) : 0;
            this.ppColor = getPPColor(pp, max);
            this.effectChance = effectChance;
            this.effectDescription = effectDesc;
        }
    }

    /**
     * Source X on the type sheet, multiplier × 36, or -1 when unknown.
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
     * The type's hue with alpha forced opaque. Without a type, the colorizer's color for the move
     * name is used, or white.
     */
    private static int resolveFallbackTypeColor(Object moveType, String rawMoveName) {
        if (moveType != null) {
            try {
                Method getHue = moveType.getClass().getMethod("getHue");
                Object result = getHue.invoke(moveType);
                if (result instanceof Number) {
                    int hue = ((Number) result).intValue();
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

    private static final String MEGA_SHOWDOWN_MODID = "mega_showdown";

    /**
     * Damage preview of one switch candidate's move against one opponent. Returns null for status
     * moves, immune targets, opponents without types, and opponents without positive base HP,
     * Defence and Special Defence.
     */
    private static MoveDamagePreviewCalculator.DamagePreview calculateSwitchDamagePreview(
            Pokemon attackerPokemon,
            String attackerName,
            MoveTemplate move,
            OpponentMatchupEntry opponent
    ) {
        if (attackerPokemon == null || move == null || opponent == null) return null;
        if (move.getPower() <= 0.0) return null;

        float typeEffectiveness = 1.0f;
        if (opponent.types == null || opponent.types.isEmpty()) return null;
        // Effectiveness is the product of single-type lookups: 2x against each of two types gives
        // 4x.
        String moveType = move.getElementalType().getName().toLowerCase();
        for (ElementalType defenderType : opponent.types) {
            if (defenderType == null) continue;
            typeEffectiveness *= TypeChart.getEffectivenessAgainstTypes(moveType, defenderType.getName().toLowerCase(), null);
        }
        if (typeEffectiveness <= 0.0f) return null;

        // Base stats come from the matched form when it has a positive value, otherwise from the
        // species.
        int baseHp = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.HP);
        int baseDef = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.DEFENCE);
        int baseSpecialDef = getBaseStatValue(opponent.matchedForm, opponent.battlePokemon.getSpecies(), Stats.SPECIAL_DEFENCE);
        if (baseHp <= 0 || baseDef <= 0 || baseSpecialDef <= 0) return null;

        // Level is at least 1. Stat stages are looked up under the given name, the display name
        // and the species name, with duplicates dropped by resolveTrackedStatStage.
        MoveDamagePreviewCalculator.AttackContext attack = new MoveDamagePreviewCalculator.AttackContext(
                Math.max(1, attackerPokemon.getLevel()),
                attackerPokemon.getStat(Stats.ATTACK),
                attackerPokemon.getStat(Stats.SPECIAL_ATTACK),
                resolveTrackedStatStage("player", "attack", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName()),
                resolveTrackedStatStage("player", "special-attack", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName()),
                getPokemonStatusId(attackerPokemon),
                isPokemonGrounded("player", attackerName),
                getHeldItemPath(attackerPokemon),
                getAbilityName(attackerPokemon),
                getHpRatio(attackerPokemon),
                attackerPokemon.getStat(Stats.DEFENCE),
                resolveTrackedStatStage("player", "defense", attackerName, getPokemonDisplayName(attackerPokemon), attackerPokemon.getSpecies().getName())
        );

        MoveDamagePreviewCalculator.DefenceContext defender = new MoveDamagePreviewCalculator.DefenceContext(
                Math.max(1, opponent.battlePokemon.getLevel()),
                baseHp,
                baseDef,
                baseSpecialDef,
                opponent.battlePokemon.getMaxHp(),
                opponent.battlePokemon.isHpFlat(),
                resolveTrackedStatStage("opponent", "defense", opponent.speciesName, opponent.displayName, getBattlePokemonSpeciesName(opponent.battlePokemon)),
                resolveTrackedStatStage("opponent", "special-defense", opponent.speciesName, opponent.displayName, getBattlePokemonSpeciesName(opponent.battlePokemon)),
                getBattlePokemonHpRatio(opponent.battlePokemon),
                isPokemonGrounded("opponent", opponent.speciesName),
                isRockType(opponent.types)
        );

        return MoveDamagePreviewCalculator.calculatePreview(
                attack,
                defender,
                move,
                typeEffectiveness,
                calculateSwitchStabMultiplier(move, attackerPokemon, attackerName)
        );
    }

    /**
     * STAB sources, by precedence: a transformed type, then Mega types, then base types plus any
     * added type. Without a Tera type, a match on the displayed types gives 1.5 directly.
     */
    private static float calculateSwitchStabMultiplier(MoveTemplate move, Object pokemon, String pokemonName) {
        if (move == null || pokemon == null || pokemonName == null) return 1f;
        String moveType = move.getElementalType().getName().toLowerCase();

        String teraType = BattleMessageSubscriber.getTeraType("player", pokemonName);
        String transformedType = BattleMessageSubscriber.getTransformedType("player", pokemonName);
        if (transformedType != null && !transformedType.isBlank()) {
            boolean currentTypeMatch = transformedType.equalsIgnoreCase(moveType);
            return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
        }

        List<String> megaTypes = BattleMessageSubscriber.getMegaTypes("player", pokemonName);
        if (megaTypes != null && !megaTypes.isEmpty()) {
            boolean currentTypeMatch = false;
            for (String megaType : megaTypes) {
                if (megaType != null && megaType.equalsIgnoreCase(moveType)) {
                    currentTypeMatch = true;
                    break;
                }
            }
            return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
        }

        boolean currentTypeMatch = false;
        for (ElementalType type : getBaseTypesFromPokemon(pokemon)) {
            if (type != null && type.getName().equalsIgnoreCase(moveType)) {
                currentTypeMatch = true;
                break;
            }
        }
        String addedType = BattleMessageSubscriber.getAddedType("player", pokemonName);
        if (addedType != null && addedType.equalsIgnoreCase(moveType)) currentTypeMatch = true;

        if (teraType == null || teraType.isBlank()) {
            for (ElementalType displayType : getTypesFromPokemon(pokemon)) {
                if (displayType != null && displayType.getName().equalsIgnoreCase(moveType)) return 1.5f;
            }
        }

        return resolveTeraAwareStabMultiplier(currentTypeMatch, teraType, moveType);
    }

    /**
     * 2.0 when the move matches both the current type and the Tera type, 1.5 when it matches one
     * of them, 1.0 when it matches neither. Example: a Fire Pokémon with Fire Tera using a Fire
     * move gets 2.0, and a Water Pokémon with Fire Tera gets 1.5.
     */
    private static float resolveTeraAwareStabMultiplier(boolean currentTypeMatch, String teraType, String moveType) {
        boolean teraTypeMatch = teraType != null && !teraType.isBlank() && teraType.equalsIgnoreCase(moveType);
        if (currentTypeMatch && teraTypeMatch) return 2.0f;
        if (!currentTypeMatch && !teraTypeMatch) return 1.0f;
        return 1.5f;
    }

    /**
     * Primary and secondary types only, without battle effects. Each lookup fails on its own.
     */
    private static List<ElementalType> getBaseTypesFromPokemon(Object pokemon) {
        List<ElementalType> result = new ArrayList<>();
        if (pokemon == null) return result;
        try {
            Method getPrimaryType = pokemon.getClass().getMethod("getPrimaryType");
            Object primaryType = getPrimaryType.invoke(pokemon);
            if (primaryType instanceof ElementalType) result.add((ElementalType) primaryType);
        } catch (Throwable ignored) {}
        try {
            Method getSecondaryType = pokemon.getClass().getMethod("getSecondaryType");
            Object secondaryType = getSecondaryType.invoke(pokemon);
            if (secondaryType instanceof ElementalType) result.add((ElementalType) secondaryType);
        } catch (Throwable ignored) {}
        return result;
    }

    /**
     * A form value is used only when positive; a species value is returned as found. Returns 0
     * when neither has one.
     */
    private static int getBaseStatValue(Object formObj, Object speciesObj, Stat stat) {
        if (formObj != null) {
            try {
                Object baseStats = formObj.getClass().getMethod("getBaseStats").invoke(formObj);
                if (baseStats instanceof Map<?, ?> map) {
                    Object value = map.get(stat);
                    if (value instanceof Number && ((Number) value).intValue() > 0) return ((Number) value).intValue();
                }
            } catch (Throwable ignored) {}
        }
        if (speciesObj != null) {
            try {
                Object baseStats = speciesObj.getClass().getMethod("getBaseStats").invoke(speciesObj);
                if (baseStats instanceof Map<?, ?> map) {
                    Object value = map.get(stat);
                    if (value instanceof Number) return ((Number) value).intValue();
                }
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * When HP is flat it is divided by max HP; otherwise getHpValue is already a ratio. Gives full
     * health on null or error.
     */
    private static float getBattlePokemonHpRatio(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) return 1.0f;
        try {
            if (battlePokemon.isHpFlat() && battlePokemon.getMaxHp() > 0.0f) return battlePokemon.getHpValue() / battlePokemon.getMaxHp();
            return battlePokemon.getHpValue();
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Gravity grounds everything. Otherwise an active ungrounding effect wins over the grounded
     * and Smack Down flags.
     */
    private static boolean isPokemonGrounded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (BattleMessageSubscriber.getGravityTurns() > 0) return true;
        if (BattleMessageSubscriber.getUngroundedTurns(side, pokemonName) > 0) return false;
        return BattleMessageSubscriber.isGrounded(pokemonName) || BattleMessageSubscriber.isSmackDownGrounded(side, pokemonName);
    }

    /**
     * Any Rock type among the displayed types counts.
     */
    private static boolean isRockType(List<ElementalType> types) {
        if (types == null) return false;
        for (ElementalType type : types) {
            if (type != null && "rock".equalsIgnoreCase(type.getName())) return true;
        }
        return false;
    }

    /**
     * Names are tried in order, with blanks and repeats dropped. The first name with any tracked
     * stages answers, even if this particular stat is 0. Returns 0 when no name has stages.
     */
    private static int resolveTrackedStatStage(String side, String stat, String... candidateNames) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (candidateNames != null) {
            for (String candidateName : candidateNames) {
                if (candidateName != null && !candidateName.isBlank()) candidates.add(candidateName);
            }
        }
        for (String candidate : candidates) {
            Map<String, Integer> stages = BattleMessageSubscriber.getStatStagesForPokemon(side, candidate);
            if (!stages.isEmpty()) return BattleMessageSubscriber.getStatStage(side, candidate, stat);
        }
        return 0;
    }

    private static String getPokemonDisplayName(Pokemon pokemon) {
        if (pokemon == null) return null;
        try {
            return PokemonNameHelper.getDisplayNameString(pokemon);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getBattlePokemonSpeciesName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) return null;
        try {
            return battlePokemon.getSpecies() != null ? battlePokemon.getSpecies().getName() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Expiry is inclusive, and an expired entry is removed when it is read.
     */
    private static SwitchTooltipCacheData getSwitchTooltipCache(String key) {
        if (key == null) return null;
        SwitchTooltipCacheData cached = switchTooltipCache.get(key);
        long now = System.currentTimeMillis();
        if (cached != null && now <= cached.expiresAt) return cached;
        if (cached != null) switchTooltipCache.remove(key);
        return null;
    }

    /**
     * The move list is copied so later changes to the caller's list do not alter the cache.
     */
    private static void cacheSwitchTooltipData(
            String key,
            List<MoveDisplayInfo> moveInfos,
            String abilityName,
            Integer speedStat,
            int boxWidth,
            int boxHeight
    ) {
        if (key == null || moveInfos == null) return;
        switchTooltipCache.put(
                key,
                new SwitchTooltipCacheData(
                        key,
                        System.currentTimeMillis() + SWITCH_TOOLTIP_CACHE_TTL_MS,
                        new ArrayList<>(moveInfos),
                        abilityName,
                        speedStat,
                        boxWidth,
                        boxHeight
                )
        );
    }

    private static boolean isMegaShowdownLoadedCached() {
        if (cachedMegaShowdownLoaded == null) cachedMegaShowdownLoaded = Services.PLATFORM.isModLoaded(MEGA_SHOWDOWN_MODID);
        return cachedMegaShowdownLoaded;
    }

    /**
     * Null for a null or empty name; otherwise one parsed location per lower-case type name.
     */
    private static ResourceLocation getTeraIconResource(String teraTypeName) {
        if (teraTypeName == null || teraTypeName.isEmpty()) return null;
        String key = teraTypeName.toLowerCase();
        return teraIconResourceCache.computeIfAbsent(
                key,
                type -> ResourceLocation.parse(MEGA_SHOWDOWN_MODID + ":textures/gui/summary/tera_types/" + type + ".png")
        );
    }

    /**
     * Identity-hash collisions are guarded against by also comparing the species name. Entries
     * live for SWITCH_TYPE_ICON_CACHE_TTL_MS.
     */
    private static SwitchTypeIconCacheData getSwitchTypeIconCacheData(Object pokemon, String pokemonName) {
        if (pokemon == null) return null;
        long now = System.currentTimeMillis();
        pruneSwitchTypeIconCache(now);
        int key = System.identityHashCode(pokemon);
        SwitchTypeIconCacheData cached = switchTypeIconCache.get(key);
        if (cached != null && now <= cached.expiresAt && Objects.equals(cached.pokemonName, pokemonName)) return cached;

        boolean terastallized = pokemonName != null && BattleMessageSubscriber.isTerastallized(pokemonName);
        String teraType = pokemonName != null ? BattleMessageSubscriber.getTeraType(pokemonName) : null;
        boolean megaEvolved = pokemonName != null && BattleMessageSubscriber.isMegaEvolved(pokemonName);
        List<ElementalType> types = getTypesDirectlyFromPokemon(pokemon, pokemonName);
        SwitchTypeIconCacheData data = new SwitchTypeIconCacheData(
                now + SWITCH_TYPE_ICON_CACHE_TTL_MS,
                pokemonName,
                terastallized,
                teraType,
                megaEvolved,
                types != null ? new ArrayList<>(types) : null
        );
        switchTypeIconCache.put(key, data);
        return data;
    }

    /**
     * Pruning starts only above 24 entries and drops the expired ones. If more than 64 remain,
     * everything is cleared.
     */
    private static void pruneSwitchTypeIconCache(long now) {
        if (switchTypeIconCache.size() <= 24) return;
        switchTypeIconCache.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
        if (switchTypeIconCache.size() > 64) switchTypeIconCache.clear();
    }

    /**
     * Extracts moves from a Pokemon object via reflection with proper null checks.
     * PP values read from the move are replaced by the ones tracked by BattleMessageSubscriber
     * when such tracking exists; otherwise tracking is initialized with the read values.
     */
    private static List<MoveDisplayInfo> getMovesWithPPFromPokemon(Object pokemon) {
        List<MoveDisplayInfo> result = new ArrayList<>();
        try {
            String pokemonName = getPokemonSpeciesName(pokemon); // Try to get name for PP tracking
            
            // Try common patterns for getting moves from Pokemon
            Object moveSet = null;
            
            // The first accessor that exists and returns non-null wins. A method that exists but
            // throws ends the whole scan, and the moves collected so far are returned.
            for (String methodName : new String[]{"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"}) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) break;
                } catch (NoSuchMethodException ignored) {}
            }
            
            if (moveSet == null) return result;
            
            // Try to get moves list from moveSet
            Iterable<?> moveIterable = null;
            try {
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException ignored) {}
            
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }
            
            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;
                    
                    String moveName = null;
                    int currentPP = 0;
                    int maxPP = 0;
                    
                    // Get move name from the move object first
                    for (String methodName : new String[]{"getName", "getDisplayName", "name"}) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object nameResult = method.invoke(move);
                            if (nameResult != null) {
                                moveName = nameResult.toString();
                                break;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // If name not found, try getting template and extract name from it
                    if (moveName == null) {
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                // Try to get name from template
                                Method nameMethod = template.getClass().getMethod("getName");
                                Object nameResult = nameMethod.invoke(template);
                                if (nameResult != null) {
                                    moveName = nameResult.toString();
                                }
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // Try to get current PP directly from the move
                    try {
                        // getCurrentPp() is tried first, and getPp() only when the first does not
                        // exist.
                        Method getPP = move.getClass().getMethod("getCurrentPp");
                        Object ppResult = getPP.invoke(move);
                        if (ppResult instanceof Number) {
                            currentPP = ((Number) ppResult).intValue();
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try alternate method name
                        try {
                            Method getPP = move.getClass().getMethod("getPp");
                            Object ppResult = getPP.invoke(move);
                            if (ppResult instanceof Number) {
                                currentPP = ((Number) ppResult).intValue();
                            }
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // Try to get max PP directly from the move
                    try {
                        Method getMaxPP = move.getClass().getMethod("getMaxPp");
                        Object maxPPResult = getMaxPP.invoke(move);
                        if (maxPPResult instanceof Number) {
                            maxPP = ((Number) maxPPResult).intValue();
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try to get max PP from move template
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                Method ppMethod = template.getClass().getMethod("getPp");
                                Object ppResult = ppMethod.invoke(template);
                                if (ppResult instanceof Number) {
                                    maxPP = ((Number) ppResult).intValue();
                                }
                            }
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // If max PP is 0, assume current PP IS max PP (move hasn't been used yet)
                    if (maxPP == 0 && currentPP > 0) {
                        maxPP = currentPP;
                    }
                    
                    // Initialize PP tracking if not already done
                    // FIRST: Try to get battle-tracked values (don't override what battle messages have set)
                    if (moveName != null) {
                        // PP tracked from battle messages takes priority. When none exists yet,
                        // the values read here seed the tracking so later reads agree with them.
                        int[] battleTrackedPP = BattleMessageSubscriber.getMovePP(pokemonName, moveName);
                        if (battleTrackedPP != null) {
                            // We have battle-tracked PP - use it instead of the move's value
                            currentPP = battleTrackedPP[0];
                            maxPP = battleTrackedPP[1];
                            CobblemonBattleInfoClient.debug("[CustomController] Using BATTLE-TRACKED PP for {}'s {} -> {}/{}", pokemonName, moveName, currentPP, maxPP);
                        } else {
                            // No battle tracking yet, initialize with the move's values
                            BattleMessageSubscriber.initializeMovePP(pokemonName, moveName, currentPP, maxPP);
                            CobblemonBattleInfoClient.debug("[CustomController] Initialized PP tracking for {}'s {} -> {}/{}", pokemonName, moveName, currentPP, maxPP);
                        }
                    }
                    
                    Object moveType = null;
                    MoveTemplate moveTemplate = null;
                    
                    // Try to get the move template and type
                    try {
                        Method getTemplate = move.getClass().getMethod("getTemplate");
                        Object template = getTemplate.invoke(move);
                        if (template != null) {
                            if (template instanceof MoveTemplate) {
                                moveTemplate = (MoveTemplate) template;
                            }
                            Method getElementalType = template.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(template);
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try getting elementalType directly from move
                        try {
                            Method getElementalType = move.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(move);
                        } catch (NoSuchMethodException ignored2) {}
                    }
                    
                    // If type not found, try other methods
                    if (moveType == null) {
                        try {
                            Method getType = move.getClass().getMethod("getType");
                            moveType = getType.invoke(move);
                        } catch (NoSuchMethodException ignored) {}
                    }
                    
                    // Only add if we found a name
                    if (moveName != null && !moveName.isEmpty()) {
                        String displayName = moveName;
                        double effectChance = 0.0;
                        String effectDescription = null;
                        
                        // Try to get the move template for effect information
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                // Get display name
                                try {
                                    Method getDisplayName = template.getClass().getMethod("getDisplayName");
                                    Object displayNameComponent = getDisplayName.invoke(template);
                                    if (displayNameComponent != null) {
                                        Method getString = displayNameComponent.getClass().getMethod("getString");
                                        displayName = getString.invoke(displayNameComponent).toString();
                                    }
                                } catch (Exception ignored) {
                                    displayName = formatMoveName(moveName);
                                }
                                
                                // Get effect chance
                                try {
                                    Method getEffectChance = template.getClass().getMethod("getEffectChance");
                                    Object chanceResult = getEffectChance.invoke(template);
                                    if (chanceResult instanceof Number) {
                                        effectChance = ((Number) chanceResult).doubleValue();
                                    }
                                } catch (Exception ignored) {}
                                
                                // Build effect description if chance > 0
                                if (effectChance > 0) {
                                    // Set to "" only to mark that the move has an effect chance.
                                    effectDescription = "";
                                }
                            }
                        } catch (Exception ignored) {
                            displayName = formatMoveName(moveName);
                        }
                        
                        // Moves without a name are dropped.
                        result.add(new MoveDisplayInfo(moveName, displayName, moveTemplate, currentPP, maxPP, moveType, effectChance, effectDescription));
                    }
                }
            }
            
        } catch (Throwable ignored) {
            // Silently continue
        }
        
        return result;
    }

    // ============================================
    // HELPER METHODS FOR REFLECTION
    // ============================================

    private static String getPokemonSpeciesName(Object battlePokemon) {
        // Species name first, then getDisplayName() and getName() through toString(). Returns null
        // when none applies.
        if (battlePokemon == null) return null;

        try {
            // Try getSpecies().getName()
            try {
                Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                Object species = getSpecies.invoke(battlePokemon);
                if (species != null) {
                    Method getName = species.getClass().getMethod("getName");
                    Object name = getName.invoke(species);
                    if (name != null) return name.toString();
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getDisplayName().toString()
            try {
                Method getDisplayName = battlePokemon.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(battlePokemon);
                if (displayName != null) return displayName.toString();
            } catch (NoSuchMethodException ignored) {}

            // Try getName()
            try {
                Method getName = battlePokemon.getClass().getMethod("getName");
                Object name = getName.invoke(battlePokemon);
                if (name != null) return name.toString();
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable err) {
            // Ignore
        }

        return null;
    }

    /**
     * Try to obtain a UUID string for a Pokémon object using multiple strategies.
     * Returns null if no UUID can be found.
     */
    private static String getPokemonUuidString(Object pkObj) {
        // Accepts only strings that parse as a UUID. Search order: accessor methods, then fields
        // named like "uuid" or exactly "id" up the hierarchy, then the same search on a Pokémon
        // returned by a wrapper accessor.
        if (pkObj == null) return null;

        // try common accessor methods
        String[] methods = new String[] { "getUuid", "getUUID", "uuid", "getId", "getIdAsString" };
        for (String mName : methods) {
            try {
                Method m = pkObj.getClass().getMethod(mName);
                Object r = m.invoke(pkObj);
                if (r != null) {
                    String s = r.toString();
                    // Accept only canonical UUID strings
                    if (isValidUuidString(s)) return s;
                }
            } catch (Throwable ignored) {}
        }

        // try field named uuid (inspect declared fields if methods missing)
        try {
            Class<?> cls = pkObj.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    String lower = f.getName().toLowerCase();
                    if (lower.contains("uuid") || lower.equals("id")) {
                        f.setAccessible(true);
                        Object val = f.get(pkObj);
                        if (val != null) {
                            String s = val.toString();
                            if (isValidUuidString(s)) return s;
                        }
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable ignored) {}

        // Some wrappers expose an inner pokemon object
        String[] wrapperAccessors = new String[] { "getPokemon", "pokemon", "getOriginalPokemon", "getEffectedPokemon" };
        for (String wAcc : wrapperAccessors) {
            try {
                Method m = pkObj.getClass().getMethod(wAcc);
                Object inner = m.invoke(pkObj);
                if (inner != null && inner != pkObj) {
                    String innerUuid = getPokemonUuidString(inner);
                    if (innerUuid != null && !innerUuid.isEmpty()) return innerUuid;
                }
            } catch (Throwable ignore) {}
        }

        return null;
    }

    /**
     * Validate that a string is a standard UUID.
     */
    private static boolean isValidUuidString(String s) {
        if (s == null || s.isEmpty()) return false;
        try {
            java.util.UUID.fromString(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Speed value shown in the switch tooltip, as resolved by BattlePokemonSpeedResolver.
     */
    private static Integer getActualSwitchTooltipSpeed(Object battlePokemon) {
        return BattlePokemonSpeedResolver.resolveDisplayedSpeed(battlePokemon);
    }

    // ============================================
    // MOVE TOOLTIP METHODS
    // ============================================

    // Cached party PP, keyed by lowercase species name, then lowercase move name
    private static final java.util.Map<String, java.util.Map<String, int[]>> cachedPartyPP = new ConcurrentHashMap<>();

    /**
     * Rebuilds the party PP map from storage for the local player. The map is cleared first, so a
     * failed refresh leaves only what was read before the failure. Keys are lower-case species
     * names; two party members of the same species share one entry, and the later one wins.
     */
    private static void refreshPartyPPData() {
        // Clear the cache
        cachedPartyPP.clear();
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Method getStorage = cobblemonClass.getMethod("getStorage");
            Object storage = getStorage.invoke(cobblemonClass.getField("INSTANCE").get(null));
            if (storage == null) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            Method getParty = storage.getClass().getMethod("getParty", Player.class);
            Object party = getParty.invoke(storage, mc.player);
            if (party == null) return;
            Method iterator = party.getClass().getMethod("iterator");
            Object iter = iterator.invoke(party);
            if (!(iter instanceof java.util.Iterator)) return;
            java.util.Iterator<?> it = (java.util.Iterator<?>) iter;
            while (it.hasNext()) {
                Object pkObj = it.next();
                if (pkObj == null) continue;

                // Get Pokemon name - try multiple methods
                String pokemonName = getPokemonSpeciesName(pkObj);
                if (pokemonName == null) continue;

                // Cache moves
                java.util.Map<String, int[]> movePPMap = new ConcurrentHashMap<>();

                // Moves are accessed via Pokemon.getMoveSet().getMoves()
                Object moveSetObj = null;
                try {
                    Method getMoveSet = pkObj.getClass().getMethod("getMoveSet");
                    moveSetObj = getMoveSet.invoke(pkObj);
                } catch (NoSuchMethodException e) {}

                if (moveSetObj == null) continue;

                // Try to get moves from MoveSet.getMoves()
                Iterable<?> movesIterable = null;
                try {
                    Method getMoves = moveSetObj.getClass().getMethod("getMoves");
                    Object movesObj = getMoves.invoke(moveSetObj);
                    if (movesObj instanceof Iterable<?>) {
                        movesIterable = (Iterable<?>) movesObj;
                    }
                } catch (NoSuchMethodException e) {}

                // MoveSet itself might be iterable
                if (movesIterable == null && moveSetObj instanceof Iterable<?>) {
                    movesIterable = (Iterable<?>) moveSetObj;
                }

                if (movesIterable == null) continue;

                for (Object moveObj : movesIterable) {
                    if (moveObj == null) continue;

                    // Try multiple ways to get move name
                    String moveName = null;
                    try {
                        Method getName = moveObj.getClass().getMethod("getName");
                        Object nameObj = getName.invoke(moveObj);
                        if (nameObj != null) moveName = nameObj.toString();
                    } catch (NoSuchMethodException e) {
                        // Try getTemplate().getName()
                        try {
                            Method getTemplate = moveObj.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(moveObj);
                            if (template != null) {
                                Method getTemplateName = template.getClass().getMethod("getName");
                                Object nameObj = getTemplateName.invoke(template);
                                if (nameObj != null) moveName = nameObj.toString();
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }

                    int currentPP = 0;
                    int maxPP = 0;
                    try {
                        Method getCurrentPp = moveObj.getClass().getMethod("getCurrentPp");
                        Object r = getCurrentPp.invoke(moveObj);
                        if (r instanceof Number) currentPP = ((Number) r).intValue();
                    } catch (NoSuchMethodException e) {
                        // Try getPp() as alternative
                        try {
                            Method getPp = moveObj.getClass().getMethod("getPp");
                            Object r = getPp.invoke(moveObj);
                            if (r instanceof Number) currentPP = ((Number) r).intValue();
                        } catch (NoSuchMethodException ignored) {}
                    }

                    try {
                        Method getMaxPp = moveObj.getClass().getMethod("getMaxPp");
                        Object r = getMaxPp.invoke(moveObj);
                        if (r instanceof Number) maxPP = ((Number) r).intValue();
                    } catch (NoSuchMethodException ignored) {}

                    if (moveName != null && !moveName.isEmpty()) {
                        movePPMap.put(moveName.toLowerCase(), new int[]{currentPP, maxPP});
                    }
                }

                if (!movePPMap.isEmpty()) {
                    cachedPartyPP.put(pokemonName.toLowerCase(), movePPMap);
                    CobblemonBattleInfoClient.debug("[CustomController] Cached PP for {}: {}", pokemonName, movePPMap.size() + " moves");
                }
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomController] Error refreshing party PP: {}", t.getMessage());
        }
    }

    /**
     * Get PP data for a specific pokemon's move from the cached party data.
     * Names are compared case-insensitively.
     */
    private static int[] getPartyPokemonMovePP(String pokemonName, String moveName) {
        // Exact species first. Otherwise any cached Pokémon that knows the move answers; the scan
        // order is undefined, so with several such Pokémon any one of them may answer.
        if (pokemonName == null || moveName == null) return null;
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        java.util.Map<String, int[]> movePPMap = cachedPartyPP.get(lowerPokemon);
        if (movePPMap != null) {
            return movePPMap.get(lowerMove);
        }

        // If exact pokemon not found, try to find by scanning all cached pokemon
        for (java.util.Map<String, int[]> pokemonMoves : cachedPartyPP.values()) {
            if (pokemonMoves.containsKey(lowerMove)) {
                return pokemonMoves.get(lowerMove);
            }
        }

        return null;
    }

    // ============================================
    // TERA TYPE DETECTION
    // ============================================

    // Cache for pokemon tera types (keyed by UUID)
    // Use ConcurrentHashMap for thread-safe access
    private static final java.util.Map<String, String> cachedTeraTypes = new java.util.concurrent.ConcurrentHashMap<>();

    // GLFW key codes and input action
    private static final int GLFW_KEY_UP = 265;

    private static final int GLFW_KEY_DOWN = 264;

    private static final int GLFW_KEY_LEFT = 263;

    private static final int GLFW_KEY_RIGHT = 262;

    private static final int GLFW_KEY_W = 87;

    private static final int GLFW_KEY_A = 65;

    private static final int GLFW_KEY_S = 83;

    private static final int GLFW_KEY_D = 68;

    private static final int GLFW_KEY_ENTER = 257;

    private static final int GLFW_KEY_KP_ENTER = 335;

    private static final int GLFW_KEY_SPACE = 32;

    private static final int GLFW_KEY_BACKSPACE = 259;

    private static final int GLFW_KEY_ESCAPE = 256;

    private static final int GLFW_PRESS = 1;

    // Minimum stick deflection that counts as input
    private static final float STICK_DEADZONE = 0.5F;

    /**
     * Clear tera type cache.
     */
    public static void clearTeraTypeCache() {
        cachedTeraTypes.clear();
        CobblemonBattleInfoClient.debug("[CustomController] Tera type cache cleared");
    }

    /**
     * Records which SwitchTile was clicked with the left mouse button while switch selection
     * is active, and remembers the selection from that tile.
     */
    public static void recordSwitchSelectionFromMouseClick(Screen gui, double mouseX, double mouseY, int button) {
        // Only the left mouse button counts. This hit test is half-open, [x, x + width), while the
        // hover tests include the far edge.
        if (button != 0 || gui == null) return;

        Object[] tiles = cachedTiles;
        // The cached tiles are trusted only when they belong to this screen and the switch layout;
        // otherwise they are rebuilt first.
        if (tiles == null || tiles.length == 0 || cachedScreen != gui || !"switch".equals(currentSelectionType)) {
            tiles = findBattleOptionTiles(gui);
        }

        if (!"switch".equals(currentSelectionType) || tiles == null) return;

        for (Object tile : tiles) {
            if (tile == null) continue;
            String cn = tile.getClass().getName();
            if (!cn.contains("SwitchTile")) continue;

            int tx = getTileX(tile);
            int ty = getTileY(tile);
            int tw = getTileWidth(tile);
            int th = getTileHeight(tile);

            if (mouseX >= tx && mouseX < tx + tw && mouseY >= ty && mouseY < ty + th) {
                rememberSwitchSelectionFromTile(tile);
                return;
            }
        }
    }

    /**
     * Get the tera type identifier of the ACTIVE Pokémon (being told what move to use).
     * ONLY works when a Pokemon is active in battle.
     */
    private static String getActiveTeraType() {
        // Tera type of the Pokémon the first unanswered request is for. Sources, where the first
        // non-empty answer wins: synced tera data by UUID, battle messages (player side, then
        // unscoped), party storage, getTeraType() on the battle Pokémon, and finally a Pokémon
        // built from its properties.
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;

            // Check if there's an active Pokemon
            SingleActionRequest request = battle.getFirstUnansweredRequest();
            if (request == null) return null;

            // Get the active/player Pokemon (the one we're telling what to do)
            ActiveClientBattlePokemon activeClient = request.getActivePokemon();
            if (activeClient == null) return null;

            // Get the battle Pokemon wrapper
            Object battlePokemon = activeClient.getBattlePokemon();
            if (battlePokemon == null) return null;

            // Get UUID to match with stored/synced tera types
            UUID pokemonUUID = null;
            try {
                Method getUuidMethod = battlePokemon.getClass().getMethod("getUuid");
                Object uuidObj = getUuidMethod.invoke(battlePokemon);
                if (uuidObj instanceof UUID) {
                    pokemonUUID = (UUID) uuidObj;
                }
            } catch (NoSuchMethodException ignored) {}

            // PRIORITY 1: Try synced tera type data using UUID
            if (pokemonUUID != null) {
                String syncedTeraType = TeraTypeClientData.getTeraType(pokemonUUID.toString());
                if (syncedTeraType != null && !syncedTeraType.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from synced data (PRIORITY 1): {}", syncedTeraType);
                    return syncedTeraType;
                }
            }

            // PRIORITY 2: Try BattleMessageSubscriber
            // Both methods: with "player" prefix and without (fallback)
            // Try to get species name (this is the key for message-based lookup)
            String speciesName = null;

            try {
                Method getSpeciesMethod = battlePokemon.getClass().getMethod("getSpecies");
                Object species = getSpeciesMethod.invoke(battlePokemon);
                if (species != null) {
                    Method getNameMethod = species.getClass().getMethod("getName");
                    speciesName = (String) getNameMethod.invoke(species);
                }
            } catch (Exception e) {
                // Species might not be available
            }

            if (speciesName != null) {
                // Try with "player" prefix first
                String teraFromSubscriber = BattleMessageSubscriber.getTeraType("player", speciesName);
                if (teraFromSubscriber == null || teraFromSubscriber.isEmpty()) {
                    // Fallback: try without prefix
                    teraFromSubscriber = BattleMessageSubscriber.getTeraType(speciesName);
                }
                if (teraFromSubscriber != null && !teraFromSubscriber.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from BattleMessageSubscriber: {}", teraFromSubscriber);
                    if (pokemonUUID != null) {
                        // Remembered by UUID in cachedTeraTypes.
                        cachedTeraTypes.put(pokemonUUID.toString(), teraFromSubscriber);
                    }
                    return teraFromSubscriber;
                }
            }

            // PRIORITY 3: Try to get tera type from party storage using UUID
            // This acts as a fallback if data wasn't synced yet
            if (pokemonUUID != null) {
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    try {
                        Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
                        Field instanceField = cobblemonClass.getField("INSTANCE");
                        Object cobblemonInstance = instanceField.get(null);

                        if (cobblemonInstance != null) {
                            Method getStorageMethod = cobblemonInstance.getClass().getMethod("getStorage");
                            Object storage = getStorageMethod.invoke(cobblemonInstance);

                            if (storage != null) {
                                // Find the correct getParty method by iterating through all methods
                                Method getPartyMethod = null;
                                Class<?> secondParamClass = null;

                                // getParty is picked by shape: two parameters with UUID first. For
                                // an enum second parameter the first constant is passed; a
                                // registry access comes from the client level. Any other
                                // second-parameter type skips this source.
                                for (Method method : storage.getClass().getMethods()) {
                                    if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                                        Class<?>[] params = method.getParameterTypes();
                                        if (params[0] == java.util.UUID.class) {
                                            getPartyMethod = method;
                                            secondParamClass = params[1];
                                            break;
                                        }
                                    }
                                }

                                if (getPartyMethod != null && secondParamClass != null) {
                                    Object secondParam = null;

                                    // Handle both an enum and a RegistryAccess second parameter
                                    if (secondParamClass.isEnum()) {
                                        // Get first enum constant
                                        Object[] enumConstants = secondParamClass.getEnumConstants();
                                        if (enumConstants != null && enumConstants.length > 0) {
                                            secondParam = enumConstants[0];
                                        }
                                    } else if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                                        Minecraft client = Minecraft.getInstance();
                                        if (client.level != null) {
                                            secondParam = client.level.registryAccess();
                                        }
                                    }

                                    if (secondParam != null) {
                                        Object party = getPartyMethod.invoke(storage, player.getUUID(), secondParam);
                                        if (party != null) {
                                            // Iterate through party to find our Pokemon by UUID
                                            Method iteratorMethod = party.getClass().getMethod("iterator");
                                            java.util.Iterator<?> iterator = (java.util.Iterator<?>) iteratorMethod.invoke(party);

                                            while (iterator.hasNext()) {
                                                Object pokemon = iterator.next();
                                                if (pokemon == null) continue;

                                                try {
                                                    Method getUuidMethod = pokemon.getClass().getMethod("getUuid");
                                                    Object uuidObj = getUuidMethod.invoke(pokemon);

                                                    if (pokemonUUID.equals(uuidObj)) {
                                                        // Found matching Pokemon, get its tera type
                                                        Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                                                        Object teraTypeForm = getTeraTypeMethod.invoke(pokemon);

                                                        if (teraTypeForm != null) {
                                                            String teraType = getTeraTypeName(teraTypeForm);
                                                            if (teraType != null) {
                                                                CobblemonBattleInfoClient.debug("[CustomController] Got tera type from party (PRIORITY 1): {}", teraType);
                                                                return teraType;
                                                            }
                                                        }
                                                        // Stops at the first UUID match, even when its tera
                                                        // type could not be read.
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    // Continue to next Pokemon
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from party: {}", e.getMessage());
                    }
                }
            }

            // PRIORITY 4: Try getTeraType() method on battlePokemon object (if it exists)
            try {
                Method getTeraTypeMethod = battlePokemon.getClass().getMethod("getTeraType");
                Object teraTypeForm = getTeraTypeMethod.invoke(battlePokemon);

                if (teraTypeForm != null) {
                    String teraType = getTeraTypeName(teraTypeForm);
                    if (teraType != null) {
                        CobblemonBattleInfoClient.debug("[CustomController] Got tera type from battlePokemon: {}", teraType);
                        return teraType;
                    }
                }
            } catch (NoSuchMethodException e) {
                // Method doesn't exist, try next priority
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from battlePokemon: {}", e.getMessage());
            }

            // PRIORITY 5: Last resort - try getProperties()
            try {
                // Last resort, since it creates a new Pokemon from the properties just to read its
                // tera type.
                Method getPropertiesMethod = battlePokemon.getClass().getMethod("getProperties");
                Object properties = getPropertiesMethod.invoke(battlePokemon);

                if (properties == null) return null;

                // Create Pokemon instance from properties
                Method createMethod = properties.getClass().getMethod("create");
                Object pokemon = createMethod.invoke(properties);

                if (pokemon == null) return null;

                // Get tera type
                Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                Object teraTypeForm = getTeraTypeMethod.invoke(pokemon);

                if (teraTypeForm == null) return null;

                // Get the showdown ID or type name
                String teraType = getTeraTypeName(teraTypeForm);
                if (teraType != null) {
                    CobblemonBattleInfoClient.debug("[CustomController] Got tera type from properties.create() (fallback): {}", teraType);
                }
                return teraType;
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type from properties.create(): {}", e.getMessage());
                return null;
            }

        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomController] Error getting active tera type: {}", t.getMessage());
            return null;
        }
    }

    /**
     * showdownId() first; getType().getName() only when showdownId() does not exist. Returns null
     * on any failure.
     */
    private static String getTeraTypeName(Object teraTypeForm) {
        if (teraTypeForm == null) return null;

        try {
            // Try showdownId() method first
            Method showdownIdMethod = teraTypeForm.getClass().getMethod("showdownId");
            return (String) showdownIdMethod.invoke(teraTypeForm);
        } catch (NoSuchMethodException e) {
            try {
                // Fallback: try getType() which gets ElementalType
                Method getTypeMethod = teraTypeForm.getClass().getMethod("getType");
                Object elementalType = getTypeMethod.invoke(teraTypeForm);
                if (elementalType != null) {
                    // Get name from ElementalType
                    Method getNameMethod = elementalType.getClass().getMethod("getName");
                    return (String) getNameMethod.invoke(elementalType);
                }
            } catch (Exception ex) {
                CobblemonBattleInfoClient.debug("[CustomController] Failed to get tera type name: {}", ex.getMessage());
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[CustomController] Failed to call showdownId: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Try to extract ability name from a PokemonEntity/Pokemon object
     * Note: template.getDisplayName() might return a translation key, so we also try translation lookup
     */
    private static String getAbilityFromPokemon(Object pokemon) {
        try {
            Object ability = null;
            String[] abilityMethods = {"getAbility", "ability"};
            for (String methodName : abilityMethods) {
                try {
                    Method abilityMethod = pokemon.getClass().getMethod(methodName);
                    ability = abilityMethod.invoke(pokemon);
                    if (ability != null) {
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            if (ability == null) {
                return null;
            }
            
            String abilityName = null;
            
            // Try to get displayName from the ability object first (Ability.getDisplayName())
            try {
                Method getDisplayNameMethod = ability.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayNameMethod.invoke(ability);
                if (displayName != null) {
                    try {
                        Method getStringMethod = displayName.getClass().getMethod("getString");
                        Object str = getStringMethod.invoke(displayName);
                        if (str != null) {
                            abilityName = str.toString();
                        }
                    } catch (NoSuchMethodException e) {
                        abilityName = displayName.toString();
                    }
                }
            } catch (NoSuchMethodException e) {
                // Ability doesn't have getDisplayName method
            }
            
            // If that didn't work, try getting 'name' field (which might be a translation key)
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getNameMethod = ability.getClass().getMethod("getName");
                    Object name = getNameMethod.invoke(ability);
                    if (name != null) {
                        abilityName = name.toString();
                    }
                } catch (NoSuchMethodException e) {
                    // Ability doesn't have getName method
                }
            }
            
            // If still no name, try getting the template and its display name
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getTemplateMethod = ability.getClass().getMethod("getTemplate");
                    Object template = getTemplateMethod.invoke(ability);
                    if (template != null) {
                        // Try template.getDisplayName() - this might be a component or string
                        try {
                            Method getDisplayNameMethod = template.getClass().getMethod("getDisplayName");
                            Object displayName = getDisplayNameMethod.invoke(template);
                            if (displayName != null) {
                                // If it has getString, it's a Component - but it might be a translation key
                                // Let's try to extract the string and see if it's a key
                                try {
                                    Method getStringMethod = displayName.getClass().getMethod("getString");
                                    Object str = getStringMethod.invoke(displayName);
                                    if (str != null) {
                                        abilityName = str.toString();
                                    }
                                } catch (NoSuchMethodException e) {
                                    // It's a string already
                                    abilityName = displayName.toString();
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            // Template doesn't have getDisplayName
                        }
                        
                        // If no displayName, try template.getName()
                        if (abilityName == null || abilityName.isEmpty()) {
                            Method getNameMethod = template.getClass().getMethod("getName");
                            Object name = getNameMethod.invoke(template);
                            if (name != null) {
                                abilityName = name.toString();
                            }
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Template not available
                }
            }
            
            if (abilityName == null || abilityName.isEmpty()) {
                return null;
            }
            
            // Clean up the name: remove namespace prefixes like "generation8:" or "cobblemon.ability:"
            if (abilityName.contains(":")) {
                // Everything up to the first ':' is dropped, then everything up to the last '.' if
                // text follows it. Example: "cobblemon:cotton_down" becomes "cotton_down".
                int colonIndex = abilityName.indexOf(":");
                abilityName = abilityName.substring(colonIndex + 1);
            }
            
            // Only remove dots if they're in the middle of the name (like "ability.levitate" -> "levitate")
            // Don't remove if it's just a period at the end
            if (abilityName.contains(".")) {
                int lastDot = abilityName.lastIndexOf(".");
                if (lastDot >= 0 && lastDot < abilityName.length() - 1) {
                    // Only remove if there's more text after the dot
                    abilityName = abilityName.substring(lastDot + 1);
                }
            }
            
            // Try to translate the ability name using Component.translatable
            // The translation key format is "cobblemon.ability.<ability_name>"
            // We need to lowercase the ability name for the translation key lookup
            String translationKey = "cobblemon.ability." + abilityName.toLowerCase();
            // getString() returns an untranslated key unchanged, which is how a missing
            // translation is detected. The formatted fallback then turns "cotton_down" into
            // "Cotton Down".
            Component translatable = Component.translatable(translationKey);
            String translated = translatable.getString();
            
            // If translation succeeded (key was found), return the translated name
            if (!translated.equals(translationKey)) {
                return translated;
            }
            
            // If translation not found, format it nicely for display
            // e.g., "cotton_down" -> "Cotton Down", "light_metal" -> "Light Metal"
            String formatted = formatMoveName(abilityName); // Reuse the move formatting logic
            return formatted;
        } catch (Throwable t) {
        }
        return null;
    }

    
    /**
     * Try to extract Pokemon from a SwitchPokemonSelection button option
     */
    private static Object getPokemonFromSwitchTile(Object switchTile) {
        // The first non-null result wins: getPokemon(), pokemon(), getBattlePokemon(), then any
        // field named like "pokemon" up the hierarchy.
        try {
            // Try to get pokemon from the tile - look for common method names
            String[] methodNames = {"getPokemon", "pokemon", "getBattlePokemon"};
            for (String methodName : methodNames) {
                try {
                    Method method = switchTile.getClass().getMethod(methodName);
                    Object result = method.invoke(switchTile);
                    if (result != null) {
                        return result;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            // Try field access
            Class<?> clazz = switchTile.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase();
                    if (fieldName.contains("pokemon")) {
                        field.setAccessible(true);
                        Object result = field.get(switchTile);
                        if (result != null) {
                            return result;
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Hands the chosen party Pokémon to LocalBattlePartyTracker for the current request. Does
     * nothing when the tile has no Pokémon.
     */
    private static void rememberSwitchSelectionFromTile(Object tile) {
        if (tile == null) {
            return;
        }

        Object pokemon = getPokemonFromSwitchTile(tile);
        if (pokemon == null) {
            return;
        }

        LocalBattlePartyTracker.rememberSwitchSelectionForCurrentRequest(pokemon);
    }

    
    /**
     * Try to extract move names from a Pokemon object
     */
    private static List<String> getMovesFromPokemon(Object pokemon) {
        // Move names as strings, from whichever accessor, field or iteration form the object
        // supports. getTemplate() is unwrapped to the template's name.
        List<String> moves = new java.util.ArrayList<>();
        try {
            Object moveSet = null;
            
            // Try to get moveSet from pokemon
            String[] methodNames = {"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"};
            for (String methodName : methodNames) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) {
                        break;
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }
            
            if (moveSet == null) {
                // Try field access
                Class<?> clazz = pokemon.getClass();
                while (clazz != null && clazz != Object.class && moveSet == null) {
                    for (Field field : clazz.getDeclaredFields()) {
                        String fieldName = field.getName().toLowerCase();
                        if (fieldName.contains("move")) {
                            field.setAccessible(true);
                            moveSet = field.get(pokemon);
                            if (moveSet != null) {
                                break;
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
            
            if (moveSet == null) {
                return moves;
            }
            
            // Try to extract moves from moveSet - could be array, list, or iterable
            Iterable<?> moveIterable = null;
            
            // Try to call getMoves() method
            try {
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException e) {
                // Not available
            }
            
            // Try as iterable directly
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }
            
            // Try toList if available
            if (moveIterable == null) {
                try {
                    Method toListMethod = moveSet.getClass().getMethod("toList");
                    Object listObj = toListMethod.invoke(moveSet);
                    if (listObj instanceof Iterable) {
                        moveIterable = (Iterable<?>) listObj;
                    }
                } catch (NoSuchMethodException e) {
                    // Not available
                }
            }
            
            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;
                    
                    // Try to extract move name
                    String moveName = null;
                    String[] nameMethods = {"getName", "getDisplayName", "name", "getTemplate"};
                    for (String methodName : nameMethods) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object result = method.invoke(move);
                            if (result != null) {
                                if (methodName.equals("getTemplate") && result != null) {
                                    // Try to get name from template
                                    try {
                                        Method nameMethod = result.getClass().getMethod("getName");
                                        Object nameResult = nameMethod.invoke(result);
                                        if (nameResult != null) {
                                            moveName = nameResult.toString();
                                            break;
                                        }
                                    } catch (NoSuchMethodException e) {
                                        // Continue
                                    }
                                } else {
                                    moveName = result.toString();
                                    break;
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            // Try next method
                        }
                    }
                    
                    if (moveName != null && !moveName.isEmpty()) {
                        moves.add(moveName);
                    }
                }
            }
        } catch (Throwable t) {
            // Silent
        }
        return moves;
    }

    
    /**
     * Format move names for targets - converts "absorb" or "absorb LARGE EYES" to "Absorb" or "Absorb Large Eyes"
     * Handles concatenated moves like "thunderfang" -> "Thunder Fang"
     */
    private static String formatMoveName(String moveName) {
        if (moveName == null || moveName.isEmpty()) {
            return "";
        }
        
        // Remove namespace prefixes like "cobblemon:"
        if (moveName.contains(":")) {
            int colonIndex = moveName.indexOf(":");
            moveName = moveName.substring(colonIndex + 1);
        }
        
        // Replace underscores with spaces, then handle concatenated words
        String result = moveName.replace("_", " ");
        
        // Check if this looks like a concatenated move name (no spaces but contains known word patterns)
        if (!result.contains(" ") && result.length() > 6) {
            // Only names longer than 6 characters with no spaces are split; shorter ones stay a
            // single word.
            result = splitConcatenatedWords(result.toLowerCase());
        }
        
        // Split by spaces to handle multi-word ability names
        String[] words = result.split(" ");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (word.isEmpty()) continue;
            
            if (formatted.length() > 0) {
                formatted.append(" ");
            }
            
            // Capitalize first letter of each word, rest lowercase
            formatted.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                formatted.append(word.substring(1).toLowerCase());
            }
        }
        
        return formatted.toString();
    }

    
    /**
     * Attempts to split concatenated words for move names
     * e.g., "thunderfang" -> "thunder fang", "shadowball" -> "shadow ball"
     */
    private static String splitConcatenatedWords(String text) {
        // Simple approach: look for common move component words
        String[] wordParts = {
            "thunder", "shadow", "dragon", "psychic", "sacred", "ancient", "bullet", "cosmic",
            "double", "energy", "extreme", "future", "giga", "harsh", "heavy", "hyper",
            "leafy", "mega", "night", "origin", "phantom", "power", "quick", "rapid",
            "razor", "seismic", "signal", "solar", "spacial", "stealth", "strange", "super",
            "water", "weather", "wicked", "destiny", "natural", "refresh", "punishment",
            "confusion", "fire", "ice", "rock", "steel", "fairy", "dark", "ghost", "grass",
            "ground", "flying", "poison", "bug", "electric", "fighting", "normal",
            "beam", "blast", "blitz", "blow", "bomb", "breath", "buzz",
            "cannon", "charge", "claw", "combat", "crash", "cutter",
            "dance", "drain", "edge", "energy",
            "fang", "force", "gem", "gleam", "hammer", "head", "horn", "impact",
            "kick", "leaf", "meteor", "mash", "palm", "peck", "power", "pulse",
            "punch", "rage", "rush", "seed", "slam", "slash", "slide",
            "smash", "sneak", "speed", "spin", "storm", "strike", "sweep", "swing",
            "tackle", "tail", "terrain", "throw", "toss", "veil", "wave",
            "wheel", "whip", "wind", "wing", "gift", "bond", "switch", "gun", "ally",
            "stomping", "tantrum", "plot", "smack", "attack", "ball", "burst", "ray", "shot"
        };
        
        String remaining = text.toLowerCase();
        StringBuilder result = new StringBuilder();
        
        // Greedy, left to right. At each step the first listed part the rest starts with is taken,
        // so list order decides ties: "icebeam" becomes "ice beam". Text before the nearest later
        // part is kept as its own word: "xyzpunch" becomes "xyz punch".
        while (!remaining.isEmpty()) {
            boolean matched = false;
            
            // Take the first listed word part that the remaining text starts with
            for (String part : wordParts) {
                if (remaining.startsWith(part)) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(part);
                    remaining = remaining.substring(part.length());
                    matched = true;
                    break;
                }
            }
            
            if (!matched) {
                // Find the next known word part
                int nextIndex = remaining.length();
                String nextPart = null;

                for (String part : wordParts) {
                    int index = remaining.indexOf(part);
                    if (index > 0 && index < nextIndex) {
                        nextIndex = index;
                        nextPart = part;
                    }
                }
                
                if (nextPart != null && nextIndex > 0) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(remaining.substring(0, nextIndex));
                    remaining = remaining.substring(nextIndex);
                } else {
                    // No more matches, append rest
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(remaining);
                    remaining = "";
                }
            }
        }
        
        return result.toString();
    }

    
    /**
     * Try to extract the type from a gimmick button (Mega, Tera, Dynamax, Z-Move, etc.)
     */
    private static String getGimmickType(Object gimmickButton) {
        // Tries getGimmick(), getType() and getName(), then the first field anywhere up the
        // hierarchy whose string value mentions a gimmick keyword. The result is lower case, or ""
        // when nothing matches.
        try {
            // Try getGimmick() method
            try {
                Method getGimmickMethod = gimmickButton.getClass().getMethod("getGimmick");
                Object gimmick = getGimmickMethod.invoke(gimmickButton);
                if (gimmick != null) {
                    return gimmick.toString().toLowerCase();
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try getType()
            try {
                Method getTypeMethod = gimmickButton.getClass().getMethod("getType");
                Object type = getTypeMethod.invoke(gimmickButton);
                if (type != null) {
                    return type.toString().toLowerCase();
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try getName()
            try {
                Method getNameMethod = gimmickButton.getClass().getMethod("getName");
                Object name = getNameMethod.invoke(gimmickButton);
                if (name != null) {
                    return name.toString().toLowerCase();
                }
            } catch (NoSuchMethodException e) {
                // Try next
            }
            
            // Try field access - look for various gimmick-related fields
            Class<?> clazz = gimmickButton.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field f : clazz.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(gimmickButton);
                        if (value != null) {
                            String valueStr = value.toString().toLowerCase();
                            // Check if this looks like a gimmick type
                            if (valueStr.contains("mega") || valueStr.contains("tera") || 
                                valueStr.contains("dynamax") || valueStr.contains("zmove") || 
                                valueStr.contains("z_move") || valueStr.contains("gigantamax")) {
                                return valueStr;
                            }
                        }
                    } catch (Throwable t) {
                        // Skip field
                    }
                }
                clazz = clazz.getSuperclass();
            }
            
            return "";
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error getting gimmick type: {}", t.getMessage());
            return "";
        }
    }

    
    /**
     * Check if a tile is a back button (for MoveSelection)
     */
    private static boolean isBackButton(Object tile) {
        if (tile == null) return false;
        String className = tile.getClass().getName();
        return className.contains("BackButton") || className.contains("BattleBackButton");
    }

    
    /**
     * Sort tiles for MoveSelection (2x2 grid):
     * Position: 0=top-left, 1=top-right, 2=bottom-left, 3=bottom-right
     */
    private static Object[] sortTilesByPosition(java.util.List<Object> tiles) {
        // Pre-calculate and cache positions to avoid repeated reflection
        int[][] coords = new int[tiles.size()][2];
        for (int i = 0; i < tiles.size(); i++) {
            coords[i][0] = getTileX(tiles.get(i));
            coords[i][1] = getTileY(tiles.get(i));
        }
        
        // Find the bounding box to determine grid layout
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        
        for (int[] coord : coords) {
            minX = Math.min(minX, coord[0]);
            maxX = Math.max(maxX, coord[0]);
            minY = Math.min(minY, coord[1]);
            maxY = Math.max(maxY, coord[1]);
        }
        
        // Calculate midpoints for 2x2 grid
        int midX = (minX + maxX) / 2;
        // Tiles are split at the midpoint of their minimum and maximum positions. Example: X
        // values 6 and 148 and Y values 200 and 242 split at X 77 and Y 221. When all tiles share
        // one X, none is left of the midpoint and all go to the right.
        int midY = (minY + maxY) / 2;
        
        // Place tiles into 2x2 grid
        Object[] sorted = new Object[4];
        // Only the first four tiles are placed. A tile that lands in an occupied quadrant replaces
        // the earlier one, and empty quadrants stay null.
        for (int i = 0; i < tiles.size() && i < 4; i++) {
            Object tile = tiles.get(i);
            int centerX = coords[i][0];  // Use cached value
            int centerY = coords[i][1];  // Use cached value
            
            boolean isLeft = centerX < midX;
            boolean isTop = centerY < midY;
            
            int index;
            if (isTop && isLeft) {
                index = 0;  // top-left
            } else if (isTop && !isLeft) {
                index = 1;  // top-right
            } else if (!isTop && isLeft) {
                index = 2;  // bottom-left
            } else {
                index = 3;  // bottom-right
            }
            
            sorted[index] = tile;
        }
        
        return sorted;
    }

    /**
     * Tiles whose Y differs by at most 8 px form one row; within a row they go left to right.
     */
    private static Object[] sortTilesTopToBottomLeftToRight(java.util.List<Object> tiles) {
        java.util.List<Object> sortedTiles = new java.util.ArrayList<>(tiles);
        sortedTiles.sort((a, b) -> {
            int ay = getTileY(a);
            int by = getTileY(b);
            int yCompare = Integer.compare(ay, by);
            if (Math.abs(ay - by) > 8) {
                return yCompare;
            }

            int ax = getTileX(a);
            int bx = getTileX(b);
            return Integer.compare(ax, bx);
        });
        return sortedTiles.toArray();
    }

    /**
     * Counts distinct columns among the positive X values. An X more than 10 px from the first X
     * of the current column starts a new column, so 10, 15 and 110 give two columns. With no
     * usable X, each tile counts as its own column.
     */
    private static int calculateTargetGridColumns(Object[] targetTiles) {
        if (targetTiles == null || targetTiles.length == 0) {
            return 1;
        }

        java.util.List<Integer> centerXs = new java.util.ArrayList<>();
        for (Object tile : targetTiles) {
            if (tile == null) {
                continue;
            }

            int centerX = getTileX(tile);
            if (centerX > 0) {
                centerXs.add(centerX);
            }
        }

        if (centerXs.isEmpty()) {
            return Math.max(1, maxButtons);
        }

        centerXs.sort(Integer::compareTo);
        int threshold = 10;
        int columns = 0;
        int previousCenterX = Integer.MIN_VALUE;
        for (int centerX : centerXs) {
            if (columns == 0 || Math.abs(centerX - previousCenterX) > threshold) {
                columns++;
                previousCenterX = centerX;
            }
        }

        return Math.max(1, columns);
    }

    /**
     * Get tile's X position - tries various methods
     * Returns cached snapshot coordinates if the tile belongs to the current frame.
     */
    private static int getTileX(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.x();
        }

        return getTileXUncached(tile);
    }

    /**
     * getX() first, then an "x" field on the concrete class; Float and other numbers are truncated
     * to int. Returns 0 when unknown, which callers treat as not placed.
     */
    private static int getTileXUncached(Object tile) {
        try {
            // Try the tile's getX() method
            Method getX = tile.getClass().getMethod("getX");
            Object result = getX.invoke(tile);
            return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
        } catch (Throwable t2) {
            try {
                // Try reading the x field directly
                Field xField = tile.getClass().getDeclaredField("x");
                xField.setAccessible(true);
                Object result = xField.get(tile);
                return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
            } catch (Throwable t3) {
                return 0;
            }
        }
    }

    
    /**
     * Get tile's Y position - tries various methods
     * Returns cached snapshot coordinates if the tile belongs to the current frame.
     */
    private static int getTileY(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.y();
        }

        return getTileYUncached(tile);
    }

    private static int getTileYUncached(Object tile) {
        try {
            // Try the tile's getY() method
            Method getY = tile.getClass().getMethod("getY");
            Object result = getY.invoke(tile);
            return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
        } catch (Throwable t2) {
            try {
                // Try reading the y field directly
                Field yField = tile.getClass().getDeclaredField("y");
                yField.setAccessible(true);
                Object result = yField.get(tile);
                return result instanceof Float ? ((Float) result).intValue() : ((Number) result).intValue();
            } catch (Throwable t3) {
                return 0;
            }
        }
    }

    /**
     * Get the actual width of a tile from game constants or methods.
     */
    private static int getTileWidth(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.width();
        }

        return getTileWidthUncached(tile);
    }

    /**
     * Known classes get fixed sizes, checked in this order, and the first match wins. Only after
     * that are an OPTION_WIDTH constant or getWidth() in the range 1–200 used.
     */
    private static int getTileWidthUncached(Object tile) {
        String className = tile.getClass().getName();

        // Hard-code known tile sizes for different battle states
        if (className.contains("BackButton")) {
            return 24; // BackButton width
        } else if (isGimmickButton(tile)) {
            return 20; // Gimmick button (mega, tera, etc) is smaller
        } else if (className.contains("MoveTile") || className.contains("GimmickTile") || className.contains("DynamaxTile")) {
            return 91; // Move buttons are narrow: 91 pixels wide
        } else if (className.contains("BattleTargetSelection")) {
            return 93; // Target buttons (Me, ALLY, etc): 93 pixels wide
        } else if (className.contains("SwitchPokemonSelection")) {
            return 91; // Switch pokemon buttons: same as other battle buttons
        }
        
        // Try to read OPTION_WIDTH from the tile class as a fallback
        Class<?> clazz = tile.getClass();
        try {
            Field optionWidthField = clazz.getDeclaredField("OPTION_WIDTH");
            optionWidthField.setAccessible(true);
            Object value = optionWidthField.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable t) {
            // Constant not found via reflection
        }
        
        try {
            // Try to call getWidth() on the tile
            Method getWidth = tile.getClass().getMethod("getWidth");
            Object result = getWidth.invoke(tile);
            if (result instanceof Number) {
                int width = ((Number) result).intValue();
                if (width > 0 && width <= 200) {  // Sanity check
                    return width;
                }
            }
        } catch (Throwable t) {
            // getWidth() not available
        }
        
        // Default fallback
        return BUTTON_WIDTH;
    }

    /**
     * Get the actual height of a tile from game constants or methods.
     */
    private static int getTileHeight(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null) {
            return snapshot.height();
        }

        return getTileHeightUncached(tile);
    }

    /**
     * Same order as getTileWidthUncached. getHeight() is accepted only in the range 1–100.
     */
    private static int getTileHeightUncached(Object tile) {
        String className = tile.getClass().getName();
        // Logged on every uncached call; snapshots keep this to one call per tile per cache
        // rebuild.
        CobblemonBattleInfoClient.debug("[CustomController] getTileHeight for class: {}", className);

        // Hard-code known tile sizes
        if (className.contains("BackButton")) {
            return 15; // Back button is smaller
        } else if (isGimmickButton(tile)) {
            return 15; // Gimmick button is smaller
        } else if (className.contains("MoveTile") || className.contains("GimmickTile") || className.contains("DynamaxTile")) {
            return 24; // Move buttons are 24 pixels tall
        } else if (className.contains("BattleTargetSelection")) {
            return 33; // Target buttons (Me, ALLY, etc): 33 pixels tall
        } else if (className.contains("SwitchPokemonSelection")) {
            return 23; // Switch pokemon buttons: 23 pixels tall
        }
        
        // Try to read OPTION_HEIGHT from the tile class as a fallback
        Class<?> clazz = tile.getClass();
        try {
            Field optionHeightField = clazz.getDeclaredField("OPTION_HEIGHT");
            optionHeightField.setAccessible(true);
            Object value = optionHeightField.get(null);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } catch (Throwable t) {
            // Constant not found via reflection
        }
        
        try {
            // Try to call getHeight() on the tile
            Method getHeight = tile.getClass().getMethod("getHeight");
            Object result = getHeight.invoke(tile);
            if (result instanceof Number) {
                int height = ((Number) result).intValue();
                if (height > 0 && height <= 100) {  // Sanity check
                    return height;
                }
            }
        } catch (Throwable t) {
            // getHeight() not available
        }
        
        // Default fallback
        return BUTTON_HEIGHT;
    }

    /**
     * Any screen whose class name contains "BattleGUI" counts as the battle screen.
     */
    private static boolean isBattleGUI(Screen gui) {
        if (gui == null) {
            return false;
        }
        return gui.getClass().getName().contains("BattleGUI");
    }

    private static void invokeMouseMoved(Screen gui, double mouseX, double mouseY) {
        try {
            Method mouseMoved = gui.getClass().getMethod("mouseMoved", double.class, double.class);
            mouseMoved.invoke(gui, mouseX, mouseY);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Polls every input each tick while the battle screen is open. Actions fire only on the press
     * edge, and at most one batch fires per INPUT_COOLDOWN. The previous-state flags are not
     * updated during the cooldown, so a key held through it still does not repeat. Inputs pressed
     * on the same tick all fire, in the order up, down, left, right, select, back.
     */
    private static void handleInput(Minecraft minecraft, Screen gui) {
        long now = System.currentTimeMillis();
        if (now - lastInputTime < INPUT_COOLDOWN) {
            return;
        }

        boolean up = isUpPressed();
        boolean down = isDownPressed();
        boolean left = isLeftPressed();
        boolean right = isRightPressed();
        boolean select = isSelectPressed();
        boolean back = isBackPressed();

        if (up && !upPressed) {
            navigateUp();
            lastInputTime = now;
        }
        if (down && !downPressed) {
            navigateDown();
            lastInputTime = now;
        }
        if (left && !leftPressed) {
            navigateLeft();
            lastInputTime = now;
        }
        if (right && !rightPressed) {
            navigateRight();
            lastInputTime = now;
        }
        if (select && !selectPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] SELECT pressed! Activating button {}", selectedButton);
            activateButton(gui);
            lastInputTime = now;
        }
        if (back && !backPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] BACK pressed! Going back from {}", currentSelectionType);
            goBack(gui);
            lastInputTime = now;
        }

        upPressed = up;
        downPressed = down;
        leftPressed = left;
        rightPressed = right;
        selectPressed = select;
        backPressed = back;
    }

    // Grid columns for the current selection type
    private static int getGridColumns() {
        // "target" uses the measured column count; every other layout is two columns wide.
        switch (currentSelectionType) {
            case "general":
            case "moves":
            case "switch":
                return 2;
            case "target":
                return Math.max(1, targetGridColumns);
            default:
                return 2;
        }
    }

    /**
     * Moves layout: from Back or a gimmick, selection goes to the bottom-left move. Example: 4 or
     * 3 moves in 2 columns both give index 2.
     */
    private static void navigateUp() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // From Back (left) or Gimmick (right) jump to the bottom-left move
            int bottomMoveRow = (numMoveTiles - 1) / cols;
            int bottomLeftMove = bottomMoveRow * cols;
            if (bottomLeftMove < numMoveTiles) {
                selectedButton = bottomLeftMove;
            } else {
                selectedButton = 0;
            }
            lastNavigationTime = System.currentTimeMillis();
        } else if (currentSelectionType.equals("switch")) {
            // From Back jump to bottom-left Pokémon if possible
            int backButtonIndex = maxButtons - 1;
            // Switch layout: from Back, selection goes to the bottom-left party tile. Example: six
            // party tiles plus Back give maxButtons 7, Back at 6 and bottom-left at 4. From
            // anywhere else it moves one row up.
            int numPokemonTiles = backButtonIndex; // exclude Back from Pokémon count
            if (selectedButton == backButtonIndex) {
                int bottomPokemonRow = (numPokemonTiles - 1) / cols;
                int bottomLeftPokemon = bottomPokemonRow * cols;
                if (bottomLeftPokemon < numPokemonTiles) {
                    selectedButton = bottomLeftPokemon;
                } else {
                    selectedButton = 0;
                }
                lastNavigationTime = System.currentTimeMillis();
            } else {
                int newButton = selectedButton - cols;
                if (newButton >= 0) {
                    selectedButton = newButton;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
        } else {
            // Default grid behavior
            int newButton = selectedButton - cols;
            if (newButton >= 0) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] UP -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * Moves layout: from the bottom row, the left column goes to Back and the right column goes to
     * the first gimmick if there is one, otherwise Back. From an upper row with nothing below (odd
     * counts) it also goes to Back; with 3 moves, index 1 goes to index 3. From Back or a gimmick
     * nothing happens.
     */
    private static void navigateDown() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves")) {
            int row = selectedButton / cols;
            int col = selectedButton % cols;
            int bottomMoveRow = (numMoveTiles - 1) / cols;

            if (selectedButton < numMoveTiles) {
                if (row == bottomMoveRow) {
                    // From bottom row move: jump to Back (left column) or Gimmick (right column), else Back
                    int backButtonIndex = numMoveTiles;
                    int firstGimmickIndex = numMoveTiles + 1;
                    if (col == 0) {
                        selectedButton = backButtonIndex; // Back
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (col == 1 && maxButtons > firstGimmickIndex) {
                        selectedButton = firstGimmickIndex; // first gimmick
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (maxButtons > backButtonIndex) {
                        // Otherwise go to Back
                        selectedButton = backButtonIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    }
                } else {
                    int newButton = selectedButton + cols;
                    if (newButton < numMoveTiles) {
                        selectedButton = newButton;
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (newButton >= numMoveTiles) {
                        // Fallback to Back when target is beyond moves (odd counts)
                        int backButtonIndex = numMoveTiles;
                        selectedButton = backButtonIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    }
                }
            }
        } else if (currentSelectionType.equals("switch")) {
            // Move through Pokémon grid; Back is at the far end (last index)
            int backButtonIndex = maxButtons - 1;
            int numPokemonTiles = backButtonIndex;
            // Switch layout: only party tiles move down. The last row goes to Back, and Back stays
            // where it is.
            if (selectedButton < numPokemonTiles) {
                int newButton = selectedButton + cols;
                if (newButton < numPokemonTiles) {
                    selectedButton = newButton;
                    lastNavigationTime = System.currentTimeMillis();
                } else {
                    // From last row to Back
                    selectedButton = backButtonIndex;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
        } else {
            int newButton = selectedButton + cols;
            if (newButton < maxButtons) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] DOWN -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * Moves layout below the grid: steps toward Back and stops there. Everywhere else it moves
     * left within the row.
     */
    private static void navigateLeft() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // Only Back (at numMoveTiles) and gimmicks after it
            int backButtonIndex = numMoveTiles;
            if (selectedButton > backButtonIndex) {
                selectedButton--; // move towards Back
                lastNavigationTime = System.currentTimeMillis();
            }
        } else {
            if (selectedButton % cols > 0) {
                selectedButton--;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] LEFT -> Button {} (type: {})", selectedButton, currentSelectionType);
    }

    /**
     * Moves layout: from Back, right steps into the gimmicks; within the grid it moves right if a
     * move is there. A lone move in the bottom row (odd count) jumps to the first gimmick, so with
     * 3 moves index 2 goes to index 4 when a gimmick exists.
     */
    private static void navigateRight() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // From Back (left) to first gimmick if present; Back index is numMoveTiles
            if (selectedButton + 1 < maxButtons) {
                selectedButton++;
                lastNavigationTime = System.currentTimeMillis();
            }
        } else if (currentSelectionType.equals("moves") && selectedButton < numMoveTiles) {
            int row = selectedButton / cols;
            int col = selectedButton % cols;
            int bottomMoveRow = (numMoveTiles - 1) / cols;

            int rightNeighbor = selectedButton + 1;
            if (col + 1 < cols && rightNeighbor < numMoveTiles) {
                // Normal right move within moves
                selectedButton = rightNeighbor;
                lastNavigationTime = System.currentTimeMillis();
            } else if (col == 0 && row == bottomMoveRow && numMoveTiles % cols == 1) {
                // Lone bottom-left move -> jump to first gimmick if it exists
                int firstGimmickIndex = numMoveTiles + 1;
                if (maxButtons > firstGimmickIndex) {
                    selectedButton = firstGimmickIndex;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
        } else {
            // Default horizontal move within row
            if (selectedButton % cols < cols - 1 && selectedButton + 1 < maxButtons) {
                selectedButton++;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] RIGHT -> Button {} (type: {})", selectedButton, currentSelectionType);
    }

    /**
     * Activates the selected tile. Tries the tile's own handlers, then the screen's mouseClicked
     * at the tile center, then the static grid position. selectedButton goes back to 0 after most
     * successful activations.
     */
    private static void activateButton(Screen gui) {
        try {
            // First, discover tiles
            Object[] tiles = findBattleOptionTiles(gui);
            // If we're in the root action grid and Run is selected, mark GUI as closing immediately
            if ("general".equals(currentSelectionType) && selectedButton == 3) {
                // Index 3 of the root grid is the bottom-right button, Run. The GUI is marked
                // closed before the click so jump suppression covers the press that closes it.
                setBattleGuiClosed();
                CobblemonBattleInfoClient.debug("[CustomController] Run button clicked, marking GUI closed for jump suppression");
            }
            if (tiles != null && selectedButton < tiles.length && tiles[selectedButton] != null) {
                Object selectedTile = tiles[selectedButton];
                
                // Calculate clicking position
                int x = getTileX(selectedTile);
                int y = getTileY(selectedTile);
                int width = getTileWidth(selectedTile);
                int height = getTileHeight(selectedTile);
                // Center of the tile's nominal rectangle, used for every synthetic click below.
                int centerX = x + width / 2;
                int centerY = y + height / 2;
                
                CobblemonBattleInfoClient.debug("[CustomController] ACTIVATE {} at tile ({}, {}) type: {}", selectedButton, x, y, currentSelectionType);
                
                boolean clicked = false;
                
                // Special handling for Back button - prioritize onClick() and event handlers
                if (isBackButton(selectedTile)) {
                    // For Back: onClick(), then mouseClicked and mousePrimaryClicked at the center
                    // (counted only when they return true), then getOnClick().invoke(). If all of
                    // these fail, goBack takes over.
                    boolean backHandled = false;
                    // 1) Try direct onClick() if available
                    try {
                        Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                        onClickMethod.invoke(selectedTile);
                        backHandled = true;
                        CobblemonBattleInfoClient.debug("[CustomController] back onClick() invoked");
                    } catch (Throwable ignored) {}
                    // 2) mouseClicked(x,y,0)
                    if (!backHandled) {
                        try {
                            Method m = selectedTile.getClass().getMethod("mouseClicked", double.class, double.class, int.class);
                            Object res = m.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                            if (res instanceof Boolean && (Boolean) res) backHandled = true;
                        } catch (Throwable ignored) {}
                    }
                    // 3) mousePrimaryClicked(x,y)
                    if (!backHandled) {
                        try {
                            Method m2 = selectedTile.getClass().getMethod("mousePrimaryClicked", double.class, double.class);
                            Object res2 = m2.invoke(selectedTile, (double) centerX, (double) centerY);
                            if (res2 instanceof Boolean && (Boolean) res2) backHandled = true;
                        } catch (Throwable ignored) {}
                    }
                    // 4) Read getOnClick() and invoke if present (handles anonymous lambdas)
                    if (!backHandled) {
                        try {
                            Method getOn = selectedTile.getClass().getMethod("getOnClick");
                            Object onClick = getOn.invoke(selectedTile);
                            if (onClick != null) {
                                // Assume it's an Invoker with invoke()
                                Method invokeMethod = onClick.getClass().getMethod("invoke");
                                invokeMethod.invoke(onClick);
                                backHandled = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                    if (!backHandled) {
                        // 5) As a last resort, go back through the GUI
                        goBack(gui);
                    }
                    return;
                }
                
                // Special handling for gimmick buttons
                if (isGimmickButton(selectedTile)) {
                    // Gimmick buttons bypass the screen's click handling. The full path turns off
                    // every other gimmick, toggles this one, and swaps the move tiles for this
                    // gimmick's tiles or the base tiles. If any step fails, simpler fallbacks
                    // follow, ending with a click on the screen.
                    boolean gimmickHandled = false;
                    CobblemonBattleInfoClient.debug("[CustomController] Activating gimmick button: {}", selectedTile.getClass().getName());
                    
                    // Get ActionSelection to update both toggle state and move tiles
                    Object actionSelection = getActionSelection(gui);
                    if (actionSelection != null) {
                        try {
                            // Step 1: Ensure only ONE gimmick is active at a time
                            Method getGimmickButtons = actionSelection.getClass().getMethod("getGimmickButtons");
                            Object buttons = getGimmickButtons.invoke(actionSelection);
                            if (buttons instanceof List<?>) {
                                List<?> buttonList = (List<?>) buttons;
                                for (Object button : buttonList) {
                                    if (button != selectedTile) {
                                        try {
                                            Method setToggled = button.getClass().getMethod("setToggled", boolean.class);
                                            setToggled.invoke(button, false);
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }
                            
                            // Step 2: Toggle this gimmick
                            Method toggleMethod = selectedTile.getClass().getMethod("toggle");
                            Object toggleResult = toggleMethod.invoke(selectedTile);
                            // Only a Boolean true from toggle() counts as switched on; anything
                            // else restores the base tiles.
                            boolean isToggled = toggleResult instanceof Boolean && (Boolean) toggleResult;
                            
                            // Step 3: Update ActionSelection's move tiles based on toggle state
                            Method setMoveTiles = actionSelection.getClass().getMethod("setMoveTiles", List.class);
                            if (isToggled) {
                                // Toggle is ON - use this gimmick's tiles
                                Method getTiles = selectedTile.getClass().getMethod("getTiles");
                                Object gimmickTiles = getTiles.invoke(selectedTile);
                                setMoveTiles.invoke(actionSelection, gimmickTiles);
                                CobblemonBattleInfoClient.debug("[CustomController] Gimmick toggled ON - using gimmick tiles");
                            } else {
                                // Toggle is OFF - use base tiles
                                Method getBaseTiles = actionSelection.getClass().getMethod("getBaseTiles");
                                Object baseTiles = getBaseTiles.invoke(actionSelection);
                                setMoveTiles.invoke(actionSelection, baseTiles);
                                CobblemonBattleInfoClient.debug("[CustomController] Gimmick toggled OFF - using base tiles");
                            }
                            gimmickHandled = true;
                            
                        } catch (Throwable t) {
                            CobblemonBattleInfoClient.debug("[CustomController] Gimmick full toggle failed: {}", t.getMessage());
                        }
                    }
                    
                    // Fallback: if full toggle failed, at least toggle the button itself
                    if (!gimmickHandled) {
                        try {
                            Method toggleMethod = selectedTile.getClass().getMethod("toggle");
                            Object result = toggleMethod.invoke(selectedTile);
                            gimmickHandled = true;
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick toggle() succeeded, result: {}", result);
                        } catch (Throwable t) {
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick toggle() failed: {}", t.getMessage());
                        }
                    }
                    if (!gimmickHandled) {
                        try {
                            Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                            onClickMethod.invoke(selectedTile);
                            gimmickHandled = true;
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick onClick() succeeded");
                        } catch (Throwable t) {
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick onClick() failed: {}", t.getMessage());
                        }
                    }
                    if (!gimmickHandled) {
                        try {
                            Method m = selectedTile.getClass().getMethod("mouseClicked", double.class, double.class, int.class);
                            Object res = m.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                            if (res instanceof Boolean && (Boolean) res) {
                                gimmickHandled = true;
                                CobblemonBattleInfoClient.debug("[CustomController] gimmick mouseClicked succeeded");
                            }
                        } catch (Throwable t) { 
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick mouseClicked failed: {}", t.getMessage());
                        }
                    }
                    if (!gimmickHandled) {
                        try {
                            Method m2 = selectedTile.getClass().getMethod("mousePrimaryClicked", double.class, double.class);
                            Object res2 = m2.invoke(selectedTile, (double) centerX, (double) centerY);
                            if (res2 instanceof Boolean && (Boolean) res2) {
                                gimmickHandled = true;
                                CobblemonBattleInfoClient.debug("[CustomController] gimmick mousePrimaryClicked succeeded");
                            }
                        } catch (Throwable t) { 
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick mousePrimaryClicked failed: {}", t.getMessage());
                        }
                    }
                    if (!gimmickHandled) {
                        try {
                            Method getOn = selectedTile.getClass().getMethod("getOnClick");
                            Object onClick = getOn.invoke(selectedTile);
                            if (onClick != null) {
                                Method invokeMethod = onClick.getClass().getMethod("invoke");
                                invokeMethod.invoke(onClick);
                                gimmickHandled = true;
                                CobblemonBattleInfoClient.debug("[CustomController] gimmick getOnClick() succeeded");
                            }
                        } catch (Throwable t) {
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick getOnClick failed: {}", t.getMessage());
                        }
                    }
                    if (!gimmickHandled) {
                        try {
                            gui.mouseClicked(centerX, centerY, 0);
                            gimmickHandled = true;
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick gui.mouseClicked fallback succeeded");
                        } catch (Throwable t) {
                            CobblemonBattleInfoClient.debug("[CustomController] gimmick gui.mouseClicked failed: {}", t.getMessage());
                        }
                    }
                    if (gimmickHandled) {
                        CobblemonBattleInfoClient.debug("[CustomController] Gimmick button activated successfully");
                        return;
                    }
                    CobblemonBattleInfoClient.LOGGER.warn("[CustomController] Failed to activate gimmick button");
                    return;
                }

                // Special-handling for moves selection: route directly through gui.mouseClicked
                if (currentSelectionType.equals("moves")) {
                    // Moves are clicked through the screen so that its own hit test and move
                    // handling run.
                    try {
                        gui.mouseClicked(centerX, centerY, 0);
                        clicked = true;
                        // After activating a move, return to top-left by default
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] moves gui.mouseClicked routing succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] moves gui.mouseClicked routing failed: {}", t.getMessage());
                    }
                }

                if (!clicked && currentSelectionType.equals("switch")) {
                    // Remember the selected Pokémon from the tile
                    rememberSwitchSelectionFromTile(selectedTile);
                    
                    // For Pokemon switch: try direct onClick first
                    try {
                        // The selection is recorded before onClick() runs, and it stays recorded
                        // even if onClick() fails.
                        Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                        onClickMethod.invoke(selectedTile);
                        clicked = true;
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] onClick() succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] onClick() failed: {}", t.getMessage());
                    }
                }
                // Generic fallbacks, in order. Each later step runs only if the earlier ones did
                // not report success.
                if (!clicked) {
                    // 1. Try direct mouseClicked
                    try {
                        Method method = selectedTile.getClass().getMethod("mouseClicked",
                            double.class, double.class, int.class);
                        Object result = method.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                        if (result instanceof Boolean && (Boolean) result) {
                            clicked = true;
                            selectedButton = 0;
                            CobblemonBattleInfoClient.debug("[CustomController] mouseClicked succeeded!");
                        }
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] mouseClicked failed: {}", t.getMessage());
                    }
                }
                
                if (!clicked) {
                    // 2. Try mousePrimaryClicked
                    try {
                        Method method = selectedTile.getClass().getMethod("mousePrimaryClicked", 
                            double.class, double.class);
                        Object result = method.invoke(selectedTile, (double) centerX, (double) centerY);
                        if (result instanceof Boolean && (Boolean) result) {
                            clicked = true;
                            selectedButton = 0;
                            CobblemonBattleInfoClient.debug("[CustomController] mousePrimaryClicked succeeded!");
                        }
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] mousePrimaryClicked failed: {}", t.getMessage());
                    }
                }
                
                if (!clicked) {
                    // 3. Try getOnClick().invoke() method
                    try {
                        Method method = selectedTile.getClass().getMethod("getOnClick");
                        Object onClick = method.invoke(selectedTile);
                        
                        if (onClick != null) {
                            Method invokeMethod = onClick.getClass().getMethod("invoke");
                            invokeMethod.invoke(onClick);
                            clicked = true;
                            selectedButton = 0;
                            CobblemonBattleInfoClient.debug("[CustomController] getOnClick().invoke() succeeded!");
                        }
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] getOnClick failed: {}", t.getMessage());
                    }
                }
                
                if (!clicked) {
                    // 4. Ultimate fallback: gui.mouseClicked
                    try {
                        gui.mouseClicked(centerX, centerY, 0);
                        clicked = true;
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] gui.mouseClicked fallback succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] gui.mouseClicked failed: {}", t.getMessage());
                    }
                }
                
                if (clicked) {
                    return;
                }
            }
            
            // If we couldn't find the tile or it is invalid, fallback to static grid click
            CobblemonBattleInfoClient.debug("[CustomController] Using fallback click for button {}", selectedButton);
            // Also reached when the tile is absent or none of the handlers worked.
            activateButtonFallback(gui);
            
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to activate button", t);
            // Fallback to static click
            activateButtonFallback(gui);
        }
    }

    
    /**
     * Clicks the center of the 2x2 grid slot for selectedButton, computed the same way as in
     * drawFallbackHighlight. Example with the defaults: column 1 starts at 6 + 139 + 3 = 148, so
     * the click lands at X 217.
     */
    private static void activateButtonFallback(Screen gui) {
        try {
            // Use static positions as fallback
            // Default layout values
            int OPTION_ROOT_X = 6;
            int OPTION_VERTICAL_OFFSET = 101;
            int OPTION_HORIZONTAL_SPACING = 3;
            int OPTION_VERTICAL_SPACING = 3;
            int TILE_WIDTH = 139;
            int TILE_HEIGHT = 39;
            
            // Try to get actual values from BattleGUI class (using the passed gui instance)
            try {
                Class<?> battleGUIClass = gui.getClass();
                Field rootXField = battleGUIClass.getDeclaredField("OPTION_ROOT_X");
                rootXField.setAccessible(true);
                OPTION_ROOT_X = (Integer) rootXField.get(null);
                
                Field vertOffsetField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_OFFSET");
                vertOffsetField.setAccessible(true);
                OPTION_VERTICAL_OFFSET = (Integer) vertOffsetField.get(null);
                
                Field hSpacingField = battleGUIClass.getDeclaredField("OPTION_HORIZONTAL_SPACING");
                hSpacingField.setAccessible(true);
                OPTION_HORIZONTAL_SPACING = (Integer) hSpacingField.get(null);
                
                Field vSpacingField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_SPACING");
                vSpacingField.setAccessible(true);
                OPTION_VERTICAL_SPACING = (Integer) vSpacingField.get(null);
            } catch (Throwable ignored) {}
            
            // Try to get tile size from BattleOptionTile
            try {
                Class<?> tileClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile");
                Field widthField = tileClass.getDeclaredField("OPTION_WIDTH");
                widthField.setAccessible(true);
                TILE_WIDTH = (Integer) widthField.get(null);
                
                Field heightField = tileClass.getDeclaredField("OPTION_HEIGHT");
                heightField.setAccessible(true);
                TILE_HEIGHT = (Integer) heightField.get(null);
            } catch (Throwable ignored) {}
            
            // Calculate screen position
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            int row = selectedButton / 2;  // 0 for top row, 1 for bottom row
            int col = selectedButton % 2;   // 0 for left column, 1 for right column
            
            // Calculate Y position
            int y;
            int bottomRowBottom = screenHeight - 10;
            if (row == 1) {
                // Bottom row: aligned to bottom
                y = bottomRowBottom - TILE_HEIGHT;
            } else {
                // Top row: one row above the bottom row
                y = bottomRowBottom - TILE_HEIGHT - OPTION_VERTICAL_SPACING - TILE_HEIGHT;
            }
            
            // Calculate X position
            int x = OPTION_ROOT_X + (col * (TILE_WIDTH + OPTION_HORIZONTAL_SPACING));
            
            // Calculate center of button
            int centerX = x + TILE_WIDTH / 2;
            int centerY = y + TILE_HEIGHT / 2;
            
            CobblemonBattleInfoClient.debug("[CustomController] Fallback ACTIVATE {} at ({}, {})", 
                getButtonName(selectedButton), centerX, centerY);
            
            invokeMouseClicked(gui, centerX, centerY, 0);
            
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Fallback activation failed", t);
        }
    }

    
    private static void invokeMouseClicked(Screen gui, double x, double y, int button) {
        try {
            // Direct mouseClicked call on the screen
            gui.mouseClicked(x, y, button);
            CobblemonBattleInfoClient.debug("[CustomController] mouseClicked({}, {}, {}) called successfully", x, y, button);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to invoke mouseClicked: {}", t.getMessage());
        }
    }

    /**
     * Same reset as onBattleEnd, so no selection, tile, tooltip or opponent state carries over
     * from one battle to the next.
     */
    private static void onBattleStart() {
        selectedButton = 0; // Reset to "Fight"
        currentSelectionType = "none"; // Reset selection type
        lastActionSelectionClassName = "";
        targetGridColumns = 2;
        hasAutoExpandedLog = false;
        switchTooltipCache.clear();
        switchTypeIconCache.clear();
        clearTileCaches();
        cachedOpponentEntries = null;
        opponentEntriesCacheExpiry = 0;
        LocalBattlePartyTracker.clear();
        CobblemonBattleInfoClient.debug("[CustomController] Battle started, selected Fight");

        // Start battle logging
        BattleLogger.onBattleStart();
    }

    private static void onBattleEnd() {
        selectedButton = 0;
        currentSelectionType = "none"; // Reset selection type
        lastActionSelectionClassName = "";
        targetGridColumns = 2;
        hasAutoExpandedLog = false;
        switchTooltipCache.clear();
        switchTypeIconCache.clear();
        clearTileCaches();
        cachedOpponentEntries = null;
        opponentEntriesCacheExpiry = 0;
        LocalBattlePartyTracker.clear();
        CobblemonBattleInfoClient.debug("[CustomController] Battle ended");

        // Log battle end
        String result = determineBattleResult();
        BattleLogger.onBattleEnd(result);
    }

    private static String determineBattleResult() {
        return "Battle Ended";
    }

    /**
     * Auto-expand the battle log by accessing Cobblemon's BattleMessagePane.
     * First checks fields whose names suggest a message pane, then all fields.
     */
    private static void autoExpandBattleLog(Screen gui) {
        // Finds the BattleMessagePane among the screen's fields, first among name-filtered fields
        // and then among all fields, and expands the first one found.
        try {
            // Strategy 1: Search fields named like a message pane in the GUI hierarchy
            Field messagePaneField = null;
            for (Class<?> currentClass = gui.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                for (Field f : currentClass.getDeclaredFields()) {
                    // Check if field name suggests it's a message pane
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("message") || fieldName.contains("log")) {
                        f.setAccessible(true);
                        Object value = f.get(gui);
                        if (value != null && value.getClass().getName().contains("BattleMessagePane")) {
                            messagePaneField = f;
                            // Found it! Try to set minimised = false
                            setMessagePaneExpanded(value);
                            CobblemonBattleInfoClient.debug("[CustomController] Auto-expanded battle log via field '{}'", f.getName());
                            return;
                        }
                    }
                }
            }

            // Strategy 2: If name-based search failed, try brute-force search all fields
            for (Class<?> currentClass = gui.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                for (Field f : currentClass.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(gui);
                        if (value != null && value.getClass().getName().contains("BattleMessagePane")) {
                            setMessagePaneExpanded(value);
                            CobblemonBattleInfoClient.debug("[CustomController] Auto-expanded battle log via field '{}'", f.getName());
                            return;
                        }
                    } catch (Throwable ignored) {}
                }
            }

            CobblemonBattleInfoClient.debug("[CustomController] Could not find BattleMessagePane to auto-expand");
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error auto-expanding battle log: {}", t.getMessage());
        }
    }

    /**
     * The first boolean field whose name contains "minimi" or "collapse", or is exactly
     * "expanded", decides what happens: a name containing "expand" is set to true, any other to
     * false. toggleMinimised() is used only when no such field exists, and only if isMinimised()
     * reports true.
     */
    private static void setMessagePaneExpanded(Object messagePane) {
        try {
            for (Class<?> currentClass = messagePane.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("minimi") || fieldName.equals("expanded") || fieldName.contains("collapse")) {
                        f.setAccessible(true);
                        if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                            boolean currentValue = f.getBoolean(messagePane);
                            if (fieldName.contains("expand")) {
                                if (!currentValue) {
                                    f.setBoolean(messagePane, true);
                                    CobblemonBattleInfoClient.debug("[CustomController] Set {} to true", f.getName());
                                }
                            } else {
                                if (currentValue) {
                                    f.setBoolean(messagePane, false);
                                    CobblemonBattleInfoClient.debug("[CustomController] Set {} to false", f.getName());
                                }
                            }
                            return;
                        }
                    }
                }
            }

            try {
                Method toggleMethod = messagePane.getClass().getMethod("toggleMinimised");
                try {
                    Method isMinimisedMethod = messagePane.getClass().getMethod("isMinimised");
                    boolean isMinimised = (Boolean) isMinimisedMethod.invoke(messagePane);
                    if (isMinimised) {
                        toggleMethod.invoke(messagePane);
                        CobblemonBattleInfoClient.debug("[CustomController] Toggled battle log to expanded via toggleMinimised()");
                    }
                } catch (NoSuchMethodException ignored) {}
            } catch (NoSuchMethodException ignored) {}

            CobblemonBattleInfoClient.debug("[CustomController] Could not find minimised field to set");
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error setting message pane expanded: {}", t.getMessage());
        }
    }

    private static String getButtonName(int index) {
        switch (index) {
            case 0: return "Fight";
            case 1: return "Bag";
            case 2: return "Switch";
            case 3: return "Run";
            default: return "Unknown";
        }
    }

    /**
     * Helper to safely get an int field from an object using reflection.
     */
    private static int getFieldInt(Object obj, String fieldName, int defaultValue) {
        // Reads only a field declared on the object's own class; any value other than an Integer
        // gives the default.
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(obj);
            return value instanceof Integer ? ((Integer) value) : defaultValue;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Helper method to find a field in the class hierarchy.
     * Searches current class and all superclasses.
     * Returns null if field is not found.
     */
    private static Field findFieldInHierarchy(Class<?> startClass, String fieldName) {
        // The nearest declaration wins, walking up to but not including Object.
        Class<?> currentClass = startClass;
        while (currentClass != null && currentClass != Object.class) {
            try {
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Move-like means a MoveTile, GimmickTile or DynamaxTile class. The same test appears inline
     * in the hover, highlight and size code and must be kept in step with this one.
     */
    private static boolean isMoveLikeTile(Object tile) {
        if (tile == null) {
            return false;
        }

        String tileClassName = tile.getClass().getName();
        return tileClassName.contains("MoveTile")
                || tileClassName.contains("GimmickTile")
                || tileClassName.contains("DynamaxTile");
    }

    private static int countRenderableMoveTiles(Object[] tiles) {
        if (tiles == null || tiles.length == 0) {
            return 0;
        }

        int count = 0;
        for (Object tile : tiles) {
            if (isMoveLikeTile(tile)) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasRenderableMoveTiles(Object[] tiles) {
        return countRenderableMoveTiles(tiles) > 0;
    }

    /**
     * Draw a themed tooltip box with a rounded border, gradient fill, sheen and accent lines.
     * Colors are in 0xAARRGGBB format (alpha in high byte).
     */
    private static void drawFancyTooltipBox(GuiGraphics graphics, int x, int y, int width, int height,
                                           int backgroundColor, int borderStart, int borderEnd) {
        // Tooltip frame in the theme's colors. borderStart and borderEnd are blended into one
        // accent used for the border, the lining and the 2 px accent tab on the left.
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();

        int accent = mixColors(borderStart, borderEnd, 0.28f);
        int outerBorder = withAlpha(mixColors(theme.borderHighlight(), accent, 0.42f), 244);
        int lowerBorder = withAlpha(mixColors(theme.borderColor(), darkenColor(accent, 0.65f), 0.50f), 234);
        int fillTop = withAlpha(mixColors(theme.headerBgLight(), accent, 0.16f), 234);
        int fillBottom = withAlpha(mixColors(theme.panelBgBottom(), accent, 0.10f), 240);
        int sheen = withAlpha(mixColors(theme.headerText(), 0xFFFFFFFF, 0.34f), 84);
        int accentLine = withAlpha(mixColors(accent, 0xFFFFFFFF, 0.10f), 188);
        int innerShadow = withAlpha(mixColors(theme.panelBgBottom(), 0xFF05070C, 0.46f), 138);
        int accentTab = withAlpha(mixColors(accent, 0xFFFFFFFF, 0.04f), 206);

        drawRoundedGradientBox(graphics, x, y, width, height, outerBorder, lowerBorder, outerBorder, lowerBorder);
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, fillTop, fillBottom);
        graphics.fill(x + 3, y + 1, x + width - 3, y + 3, sheen);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, innerShadow);
        graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, accentLine);
        graphics.fill(x + 2, y + 2, x + 4, y + height - 2, accentTab);
    }

    /**
     * Darken a color by a percentage (0.0-1.0)
     */
    private static int darkenColor(int color, float factor) {
        // Scales each color channel by factor and keeps alpha. Example: 0xFFCCCCCC at 0.6 gives
        // 0xFF7A7A7A.
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * factor);
        int g = (int)(((color >> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Blend two colors together (0.0 = all color1, 1.0 = all color2)
     */
    private static int mixColors(int color1, int color2, float ratio) {
        // Linear blend per channel, alpha included, truncated toward zero; black and white at 0.5
        // give 0xFF7F7F7F. The ratio is not clamped.
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        int a = (int)(a1 * (1.0f - ratio) + a2 * ratio);
        int r = (int)(r1 * (1.0f - ratio) + r2 * ratio);
        int g = (int)(g1 * (1.0f - ratio) + g2 * ratio);
        int b = (int)(b1 * (1.0f - ratio) + b2 * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Check if up is pressed (keyboard, keybinding or controller).
     */
    private static boolean isUpPressed() {
        // Checks the raw arrow and WASD keys, the up keybinding (which follows remapping), a GLFW
        // gamepad, then MidnightControls. Only this direction falls back to Controlify.
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_UP) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS) return true;
        // Also poll Minecraft's keybinding (handles input remapping)
        if (mc.options.keyUp.isDown()) return true;
        // GLFW gamepad
        if (isGlfwGamepadUp()) return true;
        // Controller buttons and axes, falling back to Controlify
        try {
            return isControllerButtonPressed("DPAD_UP") || isControllerAxisUp();
        } catch (Throwable e) {
            try { return isControlifyUp(); } catch (Throwable e2) { return false; }
        }
    }

    private static boolean isDownPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS) return true;
        if (mc.options.keyDown.isDown()) return true;
        if (isGlfwGamepadDown()) return true;
        try {
            return isControllerButtonPressed("DPAD_DOWN") || isControllerAxisDown();
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isLeftPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS) return true;
        if (mc.options.keyLeft.isDown()) return true;
        if (isGlfwGamepadLeft()) return true;
        try {
            return isControllerButtonPressed("DPAD_LEFT") || isControllerAxisLeft();
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isRightPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS) return true;
        if (mc.options.keyRight.isDown()) return true;
        if (isGlfwGamepadRight()) return true;
        try {
            return isControllerButtonPressed("DPAD_RIGHT") || isControllerAxisRight();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Enter, keypad Enter, Space, the use keybinding, gamepad A, or MidnightControls A/SOUTH.
     */
    private static boolean isSelectPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_KP_ENTER) == GLFW.GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS) return true;
        // Minecraft's keyUse keybinding (handles input remapping)
        if (mc.options.keyUse.isDown()) return true;
        if (isGlfwGamepadButtonA()) return true;
        try {
            return isControllerButtonPressed("A") || isControllerButtonPressed("SOUTH");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Detect the Back button being pressed (configured key or controller B button).
     * Uses the configured key from BattleExtrasConfig.
     */
    private static boolean isBackPressed() {
        // A configured key of -1 turns off the keyboard back key; gamepad B and MidnightControls
        // B/EAST still work.
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        // Check configured key (-1 means none)
        int backKey = BattleExtrasConfig.getBattleBackKey();
        if (backKey != -1 && GLFW.glfwGetKey(window, backKey) == GLFW.GLFW_PRESS) return true;
        // GLFW gamepad B button (index 1 in standard mapping)
        if (isGlfwGamepadButtonB()) return true;
        // Controller B button
        try {
            return isControllerButtonPressed("B") || isControllerButtonPressed("EAST");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Find a connected gamepad by polling joystick slots and returning the first
     * one GLFW identifies as a gamepad, or -1 if none.
     */
    private static int findConnectedGamepad() {
        // Scans GLFW joystick slots 0 to GLFW_JOYSTICK_LAST and uses the first one GLFW has a
        // gamepad mapping for.
        for (int jid = 0; jid <= GLFW.GLFW_JOYSTICK_LAST; jid++) {
            if (GLFW.glfwJoystickPresent(jid) && GLFW.glfwJoystickIsGamepad(jid)) {
                return jid;
            }
        }
        return -1;
    }

    /** GLFW gamepad D-pad UP or left stick up. */
    private static boolean isGlfwGamepadUp() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) == GLFW.GLFW_PRESS) return true;
            // GLFW gamepad Y axes are negative upward, so up means below -STICK_DEADZONE.
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) < -STICK_DEADZONE) return true;
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** GLFW gamepad D-pad DOWN or left stick down. */
    private static boolean isGlfwGamepadDown() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN) == GLFW.GLFW_PRESS) return true;
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) > STICK_DEADZONE) return true;
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** GLFW gamepad D-pad LEFT or left stick left. */
    private static boolean isGlfwGamepadLeft() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT) == GLFW.GLFW_PRESS) return true;
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) < -STICK_DEADZONE) return true;
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** GLFW gamepad D-pad RIGHT or left stick right. */
    private static boolean isGlfwGamepadRight() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) == GLFW.GLFW_PRESS) return true;
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) > STICK_DEADZONE) return true;
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /** GLFW gamepad A button. */
    private static boolean isGlfwGamepadButtonA() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            return state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            return false;
        }
    }

    /** GLFW gamepad B button. */
    private static boolean isGlfwGamepadButtonB() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;
        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            return state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_B) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Controlify D-pad UP check; currently always false. */
    private static boolean isControlifyUp() {
        return false;
    }

    /** Controlify D-pad DOWN check; currently always false. */
    private static boolean isControlifyDown() {
        return false;
    }

    /** Controlify D-pad LEFT check; currently always false. */
    private static boolean isControlifyLeft() {
        return false;
    }

    /** Controlify D-pad RIGHT check; currently always false. */
    private static boolean isControlifyRight() {
        return false;
    }

    /** Controlify A / Select check; currently always false. */
    private static boolean isControlifyA() {
        return false;
    }

    /** Controlify B button check; currently always false. */
    private static boolean isControlifyB() {
        return false;
    }

    /** Toggle the Cobblemon battle minimised state. */
    private static void toggleBattleMinimised() {
        // Flips Cobblemon's battle "minimised" field. Going from minimised to shown opens a new
        // BattleGUI unless the HUD is hidden. Every other outcome, including no battle or an
        // error, closes the current screen.
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field battleField = cobblemonClientClass.getDeclaredField("battle");
            battleField.setAccessible(true);
            Object battle = battleField.get(null);
            if (battle != null) {
                // Toggle the minimised field
                Field minimisedField = battle.getClass().getDeclaredField("minimised");
                minimisedField.setAccessible(true);
                boolean currentMinimised = minimisedField.getBoolean(battle);
                minimisedField.setBoolean(battle, !currentMinimised);
                CobblemonBattleInfoClient.debug("[CustomController] Toggled battle minimised: {} -> {}", currentMinimised, !currentMinimised);

                if (currentMinimised && !Minecraft.getInstance().options.hideGui) {
                    // Was minimised, now expanding - re-open BattleGUI if hideGui is OFF
                    Class<?> battleGUIClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.BattleGUI");
                    Object battleGUI = battleGUIClass.getDeclaredConstructor().newInstance();
                    Minecraft.getInstance().setScreen((Screen) battleGUI);
                    CobblemonBattleInfoClient.debug("[CustomController] Opened BattleGUI after un-minimising");
                } else {
                    // Was showing, now minimising - close the battle GUI
                    Minecraft.getInstance().setScreen(null);
                }
            } else {
                CobblemonBattleInfoClient.debug("[CustomController] No active battle to toggle minimised state");
                Minecraft.getInstance().setScreen(null);
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to toggle battle minimised: {}", t.getMessage());
            Minecraft.getInstance().setScreen(null);
        }
    }

    /**
     * Open the Cobblemon BattleGUI from the battle field.
     * Uses reflection to access CobblemonClient.battle.
     * Only opens if hide-gui is NOT enabled.
     */
    private static void openBattleGUI() {
        // Clears "minimised" and opens a new BattleGUI unless the HUD is hidden. With no battle,
        // nothing changes.
        try {
            // Access CobblemonClient.battle via reflection
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field battleField = cobblemonClientClass.getDeclaredField("battle");
            battleField.setAccessible(true);
            Object battle = battleField.get(null);
            if (battle != null) {
                // Set minimised to false via reflection
                Field minimisedField = battle.getClass().getDeclaredField("minimised");
                minimisedField.setAccessible(true);
                minimisedField.setBoolean(battle, false);
                CobblemonBattleInfoClient.debug("[CustomController] Set battle minimised to false");

                // Open BattleGUI if hide-gui is not enabled
                if (!Minecraft.getInstance().options.hideGui) {
                    Class<?> battleGUIClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.BattleGUI");
                    Object battleGUI = battleGUIClass.getDeclaredConstructor().newInstance();
                    Minecraft.getInstance().setScreen((Screen) battleGUI);
                    CobblemonBattleInfoClient.debug("[CustomController] Opened BattleGUI");
                }
            } else {
                CobblemonBattleInfoClient.debug("[CustomController] No active battle to open GUI for");
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to open BattleGUI: {}", t.getMessage());
        }
    }

    /**
     * On the root menu, or with no selection, Back minimises the battle instead. Otherwise it
     * returns to the root selection through deriveRootActionSelection, or clicks the Back button
     * as a fallback.
     */
    private static void goBack(Screen gui) {
        try {
            if (currentSelectionType.equals("general") || currentSelectionType.equals("none")) {
                // General menu - no back option
                CobblemonBattleInfoClient.debug("[CustomController] On main menu, toggling battle minimised mode");
                toggleBattleMinimised();
                // Marks the press as already held for handleMinimisedBattleInput, so the same
                // press does not reopen the battle straight away.
                minimisedBackPressed = true;
                return;
            }

            // Use reflection to access BattleGUI's actionSelection
            Object actionSelection = getActionSelection(gui);

            if (actionSelection == null) {
                CobblemonBattleInfoClient.debug("[CustomController] No action selection, toggling battle minimised mode");
                toggleBattleMinimised();
                minimisedBackPressed = true;
                return;
            }

            // Try deriveRootActionSelection first (goes back to main menu)
            try {
                java.lang.reflect.Method getBattleGUIMethod = actionSelection.getClass().getMethod("getBattleGUI");
                Object battleGUI = getBattleGUIMethod.invoke(actionSelection);

                if (battleGUI != null) {
                    // Get actor and request
                    java.lang.reflect.Method getActorMethod = battleGUI.getClass().getMethod("getActor");
                    Object actor = getActorMethod.invoke(battleGUI);

                    java.lang.reflect.Method getRequestMethod = actionSelection.getClass().getMethod("getRequest");
                    Object request = getRequestMethod.invoke(actionSelection);

                    if (actor != null && request != null) {
                        // Derive root action selection
                        java.lang.reflect.Method deriveMethod = battleGUI.getClass().getMethod(
                                "deriveRootActionSelection",
                                actor.getClass(),
                                request.getClass()
                        );
                        Object rootSelection = deriveMethod.invoke(battleGUI, actor, request);

                        if (rootSelection != null) {
                            // Change to root action selection
                            java.lang.reflect.Method changeMethod = battleGUI.getClass().getMethod(
                                    "changeActionSelection",
                                    rootSelection.getClass().getSuperclass() // Get base class
                            );
                            // changeActionSelection is looked up with the root selection's
                            // superclass as its parameter type, so that class must be the declared
                            // parameter type.
                            changeMethod.invoke(battleGUI, rootSelection);
                            selectedButton = 0; // Reset to first option
                            CobblemonBattleInfoClient.debug("[CustomController] Went back to main menu!");
                            return;
                        }
                    }
                }
            } catch (Throwable t) {
                CobblemonBattleInfoClient.debug("[CustomController] deriveRootActionSelection failed: {}", t.getMessage());
            }

            // Fallback: try clicking the back button element
            try {
                java.lang.reflect.Method getBackButtonMethod = actionSelection.getClass().getMethod("getBackButton");
                Object backButton = getBackButtonMethod.invoke(actionSelection);

                if (backButton != null) {
                    // Get back button position
                    java.lang.reflect.Method getXMethod = backButton.getClass().getMethod("getX");
                    java.lang.reflect.Method getYMethod = backButton.getClass().getMethod("getY");

                    // The cast assumes getX and getY return floats; any other return type ends
                    // this fallback.
                    float x = (float) getXMethod.invoke(backButton);
                    float y = (float) getYMethod.invoke(backButton);

                    // Click the back button
                    gui.mouseClicked(x + 10, y + 10, 0);
                    // The click lands 10 px into the button from its top-left corner.
                    selectedButton = 0; // Reset to first option
                    CobblemonBattleInfoClient.debug("[CustomController] Clicked back button at ({}, {})", x, y);
                    return;
                }
            } catch (Throwable t) {
                CobblemonBattleInfoClient.debug("[CustomController] Back button click failed: {}", t.getMessage());
            }

            CobblemonBattleInfoClient.debug("[CustomController] Could not go back");

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error going back: {}", t.getMessage());
        }
    }

    /**
     * Helper method to check if a controller button is pressed using MidnightControls InputManager
     */
    private static boolean isControllerButtonPressed(String buttonName) {
        // Looks up MidnightControls' InputManager and ControllerButton by name on every call.
        // Returns false when the mod is absent or the name is not a ControllerButton constant.
        try {
            // Use InputManager.isButtonPressed() static method
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            Class<?> controllerButton = Class.forName("eu.midnightdust.midnightcontrols.client.enums.ControllerButton");

            // Get the ControllerButton enum value
            Object button = Enum.valueOf((Class<Enum>) controllerButton, buttonName);

            // Call isButtonPressed
            java.lang.reflect.Method method = inputManager.getMethod("isButtonPressed", controllerButton);
            return (boolean) method.invoke(null, button);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if analog stick is moved up (for controller navigation)
     */
    private static boolean isControllerAxisUp() {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            java.lang.reflect.Method method = inputManager.getMethod("getLeftStickY");
            float y = (float) method.invoke(null);
            // Stick Y is negative upward, as in the GLFW check.
            return y < -STICK_DEADZONE; // Threshold
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if analog stick is moved down
     */
    private static boolean isControllerAxisDown() {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            java.lang.reflect.Method method = inputManager.getMethod("getLeftStickY");
            float y = (float) method.invoke(null);
            return y > STICK_DEADZONE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if analog stick is moved left
     */
    private static boolean isControllerAxisLeft() {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            java.lang.reflect.Method method = inputManager.getMethod("getLeftStickX");
            float x = (float) method.invoke(null);
            return x < -STICK_DEADZONE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if analog stick is moved right
     */
    private static boolean isControllerAxisRight() {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            java.lang.reflect.Method method = inputManager.getMethod("getLeftStickX");
            float x = (float) method.invoke(null);
            return x > STICK_DEADZONE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if a specific move tile is currently controller-selected.
     */
    public static boolean isTileControllerSelected(Object tile) {


        // True only with controller navigation on, move-like tiles cached, and this exact tile
        // object at selectedButton.
        if (!BattleExtrasConfig.isControllerNavigationEnabled()) {
            return false;
        }

        if (tile == null) {
            return false;
        }

        // If viewing a sub-menu (not moves), deselect
        if (!isMovesSelectionActive()) {
            return false;
        }

        // Check if this tile matches cached tiles at selected index
        if (cachedTiles == null || cachedTiles.length == 0) {
            return false;
        }

        if (selectedButton >= 0 && selectedButton < cachedTiles.length) {
            return tile == cachedTiles[selectedButton];
        }

        return false;
    }

    /**
     * Get the screen coordinates of the currently selected move tile
     * Returns null if no tile is selected
     * @return int array [x, y, width, height] or null
     */
    public static int[] getSelectedTilePosition() {
        // Returns {x, y, width, height} of the selected tile in cachedTiles, or null when nothing
        // is selected or the tile has no positive geometry. The position is the widget's own
        // rectangle, without the move-tile widening.
        if (!isMovesSelectionActive()) {
            return null;
        }

        if (cachedTiles == null || cachedTiles.length == 0) {
            return null;
        }

        if (selectedButton >= 0 && selectedButton < cachedTiles.length) {
            Object tile = cachedTiles[selectedButton];
            if (tile == null) return null;

            try {
                int x = getTileX(tile);
                int y = getTileY(tile);

                int width = getTileWidth(tile);
                int height = getTileHeight(tile);

                if (x > 0 && y > 0 && width > 0 && height > 0) {
                    return new int[]{x, y, width, height};
                }
            } catch (Throwable t) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Check if we're in moves selection mode
     */
    public static boolean isMovesSelectionActive() {
        // Defined by move-like tiles being present in cachedTiles, so it stays true on the moves
        // screen whichever tile is selected.
        return hasRenderableMoveTiles(cachedTiles);
    }

    /**
     * Get the selected tile index within the visible move list, or -1.
     */
    public static int getSelectedTileIndex() {
        // The index counts over cachedTiles, so Back and gimmick indexes are returned as well.
        if (!isMovesSelectionActive()) {
            return -1;
        }

        if (cachedTiles == null || cachedTiles.length == 0) {
            return -1;
        }

        if (selectedButton >= 0 && selectedButton < cachedTiles.length) {
            return selectedButton;
        }

        return -1;
    }

    /**
     * Check if mouse is currently hovering over ANY move tile, using a geometry check.
     */
    public static boolean isMouseHoveringAnyMoveTile() {
        try {
            if (!isMovesSelectionActive()) return false;
            if (cachedTiles == null || cachedTiles.length == 0) return false;

            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null) return false;

            // Converts the raw window cursor position to GUI-scaled coordinates. Example: 960 px
            // in a 1920 px window with a GUI 480 wide gives 240.
            double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            for (Object tile : cachedTiles) {
                if (tile == null) continue;

                int x = getTileX(tile);
                int y = getTileY(tile);
                int w = getTileWidth(tile);
                int h = getTileHeight(tile);

                // Checks every cached tile, Back and gimmick buttons included, with inclusive
                // edges and no widening.
                if (w > 0 && h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Ignore
        }
        return false;
    }

    /**
     * Records when the battle GUI closed, for jump suppression.
     */
    public static void setBattleGuiClosed() {
        battleGuiClosedTime = System.currentTimeMillis();
    }

    /**
     * Kept apart from wasInBattle because shouldSuppressJump tracks the battle ending on its own.
     */
    private static boolean wasInBattleForJump = false;

    /**
     * Check if jump should be suppressed (during battle OR recently closed battle).
     * Also tracks battle close transitions internally.
     */
    public static boolean shouldSuppressJump() {
        // Suppresses jumping while a battle exists or its screen is open, and for
        // JUMP_SUPPRESS_DURATION after the battle ends or Run is activated. Example: with the GUI
        // closed at time t, a jump at t + 150 ms is blocked and one at t + 250 ms is not.
        if (!BattleExtrasConfig.isControllerNavigationEnabled()) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();

        // Check current battle state
        com.cobblemon.mod.common.client.battle.ClientBattle battle =
            com.cobblemon.mod.common.client.CobblemonClient.INSTANCE.getBattle();
        boolean inBattle = (battle != null);

        // Detect transition from in-battle to out-of-battle
        if (wasInBattleForJump && !inBattle) {
            // Battle just ended - set the close time to suppress jump
            battleGuiClosedTime = System.currentTimeMillis();
        }
        // The end of a battle is noticed here on the first call after it disappears, so the window
        // starts from that call and not from the actual end.
        wasInBattleForJump = inBattle;

        // Suppress if battle GUI is open
        if (mc.screen != null && isBattleGUI(mc.screen)) {
            return true;
        }

        // If in battle, always suppress
        if (inBattle) {
            return true;
        }

        // If battle GUI was closed recently, suppress jump
        return System.currentTimeMillis() - battleGuiClosedTime < JUMP_SUPPRESS_DURATION;
    }
}
