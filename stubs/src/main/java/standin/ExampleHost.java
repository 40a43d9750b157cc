// Stand-in host: plays NeoForge + Minecraft + Cobblemon for one JVM (a client with its integrated
// server). It constructs the @Mod class as NeoForge does, posts the loading events, then plays a
// battle script, one host event a line, and prints what each rendered frame drew.
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.interpreter.instructions.HealInstruction;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.net.messages.client.pokemon.update.ExperienceUpdatePacket;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.cobblemon.mod.common.client.net.battle.BattleHealthChangeHandler;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

public final class ExampleHost {
    /** The mod's entry class, as NeoForge finds it by its @Mod annotation. */
    public static final String MOD_CLASS = "name.modid.neoforge.CobblemonBattleExtrasNeoForge";
    /** The mod's client config (its fields are the options of its config file). */
    public static final String CONFIG_CLASS = "name.modid.client.BattleExtrasConfig";
    /** The payload a client sends when its player changes the server options (the mod's config screen does). */
    public static final String SERVER_OPTIONS_PAYLOAD = "name.modid.net.payload.UpdateServerConfigPayload";
    private static ExampleHost instance;

    public final Minecraft minecraft;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    private final List<Trainer> trainers = new ArrayList<>();
    /** The integrated server, with the server side of the running battle (actors by trainer name). */
    public final MinecraftServer server = new MinecraftServer();
    private PokemonBattle serverBattle;
    private final Map<String, BattleActor> serverActors = new LinkedHashMap<>();
    private int frame;
    private final BattleOverlay battleOverlay = new BattleOverlay();
    /** The battling Pokemon out in the world, by their UUID. */
    private final Map<UUID, PokemonEntity> battleEntities = new HashMap<>();

    /** A trainer declared by the script, with its Pokemon. */
    public record Trainer(String side, String name, UUID uuid, List<Mon> team) {
    }

