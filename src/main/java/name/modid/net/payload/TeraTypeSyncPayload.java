/*
 * Carries one Pokemon's tera type from server to client, where the handler stores it in
 * TeraTypeClientData. The Pokemon UUID stays a string and is never parsed, so lookups must use
 * exactly the same string form.
 */
package name.modid.net.payload;

import io.netty.buffer.ByteBuf;
import name.modid.CobblemonBattleExtras;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the tera type (Showdown id) of one Pokemon in the battle.
 */
public record TeraTypeSyncPayload(String pokemonUuid, String teraType) implements CustomPacketPayload {
    public static final Type<TeraTypeSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(CobblemonBattleExtras.MOD_ID, "tera_type_sync"));
    /**
     * Both fields are UTF-8 strings, written and read in declaration order with the UUID first.
     */
    public static final StreamCodec<ByteBuf, TeraTypeSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, TeraTypeSyncPayload::pokemonUuid,
            ByteBufCodecs.STRING_UTF8, TeraTypeSyncPayload::teraType,
            TeraTypeSyncPayload::new);

    @Override
    public Type<TeraTypeSyncPayload> type() {
        return TYPE;
    }
}
