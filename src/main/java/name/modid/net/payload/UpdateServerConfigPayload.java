package name.modid.net.payload;

import io.netty.buffer.ByteBuf;
import name.modid.CobblemonBattleExtras;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server options. Client to server: an operator changes them; server to client: the values in force
 * (sent on join and after every change).
 */
public record UpdateServerConfigPayload(boolean hideOpponentPokeballTypes, float battleSpeedMultiplier)
        implements CustomPacketPayload {
    public static final Type<UpdateServerConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(CobblemonBattleExtras.MOD_ID, "server_config"));
    public static final StreamCodec<ByteBuf, UpdateServerConfigPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, UpdateServerConfigPayload::hideOpponentPokeballTypes,
            ByteBufCodecs.FLOAT, UpdateServerConfigPayload::battleSpeedMultiplier,
            UpdateServerConfigPayload::new);

    @Override
    public Type<UpdateServerConfigPayload> type() {
        return TYPE;
    }
}
