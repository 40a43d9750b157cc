package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

/**
 * Client-side configuration for Cobblemon Battle Extras.
 * Config file: cobblemon-battle-extras.json in the platform config directory.
 */
public class BattleExtrasConfig {
    
    /**
     * Pretty printing writes one field per line in the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "cobblemon-battle-extras.json";
    
    /**
     * Null until the first get() or load(). Every accessor goes through get(), so the first one to
     * run triggers the disk read.
     */
    private static BattleExtrasConfig INSTANCE;
    
    // HUD Options
    public boolean enableDebugLogging = false;
    public boolean enableTypeIcons = true;
    public boolean enableStatStages = true;
    public boolean enableAbilityPopups = true;
    public float abilityPopupDuration = 3.0f; // Seconds (1-15)
    public boolean abilityPopupCentered = false; // Show ability popups at center top instead of under mon
    public int standbyHudTransparencyMode = 0; // 0 = match battle, 1 = opaque, 2 = translucent
    public boolean enableWeatherTerrain = true;
    public boolean enableEntryHazards = true;
    
    // Controller Navigation
    public boolean enableControllerNavigation = false;
    
    // Auto-expand battle log when stats are updated
    public boolean enableAutoExpandLog = true;
    
    // Selection highlight is always on — setter is intentionally omitted
    
    // Battle nameplates (floating HP bars above Pokemon)
    public boolean enableBattleNameplates = true;
    public int nameplateStyle = 2; // 0 = vanilla compact, 1 = large HP bar, 2 = simplified overlay
    public boolean nameplateStyleDefaultMigrated = false; // Migrate legacy config defaults
    public float battleNameplateOpacity = 1.0f; // 0.0 - 1.0 overall nameplate translucency
    public float battleNameplateBrightness = 0.5f; // 0.0 = darkest, 1.0 = brightest (stored as user-facing 0-1, rendered as 0.0-2.0 multiplier)
    
    // Screen effects display (Reflect, Light Screen, Aurora Veil)
    public boolean enableScreensDisplay = true;
    
    // Volatile status icons near Pokemon
    public boolean enableVolatileStatusIcons = true;
    
    // Move tooltips on hover
    public boolean enableMoveTooltips = true;
    public float moveTooltipScale = 0.75f; // 0.5 - 2.0 scale multiplier for move slots
    public int moveTooltipAnchorMode = 1; // 0 = attach to slot, 1 = fixed right-side panel
    public boolean moveTooltipAnchorDefaultMigrated = false; // Migrate legacy config defaults
    public boolean enableSwitchTooltips = true;
    public boolean enableSwitchMatchupBorder = true;
    public boolean enableMoveDamageRange = true;
    
    // NPC battle auto-forfeit helper
    public boolean enableInstantNPCForfeit = false;
    
    // Battle shortcuts
    public boolean enableBattleLogChatMessages = true;
    public boolean enableInstantWildRun = true;
    public boolean enableTurnCounter = true;
    public boolean enablePokemonCount = true;
    
    // Opponent pokeball type visibility
    public boolean hideOpponentPokeballTypes = false;
    
    // Battle-like GUI main-menu quick entry
    public boolean enableBButtonReenterBattle = true;
    public int battleBackKey = 340;
    
    // Battle animation speed (1.0 = vanilla, up to 4.0)
    public float battleAnimationSpeed = 1.0f;
    
    // Battle UI options
    public boolean enableWeaknessTooltip = true;   // Shift+hover opponent Pokemon for type effectiveness
    public boolean enableBattleLogColoring = true; // Color code Pokemon names in battle log
    public boolean enableBattleLogRecording = false; // Save battle log to .log file
    public boolean enableSpeedRange = true; // Show opponent speed stat range
    public boolean hideBattleTiles = false; // Hide colored battle tiles for a cleaner/retro look
    
