package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Helper to access Cobblemon's internal battle opacity value via reflection
 */
public class BattleOpacityHelper {
    /**
     * Values from setCurrentOpacity count as fresh for 10 seconds. lastOpacityUpdate starts at 0,
     * so nothing is fresh before the first call.
     */
    private static final long CAPTURED_OPACITY_TTL_MS = 10_000L;
    
    /**
     * Reflection is resolved once. initialized stops repeat lookups, and reflectionFailed is set
     * only when the class itself cannot be used.
     */
    private static Field opacityField = null;
    private static Method getOpacityMethod = null;
    private static boolean initialized = false;
    private static boolean reflectionFailed = false;
    private static Class<?> battleGUIClass = null;
    private static Object lastBattleGUI = null;
    
    // Class name to find
    private static final String BATTLE_GUI_CLASS = "com.cobblemon.mod.common.client.gui.battle.BattleGUI";
    
    // Externally captured opacity, used as fallback while it is fresh
    private static float capturedOpacity = 1.0f;
    private static long lastOpacityUpdate = 0;
    
    /**
     * Store the current battle opacity and remember when it was captured
     */
    public static void setCurrentOpacity(float opacity) {
        capturedOpacity = opacity;
        lastOpacityUpdate = System.currentTimeMillis();
    }
    
    /**
     * Get the current battle opacity (0.0 to 1.0)
     * Returns 1.0 if not in battle/opening or if opacity can't be determined
     */
    public static float getBattleOpacity() {
        // This is computed before the try so the catch can return it.
        final float capturedOpacityFallback = getCapturedOpacityFallback();

        try {
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;

            // Precedence is the forced standby mode first, then a live BattleGUI, then a fresh
            // captured value, then the last seen BattleGUI, then the captured fallback or 1.0. The
            // forced mode still applies when reflection failed.
            Float forcedStandbyOpacity = getForcedStandbyHudOpacity(currentScreen);

            // Initialize reflection if needed
            if (!initialized && !reflectionFailed) {
                initializeReflection();
            }

            if (reflectionFailed) {
                return forcedStandbyOpacity != null ? forcedStandbyOpacity : capturedOpacityFallback;
            }

            if (forcedStandbyOpacity != null) {
                return forcedStandbyOpacity;
            }

            // Check if current screen is BattleGUI
            if (currentScreen != null && battleGUIClass != null && battleGUIClass.isInstance(currentScreen)) {
                // Kept so opacity can still be read after the screen closes. This holds a
                // reference to that screen object.
                lastBattleGUI = currentScreen;

                // Try to get opacity value
                float opacity = getOpacityFromObject(currentScreen);
                return clampOpacity(opacity);
            }

            // Not in BattleGUI - check if we have a recent fallback value
            if (hasFreshCapturedOpacity()) {
                return capturedOpacityFallback;
            }

            // If we had a BattleGUI recently, try to use it
            if (lastBattleGUI != null && battleGUIClass.isInstance(lastBattleGUI)) {
                float opacity = getOpacityFromObject(lastBattleGUI);
                return clampOpacity(opacity);
            }
        } catch (Throwable e) {
            return capturedOpacityFallback;
        }

        return capturedOpacityFallback;
    }

