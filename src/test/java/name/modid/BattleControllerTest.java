/*
 * Drives the mod's battle screen through TestHost, which plays a script of command lines and
 * returns the output lines, including one line per draw call for "render". Most tests build a
 * battle with open(), change config options with "config" lines, send keys, clicks and mouse
 * moves, then match text, fill and blit lines in the frame at exact GUI coordinates. endBattle
 * runs after each test so battles, hover and config do not carry over. The last few tests call
 * TypeChart and MoveDamagePreviewCalculator directly, with no battle at all.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.MoveDamagePreviewCalculator;
import name.modid.client.MoveDamagePreviewCalculator.AttackContext;
import name.modid.client.MoveDamagePreviewCalculator.DamagePreview;
import name.modid.client.MoveDamagePreviewCalculator.DefenceContext;
import name.modid.client.TypeChart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The battle-screen controller on Cobblemon's battle GUI: navigation, custom tiles, tooltips, log files. */
class BattleControllerTest {
    /**
     * Script lines shared by every battle here: three moves, the player trainer, and a Charizard
     * and a Pikachu with their types, base stats, moves and Charizard's tera type.
     */
    private static final String[] ASH = {"move flamethrower fire special 90 100 0 15", "move airslash flying special 75 95 0 15",
        "move thunderbolt electric special 90 100", "trainer player Ash",
        "pokemon charizard 50 types=fire/flying base=78/84/78/109/85/100 moves=flamethrower,airslash tera=dragon",
        "pokemon pikachu 50 types=electric base=35/55/40/50/50/90 moves=thunderbolt"};

    /** Ash against an NPC's Onix (or another opponent's lines), with the battle screen open. */
    private static List<String> open(String... opponent) throws Exception {
        List<String> lines = new ArrayList<>(List.of(ASH));
        // With no arguments the opponent is Brock's Onix; any lines passed in replace both the
        // trainer and the Pokemon.
        lines.addAll(List.of(opponent.length > 0 ? opponent : new String[] {"trainer npc Brock", "pokemon onix 50 types=rock/ground base=35/45/160/30/45/70"}));
        // All lines go to TestHost in a single play call, so the setup, the battle and the opened
        // screen happen in this order.
        lines.addAll(List.of("battle npc", "tick", "screen battle", "tick"));
        return TestHost.play(lines.toArray(String[]::new));
    }

    private static String frame() throws Exception {
        // Joins the output of one render into one string so that contains() and the (?s) regexes
        // can search every draw line at once.
        return String.join("\n", TestHost.play("render"));
    }