    // Per-component custom battle GUI switches
    public boolean enableCustomTopBattleTiles = true;
    public boolean enableCustomEdgeStatTabs = true;
    public boolean enableCustomActionButtons = true;
    public boolean enableCustomMoveTiles = true;
    public boolean enableCustomTurnCounterUi = true;
    public boolean enableCustomPokemonCountUi = true;
    public boolean customBattleUiSplitMigrated = false;

    // Per-side stat tab position offsets (pixels)
    public int playerStatTabOffsetX = 0;
    public int playerStatTabOffsetY = 0;
    public int opponentStatTabOffsetX = 0;
    public int opponentStatTabOffsetY = 0;

    public boolean enableXPGainedDisplay = true;   // Display "XP Gained: +X" in battle info panel instead of current/next-level XP
    
    // Battle log panel
    public boolean useEnhancedBattleLogStyle = true;
    public boolean enableBattleInfoPanel = true;   // Show live Pokemon stats panel (top-left) when Battle GUI is closed

    public boolean battleLogCustomPosition = false;
    /**
     * -1 goes with battleLogCustomPosition = false. resetBattleLogPosition restores both together.
     */
    public int battleLogX = -1;
    public int battleLogY = -1;
    /**
     * The accessors clamp this on read and write, because a hand-edited file can hold any value.
     */
    public float battleLogScale = 1.0f; // 0.5 to 2.0
    public int battleLogWidth = 180;
    public int battleLogHeight = 120;
    public boolean battleLogExpanded = true;
    public float battleLogFontScale = 0.9f; // 0.5 to 2.0, fraction of font height
    /**
     * Read and write clamp this to 0..BattleUiThemePalette.getBattleLogThemeCount() - 1.
     */
    public int enhancedBattleLogTheme = 0; // 0 = dark, 1..N = built-in color themes
    
    /**
     * Get the singleton instance, loading from disk if necessary.
     */
    public static BattleExtrasConfig get() {
        // Lazy load. After the first call this only returns the cached instance.
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }
    
    /**
     * Load config from disk.
     */
    public static void load() {
        final File configFile = getConfigFile();
        
        if (configFile.exists()) {
            try (final FileReader reader = new FileReader(configFile)) {
                final JsonElement json = JsonParser.parseReader(reader);
                // Gson drops keys that have no matching field, so the removed master key has to be
                // read from the raw tree before binding. Null means the key is absent or is not a
                // primitive.
                Boolean legacyCustomBattleTilesMaster = null;
                if (json != null && json.isJsonObject()) {
                    final JsonObject root = json.getAsJsonObject();
                    if (root.has("enableCustomBattleTiles") && root.get("enableCustomBattleTiles").isJsonPrimitive()) {
                        legacyCustomBattleTilesMaster = root.get("enableCustomBattleTiles").getAsBoolean();
                    }
                }
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // file keep the field initializer defaults. A JSON null or an empty file yields
                // null here.
                INSTANCE = GSON.fromJson(json, BattleExtrasConfig.class);
                if (INSTANCE == null) INSTANCE = new BattleExtrasConfig();
                // Order matters. The master migration sets customBattleUiSplitMigrated, which
                // stops the one-time "enable all" step in migrateLegacyDefaultsIfNeeded from
                // turning the components back on.
                migrateRemovedCustomBattleTilesMasterIfNeeded(legacyCustomBattleTilesMaster);
                migrateLegacyDefaultsIfNeeded();
                CobblemonBattleInfoClient.debug("Loaded config from {}", configFile.getAbsolutePath());
            } catch (IOException | RuntimeException e) {
                CobblemonBattleInfoClient.LOGGER.error("Failed to load config: {}", e.getMessage());
                INSTANCE = new BattleExtrasConfig();
            }
        } else {
            INSTANCE = new BattleExtrasConfig();
            // A fresh instance has all migration flags false. The migration sets them, sees a
            // change and calls save(), and that is what creates the file.
            migrateLegacyDefaultsIfNeeded(); // Create default config file, already migrated
        }
    }
    
