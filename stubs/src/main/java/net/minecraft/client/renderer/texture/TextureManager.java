// Stand-in for Minecraft's TextureManager (no renderer here): the textures registered under their names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture defaultTexture) {
        return textures.getOrDefault(location, defaultTexture);
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        // Unlike Minecraft, a texture replaced here is not closed.
        textures.put(location, texture);
    }

    public void release(ResourceLocation location) {
        textures.remove(location);
    }
}
