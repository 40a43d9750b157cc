package name.modid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import name.modid.client.BattleExtrasConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's client mixins on Cobblemon's battle UI, driven through the host. */
class BattleUiMixinTest {

    @BeforeEach
    void startBattle() throws Exception {
        TestHost.play("move quickattack normal physical 40 100 1 30", "move thunderbolt electric special 90 100",
                "trainer player Ash", "pokemon pikachu 50 types=electric base=35/55/40/50/50/90 moves=thunderbolt",
                "trainer opponent Gary", "pokemon eevee 48 types=normal base=55/55/50/45/65/55", "battle pvp", "tick");
    }

    @AfterEach
    void endBattle() throws Exception {
        TestHost.play("end", "tick");
        Files.deleteIfExists(Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "config", "cobblemon-battle-extras.json"));
        BattleExtrasConfig.load();
    }

    private static List<String> pane(String message) throws Exception {
        return TestHost.play("message " + message, "screen battle", "tick", "render", "screen close");
    }

    @Test
    void messagePaneShowsMessagesColouredBySideAndMoveType() throws Exception {
        List<String> frame = pane("cobblemon.battle.used_move {cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}} {cobblemon.move.quickattack}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Eevee\" at .* color #FFFF5555")), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"\\[Quick Attack\\]\" at .* color #FFA8A878")), frame.toString());
        frame = pane("cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Pikachu\" at .* color #FF55FF55")), frame.toString());
    }

    @Test
    void unknownNamesAndTheColouringOffLeaveNamesUncoloured() throws Exception {
        List<String> frame = pane("cobblemon.battle.used_move Mew {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Mew used ?\" at .* color #FFFFFFFF")), frame.toString());
        TestHost.play("config enableBattleLogColoring false");
        frame = pane("cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Pikachu( used)?\" at .* color #FFFFFFFF")), frame.toString());
    }

    @Test
    void experienceUpdatesShowTheXpGainedWithTheLevelUp() throws Exception {
        List<String> out = TestHost.play("xp 0 140000", "wait 600", "tick");
        assertTrue(out.contains("chat: ★ Pikachu +15,000 XP → Lv.51!"), out.toString());
    }
}
