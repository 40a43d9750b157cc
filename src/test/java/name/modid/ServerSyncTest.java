/*
 * Each test drives the shared game through TestHost script lines and then checks what each
 * player's client received, read from PayloadChannel. A test first counts a player's received
 * payloads (a mark) and then reads only what arrived after it with since, so payloads from earlier
 * tests in the same JVM don't count. The checks on TeraTypeClientData, TeamBallClientData and
 * ServerConfigHolder show that the clients applied the payloads. Each battle is ended in a finally
 * block, so the next test never starts with a battle still open.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import name.modid.client.ServerConfigHolder;
import name.modid.client.net.TeamBallClientData;
import name.modid.client.net.TeraTypeClientData;
import name.modid.net.payload.FaintRevivePayload;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;
import name.modid.net.payload.UpdateServerConfigPayload;
import org.junit.jupiter.api.Test;
import standin.PayloadChannel;

/** The server side of a battle and the server options reach the players' clients as payloads. */
class ServerSyncTest {

    @Test
    void battleStartSendsEachPlayerEveryTeamAndTheTeraTypes() throws Exception {
        // The marks are taken before the script runs, so everything the battle start sends lies
        // after them.
        int ash = mark("Ash");
        int gary = mark("Gary");
        TestHost.play("trainer player Ash", "pokemon pikachu 50 tera=electric ball=great_ball", "pokemon eevee 30",
                "trainer opponent Gary", "pokemon charmander 20 tera=fire", "trainer npc Brock", "pokemon onix 20",
                "battle pvp", "tick");
        try {
            Set<UUID> actors = Set.of(uuid("Ash"), uuid("Gary"), uuid("Brock"));
            // Each player must receive one TeamBallPayload for every actor, including the NPC
            // Brock: three actors give three payloads.
            for (List<TeamBallPayload> teams : List.of(since("Ash", ash, TeamBallPayload.class), since("Gary", gary, TeamBallPayload.class))) {
                assertEquals(actors, teams.stream().map(team -> UUID.fromString(team.actorUuid())).collect(Collectors.toSet()));
                assertEquals(3, teams.size());
            }
            // Brock is declared as an npc, and the test expects no payloads addressed to that
            // name.
            assertTrue(PayloadChannel.received("Brock").isEmpty());

            // Collectors.toMap throws on a duplicate key, so this also checks that no two tera
            // payloads name the same Pokemon.
            Map<String, String> tera = since("Ash", ash, TeraTypeSyncPayload.class).stream()
                    .collect(Collectors.toMap(TeraTypeSyncPayload::pokemonUuid, TeraTypeSyncPayload::teraType));
            // Only pikachu and charmander have a tera= option, so two values are expected; eevee
            // and onix send none.
            assertEquals(Set.of("electric", "fire"), Set.copyOf(tera.values()));
            assertEquals(2, since("Gary", gary, TeraTypeSyncPayload.class).size());
            tera.forEach((pokemon, type) -> assertEquals(type, TeraTypeClientData.getTeraType(pokemon)));

            // Slot 0 of Ash is pikachu, caught with ball=great_ball. Gary's charmander has no
            // ball= option, so poke_ball is expected for it.
            assertEquals("great_ball", TeamBallClientData.getBallName(uuid("Ash"), 0));
            assertEquals("poke_ball", TeamBallClientData.getBallName(uuid("Gary"), 0));
            assertEquals("onix", TeamBallClientData.getSpeciesName(uuid("Brock"), 0));
        } finally {
            TestHost.play("end", "tick");
        }
        // Once the battle has ended, the client no longer holds Gary's team.
        assertFalse(TeamBallClientData.hasData(uuid("Gary")));
    }

