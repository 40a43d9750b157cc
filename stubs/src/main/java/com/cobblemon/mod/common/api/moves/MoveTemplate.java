// Stand-in for Cobblemon's MoveTemplate (Cobblemon is not served): a move's data, named by its id.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final double accuracy;
    private final int priority;
    private final int pp;
    private final Double[] effectChances;

    public MoveTemplate(String name, ElementalType elementalType, DamageCategory damageCategory, double power,
                        double accuracy, int priority, int pp, Double... effectChances) {
        this.name = name;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.accuracy = accuracy;
        this.priority = priority;
        this.pp = pp;
        this.effectChances = effectChances;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("cobblemon.move." + name);
    }

    public MutableComponent getDescription() {
        return Component.translatable("cobblemon.move." + name + ".desc");
    }

    public ElementalType getElementalType() {
        return elementalType;
    }

    public DamageCategory getDamageCategory() {
        return damageCategory;
    }

    public double getPower() {
        return power;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getPriority() {
        return priority;
    }

    public int getPp() {
        return pp;
    }

    /** The chances in percent of the move's secondary effects (none for most moves). */
    public Double[] getEffectChances() {
        return effectChances;
    }
}
