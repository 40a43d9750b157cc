// Stand-in for NeoForge's PacketDistributor (the loader is not served): sends through the host's connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.PayloadChannel;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadChannel.toServer(PayloadChannel.clientPlayer(), payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadChannel.toClient(player, payload);
    }
}
