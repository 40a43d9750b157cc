package name.modid.client;

import net.minecraft.client.Minecraft;

/**
 * Client copy of the server options, filled from the server on join and whenever an operator changes them.
 */
public class ServerConfigHolder {
    private static volatile boolean hideOpponentPokeballTypes;
    private static volatile float battleSpeedMultiplier = 1.0f;

    public static boolean hideOpponentPokeballTypes() {
        return hideOpponentPokeballTypes;
    }

    public static float getBattleSpeedMultiplier() {
        return battleSpeedMultiplier;
    }

    /** Only an operator may change the server options (the server checks it again). */
    public static boolean canEditServerConfig() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null && mc.player.hasPermissions(2);
    }

    public static void update(boolean hideOpponentPokeballTypes, float battleSpeedMultiplier) {
        ServerConfigHolder.hideOpponentPokeballTypes = hideOpponentPokeballTypes;
        ServerConfigHolder.battleSpeedMultiplier = battleSpeedMultiplier;
    }
}
