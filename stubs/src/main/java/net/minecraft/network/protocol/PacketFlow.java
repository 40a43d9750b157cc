// Stand-in for Minecraft's PacketFlow (the game is not served): the direction of a packet.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
