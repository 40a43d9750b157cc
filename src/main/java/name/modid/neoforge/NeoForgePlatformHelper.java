/*
 * Answers platform queries through NeoForge: whether a mod id is in the loaded mod list, and the
 * config directory path taken from the loader's path table.
 */
package name.modid.neoforge;

import java.nio.file.Path;
import name.modid.platform.services.IPlatformHelper;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements IPlatformHelper {
    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
