package name.modid.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class CustomBattleController {

    private static int selectedButton = 0;
    private static String currentSelectionType = "none";
    private static String lastActionSelectionClassName = "";

    private static int maxButtons = 4;
    private static int numMoveTiles = 4;
    private static int targetGridColumns = 2;

    private static Object[] cachedTiles = null;
    private static Screen cachedScreen = null;
    private static Object cachedActionSelection = null;
    private static long cachedTilesExpiresAt = 0L;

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
            if (gui == cachedScreen && actionSelection == cachedActionSelection && cachedTiles != null && cachedTiles.length > 0 && cachedTilesExpiresAt >= now) {
                return cachedTiles;
            }

            String selectionClassName = actionSelection.getClass().getName();
            boolean selectionChanged = !selectionClassName.equals(lastActionSelectionClassName);

            if (selectionClassName.contains("GeneralActionSelection")) {
                currentSelectionType = "general";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                maxButtons = 4;

            } else if (selectionClassName.contains("MoveSelection")) {
                currentSelectionType = "moves";
                tiles = getTilesFromSelection(actionSelection, "getMoveTiles");
                if (tiles.isEmpty()) {
                    tiles = getTilesFromSelection(actionSelection, "getBaseTiles");
                }

                numMoveTiles = tiles.size();

                if (!tiles.isEmpty()) {
                    Object[] sorted = sortTilesByPosition(tiles);
                    tiles.clear();
                    for (Object t : sorted) {
                        if (t != null) tiles.add(t);
                    }
                    numMoveTiles = tiles.size();
                }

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
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                Object backButton = getBackButton(actionSelection);
                if (backButton != null) {
                    tiles.add(backButton);
                }
                maxButtons = tiles.size();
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

                if (currentSelectionType.equals("general")) {
                    result = sortTilesByPosition(tiles);
                } else if (currentSelectionType.equals("target")) {
                    result = sortTilesTopToBottomLeftToRight(tiles);
                } else {
                    result = tiles.toArray();
                }

                if (currentSelectionType.equals("target")) {
                    targetGridColumns = calculateTargetGridColumns(result);
                    if (selectionChanged) {
                        selectedButton = 0;
                    }
                }

                if (selectedButton >= result.length && result.length > 0) {
                    selectedButton = 0;
                }

                cachedTiles = result;
                cachedScreen = gui;
                cachedActionSelection = actionSelection;
                cachedTilesExpiresAt = now + 50L;
                rebuildTileSnapshotCache(result);
                lastActionSelectionClassName = selectionClassName;

                return result;
            }

            lastActionSelectionClassName = selectionClassName;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[CustomController] Error finding tiles: {}", t.getMessage());
        }

        clearTileCaches();
        return null;
    }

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

    private static Object getGimmickButton(Object actionSelection) {
        try {
            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButtons");
                Object buttons = method.invoke(actionSelection);
                if (buttons instanceof List<?> buttonList && !buttonList.isEmpty()) {
                    Object firstButton = buttonList.get(0);
                    return firstButton;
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

        int centerY = y + (height - font.lineHeight) / 2;
        float arrowScale = 1.2f;

        if (isLeftColumn) {
            int arrowWidth = (int)(font.width(leftArrow) * arrowScale);
            int leftArrowX = x - arrowWidth - 4 + (int)bobOffset;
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
}
