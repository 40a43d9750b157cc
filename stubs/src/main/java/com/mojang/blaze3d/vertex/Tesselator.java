// Stand-in for Mojang's Tesselator (no renderer here): hands out a fresh vertex buffer.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the mode, unlike Minecraft.
     */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(format);
    }
}
