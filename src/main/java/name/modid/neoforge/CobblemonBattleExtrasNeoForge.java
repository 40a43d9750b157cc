/*
 * Sets the mod up under NeoForge. The constructor runs the shared init and registers payload
 * handlers on the mod bus. On the game bus it tracks the running server and sends the server
 * options to each player who logs in. The client-only pieces (client init at setup, the battle log
 * key mapping and the config screen factory) are registered only when the dist is the client.
 */
package name.modid.neoforge;

import name.modid.CobblemonBattleExtras;
import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleExtrasConfigScreen;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.ServerOptions;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * NeoForge entry point.
 */
@Mod(CobblemonBattleExtras.MOD_ID)
public class CobblemonBattleExtrasNeoForge {
    public CobblemonBattleExtrasNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        // Runs synchronously in the constructor, before any of the listeners below can fire.
        CobblemonBattleExtras.init();
        modBus.addListener(RegisterPayloadHandlersEvent.class, NetworkRegistration::register);
        // ServerOptions.update reads this holder to resync every player, and clearing it on stop
        // leaves it null while no server is running.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> ServerHolder.CURRENT_SERVER = event.getServer());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ServerHolder.CURRENT_SERVER = null);
        // Only server-side players are synced; the instanceof check skips any other player
        // instance.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerOptions.syncTo(player);
            }
        });
        if (dist.isClient()) {
            modBus.addListener((FMLClientSetupEvent event) -> CobblemonBattleInfoClient.init());
            modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(CobblemonBattleInfoClient.KeyMappings.OPEN_BATTLE_LOGS));
            // Lets the mod list open BattleExtrasConfigScreen, with the screen it came from as the
            // parent.
            container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new BattleExtrasConfigScreen(parent));
        }
    }
}
