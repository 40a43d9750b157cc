// Stand-in for Cobblemon's ElementalTypes (Cobblemon is not served): the 18 types, Kotlin object shape.
package com.cobblemon.mod.common.api.types;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ElementalTypes {
    public static final ElementalTypes INSTANCE = new ElementalTypes();
    private static final Map<String, ElementalType> TYPES = new LinkedHashMap<>();
    private static final String[] NAMES = {"normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
        "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"};
    private static final int[] HUES = {0xA8A878, 0xF08030, 0x6890F0, 0x78C850, 0xF8D030, 0x98D8D8, 0xC03028, 0xA040A0,
        0xE0C068, 0xA890F0, 0xF85888, 0xA8B820, 0xB8A038, 0x705898, 0x7038F8, 0x705848, 0xB8B8D0, 0xEE99AC};

    static {
        for (int i = 0; i < NAMES.length; i++) {
            TYPES.put(NAMES[i], new ElementalType(NAMES[i], i, HUES[i]));
        }
    }

    private ElementalTypes() {
    }

    /** The type with this name (any case), or null. */
    public static ElementalType get(String name) {
        return name == null ? null : TYPES.get(name.toLowerCase());
    }

    public ElementalType getNORMAL() {
        return get("normal");
    }

    public ElementalType getFIRE() {
        return get("fire");
    }

    public ElementalType getWATER() {
        return get("water");
    }

    public ElementalType getGRASS() {
        return get("grass");
    }

    public ElementalType getELECTRIC() {
        return get("electric");
    }

    public ElementalType getICE() {
        return get("ice");
    }

    public ElementalType getFIGHTING() {
        return get("fighting");
    }

    public ElementalType getPOISON() {
        return get("poison");
    }

    public ElementalType getGROUND() {
        return get("ground");
    }

    public ElementalType getFLYING() {
        return get("flying");
    }

    public ElementalType getPSYCHIC() {
        return get("psychic");
    }

    public ElementalType getBUG() {
        return get("bug");
    }

    public ElementalType getROCK() {
        return get("rock");
    }

    public ElementalType getGHOST() {
        return get("ghost");
    }

    public ElementalType getDRAGON() {
        return get("dragon");
    }

    public ElementalType getDARK() {
        return get("dark");
    }

    public ElementalType getSTEEL() {
        return get("steel");
    }

    public ElementalType getFAIRY() {
        return get("fairy");
    }
}
