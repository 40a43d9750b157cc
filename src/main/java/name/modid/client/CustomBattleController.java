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

public class CustomBattleController {

    private record GeneralActionButtonStyle(String id, int accent, int accentDark) {}

    private record MoveTileVisualData(String moveName, int currentPp, int maxPp, boolean selectable, String categoryKey, int power, String moveTypeName, int typeColor, int typeTextureMultiplier) {}

    private static boolean initialized = false;
    private static int selectedButton = 0;
    private static boolean wasInBattle = false;
    private static Screen lastRegisteredScreen = null;
    private static String currentSelectionType = "none";
    private static String lastActionSelectionClassName = "";
    private static int maxButtons = 4;
    private static int numMoveTiles = 4;
    private static int targetGridColumns = 2;
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean selectPressed = false;
    private static boolean backPressed = false;
    private static long lastInputTime = 0L;
    private static final long INPUT_COOLDOWN = 150L;
    private static long lastNavigationTime = 0L;
    private static final long NAVIGATION_HIDE_DURATION = 80L;
    private static long battleGuiClosedTime = 0L;
    private static final long JUMP_SUPPRESS_DURATION = 200L;
    private static boolean hasAutoExpandedLog = false;
    private static int BUTTON_WIDTH = 139;
    private static int BUTTON_HEIGHT = 26;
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
    private static int MEGA_ICON_OFFSET_X_SWITCH = 5;
    private static int MEGA_ICON_OFFSET_Y_SWITCH = -5;
    private static int MEGA_ICON_SIZE_SWITCH = 8;
    private static Object[] cachedTiles = null;
    private static Screen cachedScreen = null;
    private static Object cachedActionSelection = null;
    private static long cachedTilesExpiresAt = 0L;
    private static final long TILE_CACHE_TTL_MS = 50L;
    private static final IdentityHashMap<Object, TileSnapshot> tileSnapshotCache = new IdentityHashMap<>();
    private static final long SWITCH_TOOLTIP_CACHE_TTL_MS = 750L;
    private static final Map<String, SwitchTooltipCacheData> switchTooltipCache = new ConcurrentHashMap<>();
    private static final long SWITCH_TYPE_ICON_CACHE_TTL_MS = 1500L;
    private static final Map<Integer, SwitchTypeIconCacheData> switchTypeIconCache = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> teraIconResourceCache = new ConcurrentHashMap<>();
    private static final ResourceLocation COBBLEMON_TYPES_SHEET = ResourceLocation.parse("cobblemon:textures/gui/types.png");
    private static final ResourceLocation MEGA_ICON_SHEET = ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");
    private static final String MEGA_SHOWDOWN_TERA_ICON_BASE = "mega_showdown:textures/gui/summary/tera_types/";
    private static Boolean cachedMegaShowdownLoaded = null;

    private record TileSnapshot(int x, int y, int width, int height, String label, String key, MoveTileVisualData moveData) {}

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

    private enum MatchupBorderColor {
        NONE,
        GREEN,
        YELLOW,
        GRAY,
        RED
    }

    private enum MoveEffectivenessTint {
        NONE,
        SUPER_EFFECTIVE,
        NOT_VERY_EFFECTIVE
    }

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

    private static List<OpponentMatchupEntry> cachedOpponentEntries = null;
    private static long opponentEntriesCacheExpiry = 0L;
    private static final long OPPONENT_ENTRIES_CACHE_TTL_MS = 500L;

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

    private static void onClientTick(Minecraft mc) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            boolean inBattle = battle != null;
            if (inBattle && !wasInBattle) {
                onBattleStart();
            }
            if (!inBattle && wasInBattle) {
                onBattleEnd();
            }
            wasInBattle = inBattle;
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

    private static void handleMinimisedBattleInput(ClientBattle battle) {
        boolean backNow = isBackPressed();
        if (backNow && !minimisedBackPressed) {
            CobblemonBattleInfoClient.debug("[CustomController] B pressed while battle minimised, opening BattleGUI");
            openBattleGUI();
            backPressed = true;
        }
        minimisedBackPressed = backNow;
    }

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
            boolean renderedLingeringGeneralButtons = shouldRenderLingeringGeneralActionButtons(screen);
            if (renderedLingeringGeneralButtons) {
                renderCustomGeneralActionButtons(graphics, mouseX, mouseY);
            }
            renderMouseHoverTooltips(graphics, mouseX, mouseY);
            if (!renderedLingeringGeneralButtons && shouldHideNativeGeneralActionButtons()) {
                renderCustomGeneralActionButtons(graphics, mouseX, mouseY);
            }
            if (shouldRenderCustomMoveTiles()) {
                renderCustomMoveTiles(graphics, mouseX, mouseY);
            }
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

    private static void renderCustomMoveTiles(GuiGraphics graphics, int mouseX, int mouseY) {
        Object[] tiles = cachedTiles;
        if (tiles == null || tiles.length == 0) {
            return;
        }
        int tileCount = countRenderableMoveTiles(tiles);
        if (tileCount <= 0) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        float opacity = getCurrentActionSelectionOpacity();
        if (opacity <= 0.05F) {
            return;
        }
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

    private static MoveTileVisualData resolveMoveTileVisualData(Object tile) {
        TileSnapshot snapshot = getTileSnapshot(tile);
        if (snapshot != null && snapshot.moveData() != null) {
            return snapshot.moveData();
        }
        return resolveMoveTileVisualDataUncached(tile);
    }

    // Reads the move, PP, category and type of a move tile through reflection.
    private static MoveTileVisualData resolveMoveTileVisualDataUncached(Object tile) {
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
            return new MoveTileVisualData(moveName, currentPp, maxPp, selectable, categoryKey,
                (int) Math.round(moveTemplate.getPower()), moveTypeName, typeColor, typeTextureMultiplier);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
