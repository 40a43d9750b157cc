// Stand-in for Cobblemon's DamageCategories (Cobblemon is not served): Kotlin object shape.
package com.cobblemon.mod.common.api.moves.categories;

public final class DamageCategories {
    public static final DamageCategories INSTANCE = new DamageCategories();
    private static final DamageCategory PHYSICAL = new DamageCategory("physical", 0);
    private static final DamageCategory SPECIAL = new DamageCategory("special", 1);
    private static final DamageCategory STATUS = new DamageCategory("status", 2);

    private DamageCategories() {
    }

    public DamageCategory getPHYSICAL() {
        return PHYSICAL;
    }

    public DamageCategory getSTATUS() {
        return STATUS;
    }

    /** The category with this name (any case), or null. */
    public static DamageCategory get(String name) {
        return switch (name.toLowerCase()) {
            case "physical" -> PHYSICAL;
            case "special" -> SPECIAL;
            case "status" -> STATUS;
            default -> null;
        };
    }
}