    /**
     * Save config to disk.
     */
    public static void save() {
        // If nothing has been loaded yet, this writes a default instance over any file already on
        // disk.
        if (INSTANCE == null) INSTANCE = new BattleExtrasConfig();
        
        final File configFile = getConfigFile();
        
        try {
            //noinspection ResultOfMethodCallIgnored
            configFile.getParentFile().mkdirs();
            try (final FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(INSTANCE, writer);
                CobblemonBattleInfoClient.debug("Saved config to {}", configFile.getAbsolutePath());
            }
        } catch (IOException e) {
            CobblemonBattleInfoClient.LOGGER.error("Failed to save config: {}", e.getMessage());
        }
    }
    
    /**
     * Get the config file path.
     */
    private static File getConfigFile() {
        return Services.PLATFORM.getConfigDir().resolve(CONFIG_FILE).toFile();
    }

    /**
     * Migrate removed master custom-battle-GUI config key into per-component keys.
     * If existing config explicitly set the old key to false, preserve that choice
     * by disabling all current per-component custom GUI toggles.
     */
    private static void migrateRemovedCustomBattleTilesMasterIfNeeded(Boolean legacyCustomBattleTilesMaster) {
        if (INSTANCE == null) {
            return;
        }
        // Only an explicit false is carried over. True or an absent key leaves the per-component
        // values as loaded.
        if (legacyCustomBattleTilesMaster != null && !legacyCustomBattleTilesMaster.booleanValue()) {
            INSTANCE.enableCustomTopBattleTiles = false;
            INSTANCE.enableCustomEdgeStatTabs = false;
            INSTANCE.enableCustomActionButtons = false;
            INSTANCE.enableCustomMoveTiles = false;
            INSTANCE.enableCustomTurnCounterUi = false;
            INSTANCE.enableCustomPokemonCountUi = false;
            INSTANCE.customBattleUiSplitMigrated = true;
        }
    }

    /**
     * Adjust persisted config values when defaults change but old config files remain.
     */
    private static void migrateLegacyDefaultsIfNeeded() {
        if (INSTANCE == null) {
            return;
        }

        boolean changed = false;

        // Older config versions defaulted to mode 0.
        // Promote those one-time to the fixed right-side panel mode.
        if (!INSTANCE.moveTooltipAnchorDefaultMigrated) {
            // Only a stored 0 is promoted, so a file that already held 1 keeps it. A user who
            // picked 0 before the flag existed is switched once.
            if (INSTANCE.moveTooltipAnchorMode == 0) {
                INSTANCE.moveTooltipAnchorMode = 1;
                changed = true;
            }
            INSTANCE.moveTooltipAnchorDefaultMigrated = true;
            // Set even when the mode did not change, so every file without the flag is rewritten
            // once to persist it.
            changed = true;
        }

        // Older config versions used mode 0 for vanilla compact nameplates.
        // Promote those one-time to the simplified overlay style.
        if (!INSTANCE.nameplateStyleDefaultMigrated) {
            // Only style 0 is moved to 2. Style 1 is kept.
            if (INSTANCE.nameplateStyle == 0) {
                INSTANCE.nameplateStyle = 2;
                changed = true;
            }
            INSTANCE.nameplateStyleDefaultMigrated = true;
            changed = true;
        }

        // One-time: enable all per-component custom battle GUI elements.
        if (!INSTANCE.customBattleUiSplitMigrated) {
            INSTANCE.enableCustomTopBattleTiles = true;
            INSTANCE.enableCustomEdgeStatTabs = true;
            INSTANCE.enableCustomActionButtons = true;
            INSTANCE.enableCustomMoveTiles = true;
            INSTANCE.enableCustomTurnCounterUi = true;
            INSTANCE.enableCustomPokemonCountUi = true;
            INSTANCE.customBattleUiSplitMigrated = true;
            changed = true;
        }

        // One write at most per load, however many steps changed something.
        if (changed) {
            save();
        }
    }
    
