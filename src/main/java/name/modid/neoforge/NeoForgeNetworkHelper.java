/*
 * Implements the platform network service for NeoForge by handing each payload to
 * PacketDistributor to send from the client to the server.
 */
package name.modid.neoforge;

import name.modid.platform.services.INetworkHelper;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class NeoForgeNetworkHelper implements INetworkHelper {
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
