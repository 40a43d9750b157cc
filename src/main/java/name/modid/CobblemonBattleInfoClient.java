/*
 * Sets up the client side: it loads the config, initializes each feature in turn and registers
 * client-tick handlers that drive the message subscriber, XP tracker, team ball data and the
 * battle-log key. The debug and trace helpers send formatted lines through one logger only while
 * the config's debug logging is on, and stay silent if the config cannot be read. The key mapping
 * sits in a nested holder class, so it is created only when that class is first touched.
 */
package name.modid;

import name.modid.client.AbilityPopupRenderer;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogScreen;
import name.modid.client.BattleLogger;
import name.modid.client.BattleStatTabRenderer;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.CustomBattleController;
import name.modid.client.EntryHazardRenderer;
import name.modid.client.StatStageRenderer;
import name.modid.client.TurnCounterRenderer;
import name.modid.client.TypeIconRenderer;
import name.modid.client.WeaknessTooltipRenderer;
import name.modid.client.WeatherTerrainRenderer;
import name.modid.client.battlelog.EnhancedBattleLogWidget;
import name.modid.client.battlelog.XPTracker;
import name.modid.client.net.TeamBallClientData;
import name.modid.platform.Services;
import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point: loads the config and starts every client feature.
 */
public class CobblemonBattleInfoClient {
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon Battle Extras Client");

    public static void init() {
        // Runs before every feature init below, so any config value they read while initializing
        // is already loaded.
        BattleExtrasConfig.load();
        TurnCounterRenderer.init();
        AbilityPopupRenderer.init();
        TypeIconRenderer.init();
        BattleLogger.init();
        CustomBattleController.init();
        WeatherTerrainRenderer.init();
        EntryHazardRenderer.init();
        StatStageRenderer.init();
        WeaknessTooltipRenderer.init();
        BattleStatTabRenderer.init();
        // The tick lambdas ignore the Minecraft argument and call their targets on each tick they
        // are invoked for, in or out of battle.
        Services.EVENTS.registerClientTick(mc -> BattleMessageSubscriber.tick());
        Services.EVENTS.registerClientTick(mc -> XPTracker.tick());
        Services.EVENTS.registerClientTick(mc -> TeamBallClientData.tick());
        EnhancedBattleLogWidget.init();
        Services.EVENTS.registerClientTick(mc -> {
            // consumeClick yields true once per queued press, so the loop opens the log screen
            // once for each press buffered since the last tick.
            while (KeyMappings.OPEN_BATTLE_LOGS.consumeClick()) {
                BattleLogScreen.open();
            }
        });
        LOGGER.info("Cobblemon Battle Extras client initialized");
    }

    /** Debug log line ({} placeholders), shown when the config's debug logging is on. */
    public static void debug(String message, Object... args) {
        if (isDebugEnabled()) {
            LOGGER.info(message, args);
        }
    }

    /** Trace log line ({} placeholders), shown when the config's debug logging is on. */
    public static void trace(String message, Object... args) {
        if (isDebugEnabled()) {
            // The prefix is joined into the format string itself, so the {} placeholders in
            // message still bind to args in order.
            LOGGER.info("[trace] " + message, args);
        }
    }

    /**
     * Any error while reading the config, including a class that fails to load, yields false, so a
     * debug or trace call never throws.
     */
    private static boolean isDebugEnabled() {
        try {
            return BattleExtrasConfig.isDebugLoggingEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The client's key mappings, registered by the platform's start (a holder, so a server never loads them). */
    public static final class KeyMappings {
        /**
         * Defaults to the J key; both strings are translation keys for the key name and its
         * category in the controls screen.
         */
        public static final KeyMapping OPEN_BATTLE_LOGS = new KeyMapping(
                "key.cobblemon-battle-extras.open_battle_logs", GLFW.GLFW_KEY_J, "key.categories.cobblemon-battle-extras");

        private KeyMappings() {
        }
    }
}
