/*
 * Carries one faint or revive change for a single team entry from server to client, where the
 * handler applies it through TeamBallClientData.setFainted. The codec writes the actor UUID as
 * UTF-8 text, then the index as a variable-length int, then the flag as a boolean. It reads them
 * back in the same order into the constructor.
 */
package name.modid.net.payload;

import io.netty.buffer.ByteBuf;
import name.modid.CobblemonBattleExtras;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the Pokemon at an actor's original team index fainted (true) or was revived (false).
 */
public record FaintRevivePayload(String actorUuid, int index, boolean fainted) implements CustomPacketPayload {
    public static final Type<FaintRevivePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(CobblemonBattleExtras.MOD_ID, "faint_revive"));
    /**
     * VAR_INT stores small values compactly, so any index below 128 takes one byte.
     */
    public static final StreamCodec<ByteBuf, FaintRevivePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, FaintRevivePayload::actorUuid,
            ByteBufCodecs.VAR_INT, FaintRevivePayload::index,
            ByteBufCodecs.BOOL, FaintRevivePayload::fainted,
            FaintRevivePayload::new);

    @Override
    public Type<FaintRevivePayload> type() {
        return TYPE;
    }
}
