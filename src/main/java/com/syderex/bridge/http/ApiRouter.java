/*
 * Dispatches each HTTP request by method and raw path to the server adapter, registry, texture or
 * transaction services, and returns a future of the response. GET requests are rate-limited per
 * server id before routing, most endpoints require the readiness flag, and player mutations are
 * rate-limited per player uuid. Any exception raised while routing, including ApiException
 * validation errors, is returned as a failed future rather than thrown. Query strings become a map
 * that rejects duplicates, and player paths are split into a uuid and a suffix.
 */
package com.syderex.bridge.http;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.api.Jsons;
import com.syderex.bridge.config.BridgeConfig;
import com.syderex.bridge.security.RateLimiter;
import com.syderex.bridge.server.BridgeMetrics;
import com.syderex.bridge.server.ForgeServerAdapter;
import com.syderex.bridge.server.RegistryService;
import com.syderex.bridge.server.TextureService;
import com.syderex.bridge.transaction.TransactionStore;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.SharedConstants;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Routes SyderexBridge's v1 endpoints and applies all endpoint-specific
 * safeguards. Minecraft reads and mutations are submitted through
 * ForgeServerAdapter.
 */
public final class ApiRouter {
    /**
     * Reported in both the health and the capabilities responses.
     */
    public static final String BRIDGE_VERSION = "FG1.20.1";
    public static final String PROTOCOL_VERSION = "1";

    private final BridgeConfig config;
    private final ForgeServerAdapter adapter;
    private final RegistryService registry;
    private final TextureService textures;
    private final TransactionStore transactions;
    private final RateLimiter rateLimiter;
    /**
     * Checked on each request; health tests it itself so that it can give its own startup message.
     */
    private final BooleanSupplier ready;
    private final long startedAt;
    private final Logger logger;

    public ApiRouter(BridgeConfig config, ForgeServerAdapter adapter, RegistryService registry,
                     TextureService textures, TransactionStore transactions, RateLimiter rateLimiter,
                     BooleanSupplier ready, long startedAt, Logger logger) {
        this.config = config;
        this.adapter = adapter;
        this.registry = registry;
        this.textures = textures;
        this.transactions = transactions;
        this.rateLimiter = rateLimiter;
        this.ready = ready;
        this.startedAt = startedAt;
        this.logger = logger;
    }

