package name.modid.neoforge;

import name.modid.CobblemonBattleExtras;
import name.modid.CobblemonBattleInfoClient;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * NeoForge entry point.
 */
@Mod(CobblemonBattleExtras.MOD_ID)
public class CobblemonBattleExtrasNeoForge {
    public CobblemonBattleExtrasNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        CobblemonBattleExtras.init();
        if (dist.isClient()) {
            modBus.addListener((FMLClientSetupEvent event) -> CobblemonBattleInfoClient.init());
        }
    }
}
