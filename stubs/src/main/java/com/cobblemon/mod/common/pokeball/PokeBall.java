// Stand-in for Cobblemon's PokeBall (Cobblemon is not served): a ball and its 2D model location.
package com.cobblemon.mod.common.pokeball;

import net.minecraft.resources.ResourceLocation;

public class PokeBall {
    private final ResourceLocation model2d;

    public PokeBall(ResourceLocation model2d) {
        this.model2d = model2d;
    }

    public ResourceLocation getModel2d() {
        return model2d;
    }
}