    // Convenience accessors with defaults
    public static boolean isTypeIconsEnabled() {
        return get().enableTypeIcons;
    }
    
    public static boolean isStatStagesEnabled() {
        return get().enableStatStages;
    }

    public static boolean isSpeedRangeEnabled() {
        return get().enableSpeedRange;
    }

    public static boolean isHideBattleTilesEnabled() {
        return get().hideBattleTiles;
    }

    /** Top-center colored HP tiles row. */
    public static boolean useCustomTopBattleTiles() {
        return get().enableCustomTopBattleTiles;
    }

    /** Left/right edge stat hover tabs. */
    public static boolean useCustomEdgeStatTabs() {
        return get().enableCustomEdgeStatTabs;
    }

    /** When the top tile row is drawn, use classic stat widgets only if edge tabs are off. */
    public static boolean useClassicTopTileStatHud() {
        // Edge tabs take precedence. The classic widgets show only when the top row is on and edge
        // tabs are off.
        return useCustomTopBattleTiles() && !useCustomEdgeStatTabs();
    }

    /** Rounded battle action and main action buttons. */
    public static boolean useCustomActionButtons() {
        return get().enableCustomActionButtons;
    }

    /** Colored move tiles in the move slot row. */
    public static boolean useCustomMoveTiles() {
        return get().enableCustomMoveTiles;
    }

    /** Small turn counter panel near the battle TV. */
    public static boolean useCustomTurnCounterUi() {
        return get().enableCustomTurnCounterUi;
    }

    /** Opponent Pokemon count panel near the battle TV. */
    public static boolean useCustomPokemonCountUi() {
        return get().enableCustomPokemonCountUi;
    }

    /** Legacy name for {@link #useCustomEdgeStatTabs()}. */
    public static boolean useEdgeStatTabs() {
        return useCustomEdgeStatTabs();
    }
    
    public static boolean isAbilityPopupsEnabled() {
        return get().enableAbilityPopups;
    }
    
    /** Get ability popup duration in seconds, clamped to 1-15 range. */
    public static float getAbilityPopupDurationSeconds() {
        float seconds = get().abilityPopupDuration;
        // NaN would pass through Math.max/min, so it gets the default instead. Infinities clamp to
        // 1 or 15.
        if (Float.isNaN(seconds)) {
            return 3.0f;
        }
        return Math.max(1.0f, Math.min(15.0f, seconds));
    }
    
    /** Whether ability popups should be centered at top instead of under the Pokemon sprite. */
    public static boolean isAbilityPopupCentered() {
        return get().abilityPopupCentered;
    }

    /** Standby HUD transparency mode: 0 = match battle, 1 = opaque, 2 = translucent. */
    public static int getStandbyHudTransparencyMode() {
        int mode = get().standbyHudTransparencyMode;
        // Example: a stored 5 reads as 2, and -1 reads as 0.
        return Math.max(0, Math.min(2, mode));
    }
    
    public static boolean isWeatherTerrainEnabled() {
        return get().enableWeatherTerrain;
    }
    
    public static boolean isEntryHazardsEnabled() {
        return get().enableEntryHazards;
    }
    
    public static boolean isControllerNavigationEnabled() {
        return get().enableControllerNavigation;
    }
    
    /** Whether battle log should auto-expand when stats are updated. */
    public static boolean isAutoExpandLogEnabled() {
        return get().enableAutoExpandLog;
    }

    /** Whether selection highlight is enabled (always on; not user-configurable). */
    public static boolean isSelectionHighlightEnabled() {
        // Constant. No config field backs it.
        return true;
    }
    
    /** Whether battle nameplates (floating HP bars) are visible. */
    public static boolean isBattleNameplatesEnabled() {
        return get().enableBattleNameplates;
    }
    
