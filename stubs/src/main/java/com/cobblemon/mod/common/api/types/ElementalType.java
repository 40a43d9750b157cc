// Stand-in for Cobblemon's ElementalType (Cobblemon is not served): a type with its name and the
// column of its icon in Cobblemon's types texture.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ElementalType {
    private final String name;
    private final int textureXMultiplier;
    private final int hue;

    public ElementalType(String name, int textureXMultiplier, int hue) {
        this.name = name;
        this.textureXMultiplier = textureXMultiplier;
        this.hue = hue;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.type." + name);
    }

    public int getHue() {
        return hue;
    }

    public int getTextureXMultiplier() {
        return textureXMultiplier;
    }

    @Override
    public String toString() {
        return name;
    }
}
