/*
 * Carries one actor's whole team from server to client, where the handler replaces that actor's
 * stored team and its revealed slots. The codec writes the actor UUID as text, then the list as a
 * count followed by each entry through PokemonTeamData's own codec.
 */
package name.modid.net.payload;

import io.netty.buffer.ByteBuf;
import java.util.List;
import name.modid.CobblemonBattleExtras;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: the team of one battle actor, sent to every player in the battle when it starts.
 */
public record TeamBallPayload(String actorUuid, List<PokemonTeamData> team) implements CustomPacketPayload {
    public static final Type<TeamBallPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(CobblemonBattleExtras.MOD_ID, "team_balls"));
    /**
     * list() writes the element count first, so an empty team encodes as a zero count and decodes
     * to an empty list.
     */
    public static final StreamCodec<ByteBuf, TeamBallPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, TeamBallPayload::actorUuid,
            PokemonTeamData.STREAM_CODEC.apply(ByteBufCodecs.list()), TeamBallPayload::team,
            TeamBallPayload::new);

    @Override
    public Type<TeamBallPayload> type() {
        return TYPE;
    }
}