    public CompletableFuture<BridgeHttpServer.Response> handle(BridgeHttpServer.Request request) {
        try {
            // URI.create throws on a malformed target, and the outer catch turns that into a
            // failed future. The raw path keeps percent escapes, so identifiers embedded in it are
            // decoded later segment by segment.
            URI uri = URI.create(request.target());
            String path = uri.getRawPath();
            Map<String, String> query = query(uri.getRawQuery());
            // The read limit is applied before matching, so GETs to unknown paths also count
            // against it.
            if (request.method().equals("GET")) rateLimiter.checkRead(request.serverId());

            if (request.method().equals("GET") && path.equals("/v1/health")) {
                if (!ready.getAsBoolean()) {
                    throw new ApiException(503, "ADAPTER_NOT_READY", "The Forge server has not completed startup.");
                }
                // The response is always 200; "ok" and "serverThreadResponsive" both carry the
                // ping result.
                return adapter.pingServerThread()
                        .thenApply(responsive -> json(health(responsive)));
            }
            if (request.method().equals("GET") && path.equals("/v1/capabilities")) {
                requireReady();
                return completed(capabilities());
            }
            if (request.method().equals("GET") && path.equals("/v1/players")) {
                requireReady();
                // Only the exact value "state" enables it; any other include value, or none, lists
                // players without state.
                boolean includeState = "state".equals(query.get("include"));
                return adapter.listPlayers(includeState).thenApply(ApiRouter::json);
            }
            if (request.method().equals("GET") && path.equals("/v1/registry/items")) {
                requireReady();
                // Defaults to 100 when absent; "0", "1001" or "abc" are rejected as invalid.
                int limit = integerQuery(query, "limit", 100, 1, 1000);
                return completed(registry.list(query.get("cursor"), limit, query.get("search"), query.get("namespace")));
            }
            if (request.method().equals("GET") && path.startsWith("/v1/registry/items/") && path.endsWith("/texture")) {
                requireReady();
                // Example: "/v1/registry/items/minecraft%3Astone/texture" gives
                // "minecraft%3Astone", decoded to "minecraft:stone".
                String encodedId = path.substring("/v1/registry/items/".length(),
                        path.length() - "/texture".length());
                ResourceLocation id = Jsons.resourceLocation(decode(encodedId));
                TextureService.TextureResult texture = textures.resolve(id);
                // Exact string comparison with the If-None-Match value (looked up by lowercase
                // name); a match returns 304 with an empty body and the ETag.
                if (texture.etag().equals(request.headers().get("if-none-match"))) {
                    return CompletableFuture.completedFuture(BridgeHttpServer.Response.binary(
                            304, "", new byte[0], Map.of("ETag", texture.etag())));
                }
                return CompletableFuture.completedFuture(BridgeHttpServer.Response.binary(200, "image/png",
                        texture.png(), Map.of("ETag", texture.etag(),
                                "Cache-Control", "public, max-age=86400")));
            }
            if (request.method().equals("GET") && path.startsWith("/v1/transactions/")) {
                requireReady();
                // Everything after the prefix must decode to a transaction UUID.
                UUID transactionId = Jsons.uuid(decode(path.substring("/v1/transactions/".length())));
                return completed(transactions.status(transactionId));
            }

            // Checked after every fixed route; the path needs exactly two segments after
            // "/v1/players/".
            PlayerRoute playerRoute = playerRoute(path);
            if (playerRoute != null) {
                requireReady();
                UUID uuid = playerRoute.uuid();
                if (request.method().equals("GET") && playerRoute.suffix().equals("state")) {
                    return adapter.getPlayerState(uuid).thenApply(ApiRouter::json);
                }
                if (request.method().equals("PATCH") && playerRoute.suffix().equals("state")) {
                    // Mutation limits are keyed by the target player's uuid string, not by the
                    // caller's server id.
                    rateLimiter.checkMutation(uuid.toString());
                    return adapter.patchPlayerState(uuid, jsonBody(request)).thenApply(ApiRouter::json);
                }
                if (request.method().equals("POST") && playerRoute.suffix().equals("actions")) {
                    rateLimiter.checkMutation(uuid.toString());
                    return adapter.performAction(uuid, jsonBody(request)).thenApply(ApiRouter::json);
                }
                if (request.method().equals("GET") && playerRoute.suffix().equals("inventory")) {
                    // Without a "container" parameter, the player's main "inventory" is read.
                    return adapter.getInventory(uuid, query.getOrDefault("container", "inventory")).thenApply(ApiRouter::json);
                }
                if (request.method().equals("PATCH") && playerRoute.suffix().equals("inventory")) {
                    rateLimiter.checkMutation(uuid.toString());
                    JsonObject body = jsonBody(request);
                    // The body must carry a transactionId UUID, parsed before anything executes so
                    // a bad id fails without taking a permit.
                    UUID transactionId = Jsons.uuid(Jsons.requiredString(body, "transactionId"));
                    return transactions.execute(transactionId, () -> {
                        // The permit is released when the adapter future completes, or right away
                        // if patchInventory throws synchronously, so neither path leaves it held.
                        RateLimiter.Permit permit = rateLimiter.acquireTransaction();
                        try {
                            return adapter.patchInventory(uuid, body).whenComplete((ignored, failure) -> permit.close());
                        } catch (Throwable failure) {
                            permit.close();
                            return CompletableFuture.failedFuture(failure);
                        }
                    }).thenApply(ApiRouter::json);
                }
            }
            // Also reached by a player route whose method and suffix match nothing, such as DELETE
            // .../state.
            throw ApiException.notFound("ENDPOINT_NOT_FOUND", "No SyderexBridge endpoint matches this request.");
        } catch (Throwable failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    private JsonObject health(boolean responsive) {
        JsonObject health = new JsonObject();
        health.addProperty("ok", responsive);
        health.addProperty("bridgeVersion", BRIDGE_VERSION);
        health.addProperty("protocolVersion", PROTOCOL_VERSION);
        health.addProperty("minecraftVersion", SharedConstants.m_183709_().m_132493_());
        health.addProperty("loader", "forge");
        health.addProperty("serverThreadResponsive", responsive);
        // Elapsed milliseconds, which assumes startedAt was taken from the same wall clock.
        health.addProperty("uptimeMs", System.currentTimeMillis() - startedAt);
        health.add("metrics", BridgeMetrics.GLOBAL.snapshot());
        return health;
    }

    private JsonObject capabilities() {
        JsonObject response = new JsonObject();
        response.addProperty("bridgeVersion", BRIDGE_VERSION);
        response.addProperty("protocolVersion", PROTOCOL_VERSION);
        response.addProperty("loader", "forge");
        response.addProperty("minecraftVersion", SharedConstants.m_183709_().m_132493_());
        JsonObject capabilities = new JsonObject();
        for (String capability : new String[] {
                "playerStateOnline", "playerStateOffline", "inventoryOnline", "inventoryOffline",
                "enderChestOnline", "enderChestOffline", "nestedContainers", "registryItems",
                "itemTextures", "events"
        }) capabilities.addProperty(capability, !capability.equals("events") || config.eventsEnabled());
        response.add("capabilities", capabilities);
        JsonObject limits = new JsonObject();
        // The operation cap is fixed here, while depth and request size come from config.
        limits.addProperty("maxOperationsPerTransaction", 128);
        limits.addProperty("maxNestedContainerDepth", config.maxNestedContainerDepth());
        limits.addProperty("maxRequestBytes", config.maxRequestBytes());
        response.add("limits", limits);
        return response;
    }

    private void requireReady() {
        if (!ready.getAsBoolean()) throw new ApiException(503, "ADAPTER_NOT_READY",
                "The Forge adapter is not ready.");
    }

    private static JsonObject jsonBody(BridgeHttpServer.Request request) {
        // Parameters after ';' are dropped and case is ignored, so "Application/JSON;
        // charset=utf-8" passes; a missing header becomes "" and is rejected.
        String contentType = request.headers().getOrDefault("content-type", "").split(";", 2)[0].strip();
        if (!"application/json".equalsIgnoreCase(contentType)) {
            throw ApiException.invalid("Mutations require Content-Type: application/json.");
        }
        // An empty body is rejected before parsing, so it gets a clearer message.
        if (request.body().length == 0) throw ApiException.invalid("The request body is required.");
        return Jsons.parseObject(request.body());
    }

    private static CompletableFuture<BridgeHttpServer.Response> completed(JsonObject object) {
        return CompletableFuture.completedFuture(json(object));
    }

    private static BridgeHttpServer.Response json(JsonObject object) {
        // Always status 200; failures travel as failed futures instead.
        return BridgeHttpServer.Response.json(200, object);
    }

    private static PlayerRoute playerRoute(String path) {
        String prefix = "/v1/players/";
        if (!path.startsWith(prefix)) return null;
        // A limit of -1 keeps trailing empty segments: "/v1/players/<u>/" gives suffix "" and ends
        // in 404, while "/v1/players/<u>" has one segment and returns null. The uuid is parsed
        // before the suffix is checked, so a bad uuid is reported as invalid even with an unknown
        // suffix.
        String[] parts = path.substring(prefix.length()).split("/", -1);
        if (parts.length != 2) return null;
        return new PlayerRoute(Jsons.uuid(decode(parts[0])), parts[1]);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return result;
        // Bounds the work of splitting and decoding.
        if (rawQuery.length() > 8192) throw ApiException.invalid("The query string is too long.");
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            String name = decode(parts[0]);
            String value = parts.length == 2 ? decode(parts[1]) : "";
            // Duplicates are compared after decoding, so "a=1&a=2" and "a&a=" both fail; a pair
            // without '=' gets the value "".
            if (result.putIfAbsent(name, value) != null) {
                throw ApiException.invalid("Duplicate query parameter: " + name);
            }
        }
        return result;
    }

    private static String decode(String value) {
        try {
            // URLDecoder turns '+' into a space, and a bad escape such as "%zz" throws
            // IllegalArgumentException, mapped here to an invalid-request error.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            throw ApiException.invalid("Invalid URL encoding.");
        }
    }

    private static int integerQuery(Map<String, String> query, String name, int fallback, int minimum, int maximum) {
        if (!query.containsKey(name)) return fallback;
        try {
            int value = Integer.parseInt(query.get(name));
            // Out-of-range values reuse the parse-failure path, so both give the same error
            // message.
            if (value < minimum || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException exception) {
            throw ApiException.invalid("Invalid query parameter: " + name);
        }
    }

    private record PlayerRoute(UUID uuid, String suffix) {}

    /**
     * Full stack traces are logged only when the config allows them; otherwise only the message
     * and the exception's simple class name are logged.
     */
    public void logFailure(String message, Throwable failure) {
        if (config.exposeStackTraces()) logger.error(message, failure);
        else logger.error("{} {}", message, failure == null ? "" : failure.getClass().getSimpleName());
    }
}
