package name.modid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side battle bookkeeping: the team index each actor's Pokemon had when the battle started, so the
 * faint and revive packets name the slot the clients were sent.
 */
public class CobblemonBattleInfo {
    private static final Map<UUID, Map<UUID, Integer>> ORIGINAL_INDICES = new ConcurrentHashMap<>();

    public static void storeOriginalIndices(UUID actorUuid, Map<UUID, Integer> indices) {
        ORIGINAL_INDICES.put(actorUuid, Map.copyOf(indices));
    }

    public static Integer getOriginalPokemonIndex(UUID actorUuid, UUID pokemonUuid) {
        Map<UUID, Integer> indices = ORIGINAL_INDICES.get(actorUuid);
        return indices == null ? null : indices.get(pokemonUuid);
    }
}
