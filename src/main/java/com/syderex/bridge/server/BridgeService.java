package com.syderex.bridge.server;

import com.syderex.bridge.config.BridgeConfig;
import com.syderex.bridge.event.EventHub;
import com.syderex.bridge.http.ApiRouter;
import com.syderex.bridge.http.BridgeHttpServer;
import com.syderex.bridge.security.RateLimiter;
import com.syderex.bridge.transaction.TransactionStore;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Joins the bridge's parts for one server run: configuration, services, event hub, adapter,
 * router and the HTTP listener. Exists from a successful start until close.
 */
public final class BridgeService {
    private final MinecraftServer server;
    private final EventHub events;
    private final ForgeServerAdapter adapter;
    private final BridgeHttpServer http;
    private volatile boolean ready;

    private BridgeService(MinecraftServer server, Logger logger, BridgeConfig config) {
        this.server = server;
        TextureService textures = new TextureService();
        events = new EventHub(config.eventsEnabled(), config.replayBuffer());
        adapter = new ForgeServerAdapter(server, new ItemCodec(config.maxNestedContainerDepth()), events);
        ApiRouter router = new ApiRouter(config, adapter, new RegistryService(textures), textures, new TransactionStore(),
                new RateLimiter(), () -> ready, System.currentTimeMillis(), logger);
        http = new BridgeHttpServer(config, router, events);
    }

    /** A configuration or bind failure throws, and the caller retries later. */
    public static BridgeService start(MinecraftServer server, Logger logger, Path configDirectory) throws IOException {
        BridgeConfig config = BridgeConfig.load(configDirectory);
        BridgeService service = new BridgeService(server, logger, config);
        service.http.start();
        logger.info("SyderexBridge is listening on {}:{}", config.bind(), config.port());
        return service;
    }

    public void markReady() {
        ready = true;
    }

    public void playerLoggedIn(ServerPlayer player) {
        events.emit("player.joined", player(player));
    }

    public void playerLoggedOut(ServerPlayer player) {
        events.emit("player.left", player(player));
    }

    /** Runs on the server thread; emits what changed in game since the last delivered revision. */
    public void pollRuntimeChanges() {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String uuid = player.m_20148_().toString();
            String state = adapter.stateRevision(player);
            if (!events.hasDeliveredRevision("player.state.changed", uuid, "", state)) {
                JsonObject fields = new JsonObject();
                fields.addProperty("uuid", uuid);
                fields.addProperty("revision", state);
                events.emit("player.state.changed", fields);
            }
            for (String container : new String[] {"inventory", "ender_chest"}) {
                String revision = adapter.inventoryRevision(player, container);
                if (!events.hasDeliveredRevision("player.inventory.changed", uuid, container, revision)) {
                    JsonObject fields = new JsonObject();
                    fields.addProperty("uuid", uuid);
                    fields.addProperty("container", container);
                    fields.addProperty("revision", revision);
                    events.emit("player.inventory.changed", fields);
                }
            }
        }
    }

    public void close() {
        ready = false;
        http.close();
    }

    private static JsonObject player(ServerPlayer player) {
        JsonObject fields = new JsonObject();
        fields.addProperty("uuid", player.m_20148_().toString());
        fields.addProperty("name", player.m_7755_().getString());
        return fields;
    }
}
