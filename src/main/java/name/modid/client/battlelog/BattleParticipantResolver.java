/*
 * Decides whether a battle-log participant belongs to the local player, the opponent or neither.
 * It accepts almost any raw object: Cobblemon actors, battle Pokémon, targetables, chat
 * components, strings, UUIDs, arrays and iterables. Each public call captures a Snapshot that maps
 * normalized ids and name variants from the current client battle's two sides to PLAYER or
 * OPPONENT. It then walks the raw object recursively, with a depth cap and an identity-based cycle
 * guard, and returns the first non-NEUTRAL answer. Strings the snapshot can't place fall back to
 * names tracked by BattleMessageSubscriber. Objects of unknown types are probed reflectively
 * through a fixed accessor list whose Method lookups are cached across calls.
 */
package name.modid.client.battlelog;

import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.client.BattleMessageSubscriber;
import name.modid.client.BattleSideHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class BattleParticipantResolver {
    /**
     * Depth starts at 0 and any value reached beyond 8 resolves to NEUTRAL. A reflective hop adds
     * two levels, once when entering resolveViaReflection and again per accessor result, so
     * reflection chains run out sooner than component or collection nesting.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Order matters because resolveViaReflection returns on the first non-NEUTRAL result. Id-style
     * accessors are therefore tried before display names and species.
     */
    private static final String[] REFLECTIVE_ACCESSORS = {
            "getUuid", "getUUID", "getShowdownId", "getActorShowdownId", "getPNX",
            "getActor", "getBattlePokemon", "getPokemon", "getTargetable",
            "getComponent", "getContents", "getArgs", "getDisplayName", "getName",
            "getProperties", "getSpecies"
    };
    /**
     * Keyed by "class name#method name". An empty Optional records a miss so getMethod is not
     * retried for that pair. The map is static and shared between calls, so a concurrent map is
     * used.
     */
    private static final Map<String, Optional<Method>> METHOD_CACHE = new ConcurrentHashMap<>();

    private BattleParticipantResolver() {
    }

    /**
     * A null actor returns NEUTRAL before any snapshot is built. Every other call captures a fresh
     * snapshot, so results follow the battle state at call time. The visited set compares by
     * reference, so equal but distinct objects are each examined.
     */
    public static BattleLogEntry.ActionSide resolveSide(Object rawActor) {
        if (rawActor == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        Snapshot snapshot = Snapshot.capture();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return resolveSide(rawActor, snapshot, visited, 0);
    }

    /**
     * Strings, UUIDs, actors, active Pokémon and battle Pokémon return their typed result
     * directly, even when it is NEUTRAL. Only the later branches recurse into nested values.
     */
    private static BattleLogEntry.ActionSide resolveSide(Object value, Snapshot snapshot, Set<Object> visited, int depth) {
        if (value == null || depth > MAX_DEPTH) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (value instanceof String text) {
            return resolveStringSide(text, snapshot);
        }
        if (value instanceof UUID uuid) {
            return snapshot.lookup(normalizeExactId(uuid.toString()));
        }
        if (value instanceof ClientBattleActor actor) {
            return resolveActorSide(actor, snapshot);
        }
        if (value instanceof ActiveClientBattlePokemon activePokemon) {
            return resolveActivePokemonSide(activePokemon, snapshot);
        }
        if (value instanceof ClientBattlePokemon battlePokemon) {
            return resolveBattlePokemonSide(battlePokemon, snapshot);
        }
        // A targetable whose PNX and actor id both miss is not returned here. It falls through to
        // the generic path below, so reflection and its string form still get a chance.
        if (value instanceof Targetable targetable) {
            BattleLogEntry.ActionSide pnxSide = snapshot.lookup(normalizeExactId(targetable.getPNX()));
            if (pnxSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return pnxSide;
            }

            BattleLogEntry.ActionSide actorSide = snapshot.lookup(normalizeExactId(targetable.getActorShowdownId()));
            if (actorSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return actorSide;
            }
        }

        // Order: the component's own contents, then each sibling, then the flattened display text.
        // The component is marked visited first, so a cyclic sibling chain stops with NEUTRAL.
        if (value instanceof Component component) {
            if (!visited.add(component)) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            BattleLogEntry.ActionSide componentSide = resolveSide(component.getContents(), snapshot, visited, depth + 1);
            if (componentSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return componentSide;
            }

            for (Component sibling : component.getSiblings()) {
                BattleLogEntry.ActionSide siblingSide = resolveSide(sibling, snapshot, visited, depth + 1);
                if (siblingSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return siblingSide;
                }
            }

            return resolveStringSide(component.getString(), snapshot);
        }
        if (value instanceof TranslatableContents translatableContents) {
            if (!visited.add(translatableContents)) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }

            // A species translation key such as "cobblemon.species.bulbasaur.name" yields
            // "bulbasaur", which is checked against the snapshot before the arguments are
            // examined.
            String speciesId = extractSpeciesIdFromTranslationKey(translatableContents.getKey());
            if (speciesId != null) {
                BattleLogEntry.ActionSide speciesSide = snapshot.lookupAny(speciesId);
                if (speciesSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return speciesSide;
                }
            }

            Object[] args = translatableContents.getArgs();
            if (args != null) {
                for (Object arg : args) {
                    BattleLogEntry.ActionSide argSide = resolveSide(arg, snapshot, visited, depth + 1);
                    if (argSide != BattleLogEntry.ActionSide.NEUTRAL) {
                        return argSide;
                    }
                }
            }

            // If nothing matched, the raw key string is tried last. This also reaches tracked
            // names through resolveStringSide.
            return resolveStringSide(translatableContents.getKey(), snapshot);
        }

        // Only generic objects are recorded here. The typed branches above either return
        // immediately or register themselves. A value seen before on this walk ends that path as
        // NEUTRAL.
        if (!visited.add(value)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        if (value instanceof Object[] array) {
            for (Object entry : array) {
                BattleLogEntry.ActionSide side = resolveSide(entry, snapshot, visited, depth + 1);
                if (side != BattleLogEntry.ActionSide.NEUTRAL) {
                    return side;
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                BattleLogEntry.ActionSide side = resolveSide(entry, snapshot, visited, depth + 1);
                if (side != BattleLogEntry.ActionSide.NEUTRAL) {
                    return side;
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // The reflective probe is tried before toString, so a nested id or name can decide the
        // side ahead of the object's text form.
        BattleLogEntry.ActionSide reflectiveSide = resolveViaReflection(value, snapshot, visited, depth + 1);
        if (reflectiveSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return reflectiveSide;
        }

        // Last resort: the object's string form goes through snapshot variants and then tracked
        // names.
        return resolveStringSide(String.valueOf(value), snapshot);
    }

    /**
     * Exact ids (UUID, then showdown id) are tried before the fuzzy display-name match. Tracked
     * names are not consulted on this path.
     */
    private static BattleLogEntry.ActionSide resolveActorSide(ClientBattleActor actor, Snapshot snapshot) {
        if (actor == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide uuidSide = snapshot.lookup(normalizeExactId(actor.getUuid().toString()));
        if (uuidSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return uuidSide;
        }

        BattleLogEntry.ActionSide showdownSide = snapshot.lookup(normalizeExactId(actor.getShowdownId()));
        if (showdownSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return showdownSide;
        }

        return snapshot.lookupAny(actor.getDisplayName().getString());
    }

    /**
     * The slot's PNX and owning actor id come first. Only if both miss does the wrapped battle
     * Pokémon decide.
     */
    private static BattleLogEntry.ActionSide resolveActivePokemonSide(ActiveClientBattlePokemon activePokemon, Snapshot snapshot) {
        if (activePokemon == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide pnxSide = snapshot.lookup(normalizeExactId(activePokemon.getPNX()));
        if (pnxSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return pnxSide;
        }

        BattleLogEntry.ActionSide actorSide = snapshot.lookup(normalizeExactId(activePokemon.getActorShowdownId()));
        if (actorSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return actorSide;
        }

        return resolveBattlePokemonSide(activePokemon.getBattlePokemon(), snapshot);
    }

    /**
     * Order: UUID, display name, species id from properties, species name, and finally the owning
     * actor. The first non-NEUTRAL answer wins.
     */
    private static BattleLogEntry.ActionSide resolveBattlePokemonSide(ClientBattlePokemon battlePokemon, Snapshot snapshot) {
        if (battlePokemon == null) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide uuidSide = snapshot.lookup(normalizeExactId(battlePokemon.getUuid().toString()));
        if (uuidSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return uuidSide;
        }

        BattleLogEntry.ActionSide displaySide = snapshot.lookupAny(battlePokemon.getDisplayName().getString());
        if (displaySide != BattleLogEntry.ActionSide.NEUTRAL) {
            return displaySide;
        }

        if (battlePokemon.getProperties() != null && battlePokemon.getProperties().getSpecies() != null) {
            BattleLogEntry.ActionSide speciesIdSide = snapshot.lookupAny(battlePokemon.getProperties().getSpecies());
            if (speciesIdSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return speciesIdSide;
            }
        }

        if (battlePokemon.getSpecies() != null) {
            BattleLogEntry.ActionSide speciesNameSide = snapshot.lookupAny(battlePokemon.getSpecies().getName());
            if (speciesNameSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return speciesNameSide;
            }
        }

        return resolveActorSide(battlePokemon.getActor(), snapshot);
    }

    /**
     * Blank or null text returns NEUTRAL without touching the snapshot or tracked names.
     */
    private static BattleLogEntry.ActionSide resolveStringSide(String raw, Snapshot snapshot) {
        if (raw == null || raw.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        BattleLogEntry.ActionSide snapshotSide = snapshot.lookupAny(raw);
        if (snapshotSide != BattleLogEntry.ActionSide.NEUTRAL) {
            return snapshotSide;
        }

        // Fall back to the names tracked from battle messages.
        for (String candidate : buildLookupKeys(raw)) {
            BattleLogEntry.ActionSide trackedSide = resolveTrackedSide(candidate);
            if (trackedSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return trackedSide;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    // Probes well-known accessor names on unknown types to reach a nested participant.
    private static BattleLogEntry.ActionSide resolveViaReflection(Object value, Snapshot snapshot, Set<Object> visited, int depth) {
        for (String accessorName : REFLECTIVE_ACCESSORS) {
            Object nested = invokeNoArg(value, accessorName);
            // A null result, or an accessor that returns the object itself, is skipped so no
            // effort is spent recursing into the same value.
            if (nested == null || nested == value) {
                continue;
            }

            BattleLogEntry.ActionSide nestedSide = resolveSide(nested, snapshot, visited, depth + 1);
            if (nestedSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return nestedSide;
            }
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Any Throwable raised while invoking is swallowed and reported as null, so a probe never
     * propagates an exception to the caller.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        Method method = findNoArgMethod(target.getClass(), methodName);
        if (method == null) {
            return null;
        }

        try {
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. For example,
     * "java.lang.Integer#getUuid" is cached as a miss after the first probe.
     */
    private static Method findNoArgMethod(Class<?> type, String methodName) {
        String key = type.getName() + "#" + methodName;
        Optional<Method> cached = METHOD_CACHE.computeIfAbsent(key, unused -> {
            try {
                return Optional.of(type.getMethod(methodName));
            } catch (NoSuchMethodException ignored) {
                return Optional.empty();
            }
        });
        return cached.orElse(null);
    }

    /**
     * A side is reported only when exactly one of the two tracked checks matches. Both matching or
     * neither matching gives NEUTRAL.
     */
    private static BattleLogEntry.ActionSide resolveTrackedSide(String lookup) {
        if (lookup == null || lookup.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        boolean player = BattleMessageSubscriber.isLocalPlayerPokemon(lookup);
        boolean opponent = BattleMessageSubscriber.isOpponentPokemon(lookup);
        if (player == opponent) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        return player
                ? BattleLogEntry.ActionSide.PLAYER
                : BattleLogEntry.ActionSide.OPPONENT;
    }

    /**
     * Keys keep insertion order, so callers try the plainest forms first. Example: "The opposing
     * Pikachu" gives "the opposing pikachu", "theopposingpikachu" and, from the actor token,
     * "pikachu". "Trainer's Pikachu" additionally yields the owner "trainer" and the ownerless
     * "pikachu".
     */
    private static Set<String> buildLookupKeys(String raw) {
        Set<String> keys = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) {
            return keys;
        }

        registerLookupKeys(keys, raw);

        String actorToken = normalizeActorToken(raw);
        if (!actorToken.isBlank()) {
            registerLookupKeys(keys, actorToken);
        }

        String owner = extractOwnerFromActor(raw);
        if (!owner.isBlank()) {
            registerLookupKeys(keys, owner);
        }

        String ownerless = extractOwnerlessPokemonName(raw);
        if (!ownerless.isBlank()) {
            registerLookupKeys(keys, ownerless);
        }

        String speciesId = extractSpeciesIdFromTranslationKey(raw);
        if (speciesId != null) {
            registerLookupKeys(keys, speciesId);
        }

        // Guarantees no blank key ever reaches a map lookup or a tracked-name query.
        keys.removeIf(String::isBlank);
        return keys;
    }

    /**
     * Registers three families of keys: a spaced lowercase form, a compact alphanumeric form, and
     * a compact form with any namespace removed. Example: "cobblemon:mr_mime" adds
     * "cobblemonmrmime" from the compact form and "mrmime" from the namespace-stripped form.
     */
    private static void registerLookupKeys(Set<String> keys, String raw) {
        if (raw == null || raw.isBlank()) {
            return;
        }

        String normalized = normalizeLookup(raw);
        if (!normalized.isBlank()) {
            keys.add(normalized);
            // The normalized text is already lowercase, so "Wild Zubat" gives both "wild zubat"
            // and "zubat".
            if (normalized.startsWith("wild ")) {
                keys.add(normalizeLookup(normalized.substring("wild ".length())));
            }
        }

        String compact = compactLookup(raw);
        if (!compact.isBlank()) {
            keys.add(compact);
            // Adds the form-less name so a Gigantamax or Dynamax label still matches the base
            // species.
            keys.add(stripBattleFormPrefixes(compact));
            keys.add(stripNamespace(compact));
        }

        String speciesCompact = compactLookup(stripNamespace(raw));
        if (!speciesCompact.isBlank()) {
            keys.add(speciesCompact);
            keys.add(stripBattleFormPrefixes(speciesCompact));
        }
    }

    /**
     * Runs of whitespace collapse to a single space while punctuation is kept: "  Mr.   Mime "
     * becomes "mr. mime".
     */
    private static String normalizeLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String normalized = stripNameDecor(value)
                .trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
        return normalized;
    }

    /**
     * Drops every character that is not a Unicode letter or digit. "Mr. Mime" becomes "mrmime",
     * and interior underscores disappear as well.
     */
    private static String compactLookup(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return stripNameDecor(value)
                .trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Ids are only trimmed and lowercased, so UUID text and showdown ids must match exactly apart
     * from case.
     */
    private static String normalizeExactId(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The prefix test is case-insensitive, but the cut is made on the original text, so case is
     * preserved. Example: "The opposing Pikachu!" becomes "Pikachu" after the prefix and the
     * trailing "!" are removed.
     */
    private static String normalizeActorToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }

        String cleaned = token.trim();
        String lower = cleaned.toLowerCase(Locale.ROOT);
        if (lower.startsWith("the opposing ")) {
            cleaned = cleaned.substring("the opposing ".length());
        } else if (lower.startsWith("the foe's ")) {
            cleaned = cleaned.substring("the foe's ".length());
        } else if (lower.startsWith("foe's ")) {
            cleaned = cleaned.substring("foe's ".length());
        }

        // Trims non-alphanumeric characters from both ends. If nothing alphanumeric remains, the
        // result is empty.
        int start = 0;
        int end = cleaned.length();
        while (start < end && !Character.isLetterOrDigit(cleaned.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(cleaned.charAt(end - 1))) {
            end--;
        }
        if (start >= end) {
            return "";
        }

        return cleaned.substring(start, end).trim();
    }

    /**
     * The first "'s " after position 0 wins, giving the text before it. Otherwise the separators
     * are tried in listed order, and the first one present decides, using its last occurrence.
     * Example: "Pikachu von Trainer" gives "Trainer".
     */
    private static String extractOwnerFromActor(String actor) {
        if (actor == null || actor.isBlank()) {
            return "";
        }

        int possessiveIndex = actor.indexOf("'s ");
        if (possessiveIndex > 0) {
            return actor.substring(0, possessiveIndex).trim();
        }

        String lower = actor.toLowerCase(Locale.ROOT);
        for (String separator : new String[]{" de ", " von ", " di "}) {
            int index = lower.lastIndexOf(separator);
            // Requires text on both sides of the separator. A trailing " de " yields no owner.
            if (index > 0 && (index + separator.length()) < actor.length()) {
                return actor.substring(index + separator.length()).trim();
            }
        }

        return "";
    }

    /**
     * The last "'s " followed by text gives the Pokémon part, so "Trainer's Pikachu" becomes
     * "Pikachu". Otherwise the first separator found gives the text before it, and failing both,
     * the whole trimmed string is returned.
     */
    private static String extractOwnerlessPokemonName(String actor) {
        if (actor == null || actor.isBlank()) {
            return "";
        }

        int possessiveIndex = actor.lastIndexOf("'s ");
        if (possessiveIndex > 0 && (possessiveIndex + 3) < actor.length()) {
            return actor.substring(possessiveIndex + 3).trim();
        }

        String lower = actor.toLowerCase(Locale.ROOT);
        for (String separator : new String[]{" de ", " von ", " di "}) {
            int index = lower.indexOf(separator);
            if (index > 0) {
                return actor.substring(0, index).trim();
            }
        }

        return actor.trim();
    }

    /**
     * Only the first matching prefix is removed, and only if something follows it. "gigantamax" is
     * listed before "gmax", so "gmaxcharizard" becomes "charizard", while "dmax" alone is kept as
     * is.
     */
    private static String stripBattleFormPrefixes(String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return "";
        }

        for (String prefix : new String[]{"gigantamax", "gmax", "dynamax", "dmax"}) {
            if (normalizedName.startsWith(prefix) && normalizedName.length() > prefix.length()) {
                return normalizedName.substring(prefix.length());
            }
        }
        return normalizedName;
    }

    /**
     * Returns everything after the first colon, lowercased. A colon at the very end leaves the
     * whole string in place.
     */
    private static String stripNamespace(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }

        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        int colonIndex = cleaned.indexOf(':');
        if (colonIndex >= 0 && (colonIndex + 1) < cleaned.length()) {
            return cleaned.substring(colonIndex + 1);
        }
        return cleaned;
    }

    /**
     * Only leading and trailing underscore runs are removed; interior underscores survive this
     * step.
     */
    private static String stripNameDecor(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return value
                .replaceAll("^_+", "")
                .replaceAll("_+$", "");
    }

    /**
     * Takes the third dot-separated segment of a key starting with "cobblemon.species.". A bare
     * "cobblemon.species." splits into two parts and yields null.
     */
    private static String extractSpeciesIdFromTranslationKey(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }

        String lowerKey = rawKey.toLowerCase(Locale.ROOT).trim();
        if (!lowerKey.startsWith("cobblemon.species.")) {
            return null;
        }

        String[] parts = lowerKey.split("\\.");
        if (parts.length < 3) {
            return null;
        }

        String speciesId = parts[2].trim();
        return speciesId.isEmpty() ? null : speciesId;
    }

    // Lookup table from participant keys to sides, built from the current client battle.
    private static final class Snapshot {
        /**
         * Maps each normalized key to a side. A NEUTRAL value marks a key both sides claimed,
         * which lookup reports the same as an absent key.
         */
        private final Map<String, BattleLogEntry.ActionSide> sideByKey = new HashMap<>();

        /**
         * If getBattle throws or there is no battle, an empty snapshot is returned. Every snapshot
         * lookup then yields NEUTRAL and resolution depends on tracked names alone.
         */
        static Snapshot capture() {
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
            // The player side is indexed before the opponent side. Because conflicts collapse to
            // NEUTRAL, the order does not change the final map.
            snapshot.indexSide(BattleSideHelper.getPlayerSide(battle), BattleLogEntry.ActionSide.PLAYER);
            snapshot.indexSide(BattleSideHelper.getOpponentSide(battle), BattleLogEntry.ActionSide.OPPONENT);
            return snapshot;
        }

        private void indexSide(ClientBattleSide side, BattleLogEntry.ActionSide actionSide) {
            // Only the player and opponent sides are indexed, so a NEUTRAL label is never stored
            // as a claim.
            if (side == null || actionSide == BattleLogEntry.ActionSide.NEUTRAL) {
                return;
            }

            for (ClientBattleActor actor : side.getActors()) {
                indexActor(actor, actionSide);
            }
        }

        /**
         * Registers the same keys that resolveActorSide looks up: UUID and showdown id exactly,
         * display name as variants, then each active Pokémon.
         */
        private void indexActor(ClientBattleActor actor, BattleLogEntry.ActionSide actionSide) {
            if (actor == null) {
                return;
            }

            registerExactKey(actor.getUuid().toString(), actionSide);
            registerExactKey(actor.getShowdownId(), actionSide);
            registerTextKeys(actor.getDisplayName().getString(), actionSide);

            for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                indexActivePokemon(activePokemon, actionSide);
            }
        }

        /**
         * Mirrors resolveActivePokemonSide: PNX and owning actor id as exact keys, then the
         * wrapped battle Pokémon.
         */
        private void indexActivePokemon(ActiveClientBattlePokemon activePokemon, BattleLogEntry.ActionSide actionSide) {
            if (activePokemon == null) {
                return;
            }

            registerExactKey(activePokemon.getPNX(), actionSide);
            registerExactKey(activePokemon.getActorShowdownId(), actionSide);
            indexBattlePokemon(activePokemon.getBattlePokemon(), actionSide);
        }

        /**
         * Mirrors resolveBattlePokemonSide, so every field it queries has a matching registered
         * key.
         */
        private void indexBattlePokemon(ClientBattlePokemon battlePokemon, BattleLogEntry.ActionSide actionSide) {
            if (battlePokemon == null) {
                return;
            }

            registerExactKey(battlePokemon.getUuid().toString(), actionSide);
            registerTextKeys(battlePokemon.getDisplayName().getString(), actionSide);

            if (battlePokemon.getProperties() != null && battlePokemon.getProperties().getSpecies() != null) {
                registerTextKeys(battlePokemon.getProperties().getSpecies(), actionSide);
            }

            if (battlePokemon.getSpecies() != null) {
                registerTextKeys(battlePokemon.getSpecies().getName(), actionSide);
            }
        }

        /**
         * Exact ids skip buildLookupKeys, so an id never spawns fuzzy variants that could collide
         * with names.
         */
        private void registerExactKey(String raw, BattleLogEntry.ActionSide actionSide) {
            String normalized = normalizeExactId(raw);
            if (normalized.isBlank()) {
                return;
            }
            registerKey(normalized, actionSide);
        }

        /**
         * Names expand into every variant that buildLookupKeys produces. A null name registers
         * nothing because it yields an empty set.
         */
        private void registerTextKeys(String raw, BattleLogEntry.ActionSide actionSide) {
            for (String key : buildLookupKeys(raw)) {
                registerKey(key, actionSide);
            }
        }

        /**
         * Once a key has become NEUTRAL it stays NEUTRAL, since any later side differs from it.
         * Example: a Pikachu on each side makes "pikachu" PLAYER, then NEUTRAL.
         */
        private void registerKey(String key, BattleLogEntry.ActionSide actionSide) {
            if (key == null || key.isBlank() || actionSide == BattleLogEntry.ActionSide.NEUTRAL) {
                return;
            }

            BattleLogEntry.ActionSide existing = sideByKey.get(key);
            if (existing == null) {
                sideByKey.put(key, actionSide);
                return;
            }

            // A key claimed by both sides is ambiguous.
            if (existing != actionSide) {
                sideByKey.put(key, BattleLogEntry.ActionSide.NEUTRAL);
            }
        }

        /**
         * Absent and conflicting keys both give NEUTRAL, and callers cannot tell them apart.
         */
        private BattleLogEntry.ActionSide lookup(String key) {
            if (key == null || key.isBlank()) {
                return BattleLogEntry.ActionSide.NEUTRAL;
            }
            return sideByKey.getOrDefault(key, BattleLogEntry.ActionSide.NEUTRAL);
        }

        /**
         * Variants are tried in insertion order. A conflicting variant is skipped, so a more
         * specific one can still decide the side.
         */
        private BattleLogEntry.ActionSide lookupAny(String raw) {
            for (String key : buildLookupKeys(raw)) {
                BattleLogEntry.ActionSide side = lookup(key);
                if (side != BattleLogEntry.ActionSide.NEUTRAL) {
                    return side;
                }
            }
            return BattleLogEntry.ActionSide.NEUTRAL;
        }
    }
}
