package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import java.lang.reflect.Method;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class CustomBattleController {
    /**
     * Index into cachedTiles. A value outside its bounds is treated everywhere as no selection.
     */
    private static int selectedButton = 0;
    private static String currentSelectionType = "none";
    /**
     * Starts at 0, so before any close is recorded the 200 ms window in shouldSuppressJump has
     * long passed.
     */
    private static long battleGuiClosedTime = 0;

    // Cached visible tiles from BattleGUI
    private static Object[] cachedTiles = null;

    // Set when the back action toggled battle minimised mode
    private static boolean minimisedBackPressed = false;

    private static void goBack(Screen gui) {
        try {
            // The general menu and the initial "none" state have no back step, so back toggles
            // minimised mode instead and records that it did so in minimisedBackPressed.
            if (currentSelectionType.equals("general") || currentSelectionType.equals("none")) {
                // General menu - no back option
                CobblemonBattleInfoClient.debug("[CustomController] On main menu, toggling battle minimised mode");
                toggleBattleMinimised();
                minimisedBackPressed = true;
                return;
            }

            // Use reflection to access BattleGUI's actionSelection
            Object actionSelection = getActionSelection(gui);

            // Without an action selection there is nothing to step back from, so this is handled
            // like the main menu.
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

                    // getMethod needs an exact parameter match, and here it uses the runtime
                    // classes of actor and request. If the declared parameter types differ from
                    // those classes, the lookup throws and the back-button path runs.
                    if (actor != null && request != null) {
                        // Derive root action selection
                        java.lang.reflect.Method deriveMethod = battleGUI.getClass().getMethod(
                                "deriveRootActionSelection",
                                actor.getClass(),
                                request.getClass()
                        );
                        Object rootSelection = deriveMethod.invoke(battleGUI, actor, request);

                        // changeActionSelection is looked up with the direct superclass of the
                        // root selection. If its declared parameter type sits higher in the
                        // hierarchy, the lookup throws and the catch below falls through to the
                        // back button.
                        if (rootSelection != null) {
                            // Change to root action selection
                            java.lang.reflect.Method changeMethod = battleGUI.getClass().getMethod(
                                    "changeActionSelection",
                                    rootSelection.getClass().getSuperclass() // Get base class
                            );
                            changeMethod.invoke(battleGUI, rootSelection);
                            selectedButton = 0; // Reset to first option
                            CobblemonBattleInfoClient.debug("[CustomController] Went back to main menu!");
                            return;
                        }
                    }
                }
            } catch (Throwable t) {
                // Any reflection failure here is only logged, so the back-button attempt always
                // gets its turn.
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

                    // getX and getY must return a float, or the cast throws and this path is
                    // abandoned. The click lands 10 units right of and below the button's top-left
                    // corner, using mouse button 0.
                    float x = (float) getXMethod.invoke(backButton);
                    float y = (float) getYMethod.invoke(backButton);

                    // Click the back button
                    gui.mouseClicked(x + 10, y + 10, 0);
                    selectedButton = 0; // Reset to first option
                    CobblemonBattleInfoClient.debug("[CustomController] Clicked back button at ({}, {})", x, y);
                    return;
                }
            } catch (Throwable t) {
                CobblemonBattleInfoClient.debug("[CustomController] Back button click failed: {}", t.getMessage());
            }

            // Both strategies failed. The menu and selectedButton are left unchanged.
            CobblemonBattleInfoClient.debug("[CustomController] Could not go back");

        } catch (Throwable t) {
            // Errors are logged and never propagate to the caller.
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error going back: {}", t.getMessage());
        }
    }

    /**
     * Helper method to check if a controller button is pressed using MidnightControls InputManager
     */
    private static boolean isControllerButtonPressed(String buttonName) {
        try {
            // Use InputManager.isButtonPressed() static method
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            Class<?> controllerButton = Class.forName("eu.midnightdust.midnightcontrols.client.enums.ControllerButton");

            // Get the ControllerButton enum value
            Object button = Enum.valueOf((Class<Enum>) controllerButton, buttonName);

            // Call isButtonPressed
            java.lang.reflect.Method method = inputManager.getMethod("isButtonPressed", controllerButton);
            // Any failure returns false, such as the controller mod classes being absent or
            // buttonName not being a ControllerButton constant. The method is static, hence the
            // null receiver.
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
            // Negative stick Y means up. The 0.5 threshold ignores small deflections, and exactly
            // -0.5 still counts as centred.
            return y < -0.5f; // Threshold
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
            return y > 0.5f;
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
            return x < -0.5f;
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
            return x > 0.5f;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Check if a specific move tile is currently controller-selected.
     */
    public static boolean isTileControllerSelected(Object tile) {


        // With controller navigation off, no tile is ever reported as selected.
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
            // This is an identity comparison, so the caller must pass the same tile instance that
            // was cached.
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

                // All four values must be strictly positive, so a tile at x or y of 0 yields null
                // rather than a position.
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
        // Moves mode is inferred only from the cached tiles, so it follows whatever was last
        // cached.
        return hasRenderableMoveTiles(cachedTiles);
    }

    /**
     * Get the selected tile index within the visible move list, or -1.
     */
    public static int getSelectedTileIndex() {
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

            // This converts raw window pixels to GUI-scaled coordinates. For example, at a width
            // of 1920 with a scaled width of 480, a mouse x of 800 becomes 200.
            double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            for (Object tile : cachedTiles) {
                if (tile == null) continue;

                int x = getTileX(tile);
                int y = getTileY(tile);
                int w = getTileWidth(tile);
                int h = getTileHeight(tile);

                // The edges are inclusive, so a point on the right or bottom border still counts
                // as hovering.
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
        // This is wall-clock time, compared against System.currentTimeMillis in
        // shouldSuppressJump.
        battleGuiClosedTime = System.currentTimeMillis();
    }

    private static boolean wasInBattleForJump = false;

    /**
     * Check if jump should be suppressed (during battle OR recently closed battle).
     * Also tracks battle close transitions internally.
     */
    public static boolean shouldSuppressJump() {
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
        // The flag is updated before any return, so each in-to-out transition stamps the close
        // time once. The end of a battle is only noticed if this method runs while it happens.
        wasInBattleForJump = inBattle;

        // Suppress if battle GUI is open
        if (mc.screen != null && isBattleGUI(mc.screen)) {
            return true;
        }

        // If in battle, always suppress
        if (inBattle) {
            // Past this point there is no battle, and jump stays suppressed for 200 ms after the
            // close time. For example, a close at t=1000 blocks jumping until t=1199.
            return true;
        }

        // If battle GUI was closed recently, suppress jump
        return System.currentTimeMillis() - battleGuiClosedTime < 200;
    }

}
