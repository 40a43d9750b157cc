/*
 * Keeps client-side battle state for Pokémon in static concurrent maps: volatile conditions as
 * flags or turn counters, type overrides, move PP, which side each Pokémon is on, and held items.
 * Keys are lowercased names or sided keys built by makeSidedKey. Most lookups come in pairs. The
 * sided form reads only the key for that side, while the name-only form tries the bare name, then
 * the player key, then the opponent key. PP entries are seeded once per move and returned by
 * reference. Held items are filled on first lookup by reading the local player's party through
 * reflection.
 */
package name.modid.client;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public class BattleMessageSubscriber {

    /**
     * The flag maps from here through burnedUp share one rule: readers treat a missing key or a
     * false value alike as "not active", so removing an entry and storing false mean the same
     * thing.
     */
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> taunted = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> encored = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> saltCured = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> infested = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    /**
     * Integer maps hold a per-Pokémon count. For embargo and heal block, the readers below treat
     * only a value above zero as active, so a count that reaches 0 reads as cleared.
     */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    /**
     * Type-override maps store a string per key. clearVolatileStatus removes transformed and added
     * types on an exact key match, but also removes reflect types whose key ends in an underscore
     * plus the name.
     */
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    private static final Map<String, String> reflectTypes = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    /**
     * Outer key is the lowercased Pokémon name, inner key the lowercased move name. The value is a
     * two-element array of current PP then max PP, for example {12, 15}.
     */
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    /**
     * Both side sets hold lowercased names, which is why the membership checks lowercase their
     * argument before the lookup.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();

    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    /**
     * Maps a lowercased species name to an item id. The empty string marks "looked up, holds
     * nothing", so the reflective party scan is not repeated for that Pokémon.
     */
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    /**
     * Immutable bundle of seven strings: the attacker key, the localized move name and line, the
     * move id, and the target's full name, species and side. Its constructor is private, so only
     * this class can create one.
     */
    private static final class HiddenPowerPendingContext {
        private final String attackerKey;
        private final String localizedMoveName;
        private final String localizedMoveLine;
        private final String moveId;
        private final String targetFull;
        private final String targetSpecies;
        private final String targetSide;

        private HiddenPowerPendingContext(String attackerKey, String localizedMoveName, String localizedMoveLine,
                                          String moveId, String targetFull, String targetSpecies, String targetSide) {
            this.attackerKey = attackerKey;
            this.localizedMoveName = localizedMoveName;
            this.localizedMoveLine = localizedMoveLine;
            this.moveId = moveId;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
            this.targetSide = targetSide;
        }
    }

    /**
     * Immutable bundle of an effect id plus the full name and species of both the user and the
     * target. It can only be built inside this class.
     */
    private static final class SwapBoostPendingContext {
        private final String effectId;
        private final String userFull;
        private final String userSpecies;
        private final String targetFull;
        private final String targetSpecies;

        private SwapBoostPendingContext(String effectId, String userFull, String userSpecies,
                                        String targetFull, String targetSpecies) {
            this.effectId = effectId;
            this.userFull = userFull;
            this.userSpecies = userSpecies;
            this.targetFull = targetFull;
            this.targetSpecies = targetSpecies;
        }
    }

    /**
     * True exactly when getTeraType returns a non-null value for this side and name, so an
     * empty-string type still counts as terastallized.
     */
    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }

    /**
     * Sided lookup that reads only the key makeSidedKey builds from the side and the name as
     * given. A null name or a null or empty side returns false without touching the map.
     */
    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = ingrained.get(sidedKey);
        return val != null && val;
    }

    /**
     * Name-only lookup that lowercases the name and tries three keys in order: the bare name, the
     * player-sided key, then the opponent-sided key. The first true value wins, so a Pokémon
     * flagged on either side reports true.
     */
    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (ingrained.containsKey(lower) && ingrained.get(lower)) return true;
        if (ingrained.containsKey(makeSidedKey("player", lower)) && ingrained.get(makeSidedKey("player", lower))) return true;
        if (ingrained.containsKey(makeSidedKey("opponent", lower)) && ingrained.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = aquaRing.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (aquaRing.containsKey(lower) && aquaRing.get(lower)) return true;
        if (aquaRing.containsKey(makeSidedKey("player", lower)) && aquaRing.get(makeSidedKey("player", lower))) return true;
        if (aquaRing.containsKey(makeSidedKey("opponent", lower)) && aquaRing.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    /**
     * Unlike the flag checks, this reads a counter. An entry of 0 or below counts as no embargo,
     * so {"player" side, count 0} returns false.
     */
    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = embargo.get(sidedKey);
        return val != null && val > 0;
    }

    /**
     * Same three-key order as the flag readers, but each stored count must be above zero. For
     * example, a bare entry of 0 falls through to the player key.
     */
    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (embargo.containsKey(lower) && embargo.get(lower) > 0) return true;
        if (embargo.containsKey(makeSidedKey("player", lower)) && embargo.get(makeSidedKey("player", lower)) > 0) return true;
        if (embargo.containsKey(makeSidedKey("opponent", lower)) && embargo.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }

    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Integer val = healBlock.get(sidedKey);
        return val != null && val > 0;
    }

    /**
     * Heal block uses the same positive-count rule and the same bare, player, opponent order as
     * the embargo reader above.
     */
    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (healBlock.containsKey(lower) && healBlock.get(lower) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("player", lower)) && healBlock.get(makeSidedKey("player", lower)) > 0) return true;
        if (healBlock.containsKey(makeSidedKey("opponent", lower)) && healBlock.get(makeSidedKey("opponent", lower)) > 0) return true;
        return false;
    }

    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = leechSeeded.get(sidedKey);
        return val != null && val;
    }

    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (leechSeeded.containsKey(lower) && leechSeeded.get(lower)) return true;
        if (leechSeeded.containsKey(makeSidedKey("player", lower)) && leechSeeded.get(makeSidedKey("player", lower))) return true;
        if (leechSeeded.containsKey(makeSidedKey("opponent", lower)) && leechSeeded.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = hasSubstitute.get(sidedKey);
        return val != null && val;
    }

    /**
     * Same three-key fallback as the other flag readers. Note the map and this method share the
     * name hasSubstitute, and inside the class the field name refers to the map.
     */
    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (hasSubstitute.containsKey(lower) && hasSubstitute.get(lower)) return true;
        if (hasSubstitute.containsKey(makeSidedKey("player", lower)) && hasSubstitute.get(makeSidedKey("player", lower))) return true;
        if (hasSubstitute.containsKey(makeSidedKey("opponent", lower)) && hasSubstitute.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = confused.get(sidedKey);
        return val != null && val;
    }

    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (confused.containsKey(lower) && confused.get(lower)) return true;
        if (confused.containsKey(makeSidedKey("player", lower)) && confused.get(makeSidedKey("player", lower))) return true;
        if (confused.containsKey(makeSidedKey("opponent", lower)) && confused.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = identified.get(sidedKey);
        return val != null && val;
    }

    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (identified.containsKey(lower) && identified.get(lower)) return true;
        if (identified.containsKey(makeSidedKey("player", lower)) && identified.get(makeSidedKey("player", lower))) return true;
        if (identified.containsKey(makeSidedKey("opponent", lower)) && identified.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasTaunt(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = taunted.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasTaunt(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (taunted.containsKey(lower) && taunted.get(lower)) return true;
        if (taunted.containsKey(makeSidedKey("player", lower)) && taunted.get(makeSidedKey("player", lower))) return true;
        if (taunted.containsKey(makeSidedKey("opponent", lower)) && taunted.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasEncore(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = encored.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasEncore(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (encored.containsKey(lower) && encored.get(lower)) return true;
        if (encored.containsKey(makeSidedKey("player", lower)) && encored.get(makeSidedKey("player", lower))) return true;
        if (encored.containsKey(makeSidedKey("opponent", lower)) && encored.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean isSaltCured(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = saltCured.get(sidedKey);
        return val != null && val;
    }

    public static boolean isSaltCured(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (saltCured.containsKey(lower) && saltCured.get(lower)) return true;
        if (saltCured.containsKey(makeSidedKey("player", lower)) && saltCured.get(makeSidedKey("player", lower))) return true;
        if (saltCured.containsKey(makeSidedKey("opponent", lower)) && saltCured.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    public static boolean hasInfestation(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) return false;
        String sidedKey = makeSidedKey(side, pokemonName);
        Boolean val = infested.get(sidedKey);
        return val != null && val;
    }

    public static boolean hasInfestation(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        if (infested.containsKey(lower) && infested.get(lower)) return true;
        if (infested.containsKey(makeSidedKey("player", lower)) && infested.get(makeSidedKey("player", lower))) return true;
        if (infested.containsKey(makeSidedKey("opponent", lower)) && infested.get(makeSidedKey("opponent", lower))) return true;
        return false;
    }

    /**
     * Checks membership by lowercased name only, with no side key. Two Pokémon of the same name on
     * different sides therefore share one entry.
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Returns a new list copied from the set, so callers can change or keep it without affecting
     * the tracked set. Its order follows the concurrent set's iteration, which is not defined.
     */
    public static List<String> getTrackedOpponentPokemon() {
        return new ArrayList<>(opponentPokemon);
    }

    /**
     * Removes entries whose whole key, lowercased, equals the lowercased name. Sided keys stay in
     * place unless they match that way. Embargo and heal-block counters, PP, side sets and held
     * items are not touched here.
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lower = pokemonName.toLowerCase();

        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        taunted.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        encored.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        saltCured.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        infested.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        transformedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        // Reflect types match the name exactly or as the suffix after an underscore. They are
        // compared with the root locale, while the other maps use the default locale.
        reflectTypes.entrySet().removeIf(e -> {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            return key.equals(lower) || key.endsWith("_" + lower);
        });
        addedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    /**
     * Both names must be non-null, since they are lowercased before any check. Only the first call
     * for a given Pokémon and move stores values; later calls with different numbers are ignored,
     * so this cannot refresh PP.
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // computeIfAbsent creates the per-Pokémon inner map atomically, so concurrent first calls
        // for one Pokémon end up sharing the same inner map.
        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());

        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[]{currentPP, maxPP});
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Returns the stored array itself, not a copy. Writing to index 0 of the result changes the
     * tracked current PP. Returns null if either name is null, the Pokémon has no map, or the move
     * is absent.
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        return movePP.get(lowerMove);
    }

    /**
     * True once any move for this Pokémon has been seeded, even if the move a caller wants is
     * missing.
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Scans every Pokémon's moves and returns the first array found for this move. If several
     * Pokémon know it, which one's PP comes back depends on the concurrent map's iteration order,
     * which is not defined.
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }

        return null;
    }

    /**
     * Fills heldItems once per lowercased name from the local player's party. Any existing entry,
     * including the empty "no item" marker, stops the scan. If no party member matches, or any
     * step fails, nothing is stored, so the next call tries again.
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();

        if (heldItems.containsKey(lowerName)) {
            return;
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            // Without a player or a level there is no UUID or registry access to pass to getParty,
            // so the method returns before reflecting.
            if (mc.player == null || mc.level == null) return;

            // The Cobblemon singleton is reached through its public static INSTANCE field.
            // getField needs it to be public, otherwise an exception is thrown and caught below.
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);

            if (cobblemonInstance == null) return;

            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);

            if (storageInstance == null) return;

            Method getPartyMethod = null;
            Class<?> secondParamClass = null;

            // Picks the first public getParty overload taking two parameters whose first is a
            // UUID, and remembers the second parameter's type so a matching argument can be
            // supplied.
            for (Method method : storageInstance.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) return;

            Object secondParam = null;
            // The only second argument this code can supply is the level's registry access. It is
            // used only when the parameter's class name contains one of these two fragments.
            // Otherwise secondParam stays null and the method returns.
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }

            if (secondParam == null) return;

            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);

            if (party == null) return;

            // The party is cast to Iterable; a non-iterable result throws, and the catch block
            // logs it. Matching is by species name, so the first party member of that species
            // decides the stored item.
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    if (speciesName.equals(lowerName)) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
                            // The id is whatever the item's toString returns, and that same string
                            // is what getHeldItem later hands back.
                            String itemId = heldItem.getItem().toString();
                            heldItems.put(lowerName, itemId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}", pokemonName, itemId);
                        } else {
                            // An empty held stack stores "" so the lookup is cached as "no item"
                            // rather than retried.
                            heldItems.put(lowerName, "");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Reflection or cast failures end up here and are only logged through debug. The
            // method never throws, and heldItems stays unchanged for this name.
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}", pokemonName, e.getMessage());
        }
    }

    /**
     * Triggers the lazy party capture first, then maps both a missing entry and the empty marker
     * to null. Callers therefore see null both for "holds nothing" and for "could not be read".
     */
    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;

        captureHeldItemIfNeeded(pokemonName);

        String item = heldItems.get(pokemonName.toLowerCase());
        return (item == null || item.isEmpty()) ? null : item;
    }

    /**
     * A non-empty value under the sided key takes priority. An empty or missing sided entry, or no
     * side given, falls back to the name-only lookup, which may run the party capture.
     */
    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) return null;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String item = heldItems.get(sidedKey);
            if (item != null && !item.isEmpty()) {
                return item;
            }
        }
        return getHeldItem(pokemonName);
    }
}
