/*
 * Keeps, on the client, each battle actor's team keyed by actor UUID and then by slot, plus a
 * per-actor set of slots marked as revealed. setTeam replaces an actor's whole team and resets its
 * revealed set, while setFainted rewrites one slot that already exists. The getters all read
 * through the private slot lookup and return null or false when the actor or slot is unknown. tick
 * must run every client tick: it remembers whether a battle was active and, on the tick the battle
 * goes away, clears both maps and the tera type store.
 */
package name.modid.client.net;

import com.cobblemon.mod.common.client.CobblemonClient;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import name.modid.CobblemonBattleInfoClient;
import name.modid.net.payload.PokemonTeamData;
import net.minecraft.network.chat.Component;

/**
 * Client copy of each battle actor's team as the server sent it (TeamBallPayload, then FaintRevivePayload),
 * by actor UUID and slot, plus the slots the client has seen on the field. Cleared when the battle ends.
 */
public class TeamBallClientData {
    /**
     * Actor UUID to that actor's slot-keyed team; setTeam replaces each inner map wholesale rather
     * than merging into it.
     */
    private static final Map<UUID, Map<Integer, PokemonTeamData>> TEAMS = new ConcurrentHashMap<>();
    /**
     * Actor UUID to the slots marked revealed; markRevealed creates an actor's entry on first use
     * and setTeam drops it.
     */
    private static final Map<UUID, Set<Integer>> REVEALED = new ConcurrentHashMap<>();
    /**
     * Battle state from the previous tick, so tick can detect the step from active to none; it
     * starts false, so nothing is cleared before a battle has been seen.
     */
    private static boolean inBattle;

    /**
     * Slots missing from the new list disappear because a fresh map is built, and if a slot number
     * repeats the last entry wins. Removing the revealed set means a resent team starts with
     * nothing revealed.
     */
    public static void setTeam(UUID actorUuid, List<PokemonTeamData> team) {
        Map<Integer, PokemonTeamData> slots = new ConcurrentHashMap<>();
        team.forEach(data -> slots.put(data.slot(), data));
        TEAMS.put(actorUuid, slots);
        REVEALED.remove(actorUuid);
        CobblemonBattleInfoClient.debug("[BattleExtras CLIENT] Team of actor {}: {} pokemon", actorUuid, team.size());
    }

    /**
     * Records are immutable, so the slot is swapped for a copy that differs only in fainted; an
     * unknown actor or slot is ignored, so an update that arrives before its team is lost.
     */
    public static void setFainted(UUID actorUuid, int slot, boolean fainted) {
        PokemonTeamData data = slot(actorUuid, slot);
        if (data != null) {
            TEAMS.get(actorUuid).put(slot, new PokemonTeamData(slot, data.species(), data.form(), data.ball(), fainted));
        }
    }

    /**
     * An empty list passed to setTeam still counts as no data here.
     */
    public static boolean hasData(UUID actorUuid) {
        Map<Integer, PokemonTeamData> team = TEAMS.get(actorUuid);
        return team != null && !team.isEmpty();
    }

    /** Slot to ball name. */
    public static Map<Integer, String> getTeamBalls(UUID actorUuid) {
        // TreeMap orders by slot, so slots stored as 2, 0, 1 come back as 0, 1, 2; an unknown
        // actor yields an empty map, never null, and each call builds a new map.
        Map<Integer, String> balls = new TreeMap<>();
        TEAMS.getOrDefault(actorUuid, Map.of()).forEach((slot, data) -> balls.put(slot, data.ball()));
        return balls;
    }

    public static String getBallName(UUID actorUuid, int slot) {
        PokemonTeamData data = slot(actorUuid, slot);
        return data == null ? null : data.ball();
    }

    public static boolean isFainted(UUID actorUuid, int slot) {
        PokemonTeamData data = slot(actorUuid, slot);
        return data != null && data.fainted();
    }

    /** The species id (e.g. "mrmime"). */
    public static String getSpeciesName(UUID actorUuid, int slot) {
        PokemonTeamData data = slot(actorUuid, slot);
        return data == null ? null : data.species();
    }

    public static String getSpeciesDisplayName(UUID actorUuid, int slot) {
        String species = getSpeciesName(actorUuid, slot);
        // Looks up the key cobblemon.species.<id>.name, so "mrmime" reads
        // cobblemon.species.mrmime.name; a key with no translation comes back as the key text
        // itself.
        return species == null ? null : Component.translatable("cobblemon.species." + species + ".name").getString();
    }

    public static String getFormName(UUID actorUuid, int slot) {
        PokemonTeamData data = slot(actorUuid, slot);
        return data == null ? null : data.form();
    }

    public static boolean isRevealed(UUID actorUuid, int slot) {
        return REVEALED.getOrDefault(actorUuid, Set.of()).contains(slot);
    }

    public static void markRevealed(UUID actorUuid, int slot) {
        // Adding a slot that is already revealed leaves the set unchanged.
        REVEALED.computeIfAbsent(actorUuid, ignored -> ConcurrentHashMap.newKeySet()).add(slot);
    }

    /** Client tick: forgets the synced teams and tera types once the battle has ended. */
    public static void tick() {
        // Only the step from true to false clears the stores, and it does so once per battle;
        // entering a battle or staying in one leaves them intact.
        boolean battle = CobblemonClient.INSTANCE.getBattle() != null;
        if (inBattle && !battle) {
            TEAMS.clear();
            REVEALED.clear();
            TeraTypeClientData.clear();
        }
        inBattle = battle;
    }

    /**
     * Null when the actor has no team or the team has no such slot.
     */
    private static PokemonTeamData slot(UUID actorUuid, int slot) {
        Map<Integer, PokemonTeamData> team = TEAMS.get(actorUuid);
        return team == null ? null : team.get(slot);
    }
}
