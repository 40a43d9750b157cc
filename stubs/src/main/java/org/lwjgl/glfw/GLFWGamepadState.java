// Stand-in for LWJGL's GLFWGamepadState (no device here): a gamepad's buttons and axes, all at rest.
package org.lwjgl.glfw;

public class GLFWGamepadState {
    private final byte[] buttons = new byte[15];
    private final float[] axes = new float[6];

    public static GLFWGamepadState create() {
        return new GLFWGamepadState();
    }

    public byte buttons(int index) {
        return buttons[index];
    }

    public float axes(int index) {
        return axes[index];
    }
}