    /** Ends the battle and puts the config back to its defaults. */
    @AfterEach
    void endBattle() throws Exception {
        // Moving the mouse to 0 0 keeps a hover position from one test out of the next.
        TestHost.play("end", "tick", "mouse 0 0");
        // The game directory falls back to target/test-run when the property is unset; deleting
        // the saved config lets load() start again from the defaults.
        Files.deleteIfExists(Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "config", "cobblemon-battle-extras.json"));
        BattleExtrasConfig.load();
    }

    @Test
    void arrowKeysMoveTheSelectionAndEnterPicksAMove() throws Exception {
        TestHost.play("config enableControllerNavigation true");
        open();
        // The selection arrow may sit at y 163 or 164 on Fight; one press of down must bring it to
        // 194 or 195, on Switch.
        assertTrue(frame().matches("(?s).*text \">>\" at \\(\\d+,16[34]\\).*"));
        TestHost.play("press down");
        assertTrue(frame().matches("(?s).*text \">>\" at \\(\\d+,19[45]\\).*"), "the arrow moved to Switch");
        // Up returns to Fight and enter opens the moves, where Flamethrower is drawn first; right
        // then selects the second move, so the action sent is airslash.
        List<String> out = TestHost.play("press up", "press enter", "tick", "render", "press right", "press enter");
        assertTrue(String.join("\n", out).contains("text \"Flamethrower\" at (36,159)"), "Fight opened the move selection");
        assertTrue(out.contains("action sent: [MoveActionResponse[moveName=airslash, gimmickID=null]]"));
    }

    @Test
    void backKeyGoesBackThenMinimisesAndReopensTheBattle() throws Exception {
        TestHost.play("config enableControllerNavigation true");
        open();
        // Enter opens the moves and the first back press returns to the actions; the second back
        // press hides the battle and the third opens it again.
        TestHost.play("press enter", "press left_shift", "tick");
        assertTrue(frame().contains("text \"Fight\" at (16,164)"), "back from the moves to the actions");
        TestHost.play("press left_shift", "tick");
        assertFalse(frame().contains("\"Fight\""), "the battle is minimised");
        TestHost.play("press left_shift", "tick");
        assertTrue(frame().contains("text \"Fight\" at (16,164)"), "the back key reopened it");
    }

    @Test
    void withNavigationOffKeysDoNothing() throws Exception {
        TestHost.play("config enableControllerNavigation false");
        open();
        // With navigation off, enter and down change nothing: Fight stays at its unselected
        // position and no arrow is drawn.
        TestHost.play("press enter", "press down", "tick");
        String frame = frame();
        assertTrue(frame.contains("text \"Fight\" at (16,164)"));
        assertFalse(frame.contains(">>"));
    }

    @Test
    void customMoveTilesAndActionButtonsFollowTheirOptions() throws Exception {
        open();
        assertTrue(frame().contains("text \"Fight\" at (18,163) color #FFFFFFFF"), "custom action button");
        // Clicking Fight opens the moves; the first custom move tile shows the SPC category, the
        // power 90 and a 12x12 type icon.
        TestHost.play("click 20 170", "tick");
        String frame = frame();
        assertTrue(frame.contains("text \"SPC\" at (37,170)") && frame.contains("text \"90\" at (57,170)")
                && frame.contains("blit cobblemon:textures/gui/types.png at (16,161) size 12x12"), frame);
        TestHost.play("config enableCustomMoveTiles false", "config enableCustomActionButtons false");
        assertFalse(frame().contains("SPC"));
        // Once both options are off, the custom action button at (18,163) must not be drawn again
        // after going back.
        TestHost.play("click 20 240", "tick");
        assertFalse(frame().contains("at (18,163)"));
    }

    @Test
    void customActionButtonsDrawTheirIconsBehindTheSeparator() throws Exception {
        // Builds its own PvP battle rather than calling open(), with no move, stat or type lines
        // for either Pokemon.
        TestHost.play("trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary", "pokemon eevee 48", "battle pvp", "tick", "screen battle", "tick");
        String frame = frame();
        assertTrue(frame.contains("fill (84,163) size 9x1 color #FFE16072") && frame.contains("fill (88,166) size 2x7 color #FFFFFFFF"), "fight icon");
        assertTrue(frame.contains("fill (176,196) size 3x1 color #FF72A9FF") && frame.contains("fill (184,203) size 4x1 color #DC101010"), "run icon");
    }

    @Test
    void switchTilesShowTypesMatchupAndDamagePreview() throws Exception {
        open("trainer npc Lance", "pokemon charizard 50 types=fire/flying base=78/84/78/109/85/100");
        // Opens the switch list, then hovers the first tile so its matchup pip and damage preview
        // appear.
        TestHost.play("click 20 200", "tick", "mouse 30 160", "tick");
        String frame = frame();
        assertTrue(frame.contains("blit cobblemon:textures/gui/types.png at (83,162) size 12x12"), "Pikachu's type icon");
        assertTrue(frame.contains("fill (25,158) size 5x5 color #CC55FF66"), "green matchup pip");
        // The range matches the one the calculator test expects for Thunderbolt on a defender with
        // these base stats.
        assertTrue(frame.contains("text \"28–78%\"") && frame.contains("text \"Possible 2HKO\""), frame);
    }

    @Test
    void gimmickAndBackButtonsShowTheirTooltips() throws Exception {
        open();
        // With the moves open, the mouse first hovers the Back button and then, 25 pixels to the
        // right, the Terastallize button with its 14x14 tera type icon.
        TestHost.play("click 20 170", "mouse 20 222", "tick");
        assertTrue(frame().contains("text \"Back\""));
        TestHost.play("mouse 45 222", "tick");
        String frame = frame();
        assertTrue(frame.contains("text \"Terastallize\""));
        assertTrue(frame.matches("(?s).*blit cobblemon:textures/gui/types.png at \\(\\d+,\\d+\\) size 14x14.*"), "tera type icon");
    }

    @Test
    void messagePaneIsExpandedOncePerBattle() throws Exception {
        List<String> messages = List.of("message cobblemon.battle.turn 1", "message cobblemon.battle.turn 2", "message cobblemon.battle.turn 3");
        open();
        TestHost.play(messages.toArray(String[]::new));
        // With auto-expand on, all three turn lines are shown, so the first is present; collapsed,
        // only the last two are, so Turn 1 is absent.
        assertTrue(frame().contains("text \"Turn 1\""), "expanded: all three lines");
        // The battle is ended before turning the option off, and open() then starts a second
        // battle for the collapsed case.
        TestHost.play("end", "tick", "config enableAutoExpandLog false");
        open();
        TestHost.play(messages.toArray(String[]::new));
        assertFalse(frame().contains("text \"Turn 1\""), "collapsed: the last two lines");
    }

    @Test
    void trainerBattlesAreWrittenToLogFilesButWildOnesAreNot() throws Exception {
        Path logs = Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "cobblemon-battle-logs");
        TestHost.play("config enableBattleLogRecording true");
        open();
        List<String> out = TestHost.play("message cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}", "end", "tick");
        // Log files are named from the battle type and the two trainers, NPC_AshVsBrock_ here, and
        // saving is announced in chat.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("chat: Battle log saved: NPC_AshVsBrock_")), out.toString());
        Path file = logFiles(logs).stream().filter(path -> path.getFileName().toString().startsWith("NPC_AshVsBrock_")).findFirst().orElseThrow();
        String log = Files.readString(file);
        assertTrue(log.contains("BATTLE START") && log.contains("Battle Type: NPC/Trainer") && log.contains("Pikachu used [Thunderbolt]!"), log);
        // The number of files before the wild battle, so that a wild battle writing any file would
        // change the count.
        int files = logFiles(logs).size();
        // The wild battle never opens the battle screen; it only sends one turn message and ends.
        out = TestHost.play(Stream.concat(Stream.of(ASH), Stream.of("trainer npc Wild", "pokemon onix 20", "battle wild", "tick",
                "message cobblemon.battle.turn 1", "end", "tick")).toArray(String[]::new));
        assertEquals(files, logFiles(logs).size());
        assertFalse(out.stream().anyMatch(line -> line.startsWith("chat:")));
    }

    private static List<Path> logFiles(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(path -> path.toString().endsWith(".txt")).toList();
        }
    }

    @Test
    void typeChartMultipliesTheDefendingTypes() {
        // Matching ignores case, and the multipliers of both defending types are multiplied
        // together: water against rock and ground is 2 × 2 = 4.
        assertEquals(2f, TypeChart.getEffectivenessAgainstTypes("water", "fire", null));
        assertEquals(0.5f, TypeChart.getEffectivenessAgainstTypes("Fire", "WATER", null));
        assertEquals(0f, TypeChart.getEffectivenessAgainstTypes("electric", "ground", null));
        assertEquals(4f, TypeChart.getEffectivenessAgainstTypes("water", "rock", "ground"));
        // Stellar as the attacking type yields 1 against fire.
        assertEquals(1f, TypeChart.getEffectivenessAgainstTypes("stellar", "fire", null));
        // An unknown type counts as 1, so fire against unknown and grass is 1 × 2 = 2, which
        // halved gives 1.
        assertEquals(1f, TypeChart.getEffectivenessAgainstTypes("fire", "unknown", "grass") / 2f);
    }

    @Test
    void damagePreviewGivesTheRangeKoLineAndNothingForNoDamage() {
        AttackContext attacker = new AttackContext(50, 75, 70, 0, 0, null, true, null, null, 1f, 60, 0);
        DefenceContext defender = new DefenceContext(50, 78, 78, 85, 0f, false, 0, 0, 1f, true, false);
        MoveTemplate thunderbolt = move("thunderbolt", "electric", "special", 90);
        // Thunderbolt from the 75/70 attacker on the 78/78/85 defender gives 28–78% and the
        // two-hit key.
        DamagePreview preview = MoveDamagePreviewCalculator.calculatePreview(attacker, defender, thunderbolt, 2f, 1.5f);
        assertEquals("28–78%", preview.percentRangeText());
        assertEquals("move.battleinfo.ko.two_hit_range", preview.koTextKey());
        // Lowering the defender's ninth argument from 1 to 0.1 turns the same range into a one-hit
        // KO key.
        DefenceContext lowHp = new DefenceContext(50, 78, 78, 85, 0f, false, 0, 0, 0.1f, true, false);
        assertEquals("move.battleinfo.ko.one_hit", MoveDamagePreviewCalculator.calculatePreview(attacker, lowHp, thunderbolt, 2f, 1.5f).koTextKey());
        // Passing 0 as the fourth argument gives no preview at all, and so does a status move with
        // power 0.
        assertNull(MoveDamagePreviewCalculator.calculatePreview(attacker, defender, thunderbolt, 0f, 1.5f));
        assertNull(MoveDamagePreviewCalculator.calculatePreview(attacker, defender, move("growl", "normal", "status", 0), 1f, 1f));
    }

    private static MoveTemplate move(String name, String type, String category, double power) {
        return new MoveTemplate(name, ElementalTypes.get(type), DamageCategories.get(category), power, 100, 0, 10);
    }

    @Test
    void enterOnTheTeraButtonThenAMoveSendsItWithTerastallization() throws Exception {
        TestHost.play("config enableControllerNavigation true");
        open();
        // Enter opens the moves, down and right reach the tera button, enter turns it on, up
        // returns to Flamethrower and enter sends it with the terastallization gimmick.
        List<String> out = TestHost.play("press enter", "press down", "press right", "press enter", "press up", "press enter");
        assertTrue(out.contains("action sent: [MoveActionResponse[moveName=flamethrower, gimmickID=terastallization]]"), out.toString());
    }

    @Test
    void reopenedBattleScreenKeepsTheMessagePaneExpanded() throws Exception {
        open();
        // Closing and reopening the screen within the same battle must not collapse the message
        // pane again.
        TestHost.play("message cobblemon.battle.turn 1", "message cobblemon.battle.turn 2", "message cobblemon.battle.turn 3",
                "screen close", "tick", "screen battle", "tick");
        assertTrue(frame().contains("text \"Turn 1\""), "still expanded: all three lines");
    }

    @Test
    void switchBackButtonIsOnScreenAndGoesBack() throws Exception {
        open();
        // Clicking at y 200 opens the switch list, whose back button is drawn at (12,213);
        // clicking at y 220 then returns to the action buttons.
        TestHost.play("click 20 200", "tick");
        assertTrue(frame().contains("blit cobblemon:textures/gui/battle/battle_back.png at (12,213)"));
        TestHost.play("click 20 220", "tick");
        assertTrue(frame().contains("text \"Fight\""), "back on the actions");
    }
}
