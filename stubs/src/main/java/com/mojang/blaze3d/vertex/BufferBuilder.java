// Stand-in for Mojang's BufferBuilder (no renderer here): counts the vertices added and keeps their colour.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder {
    private final VertexFormat format;
    private int vertices;
    private int color = 0xFFFFFFFF;

    BufferBuilder(VertexFormat format) {
        this.format = format;
    }

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        vertices++;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        return this;
    }

    /**
     * Keeps one colour, the last one set, for the whole mesh; Minecraft's BufferBuilder stores one
     * for each vertex.
     */
    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        color = alpha << 24 | red << 16 | green << 8 | blue;
        return this;
    }

    public BufferBuilder setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("No vertices were added");
        }
        return new MeshData(format, vertices, color);
    }
}
