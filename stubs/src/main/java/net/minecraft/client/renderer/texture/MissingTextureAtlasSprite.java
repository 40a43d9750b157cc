// Stand-in for Minecraft's MissingTextureAtlasSprite (no renderer here): the texture shown for a missing one.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MissingTextureAtlasSprite {
    private static DynamicTexture texture;

    private MissingTextureAtlasSprite() {
    }

    public static DynamicTexture getTexture() {
        if (texture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            image.fillRect(0, 0, 16, 16, 0xFFF800F8);
            texture = new DynamicTexture(image);
        }
        return texture;
    }
}