    /** Whether to use the alternative (thicker) HP bar nameplate style. Kept for backward compat. */
    public static boolean useAlternativeNameplateStyle() {
        // This and useSimplifiedNameplateStyle compare the raw stored value. A stored 5 matches
        // neither here, while getNameplateStyle reads it as 2.
        return get().nameplateStyle == 1;
    }
    
    /** Whether to use the simplified nameplate overlay style (name + HP bar only). */
    public static boolean useSimplifiedNameplateStyle() {
        return get().nameplateStyle == 2;
    }
    
    /** Get nameplate style index: 0 = vanilla compact, 1 = large HP bar, 2 = simplified overlay. */
    public static int getNameplateStyle() {
        int style = get().nameplateStyle;
        return Math.max(0, Math.min(2, style));
    }
    
    /** Cycle nameplate style: 0 -> 1 -> 2 -> 0. */
    public static void cycleNameplateStyle() {
        get().nameplateStyle = (get().nameplateStyle + 1) % 3;
    }
    
    /** Get overall nameplate translucency (0.0 transparent - 1.0 opaque). */
    public static float getBattleNameplateOpacity() {
        float opacity = get().battleNameplateOpacity;
        if (Float.isNaN(opacity)) return 1.0f;
        return Math.max(0.0f, Math.min(1.0f, opacity));
    }

    /** Get nameplate brightness as a rendering multiplier (0.0 - 2.0).
     *  Config stores a user-facing 0-1 range; maps to 0.0x-2.0x (midpoint = 1.0x = normal). */
    public static float getBattleNameplateBrightness() {
        float brightness = get().battleNameplateBrightness;
        if (Float.isNaN(brightness)) return 1.0f;
        // Clamping before scaling keeps the multiplier within 0.0 to 2.0.
        brightness = Math.max(0.0f, Math.min(1.0f, brightness));
        return brightness * 2.0f; // maps 0.5 -> 1.0x, 0.0 -> 0.0x, 1.0 -> 2.0x
    }
    
    /** Whether screen effects (Reflect/Light Screen/Aurora Veil) should be displayed. */
    public static boolean isScreensDisplayEnabled() {
        return get().enableScreensDisplay;
    }
    
    /** Whether volatile status icons near Pokemon are enabled. */
    public static boolean isVolatileStatusIconsEnabled() {
        return get().enableVolatileStatusIcons;
    }
    
    /** Whether move tooltips on hover in battle are enabled. */
    public static boolean isMoveTooltipsEnabled() {
        return get().enableMoveTooltips;
    }

    /** Get move tooltip scale, clamped to 0.5 - 2.0 (0.75 when unset or invalid). */
    public static float getMoveTooltipScale() {
        float scale = get().moveTooltipScale;
        // NaN <= 0 is false, so the separate NaN test is needed. Zero or negative gives 0.75, not
        // the 0.5 floor. Examples: 0.2 gives 0.5, 0 gives 0.75, 3.0 gives 2.0.
        if (!Float.isNaN(scale) && !(scale <= 0.0f)) {
            return Math.max(0.5f, Math.min(2.0f, scale));
        }
        return 0.75f;
    }

    /** Move tooltip anchor mode: 0 = attach to slot, 1 = fixed right-side panel. */
    public static int getMoveTooltipAnchorMode() {
        int mode = get().moveTooltipAnchorMode;
        // Any value other than 0 or 1 is clamped into that range.
        return Math.max(0, Math.min(1, mode));
    }

    public static boolean isVanillaStyleMoveTooltipsEnabled() {
        // Constant. No config field backs it.
        return false;
    }

    /** Whether custom switch Pokemon tooltips are enabled in battle. */
    public static boolean isSwitchTooltipsEnabled() {
        return get().enableSwitchTooltips;
    }

    /** Whether custom switch/swap matchup borders are enabled. */
    public static boolean isSwitchMatchupBorderEnabled() {
        return get().enableSwitchMatchupBorder;
    }

