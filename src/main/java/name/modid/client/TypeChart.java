/*
 * Resolves type names through TypeIconRenderer, then multiplies Cobblemon's damage multiplier for
 * each defending type that resolved, so a null or unknown slot adds nothing to the product.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ai.StrongBattleAIKt;

/**
 * Type effectiveness of an attacking type against one or two defending types, from Cobblemon's damage
 * chart. Type names are matched case-insensitively; an unknown type counts 1.0.
 */
public final class TypeChart {

    private TypeChart() {
    }

    public static float getEffectivenessAgainstTypes(String attackType, String defType1, String defType2) {
        return getEffectiveness(TypeIconRenderer.stringToElementalType(attackType),
                TypeIconRenderer.stringToElementalType(defType1),
                TypeIconRenderer.stringToElementalType(defType2));
    }

    public static float getEffectiveness(MoveTemplate move, ElementalType type1, ElementalType type2) {
        // A null move is treated as neutral instead of being dereferenced.
        return move == null ? 1.0f : getEffectiveness(move.getElementalType(), type1, type2);
    }

    private static float getEffectiveness(ElementalType attackType, ElementalType type1, ElementalType type2) {
        if (attackType == null) {
            return 1.0f;
        }
        float multiplier = 1.0f;
        // A single-typed defender passes null as the second type; if both types give 2.0 the
        // result is 4.0, and a 0 from either makes the result 0.
        for (ElementalType defenderType : new ElementalType[] {type1, type2}) {
            if (defenderType != null) {
                multiplier *= (float) StrongBattleAIKt.getDamageMultiplier(attackType, defenderType);
            }
        }
        return multiplier;
    }
}
