/*
 * Drives the client through TestHost text commands and checks the frames it renders, where each
 * drawn string appears as a line of the form text "…" at (x,y), with a colour on some lines. The
 * helpers at the end find a string in such a frame and click one pixel inside where it was drawn.
 * Each test opens a screen, acts on it, and checks the drawn lines, the saved JSON config or the
 * log files. After each test, endBattle returns the host and config to a fresh state.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogScreen;
import name.modid.client.BattleLogger;
import name.modid.client.ServerConfigHolder;
import name.modid.client.battlelog.BattleLogManager;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The config screen, the battle-log browser and the enhanced battle log, driven through the host. */
class ScreensTest {

    /**
     * Moves the mouse to the corner so no hover carries into the next test, closes any screen,
     * ends the battle, then deletes the saved config and reloads it so the next test starts from
     * what load gives with no file.
     */
    @AfterEach
    void endBattle() throws Exception {
        TestHost.play("mouse 0 0", "screen close", "end", "tick");
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json"));
        BattleExtrasConfig.load();
    }

    @Test
    void configScreenTogglesStepsCapturesAKeyAndSavesOnDone() throws Exception {
        TestHost.play("screen config");
        try {
            List<String> frame = TestHost.host().render();
            assertTrue(frame.stream().anyMatch(line -> line.contains("text \"▸ Display\"")), frame.toString());
            // Clicking the label toggles type icons off, which the saved file confirms below.
            clickOn("Type Icons: ");
            // One press makes the popup duration show 3.5s, which is later saved as 3.5.
            clickOn("+");
            assertTrue(TestHost.host().render().stream().anyMatch(line -> line.contains("text \"3.5s\"")));
            // Scrolls down 55 so the back-key row, whose button shows L-Shift, comes into view.
            TestHost.play("scroll 200 100 -55");
            clickOn("L-Shift");
            // Clicking the key button starts capture, and the next key pressed, j, becomes the
            // back key.
            TestHost.play("key j");
            assertEquals(GLFW.GLFW_KEY_J, BattleExtrasConfig.get().battleBackKey);
            // Rows scrolled out of view neither show their tooltip nor take a right-click
            List<String> scrolled = TestHost.play("mouse 200 100", "render", "mouse 0 0", "render");
            // Both renders together must give exactly one tooltip: the one for the hovered row at
            // (200,100). Moving to (0,0) gives none.
            assertTrue(scrolled.stream().filter(line -> line.contains("tooltip")).toList()
                    .equals(List.of("  tooltip \"Press the back key to reopen the battle menu.\" at (200,100)")), scrolled.toString());
            TestHost.play("scroll 200 100 -100", "render");
            // A right-click at (200,122) is sent straight to the screen after the further scroll
            // and must leave the key at J.
            TestHost.host().minecraft.screen.mouseClicked(200, 122, 1);
            assertEquals(GLFW.GLFW_KEY_J, BattleExtrasConfig.get().battleBackKey);
            clickOn("Done");
            assertNull(TestHost.host().minecraft.screen);

            JsonObject saved = savedConfig();
            assertFalse(saved.get("enableTypeIcons").getAsBoolean());
            assertEquals(3.5f, saved.get("abilityPopupDuration").getAsFloat());
            // Reloading from the written file shows that load reads back what Done saved.
            BattleExtrasConfig.load();
            assertFalse(BattleExtrasConfig.get().enableTypeIcons);
        } finally {
            // Restores and saves the values changed above, even when an assertion failed.
            BattleExtrasConfig.get().enableTypeIcons = true;
            BattleExtrasConfig.get().abilityPopupDuration = 3.0f;
            BattleExtrasConfig.get().battleBackKey = 340;
            BattleExtrasConfig.save();
            TestHost.play("screen close");
        }
    }

