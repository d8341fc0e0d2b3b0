// Stand-in for Minecraft 1.20.1's PlayerList.
package net.minecraft.server.players;

import java.io.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    public void join(UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer(server, uuid, name);
        File file = file(uuid);
        if (file.isFile()) {
            try {
                // Only IOException is caught here; Minecraft's player data loading logs any
                // exception and carries on.
                player.load(NbtIo.m_128937_(file));
            } catch (IOException exception) {
                LOGGER.warn("Failed to load player data for {}", name, exception);
            }
        }
        players.add(player);
        LOGGER.info("{} joined the game", name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** reason: why the connection was lost, or null for a plain leave. */
    public void remove(ServerPlayer player, String reason) {
        if (!players.contains(player)) return;
        String name = player.m_7755_().getString();
        if (reason != null) LOGGER.info("{} lost connection: {}", name, reason);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        LOGGER.info("{} left the game", name);
    }

    private void save(ServerPlayer player) {
        try {
            File file = file(player.m_20148_());
            file.getParentFile().mkdirs();
            // Writes the file in place; Minecraft writes a temporary file first and keeps the
            // previous one as .dat_old.
            NbtIo.m_128944_(player.save(), file);
        } catch (IOException exception) {
            LOGGER.warn("Failed to save player data for {}", player.m_7755_().getString(), exception);
        }
    }

    private File file(UUID uuid) { return server.m_129843_(LevelResource.f_78176_).resolve(uuid + ".dat").toFile(); }
}
