/*
 * Boots one shared server for every test class: it points FML paths at a temporary game directory,
 * writes the bridge's YAML config with a free loopback port, constructs SyderexBridge and posts
 * the two start events. It then starts a daemon thread that ticks and drains server tasks every 50
 * ms. Tests change the server through join and leave, which hop onto that thread. They reach the
 * bridge through send and call, which sign each HTTP request with signed, or through Events, a
 * WebSocket that queues incoming JSON frames. All state is static and lives for the whole JVM, so
 * every test shares the port, the client, the server and its players.
 */
package com.syderex.bridge;

import com.syderex.bridge.api.Jsons;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * One host for every test: the stand-in server with the mod constructed as Forge would, its tick
 * loop on a server thread, and a signing HTTP and WebSocket client on loopback.
 */
final class BridgeHost {
    static final String SERVER_ID = "srv_test";
    /**
     * Found by briefly binding port 0; the socket is closed again before the bridge binds the
     * port.
     */
    static final int PORT = freePort();
    static final Path GAME = temporaryDirectory();
    static final String CONFIG = """
        schema: 1
        serverId: "srv_test"
        bind: "127.0.0.1"
        port: %d
        controlPlaneUrl: "https://panel.example"
        maxRequestBytes: 4096
        security:
          allowedRemoteAddresses: "127.0.0.1"
          trustProxy: true
        """.formatted(PORT);
    static final MinecraftServer SERVER;
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    static {
        try {
            // FML paths must point at the temporary directory before CONFIGDIR is resolved, and
            // the config is written before the mod is constructed and the start events are posted.
            FMLPaths.loadAbsolutePaths(GAME);
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("chunkifybridge.yml"), CONFIG);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // Created before the server because the server takes it, but started only after both start
        // events, so no tick runs before they are posted; daemon so it can't keep the JVM alive
        // after the tests.
        Thread thread = new Thread(BridgeHost::tickLoop, "Server thread");
        thread.setDaemon(true);
        SERVER = new MinecraftServer(GAME.resolve("world"), thread);
        // Constructed before the two posts so that anything it registers on the event bus receives
        // them.
        new SyderexBridge();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(SERVER));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(SERVER));
        thread.start();
    }

    private BridgeHost() {}

    /**
     * Each pass posts a START tick, runs queued server tasks, posts an END tick and sleeps 50 ms,
     * about 20 passes a second, so a task from join or leave waits up to one pass; an interrupt
     * ends the loop.
     */
    private static void tickLoop() {
        while (true) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            SERVER.runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    static UUID uuid(String name) {
        // Name-based UUID of "OfflinePlayer:" plus the name, so the same name always yields the
        // same UUID and tests can build topics for a player before it joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static UUID join(String name) {
        // SERVER serves as the executor, so the call runs on the server thread when tickLoop
        // drains tasks, and join() blocks the test until it has run.
        CompletableFuture.runAsync(() -> SERVER.m_6846_().join(uuid(name), name), SERVER).join();
        return uuid(name);
    }

    static void leave(String name) {
        // Looks the player up and removes it on the server thread, blocking the caller like join.
        CompletableFuture.runAsync(() -> SERVER.m_6846_().remove(SERVER.m_6846_().m_11259_(uuid(name)), null), SERVER).join();
    }

    static ServerPlayer player(String name) {
        // Reads on the calling thread, without hopping to the server thread.
        return SERVER.m_6846_().m_11259_(uuid(name));
    }

    /**
     * Builds the canonical text from method, target, server id, timestamp in seconds, nonce and
     * the lowercase hex SHA-256 of the UTF-8 body, one per line, signs it with HMAC-SHA256 keyed
     * by the named environment variable's value, and returns the four headers in insertion order;
     * the target is signed exactly as given, query and percent escapes included.
     */
    static Map<String, String> signed(String method, String target, String body, String secretVariable, long timestamp, String nonce) {
        try {
            String canonical = String.join("\n", method, target, SERVER_ID, Long.toString(timestamp), nonce,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8))));
            Mac mac = Mac.getInstance("HmacSHA256");
            // The variable must be set; an unset one fails here and surfaces as
            // IllegalStateException.
            mac.init(new SecretKeySpec(System.getenv(secretVariable).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("X-Syderex-Server-Id", SERVER_ID);
            headers.put("X-Syderex-Timestamp", Long.toString(timestamp));
            headers.put("X-Syderex-Nonce", nonce);
            headers.put("X-Syderex-Signature", "v1=" + HexFormat.of().formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))));
            return headers;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static Map<String, String> signed(String method, String target, String body) {
        // Current time in seconds and a fresh nonce; HttpApiTest shows that a reused nonce or a
        // timestamp 300 seconds old is refused.
        return signed(method, target, body, "SYDEREX_BRIDGE_SECRET", System.currentTimeMillis() / 1000, nonce());
    }

    static String nonce() {
        // 32 hex characters: a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    static HttpResponse<String> send(String method, String target, String body, Map<String, String> headers) {
        // An empty body sends no body at all; Content-Type is always application/json, even for
        // GET.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + target))
                .method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        // Added after Content-Type, in the map's iteration order.
        headers.forEach(request::header);
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static HttpResponse<String> send(String method, String target, String body) {
        // Signs the very method, target and body it sends, so the signature always covers what
        // goes out.
        return send(method, target, body, signed(method, target, body));
    }

    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** The signed call's JSON answer, after checking its status. */
    static JsonObject call(int status, String method, String target, Object body) {
        // A null body becomes an empty string, a String is sent as is and anything else is
        // serialised with Jsons.GSON; a different status fails with the actual status and body.
        HttpResponse<String> response = send(method, target, body == null ? "" : body instanceof String text ? text : Jsons.GSON.toJson(body));
        if (response.statusCode() != status) throw new AssertionError("HTTP " + response.statusCode() + ": " + response.body());
        return json(response);
    }

    static String errorCode(HttpResponse<String> response) {
        // Expects an answer shaped as {"error":{"code":...}}.
        return json(response).getAsJsonObject("error").get("code").getAsString();
    }

    /** A WebSocket on /v1/events whose received text frames queue up for the test to take. */
    static final class Events implements WebSocket.Listener {
        /**
         * Filled by onText on the client's thread and drained by the test thread.
         */
        final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Events() {
            WebSocket.Builder builder = CLIENT.newWebSocketBuilder();
            // The upgrade request is signed as a GET of /v1/events with an empty body.
            signed("GET", "/v1/events", "").forEach(builder::header);
            socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + PORT + "/v1/events"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            frames.add(JsonParser.parseString(data.toString()).getAsJsonObject());
            webSocket.request(1);
            return null;
        }

        void send(String text) {
            socket.sendText(text, true).join();
        }

        JsonObject next() throws InterruptedException {
            // Waits at most five seconds, so a missing event fails the test rather than hanging
            // it.
            JsonObject frame = frames.poll(5, TimeUnit.SECONDS);
            if (frame == null) throw new AssertionError("No event frame arrived.");
            return frame;
        }

        /** The next frame of the given type, skipping others. */
        JsonObject next(String type) throws InterruptedException {
            // Frames of other types are taken from the queue and dropped, so they can't be read
            // later.
            for (JsonObject frame = next(); ; frame = next()) {
                if (frame.get("type").getAsString().equals(type)) return frame;
            }
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Path temporaryDirectory() {
        try {
            return Files.createTempDirectory("syderex-bridge-test");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
