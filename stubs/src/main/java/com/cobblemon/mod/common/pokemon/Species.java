// Stand-in for Cobblemon's Species (Cobblemon is not served): a species named by its id.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Species {
    private final String name;

    public Species(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getTranslatedName() {
        return Component.translatable("cobblemon.species." + name.toLowerCase() + ".name");
    }

    @Override
    public String toString() {
        return name.toLowerCase();
    }
}
