/*
 * Posts Forge server lifecycle events on MinecraftForge.EVENT_BUS and checks /v1/health after each
 * one. After a stopping event, send throws IllegalStateException; after only a starting event, the
 * answer is ADAPTER_NOT_READY. With a config the bridge does not accept in place at start, nothing
 * answers until the file is restored, after which health comes up without any further event.
 */
package com.syderex.bridge;

import static com.syderex.bridge.BridgeHost.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

class LifecycleTest {
    @Test
    void stopsAnswersNotReadyAndStartsLateOnceConfigured() throws Exception {
        // Rewritten to schema 2 mid-test and then restored to BridgeHost.CONFIG.
        Path config = BridgeHost.GAME.resolve("config/chunkifybridge.yml");
        BridgeHost.call(200, "GET", "/v1/health", null);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(SERVER));
        assertThrows(IllegalStateException.class, () -> BridgeHost.send("GET", "/v1/health", ""));

        // Started but not yet past ServerStartedEvent.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(SERVER));
        assertEquals("ADAPTER_NOT_READY", BridgeHost.errorCode(BridgeHost.send("GET", "/v1/health", "")));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(SERVER));

        // A configuration that only becomes valid after the server started is picked up within
        // the ten-second retry.
        Files.writeString(config, BridgeHost.CONFIG.replace("schema: 1", "schema: 2"));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(SERVER));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(SERVER));
        // Even after the started event, the schema 2 config leaves nothing answering.
        assertThrows(IllegalStateException.class, () -> BridgeHost.send("GET", "/v1/health", ""));
        Files.writeString(config, BridgeHost.CONFIG);
        // Polls every 250 ms for up to 15 seconds, longer than the ten-second retry; if health
        // never comes up, the call after the loop fails the test with call's own error.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                BridgeHost.call(200, "GET", "/v1/health", null);
                return;
            } catch (IllegalStateException notListening) {
                Thread.sleep(250);
            }
        }
        BridgeHost.call(200, "GET", "/v1/health", null);
    }
}
