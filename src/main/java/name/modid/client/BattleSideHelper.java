package name.modid.client;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Resolves which side of a client battle belongs to the local player.
 * The player's side is the one holding an actor with the local player's UUID;
 * when the player is in neither side (spectating), side 1 is shown as the player side.
 */
public final class BattleSideHelper {
    private BattleSideHelper() {
    }

    public static ClientBattleSide getPlayerSide(ClientBattle battle) {
        if (battle == null) return null;
        return sideHasLocalPlayer(battle.getSide2()) ? battle.getSide2() : battle.getSide1();
    }

    public static ClientBattleSide getOpponentSide(ClientBattle battle) {
        if (battle == null) return null;
        return getPlayerSide(battle) == battle.getSide1() ? battle.getSide2() : battle.getSide1();
    }

    public static boolean isSpectating(ClientBattle battle) {
        if (battle == null) return false;
        return !sideHasLocalPlayer(battle.getSide1()) && !sideHasLocalPlayer(battle.getSide2());
    }

    /** True when a side holds more than one actor (multi-battles). */
    public static boolean isMultiActorBattle(ClientBattle battle) {
        if (battle == null) return false;
        return battle.getSide1().getActors().size() > 1 || battle.getSide2().getActors().size() > 1;
    }

    /**
     * Vertical offset of an actor's compact tile, as Cobblemon stacks the tiles of several actors on one side.
     */
    public static int getCompactActorVerticalOffset(ClientBattle battle, ActiveClientBattlePokemon activePokemon, boolean leftSide) {
        if (battle == null || activePokemon == null) return 0;
        String showdownId = activePokemon.getActorShowdownId();
        if (showdownId == null || showdownId.length() < 2) return 0;
        int playerNumberOffset = (Character.digit(showdownId.charAt(1), 10) - 1) / 2 * 10;
        return leftSide
            ? playerNumberOffset
            : (battle.getBattleFormat().getBattleType().getActorsPerSide() - 1) * 10 - playerNumberOffset;
    }

    /** "player" or "opponent" for the side whose actor carries the given trainer name; null if none does. */
    public static String resolveTrainerSide(ClientBattle battle, String trainerName) {
        if (battle == null || trainerName == null) return null;
        ClientBattleSide playerSide = getPlayerSide(battle);
        for (ClientBattleSide side : new ClientBattleSide[] { battle.getSide1(), battle.getSide2() }) {
            for (ClientBattleActor actor : side.getActors()) {
                if (actor.getDisplayName() != null && trainerName.equalsIgnoreCase(actor.getDisplayName().getString())) {
                    return side == playerSide ? "player" : "opponent";
                }
            }
        }
        return null;
    }

    private static boolean sideHasLocalPlayer(ClientBattleSide side) {
        Minecraft mc = Minecraft.getInstance();
        if (side == null || mc == null || mc.player == null) return false;
        UUID playerUuid = mc.player.getUUID();
        for (ClientBattleActor actor : side.getActors()) {
            if (playerUuid.equals(actor.getUuid())) return true;
        }
        return false;
    }
}
