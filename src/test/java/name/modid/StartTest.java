/*
 * Covers the client config file cobblemon-battle-extras.json in the FML config folder. The tests
 * check that the file is written with defaults on first start, that saved values load back, that
 * broken or legacy files are handled, and that HUD drawing and key handling follow the config and
 * the open screen. After each test resetConfig deletes the file and reloads, so config fields a
 * test changed don't reach the next test.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.TurnCounterRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

    /** Puts the config back to its defaults. */
    @AfterEach
    void resetConfig() throws Exception {
        // With the file gone, the load that follows leaves the in-memory config at its defaults.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json"));
        BattleExtrasConfig.load();
    }

    @Test
    void firstStartWritesDefaultConfigAndSavedValuesAreReadBack() throws Exception {
        TestHost.host();
        Path file = FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json");
        assertTrue(Files.exists(file));
        // The file written on first start holds enableTurnCounter = true.
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("enableTurnCounter").getAsBoolean());

        BattleExtrasConfig.get().abilityPopupDuration = 7.5f;
        BattleExtrasConfig.save();
        // The in-memory value is changed after the save, so reading 7.5 back proves that load
        // replaced it from the file.
        BattleExtrasConfig.get().abilityPopupDuration = 1.0f;
        BattleExtrasConfig.load();
        assertEquals(7.5f, BattleExtrasConfig.getAbilityPopupDurationSeconds());
        BattleExtrasConfig.get().abilityPopupDuration = 3.0f;
        BattleExtrasConfig.save();
    }

    @Test
    void choiceSavedInTheFirstSessionSurvivesTheNextStart() throws Exception {
        TestHost.host();
        Path file = FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json");
        Files.deleteIfExists(file);
        BattleExtrasConfig.load();
        // The config script line must persist the change: the reload reads it from the file, and
        // the file itself is then checked.
        TestHost.play("config enableCustomTopBattleTiles false");
        BattleExtrasConfig.load();
        assertFalse(BattleExtrasConfig.useCustomTopBattleTiles());
        assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("enableCustomTopBattleTiles").getAsBoolean());
    }

    @Test
    void brokenConfigFileFallsBackToDefaultsAndTheOldMasterSwitchOffIsKept() throws Exception {
        TestHost.host();
        Path file = FMLPaths.CONFIGDIR.get().resolve("cobblemon-battle-extras.json");
        // A truncated JSON object must not fail the load; the defaults apply, so the turn counter
        // stays on.
        Files.writeString(file, "{\"enableTurnCounter\": ");
        BattleExtrasConfig.load();
        assertTrue(BattleExtrasConfig.get().enableTurnCounter);

        // A file holding only the key enableCustomBattleTiles = false must still switch off the
        // top battle tiles.
        Files.writeString(file, "{\"enableCustomBattleTiles\": false}");
        BattleExtrasConfig.load();
        assertFalse(BattleExtrasConfig.useCustomTopBattleTiles());
    }

    @Test
    void hudRenderEventDrawsTurnCounterOnlyWhenEnabled() throws Exception {
        TestHost.play("trainer player Ash", "pokemon pikachu 50", "trainer opponent Gary", "pokemon eevee 48", "battle pvp");
        // With a battle open and the turn set to 3, the rendered frame must contain a text line
        // "Turn 3".
        TurnCounterRenderer.setTurn(3);
        try {
            List<String> frame = TestHost.host().render();
            assertTrue(frame.stream().anyMatch(line -> line.contains("text \"Turn 3\"")), frame.toString());

            BattleExtrasConfig.get().enableTurnCounter = false;
            assertFalse(TestHost.host().render().stream().anyMatch(line -> line.contains("Turn")));
        } finally {
            // The flag and the turn are restored because the config and the renderer state are
            // shared with the other tests.
            BattleExtrasConfig.get().enableTurnCounter = true;
            TurnCounterRenderer.reset();
            TestHost.play("end");
        }
    }

    @Test
    void keyboardMixinTakesArrowKeysOnTheBattleScreenOnly() throws Exception {
        TestHost.play("screen battle");
        try {
            // On the battle screen the up arrow is consumed, while space is not.
            assertTrue(TestHost.host().pressKey("up"));
            assertFalse(TestHost.host().pressKey("space"));
        } finally {
            TestHost.play("screen close");
        }
        Screen other = new Screen(Component.literal("Other")) {
        };
        // 265 is GLFW's code for the up arrow key. On any other screen, keyPressed must still
        // return false for it.
        assertFalse(other.keyPressed(265, 0, 0));
    }
}
