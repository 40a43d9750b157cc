package name.modid.net;

import name.modid.CobblemonBattleExtras;
import name.modid.CobblemonBattleInfoClient;
import name.modid.net.payload.UpdateServerConfigPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The server options, kept in memory: changed by operators and synced to every client on join and on change.
 * Nothing on the server uses the battle speed yet, so it is only stored and synced.
 */
public class ServerOptions {
    private static volatile boolean hideOpponentPokeballTypes;
    private static volatile float battleSpeedMultiplier = 1.0f;

    /** Applies an option change sent by a client if its player may edit them, then syncs every client. */
    static void update(Player sender, UpdateServerConfigPayload payload) {
        if (!(sender instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            CobblemonBattleExtras.LOGGER.warn("[BattleExtras SERVER] Refused server option change from a player who is not an operator");
            return;
        }
        hideOpponentPokeballTypes = payload.hideOpponentPokeballTypes();
        battleSpeedMultiplier = payload.battleSpeedMultiplier();
        CobblemonBattleInfoClient.debug("[BattleExtras SERVER] {} set server options: hideOpponentPokeballTypes={} battleSpeedMultiplier={}",
                player.getName().getString(), hideOpponentPokeballTypes, battleSpeedMultiplier);

        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        if (server != null) {
            server.getPlayerList().getPlayers().forEach(ServerOptions::syncTo);
        }
    }

    /** Sends the options in force to one player's client. */
    public static void syncTo(ServerPlayer player) {
        NetworkRegistration.sendToPlayer(player, new UpdateServerConfigPayload(hideOpponentPokeballTypes, battleSpeedMultiplier));
    }
}
