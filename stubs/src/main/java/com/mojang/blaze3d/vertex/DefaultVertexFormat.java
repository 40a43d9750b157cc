// Stand-in for Mojang's DefaultVertexFormat (no renderer here): the vertex formats the mod draws with.
package com.mojang.blaze3d.vertex;

/**
 * These formats carry no elements, unlike Minecraft's.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