    /** Whether move damage ranges are shown in move tooltips. */
    public static boolean isMoveDamageRangeEnabled() {
        return get().enableMoveDamageRange;
    }

    /** Whether NPC battles should auto-forfeit as soon as the defeat screen appears. */
    public static boolean isInstantNPCForfeitEnabled() {
        return get().enableInstantNPCForfeit;
    }

    /** Whether battle-log lines should be copied to chat after battle. Default: true. */
    public static boolean isBattleLogChatMessagesEnabled() {
        return get().enableBattleLogChatMessages;
    }

    /** Whether clicking Run against a wild Pokemon should instantly flee instead of showing confirmation. Default: true. */
    public static boolean isInstantWildRunEnabled() {
        return get().enableInstantWildRun;
    }

    /** Whether the battle turn counter is displayed above the TV panel. */
    public static boolean isTurnCounterEnabled() {
        return get().enableTurnCounter;
    }

    /** Whether the enemy Pokemon count is displayed above the TV panel. */
    public static boolean isPokemonCountEnabled() {
        return get().enablePokemonCount;
    }

    public static boolean hideOpponentPokeballTypes() {
        return get().hideOpponentPokeballTypes;
    }

    public static boolean isBButtonReenterBattleEnabled() {
        return get().enableBButtonReenterBattle;
    }

    public static int getBattleBackKey() {
        return get().battleBackKey;
    }

    public static void setBattleBackKey(int keyCode) {
        get().battleBackKey = keyCode;
        // The key code is stored as given, without validation, and written immediately.
        save();
    }
    
    /** Get battle animation speed multiplier (1.0 = vanilla, up to 4.0). */
    public static float getBattleAnimationSpeed() {
        float speed = get().battleAnimationSpeed;
        if (Float.isNaN(speed)) return 1.0f;
        // Values below vanilla are raised. For example 0.5 reads as 1.0.
        return Math.max(1.0f, Math.min(4.0f, speed));
    }
    
    /** Whether weakness tooltip on shift+hover is enabled. */
    public static boolean isWeaknessTooltipEnabled() {
        return get().enableWeaknessTooltip;
    }
    
    /** Whether battle log coloring is enabled. */
    public static boolean isBattleLogColoringEnabled() {
        return get().enableBattleLogColoring;
    }
    
    /** Whether battle logs should be recorded to disk. */
    public static boolean isBattleLogRecordingEnabled() {
        return get().enableBattleLogRecording;
    }

    public static boolean isXPGainedDisplayEnabled() {
        return get().enableXPGainedDisplay;
    }
    
    public static boolean isBattleLogCustomPosition() {
        return get().battleLogCustomPosition;
    }
    
    public static int getBattleLogX() {
        return get().battleLogX;
    }
    
    public static int getBattleLogY() {
        return get().battleLogY;
    }
    
    /**
     * Writes the file on every call. Drag code should use the transient variant and save once at
     * the end.
     */
    public static void setBattleLogPosition(int x, int y) {
        get().battleLogCustomPosition = true;
        get().battleLogX = x;
        get().battleLogY = y;
        save();
    }

    /**
     * Apply a temporary battle log position without writing to disk.
     * Callers should call {@link #save()} once a drag interaction completes.
     */
    public static void setBattleLogPositionTransient(int x, int y) {
        get().battleLogCustomPosition = true;
        get().battleLogX = x;
        get().battleLogY = y;
    }
    
    public static void resetBattleLogPosition() {
        get().battleLogCustomPosition = false;
        get().battleLogX = -1;
        get().battleLogY = -1;
        save();
    }
    
    public static float getBattleLogScale() {
        // Clamp to 0.5 - 2.0.
        final float scale = get().battleLogScale;
        return Math.max(0.5f, Math.min(2.0f, scale));
    }

    public static int getPlayerStatTabOffsetX() {
        return get().playerStatTabOffsetX;
    }

    public static int getPlayerStatTabOffsetY() {
        return get().playerStatTabOffsetY;
    }

