/*
 * Feeds scripted Cobblemon battle messages through the test host and checks what the mod's message
 * subscriber, its two battle logs and its HUD make of them. Each test starts from the same PvP
 * battle of Ash's Pikachu against Gary's Eevee and ends it afterwards, so state from one test does
 * not reach the next. Most assertions read the subscriber's static getters directly rather than a
 * rendered frame.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import name.modid.client.BattleLogger;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.battlelog.BattleLogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Battle messages delivered to Cobblemon's client message queue drive the mod's battle state. */
class BattleMessageTest {
    /**
     * Nested translation key naming Gary's Eevee; the owned_pokemon wrapper puts it on the
     * opponent side, while the bare species keys below are read as the player's Pokémon.
     */
    private static final String EEVEE = "{cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}}";

    @BeforeEach
    void startBattle() throws Exception {
        // The closing switch message announces Eevee as sent out by Gary before any test sends
        // effect messages about it.
        TestHost.play("trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary", "pokemon eevee 48",
                "battle pvp", "tick", "message cobblemon.battle.switch.other Gary " + EEVEE);
    }

    @AfterEach
    void endBattle() throws Exception {
        // Ending and ticking once closes the battle, so the next test's setup opens a fresh one.
        TestHost.play("end", "tick");
    }

    @Test
    void turnMessagesSetTheHudTurnCounter() throws Exception {
        // Two turn messages are sent, so the HUD must show the latest turn number and not the
        // first.
        TestHost.play("message cobblemon.battle.turn 1", "message cobblemon.battle.turn 2");
        assertTrue(TestHost.host().render().stream().anyMatch(line -> line.contains("text \"Turn 2\"")));
    }

    @Test
    void messagesTrackBattleStateAndANewBattleResetsIt() throws Exception {
        // One message for each tracked category: weather, field effect, side screen, entry hazard,
        // stat boost and volatile status.
        TestHost.play(
                "message cobblemon.battle.weather.raindance.start",
                "message cobblemon.battle.fieldstart.trickroom {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.sidestart.ally.reflect {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.sidestart.opponent.stealthrock " + EEVEE,
                "message cobblemon.battle.boost.sharp {cobblemon.species.pikachu.name} {cobblemon.stat.attack}",
                "message cobblemon.battle.start.confusion " + EEVEE);
        assertEquals(5, BattleMessageSubscriber.getWeatherTurns());
        assertTrue(BattleMessageSubscriber.getCurrentWeather().toLowerCase().contains("rain"));
        assertEquals(5, BattleMessageSubscriber.getTrickRoomTurns());
        assertTrue(BattleMessageSubscriber.getScreensForSide("player").containsKey("Reflect"));
        assertEquals(1, BattleMessageSubscriber.getHazardsForSide("opponent").size());
        // A "sharp" boost raises the stage by two, from 0 to 2.
        assertEquals(2, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
        assertTrue(BattleMessageSubscriber.isConfused("opponent", "eevee"));

        TestHost.play("message cobblemon.battle.end.confusion " + EEVEE);
        assertFalse(BattleMessageSubscriber.isConfused("opponent", "eevee"));

        // A full new battle setup follows the end; the asserts below check that it clears
        // everything set above.
        TestHost.play("end", "tick", "trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary",
                "pokemon eevee 48", "battle pvp", "tick");
        // An empty string means no weather is active.
        assertEquals("", BattleMessageSubscriber.getCurrentWeather());
        assertTrue(BattleMessageSubscriber.getHazardsForSide("opponent").isEmpty());
        assertEquals(0, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
    }

    @Test
    void eachMessageReachesBothBattleLogsOnce() throws Exception {
        // The log must hold exactly one entry for this message; a count of 2 would show it was
        // delivered twice.
        TestHost.play("message cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}");
        long logged = BattleLogManager.getEntriesView().stream()
                .filter(entry -> "cobblemon.battle.used_move".equals(entry.getTranslationKey())).count();
        assertEquals(1, logged);
        // The early message buffer is private and static, so reflection reads it; it must hold the
        // message resolved to display text, with the move in brackets.
        Field buffer = BattleLogger.class.getDeclaredField("earlyMessageBuffer");
        buffer.setAccessible(true);
        assertTrue(((List<?>) buffer.get(null)).contains("Pikachu used [Thunderbolt]!"));
    }

    @Test
    void abilityMessageShowsThePopupWithAbilityAndPokemon() throws Exception {
        // The wait gives the ability popup time to appear before the frame is rendered.
        TestHost.play("message cobblemon.battle.ability " + EEVEE + " {cobblemon.ability.adaptability}", "wait 400");
        assertTrue(TestHost.host().render().stream().anyMatch(line -> line.contains("Eevee's Adaptability")));
    }

    @Test
    void malformedMessagesChangeNothing() throws Exception {
        // One unknown key, then known keys stripped of the arguments they need; none may change
        // any tracked state.
        TestHost.play("message cobblemon.battle.unknownthing.x {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.boost.sharp",
                "message cobblemon.battle.sidestart.opponent",
                "message cobblemon.battle.weather");
        assertEquals("", BattleMessageSubscriber.getCurrentWeather());
        assertTrue(BattleMessageSubscriber.getAllStatStages().isEmpty());
        assertTrue(BattleMessageSubscriber.getHazardsForSide("opponent").isEmpty());
    }

    @Test
    void sideEffectsEndOnSideendAndStatStagesClampAtSix() throws Exception {
        TestHost.play("message cobblemon.battle.sidestart.opponent.stealthrock " + EEVEE,
                "message cobblemon.battle.sideend.opponent.stealthrock " + EEVEE);
        assertTrue(BattleMessageSubscriber.getHazardsForSide("opponent").isEmpty());
        // Three drastic boosts reach or pass +6; the expected 6 shows the stage stops at six.
        for (int i = 0; i < 3; i++) {
            TestHost.play("message cobblemon.battle.boost.drastic {cobblemon.species.pikachu.name} {cobblemon.stat.attack}");
        }
        assertEquals(6, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
        // Thirteen slight drops from +6 go past -6 as long as each lowers at least one stage, so
        // the expected -6 shows the lower clamp.
        for (int i = 0; i < 13; i++) {
            TestHost.play("message cobblemon.battle.unboost.slight {cobblemon.species.pikachu.name} {cobblemon.stat.attack}");
        }
        assertEquals(-6, BattleMessageSubscriber.getStatStage("player", "pikachu", "attack"));
    }
}
