/*
 * Tracks client-side battle state from the arguments of Cobblemon battle translation messages. It
 * records which Pokemon belongs to the player or the opponent, which one is active on each side,
 * which have terastallized and into which type, and when to show an ability popup. Each tryApply
 * handler takes the split key parts and the translation args, pulls names out through the
 * safeExtract helpers, resolves a side and updates the static maps and sets that all handlers
 * share. Side resolution falls back from owner text, to the tracked name sets, to the cached
 * ownerTextToSide map. Ability popups are throttled per Pokemon and ability, and each handler
 * catches Throwable so a malformed message is swallowed or logged instead of being propagated.
 */
package name.modid.client;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    /**
     * Only the forced-switch handler logs through this logger; the other handlers swallow errors
     * or send them to the debug channel.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Map: pokemon name (normalized, optionally side-scoped) -> tera type name
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    // Track current active switched-in Pokemon for each side
    private static String currentActivePlayerPokemon = null;
    /**
     * These plain static fields hold the display name as it was extracted, not lowercased. The
     * forced-switch handler reads the old value as the Pokemon leaving the field before it
     * overwrites it.
     */
    private static String currentActiveOpponentPokemon = null;

    // Track player Pokemon (by name) to differentiate from opponent's
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    // Track opponent Pokemon (by name)
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Map raw owner/trainer text (exact, lowercased) to "player"/"opponent" for resolving switch/send-out messages
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Ability popup anti-duplication guard (same Pokemon/ability within a short window).
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> recentAbilityPopups = new java.util.concurrent.ConcurrentHashMap<>();
    // Time of the last ability popup triggered from a translation key
    private static volatile long lastAbilityPopupFromKeyMs;

    /**
     * Expects the Pokemon at args[0] and the ability at args[1]. It builds an ability id, a
     * displayable ability component and a Pokemon name, and passes the id and name only to the
     * throttle. The parts argument is not read.
     */
    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2)
                return;

            net.minecraft.network.chat.Component pokemonComponent =
                    cobblemon_battle_extras$resolvePokemonComponent(args, 0);
            net.minecraft.network.chat.Component abilityComponent = null;
            String abilityId = null;

            // A translatable ability arg such as key "cobblemon.ability.intimidate" yields the id
            // "intimidate" from the last key segment. A plain string arg is normalized instead, so
            // "Sand Veil" becomes "sandveil".
            if (args[1] instanceof Component) {
                abilityComponent = (Component) args[1];

                if (abilityComponent.getContents() instanceof TranslatableContents) {
                    TranslatableContents tc = (TranslatableContents) abilityComponent.getContents();
                    String key = tc.getKey();
                    if (key != null && key.startsWith("cobblemon.ability.")) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            abilityId = p[p.length - 1];
                        }
                    }
                }
            } else if (args[1] instanceof String) {
                abilityId = cobblemon_battle_extras$normalizeIdentifier((String) args[1]);
            }

            // The fallback display name is computed even when an id was found, because it is also
            // used below to build a literal component.
            String abilityFallbackName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityId == null || abilityId.isBlank()) {
                abilityId = cobblemon_battle_extras$normalizeIdentifier(abilityFallbackName);
            }

            // A component whose rendered text equals its own key has no translation loaded, so it
            // is replaced by a freshly built component. That new component uses the lang key when
            // one resolves and a title-cased literal otherwise.
            if (abilityComponent == null || cobblemon_battle_extras$rendersAsRawTranslationKey(abilityComponent)) {
                abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, abilityFallbackName);
            }

            // The name tries the Pokemon-specific extractor first and then the raw text. The name
            // only feeds the duplicate guard key, not what is displayed.
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                // These placeholder values keep the throttle key non-null, so repeated failures
                // still share one key such as "pokemon|ability" and are rate limited together.
                pokemonName = "Pokemon";
            }
            if (abilityId == null || abilityId.isBlank()) {
                abilityId = "ability";
            }

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                if (pokemonComponent != null && abilityComponent != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
                }
                // The popup is marked as shown even when a component was null and nothing
                // rendered, so the same pair is suppressed for the throttle window either way.
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable e) {}
    }
    
    /** Apply switch-in (send-out) state: ensure the new Pokemon is tracked and marked active for its side. */
    private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
        // Expects args as (trainer, pokemon) and returns early when the Pokemon name cannot be
        // extracted.
        try {
            if (args == null || args.length < 2) return;

            // Cobblemon token usage: cobblemon.battle.switch.switchin(trainer_name, pokemon_name)
            String trainerName = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            if (pokemonName == null || pokemonName.isBlank()) return;

            // Determine side and track the Pokemon so colorizer/popup can resolve sides robustly
            String resolvedSide = determineSideFromTrainerName(trainerName);
            if (resolvedSide == null) {
                resolvedSide = determineSideFromBattleCandidates(trainerName, pokemonName);
            }
            // Unresolved side defaults to opponent
            if (resolvedSide == null) {
                resolvedSide = "opponent";
            }
            // The name sets store lowercased names, so membership checks ignore case. The active
            // field keeps the original casing.
            if ("player".equals(resolvedSide)) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                currentActivePlayerPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)",
                        pokemonName);
            } else {
                // A Pokemon already known as the player's is never moved to the opponent here. In
                // that case the whole branch is skipped, and the active opponent and colorizer
                // registration stay unchanged.
                if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                    opponentPokemon.add(pokemonName.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                    currentActiveOpponentPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)",
                            pokemonName);
                }
            }
        } catch (Throwable t) {}
    }

    /** Clear stat stages and volatile status for a switched-out Pokemon. */
    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        // Only the stat stages and volatile status are cleared here; the active-Pokemon fields and
        // the name sets are left as they are.
        try {
            if (args == null || args.length < 1) return;
            // Cobblemon token usage: cobblemon.battle.switch.switchout(pokemon_name)
            String pokemonName = null;

            // The pokemon may also be at index 1; be defensive
            if (args.length >= 2) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;

            // stripOwnerPrefix is applied before the clears, the same step the forced-switch
            // handler applies to its new Pokemon name.
            pokemonName = stripOwnerPrefix(pokemonName);

            clearStatStagesForPokemon(pokemonName);
            clearVolatileStatus(pokemonName);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}",
                    pokemonName);
        } catch (Throwable t) {}
    }

    /** Update currently active Pokemon for a forced switch and clear the replaced Pokemon's stat stages and volatile status. */
    private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
        // Resolves the side of the incoming Pokemon in a fixed order and swaps that side's active
        // field. It then clears the replaced Pokemon so its boosts do not carry over. The key and
        // parts parameters are not read.
        try {
            if (args == null || args.length < 1) return;

            // The new Pokemon should be at index 0 for forced switch keys
            String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (newPokemonName == null || newPokemonName.isBlank()) {
                // If safeExtract fails, try extracting as plain text component
                newPokemonName = safeExtractPlainText(args[0]);
            }

            if (newPokemonName != null) {
                String beforeStrip = newPokemonName;
                newPokemonName = stripOwnerPrefix(newPokemonName);
            }

            // Extract owner from owned/enemy/wild Pokemon wrapper keys
            String ownerName = null;
            // Owner text is only taken from a wrapper component whose key names an owned, enemy or
            // wild Pokemon. For any other args[0], ownerName stays null and the set-based fallback
            // below runs.
            if (args[0] instanceof Component) {
                Component ownedComp = (Component) args[0];
                if (ownedComp.getContents() instanceof TranslatableContents) {
                    TranslatableContents otc = (TranslatableContents) ownedComp.getContents();
                    String wrapperKey = otc.getKey();
                    if (wrapperKey != null && (wrapperKey.contains("owned_pokemon") || wrapperKey.contains("enemy_pokemon") || wrapperKey.contains("wild_pokemon"))) {
                        if (otc.getArgs().length >= 1) {
                            // The first arg in the wrapper is the owner/trainer name
                            ownerName = safeExtractPlainText(otc.getArgs()[0]);
                        }
                    }
                }
            }

            // Find the old active Pokemon from the same team as the new one,
            // so an enemy switch keeps the player's active Pokemon.
            String oldActivePokemon = null;
            String side = null;

            if (newPokemonName != null) {
                String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);

                // If we extracted an owner name, use it to determine the side
                if (ownerName != null) {
                    side = determineSideFromTrainerName(ownerName);

                    // Determine which active Pokemon to replace based on the SIDE
                    if ("player".equals(side)) {
                        side = "player";
                        oldActivePokemon = currentActivePlayerPokemon;
                        currentActivePlayerPokemon = newPokemonName;
                        localPlayerPokemon.add(lowerNewPokemon);
                    } else if ("opponent".equals(side)) {
                        side = "opponent";
                        oldActivePokemon = currentActiveOpponentPokemon;
                        currentActiveOpponentPokemon = newPokemonName;
                        opponentPokemon.add(lowerNewPokemon);
                    }
                } else {
                    // Fallback: no owner extracted, try to infer from tracked Pokemon sets
                    if (localPlayerPokemon.contains(lowerNewPokemon)) {
                        side = "player";
                        oldActivePokemon = currentActivePlayerPokemon;
                        currentActivePlayerPokemon = newPokemonName;
                    } else if (opponentPokemon.contains(lowerNewPokemon)) {
                        side = "opponent";
                        oldActivePokemon = currentActiveOpponentPokemon;
                        currentActiveOpponentPokemon = newPokemonName;
                    } else {
                        // Last fallback: use the owner text map, then the owner name inferred from the text
                        String fullText = safeExtractPlainText(args[0]);
                        if (fullText != null) {
                            String lowerFull = fullText.toLowerCase(Locale.ROOT);
                            String mappedSide = ownerTextToSide.get(lowerFull);
                            if (mappedSide != null) {
                                side = mappedSide;
                                if ("player".equals(side)) {
                                    oldActivePokemon = currentActivePlayerPokemon;
                                    currentActivePlayerPokemon = newPokemonName;
                                    localPlayerPokemon.add(lowerNewPokemon);
                                } else {
                                    oldActivePokemon = currentActiveOpponentPokemon;
                                    currentActiveOpponentPokemon = newPokemonName;
                                    opponentPokemon.add(lowerNewPokemon);
                                }
                            } else {
                                // When the map has no entry, the side is inferred from the owner
                                // name parsed out of the text. The result is cached with put,
                                // which overwrites any earlier mapping for that text.
                                String ownerFallback = extractOwnerNameFromBattleText(fullText);
                                String inferredSide = determineSideFromTrainerName(ownerFallback);
                                if ("player".equals(inferredSide)) {
                                    oldActivePokemon = currentActivePlayerPokemon;
                                    currentActivePlayerPokemon = newPokemonName;
                                    localPlayerPokemon.add(lowerNewPokemon);
                                    side = "player";
                                    ownerTextToSide.put(lowerFull, "player");
                                } else {
                                    oldActivePokemon = currentActiveOpponentPokemon;
                                    currentActiveOpponentPokemon = newPokemonName;
                                    opponentPokemon.add(lowerNewPokemon);
                                    side = "opponent";
                                    ownerTextToSide.put(lowerFull, "opponent");
                                }
                            }
                        }
                    }
                }

                // Clear stat stages and volatile status for the old Pokemon when it switches out.
                if (oldActivePokemon != null && !oldActivePokemon.equalsIgnoreCase(newPokemonName)) {
                    clearStatStagesForPokemon(oldActivePokemon);
                    clearVolatileStatus(oldActivePokemon);
                }
            }
        } catch (Throwable t) {
            // Never crash while handling battle converters
            LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
        }
    }

    /**
     * The key is the lowercased "name|ability", so "Pikachu" with "Static" and "pikachu" with
     * "static" collide. If a popup was recorded at t=10000, a repeat at 11200 (1200 ms later, not
     * over 1500) is suppressed, and one at 11600 is shown. An error returns true so the popup is
     * not lost.
     */
    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(k);
            return last == null || (now - last) > 1500L;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Builds the key exactly as the check above does; the two must stay identical or the guard
     * never matches.
     */
    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String k = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            recentAbilityPopups.put(k, System.currentTimeMillis());
        } catch (Throwable ignored) {}
    }

    /**
     * The volatile field makes this timestamp visible to whichever thread later calls
     * shouldRunLegacyAbilityParsing.
     */
    private static void markAbilityPopupShownFromKey() {
        try {
            lastAbilityPopupFromKeyMs = System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    /**
     * The field starts at 0, so before any key-driven popup the difference is the whole epoch time
     * and legacy parsing runs. Once a popup is recorded at t, legacy parsing is off until t + 2000
     * ms has passed.
     */
    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            return (now - lastAbilityPopupFromKeyMs) > 2000L;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Tries four sources in order: the last segment of any translatable key with at least three
     * segments, title-cased, the first translatable arg as text, the component's rendered string,
     * and finally String.valueOf of the arg. For example, key "cobblemon.ability.sand_veil" gives
     * "Sand Veil".
     */
    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component) {
                Component c = (Component) o;

                // Prefer the last segment of a translatable key, formatted as a title.
                if (c.getContents() instanceof TranslatableContents) {
                    TranslatableContents tc = (TranslatableContents) c.getContents();
                    String key = tc.getKey();
                    if (key != null) {
                        String[] p = key.split("\\.");
                        if (p.length >= 3) {
                            String id = p[p.length - 1];
                            if (id != null && !id.isBlank()) {
                                return formatIdentifierToTitle(id);
                            }
                        }
                    }

                    // Otherwise extract args from translatable if present
                    Object[] a = tc.getArgs();
                    if (a != null && a.length > 0) {
                        String s = safeExtractPlainText(a[0]);
                        if (s != null && !s.isBlank()) return s;
                    }
                }

                // Otherwise get displayed text
                try {
                    String s = c.getString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored) {}
            }
            String s = String.valueOf(o);
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Returns null for null or blank input. Any non-component becomes its String.valueOf form, and
     * a component becomes its rendered string, with a blank result mapped to null.
     */
    private static String safeExtractPlainText(Object o) {
        try {
            if (o == null) return null;
            if (!(o instanceof Component)) {
                String s = String.valueOf(o);
                return (s == null || s.isBlank()) ? null : s;
            }
            Component c = (Component) o;
            try {
                String s = c.getString();
                return (s == null || s.isBlank()) ? null : s;
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * A Component arg is returned as-is to keep its styling and translation. Any other value is
     * wrapped as a literal of its text, or null when no text can be found.
     */
    private static net.minecraft.network.chat.Component cobblemon_battle_extras$resolvePokemonComponent(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;

            Object value = args[idx];
            if (value instanceof net.minecraft.network.chat.Component) {
                return (net.minecraft.network.chat.Component) value;
            }

            String pokemonText = safeExtractPlainText(value);
            if (pokemonText == null || pokemonText.isBlank()) {
                pokemonText = safeExtractPokemonNameFromArgs(args, idx);
            }

            return (pokemonText == null || pokemonText.isBlank()) ? null : net.minecraft.network.chat.Component.literal(pokemonText);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Lowercases and drops every character outside a-z and 0-9, so "Sand Veil", "sand_veil" and
     * "Sand-Veil" all map to "sandveil". Input made only of symbols, or empty input, returns null.
     */
    private static String cobblemon_battle_extras$normalizeIdentifier(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "");
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * Prefers a translatable "cobblemon.ability.<id>" component, but only when that key resolves
     * in the loaded language. Otherwise it falls back to a title-cased literal of the fallback
     * name or the id. With id null and fallback "sand veil", the key is
     * "cobblemon.ability.sandveil"; if that is unresolved, the literal "Sand Veil" is returned.
     */
    private static net.minecraft.network.chat.Component cobblemon_battle_extras$createAbilityComponent(String abilityId, String fallbackName) {
        try {
            String normalizedAbilityId = abilityId;
            if (normalizedAbilityId == null || normalizedAbilityId.isBlank()) {
                normalizedAbilityId = cobblemon_battle_extras$normalizeIdentifier(fallbackName);
            }

            if (normalizedAbilityId != null && !normalizedAbilityId.isBlank()) {
                String translationKey = "cobblemon.ability." + normalizedAbilityId;
                if (cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
                    return net.minecraft.network.chat.Component.translatable(translationKey);
                }
            }

            String displayName = fallbackName;
            if (displayName == null || displayName.isBlank()) {
                displayName = formatIdentifierToTitle(normalizedAbilityId);
            }

            return (displayName == null || displayName.isBlank()) ? null
                    : net.minecraft.network.chat.Component.literal(formatIdentifierToTitle(displayName));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A translatable component renders as its own key when no translation exists, so different
     * text means the key resolved.
     */
    private static boolean cobblemon_battle_extras$hasResolvedTranslation(String translationKey) {
        try {
            if (translationKey == null || translationKey.isBlank()) {
                return false;
            }

            return !translationKey.equals(
                    net.minecraft.network.chat.Component.translatable(translationKey).getString()
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only translatable components can qualify. A literal component returns false, so the caller
     * keeps it.
     */
    private static boolean cobblemon_battle_extras$rendersAsRawTranslationKey(net.minecraft.network.chat.Component component) {
        try {
            if (component == null || !(component.getContents() instanceof TranslatableContents)) {
                return false;
            }

            TranslatableContents tc = (TranslatableContents) component.getContents();
            String translationKey = tc.getKey();
            return translationKey != null && translationKey.equals(component.getString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike the args-based handler, this returns early instead of using placeholders. The effect
     * id must map to a resolved ability key, and both components and a Pokemon name must be found.
     * The effect id is turned into an ability id, for example "intimidate" into
     * "cobblemon.ability.intimidate", which filters out effects that are not abilities.
     */
    private static void cobblemon_battle_extras$tryApplyAbilityPopupFromStartEffect(String effectId, Object[] args) {
        try {
            if (args == null || args.length < 1) {
                return;
            }

            String abilityId = cobblemon_battle_extras$normalizeIdentifier(effectId);
            if (abilityId == null || abilityId.isBlank()) {
                return;
            }

            String translationKey = "cobblemon.ability." + abilityId;
            if (!cobblemon_battle_extras$hasResolvedTranslation(translationKey)) {
                return;
            }

            net.minecraft.network.chat.Component abilityComponent = cobblemon_battle_extras$createAbilityComponent(abilityId, effectId);
            if (abilityComponent == null) {
                return;
            }

            net.minecraft.network.chat.Component pokemonComponent = cobblemon_battle_extras$resolvePokemonComponent(args, 0);
            if (pokemonComponent == null) {
                return;
            }

            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPlainText(args[0]);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                return;
            }

            if (shouldShowAbilityPopup(pokemonName, abilityId)) {
                AbilityPopupRenderer.showAbilityPopup(pokemonComponent, abilityComponent);
                markAbilityPopupShown(pokemonName, abilityId);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable e) {}
    }

    /**
     * Splits on underscores, hyphens and whitespace and uppercases only the first letter of each
     * word. "sand_veil" becomes "Sand Veil", and "ROUGH-skin" becomes "ROUGH Skin". Blank input
     * gives null, and an error returns the input unchanged.
     */
    private static String formatIdentifierToTitle(String id) {
        try {
            String s = id;
            if (s == null) return null;
            // replace underscores and hyphens with spaces, then capitalize words
            s = s.replace('_', ' ').replace('-', ' ').trim();
            if (s.isEmpty()) return null;
            String[] parts = s.split("\\s+");
            StringBuilder out = new StringBuilder();
            for (String p : parts) {
                if (p.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) out.append(p.substring(1));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return id;
        }
    }

    // Try to parse the tera handler message and store terastallized state
    private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
        // The species comes from the helper, or else from the owner-stripped full text. The
        // canonical species is resolved against the battle from the full text, then the species
        // id, then the id itself. The tera type is stored under unsided keys and, when a side is
        // known, sided keys too.
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");
            if (args == null || args.length == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
                return;
            }

            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);
            if (speciesId == null || speciesId.isBlank()) {
                // Fallback: compute speciesId straight from the full action text
                String pokemonFull = safeExtractPlainText(args[0]);
                if (pokemonFull != null) {
                    speciesId = normalizePokemonName(stripOwnerPrefix(pokemonFull));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
                }
            }
            if (speciesId == null || speciesId.isBlank()) return;

            // The full text is read again here so both species branches share one value for side
            // resolution and the owner-text cache.
            String pokemonFull = safeExtractPlainText(args[0]);
            String canonicalSpecies = resolveCanonicalSpeciesFromBattle(pokemonFull != null ? pokemonFull : speciesId);
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = resolveCanonicalSpeciesFromBattle(speciesId);
            }
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) {
                canonicalSpecies = speciesId;
            }
            canonicalSpecies = stripBattleFormPrefixes(normalizePokemonName(canonicalSpecies));
            if (canonicalSpecies == null || canonicalSpecies.isBlank()) return;

            // Resolve side (player/opponent) using owner text and heuristics. Use side-scoped keys to avoid cross-side contamination.
            String side = determineSideFromFullText(pokemonFull, canonicalSpecies);
            if (side == null) {
                side = determineSideFromBattleCandidates(pokemonFull, canonicalSpecies);
            }
            // When every resolver fails, the opponent is assumed only if the text carries no owner
            // prefix. Otherwise side stays null and only the unsided keys are written.
            if (side == null) {
                // Conservative default: when owner is missing in key text, assume opponent.
                if (pokemonFull != null && !hasOwnerPrefix(pokemonFull)) {
                    side = "opponent";
                }
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' canonical='{}' pokemonFull='{}' -> side='{}' (map keys: {})", speciesId, canonicalSpecies, pokemonFull, side, ownerTextToSide.keySet());

            // The tera type is usually args[1], otherwise it is looked up from the key parts
            String teraType = null;
            if (args.length >= 2) {
                teraType = safeExtractTypeNameFromArgs(args, 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
            }
            // When args[1] gives no type, the first key segment that typeNameFromId recognises is
            // used, and the scan stops there.
            if ((teraType == null || teraType.isBlank()) && parts != null) {
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) {
                        teraType = t;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType);
                        break;
                    }
                }
            }
            if (teraType == null || teraType.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
                return;
            }

            String normalizedSpecies = stripBattleFormPrefixes(normalizePokemonName(speciesId));
            // The insertion-ordered set drops duplicates, so when canonical and normalized species
            // are equal, for example both "charizard" with side "player", only two keys are
            // written: "charizard" and its player-sided form.
            java.util.Set<String> storageKeys = new java.util.LinkedHashSet<>();

            // Keep a fallback key that is not side-scoped.
            storageKeys.add(canonicalSpecies);
            if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                storageKeys.add(normalizedSpecies);
            }

            if (side != null && !side.isBlank()) {
                storageKeys.add(makeSidedKey(side, canonicalSpecies));
                if (normalizedSpecies != null && !normalizedSpecies.isBlank()) {
                    storageKeys.add(makeSidedKey(side, normalizedSpecies));
                }
                if (pokemonFull != null && !pokemonFull.isBlank()) {
                    // putIfAbsent keeps the first side recorded for a given text, whereas the
                    // forced-switch fallback overwrites with put.
                    ownerTextToSide.putIfAbsent(pokemonFull.toLowerCase(Locale.ROOT), side);
                }
            }

            for (String storageKey : storageKeys) {
                if (storageKey == null || storageKey.isBlank()) continue;
                terastallized.put(storageKey, teraType);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
            }
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORE COMPLETE: keys={} type={}", storageKeys, teraType);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", t);
        }
    }
    
    // =========================================================================
    // MEGA EVOLUTION TRACKING
    // =========================================================================
    
    /**
     * Apply mega evolution from args.
     */
    private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
        // Logs the key joined with dots and the arg count, then delegates with a null mega form.
        // Any error is sent to the debug channel and not rethrown.
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}",
                String.join(".", parts), args == null ? 0 : args.length);

            // Delegate to the implementation with a null megaForm.
            tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", t);
        }
    }
}
