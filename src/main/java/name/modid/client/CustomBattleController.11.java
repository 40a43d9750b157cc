/*
 * Keeps one static selection index over the battle screen's option tiles and moves it with
 * arrow-style navigation, then turns it into a click on the selected tile. How the index maps to a
 * grid depends on the current selection type. "general" is a plain two-column grid. "moves" is a
 * move grid followed by Back and then gimmick buttons. "switch" is a Pokémon grid with Back as the
 * last index. "target" uses its own column count. activateButton looks up the tile at the index
 * and tries the tile's own handlers by reflection in a fixed order before clicking the screen at
 * the tile's centre; if no usable tile exists it computes a position from layout constants. All
 * state is shared static fields, so selectedButton, currentSelectionType, maxButtons and
 * numMoveTiles must describe the screen currently shown for the index arithmetic to land on real
 * tiles.
 */
package name.modid.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Custom keyboard navigation controller for Cobblemon battles
 */
public class CustomBattleController {

    // Navigation state
    private static int selectedButton = 0;
    /**
     * Selects the layout rules in every navigate method and in getGridColumns; any value outside
     * the listed ones, including "none", is handled like the plain two-column grid.
     */
    private static String currentSelectionType = "none"; // "general", "moves", "switch", "target"
    /**
     * Total number of selectable indexes on the current screen. In "moves" this counts the move
     * tiles, Back and the gimmicks; in "switch" it counts the Pokémon tiles plus Back as the final
     * index.
     */
    private static int maxButtons = 4;
    // Number of actual move tiles for the current move selection
    private static int numMoveTiles = 4;
    // Number of columns in the tile grid for target selection
    private static int targetGridColumns = 2;

    /**
     * Stamped with System.currentTimeMillis() by the navigate methods whenever they assign
     * selectedButton; activateButton resets the index to 0 without touching it.
     */
    private static long lastNavigationTime = 0;

