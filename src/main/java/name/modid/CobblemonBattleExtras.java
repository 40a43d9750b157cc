package name.modid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point of Cobblemon Battle Extras (client and server).
 */
public class CobblemonBattleExtras {
    public static final String MOD_ID = "cobblemonbattleextras";
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon Battle Extras");

    /**
     * Common initialization, run on both the client and the dedicated server.
     */
    public static void init() {
        LOGGER.info("Cobblemon Battle Extras initialized");
    }
}
