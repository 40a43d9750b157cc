// Stand-in host: plays NeoForge + Minecraft + Cobblemon for one JVM (a client with its integrated
// server). It constructs the @Mod class as NeoForge does, posts the loading events, then plays a
// battle script, one host event a line, and prints what each rendered frame drew.
package standin;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Species;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class ExampleHost {
    /** The mod's entry class, as NeoForge finds it by its @Mod annotation. */
    public static final String MOD_CLASS = "name.modid.neoforge.CobblemonBattleExtrasNeoForge";
    private static ExampleHost instance;

    public final Minecraft minecraft;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    private final List<Trainer> trainers = new ArrayList<>();
    private int frame;

    /** A trainer declared by the script, with its Pokemon. */
    public record Trainer(String side, String name, UUID uuid, List<Mon> team) {
    }

    /** A Pokemon declared by the script. */
    public record Mon(String species, int level, UUID uuid) {
    }

    private ExampleHost(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(gameDir);
        ModList.get().add("cobblemon");
        minecraft = new Minecraft(gameDir.toFile());
        Class<?> modClass = Class.forName(MOD_CLASS);
        String modId = modClass.getAnnotation(Mod.class).value();
        ModList.get().add(modId);
        container = new ModContainer(modId);
        modClass.getConstructor(IEventBus.class, ModContainer.class, Dist.class).newInstance(modBus, container, Dist.CLIENT);
        modBus.post(new FMLClientSetupEvent());
    }

    /** Boots the host once per JVM in the game directory set by -Dstandin.gameDir (default run/). */
    public static synchronized ExampleHost get() throws Exception {
        if (instance == null) {
            instance = new ExampleHost(Paths.get(System.getProperty("standin.gameDir", "run")));
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = get();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                args.length > 0 ? Files.newInputStream(Paths.get(args[0])) : System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                host.run(line).forEach(System.out::println);
            }
        }
    }

    /** Plays one script line and returns what it printed. */
    public List<String> run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        out.add("> " + text);
        String[] words = text.split("\\s+");
        String[] rest = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "trainer" -> trainers.add(new Trainer(rest[0], rest[1], UUID.nameUUIDFromBytes(rest[1].getBytes(StandardCharsets.UTF_8)), new ArrayList<>()));
            case "pokemon" -> trainers.get(trainers.size() - 1).team().add(new Mon(rest[0], rest.length > 1 ? Integer.parseInt(rest[1]) : 50, UUID.randomUUID()));
            case "battle" -> startBattle();
            case "tick" -> tick(rest.length > 0 ? Integer.parseInt(rest[0]) : 1);
            case "render" -> out.addAll(render());
            case "key" -> out.add("key " + rest[0] + " handled=" + pressKey(rest[0]));
            case "screen" -> openScreen(rest[0]);
            case "end" -> CobblemonClient.INSTANCE.setBattle(null);
            default -> throw new IllegalArgumentException("Unknown script line: " + text);
        }
        return out;
    }

    private void startBattle() {
        ClientBattleSide side1 = new ClientBattleSide();
        ClientBattleSide side2 = new ClientBattleSide();
        int[] actorsPerSide = new int[2];
        for (Trainer trainer : trainers) {
            boolean player = trainer.side().equals("player");
            int sideIndex = player ? 1 : 2;
            String showdownId = "p" + (sideIndex + 2 * actorsPerSide[sideIndex - 1]++);
            ClientBattleActor actor = new ClientBattleActor(showdownId, Component.literal(trainer.name()), trainer.uuid());
            if (!trainer.team().isEmpty()) {
                Mon lead = trainer.team().get(0);
                Species species = new Species(lead.species());
                actor.getActivePokemon().add(new ActiveClientBattlePokemon(actor, showdownId + "a",
                        new ClientBattlePokemon(lead.uuid(), species, species.getTranslatedName(), lead.level())));
            }
            (player ? side1 : side2).addActor(actor);
            if (player && minecraft.player == null) {
                minecraft.player = new LocalPlayer(trainer.name(), trainer.uuid());
            }
        }
        CobblemonClient.INSTANCE.setBattle(new ClientBattle(UUID.randomUUID(), side1, side2));
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Renders one frame (HUD, then the open screen) and returns what it drew. */
    public List<String> render() {
        GuiGraphics graphics = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, new DeltaTracker(0f)));
        if (minecraft.screen != null) {
            int mouseX = (int) (minecraft.mouseHandler.xpos() / minecraft.getWindow().getGuiScale());
            int mouseY = (int) (minecraft.mouseHandler.ypos() / minecraft.getWindow().getGuiScale());
            minecraft.screen.render(graphics, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, graphics, mouseX, mouseY, 0f));
        }
        List<String> out = new ArrayList<>();
        out.add("frame " + (++frame) + ":");
        graphics.drawn().forEach(entry -> out.add("  " + entry));
        return out;
    }

    /** Presses a key (a GLFW_KEY_ name without its prefix) on the open screen. */
    public boolean pressKey(String name) {
        int code;
        try {
            code = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown key " + name, e);
        }
        return minecraft.screen != null && minecraft.screen.keyPressed(code, 0, 0);
    }

    private void openScreen(String name) {
        switch (name) {
            case "battle" -> minecraft.setScreen(new BattleGUI());
            case "close" -> minecraft.setScreen(null);
            default -> throw new IllegalArgumentException("Unknown screen " + name);
        }
    }
}
