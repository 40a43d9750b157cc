// Stand-in for Mojang's NativeImage (no renderer here): an image's pixels, in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /**
     * Unlike Minecraft's, there is no bounds check here: columns past the width wrap into the next
     * row.
     */
    public void fillRect(int x, int y, int width, int height, int color) {
        for (int row = y; row < y + height; row++) {
            java.util.Arrays.fill(pixels, row * this.width + x, row * this.width + x + width, color);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
