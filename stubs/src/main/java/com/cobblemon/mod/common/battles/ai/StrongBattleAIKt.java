// Stand-in for Cobblemon's StrongBattleAIKt facade (Cobblemon is not served): the damage multiplier of an
// attacking type against one defending type, from the full 18-type chart.
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.HashMap;
import java.util.Map;

public final class StrongBattleAIKt {
    private static final Map<String, Double> CHART = new HashMap<>();

    static {
        chart("normal", "", "rock steel", "ghost");
        chart("fire", "grass ice bug steel", "fire water rock dragon", "");
        chart("water", "fire ground rock", "water grass dragon", "");
        chart("electric", "water flying", "electric grass dragon", "ground");
        chart("grass", "water ground rock", "fire grass poison flying bug dragon steel", "");
        chart("ice", "grass ground flying dragon", "fire water ice steel", "");
        chart("fighting", "normal ice rock dark steel", "poison flying psychic bug fairy", "ghost");
        chart("poison", "grass fairy", "poison ground rock ghost", "steel");
        chart("ground", "fire electric poison rock steel", "grass bug", "flying");
        chart("flying", "grass fighting bug", "electric rock steel", "");
        chart("psychic", "fighting poison", "psychic steel", "dark");
        chart("bug", "grass psychic dark", "fire fighting poison flying ghost steel fairy", "");
        chart("rock", "fire ice flying bug", "fighting ground steel", "");
        chart("ghost", "psychic ghost", "dark", "normal");
        chart("dragon", "dragon", "steel", "fairy");
        chart("dark", "psychic ghost", "fighting dark fairy", "");
        chart("steel", "ice rock fairy", "fire water electric steel", "");
        chart("fairy", "fighting dragon dark", "fire poison steel", "");
    }

    private StrongBattleAIKt() {
    }

    private static void chart(String attacker, String superEffective, String resisted, String immune) {
        put(attacker, superEffective, 2.0);
        put(attacker, resisted, 0.5);
        put(attacker, immune, 0.0);
    }

    private static void put(String attacker, String defenders, double multiplier) {
        for (String defender : defenders.split(" ")) {
            if (!defender.isEmpty()) {
                CHART.put(attacker + ">" + defender, multiplier);
            }
        }
    }

    public static double getDamageMultiplier(ElementalType attacker, ElementalType defender) {
        return CHART.getOrDefault(attacker.getName() + ">" + defender.getName(), 1.0);
    }
}