    @Test
    void faintAndReviveReachEveryPlayerWithTheOriginalSlot() throws Exception {
        TestHost.play("trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary", "pokemon eevee 48",
                "pokemon snorlax 50", "battle pvp", "tick");
        try {
            // The marks are taken after the battle start, so the team and tera payloads fall
            // before them and only faint and revive payloads are read.
            int ash = mark("Ash");
            int gary = mark("Gary");
            // Slot 1 of Gary is snorlax, the second Pokemon declared. The payload carries the
            // actor UUID, that slot index and fainted = true, and both players must get the same
            // one.
            TestHost.play("faint Gary 1");
            FaintRevivePayload fainted = new FaintRevivePayload(uuid("Gary").toString(), 1, true);
            assertEquals(List.of(fainted), since("Ash", ash, FaintRevivePayload.class));
            assertEquals(List.of(fainted), since("Gary", gary, FaintRevivePayload.class));
            assertTrue(TeamBallClientData.isFainted(uuid("Gary"), 1));

            TestHost.play("heal Gary 1");
            FaintRevivePayload revived = new FaintRevivePayload(uuid("Gary").toString(), 1, false);
            // Gary's list since the mark holds both payloads in order: the faint first, then the
            // revive with fainted = false.
            assertEquals(List.of(fainted, revived), since("Gary", gary, FaintRevivePayload.class));
            assertFalse(TeamBallClientData.isFainted(uuid("Gary"), 1));
        } finally {
            TestHost.play("end", "tick");
        }
    }

    @Test
    void faintOfAPokemonTheBattleDidNotStartWithSendsNothing() throws Exception {
        TestHost.play("trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary", "pokemon eevee 48", "battle pvp");
        try {
            // Ditto is added after battle pvp, so it fills a slot the battle did not start with.
            // Every payload the host reports appears in its output as a line starting with
            // "payload".
            List<String> out = TestHost.play("pokemon ditto 30", "faint Gary 1");
            assertFalse(out.stream().anyMatch(line -> line.startsWith("payload")), out.toString());
        } finally {
            TestHost.play("end", "tick");
        }
    }

    @Test
    void operatorChangesTheServerOptionsOfEveryClient() throws Exception {
        // Ash is made an operator before Misty's mark is taken, so nothing sent while the players
        // join is counted.
        TestHost.play("trainer player Ash", "trainer player Misty", "op Ash", "end");
        int misty = mark("Misty");
        try {
            // Ash issues the change: hide opponent ball types = true and battle speed 2.0.
            TestHost.play("serveroptions Ash true 2.0");
            assertTrue(ServerConfigHolder.canEditServerConfig());
            assertTrue(ServerConfigHolder.hideOpponentPokeballTypes());
            assertEquals(2.0f, ServerConfigHolder.getBattleSpeedMultiplier());
            UpdateServerConfigPayload changed = new UpdateServerConfigPayload(true, 2.0f);
            assertEquals(List.of(changed), since("Misty", misty, UpdateServerConfigPayload.class));

            TestHost.play("trainer player Dawn", "end");
            // Mark 0 means Dawn's whole history. A player who joins after the change must receive
            // exactly the current options, once.
            assertEquals(List.of(changed), since("Dawn", 0, UpdateServerConfigPayload.class));
        } finally {
            // The defaults (false, 1.0) are restored because ServerConfigHolder is shared with the
            // other tests.
            TestHost.play("serveroptions Ash false 1.0");
        }
    }

    @Test
    void nonOperatorCannotChangeTheServerOptions() throws Exception {
        TestHost.play("trainer player Ash", "trainer player Misty", "end");
        int ash = mark("Ash");
        List<String> out = TestHost.play("serveroptions Misty true 4.0");
        // Exactly one payload line still appears in the output. The check that counts is the next
        // one: Ash gets no UpdateServerConfigPayload, and the client options keep their defaults.
        assertEquals(1, out.stream().filter(line -> line.startsWith("payload")).count(), out.toString());
        assertEquals(0, since("Ash", ash, UpdateServerConfigPayload.class).size());
        assertFalse(ServerConfigHolder.hideOpponentPokeballTypes());
        assertEquals(1.0f, ServerConfigHolder.getBattleSpeedMultiplier());
    }

    private static UUID uuid(String name) {
        // A name-based UUID built from the UTF-8 bytes of the name. The same name always gives the
        // same UUID, and the assertions expect it to match the actor UUIDs in the payloads.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private static int mark(String player) {
        // The mark is the number of payloads the player has received so far, whatever their type.
        return PayloadChannel.received(player).size();
    }

    /** The payloads of one type a player's client received after the mark. */
    private static <T> List<T> since(String player, int mark, Class<T> type) {
        List<?> received = PayloadChannel.received(player);
        // subList starts at the mark, so mark 0 gives everything. A mark larger than the list size
        // throws IndexOutOfBoundsException.
        return received.subList(mark, received.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }
}