    @Test
    void serverEntriesAreDisabledWithoutPermissionAndOtherwiseSendTheOptions() throws Exception {
        // Makes Ash the player trainer, opens the config screen and scrolls to the end, where the
        // server entries sit.
        TestHost.play("trainer player Ash", "end", "screen config", "scroll 200 100 -100");
        // At permission level 0 a click must send no payload.
        TestHost.host().minecraft.player.setPermissionLevel(0);
        try {
            List<String> out = clickOn("Hide Opponent Ball Types: ");
            assertFalse(out.stream().anyMatch(line -> line.startsWith("payload")), out.toString());

            // After Ash is made an operator, the same click sends UpdateServerConfigPayload with
            // the option on and updates the local holder.
            TestHost.play("op Ash");
            out = clickOn("Hide Opponent Ball Types: ");
            assertTrue(out.stream().anyMatch(line -> line.startsWith("payload from Ash to server")
                    && line.contains("UpdateServerConfigPayload[hideOpponentPokeballTypes=true")), out.toString());
            assertTrue(ServerConfigHolder.hideOpponentPokeballTypes());
        } finally {
            // Sets the server options back for later tests.
            TestHost.play("serveroptions Ash false 1.0", "screen close");
        }
    }

    @Test
    void logBrowserOpensWithItsKeyListsNewestFirstAndDeletesTheSelectedLog() throws Exception {
        Path dir = BattleLogger.getLogDirectory();
        Path older = Files.write(dir.resolve("PvP_AshVsGary_2099-01-01_10-00-00.txt"), List.of("BATTLE START", "Pikachu used Thunderbolt!", "Result: Battle Ended"));
        Path newer = Files.write(dir.resolve("NPC_AshVsBrock_2099-01-02_10-00-00.txt"), List.of("BATTLE START", "Brock sent out Onix!", "Result: Battle Ended"));
        // The names carry dates 01-01, 01-02 and 01-03, and the list must put newer ones higher.
        // The opponent name Ace_Bo contains an underscore and must still show in full.
        Path underscoredName = Files.write(dir.resolve("NPC_AshVsAce_Bo_2099-01-03_10-00-00.txt"), List.of("BATTLE START", "Result: Battle Ended"));
        try {
            // Pressing j and ticking must leave the log browser open.
            TestHost.play("key j", "tick");
            assertTrue(TestHost.host().minecraft.screen instanceof BattleLogScreen);
            List<String> frame = TestHost.host().render();
            // A smaller y means drawn higher, so this checks that the newer log comes first.
            assertTrue(y(frame, "[NPC] Ash vs Brock") < y(frame, "[PvP] Ash vs Gary"), frame.toString());
            assertTrue(y(frame, "[NPC] Ash vs Ace_Bo") < y(frame, "[NPC] Ash vs Brock"), frame.toString());

            // Selecting a log shows its lines; delete then removes only that file.
            clickOn("[NPC] Ash vs Brock");
            assertTrue(TestHost.host().render().stream().anyMatch(line -> line.contains("text \"Brock sent out Onix!\"")));
            TestHost.play("key delete");
            assertFalse(Files.exists(newer));
            assertTrue(Files.exists(older));

            // No desktop here: the code copies the folder's path to the clipboard instead
            clickOn("Open Folder");
            assertEquals(dir.toString(), TestHost.host().minecraft.keyboardHandler.getClipboard());
            assertTrue(TestHost.host().minecraft.screen instanceof BattleLogScreen);
        } finally {
            TestHost.play("screen close");
            Files.deleteIfExists(older);
            Files.deleteIfExists(newer);
            Files.deleteIfExists(underscoredName);
        }
    }

