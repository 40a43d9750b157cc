/*
 * Estimates a client-side damage range for one move against one target and turns it into chat text
 * components. calculatePreview reads the attacker and defender records, plus the weather and
 * terrain from BattleMessageSubscriber, and folds stat stages, abilities, held items, status and
 * field effects into one attack value and one damage modifier. It then runs the damage formula
 * twice: once with the low roll, fewest hits and bulkiest defender spread, and once with the full
 * roll, most hits and frailest spread. The resulting DamagePreview carries the percent range, hit
 * counts and a KO translation key with its color, which buildInlineComponent or
 * buildSwitchSummaryComponent render. All state is static and read-only once the class has loaded.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MoveDamagePreviewCalculator {
    /**
     * Lowest random damage roll. The minimum estimate multiplies each hit by it, while the maximum
     * uses 1.0.
     */
    private static final double LOW_DAMAGE_ROLL = 0.85d;
    /**
     * Percent thresholds for the range color: a highest percent under 25 is low, 25 to 49 is
     * medium, and 50 or more is high.
     */
    private static final int LOW_PREVIEW_DAMAGE_THRESHOLD = 25;
    private static final int HIGH_PREVIEW_DAMAGE_THRESHOLD = 50;
    private static final int COLOR_PREVIEW_DAMAGE_LOW = 0x55FF55;
    private static final int COLOR_PREVIEW_DAMAGE_MEDIUM = 0xF8D030;
    private static final int COLOR_PREVIEW_DAMAGE_HIGH = 0xFF5555;

    /**
     * Bounds for the defender's unknown investment. The max IV, EV and nature give the bulkiest
     * case and the min set the frailest; EV 252 adds floor(252/4)=63 points inside the stat
     * formula.
     */
    private static final int MIN_IV = 0;
    private static final int MAX_IV = 31;
    private static final int MIN_EV = 0;
    private static final int MAX_EV = 252;
    private static final double MIN_NATURE = 0.9d;
    private static final double MAX_NATURE = 1.1d;
    /**
     * Built once at class load. Keys are lowercased move names, and moves missing from the map
     * count as single hits. Static fields initialise in textual order, so the builder must not
     * read BITING_MOVES or PUNCHING_MOVES, which are still null at that point.
     */
    private static final Map<String, HitProfile> MULTI_HIT_PROFILES = createMultiHitProfiles();

    private MoveDamagePreviewCalculator() {
    }

    /**
     * Attacker inputs. The defence stat and stage are read only for Body Press and for the Quark
     * Drive/Protosynthesis highest-stat check, and hpRatio drives Defeatist and the pinch
     * abilities.
     */
    public record AttackContext(
            int level,
            int attackStat,
            int specialAttackStat,
            int attackStage,
            int specialAttackStage,
            String statusId,
            boolean grounded,
            String heldItemId,
            String abilityName,
            float hpRatio,
            int defenceStat,
            int defenceStage
            ) {
    }

    /**
     * Defender inputs. Base stats become stat ranges because the real stats are unknown, an
     * actualMaxHp of 10 or more replaces the HP estimate, and currentHpRatio scales whichever max
     * HP is used.
     */
    public record DefenceContext(
            int level,
            int baseHp,
            int baseDefence,
            int baseSpecialDefence,
            float actualMaxHp,
            boolean hpFlat,
            int defenceStage,
            int specialDefenceStage,
            float currentHpRatio,
            boolean grounded,
            boolean rockType
            ) {
    }

    /**
     * Percents are of max HP and already capped at the target's remaining HP. koColor goes
     * straight into the style color, and the hit counts come from the move's HitProfile.
     */
    public record DamagePreview(
            int minPercent,
            int maxPercent,
            String koTextKey,
            int koColor,
            int minHits,
            int maxHits
            ) {

        public String percentRangeText() {
            return minPercent + "–" + maxPercent + "%";
        }

        /**
         * Empty for single hits. Otherwise it is a fixed count such as ×2 when min equals max, or
         * a range such as ×2–5.
         */
        public String hitSuffix() {
            if (maxHits <= 1) {
                return "";
            }
            return minHits == maxHits ? "×" + maxHits : "×" + minHits + "–" + maxHits;
        }
    }

    /**
     * minHits pairs with the low roll and maxHits with the full roll in calculatePreview.
     */
    private record HitProfile(int minHits, int maxHits, int[] hitPowers) {
        // hitPowers: 每段的威力；首项 <= 0 时使用招式本身的威力。威力按段变化时逐段填写（如三倍踢: 10/20/30）。
    }

    /**
     * Returns null when any input is null, the target is immune (effectiveness of 0 or less), the
     * move has no power, or a stat the formula needs is missing. Callers must handle null, and
     * both component builders pass it through.
     */
    public static DamagePreview calculatePreview(
            AttackContext attacker,
            DefenceContext defender,
            MoveTemplate move,
            float typeEffectiveness,
            float stabMultiplier) {
        if (attacker == null || defender == null || move == null || typeEffectiveness <= 0.0f || move.getPower() <= 0.0d) {
            return null;
        }

        boolean isPhysical = isPhysical(move);
        // Body Press takes the attacker's own defence stat and stage in place of attack. Later
        // steps skip the attack-boosting abilities, the Choice items and burn for it.
        boolean isBodyPress = "bodypress".equals(normalizeKey(move.getName()));
        int attackerLevel = Math.max(1, attacker.level());
        int attackerStat;
        int attackerStageForAtk;
        if (isBodyPress) {
            attackerStat = attacker.defenceStat();
            attackerStageForAtk = attacker.defenceStage();
        } else {
            attackerStat = isPhysical ? attacker.attackStat() : attacker.specialAttackStat();
            attackerStageForAtk = isPhysical ? attacker.attackStage() : attacker.specialAttackStage();
        }
        if (attackerStat <= 0) {
            return null;
        }

        // Stages scale the raw stat first, floored and kept at least 1; for example, 200 attack at
        // +1 gives floor(200*1.5)=300. Ability and item boosts then stack multiplicatively on that
        // value, each floored again.
        int adjustedAttack = Math.max(1, (int) Math.floor(attackerStat * statStageMultiplier(attackerStageForAtk)));
        String abilityName = normalizeKey(attacker.abilityName());
        String itemId = normalizeKey(attacker.heldItemId());
        if (!isBodyPress) {
            if (isPhysical) {
                if ("hugepower".equals(abilityName) || "purepower".equals(abilityName)) {
                    adjustedAttack = Math.max(1, adjustedAttack * 2);
                } else if ("gorillatactics".equals(abilityName) || "hustle".equals(abilityName)) {
                    adjustedAttack = Math.max(1, (int) Math.floor(adjustedAttack * 1.5d));
                }
                if ("choice_band".equals(itemId)) {
                    adjustedAttack = Math.max(1, (int) Math.floor(adjustedAttack * 1.5d));
                }
            } else if ("choice_specs".equals(itemId)) {
                adjustedAttack = Math.max(1, (int) Math.floor(adjustedAttack * 1.5d));
            }
        }

        // Defeatist halves attack only when the HP ratio is above zero and at most one half; a
        // ratio of exactly 0 leaves attack unchanged.
        float attackerHpRatioForStat = attacker.hpRatio();
        if ("defeatist".equals(abilityName) && attackerHpRatioForStat > 0.0f && attackerHpRatioForStat <= 0.5f) {
            adjustedAttack = Math.max(1, adjustedAttack / 2);
        }

        int defenderLevel = Math.max(1, defender.level());
        // While Wonder Room is active, the move is checked against the other defensive stat, and
        // both the base stat and its stage are swapped.
        boolean wonderRoom = BattleMessageSubscriber.getWonderRoomTurns() > 0;
        int defenceBaseStat = isPhysical ? defender.baseDefence() : defender.baseSpecialDefence();
        int defenceStage = isPhysical ? defender.defenceStage() : defender.specialDefenceStage();
        if (wonderRoom) {
            defenceBaseStat = isPhysical ? defender.baseSpecialDefence() : defender.baseDefence();
            defenceStage = isPhysical ? defender.specialDefenceStage() : defender.defenceStage();
        }
        if (defenceBaseStat <= 0 || defender.baseHp() <= 0) {
            return null;
        }

        double stageMultiplier = statStageMultiplier(defenceStage);
        // The defender's real stats are unknown, so the stat formula brackets them. Max IV, EV and
        // a boosting nature give the bulkiest defence, used for minimum damage. Zero investment
        // with a hindering nature gives the frailest, used for maximum damage.
        double minDefence = calcNonHpStat(defenceBaseStat, MAX_IV, MAX_EV, MAX_NATURE, defenderLevel) * stageMultiplier;
        double maxDefence = calcNonHpStat(defenceBaseStat, MIN_IV, MIN_EV, MIN_NATURE, defenderLevel) * stageMultiplier;

        // For special moves against a Rock-type in a sandstorm, both defence bounds grow by half
        // before flooring.
        if (!isPhysical && defender.rockType()) {
            String currentWeather = BattleMessageSubscriber.getCurrentWeather();
            if (isSandstorm(currentWeather)) {
                minDefence *= 1.5d;
                maxDefence *= 1.5d;
            }
        }

        int bulkyDefence = Math.max(1, (int) Math.floor(minDefence));
        int frailDefence = Math.max(1, (int) Math.floor(maxDefence));

        // HP is bracketed the same way; at level 50 with base 100 HP, the range is 160 to 207.
        int estimatedMaxHp = calcHpStat(defender.baseHp(), MAX_IV, MAX_EV, defenderLevel);
        if (estimatedMaxHp <= 0) {
            return null;
        }
        int estimatedMinHp = Math.max(1, calcHpStat(defender.baseHp(), MIN_IV, MIN_EV, defenderLevel));
        float hpRatio = defender.currentHpRatio();
        // A NaN or infinite ratio is treated as full HP. The ratio is then clamped to 0.001–1, so
        // the remaining HP stays positive.
        if (Float.isNaN(hpRatio) || Float.isInfinite(hpRatio)) {
            hpRatio = 1.0f;
        }
        hpRatio = Math.max(0.001f, Math.min(1.0f, hpRatio));

        // A reported max HP of 10 or more is taken as exact and used for both bounds; anything
        // lower falls back to the estimated range.
        boolean hasActualHp = defender.actualMaxHp() >= 10.0f;
        int effectiveMaxHp = hasActualHp ? Math.max(1, Math.round(defender.actualMaxHp())) : estimatedMaxHp;
        int effectiveMinHp = hasActualHp ? effectiveMaxHp : estimatedMinHp;
        int effectiveHp = Math.max(1, Math.round(effectiveMaxHp * hpRatio));

        // All remaining multipliers fold into this one value, which is applied per hit after base
        // damage. A negative STAB is clamped to 0, which leads to the null return further down.
        double modifier = Math.max(0.0d, stabMultiplier) * typeEffectiveness;
        modifier *= resolveWeatherModifier(move);
        modifier *= resolveTerrainModifier(move, attacker.grounded(), defender.grounded());
        // Burn halves physical damage unless the attacker has Guts, which gives 1.5x instead; Body
        // Press is excluded from both.
        if (isPhysical && !isBodyPress && isBurned(attacker.statusId())) {
            if ("guts".equals(abilityName)) {
                modifier *= 1.5d;
            } else {
                modifier *= 0.5d;
            }
        }

        int effectivePower = (int) Math.floor(move.getPower());
        // Facade's power becomes 140 when the attacker has any status that isStatused recognises.
        if ("facade".equals(normalizeKey(move.getName())) && isStatused(attacker.statusId())) {
            effectivePower = 140;
        }
        if ("technician".equals(abilityName) && move.getPower() > 0.0d && move.getPower() <= 60.0d) {
            modifier *= 1.5d;
        }
        // Adaptability turns a partial STAB into 2.0 by dividing it out. With STAB 1.5 the
        // modifier gains 2/1.5 ≈ 1.333, so the net STAB is 2.0.
        if ("adaptability".equals(abilityName) && stabMultiplier > 1.0f && stabMultiplier < 2.0f) {
            modifier *= 2.0d / stabMultiplier;
        }

        String moveTypeName = normalizeKey(move.getElementalType().getName());
        if ("transistor".equals(abilityName) && "electric".equals(moveTypeName)) {
            modifier *= 1.5d;
        } else if ("dragonsmaw".equals(abilityName) && "dragon".equals(moveTypeName)) {
            modifier *= 1.5d;
        }
        if ("neuroforce".equals(abilityName) && typeEffectiveness > 1.0f) {
            modifier *= 1.25d;
        }
        if ("strongjaw".equals(abilityName) && isBitingMove(normalizeKey(move.getName()))) {
            modifier *= 1.5d;
        }
        if ("ironfist".equals(abilityName) && isPunchingMove(normalizeKey(move.getName()))) {
            modifier *= 1.2d;
        }
        // Quark Drive needs a terrain name containing electric, and Protosynthesis a weather name
        // containing sun or harsh. The 1.3x boost then applies only when the stat the move uses is
        // the highest, with ties counting as highest. Special moves are compared only against
        // attack.
        if ("quarkdrive".equals(abilityName) || "protosynthesis".equals(abilityName)) {
            // 条件1：quark triggers in electric terrain
            // 条件2：protosynthesis triggers in sun
            boolean conditionMet = false;
            if ("quarkdrive".equals(abilityName)) {
                 conditionMet = normalizeKey(BattleMessageSubscriber.getCurrentTerrain()).contains("electric");
            } else {
                 String w = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
                 conditionMet = w.contains("sun") || w.contains("harsh");
            }
            
            if (conditionMet) {
                 int atk = attacker.attackStat();
                 int spa = attacker.specialAttackStat();
                 int def = attacker.defenceStat();
                 
                 // 仅当所用能力值为最高时才提升
                 if (isBodyPress) {
                      // Body Press: 使用防御力替代
                      if (def >= atk && def >= spa) modifier *= 1.3d;
                 } else if (isPhysical && atk >= spa && atk >= def) {
                      modifier *= 1.3d;
                 } else if (!isPhysical && spa >= atk) {
                      modifier *= 1.3d;
                 }
            }
        }
        if ("solarpower".equals(abilityName) && !isPhysical) {
            String w = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
            if (w.contains("sun") || w.contains("harsh")) {
                modifier *= 1.5d;
            }
        }
        // Sand Force adds 1.3x to Rock, Ground and Steel moves during a sandstorm.
        if ("sandforce".equals(abilityName) && isSandstorm(BattleMessageSubscriber.getCurrentWeather())) {
             if ("rock".equals(moveTypeName) || "ground".equals(moveTypeName) || "steel".equals(moveTypeName)) {
                 modifier *= 1.3d;
             }
        }

        float attackerHpRatio = attacker.hpRatio();

        // Overgrow, Blaze, Torrent and Swarm boost their matching type by 1.5x at or below one
        // third HP; a ratio of 0 does not trigger them.
        if (attackerHpRatio > 0.0f && attackerHpRatio <= 1.0f / 3.0f) {
            boolean triggered = switch (abilityName) {
                case "overgrow" -> "grass".equals(moveTypeName);
                case "blaze" -> "fire".equals(moveTypeName);
                case "torrent" -> "water".equals(moveTypeName);
                case "swarm" -> "bug".equals(moveTypeName);
                default -> false;
            };
            if (triggered) {
                modifier *= 1.5d;
            }
        }

        // Held items that scale damage are folded in last. Choice Band and Choice Specs were
        // already applied to the attack value instead.
        modifier *= resolveItemDamageModifier(itemId, isPhysical, typeEffectiveness, move);

        // Without this guard, a zero modifier would still yield 1 damage per hit, because of the
        // Math.max floor in totalDamageForHits.
        if (modifier <= 0.0d) {
            return null;
        }

        // Moves not in the table get a one-hit profile carrying the effective power, so Facade's
        // 140 reaches the formula.
        HitProfile hitProfile = MULTI_HIT_PROFILES.get(normalizeKey(move.getName()));
        if (hitProfile == null) {
            hitProfile = new HitProfile(1, 1, new int[]{effectivePower});
        }

        // The minimum uses the low roll, fewest hits and bulkiest defence; the maximum below uses
        // the full roll, most hits and frailest defence. For Triple Kick, the minimum counts only
        // the 10-power first hit, while the maximum sums 10, 20 and 30.
        int minDamage = totalDamageForHits(
                attackerLevel,
                adjustedAttack,
                bulkyDefence,
                modifier,
                LOW_DAMAGE_ROLL,
                hitProfile.minHits(),
                hitProfile.hitPowers(),
                effectivePower);
        int maxDamage = totalDamageForHits(
                attackerLevel,
                adjustedAttack,
                frailDefence,
                modifier,
                1.0d,
                hitProfile.maxHits(),
                hitProfile.hitPowers(),
                effectivePower);

        // Damage is capped at remaining HP before it becomes a percent, the minimum against the
        // larger HP and the maximum against the frail HP. When the cap applies, the percent rounds
        // up: a target at half of 200 HP hit for 120 shows ceil(100*100/200)=50.
        int displayedMinDamage = Math.min(minDamage, effectiveHp);
        int frailHp = Math.max(1, Math.round(effectiveMinHp * hpRatio));
        int displayedMaxDamage = Math.min(maxDamage, frailHp);
        int minPercent = Math.max(0, displayedMinDamage == effectiveHp
                ? (int) Math.ceil(displayedMinDamage * 100.0d / effectiveMaxHp)
                : (int) Math.round(displayedMinDamage * 100.0d / effectiveMaxHp));
        int maxPercent = Math.max(0, displayedMaxDamage == frailHp
                ? (int) Math.ceil(displayedMaxDamage * 100.0d / effectiveMinHp)
                : (int) Math.round(displayedMaxDamage * 100.0d / effectiveMinHp));

        String koText;
        int koColor;
        // The KO verdict compares raw, uncapped damage against the remaining HP of the larger HP
        // figure. The two-hit case asks whether two maximum rolls would finish the target.
        if (minDamage >= effectiveHp) {
            koText = "move.battleinfo.ko.one_hit";
            koColor = 0xFFFF5555;
        } else if (maxDamage >= effectiveHp) {
            koText = "move.battleinfo.ko.possible";
            koColor = 0xFFFFAA00;
        } else if (maxDamage * 2 >= effectiveHp) {
            koText = "move.battleinfo.ko.two_hit_range";
            koColor = 0xFFF8D030;
        } else {
            koText = "move.battleinfo.ko.unlikely";
            koColor = 0xFF888888;
        }

        return new DamagePreview(minPercent, maxPercent, koText, koColor, hitProfile.minHits(), hitProfile.maxHits());
    }

    /**
     * Renders a suffix for a move line: a sword marker, the colored percent range, an optional
     * gray hit suffix, then the translated KO verdict in koColor. A null preview gives null.
     */
    public static MutableComponent buildInlineComponent(DamagePreview preview) {
        if (preview == null) {
            return null;
        }

        MutableComponent component = Component.literal(" | ⚔ ").withStyle(ChatFormatting.WHITE);
        component.append(Component.literal(preview.percentRangeText())
                .withStyle(style -> style.withColor(getPreviewRangeColor(preview))));

        String hitSuffix = preview.hitSuffix();
        if (!hitSuffix.isEmpty()) {
            component.append(Component.literal(" " + hitSuffix).withStyle(ChatFormatting.GRAY));
        }

        component.append(Component.literal(" | ").withStyle(ChatFormatting.WHITE));
        component.append(Component.translatable(preview.koTextKey())
                .withStyle(style -> style.withColor(preview.koColor())));
        return component;
    }

    /**
     * Same pieces as the inline form, but without the leading separator and with dark gray
     * separators. A vs-target segment is added only when includeTargetName is set and the name is
     * non-null and non-blank.
     */
    public static MutableComponent buildSwitchSummaryComponent(
            String targetName,
            DamagePreview preview,
            boolean includeTargetName) {
        if (preview == null) {
            return null;
        }

        MutableComponent component = Component.literal("⚔ ").withStyle(ChatFormatting.WHITE);
        component.append(Component.literal(preview.percentRangeText())
                .withStyle(style -> style.withColor(getPreviewRangeColor(preview))));

        String hitSuffix = preview.hitSuffix();
        if (!hitSuffix.isEmpty()) {
            component.append(Component.literal(" " + hitSuffix).withStyle(ChatFormatting.GRAY));
        }

        if (includeTargetName && targetName != null && !targetName.isBlank()) {
            component.append(Component.literal(" ").withStyle(ChatFormatting.DARK_GRAY));
            component.append(Component.translatable("move.battleinfo.preview.vs").withStyle(ChatFormatting.DARK_GRAY));
            component.append(Component.literal(" ").withStyle(ChatFormatting.DARK_GRAY));
            component.append(Component.literal(targetName).withStyle(ChatFormatting.WHITE));
        }

        component.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY));
        component.append(Component.translatable(preview.koTextKey())
                .withStyle(style -> style.withColor(preview.koColor())));
        return component;
    }

    /**
     * Colors by the larger of the two percents; for example, 10–30% is medium because 30 falls in
     * 25–49.
     */
    private static int getPreviewRangeColor(DamagePreview preview) {
        if (preview == null) {
            return 0xFFFFFF;
        }
        int highestPercent = Math.max(preview.minPercent(), preview.maxPercent());
        if (highestPercent < LOW_PREVIEW_DAMAGE_THRESHOLD) {
            return COLOR_PREVIEW_DAMAGE_LOW;
        }
        if (highestPercent < HIGH_PREVIEW_DAMAGE_THRESHOLD) {
            return COLOR_PREVIEW_DAMAGE_MEDIUM;
        }
        return COLOR_PREVIEW_DAMAGE_HIGH;
    }

    /**
     * Only a category whose name is physical, ignoring case, counts. Special moves and a missing
     * category both take the special path.
     */
    private static boolean isPhysical(MoveTemplate move) {
        return move != null
                && move.getDamageCategory() != null
                && "physical".equalsIgnoreCase(move.getDamageCategory().getName());
    }

    /**
     * Matches exact normalized names, so only sun, harsh sunlight, rain and heavy rain change
     * damage: 1.5x for the favoured type and 0.5x for the opposed one.
     */
    private static double resolveWeatherModifier(MoveTemplate move) {
        String moveType = normalizeKey(move.getElementalType().getName());
        String weather = normalizeKey(BattleMessageSubscriber.getCurrentWeather());
        return switch (weather) {
            case "sun", "harsh sunlight" -> switch (moveType) {
                case "fire" -> 1.5d;
                case "water" -> 0.5d;
                default -> 1.0d;
            };
            case "rain", "heavy rain" -> switch (moveType) {
                case "water" -> 1.5d;
                case "fire" -> 0.5d;
                default -> 1.0d;
            };
            default -> 1.0d;
        };
    }

    /**
     * Grassy, Electric and Psychic terrain give their type 1.3x only for a grounded attacker.
     * Misty halves Dragon moves only against a grounded target. Grassy also halves Earthquake,
     * Bulldoze and Magnitude regardless of grounding.
     */
    private static double resolveTerrainModifier(MoveTemplate move, boolean attackerGrounded, boolean defenderGrounded) {
        String terrain = normalizeKey(BattleMessageSubscriber.getCurrentTerrain());
        String moveType = normalizeKey(move.getElementalType().getName());
        String moveName = normalizeKey(move.getName());
        return switch (terrain) {
            case "grassy terrain" -> {
                double modifier = attackerGrounded && "grass".equals(moveType) ? 1.3d : 1.0d;
                if ("earthquake".equals(moveName) || "bulldoze".equals(moveName) || "magnitude".equals(moveName)) {
                    modifier *= 0.5d;
                }
                yield modifier;
            }
            case "electric terrain" -> attackerGrounded && "electric".equals(moveType) ? 1.3d : 1.0d;
            case "psychic terrain" -> attackerGrounded && "psychic".equals(moveType) ? 1.3d : 1.0d;
            case "misty terrain" -> defenderGrounded && "dragon".equals(moveType) ? 0.5d : 1.0d;
            default -> 1.0d;
        };
    }

    /**
     * Power per hit is the default when the array is null, empty or starts with 0 or less. A
     * single entry is used for every hit. Otherwise the entry at the hit index is used, with the
     * last entry reused past the end. Each hit is floored after the modifier and roll and deals at
     * least 1.
     */
    private static int totalDamageForHits(
            int attackerLevel,
            int attack,
            int defence,
            double modifier,
            double damageRoll,
            int hitCount,
            int[] hitPowers,
            int defaultPower) {
        int total = 0;
        for (int i = 0; i < hitCount; i++) {
            int power;
            if (hitPowers == null || hitPowers.length == 0 || hitPowers[0] <= 0) {
                power = defaultPower;
            } else if (hitPowers.length == 1) {
                power = hitPowers[0];
            } else {
                power = hitPowers[Math.min(i, hitPowers.length - 1)];
            }

            int baseDamage = calcBaseDamage(attackerLevel, power, attack, defence);
            total += Math.max(1, (int) Math.floor(baseDamage * modifier * damageRoll));
        }
        return total;
    }


    /**
     * The nature applies after the +5 and is floored. Base 100 at level 50 with 31 IV, 252 EV and
     * 1.1 gives floor(152*1.1)=167.
     */
    private static int calcNonHpStat(int base, int iv, int ev, double natureMult, int level) {
        double inner = Math.floor((2.0d * base + iv + Math.floor(ev / 4.0d)) * level / 100.0d) + 5.0d;
        return Math.max(1, (int) Math.floor(inner * natureMult));
    }

    /**
     * Adds level + 10 in place of the +5 and has no nature term; base 100 at level 50 with full
     * investment gives 147+60=207.
     */
    private static int calcHpStat(int base, int iv, int ev, int level) {
        return (int) Math.floor((2.0d * base + iv + Math.floor(ev / 4.0d)) * level / 100.0d)
                + level + 10;
    }

    /**
     * Each positive stage adds half of the base and each negative stage divides; +2 gives 2.0 and
     * -1 gives 2/3.
     */
    private static double statStageMultiplier(int stage) {
        if (stage >= 0) {
            return (2.0d + stage) / 2.0d;
        }
        return 2.0d / (2.0d - stage);
    }

    /**
     * Floors after each step. Level 50, power 80, attack 150 and defence 100 give step1 22, then
     * floor(22*80*150/100)=2640, then floor(2640/50+2)=54. Any input of 0 or less gives 0.
     */
    private static int calcBaseDamage(int level, int power, int attack, int defence) {
        if (defence <= 0 || power <= 0 || attack <= 0) {
            return 0;
        }
        double step1 = Math.floor((2.0d * level) / 5.0d + 2.0d);
        double step2 = Math.floor(step1 * power * attack / defence);
        return Math.max(1, (int) Math.floor(step2 / 50.0d + 2.0d));
    }

    /**
     * Expert Belt needs a super-effective hit, Muscle Band a physical move and Wise Glasses a
     * special one, and each type item gives 1.2x to its type. normalizeKey never returns null, so
     * an absent item reaches the default of 1.0 rather than throwing.
     */
    private static double resolveItemDamageModifier(String itemId, boolean isPhysical, float typeEffectiveness, MoveTemplate move) {
        return switch (itemId) {
            case "life_orb" -> 1.3d;
            case "expert_belt" -> typeEffectiveness > 1.0f ? 1.2d : 1.0d;
            case "muscle_band" -> isPhysical ? 1.1d : 1.0d;
            case "wise_glasses" -> !isPhysical ? 1.1d : 1.0d;
            case "charcoal", "charcoal_stick" -> "fire".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "mystic_water" -> "water".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "magnet" -> "electric".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "miracle_seed" -> "grass".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "never_melt_ice" -> "ice".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "black_belt" -> "fighting".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "poison_barb" -> "poison".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "soft_sand" -> "ground".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "sharp_beak" -> "flying".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "twisted_spoon" -> "psychic".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "silver_powder" -> "bug".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "hard_stone" -> "rock".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "spell_tag" -> "ghost".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "dragon_fang" -> "dragon".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "black_glasses" -> "dark".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "metal_coat" -> "steel".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "silk_scarf" -> "normal".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            case "fairy_feather" -> "fairy".equals(normalizeKey(move.getElementalType().getName())) ? 1.2d : 1.0d;
            default -> 1.0d;
        };
    }

    /**
     * Lowercased names without spaces, compared against normalizeKey output of the move name.
     */
    private static final Set<String> BITING_MOVES = Set.of(
            "bite", "crunch", "firefang", "icefang", "thunderfang", "poisonfang", "psychicfangs", "fishiousrend", "boltbeak", "hyperfang"
        );

    private static final Set<String> PUNCHING_MOVES = Set.of(
            "armthrust", "bulletpunch", "cometpunch", "doubleironbash", "drainpunch",
            "dynamicpunch", "firepunch", "focuspunch", "hammerarm", "icepunch",
            "machpunch", "megapunch", "meteormash", "plasmafists", "poweruppunch",
            "shadowpunch", "skyuppercut", "thunderpunch", "wickedblow", "zipzap"
        );

    private static boolean isBitingMove(String moveName) {
        return BITING_MOVES.contains(moveName);
    }

    private static boolean isPunchingMove(String moveName) {
        return PUNCHING_MOVES.contains(moveName);
    }

    /**
     * Accepts an exact brn or any id containing burn.
     */
    private static boolean isBurned(String statusId) {
        String normalized = normalizeKey(statusId);
        return "brn".equals(normalized) || normalized.contains("burn");
    }

    /**
     * Uses substring checks, so any id containing one of these fragments counts; an empty id
     * counts as no status.
     */
    private static boolean isStatused(String statusId) {
        String normalized = normalizeKey(statusId);
        if (normalized.isEmpty()) {
            return false;
        }
        return normalized.contains("burn")
                || normalized.contains("brn")
                || normalized.contains("par")
                || normalized.contains("psn")
                || normalized.contains("tox")
                || normalized.contains("slp")
                || normalized.contains("frz");
    }

    private static boolean isSandstorm(String weather) {
        return "sandstorm".equals(normalizeKey(weather));
    }

    /**
     * Trims and lowercases with the root locale so that matching does not depend on the user's
     * locale. Null becomes an empty string, which falls through to the default branches.
     */
    private static String normalizeKey(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Standard entries carry power 0, so the move's own power is used for every hit. Triple Axel
     * and Triple Kick list rising powers, and Population Bomb repeats 20 per hit for up to 10
     * hits.
     */
    private static Map<String, HitProfile> createMultiHitProfiles() {
        Map<String, HitProfile> profiles = new HashMap<>();
        registerStandardMultiHit(profiles, 2, 5,
                "armthrust", "barrage", "bonerush", "bulletseed", "cometpunch", "doubleslap",
                "furyattack", "furyswipes", "iciclespear", "pinmissile", "rockblast", "scaleshot", "spikecannon",
                "tailslap", "watershuriken");
        registerStandardMultiHit(profiles, 2, 2,
                "bonemerang", "doublehit", "doubleironbash", "doublekick", "dragondarts",
                "dualchop", "dualwingbeat", "geargrind", "twinbeam", "twineedle");
        registerStandardMultiHit(profiles, 3, 3,
                "surgingstrikes", "tripledive");

        profiles.put("tripleaxel", new HitProfile(1, 3, new int[]{20, 40, 60}));
        profiles.put("triplekick", new HitProfile(1, 3, new int[]{10, 20, 30}));
        profiles.put("populationbomb", new HitProfile(1, 10, new int[]{20}));

        return profiles;
    }

    /**
     * Later puts overwrite earlier ones, so a name registered twice keeps its last profile.
     */
    private static void registerStandardMultiHit(Map<String, HitProfile> profiles, int minHits, int maxHits, String... moveNames) {
        for (String moveName : moveNames) {
            profiles.put(moveName, new HitProfile(minHits, maxHits, new int[]{0}));
        }
    }
}
