package name.modid.net.payload;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One team slot sent in a {@link TeamBallPayload}: species id, form id, ball and whether it has fainted.
 */
public record PokemonTeamData(int slot, String species, String form, String ball, boolean fainted) {
    public static final StreamCodec<ByteBuf, PokemonTeamData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PokemonTeamData::slot,
            ByteBufCodecs.STRING_UTF8, PokemonTeamData::species,
            ByteBufCodecs.STRING_UTF8, PokemonTeamData::form,
            ByteBufCodecs.STRING_UTF8, PokemonTeamData::ball,
            ByteBufCodecs.BOOL, PokemonTeamData::fainted,
            PokemonTeamData::new);
}
