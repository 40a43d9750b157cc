// Stand-in for Minecraft's MouseHandler (the game is not served): the cursor position in window pixels,
// moved by the host example.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    /**
     * Always false here, unlike Minecraft, where grabbing the mouse sets it.
     */
    private boolean mouseGrabbed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** The host moves the cursor. */
    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
