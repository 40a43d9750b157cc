// Stand-in for the network connection between the integrated server and the clients (the host's part):
// each payload is encoded with its registered codec into a netty buffer and decoded on the other side.
// The host's own client (the local player) then runs the registered handler; every delivery is logged
// for the host to print, and kept per player (what that player's client received).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadChannel {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toClient, boolean toServer) {
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();
    private static final Map<String, List<CustomPacketPayload>> RECEIVED = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    private static ServerPlayer clientPlayer;

    private PayloadChannel() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, boolean toServer) {
        if (REGISTERED.putIfAbsent(type.id(), new Registration<>(codec, handler, toClient, toServer)) != null) {
            throw new IllegalStateException("Payload registered twice: " + type.id());
        }
    }

    /** The server's player of the host's own client. */
    public static ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    public static void setClientPlayer(ServerPlayer player) {
        clientPlayer = player;
    }

    /** Server to one player's client. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        String name = player.getName().getString();
        CustomPacketPayload received = transfer(payload, true, "to " + name);
        RECEIVED.computeIfAbsent(name, k -> new ArrayList<>()).add(received);
        if (player == clientPlayer) {
            handle(received, new Context(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        }
    }

    /** One player's client to the server. */
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(payload, false, "from " + sender.getName().getString() + " to server");
        handle(received, new Context(sender, PacketFlow.SERVERBOUND));
    }

    /** What a player's client has received so far. */
    public static List<CustomPacketPayload> received(String playerName) {
        return RECEIVED.getOrDefault(playerName, List.of());
    }

    /** The deliveries logged since the last call. */
    public static List<String> drainLog() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transfer(T payload, boolean toClient, String route) {
        Registration<T> registration = (Registration<T>) REGISTERED.get(payload.type().id());
        if (registration == null || !(toClient ? registration.toClient() : registration.toServer())) {
            throw new IllegalStateException("Payload not registered for this direction: " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registration.codec().encode(buf, payload);
        int bytes = buf.readableBytes();
        T decoded = registration.codec().decode(buf);
        LOG.add("payload " + route + " (" + bytes + " bytes): " + decoded);
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(T payload, IPayloadContext context) {
        ((Registration<T>) REGISTERED.get(payload.type().id())).handler().handle(payload, context);
    }
}
