// Stand-in for Minecraft 1.20.1's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void m_9942_(Component reason) { // disconnect
        server.execute(() -> server.m_6846_().remove(player, reason.getString()));
    }
}
