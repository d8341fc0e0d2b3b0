// Stand-in for the Forge dedicated server's start.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import com.mojang.logging.LogUtils;
import com.syderex.bridge.SyderexBridge;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

/** Game directory: args[0], else "run". */
public final class ServerMain {
    private static volatile boolean running = true;
    private static Logger logger;
    private static MinecraftServer server;

    public static void main(String[] args) throws Exception {
        // Maven's -q also quiets slf4j-simple; the console wants INFO on stdout.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        logger = LogUtils.getLogger();
        Path gameDirectory = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FMLPaths.loadAbsolutePaths(gameDirectory);
        logger.info("Registered {} items", ForgeRegistries.ITEMS.getEntries().size()); // loads them on this thread first
        new SyderexBridge();
        Thread serverThread = new Thread(ServerMain::run, "Server thread");
        server = new MinecraftServer(gameDirectory.resolve("world"), serverThread);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { // SIGTERM: stop, then let the JVM exit
            running = false;
            while (serverThread.isAlive()) LockSupport.parkNanos(10_000_000L);
        }));
        serverThread.start();
        Thread console = new Thread(ServerMain::readConsole, "Server console handler");
        console.setDaemon(true);
        console.start();
        serverThread.join();
        System.exit(0);
    }

    private static void run() {
        logger.info("Starting minecraft server version {}", SharedConstants.m_183709_().m_132493_());
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        logger.info("Done! Commands: join NAME, leave NAME, stop");
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        long nextTick = System.nanoTime();
        while (running) {
            try {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                server.runTasks();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            } catch (RuntimeException exception) { // a failed task or listener; the loop goes on
                // A vanilla server instead writes a crash report and stops when a tick throws.
                logger.error("Exception ticking the server", exception);
            }
            // 20 ticks a second; after a long tick, catch up by one tick at most.
            nextTick = Math.max(nextTick, System.nanoTime() - 50_000_000L) + 50_000_000L;
            for (long wait; running && (wait = nextTick - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        }
        logger.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.m_6846_().m_11314_()) server.m_6846_().remove(player, "Server closed");
    }

    private static void readConsole() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String command = line.strip();
                server.execute(() -> command(command));
            }
        } catch (IOException exception) {
            logger.error("Console input failed", exception);
        }
    }

    private static void command(String line) {
        String[] words = line.split(" +");
        PlayerList players = server.m_6846_();
        if (line.equals("stop")) {
            running = false;
        } else if (words.length == 2 && words[0].matches("join|leave") && words[1].matches("\\w{1,16}")) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)); // offline mode
            ServerPlayer player = players.m_11259_(uuid);
            // join and leave have no vanilla console counterpart; real players connect over the
            // network.
            if (words[0].equals("join") && player == null) players.join(uuid, words[1]);
            else if (words[0].equals("leave") && player != null) players.remove(player, null);
            else logger.info("{} is {}", words[1], player == null ? "not online" : "already online");
        } else if (!line.isEmpty()) {
            logger.info("Unknown command");
        }
    }
}
