// Stand-in for Minecraft's KeyMapping (the game is not served): a named key binding, down while the host
// holds its key.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean isDown() {
        return GLFW.glfwGetKey(0L, keyCode) == GLFW.GLFW_PRESS;
    }
}
