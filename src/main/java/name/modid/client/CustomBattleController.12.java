/*
 * Drives a controller-style overlay for Cobblemon battles on the client: it holds per-battle
 * selection and cache state in static fields, resets it from the start and end hooks, and reaches
 * into Cobblemon's classes by reflection to expand the battle log and to show, hide or reopen the
 * battle screen. Directional, select and back input is polled on each call from keyboard keys,
 * Minecraft keybindings, the GLFW gamepad API and further controller helpers, and the first source
 * that reports a press wins. Color helpers blend and darken packed ARGB ints for a themed tooltip
 * box that is drawn layer by layer with GuiGraphics.
 */
package name.modid.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * All members are static, so the selection and cache fields below are shared by every caller in
 * the client and keep their values until one of the battle hooks resets them.
 */
public class CustomBattleController {
    // Track currently selected button index (0-3: Fight, Bag, Switch, Run)
    private static int selectedButton = 0;
    // Track what type of selection we're on
    private static String currentSelectionType = "none";
    // Track the class name of last known action selection screen
    private static String lastActionSelectionClassName = "";
    // Track grid columns
    private static int targetGridColumns = 2;
    // Whether the battle log has already been auto-expanded
    private static boolean hasAutoExpandedLog = false;
    // Cache for switch hover tooltip strings.
    private static final Map<String, SwitchTooltipCacheData> switchTooltipCache = new ConcurrentHashMap<>();
    // Cache for switch type icon data.
    private static final Map<Integer, SwitchTypeIconCacheData> switchTypeIconCache = new ConcurrentHashMap<>();

    // ==================== Opponent Matchup Coverage ====================

    private static List<OpponentMatchupEntry> cachedOpponentEntries = null;
    /**
     * Paired with cachedOpponentEntries: a null list with an expiry of 0 is the empty state that
     * both battle hooks restore, so no opponent entries carry over from one battle to the next.
     */
    private static long opponentEntriesCacheExpiry = 0;

    /**
     * Resets every per-battle field to its initial value, empties both switch caches, calls
     * clearTileCaches and clears the local party tracker. Only after that does it tell
     * BattleLogger that a battle began, so logging starts from a reset state. Button index 0 is
     * Fight, matching getButtonName.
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

    /**
     * Performs the same reset as onBattleStart, field for field. The result string is computed
     * after the reset and then handed to BattleLogger.
     */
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

    /**
     * Returns the fixed text "Battle Ended" for every battle; no win or loss is derived here.
     */
    private static String determineBattleResult() {
        return "Battle Ended";
    }

