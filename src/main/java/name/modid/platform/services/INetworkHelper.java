/*
 * Sends a custom payload from the client to the server through the loader's networking.
 */
package name.modid.platform.services;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface INetworkHelper {
    void sendToServer(CustomPacketPayload payload);
}
