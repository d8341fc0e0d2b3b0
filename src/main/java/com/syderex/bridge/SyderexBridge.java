/*
 * Ties a BridgeService's lifetime to Forge server events on the main event bus. It tries to start
 * the service while the server is starting, marks it ready once the server has started, forwards
 * player logins and logouts to it, and closes it when the server stops. If starting fails, the END
 * phase of the server tick retries every 200 ticks until a start succeeds. Once the service is
 * running, the same tick handler calls pollRuntimeChanges every 20 ticks. The server, service and
 * readiness fields are volatile and shared by all handlers, while the two tick counters are plain
 * ints used only by the tick and stopping handlers.
 */
package com.syderex.bridge;

import com.syderex.bridge.server.BridgeService;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(SyderexBridge.MOD_ID)
public final class SyderexBridge {
    public static final String MOD_ID = "chunkifybridge";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null means not started, start failed, or stopped. Handlers copy it into a local once, so a
     * stop that clears it between the null check and the call cannot cause a NullPointerException.
     */
    private volatile BridgeService service;
    private volatile MinecraftServer server;
    /**
     * Becomes true only on ServerStartedEvent. It decides whether a fresh service is marked ready
     * at once and whether the tick handler counts toward a retry.
     */
    private volatile boolean serverReady;
    private int pollTicks;
    private int retryTicks;

    public SyderexBridge() {
        // Registering the instance, not the class, is what lets the non-static @SubscribeEvent
        // methods receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        serverReady = false;
        startService(false);
    }

    private void startService(boolean retry) {
        MinecraftServer current = server;
        // Returning early when a service already exists keeps repeated retries from starting a
        // second one. Returning early without a server blocks starts after stopping has cleared
        // it.
        if (current == null || service != null) {
            return;
        }

        try {
            BridgeService started = BridgeService.start(current, LOGGER, FMLPaths.CONFIGDIR.get());
            service = started;
            // On a retry after boot, ServerStartedEvent has already fired and will not fire again,
            // so readiness must be applied here.
            if (serverReady) {
                started.markReady();
            }
        } catch (Exception exception) {
            service = null;
            // Failure leaves service null so the tick loop keeps retrying. Only the first attempt
            // logs at error level; later retries log warnings.
            if (retry) {
                LOGGER.warn("SyderexBridge is still waiting for its managed configuration: {}", exception.getMessage());
            } else {
                LOGGER.error("SyderexBridge did not bind. Waiting for Syderex host provisioning of config/chunkifybridge.yml and SYDEREX_BRIDGE_SECRET: {}", exception.getMessage());
            }
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        serverReady = true;
        BridgeService current = service;
        if (current != null) {
            current.markReady();
        } else {
            // The start during ServerStartingEvent failed, so one more attempt is made now. If it
            // also fails, the tick handler takes over.
            startService(true);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        BridgeService current = service;
        if (current != null && event.getEntity() instanceof ServerPlayer player) {
            current.playerLoggedIn(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BridgeService current = service;
        if (current != null && event.getEntity() instanceof ServerPlayer player) {
            current.playerLoggedOut(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases. Counting only END gives one
        // increment per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (service == null) {
            // Provisioning may complete after boot. Retry at most once every ten seconds.
            if (serverReady && ++retryTicks >= 200) {
                retryTicks = 0;
                startService(true);
            }
            return;
        }

        // Poll once per second.
        if (++pollTicks < 20) {
            return;
        }
        // pollTicks runs 1..20, so pollRuntimeChanges runs on every 20th END tick.
        pollTicks = 0;
        BridgeService current = service;
        // Re-read and checked again because a stop can clear the volatile field after the earlier
        // check.
        if (current != null) {
            current.pollRuntimeChanges();
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clearing server makes any later startService return early. Service is nulled before
        // close so login and tick handlers stop using it during shutdown.
        serverReady = false;
        server = null;
        retryTicks = 0;
        BridgeService current = service;
        service = null;
        if (current != null) {
            current.close();
        }
    }
}
