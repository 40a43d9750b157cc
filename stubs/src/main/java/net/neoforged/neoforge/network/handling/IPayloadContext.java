// Stand-in for NeoForge's IPayloadContext (the loader is not served): who a payload came from and its direction.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    PacketFlow flow();
}
