/*
 * Intercepts key presses on any screen whose runtime class name contains "BattleGUI" and swallows
 * the arrow keys and Tab, so the battle screen's own key handling never sees them. The static
 * helpers treat the four battle action buttons as a two-by-two grid indexed 0 to 3, held in the
 * shared selectedButton field. The navigate methods step that index within the grid, and the mouse
 * helpers turn it into a button's centre point using layout fields read from the screen. Optional
 * fields and classes are reached by reflection, with a default when they are absent.
 */
package name.modid.mixin.client;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class BattleGUIKeyboardMixin {

    /**
     * Index of the highlighted button: 0 and 1 form the top row and 2 and 3 the bottom row, left
     * before right. It is static, so one value is shared by every screen instance.
     */
    @Unique private static int selectedButton = 0;
    @Unique private static boolean wasInBattle = false;
    /**
     * Fixed button size in GUI pixels; unlike the offsets and spacings, it is not read from the
     * screen.
     */
    @Unique private static final int BUTTON_WIDTH = 71;
    @Unique private static final int BUTTON_HEIGHT = 23;

    static {
        // Any failure in the debug call is swallowed, so logging can never make loading this class
        // fail.
        try {
            CobblemonBattleInfoClient.debug("[ControllerMixin] BattleGUIKeyboardMixin loaded");
        } catch (Throwable ignored) {}
    }

    @Inject(method = "keyPressed(III)Z", at = @At("HEAD"), cancellable = true)
    private void onKeyPressed(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a Screen subtype at compile
        // time; at runtime this is the target screen.
        Screen self = (Screen)(Object)this;
        if (!self.getClass().getName().contains("BattleGUI")) {
            return;
        }

        if (keyCode != GLFW.GLFW_KEY_UP && keyCode != GLFW.GLFW_KEY_DOWN &&
                keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT &&
                keyCode != GLFW.GLFW_KEY_TAB) {
            return;
        }

        // Setting a return value cancels the original keyPressed and reports the key as handled.
        // Every other key, and every other screen, reaches the normal handler.
        cir.setReturnValue(true);
    }

    @Unique private static void navigateUp() {
        // The top row has nothing above it, so indices 0 and 1 stay as they are.
        if (selectedButton == 2) {
            selectedButton = 0;
        } else if (selectedButton == 3) {
            selectedButton = 1;
        }
        CobblemonBattleInfoClient.debug("[Controller] UP -> {}", getButtonName(selectedButton));
    }

    /**
     * Steps off the grid are ignored in every direction; for example, DOWN from 2 leaves the index
     * at 2.
     */
    @Unique private static void navigateDown() {
        if (selectedButton == 0) {
            selectedButton = 2;
        } else if (selectedButton == 1) {
            selectedButton = 3;
        }
        CobblemonBattleInfoClient.debug("[Controller] DOWN -> {}", getButtonName(selectedButton));
    }

    @Unique private static void navigateLeft() {
        if (selectedButton == 1) {
            selectedButton = 0;
        } else if (selectedButton == 3) {
            selectedButton = 2;
        }
        CobblemonBattleInfoClient.debug("[Controller] LEFT -> {}", getButtonName(selectedButton));
    }

    @Unique private static void navigateRight() {
        if (selectedButton == 0) {
            selectedButton = 1;
        } else if (selectedButton == 2) {
            selectedButton = 3;
        }
        CobblemonBattleInfoClient.debug("[Controller] RIGHT -> {}", getButtonName(selectedButton));
    }

    @Unique private static void moveMouseToButton(Screen gui) {
        try {
            int rootX = getFieldInt(gui, "OPTION_ROOT_X", 32);
            int verticalOffset = getFieldInt(gui, "OPTION_VERTICAL_OFFSET", 19);
            int horizontalSpacing = getFieldInt(gui, "OPTION_HORIZONTAL_SPACING", 4);
            int verticalSpacing = getFieldInt(gui, "OPTION_VERTICAL_SPACING", 4);
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();

            // For example, index 3 gives row 1 and column 1, the bottom-right button.
            int row = selectedButton / 2;
            int col = selectedButton % 2;
            int x = rootX + col * (BUTTON_WIDTH + horizontalSpacing) + (BUTTON_WIDTH / 2);
            // Row 1 sits verticalOffset above the bottom edge and row 0 one button height plus
            // spacing higher. With the defaults and BUTTON_HEIGHT / 2 = 11, the centres are at
            // screenHeight - 30 and screenHeight - 57, and the x centres are 67 and 142.
            int y = screenHeight - verticalOffset - (1 - row) * (BUTTON_HEIGHT + verticalSpacing) - (BUTTON_HEIGHT / 2);

            gui.mouseMoved(x, y);
        } catch (Throwable ignored) {
        }
    }

    @Unique private static void activateButton(Screen gui) {
        try {
            int rootX = getFieldInt(gui, "OPTION_ROOT_X", 32);
            int verticalOffset = getFieldInt(gui, "OPTION_VERTICAL_OFFSET", 19);
            int horizontalSpacing = getFieldInt(gui, "OPTION_HORIZONTAL_SPACING", 4);
            int verticalSpacing = getFieldInt(gui, "OPTION_VERTICAL_SPACING", 4);
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();

            // Uses the same geometry as moveMouseToButton; the click is then sent with button 0,
            // the primary mouse button, at that centre.
            int row = selectedButton / 2;
            int col = selectedButton % 2;
            int x = rootX + col * (BUTTON_WIDTH + horizontalSpacing) + (BUTTON_WIDTH / 2);
            int y = screenHeight - verticalOffset - (1 - row) * (BUTTON_HEIGHT + verticalSpacing) - (BUTTON_HEIGHT / 2);

            CobblemonBattleInfoClient.debug("[Controller] ACTIVATE {} at ({}, {})", getButtonName(selectedButton), x, y);

            gui.mouseClicked(x, y, 0);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.error("[Controller] Failed to activate button", t);
        }
    }

    @Unique private static String getButtonName(int index) {
        return switch (index) {
            case 0 -> "Fight";
            case 1 -> "Bag";
            case 2 -> "Switch";
            case 3 -> "Run";
            default -> "Unknown";
        };
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones.
     * A missing field, a non-Integer value or an access failure all yield defaultValue.
     */
    @Unique private static int getFieldInt(Object obj, String fieldName, int defaultValue) {
        try {
            java.lang.reflect.Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(obj);
            return value instanceof Integer ? (Integer)value : defaultValue;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * The controller classes are looked up by name, so this runs whether or not that library is
     * present. buttonName must match a ControllerButton constant exactly. A missing library, an
     * unknown name or any other failure gives false.
     */
    @Unique private static boolean isControllerButtonPressed(String buttonName) {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            Class<?> controllerButton = Class.forName("eu.midnightdust.midnightcontrols.client.enums.ControllerButton");
            java.lang.reflect.Method valueOf = controllerButton.getMethod("valueOf", String.class);
            Object button = valueOf.invoke(null, buttonName);
            java.lang.reflect.Method method = inputManager.getMethod("isButtonPressed", controllerButton);
            return (Boolean)method.invoke(null, button);
        } catch (Throwable t) {
            return false;
        }
    }
}
