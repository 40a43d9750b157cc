/*
 * Picks one implementation of each platform interface through ServiceLoader when the class first
 * loads, so loader-specific code supplies mod checks, the config folder, client event hooks and
 * sending to the server.
 */
package name.modid.platform;

import java.util.ServiceLoader;
import name.modid.platform.services.IEventHelper;
import name.modid.platform.services.INetworkHelper;
import name.modid.platform.services.IPlatformHelper;

/**
 * Platform services, loaded with ServiceLoader from the loader-specific implementations.
 */
public class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);
    public static final IEventHelper EVENTS = load(IEventHelper.class);
    public static final INetworkHelper NETWORK = load(INetworkHelper.class);

    public static <T> T load(Class<T> clazz) {
        // Takes the first provider found; with none registered it throws a NullPointerException
        // naming the interface, so the first use of Services fails.
        return ServiceLoader.load(clazz, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new NullPointerException("Failed to load service for " + clazz.getName()));
    }
}
