// Stand-in for Mojang's VertexFormat (no renderer here): what each vertex carries, and how they form shapes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Only QUADS here; Minecraft has more modes.
     */
    public enum Mode { QUADS }
}
