// Stand-in for Mojang's BufferUploader (no renderer here): a drawn mesh is recorded in the client's
// buffer source, with the shader texture (textured quads) or its colour.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;

public final class BufferUploader {
    private BufferUploader() {
    }

    /**
     * Only records a line in the buffer source; Minecraft uploads the mesh and draws it.
     */
    public static void drawWithShader(MeshData mesh) {
        String what = mesh.format() == DefaultVertexFormat.POSITION_TEX
                ? String.valueOf(RenderSystem.getShaderTexture(0)) : String.format("color #%08X", mesh.color());
        Minecraft.getInstance().renderBuffers().bufferSource().drawn().add("world quads x" + mesh.vertexCount() / 4 + " " + what);
    }
}
