/*
 * Keeps one mutable record per side and species pair, holding an ability, the moves used with
 * their types, and a held item. Each record call finds or creates the pair's entry through of, so
 * no setup is needed first, and entries live until clear drops them all.
 */
package name.modid.client;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the battle messages revealed about each Pokemon, per side and species:
 * its ability, the moves it used and its held item.
 */
public final class RevealedBattleInfo {

    /** Revealed facts about one Pokemon. */
    public static final class Revealed {
        public String abilityId;
        public String abilityName;
        /**
         * Keyed by move id and kept in first-use order; recording a move again replaces its name
         * but keeps its place.
         */
        public final Map<String, String> moves = new LinkedHashMap<>();
        public final Set<String> moveTypes = new LinkedHashSet<>();
        public String heldItemId;
        public String heldItemName;
        public boolean heldItemConsumed;
    }

    /**
     * Keys join side and species with a colon, so side "player" and species "pikachu" give
     * "player:pikachu".
     */
    private static final Map<String, Revealed> REVEALED = new ConcurrentHashMap<>();

    private RevealedBattleInfo() {
    }

    private static Revealed of(String side, String speciesId) {
        // computeIfAbsent creates the entry the first time a pair is seen, so callers never get
        // null.
        return REVEALED.computeIfAbsent(side + ":" + speciesId, ignored -> new Revealed());
    }

    public static void recordAbility(String side, String speciesId, String abilityId, String localizedAbilityName) {
        Revealed revealed = of(side, speciesId);
        revealed.abilityId = abilityId;
        revealed.abilityName = localizedAbilityName;
    }

    public static void recordMove(String side, String speciesId, String moveId, String localizedMoveName, String moveType) {
        Revealed revealed = of(side, speciesId);
        revealed.moves.put(moveId, localizedMoveName);
        // A null type is skipped, and a type seen before adds nothing because the set keeps one
        // copy of each.
        if (moveType != null) {
            revealed.moveTypes.add(moveType);
        }
    }

    public static void recordHeldItem(String side, String speciesId, String itemId, String localizedItemName) {
        Revealed revealed = of(side, speciesId);
        revealed.heldItemId = itemId;
        revealed.heldItemName = localizedItemName;
        // Recording a new item clears an earlier consumed mark.
        revealed.heldItemConsumed = false;
    }

    public static void markHeldItemConsumed(String side, String speciesId) {
        // On a pair with no entry yet, this creates one whose item is null but marked consumed.
        of(side, speciesId).heldItemConsumed = true;
    }

    public static void clear() {
        REVEALED.clear();
    }
}
