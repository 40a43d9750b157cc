/*
 * Answers whether a mod is loaded and where config files go, per loader.
 */
package name.modid.platform.services;

import java.nio.file.Path;

public interface IPlatformHelper {
    boolean isModLoaded(String modId);

    Path getConfigDir();
}