    /**
     * Auto-expand the battle log by accessing Cobblemon's BattleMessagePane.
     * First checks fields whose names suggest a message pane, then all fields.
     */
    private static void autoExpandBattleLog(Screen gui) {
        try {
            // Strategy 1: Search fields named like a message pane in the GUI hierarchy
            Field messagePaneField = null;
            // Walks from the screen's runtime class up through its superclasses, stopping before
            // Object, so fields declared on parent screen classes are also seen.
            for (Class<?> currentClass = gui.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                for (Field f : currentClass.getDeclaredFields()) {
                    // Check if field name suggests it's a message pane
                    String fieldName = f.getName().toLowerCase();
                    // Names are lowercased first, so messagePane, battleLog or LOG all pass this
                    // test. A field that matches by name is still used only when its runtime
                    // value's class name contains BattleMessagePane.
                    if (fieldName.contains("message") || fieldName.contains("log")) {
                        // This pass has no per-field catch, so a field that refuses setAccessible
                        // or get ends the whole method through the outer handler, and the second
                        // pass is not reached.
                        f.setAccessible(true);
                        Object value = f.get(gui);
                        if (value != null && value.getClass().getName().contains("BattleMessagePane")) {
                            messagePaneField = f;
                            // Found it! Try to set minimised = false
                            setMessagePaneExpanded(value);
                            CobblemonBattleInfoClient.debug("[CustomController] Auto-expanded battle log via field '{}'", f.getName());
                            // The first matching pane wins; returning here skips the second pass.
                            return;
                        }
                    }
                }
            }

            // Strategy 2: If name-based search failed, try brute-force search all fields
            for (Class<?> currentClass = gui.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                // Checks every declared field regardless of its name, including those already
                // tried above. This costs a second read but finds a pane stored under a name
                // without message or log.
                for (Field f : currentClass.getDeclaredFields()) {
                    // Each field is wrapped on its own, so one field that cannot be made
                    // accessible or read is skipped instead of aborting the search.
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
     * Puts the pane into its expanded state through the first boolean field whose lowercased name
     * contains minimi or collapse, or equals expanded, and then stops. If no such field exists, it
     * tries public toggleMinimised and isMinimised methods. Errors are logged and never thrown.
     */
    private static void setMessagePaneExpanded(Object messagePane) {
        try {
            for (Class<?> currentClass = messagePane.getClass(); currentClass != null && currentClass != Object.class; currentClass = currentClass.getSuperclass()) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    // The name decides the value written: a field named expanded is set to true,
                    // while one containing minimi or collapse is set to false. A field whose name
                    // matches but whose type is not boolean is ignored, and the search goes on.
                    if (fieldName.contains("minimi") || fieldName.equals("expanded") || fieldName.contains("collapse")) {
                        f.setAccessible(true);
                        if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                            boolean currentValue = f.getBoolean(messagePane);
                            if (fieldName.contains("expand")) {
                                // Writes only when the value differs, so a pane that is already
                                // expanded is left untouched and no debug line is logged.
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
                            // Returns after the first boolean match even when no write was needed,
                            // so the method fallback below runs only when no suitable field
                            // exists.
                            return;
                        }
                    }
                }
            }

            try {
                // getMethod finds public methods only, including inherited ones. Both methods must
                // exist; otherwise the NoSuchMethodException is swallowed and nothing is toggled.
                Method toggleMethod = messagePane.getClass().getMethod("toggleMinimised");
                try {
                    Method isMinimisedMethod = messagePane.getClass().getMethod("isMinimised");
                    // toggleMinimised is called only when isMinimised reports true, so a pane that
                    // is already expanded is not collapsed by the toggle.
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

    /**
     * Maps a selectedButton index to its label; any index outside 0 to 3, such as -1 or 4, yields
     * Unknown.
     */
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
        try {
            // Looks only at fields declared on the object's own class, not inherited ones, unlike
            // findFieldInHierarchy. A primitive int field comes back boxed as Integer from get and
            // passes the check; a long or short field, a missing field, or any reflection failure
            // returns defaultValue.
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
        Class<?> currentClass = startClass;
        // Stops before Object, so fields of Object itself are never returned. For a name declared
        // at several levels, the nearest subclass's field wins because the loop returns on the
        // first hit. The returned Field is not made accessible, so callers must do that
        // themselves.
        while (currentClass != null && currentClass != Object.class) {
            try {
                return currentClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                currentClass = currentClass.getSuperclass();
            }
        }
        return null;
    }

    private static boolean isMoveLikeTile(Object tile) {
        if (tile == null) {
            return false;
        }

        // Matches by substring of the fully qualified runtime class name, so any class or package
        // path containing MoveTile, GimmickTile or DynamaxTile counts.
        String tileClassName = tile.getClass().getName();
        return tileClassName.contains("MoveTile")
                || tileClassName.contains("GimmickTile")
                || tileClassName.contains("DynamaxTile");
    }

    private static int countRenderableMoveTiles(Object[] tiles) {
        // A null or empty array gives 0, and isMoveLikeTile skips null entries. For example,
        // [MoveTile, null, GimmickTile, some other tile] counts 2.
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
        // True when at least one element is move-like; the count still scans the whole array after
        // the first hit.
        return countRenderableMoveTiles(tiles) > 0;
    }

    /**
     * Draw a themed tooltip box with a rounded border, gradient fill, sheen and accent lines.
     * Colors are in 0xAARRGGBB format (alpha in high byte).
     */
    private static void drawFancyTooltipBox(GuiGraphics graphics, int x, int y, int width, int height,
                                           int backgroundColor, int borderStart, int borderEnd) {
        // Every color is derived by blending the active battle log theme with a single accent
        // color, and each result then goes through withAlpha with a fixed value, from 84 for the
        // sheen up to 244 for the outer border.
        BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();

        // The accent sits 28% of the way from borderStart toward borderEnd, so borderStart
        // dominates.
        int accent = mixColors(borderStart, borderEnd, 0.28f);
        int outerBorder = withAlpha(mixColors(theme.borderHighlight(), accent, 0.42f), 244);
        // The lower border mixes in the accent darkened to 65% of its channel values, which gives
        // the bottom edge a deeper tone than the outer border.
        int lowerBorder = withAlpha(mixColors(theme.borderColor(), darkenColor(accent, 0.65f), 0.50f), 234);
        int fillTop = withAlpha(mixColors(theme.headerBgLight(), accent, 0.16f), 234);
        int fillBottom = withAlpha(mixColors(theme.panelBgBottom(), accent, 0.10f), 240);
        int sheen = withAlpha(mixColors(theme.headerText(), 0xFFFFFFFF, 0.34f), 84);
        int accentLine = withAlpha(mixColors(accent, 0xFFFFFFFF, 0.10f), 188);
        int innerShadow = withAlpha(mixColors(theme.panelBgBottom(), 0xFF05070C, 0.46f), 138);
        int accentTab = withAlpha(mixColors(accent, 0xFFFFFFFF, 0.04f), 206);

        // Layers are painted in order, and each later fill covers the earlier ones: the rounded
        // border box at full size, the gradient body inset by 1 pixel, a sheen strip along the
        // top, a 1-pixel shadow row at the bottom with the accent line just above it, and a
        // 2-pixel accent tab down the left side.
        drawRoundedGradientBox(graphics, x, y, width, height, outerBorder, lowerBorder, outerBorder, lowerBorder);
        // Example: x=10, y=20, width=100, height=30 fills x from 11 up to 109 and y from 21 up to
        // 49, end-exclusive, which leaves a 1-pixel ring of the border box visible on each side.
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, fillTop, fillBottom);
        // The sheen is inset 3 pixels on each side, 2 more than the body fill, and covers rows y+1
        // and y+2.
        graphics.fill(x + 3, y + 1, x + width - 3, y + 3, sheen);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, innerShadow);
        graphics.fill(x + 2, y + height - 3, x + width - 2, y + height - 2, accentLine);
        // The tab is drawn last, so it lies on top of the sheen and the accent line where they
        // overlap near the left edge.
        graphics.fill(x + 2, y + 2, x + 4, y + height - 2, accentTab);
    }

    /**
     * Darken a color by a percentage (0.0-1.0)
     */
    private static int darkenColor(int color, float factor) {
        // Scales red, green and blue by factor and keeps alpha unchanged. Results are truncated
        // and not clamped, so only factors from 0 to 1 keep each channel inside its byte. Example:
        // 0xFF806040 at 0.5 gives channels 0x40, 0x30 and 0x20, which packs to 0xFF403020.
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
        // Interpolates every channel linearly, alpha included, and truncates toward zero. Masking
        // after each shift removes the sign extension that >> brings when alpha is 0x80 or more.
        // Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give 127.5 per color channel, truncated to
        // 0x7F, so the result is 0xFF7F7F7F.
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        // A ratio outside 0 to 1 extrapolates and can push a channel outside 0 to 255, which then
        // spills into neighbouring bits when packed.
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
        // Sources are checked in order and the first true one returns: arrow key, W, the keyUp
        // binding, the GLFW gamepad, then the controller helpers. Keys are read as held state
        // rather than as presses, so the result stays true for as long as the key is down.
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
            // Only the up direction has this second fallback. Because isControlifyUp returns
            // false, an error in the controller helpers still reads as not pressed, as it does in
            // the other directions.
            try { return isControlifyUp(); } catch (Throwable e2) { return false; }
        }
    }

    /**
     * Same order as isUpPressed, using the down arrow, S and keyDown; any error from the
     * controller helpers counts as not pressed.
     */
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

    /**
     * Mirrors the other directions with the left arrow, A and keyLeft, then the gamepad and
     * controller checks.
     */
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

    /**
     * Uses the right arrow, D and keyRight, then the gamepad and controller checks; errors count
     * as not pressed.
     */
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
     * Enter, keypad Enter and Space are read straight from the window. The keyUse binding also
     * counts, followed by gamepad A and the controller A or SOUTH buttons.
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
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        // Check configured key (-1 means none)
        int backKey = BattleExtrasConfig.getBattleBackKey();
        // A configured key of -1 skips the keyboard test entirely. Unlike the other inputs, no
        // Minecraft keybinding is consulted here.
        if (backKey != -1 && GLFW.glfwGetKey(window, backKey) == GLFW.GLFW_PRESS) return true;
        // GLFW gamepad B button (index 1 in standard mapping)
        if (isGlfwGamepadButtonB()) return true;
        // Controller B button
        try {
            // Controller B or EAST counts as back; errors count as not pressed.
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
        // Scans slots 0 through GLFW_JOYSTICK_LAST inclusive and returns the lowest slot that is
        // both present and has a gamepad mapping, so with two pads connected only the lower slot
        // is read. Each gamepad helper below calls this afresh, so a pad plugged in mid-battle is
        // found on the next poll.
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
            // glfwGetGamepadState also returns false when the slot lost its mapping or
            // disconnected after the scan, and that case reads as not pressed.
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) == GLFW.GLFW_PRESS) return true;
            // GLFW reports stick axes from -1 to 1 with up as negative Y, so more than half
            // deflection upward counts: -0.7 passes, -0.3 does not.
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) < -0.5f) return true;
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
            // Positive Y beyond 0.5 is downward stick deflection; the band from -0.5 to 0.5 acts
            // as a dead zone.
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) > 0.5f) return true;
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
            // Negative X beyond -0.5 counts as left.
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) < -0.5f) return true;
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
            // Positive X beyond 0.5 counts as right.
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) > 0.5f) return true;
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
            // GLFW_GAMEPAD_BUTTON_A is the bottom face button in GLFW's standard gamepad layout.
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
            // GLFW_GAMEPAD_BUTTON_B is the right face button in the standard layout, matching the
            // EAST name checked in isBackPressed.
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
        try {
            // Reads the static CobblemonClient.battle field by name, hence get(null), and then
            // flips its minimised flag. A switch from minimised to shown with hideGui off opens a
            // new BattleGUI; every other path, including a missing battle or any reflection
            // failure, closes the current screen.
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

                // A battle that was minimised while hideGui is on also falls to the else branch:
                // the flag is cleared, but the screen is closed rather than opened.
                if (currentMinimised && !Minecraft.getInstance().options.hideGui) {
                    // Was minimised, now expanding - re-open BattleGUI if hideGui is OFF
                    Class<?> battleGUIClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.BattleGUI");
                    // BattleGUI is created through its no-argument constructor, which must exist;
                    // otherwise the call throws into the catch below.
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
            // On any failure the current screen is closed as well, matching the no-battle path.
            Minecraft.getInstance().setScreen(null);
        }
    }

    /**
     * Open the Cobblemon BattleGUI from the battle field.
     * Uses reflection to access CobblemonClient.battle.
     * Only opens if hide-gui is NOT enabled.
     */
    private static void openBattleGUI() {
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
                    // The new BattleGUI replaces whatever screen is currently open.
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
}
