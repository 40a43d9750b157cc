/*
 * Works out which side of the current client battle (player, opponent or neutral) a value or a
 * text token belongs to. Each public call builds a fresh Snapshot from the live battle. The
 * Snapshot maps actor and Pokémon UUIDs, and many normalized name variants, to a side, and drops
 * any name that appears on both sides. Resolution walks the value: known battle and text types are
 * handled directly, arrays and iterables are scanned, and other objects are probed by reflection
 * with a fixed accessor list, up to a depth limit. The first non-neutral side found wins. Indexing
 * and lookup share buildCandidates, so a token matches if any of its variants was indexed, while
 * reflected methods are cached per class in static maps shared by every call.
 */
package name.modid.client;

import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.client.battlelog.BattleLogEntry;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class BattleParticipantResolver {
    /**
     * Recursion limit checked at the top of resolve: the root value is depth 0, nested values up
     * to depth 8 are examined, and anything reached at depth 9 yields NEUTRAL.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Probed in this order on objects of any type resolve does not handle directly; the first
     * accessor whose result resolves to a non-neutral side wins, so the order sets priority.
     */
    private static final String[] DIRECT_ACCESSOR_NAMES = {
        "getActor",
        "getBattlePokemon",
        "getPokemon",
        "getTarget",
        "getSource",
        "getComponent",
        "getContents",
        "getDisplayName",
        "getName",
        "getProperties",
        "getSpecies",
        "getUuid",
        "getShowdownId",
        "getActorShowdownId",
        "getPNX",
        "getArgs",
        "getValue",
        "getInner"
    };

    /**
     * Public no-arg methods already found, keyed by runtime class and then by method name; static,
     * so the cache outlives each Snapshot and is shared across threads.
     */
    private static final Map<Class<?>, Map<String, Method>> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Method names that getMethod reported absent for a class, so tryInvoke skips them without
     * repeating the reflective lookup.
     */
    private static final Map<Class<?>, Set<String>> MISSING_METHOD_CACHE = new ConcurrentHashMap<>();

    private BattleParticipantResolver() {
    }

    /**
     * Returns NEUTRAL without walking the value when it is null or when no battle participant
     * could be indexed.
     */
    public static BattleLogEntry.ActionSide resolveSide(Object value) {
        Snapshot snapshot = Snapshot.capture();
        if (snapshot.isEmpty() || value == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // Identity-based set, so cycles through arrays, iterables or reflected accessors stop
        // without calling equals or hashCode on arbitrary objects; two equal but distinct objects
        // are each walked.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return snapshot.resolve(value, visited, 0);
    }

    /**
     * A null or blank token needs no check here because resolveToken returns NEUTRAL for it.
     */
    public static BattleLogEntry.ActionSide resolveSide(String token) {
        Snapshot snapshot = Snapshot.capture();
        if (snapshot.isEmpty()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        return snapshot.resolveToken(token);
    }

    /**
     * Per-call index of the live battle; the index is rebuilt on every public call and never
     * cached between calls.
     */
    private static final class Snapshot {
        /**
         * Exact UUID lookups for actors and their active Pokémon.
         */
        private final Map<UUID, BattleLogEntry.ActionSide> uuidSides = new ConcurrentHashMap<>();
        /**
         * Normalized text variants (ids, display names, species names, PNX values, UUID strings)
         * mapped to the one side they were seen on.
         */
        private final Map<String, BattleLogEntry.ActionSide> lookupSides = new ConcurrentHashMap<>();
        /**
         * Variants seen on both sides; kept so a later indexLookup for either side cannot re-add
         * them to lookupSides.
         */
        private final Set<String> ambiguousLookups = ConcurrentHashMap.newKeySet();

        /**
         * Any throwable from getBattle, or no current battle, gives an empty snapshot. The player
         * side is indexed before the opponent side, so a name first stored as PLAYER and then met
         * on OPPONENT becomes ambiguous.
         */
        private static Snapshot capture() {
            ClientBattle battle;
            try {
                battle = CobblemonClient.INSTANCE.getBattle();
            } catch (Throwable ignored) {
                return new Snapshot();
            }

            if (battle == null) {
                return new Snapshot();
            }

            Snapshot snapshot = new Snapshot();
            snapshot.indexSide(BattleSideHelper.getPlayerSide(battle), BattleLogEntry.ActionSide.PLAYER);
            snapshot.indexSide(BattleSideHelper.getOpponentSide(battle), BattleLogEntry.ActionSide.OPPONENT);
            return snapshot;
        }

        /**
         * Both maps are empty when there is no battle or nothing indexable, and callers then
         * return NEUTRAL at once.
         */
        private boolean isEmpty() {
            return uuidSides.isEmpty() && lookupSides.isEmpty();
        }

        /**
         * Only PLAYER and OPPONENT are indexed. For each actor this records its UUID, showdown id
         * and display name, and for each active Pokémon its PNX, UUID, display name, species name
         * and species id.
         */
        private void indexSide(ClientBattleSide side, BattleLogEntry.ActionSide actionSide) {
            if (side == null || actionSide == BattleLogEntry.ActionSide.NEUTRAL) {
                return;
            }

            for (ClientBattleActor actor : side.getActors()) {
                if (actor == null) {
                    continue;
                }

                UUID actorUuid = actor.getUuid();
                if (actorUuid != null) {
                    uuidSides.put(actorUuid, actionSide);
                    indexLookup(actorUuid.toString(), actionSide);
                }

                indexLookup(actor.getShowdownId(), actionSide);
                indexLookup(actor.getDisplayName().getString(), actionSide);

                for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                    if (activePokemon == null) {
                        continue;
                    }

                    // PNX failures are swallowed so the rest of this Pokémon is still indexed.
                    try {
                        indexLookup(activePokemon.getPNX(), actionSide);
                    } catch (Throwable ignored) {
                    }

                    ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                    if (battlePokemon == null) {
                        continue;
                    }

                    UUID pokemonUuid = battlePokemon.getUuid();
                    if (pokemonUuid != null) {
                        uuidSides.put(pokemonUuid, actionSide);
                        indexLookup(pokemonUuid.toString(), actionSide);
                    }

                    indexLookup(battlePokemon.getDisplayName().getString(), actionSide);
                    if (battlePokemon.getSpecies() != null) {
                        indexLookup(battlePokemon.getSpecies().getName(), actionSide);
                    }
                    if (battlePokemon.getProperties() != null && battlePokemon.getProperties().getSpecies() != null) {
                        indexSpeciesId(battlePokemon.getProperties().getSpecies(), actionSide);
                    }
                }
            }
        }

        /**
         * Indexes the full id and, when a namespace is present, the bare name: "cobblemon:pikachu"
         * adds "cobblemon:pikachu" and "pikachu". A trailing colon with nothing after it adds only
         * the full id.
         */
        private void indexSpeciesId(String speciesId, BattleLogEntry.ActionSide actionSide) {
            if (speciesId == null || speciesId.isBlank()) {
                return;
            }

            String lowered = speciesId.trim().toLowerCase(Locale.ROOT);
            indexLookup(lowered, actionSide);

            int colonIndex = lowered.indexOf(':');
            if (colonIndex >= 0 && colonIndex + 1 < lowered.length()) {
                indexLookup(lowered.substring(colonIndex + 1), actionSide);
            }
        }

        /**
         * Each candidate variant is handled on its own. Indexing "pikachu" for PLAYER and then for
         * OPPONENT removes it on the second call and marks it ambiguous, and any third call skips
         * it. Indexing the same side twice just stores it again.
         */
        private void indexLookup(String rawValue, BattleLogEntry.ActionSide actionSide) {
            if (rawValue == null || rawValue.isBlank()) {
                return;
            }

            for (String candidate : buildCandidates(rawValue)) {
                if (candidate.isBlank() || ambiguousLookups.contains(candidate)) {
                    continue;
                }

                // A name seen on both sides is ambiguous and no longer resolves.
                BattleLogEntry.ActionSide existing = lookupSides.get(candidate);
                if (existing != null && existing != actionSide) {
                    lookupSides.remove(candidate);
                    ambiguousLookups.add(candidate);
                    continue;
                }

                lookupSides.put(candidate, actionSide);
            }
        }

        /**
         * Typed branches run first and rely on the depth limit alone. Only arrays, iterables and
         * reflection-probed objects go through the visited check.
         */
        private BattleLogEntry.ActionSide resolve(Object value, Set<Object> visited, int depth) {
            if (value == null || depth > MAX_DEPTH) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            // UUIDs match exactly, through the UUID map only.
            if (value instanceof UUID uuid) {
                return uuidSides.getOrDefault(uuid, BattleLogEntry.ActionSide.NEUTRAL);
            }

            if (value instanceof String stringValue) {
                return resolveToken(stringValue);
            }

            // Actor UUID first, then showdown id; the display name is not consulted for actors.
            if (value instanceof ClientBattleActor actor) {
                BattleLogEntry.ActionSide actorSide = resolveUuid(actor.getUuid());
                if (actorSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return actorSide;
                }
                return resolveToken(actor.getShowdownId());
            }

            // Owner actor first, one level deeper; then the PNX, where a throwing getPNX yields
            // NEUTRAL.
            if (value instanceof ActiveClientBattlePokemon activePokemon) {
                BattleLogEntry.ActionSide activeSide = resolve(activePokemon.getActor(), visited, depth + 1);
                if (activeSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return activeSide;
                }

                try {
                    return resolveToken(activePokemon.getPNX());
                } catch (Throwable ignored) {
                    return BattleLogEntry.ActionSide.NEUTRAL;
                }
            }

            // Falls through from the most exact key to the loosest: UUID, owning actor, species
            // id, then display name.
            if (value instanceof ClientBattlePokemon battlePokemon) {
                BattleLogEntry.ActionSide pokemonSide = resolveUuid(battlePokemon.getUuid());
                if (pokemonSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return pokemonSide;
                }

                BattleLogEntry.ActionSide actorSide = resolve(battlePokemon.getActor(), visited, depth + 1);
                if (actorSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return actorSide;
                }

                if (battlePokemon.getProperties() != null && battlePokemon.getProperties().getSpecies() != null) {
                    BattleLogEntry.ActionSide speciesSide = resolveToken(battlePokemon.getProperties().getSpecies());
                    if (speciesSide != BattleLogEntry.ActionSide.NEUTRAL) {
                        return speciesSide;
                    }
                }

                return resolveToken(battlePokemon.getDisplayName().getString());
            }

            // Position id first, then the owning actor's showdown id.
            if (value instanceof Targetable targetable) {
                BattleLogEntry.ActionSide pnxSide = resolveToken(targetable.getPNX());
                if (pnxSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return pnxSide;
                }
                return resolveToken(targetable.getActorShowdownId());
            }

            // Contents first, so translation keys and arguments are examined before the flattened
            // text, which may hold several names.
            if (value instanceof Component component) {
                BattleLogEntry.ActionSide componentSide = resolve(component.getContents(), visited, depth + 1);
                if (componentSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return componentSide;
                }
                return resolveToken(component.getString());
            }

            // A species translation key wins, then each argument in order; the first argument that
            // resolves decides.
            if (value instanceof TranslatableContents contents) {
                BattleLogEntry.ActionSide contentsSide = resolveSpeciesKey(contents.getKey());
                if (contentsSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return contentsSide;
                }

                Object[] args = contents.getArgs();
                if (args != null) {
                    for (Object arg : args) {
                        BattleLogEntry.ActionSide argSide = resolve(arg, visited, depth + 1);
                        if (argSide != BattleLogEntry.ActionSide.NEUTRAL) {
                            return argSide;
                        }
                    }
                }

                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            // add returns false for an object already on this walk, which breaks cycles.
            if (!visited.add(value)) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            // Only reference arrays match here; primitive arrays are not Object[] and go to the
            // reflection probe instead.
            if (value instanceof Object[] array) {
                for (Object element : array) {
                    BattleLogEntry.ActionSide nested = resolve(element, visited, depth + 1);
                    if (nested != BattleLogEntry.ActionSide.NEUTRAL) {
                        return nested;
                    }
                }
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            if (value instanceof Iterable<?> iterable) {
                for (Object element : iterable) {
                    BattleLogEntry.ActionSide nested = resolve(element, visited, depth + 1);
                    if (nested != BattleLogEntry.ActionSide.NEUTRAL) {
                        return nested;
                    }
                }
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            // Reflection fallback: null results and accessors that are missing or throw are
            // skipped, and each non-null result is resolved one level deeper.
            for (String accessorName : DIRECT_ACCESSOR_NAMES) {
                Object nested = tryInvoke(value, accessorName);
                if (nested == null) {
                    continue;
                }

                BattleLogEntry.ActionSide nestedSide = resolve(nested, visited, depth + 1);
                if (nestedSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return nestedSide;
                }
            }

            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        /**
         * Only keys under "cobblemon.species." count: "cobblemon.species.bulbasaur.name" splits to
         * four parts and resolves "bulbasaur". Other translation keys give NEUTRAL.
         */
        private BattleLogEntry.ActionSide resolveSpeciesKey(String key) {
            if (key == null || key.isBlank()) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            String lowerKey = key.toLowerCase(Locale.ROOT);
            if (!lowerKey.startsWith("cobblemon.species.")) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            String[] parts = lowerKey.split("\\.");
            // "cobblemon.species." splits to just ["cobblemon", "species"] because split drops
            // trailing empty strings, so there is no name part.
            if (parts.length < 3) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            return resolveToken(parts[2]);
        }

        /**
         * Null-safe UUID map lookup.
         */
        private BattleLogEntry.ActionSide resolveUuid(UUID uuid) {
            if (uuid == null) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }
            return uuidSides.getOrDefault(uuid, BattleLogEntry.ActionSide.NEUTRAL);
        }

        /**
         * Tries the token as a UUID first, then its text variants in buildCandidates order,
         * returning the first indexed hit.
         */
        private BattleLogEntry.ActionSide resolveToken(String token) {
            if (token == null || token.isBlank()) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            String trimmed = token.trim();
            try {
                // fromString throws IllegalArgumentException for malformed text. A well-formed
                // UUID that is not in the map still falls through to text matching, since UUID
                // strings are also indexed as text.
                UUID uuid = UUID.fromString(trimmed);
                BattleLogEntry.ActionSide uuidSide = resolveUuid(uuid);
                if (uuidSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return uuidSide;
                }
            } catch (IllegalArgumentException ignored) {
                // Not a UUID token.
            }

            for (String candidate : buildCandidates(trimmed)) {
                BattleLogEntry.ActionSide side = lookupSides.get(candidate);
                if (side != null) {
                    return side;
                }
            }

            return BattleLogEntry.ActionSide.NEUTRAL;
        }
    }

    /**
     * Produces lookup keys from most literal to loosest; the LinkedHashSet keeps that order and
     * drops duplicates. "The opposing Pikachu" yields "the opposing pikachu", "theopposingpikachu"
     * and "pikachu"; the owner part is empty and the ownerless and compact forms repeat
     * "theopposingpikachu".
     */
    private static Set<String> buildCandidates(String rawValue) {
        Set<String> candidates = new LinkedHashSet<>();
        if (rawValue == null || rawValue.isBlank()) {
            return candidates;
        }

        String lowered = rawValue.trim().toLowerCase(Locale.ROOT);
        if (!lowered.isBlank()) {
            candidates.add(lowered);
        }

        String normalized = normalizeLookup(lowered);
        if (!normalized.isBlank()) {
            candidates.add(normalized);
            candidates.add(stripBattleFormPrefixes(normalized));
        }

        String actorToken = normalizeLookup(normalizeActorToken(rawValue));
        if (!actorToken.isBlank()) {
            candidates.add(actorToken);
            candidates.add(stripBattleFormPrefixes(actorToken));
        }

        String owner = normalizeLookup(extractOwnerName(rawValue));
        if (!owner.isBlank()) {
            candidates.add(owner);
        }

        String ownerless = normalizeLookup(extractOwnerlessPokemonName(rawValue));
        if (!ownerless.isBlank()) {
            candidates.add(ownerless);
            candidates.add(stripBattleFormPrefixes(ownerless));
        }

        // Unlike normalizeLookup, this keeps any Unicode letter or digit: "Flabébé" normalizes to
        // "flabb" but compacts to "flabébé".
        String compact = lowered.replaceAll("[^\\p{L}\\p{N}_:]", "");
        if (!compact.isBlank()) {
            candidates.add(compact);
            candidates.add(stripBattleFormPrefixes(compact));
        }

        // Keeps blank keys out of the result, so callers never look up or store an empty key.
        candidates.removeIf(String::isBlank);
        return candidates;
    }

    /**
     * Lowercases, then keeps only ASCII letters, digits, underscore and colon: "Mr. Mime" becomes
     * "mrmime".
     */
    private static String normalizeLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_:]", "");
    }

    /**
     * Removes at most one opposing-side prefix, matched case-insensitively in the order shown,
     * then trims non-letter, non-digit characters from both ends: "the foe's Pikachu!" becomes
     * "Pikachu". Returns an empty string when nothing alphanumeric remains.
     */
    private static String normalizeActorToken(String token) {
        if (token == null) return "";
        String cleaned = token.trim();
        if (cleaned.isEmpty()) return "";

        String lower = cleaned.toLowerCase(Locale.ROOT);
        if (lower.startsWith("the opposing ")) {
            cleaned = cleaned.substring("the opposing ".length());
        } else if (lower.startsWith("the foe's ")) {
            cleaned = cleaned.substring("the foe's ".length());
        } else if (lower.startsWith("foe's ")) {
            cleaned = cleaned.substring("foe's ".length());
        }

        int start = 0;
        int end = cleaned.length();
        while (start < end && !Character.isLetterOrDigit(cleaned.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(cleaned.charAt(end - 1))) {
            end--;
        }
        if (start >= end) return "";
        return cleaned.substring(start, end).trim();
    }

    /**
     * Returns the Pokémon part of a battle name such as "<owner>'s <pokemon>" or
     * "<pokemon> de/von/di <owner>", or the whole trimmed token if neither form matches.
     */
    private static String extractOwnerlessPokemonName(String token) {
        if (token == null || token.isBlank()) return "";
        
        // Split at "'s " or " de "/" di "/" von "
        int apostropheIdx = token.lastIndexOf("'s ");
        // Uses the last "'s " so an owner name containing "'s " stays in the owner part; the match
        // needs a non-empty owner before it and text after it.
        if (apostropheIdx > 0 && apostropheIdx + 3 < token.length()) {
            return token.substring(apostropheIdx + 3).trim();
        }

        String lower = token.toLowerCase(Locale.ROOT);
        // In these forms the Pokémon comes first, so the text before the first marker is taken;
        // markers are tried in the order de, von, di.
        int deIdx = lower.indexOf(" de ");
        if (deIdx > 0) return token.substring(0, deIdx).trim();
        
        int vonIdx = lower.indexOf(" von ");
        if (vonIdx > 0) return token.substring(0, vonIdx).trim();
        
        int diIdx = lower.indexOf(" di ");
        if (diIdx > 0) return token.substring(0, diIdx).trim();

        return token.trim(); // assume it's just the pokemon name
    }

    /**
     * Mirror of extractOwnerlessPokemonName: the text before the first "'s ", or after the last
     * de/von/di marker, so "<pokemon> von <owner>" gives "<owner>". Returns an empty string when
     * no form matches, so buildCandidates adds no owner key.
     */
    private static String extractOwnerName(String token) {
        if (token == null || token.isBlank()) return "";
        
        int apostropheIdx = token.indexOf("'s ");
        // A leading "'s " (index 0) has no owner before it and is ignored.
        if (apostropheIdx > 0) {
            return token.substring(0, apostropheIdx).trim();
        }

        String lower = token.toLowerCase(Locale.ROOT);
        int deIdx = lower.lastIndexOf(" de ");
        if (deIdx > 0 && deIdx + 4 < token.length()) return token.substring(deIdx + 4).trim();
        
        int vonIdx = lower.lastIndexOf(" von ");
        if (vonIdx > 0 && vonIdx + 5 < token.length()) return token.substring(vonIdx + 5).trim();
        
        int diIdx = lower.lastIndexOf(" di ");
        if (diIdx > 0 && diIdx + 4 < token.length()) return token.substring(diIdx + 4).trim();

        return "";
    }

    /**
     * Strip common battle-time form prefixes (gigantamax/gmax/dynamax/dmax/cobblemon:)
     * from a normalized lookup name so it matches the base species name.
     */
    private static String stripBattleFormPrefixes(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return "";
        }

        // Only the first matching prefix is removed, and only when something follows it, so
        // "gmaxcharizard" becomes "charizard" while a bare "gmax" is kept.
        String[] prefixes = { "gigantamax", "gmax", "dynamax", "dmax", "cobblemon:" };
        for (String prefix : prefixes) {
            if (normalizedName.startsWith(prefix) && normalizedName.length() > prefix.length()) {
                return normalizedName.substring(prefix.length());
            }
        }

        // Drop any other namespace prefix
        int colonIndex = normalizedName.indexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalizedName.length()) {
            return normalizedName.substring(colonIndex + 1);
        }

        return normalizedName;
    }

    // Calls a public no-arg method by name, caching found and missing methods per class.
    private static Object tryInvoke(Object instance, String methodName) {
        if (instance == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        Class<?> type = instance.getClass();
        // Names recorded as missing return null at once, without reflection.
        Set<String> missingMethods = MISSING_METHOD_CACHE.get(type);
        if (missingMethods != null && missingMethods.contains(methodName)) {
            return null;
        }

        Map<String, Method> methods = METHOD_CACHE.get(type);
        Method method = methods == null ? null : methods.get(methodName);
        // getMethod finds public methods only, including inherited ones, and never methods that
        // take parameters.
        if (method == null) {
            try {
                method = type.getMethod(methodName);
                METHOD_CACHE.computeIfAbsent(type, ignored -> new ConcurrentHashMap<>())
                        .put(methodName, method);
            } catch (NoSuchMethodException ignored) {
                MISSING_METHOD_CACHE.computeIfAbsent(type, ignoredType -> ConcurrentHashMap.newKeySet())
                        .add(methodName);
                return null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        try {
            // Failures from the call, such as an exception thrown inside the accessor, return null
            // like a missing method, so the probe moves on to the next name.
            return method.invoke(instance);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
