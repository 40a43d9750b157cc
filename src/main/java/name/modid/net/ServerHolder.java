package name.modid.net;

import net.minecraft.server.MinecraftServer;

/**
 * The running server (integrated or dedicated): set on server start and cleared on stop by the loader entry.
 */
public class ServerHolder {
    public static volatile MinecraftServer CURRENT_SERVER;
}
