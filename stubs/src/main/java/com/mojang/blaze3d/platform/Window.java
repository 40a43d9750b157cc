// Stand-in for Mojang's Window (no window system here): an 854x480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private int screenWidth = 854;
    private int screenHeight = 480;
    private double guiScale = 2.0;

    public long getWindow() {
        return 1L;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(screenWidth / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(screenHeight / guiScale);
    }
}
