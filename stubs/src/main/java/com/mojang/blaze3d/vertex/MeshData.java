// Stand-in for Mojang's MeshData (no renderer here): a built vertex buffer.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, int vertexCount, int color) {
}
