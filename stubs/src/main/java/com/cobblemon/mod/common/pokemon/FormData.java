// Stand-in for Cobblemon's FormData (Cobblemon is not served): a form, read by the mod through its Showdown
// id, with the types and base stats the host gives its species.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormData {
    private final String name;
    private final List<ElementalType> types = new ArrayList<>();
    private final Map<Stat, Integer> baseStats = new HashMap<>();
    /**
     * Always 1 here, unlike Cobblemon's, which is read from data.
     */
    private final float baseScale = 1f;

    public FormData(String name) {
        this.name = name;
    }

    public String formOnlyShowdownId() {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    public String getName() {
        return name;
    }

    public List<ElementalType> getTypes() {
        return types;
    }

    public ElementalType getPrimaryType() {
        return types.isEmpty() ? null : types.get(0);
    }

    public ElementalType getSecondaryType() {
        return types.size() > 1 ? types.get(1) : null;
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats;
    }

    public float getBaseScale() {
        return baseScale;
    }
}