    /**
     * The method is preferred over the field. A non-numeric result, missing members or any
     * reflective error give 1.0, which is fully opaque.
     */
    private static float getOpacityFromObject(Object obj) {
        try {
            if (getOpacityMethod != null) {
                Object result = getOpacityMethod.invoke(obj);
                if (result instanceof Number) {
                    return ((Number) result).floatValue();
                }
            }
            if (opacityField != null) {
                Object value = opacityField.get(obj);
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                }
            }
        } catch (Throwable e) {
            return 1.0f;
        }
        return 1.0f;
    }

    private static boolean hasFreshCapturedOpacity() {
        return System.currentTimeMillis() - lastOpacityUpdate <= CAPTURED_OPACITY_TTL_MS;
    }

    private static float getCapturedOpacityFallback() {
        if (!hasFreshCapturedOpacity()) {
            return 1.0f;
        }
        return clampOpacity(capturedOpacity);
    }

    private static float clampOpacity(float opacity) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        return Math.max(0.0f, Math.min(1.0f, opacity));
    }

    /**
     * Returns null when no override applies: there is no battle, the battle is not minimised, or a
     * BattleGUI is on screen. The name check works even when reflection failed. Mode 1 hides the
     * HUD and mode 2 forces it opaque.
     */
    private static Float getForcedStandbyHudOpacity(Screen currentScreen) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null || !battle.getMinimised()) {
            return null;
        }

        boolean isBattleGuiScreen = currentScreen != null
            && currentScreen.getClass().getName().contains("BattleGUI");
        if (isBattleGuiScreen) {
            return null;
        }

        return switch (BattleExtrasConfig.getStandbyHudTransparencyMode()) {
            case 1 -> 0.0f;
            case 2 -> 1.0f;
            default -> null;
        };
    }

    /**
     * Initialize reflection to access BattleGUI's opacity
     */
    private static void initializeReflection() {
        if (initialized) return;
        // This is set before the lookups so a failure is not retried on every call.
        initialized = true;

        try {
            // Load class
            battleGUIClass = Class.forName(BATTLE_GUI_CLASS);
            CobblemonBattleInfoClient.debug("[BattleOpacity] Found BattleGUI class");

            // Try to find getOpacity() method
            try {
                // getMethod finds public methods, including inherited ones. getDeclaredMethod then
                // covers non-public methods declared on the class itself.
                getOpacityMethod = battleGUIClass.getMethod("getOpacity");
                getOpacityMethod.setAccessible(true);
                CobblemonBattleInfoClient.debug("[BattleOpacity] Found getOpacity() method");
            } catch (NoSuchMethodException e) {
                // Try declared method (may be private/protected)
                try {
                    getOpacityMethod = battleGUIClass.getDeclaredMethod("getOpacity");
                    getOpacityMethod.setAccessible(true);
                    CobblemonBattleInfoClient.debug("[BattleOpacity] Found declared getOpacity() method");
                } catch (NoSuchMethodException e2) {
                    CobblemonBattleInfoClient.debug("[BattleOpacity] getOpacity() method not found");
                }
            }

            // Also try to find opacity field as fallback
            try {
                opacityField = battleGUIClass.getDeclaredField("opacity");
                opacityField.setAccessible(true);
                CobblemonBattleInfoClient.debug("[BattleOpacity] Found opacity field");
            } catch (NoSuchFieldException e) {
                // Try to find any opacity-related field
                for (Field field : battleGUIClass.getDeclaredFields()) {
                    if (field.getName().toLowerCase().contains("opacity")) {
                        field.setAccessible(true);
                        opacityField = field;
                        CobblemonBattleInfoClient.debug("[BattleOpacity] Found opacity field by search: {}", field.getName());
                        break;
                    }
                }
            }

            // If neither worked, warn
            if (getOpacityMethod == null && opacityField == null) {
                CobblemonBattleInfoClient.LOGGER.warn("[BattleOpacity] Could not find opacity getter or field");
            }

        } catch (ClassNotFoundException e) {
            CobblemonBattleInfoClient.LOGGER.warn("[BattleOpacity] BattleGUI class not found");
            reflectionFailed = true;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.warn("[BattleOpacity] Reflection failed", t);
            reflectionFailed = true;
        }
    }

    /**
     * Apply opacity to an argb color
     * @param color The original ARGB color
     * @param opacity The opacity multiplier (0.0 to 1.0)
     * @return The color with adjusted alpha channel
     */
    public static int applyOpacity(int color, float opacity) {
        int alpha = (color >> 24) & 0xFF;
        // Scales the existing alpha and truncates, keeping the RGB bits. For example, alpha 0xCC
        // (204) at 0.5 gives 102 (0x66).
        int newAlpha = (int) (alpha * opacity);
        return (newAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Apply an opacity level to an ARGB color.
     * @param color The base ARGB color (alpha is ignored)
     * @param opacity Alpha multiplier 0.0-1.0
     * @return ARGB color with alpha applied
     */
    public static int withOpacity(int color, float opacity) {
        int rgb = color & 0x00FFFFFF;
        // Replaces the alpha outright. For example, 0.5 gives 127 (0x7F) after truncation.
        int alpha = (int)(255 * opacity);
        return (alpha << 24) | rgb;
    }
}
