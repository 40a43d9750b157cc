package name.modid.client.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client copy of the tera types the server sent at battle start (TeraTypeSyncPayload), by Pokemon UUID.
 */
public class TeraTypeClientData {
    private static final Map<String, String> TERA_TYPES = new ConcurrentHashMap<>();

    public static String getTeraType(String pokemonUuid) {
        return TERA_TYPES.get(pokemonUuid);
    }

    public static void setTeraType(String pokemonUuid, String teraType) {
        TERA_TYPES.put(pokemonUuid, teraType);
    }

    public static void clear() {
        TERA_TYPES.clear();
    }
}