    public static int getOpponentStatTabOffsetX() {
        return get().opponentStatTabOffsetX;
    }

    public static int getOpponentStatTabOffsetY() {
        return get().opponentStatTabOffsetY;
    }

    /** Set per-side stat tab offsets and persist. */
    public static void setStatTabOffsets(boolean playerSide, int x, int y) {
        // Writes the file on every call. While dragging, use setStatTabOffsetsTransient and then
        // saveStatTabLayout.
        setStatTabOffsetsInternal(playerSide, x, y);
        save();
    }

    /** Set per-side offsets without writing config (used while dragging). */
    public static void setStatTabOffsetsTransient(boolean playerSide, int x, int y) {
        setStatTabOffsetsInternal(playerSide, x, y);
    }

    /** Persist stat tab layout after an edit session. */
    public static void saveStatTabLayout() {
        save();
    }

    private static void setStatTabOffsetsInternal(boolean playerSide, int x, int y) {
        // playerSide selects which offset pair is written. The other pair is untouched.
        if (playerSide) {
            get().playerStatTabOffsetX = x;
            get().playerStatTabOffsetY = y;
        } else {
            get().opponentStatTabOffsetX = x;
            get().opponentStatTabOffsetY = y;
        }
    }
    
    public static void setBattleLogScale(float scale) {
        // Clamp to 0.5 - 2.0.
        get().battleLogScale = Math.max(0.5f, Math.min(2.0f, scale));
        save();
    }
    
    public static boolean useEnhancedBattleLogStyle() {
        return get().useEnhancedBattleLogStyle;
    }
    
    public static int getBattleLogWidth() {
        return get().battleLogWidth;
    }
    
    public static int getBattleLogHeight() {
        return get().battleLogHeight;
    }
    
    public static boolean isBattleLogExpanded() {
        return get().battleLogExpanded;
    }
    
    public static void setBattleLogSize(int width, int height) {
        get().battleLogWidth = width;
        get().battleLogHeight = height;
        save();
    }

    /**
     * Apply temporary battle log size without writing to disk.
     * Callers should call {@link #save()} once a resize interaction completes.
     */
    public static void setBattleLogSizeTransient(int width, int height) {
        get().battleLogWidth = width;
        get().battleLogHeight = height;
    }
    
    public static void setBattleLogExpanded(boolean expanded) {
        get().battleLogExpanded = expanded;
        save();
    }

    /** Persist enhanced battle log layout after an edit session. */
    public static void saveBattleLogLayout() {
        save();
    }
    
    public static float getBattleLogFontScale() {
        final float scale = get().battleLogFontScale;
        return Math.max(0.5f, Math.min(2.0f, scale));
    }
    
    public static void adjustBattleLogFontScale(float delta) {
        // The delta is added to the clamped value, not the raw field. A stored 3.0 with delta -0.1
        // becomes 1.9. Nothing is saved here.
        final float current = getBattleLogFontScale();
        get().battleLogFontScale = Math.max(0.5f, Math.min(2.0f, current + delta));
    }

    public static int getEnhancedBattleLogTheme() {
        final int theme = get().enhancedBattleLogTheme;
        // With a theme count of 0 the upper bound is -1, and Math.max then yields 0.
        return Math.max(0, Math.min(BattleUiThemePalette.getBattleLogThemeCount() - 1, theme));
    }

    public static void setEnhancedBattleLogTheme(int theme) {
        get().enhancedBattleLogTheme = Math.max(0, Math.min(BattleUiThemePalette.getBattleLogThemeCount() - 1, theme));
        save();
    }
    
    public static boolean isDebugLoggingEnabled() {
        return get().enableDebugLogging;
    }

    /** Whether the live battle Pokemon stats panel (top-left) is shown when no GUI is open. */
    public static boolean isBattleInfoPanelEnabled() {
        return get().enableBattleInfoPanel;
    }
}
