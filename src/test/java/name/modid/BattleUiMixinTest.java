/*
 * Drives the mod's changes to Cobblemon's battle screen through the host's scripted commands:
 * coloured names and move references in the message pane, the move tooltip with its damage
 * preview, the forfeit confirmation, the experience chat line and per-move damage records. Setup
 * defines two moves and a battle of Pikachu against Eevee with explicit types and base stats, so
 * damage figures come out the same on every run. Teardown ends the battle, deletes the saved
 * config file and reloads it, because several tests switch options that would otherwise persist
 * into later tests.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // Falls back to the same default directory the host uses when the property is unset.
        Files.deleteIfExists(Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "config", "cobblemon-battle-extras.json"));
        // Reloading after the delete puts every option back to its default before the next test.
        BattleExtrasConfig.load();
    }

    /**
     * Returns the lines produced while the battle screen shows the given message; the screen is
     * closed again so the next call opens it fresh.
     */
    private static List<String> pane(String message) throws Exception {
        return TestHost.play("message " + message, "screen battle", "tick", "render", "screen close");
    }

    @Test
    void messagePaneShowsMessagesColouredBySideAndMoveType() throws Exception {
        // Eevee is wrapped as Gary's, so it takes the opponent colour, and Quick Attack takes the
        // colour of its Normal type.
        List<String> frame = pane("cobblemon.battle.used_move {cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}} {cobblemon.move.quickattack}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Eevee\" at .* color #FFFF5555")), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"\\[Quick Attack\\]\" at .* color #FFA8A878")), frame.toString());
        frame = pane("cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Pikachu\" at .* color #FF55FF55")), frame.toString());
    }

    @Test
    void unknownNamesAndTheColouringOffLeaveNamesUncoloured() throws Exception {
        // Mew is in neither team, so its name stays plain white.
        List<String> frame = pane("cobblemon.battle.used_move Mew {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Mew used ?\" at .* color #FFFFFFFF")), frame.toString());
        TestHost.play("config enableBattleLogColoring false");
        // With colouring off, the pattern accepts the name alone or run together with " used",
        // since uncoloured text need not be split into separate parts.
        frame = pane("cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}");
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"Pikachu( used)?\" at .* color #FFFFFFFF")), frame.toString());
    }

    @Test
    void experienceUpdatesShowTheXpGainedWithTheLevelUp() throws Exception {
        // The wait and the tick let the experience chat line be posted before the output is
        // checked.
        List<String> out = TestHost.play("xp 0 140000", "wait 600", "tick");
        assertTrue(out.contains("chat: ★ Pikachu +15,000 XP → Lv.51!"), out.toString());
    }

    @Test
    void hoveringAMoveTileShowsItsTooltipWithTheDamagePreview() throws Exception {
        // The move is redefined with extra fields so the tooltip has an effect chance to show; the
        // click and mouse position then select and hover the Thunderbolt tile.
        List<String> frame = TestHost.play("move thunderbolt electric special 90 100 0 10 10", "screen battle", "tick", "click 20 170", "mouse 30 165", "tick", "render");
        // Pikachu is Electric, so Thunderbolt gains the 1.5 same-type bonus: 90 × 1.5 = 135.
        assertTrue(frame.contains("  text \"Power: 90 → 135 (STAB)\" at (9,91) color #FFFF5555"), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("  text \"The user hits the target with a\""))
                && frame.contains("  text \"Effect: 10%\" at (9,128) color #FFFF55FF"), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.matches("  text \"\\d+–\\d+%\" .*")) && frame.contains("  text \"KO Unlikely\" at (136,146) color #FF888888"), frame.toString());
        // A new battle against a level 20 Magikarp, where Thunderbolt's preview would exceed the
        // target's health.
        frame = TestHost.play("end", "tick", "trainer player Ash", "pokemon pikachu 50 types=electric base=35/55/40/50/50/90 moves=thunderbolt",
                "trainer opponent Gary", "pokemon magikarp 20 types=water base=20/10/55/15/20/80", "battle pvp", "tick",
                "screen battle", "tick", "click 20 170", "mouse 30 165", "tick", "render");
        // Both ends of the damage range are capped at 100%.
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("  text \"100–100%\"")), "a knockout shows no more than 100%: " + frame);
        TestHost.play("config enableMoveTooltips false");
        assertFalse(TestHost.play("render").stream().anyMatch(line -> line.contains("Power: 90")));
    }

    @Test
    void runAsksBeforeAPvpForfeitAndForfeitsAtOnceWhereInstant() throws Exception {
        TestHost.play("screen battle", "tick");
        // In a PvP battle the Run button opens a confirmation dialog instead of forfeiting.
        List<String> out = TestHost.play("click 120 200", "render");
        assertTrue(out.contains("  text \"Forfeit Battle?\" at (168,70) color #FFFFFFFF"), out.toString());
        // The No button sends no action.
        assertFalse(TestHost.play("click 250 146").stream().anyMatch(line -> line.startsWith("action sent")), "No does not forfeit");
        // Reopens the screen and the dialog so the Yes button can be tested.
        TestHost.play("screen battle", "tick", "click 120 200");
        assertTrue(TestHost.play("click 100 146").contains("action sent: [ForfeitActionResponse[]]"));
        // With instant NPC forfeit on, an NPC battle forfeits on the first Run click and shows no
        // dialog.
        TestHost.play("end", "tick", "config enableInstantNPCForfeit true", "trainer player Ash", "pokemon pikachu 50",
                "trainer npc Brock", "pokemon onix 50", "battle npc", "tick", "screen battle", "tick");
        out = TestHost.play("click 120 200", "tick");
        assertTrue(out.contains("action sent: [ForfeitActionResponse[]]"), out.toString());
        assertFalse(String.join("\n", TestHost.play("render")).contains("Forfeit Battle?"));
    }

    @Test
    void healthChangeAfterAMoveRecordsItsDamageOnTheMoveRow() throws Exception {
        // After the used_move_on message, Gary's Eevee drops to 0.6 of its health.
        List<String> frame = TestHost.play("message cobblemon.battle.turn 1",
                "message cobblemon.battle.used_move_on {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt} {cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}}",
                "health Gary 0 0.6", "screen battle", "tick", "render", "screen close");
        // The move row records the drop 1 − 0.6 = 0.4, shown as 40.0%.
        assertTrue(frame.stream().anyMatch(line -> line.contains("[Thunderbolt](40.0%)")), frame.toString());
    }
}
