// Stand-in for Cobblemon's DamageCategory (Cobblemon is not served): physical, special or status.
package com.cobblemon.mod.common.api.moves.categories;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class DamageCategory {
    private final String name;
    private final int textureXMultiplier;

    public DamageCategory(String name, int textureXMultiplier) {
        this.name = name;
        this.textureXMultiplier = textureXMultiplier;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.move.category." + name);
    }

    public int getTextureXMultiplier() {
        return textureXMultiplier;
    }
}
