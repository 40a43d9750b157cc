/*
 * Registers each payload type with its codec and handler when NeoForge fires the registration
 * event, and wraps sending to one player. Three payloads go from server to client and feed the
 * client stores directly. The config payload travels both ways: clientbound values go into
 * ServerConfigHolder, while serverbound ones go to ServerOptions with the sender, which checks
 * permission and then resyncs every player.
 */
package name.modid.net;

import java.util.UUID;
import name.modid.client.ServerConfigHolder;
import name.modid.client.net.TeamBallClientData;
import name.modid.client.net.TeraTypeClientData;
import name.modid.net.payload.FaintRevivePayload;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;
import name.modid.net.payload.UpdateServerConfigPayload;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's payloads with their handlers, and sends payloads to players.
 */
public class NetworkRegistration {
    public static void register(RegisterPayloadHandlersEvent event) {
        // Version string for this registrar, applied to every payload registered below.
        PayloadRegistrar registrar = event.registrar("1");
        // Actor UUIDs travel as strings and are parsed here; a malformed string makes
        // UUID.fromString throw inside the handler.
        registrar.playToClient(TeamBallPayload.TYPE, TeamBallPayload.STREAM_CODEC,
                (payload, context) -> TeamBallClientData.setTeam(UUID.fromString(payload.actorUuid()), payload.team()));
        // The payload's index is used as the slot key, so it must match the slot values sent in
        // TeamBallPayload for the update to find its entry.
        registrar.playToClient(FaintRevivePayload.TYPE, FaintRevivePayload.STREAM_CODEC,
                (payload, context) -> TeamBallClientData.setFainted(UUID.fromString(payload.actorUuid()), payload.index(), payload.fainted()));
        registrar.playToClient(TeraTypeSyncPayload.TYPE, TeraTypeSyncPayload.STREAM_CODEC,
                (payload, context) -> TeraTypeClientData.setTeraType(payload.pokemonUuid(), payload.teraType()));
        registrar.playBidirectional(UpdateServerConfigPayload.TYPE, UpdateServerConfigPayload.STREAM_CODEC, (payload, context) -> {
            // Clientbound means the server is pushing the options in force; any other flow is a
            // client asking to change them.
            if (context.flow() == PacketFlow.CLIENTBOUND) {
                ServerConfigHolder.update(payload.hideOpponentPokeballTypes(), payload.battleSpeedMultiplier());
            } else {
                ServerOptions.update(context.player(), payload);
            }
        });
    }

    /**
     * ServerOptions.syncTo uses this both for the sync on join and for the resync after a change.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