    @Test
    void enhancedLogShowsTheBattleWithTurnsAndTooltipsMovesWhenDraggedAndHasAnOffSwitch() throws Exception {
        // Sets up a PvP battle between Ash's Pikachu and Gary's Eevee. It then sends a turn 7
        // message and a used-move message, and opens the battle screen.
        TestHost.play("move thunderbolt electric special 90 100", "trainer player Ash", "pokemon pikachu 50",
                "trainer opponent Gary", "pokemon eevee 48", "battle pvp", "tick", "message cobblemon.battle.turn 7",
                "message cobblemon.battle.used_move {cobblemon.species.pikachu.name} {cobblemon.move.thunderbolt}", "screen battle");
        try {
            List<String> frame = TestHost.host().render();
            List<String> texts = frame.stream().filter(line -> line.startsWith("  text")).toList();
            // The move reference is among the last two text lines, and the turn divider is fifth
            // from the end.
            int[] row = position(texts.subList(texts.size() - 2, texts.size()), "[Thunderbolt]");
            assertTrue(texts.get(texts.size() - 5).contains("text \"─── Turn 7 ───\""));
            // Hovering two pixels inside the reference shows a tooltip that starts with the move
            // name and its type.
            List<String> hover = TestHost.play("mouse " + (row[0] + 2) + " " + (row[1] + 2), "render");
            assertTrue(hover.stream().anyMatch(line -> line.startsWith("  tooltip \"Thunderbolt / Electric")), hover.toString());

            int headerX = x(frame, "Battle Log");
            int headerY = y(frame, "Battle Log");
            // The drag moves the header by (-100,-50). The saved position is the text's place less
            // (4,3), so a header drawn at (250,60) saves (146,7).
            TestHost.play("drag " + (headerX + 10) + " " + headerY + " " + (headerX - 90) + " " + (headerY - 50));
            JsonObject saved = savedConfig();
            assertEquals(headerX - 4 - 100, saved.get("battleLogX").getAsInt());
            assertEquals(headerY - 3 - 50, saved.get("battleLogY").getAsInt());

            BattleExtrasConfig.get().useEnhancedBattleLogStyle = false;
            // With the style off, the next render draws neither the header nor the turn divider.
            assertFalse(TestHost.host().render().stream().anyMatch(line -> line.contains("Battle Log") || line.contains("─── Turn 7 ───")));
        } finally {
            BattleExtrasConfig.get().useEnhancedBattleLogStyle = true;
            // Clears the position that the drag saved.
            BattleExtrasConfig.resetBattleLogPosition();
            TestHost.play("mouse 0 0", "screen close", "end", "tick");
        }
    }

    @Test
    void enhancedLogDrawsMoveReferencesInTheirTypeColourAndNamesInTheirSideColour() throws Exception {
        List<String> frame = TestHost.play("move thunderbolt electric special 90 100", "trainer player Ash", "pokemon pikachu 50",
                "trainer opponent Gary", "pokemon eevee 48", "battle pvp", "tick", "message cobblemon.battle.used_move_on "
                + "{cobblemon.battle.owned_pokemon Ash {cobblemon.species.pikachu.name}} {cobblemon.move.thunderbolt} {cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}}",
                "screen battle", "render");
        // Checks exact places and colours: the move in its type colour and each trainer's Pokemon
        // in a different side colour.
        assertTrue(frame.contains("  text \"[Thunderbolt]\" at (243,137) color #FFF8D030") && frame.contains("  text \"Ash's Pikachu\" at (243,128) color #FF55FF55")
                && frame.contains("  text \"Gary's Eevee\" at (335,137) color #FFFF5555"), frame.toString());
    }

    @Test
    void configKeyEntryCapturesAnyPrintableKey() throws Exception {
        // A drag with no screen open must be ignored rather than fail.
        assertDoesNotThrow(() -> TestHost.play("drag 10 10 50 50"), "a drag with no screen open");
        TestHost.play("screen config", "scroll 200 100 -55");
        clickOn("L-Shift");
        TestHost.play("key k");
        // The captured k is shown on the button as upper-case K.
        assertTrue(TestHost.host().render().stream().anyMatch(line -> line.matches("  text \"K\" at .* color #FFFFC864")));
    }

    /** Renders a frame and clicks on the drawn text. */
    private static List<String> clickOn(String text) throws Exception {
        // Renders a fresh frame so the click goes to where the text is now.
        List<String> frame = TestHost.host().render();
        return TestHost.play("click " + (x(frame, text) + 1) + " " + (y(frame, text) + 1));
    }

    private static int x(List<String> frame, String text) {
        return position(frame, text)[0];
    }

    private static int y(List<String> frame, String text) {
        return position(frame, text)[1];
    }

    private static int[] position(List<String> frame, String text) {
        // Uses the first line that draws the text; if none does, it fails and prints the whole
        // frame.
        String line = frame.stream().filter(drawn -> drawn.contains("text \"" + text + "\"")).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn in " + frame));
        // Coordinates may be negative, for text drawn off the left or top edge.
        Matcher at = Pattern.compile("at \\((-?\\d+),(-?\\d+)\\)").matcher(line);
        assertTrue(at.find());
        return new int[] {Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2))};
    }

    private static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json"))).getAsJsonObject();
    }
}