    // Grid columns for the current selection type
    private static int getGridColumns() {
        // Every layout except "target" is two columns wide. For "target", Math.max(1, ...) keeps a
        // zero or negative column count from causing a division by zero in the / and % arithmetic
        // of the navigate methods.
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
     * Moves one row up. In "moves" and "switch", pressing up from the buttons below the grid jumps
     * to the leftmost tile of the last grid row; everywhere else the top row is a hard edge with
     * no wrap-around.
     */
    private static void navigateUp() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // From Back (left) or Gimmick (right) jump to the bottom-left move
            int bottomMoveRow = (numMoveTiles - 1) / cols;
            // Java integer division truncates toward zero, so with 3 moves and 2 columns
            // bottomMoveRow is 2/2 = 1 and the target is index 2. With 0 moves, (−1)/2 is 0,
            // giving index 0, which the check below rejects.
            int bottomLeftMove = bottomMoveRow * cols;
            // Only false when there are no move tiles, in which case the selection falls back to
            // index 0.
            if (bottomLeftMove < numMoveTiles) {
                selectedButton = bottomLeftMove;
            } else {
                selectedButton = 0;
            }
            lastNavigationTime = System.currentTimeMillis();
        } else if (currentSelectionType.equals("switch")) {
            // From Back jump to bottom-left Pokémon if possible
            int backButtonIndex = maxButtons - 1;
            // Back is assumed to be the last index, so every index before it is a Pokémon tile.
            // For example, maxButtons = 7 gives six Pokémon at 0–5 and Back at 6.
            int numPokemonTiles = backButtonIndex; // exclude Back from Pokémon count
            if (selectedButton == backButtonIndex) {
                // With six Pokémon and 2 columns, bottomPokemonRow is 5/2 = 2, so up from Back
                // lands on index 4, the left tile of the third row.
                int bottomPokemonRow = (numPokemonTiles - 1) / cols;
                int bottomLeftPokemon = bottomPokemonRow * cols;
                if (bottomLeftPokemon < numPokemonTiles) {
                    selectedButton = bottomLeftPokemon;
                } else {
                    selectedButton = 0;
                }
                lastNavigationTime = System.currentTimeMillis();
            } else {
                // Up from a Pokémon tile is a plain row step. From the top row the result is
                // negative, so the selection stays where it is.
                int newButton = selectedButton - cols;
                if (newButton >= 0) {
                    selectedButton = newButton;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
        } else {
            // Default grid behavior
            int newButton = selectedButton - cols;
            // Same top-edge rule as above: indexes in the first row have no row above them, so the
            // press is ignored.
            if (newButton >= 0) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] UP -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * Moves one row down. In "moves" the bottom move row leads to Back or a gimmick, and pressing
     * down from Back or a gimmick does nothing. In "switch" the last Pokémon row leads to Back,
     * and pressing down from Back does nothing.
     */
    private static void navigateDown() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves")) {
            int row = selectedButton / cols;
            int col = selectedButton % cols;
            // Row index of the last row that holds at least one move; with 4 moves and 2 columns
            // this is 3/2 = 1.
            int bottomMoveRow = (numMoveTiles - 1) / cols;

            // Indexes at or beyond numMoveTiles are Back and the gimmicks, which have nothing
            // below them, so the whole branch is skipped for them.
            if (selectedButton < numMoveTiles) {
                if (row == bottomMoveRow) {
                    // From bottom row move: jump to Back (left column) or Gimmick (right column), else Back
                    int backButtonIndex = numMoveTiles;
                    // Gimmicks start right after Back. With 4 moves, Back is 4 and the first
                    // gimmick is 5, and it exists only when maxButtons is at least 6.
                    int firstGimmickIndex = numMoveTiles + 1;
                    // The left column always goes to Back, without checking maxButtons, so this
                    // relies on a Back button always following the moves.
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
                    // From a non-bottom row, step down one row. With 3 moves, down from index 1
                    // gives 3, which is past the last move, so the selection goes to Back at index
                    // 3 instead of an empty cell.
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
            // Pressing down from Back (index numPokemonTiles) is ignored because only Pokémon
            // indexes pass the check below.
            int numPokemonTiles = backButtonIndex;
            if (selectedButton < numPokemonTiles) {
                int newButton = selectedButton + cols;
                // With six Pokémon and 2 columns, down from 4 or 5 gives 6 or 7, neither below 6,
                // so both land on Back at 6.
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
            // Plain grid step used for "general" and "target"; the bottom row stays put because
            // the next row would reach maxButtons or beyond.
            int newButton = selectedButton + cols;
            if (newButton < maxButtons) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] DOWN -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * Moves one column left without wrapping. Among the buttons after the moves, left steps one
     * index at a time toward Back and stops there, so Back never leads back into the move grid.
     */
    private static void navigateLeft() {
        int cols = getGridColumns();
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // Only Back (at numMoveTiles) and gimmicks after it
            int backButtonIndex = numMoveTiles;
            // A gimmick index is always greater than Back, so it can step left; Back itself fails
            // this test and stays selected.
            if (selectedButton > backButtonIndex) {
                selectedButton--; // move towards Back
                lastNavigationTime = System.currentTimeMillis();
            }
        } else {
            // Column 0 is the left edge in every grid, so only indexes with a non-zero column can
            // step left by one.
            if (selectedButton % cols > 0) {
                selectedButton--;
                lastNavigationTime = System.currentTimeMillis();
            }
        }
        CobblemonBattleInfoClient.debug("[CustomController] LEFT -> Button {} (type: {})", selectedButton, currentSelectionType);
    }

    /**
     * Moves one column right without wrapping. From Back, right walks through the gimmicks up to
     * the last index. Inside the move grid, right stays within the row, except that a lone move in
     * the last row can jump to the first gimmick.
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
            // The column test stops the step at the end of a row, and the count test stops it at a
            // missing neighbour in a short last row.
            if (col + 1 < cols && rightNeighbor < numMoveTiles) {
                // Normal right move within moves
                selectedButton = rightNeighbor;
                lastNavigationTime = System.currentTimeMillis();
            } else if (col == 0 && row == bottomMoveRow && numMoveTiles % cols == 1) {
                // Lone bottom-left move -> jump to first gimmick if it exists
                int firstGimmickIndex = numMoveTiles + 1;
                // With 3 moves and 2 columns, index 2 is alone in row 1 (3 % 2 == 1) and index 3
                // is Back, so right jumps to the first gimmick at 4 only if maxButtons is at least
                // 5; otherwise nothing happens.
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
     * Clicks whatever the selected index stands for. Back and gimmick buttons get their own
     * handler chains and always return afterwards. "moves" clicks the screen directly, "switch"
     * tries the tile's onClick first, and every type then falls through a shared chain of tile
     * handlers ending with a screen click. If no tile matches the index, or anything throws, the
     * index is clicked through activateButtonFallback.
     */
    private static void activateButton(Screen gui) {
        try {
            // First, discover tiles
            Object[] tiles = findBattleOptionTiles(gui);
            // If we're in the root action grid and Run is selected, mark GUI as closing immediately
            if ("general".equals(currentSelectionType) && selectedButton == 3) {
                // Index 3 of the root action grid is treated as Run. The GUI is marked closed
                // before the click is attempted, so the mark is set even if the click later fails.
                setBattleGuiClosed();
                CobblemonBattleInfoClient.debug("[CustomController] Run button clicked, marking GUI closed for jump suppression");
            }
            // A null tile array, an index past its end, or a null slot skips all tile-based
            // clicking and goes to the static-layout fallback at the end.
            if (tiles != null && selectedButton < tiles.length && tiles[selectedButton] != null) {
                Object selectedTile = tiles[selectedButton];
                
                // Calculate clicking position
                int x = getTileX(selectedTile);
                // Tile geometry is read before any click. An exception here lands in the outer
                // catch, which also ends in the static-layout fallback.
                int y = getTileY(selectedTile);
                int width = getTileWidth(selectedTile);
                int height = getTileHeight(selectedTile);
                // Integer division rounds the half-size down; for example x = 6 and width = 139
                // give centerX = 6 + 69 = 75.
                int centerX = x + width / 2;
                int centerY = y + height / 2;
                
                CobblemonBattleInfoClient.debug("[CustomController] ACTIVATE {} at tile ({}, {}) type: {}", selectedButton, x, y, currentSelectionType);
                
                // Set by whichever strategy first succeeds; each later strategy runs only while it
                // is still false.
                boolean clicked = false;
                
                // Special handling for Back button - prioritize onClick() and event handlers
                if (isBackButton(selectedTile)) {
                    // Back counts as handled once onClick or an onClick handler returns without
                    // throwing, but mouseClicked and mousePrimaryClicked count only when they
                    // return Boolean true. If none succeeds, goBack(gui) is called.
                    boolean backHandled = false;
                    // 1) Try direct onClick() if available
                    try {
                        // getMethod finds only public methods, including inherited ones; a missing
                        // method throws and is swallowed, so the next strategy is tried.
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
                            // A false or non-Boolean result means the tile did not take the click,
                            // so the following strategies still run.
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
                            // The returned handler is called through a public no-argument invoke
                            // method; a null handler leaves backHandled false.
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
                    // Back always ends here, so the generic click chain below never runs for it,
                    // whether or not any strategy worked.
                    return;
                }
                
                // Special handling for gimmick buttons
                if (isGimmickButton(selectedTile)) {
                    // Gimmicks are toggles rather than clicks. The preferred path keeps the other
                    // gimmicks off and swaps the move tiles the screen shows, and the fallbacks
                    // below only try to get the button itself activated.
                    boolean gimmickHandled = false;
                    CobblemonBattleInfoClient.debug("[CustomController] Activating gimmick button: {}", selectedTile.getClass().getName());
                    
                    // Get ActionSelection to update both toggle state and move tiles
                    Object actionSelection = getActionSelection(gui);
                    // Without an ActionSelection, the toggle-and-swap path is skipped and only the
                    // single-button fallbacks below run.
                    if (actionSelection != null) {
                        try {
                            // Step 1: Ensure only ONE gimmick is active at a time
                            Method getGimmickButtons = actionSelection.getClass().getMethod("getGimmickButtons");
                            Object buttons = getGimmickButtons.invoke(actionSelection);
                            if (buttons instanceof List<?>) {
                                List<?> buttonList = (List<?>) buttons;
                                for (Object button : buttonList) {
                                    // Reference comparison: only the exact tile object being
                                    // activated is left untouched.
                                    if (button != selectedTile) {
                                        try {
                                            // Failures are caught per button, so one button
                                            // without setToggled does not stop the others from
                                            // being switched off.
                                            Method setToggled = button.getClass().getMethod("setToggled", boolean.class);
                                            setToggled.invoke(button, false);
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }
                            
                            // Step 2: Toggle this gimmick
                            Method toggleMethod = selectedTile.getClass().getMethod("toggle");
                            // The value returned by toggle is taken as the new state; a
                            // non-Boolean result counts as off and selects the base tiles.
                            Object toggleResult = toggleMethod.invoke(selectedTile);
                            boolean isToggled = toggleResult instanceof Boolean && (Boolean) toggleResult;
                            
                            // Step 3: Update ActionSelection's move tiles based on toggle state
                            Method setMoveTiles = actionSelection.getClass().getMethod("setMoveTiles", List.class);
                            if (isToggled) {
                                // Toggle is ON - use this gimmick's tiles
                                Method getTiles = selectedTile.getClass().getMethod("getTiles");
                                Object gimmickTiles = getTiles.invoke(selectedTile);
                                // While the gimmick is on, the screen's move tiles become the
                                // gimmick's own tile list; switching it off restores getBaseTiles.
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
                        // Fallback order for gimmicks: toggle, onClick, mouseClicked,
                        // mousePrimaryClicked, the onClick handler, then a click on the screen.
                        // Each step runs only if all earlier ones failed.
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
                            // Counts as success as soon as the call returns, regardless of its
                            // return value; only an exception leaves the gimmick unhandled.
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
                    // A gimmick that no strategy could activate is logged and dropped; unlike
                    // other tiles it never reaches the static-layout fallback.
                    CobblemonBattleInfoClient.LOGGER.warn("[CustomController] Failed to activate gimmick button");
                    return;
                }

                // Special-handling for moves selection: route directly through gui.mouseClicked
                if (currentSelectionType.equals("moves")) {
                    try {
                        // Move tiles are clicked through the screen at the tile centre. Success
                        // means only that no exception was thrown, and the selection then resets
                        // to the first move.
                        gui.mouseClicked(centerX, centerY, 0);
                        clicked = true;
                        // After activating a move, return to top-left by default
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] moves gui.mouseClicked routing succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] moves gui.mouseClicked routing failed: {}", t.getMessage());
                    }
                }

                // Reached for switch tiles, and for moves when the screen click threw.
                if (!clicked && currentSelectionType.equals("switch")) {
                    // Remember the selected Pokémon from the tile
                    rememberSwitchSelectionFromTile(selectedTile);
                    
                    // For Pokemon switch: try direct onClick first
                    try {
                        Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                        // Any normal return from onClick counts as the switch being made, and the
                        // selection resets to index 0.
                        onClickMethod.invoke(selectedTile);
                        clicked = true;
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] onClick() succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] onClick() failed: {}", t.getMessage());
                    }
                }
                // Shared chain for every type not yet handled. A tile handler counts only when it
                // returns true, the onClick handler only when it is non-null, and each success
                // resets the selection to 0.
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
                        // Last tile-based attempt: a screen click at the tile centre that counts
                        // as success unless it throws.
                        gui.mouseClicked(centerX, centerY, 0);
                        clicked = true;
                        selectedButton = 0;
                        CobblemonBattleInfoClient.debug("[CustomController] gui.mouseClicked fallback succeeded!");
                    } catch (Throwable t) {
                        CobblemonBattleInfoClient.debug("[CustomController] gui.mouseClicked failed: {}", t.getMessage());
                    }
                }
                
                // Only a throwing screen click leaves clicked false here, and that case continues
                // into the static-layout fallback below.
                if (clicked) {
                    return;
                }
            }
            
            // If we couldn't find the tile or it is invalid, fallback to static grid click
            CobblemonBattleInfoClient.debug("[CustomController] Using fallback click for button {}", selectedButton);
            activateButtonFallback(gui);
            
        } catch (Throwable t) {
            // Catches failures anywhere above, including tile lookup and geometry getters, and
            // then still attempts the static-layout click.
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to activate button", t);
            // Fallback to static click
            activateButtonFallback(gui);
        }
    }
    
    /**
     * Computes where the selected index would sit in a fixed two-column, two-row layout anchored
     * to the bottom of the scaled window, and clicks the screen there. Built-in defaults are used
     * unless the screen class and the tile class expose matching static constants.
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
                // Constants are read from the runtime class of the screen passed in.
                // getDeclaredField does not search superclasses, so fields declared only in a
                // parent class are not found and the defaults stay.
                Class<?> battleGUIClass = gui.getClass();
                Field rootXField = battleGUIClass.getDeclaredField("OPTION_ROOT_X");
                rootXField.setAccessible(true);
                // get(null) reads a static field, and the Integer cast unboxes it. All four reads
                // share one try, so the first missing field stops the rest while values already
                // read are kept.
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
                // Tile size comes from the tile class looked up by name; if the class or either
                // field is missing, the 139 by 39 defaults remain.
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
            // Always two columns, whatever the selection type. Indexes 4 and above give row 2 or
            // more, which the branch below treats like the top row.
            int row = selectedButton / 2;  // 0 for top row, 1 for bottom row
            int col = selectedButton % 2;   // 0 for left column, 1 for right column
            
            // Calculate Y position
            int y;
            // The bottom row ends 10 scaled pixels above the window's bottom edge. With a scaled
            // height of 240 it ends at 230, so row 1 starts at 191 and the top row at 230 − 39 − 3
            // − 39 = 149.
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
            // With default values, index 3 (row 1, column 1) gives x = 6 + 142 = 148, centerX =
            // 148 + 69 = 217 and centerY = 191 + 19 = 210 on a 240-high window.
            int centerY = y + TILE_HEIGHT / 2;
            
            CobblemonBattleInfoClient.debug("[CustomController] Fallback ACTIVATE {} at ({}, {})", 
                getButtonName(selectedButton), centerX, centerY);
            
            // The computed point is clicked as a left button (0) through the same screen
            // mouseClicked entry point used elsewhere.
            invokeMouseClicked(gui, centerX, centerY, 0);
            
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Fallback activation failed", t);
        }
    }
    
    /**
     * Passes the click straight to the screen. Any exception is logged with its message only, so a
     * failing click does not reach the caller.
     */
    private static void invokeMouseClicked(Screen gui, double x, double y, int button) {
        try {
            // Direct mouseClicked call on the screen
            gui.mouseClicked(x, y, button);
            CobblemonBattleInfoClient.debug("[CustomController] mouseClicked({}, {}, {}) called successfully", x, y, button);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Failed to invoke mouseClicked: {}", t.getMessage());
        }
    }
}
