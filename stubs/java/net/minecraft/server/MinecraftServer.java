// Stand-in for Minecraft 1.20.1's MinecraftServer.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.*;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Path worldDirectory;
    private final Thread serverThread;

    public MinecraftServer(Path worldDirectory, Thread serverThread) {
        this.worldDirectory = worldDirectory;
        this.serverThread = serverThread;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /**
     * Queued tasks run only when this is called; Minecraft's server loop drains them itself.
     */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public PlayerList m_6846_() { return playerList; }
    public Path m_129843_(LevelResource resource) { return worldDirectory.resolve(resource.m_78187_()); }
}
