// Stand-in for Minecraft's KeyMapping (the game is not served): a key binding with its default key. It is
// down while the host holds its key; the host counts a click when that key goes down with no screen open,
// and the mod consumes the clicks.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    /**
     * Ignores the scancode, which Minecraft compares for keys bound by scancode.
     */
    public boolean matches(int keysym, int scancode) {
        return keysym == keyCode;
    }

    public boolean isDown() {
        return GLFW.glfwGetKey(0L, keyCode) == GLFW.GLFW_PRESS;
    }

    /** The host: the key went down while no screen was open. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