    /** A Pokemon declared by the script; extra holds its key=value words (moves=, ability=, item=, tera=, ...). */
    public record Mon(String species, int level, UUID uuid, Map<String, String> extra) {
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
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(new FMLClientSetupEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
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
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(host.server));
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
            case "trainer" -> {
                trainers.add(new Trainer(rest[0], rest[1], UUID.nameUUIDFromBytes(rest[1].getBytes(StandardCharsets.UTF_8)), new ArrayList<>()));
                if (rest[0].equals("player")) {
                    login(rest[1]);
                }
            }
            case "pokemon" -> {
                Trainer trainer = trainers.get(trainers.size() - 1);
                trainer.team().add(pokemon(trainer.name() + "#" + trainer.team().size(), rest));
                joinServerBattle();
            }
            case "move" -> Moves.INSTANCE.register(new MoveTemplate(rest[0], ElementalTypes.get(rest[1]), DamageCategories.get(rest[2]),
                    Double.parseDouble(rest[3]), Double.parseDouble(rest[4]), rest.length > 5 ? Integer.parseInt(rest[5]) : 0, rest.length > 6 ? Integer.parseInt(rest[6]) : 10,
                    Arrays.stream(rest).skip(7).map(Double::valueOf).toArray(Double[]::new)));
            case "battle" -> {
                startBattle(rest.length > 0 ? rest[0] : "pvp");
                startServerBattle(rest.length > 0 ? rest[0] : "pvp");
            }
            case "faint" -> new FaintInstruction(serverActors.get(rest[0]).getPokemonList().get(Integer.parseInt(rest[1]))).invoke(serverBattle);
            case "heal" -> heal(rest[0], Integer.parseInt(rest[1]));
            case "op" -> op(rest[0]);
            case "serveroptions" -> changeServerOptions(rest[0], Boolean.parseBoolean(rest[1]), Float.parseFloat(rest[2]));
            case "message" -> deliver(parseComponent(new LinkedList<>(tokens(text.substring(words[0].length())))));
            case "tick" -> tick(rest.length > 0 ? Integer.parseInt(rest[0]) : 1);
            case "wait" -> pause(Long.parseLong(rest[0]));
            case "render" -> out.addAll(render());
            case "key" -> out.add("key " + rest[0] + " handled=" + pressKey(rest[0]));
            case "keydown" -> GLFW.setKeyDown(keyCode(rest[0]), true);
            case "keyup" -> GLFW.setKeyDown(keyCode(rest[0]), false);
            case "press" -> press(keyCode(rest[0]));
            case "mouse" -> moveMouse(Double.parseDouble(rest[0]), Double.parseDouble(rest[1]));
            case "config" -> setOption(rest[0], rest[1]);
            case "xp" -> new ExperienceUpdatePacket(CobblemonClient.INSTANCE.getStorage().getMyParty().get(Integer.parseInt(rest[0])),
                    Integer.parseInt(rest[1])).apply();
            case "minimise" -> {
                CobblemonClient.INSTANCE.getBattle().setMinimised(true);
                minecraft.setScreen(null);
            }
            case "screen" -> openScreen(rest[0]);
            case "end" -> {
                CobblemonClient.INSTANCE.setBattle(null);
                if (minecraft.screen instanceof BattleGUI) {
                    minecraft.setScreen(null);
                }
                trainers.clear();
                serverBattle = null;
                serverActors.clear();
                battleEntities.clear();
            }
            case "click" -> click(Double.parseDouble(rest[0]), Double.parseDouble(rest[1]));
            case "drag" -> drag(Double.parseDouble(rest[0]), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), Double.parseDouble(rest[3]));
            case "scroll" -> scroll(Double.parseDouble(rest[0]), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]));
            case "health" -> BattleHealthChangeHandler.INSTANCE.handle(new BattleHealthChangePacket(activePnx(rest[0], Integer.parseInt(rest[1])),
                    Float.parseFloat(rest[2]), null), minecraft);
            default -> throw new IllegalArgumentException("Unknown script line: " + text);
        }
        out.addAll(PayloadChannel.drainLog());
        BattleSelectActionsPacket.drainSent().forEach(packet -> out.add("action sent: " + packet.showdownActionResponses()));
        if (minecraft.player != null) {
            minecraft.player.shownMessages.forEach(message -> out.add("chat: " + message.getString()));
            minecraft.player.shownMessages.clear();
        }
        return out;
    }

    /** A Pokemon of a script line; its UUID follows from its owner and team slot. */
    private static Mon pokemon(String owner, String[] words) {
        Map<String, String> extra = new HashMap<>();
        int level = 50;
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                extra.put(word.substring(0, eq), word.substring(eq + 1));
            } else {
                level = Integer.parseInt(word);
            }
        }
        return new Mon(words[0], level, UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)), extra);
    }

    /** Starts a client battle: the player's trainers on side 1, the others (or a wild Pokemon) on side 2. */
    private void startBattle(String kind) {
        ClientBattleSide side1 = new ClientBattleSide();
        ClientBattleSide side2 = new ClientBattleSide();
        int[] actorsPerSide = new int[2];
        List<SingleActionRequest> requests = new ArrayList<>();
        for (Trainer trainer : trainers) {
            boolean player = trainer.side().equals("player");
            int sideIndex = player ? 1 : 2;
            String showdownId = "p" + (sideIndex + 2 * actorsPerSide[sideIndex - 1]++);
            ClientBattleActor.ActorType type = player || (kind.equals("pvp") && !trainer.side().equals("npc")) ? ClientBattleActor.ActorType.PLAYER
                    : kind.equals("wild") ? ClientBattleActor.ActorType.WILD : ClientBattleActor.ActorType.NPC;
            ClientBattleActor actor = new ClientBattleActor(showdownId, Component.literal(trainer.name()), trainer.uuid(), type);
            List<Pokemon> party = Cobblemon.INSTANCE.getStorage().getParty(trainer.uuid(), null);
            party.clear();
            for (Mon mon : trainer.team()) {
                if (player) {
                    actor.getPokemon().add(pokemon(mon));
                    party.add(actor.getPokemon().get(actor.getPokemon().size() - 1));
                }
            }
            if (player && trainer.uuid().equals(minecraft.player == null ? trainer.uuid() : minecraft.player.getUUID())) {
                CobblemonClient.INSTANCE.getStorage().getMyParty().getSlots().clear();
                CobblemonClient.INSTANCE.getStorage().getMyParty().getSlots().addAll(party);
            }
            if (!trainer.team().isEmpty()) {
                Mon lead = trainer.team().get(0);
                Species species = new Species(lead.species());
                MutableComponent name = species.getTranslatedName();
                float maxHp = player ? actor.getPokemon().get(0).getMaxHealth() : 1f;
                ClientBattlePokemon battlePokemon = new ClientBattlePokemon(lead.uuid(), species, name, lead.level(),
                        player, maxHp, maxHp);
                battlePokemon.setActor(actor);
                ActiveClientBattlePokemon active = new ActiveClientBattlePokemon(actor, showdownId + "a", battlePokemon);
                actor.getActivePokemon().add(active);
                if (player) {
                    SingleActionRequest request = new SingleActionRequest(active);
                    actor.getPokemon().get(0).getMoveSet().getMoves().forEach(move ->
                            request.getMoves().add(new InBattleMove(move.getName(), move.getCurrentPp(), move.getMaxPp())));
                    requests.add(request);
                }
            }
            (player ? side1 : side2).addActor(actor);
            if (player && minecraft.player == null) {
                minecraft.player = new LocalPlayer(trainer.name(), trainer.uuid());
            }
        }
        int actors = Math.max(1, Math.max(actorsPerSide[0], actorsPerSide[1]));
        ClientBattle battle = new ClientBattle(UUID.randomUUID(), side1, side2, new BattleFormat(new BattleFormat.BattleType(1, actors)));
        battle.getPendingActionRequests().addAll(requests);
        CobblemonClient.INSTANCE.setBattle(battle);
    }

    /** Delivers a battle message as Cobblemon's client receives one: a BattleMessagePacket, handled by its handler. */
    public void deliver(Component message) {
        BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(List.of(message)), minecraft);
    }

    /** Splits a message line into words, quoted strings and braces. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\{|\\}|\"([^\"]*)\"|[^\\s{}]+").matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group(1) != null ? "\"" + matcher.group(1) : matcher.group());
        }
        return tokens;
    }

    /**
     * A translatable component: its key, then its arguments. An argument in braces is itself a
     * translatable ({cobblemon.species.pikachu.name}); any other word or "quoted text" is a plain string.
     */
    private static Component parseComponent(LinkedList<String> tokens) {
        String key = tokens.removeFirst();
        List<Object> args = new ArrayList<>();
        while (!tokens.isEmpty() && !tokens.getFirst().equals("}")) {
            String token = tokens.removeFirst();
            if (token.equals("{")) {
                args.add(parseComponent(tokens));
                tokens.removeFirst();
            } else {
                args.add(token.startsWith("\"") ? token.substring(1) : token);
            }
        }
        return Component.translatable(key, args.toArray());
    }

    /** Lets wall-clock time pass (the mod animates pop-ups by the clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Client ticks; the game draws a frame after each (not printed). */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            render();
            frame--;
        }
    }

    /** Holds a key for one tick, releases it, and lets the next tick see the release after the mod's input cooldown. */
    private void press(int key) {
        GLFW.setKeyDown(key, true);
        tick(1);
        GLFW.setKeyDown(key, false);
        pause(160);
        tick(1);
    }

    /** Moves the mouse to a position in GUI coordinates. */
    private void moveMouse(double x, double y) {
        double scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.setPosition(x * scale, y * scale);
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(x, y);
        }
    }

    /** Sets an option of the mod's config file, as a player editing it would, and saves it. */
    private static void setOption(String name, String value) {
        try {
            Class<?> configClass = Class.forName(CONFIG_CLASS);
            Object config = configClass.getMethod("get").invoke(null);
            java.lang.reflect.Field field = configClass.getField(name);
            Class<?> type = field.getType();
            field.set(config, type == boolean.class ? Boolean.parseBoolean(value) : type == int.class ? Integer.parseInt(value)
                    : type == float.class ? Float.parseFloat(value) : value);
            configClass.getMethod("save").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot set option " + name, e);
        }
    }

    /** A GLFW key code by the character glfwGetKeyName names a printable key by, or by its GLFW_KEY_ name without the prefix. */
    private static int keyCode(String name) {
        int printable = name.codePointCount(0, name.length()) == 1 ? Character.toUpperCase(name.codePointAt(0)) : GLFW.GLFW_KEY_UNKNOWN;
        if (name.equals(GLFW.glfwGetKeyName(printable, 0))) {
            return printable;
        }
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown key " + name, e);
        }
    }

    /** Renders one frame (the world, the HUD, then the open screen) and returns what it drew. */
    public List<String> render() {
        List<String> world = renderBattleEntities();
        GuiGraphics graphics = new GuiGraphics();
        battleOverlay.render(graphics, new DeltaTracker(0f));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, new DeltaTracker(0f)));
        if (minecraft.screen != null) {
            int mouseX = (int) (minecraft.mouseHandler.xpos() / minecraft.getWindow().getGuiScale());
            int mouseY = (int) (minecraft.mouseHandler.ypos() / minecraft.getWindow().getGuiScale());
            minecraft.screen.render(graphics, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, graphics, mouseX, mouseY, 0f));
        }
        List<String> out = new ArrayList<>();
        out.add("frame " + (++frame) + ":");
        world.forEach(entry -> out.add("  " + entry));
        graphics.drawn().forEach(entry -> out.add("  " + entry));
        return out;
    }

    /**
     * Draws the battling Pokemon where they stand, seen from the local player at the origin: the player's
     * side 3 blocks ahead, the other side 8 blocks ahead, side by side.
     */
    private List<String> renderBattleEntities() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        if (battle != null && minecraft.player != null) {
            EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
            dispatcher.camera.setup(minecraft.player);
            for (ClientBattleSide side : List.of(battle.getSide1(), battle.getSide2())) {
                int slot = 0;
                for (ActiveClientBattlePokemon active : side.getActiveClientBattlePokemon()) {
                    ClientBattlePokemon battlePokemon = active.getBattlePokemon();
                    double x = 2 * slot++;
                    double z = side == battle.getSide1() ? 3 : 8;
                    PokemonEntity entity = battleEntities.computeIfAbsent(battlePokemon.getUuid(), uuid -> {
                        Pokemon pokemon = new Pokemon(uuid, battlePokemon.getSpecies());
                        pokemon.setLevel(battlePokemon.getLevel());
                        PokemonEntity created = new PokemonEntity(pokemon);
                        created.setBattleId(battle.getBattleId());
                        created.setPos(x, 0, z);
                        return created;
                    });
                    dispatcher.render(entity, entity.getX() - minecraft.player.getX(), entity.getY() - minecraft.player.getY(),
                            entity.getZ() - minecraft.player.getZ(), entity.getYRot(), 0f, new PoseStack(), buffers, 0xF000F0);
                }
            }
            buffers.endBatch();
        }
        List<String> drawn = new ArrayList<>(buffers.drawn());
        buffers.drawn().clear();
        return drawn;
    }

    /** The Showdown position of a trainer's active Pokemon in the running client battle. */
    private static String activePnx(String trainer, int slot) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        for (ClientBattleSide side : List.of(battle.getSide1(), battle.getSide2())) {
            for (ClientBattleActor actor : side.getActors()) {
                if (actor.getDisplayName().getString().equals(trainer)) {
                    return actor.getActivePokemon().get(slot).getPNX();
                }
            }
        }
        throw new IllegalArgumentException("No trainer " + trainer + " in the battle");
    }

    /**
     * Presses a key (a printable key by its character, or a GLFW_KEY_ name without its prefix) on the open screen; with no screen open, the key
     * mappings bound to it count a click (the mod sees it on the next client tick).
     */
    public boolean pressKey(String name) {
        int code = keyCode(name);
        if (minecraft.screen == null) {
            List<KeyMapping> bound = Arrays.stream(minecraft.options.keyMappings).filter(key -> key.matches(code, 0)).toList();
            bound.forEach(KeyMapping::click);
            return !bound.isEmpty();
        }
        return minecraft.screen.keyPressed(code, 0, 0);
    }

    private void openScreen(String name) {
        switch (name) {
            case "battle" -> minecraft.setScreen(new BattleGUI());
            case "close" -> minecraft.setScreen(null);
            case "config" -> minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(container, minecraft.screen));
            default -> throw new IllegalArgumentException("Unknown screen " + name);
        }
    }

    /** A player joins the integrated server (once); the first one is the host's own client. */
    private void login(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(name, uuid);
        if (minecraft.player == null) {
            minecraft.player = new LocalPlayer(name, uuid);
        }
        if (minecraft.player.getUUID().equals(uuid)) {
            PayloadChannel.setClientPlayer(player);
        }
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private ServerPlayer onlinePlayer(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return player;
    }

    /** Makes a player an operator (permission level 4), as the server tells that player's client. */
    private void op(String name) {
        ServerPlayer player = onlinePlayer(name);
        player.setPermissionLevel(4);
        if (player == PayloadChannel.clientPlayer()) {
            minecraft.player.setPermissionLevel(4);
        }
    }

    /** A player's client sends new server options, as the mod's config screen does. */
    private void changeServerOptions(String name, boolean hide, float speed) {
        try {
            Object payload = Class.forName(SERVER_OPTIONS_PAYLOAD).getConstructor(boolean.class, float.class).newInstance(hide, speed);
            PayloadChannel.toServer(onlinePlayer(name), (CustomPacketPayload) payload);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + SERVER_OPTIONS_PAYLOAD, e);
        }
    }

    /**
     * Starts the server side of the battle with the same trainers and Pokemon (pvp opponents log in; NPC
     * trainers and wild Pokemon are actors with no player) and runs Cobblemon's InitializeInstruction.
     */
    private void startServerBattle(String kind) {
        serverActors.clear();
        for (Trainer trainer : trainers) {
            if (trainer.side().equals("opponent") && kind.equals("pvp")) {
                login(trainer.name());
            }
            List<BattlePokemon> team = new ArrayList<>();
            trainer.team().forEach(mon -> team.add(new BattlePokemon(pokemon(mon), 100)));
            serverActors.put(trainer.name(), new BattleActor(trainer.uuid(), team));
        }
        serverBattle = new PokemonBattle(new ArrayList<>(serverActors.values()));
        new InitializeInstruction().invoke(serverBattle);
    }

    /**
     * A Pokemon of the script, with its level, tera= type, ball= (default poke_ball), item=, ability=,
     * moves= (registered move ids, comma-separated), and its species' types= (slash-separated) and base=
     * stats (hp/atk/def/spa/spd/spe).
     */
    private static Pokemon pokemon(Mon mon) {
        Species species = new Species(mon.species());
        if (mon.extra().containsKey("types")) {
            species.getTypes().clear();
            Arrays.stream(mon.extra().get("types").split("/")).forEach(type -> species.getTypes().add(ElementalTypes.get(type)));
        }
        if (mon.extra().containsKey("base")) {
            String[] base = mon.extra().get("base").split("/");
            for (Stats stat : Stats.values()) {
                species.getBaseStats().put(stat, Integer.parseInt(base[stat.ordinal()]));
            }
        }
        Pokemon pokemon = new Pokemon(mon.uuid(), species);
        pokemon.setLevel(mon.level());
        pokemon.setAbility(mon.extra().getOrDefault("ability", ""));
        if (mon.extra().containsKey("moves")) {
            Arrays.stream(mon.extra().get("moves").split(",")).forEach(move ->
                    pokemon.getMoveSet().getMoves().add(new Pokemon.Move(Moves.INSTANCE.getByName(move))));
        }
        if (mon.extra().containsKey("item")) {
            pokemon.setHeldItem(new ItemStack(new Item("cobblemon:" + mon.extra().get("item"))));
        }
        if (mon.extra().containsKey("tera")) {
            pokemon.setTeraType(new TeraType(mon.extra().get("tera")));
        }
        if (mon.extra().containsKey("ball")) {
            pokemon.setCaughtBall(new PokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", mon.extra().get("ball"))));
        }
        return pokemon;
    }

    /** A Pokemon declared while a server battle runs joins its trainer's team there (the battle's start never saw it). */
    private void joinServerBattle() {
        Trainer trainer = trainers.get(trainers.size() - 1);
        BattleActor actor = serverActors.get(trainer.name());
        if (serverBattle != null && actor != null) {
            BattlePokemon pokemon = new BattlePokemon(pokemon(trainer.team().get(trainer.team().size() - 1)), 100);
            pokemon.setActor(actor);
            actor.getPokemonList().add(pokemon);
        }
    }

    /** Heals a Pokemon to full; on a fainted one Cobblemon's heal line ends in "revive". */
    private void heal(String trainer, int slot) {
        BattleActor actor = serverActors.get(trainer);
        BattlePokemon pokemon = actor.getPokemonList().get(slot);
        String pnx = "p" + (new ArrayList<>(serverActors.keySet()).indexOf(trainer) + 1) + "a";
        String raw = "|-heal|" + pnx + ": " + pokemon.getUuid() + "|100/100" + (pokemon.getHealth() <= 0 ? "|[from] revive" : "");
        new HealInstruction(actor, new BattleMessage(raw)).invoke(serverBattle);
    }

    /** Moves the mouse there and left-clicks: as NeoForge does, press and release go to the screen unless their events are cancelled. */
    private void click(double x, double y) {
        moveMouse(x, y);
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0)).isCanceled()) {
            screen.mouseClicked(x, y, 0);
        }
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, 0)).isCanceled()) {
            screen.mouseReleased(x, y, 0);
        }
    }

    /** Left press at (x1, y1), drag to (x2, y2), release: as NeoForge does, each goes to the screen unless its event is cancelled. */
    private void drag(double x1, double y1, double x2, double y2) {
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x1, y1, 0)).isCanceled()) {
            screen.mouseClicked(x1, y1, 0);
        }
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x2, y2, 0)).isCanceled()) {
            screen.mouseDragged(x2, y2, 0, x2 - x1, y2 - y1);
        }
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x2, y2, 0)).isCanceled()) {
            screen.mouseReleased(x2, y2, 0);
        }
    }

    /** The mouse wheel turned by amount (positive: up) at a position of the open screen. */
    private void scroll(double x, double y, double amount) {
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, amount)).isCanceled()) {
            screen.mouseScrolled(x, y, 0, amount);
        }
    }
}
