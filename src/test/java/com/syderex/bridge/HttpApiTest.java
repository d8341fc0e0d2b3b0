/*
 * Tests the bridge's HTTP API over loopback through BridgeHost's signing client: health metrics,
 * capabilities, the authentication, size, address and routing errors, cursor paging of the item
 * registry and texture caching. Most cases go through call or send with freshly signed headers.
 * The error cases alter or replace those headers and check both the status and the error code.
 */
package com.syderex.bridge;

import static com.syderex.bridge.BridgeHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class HttpApiTest {
    private static final String HEALTH = "/v1/health";

    @Test
    void healthReportsAResponsiveServerAndCountsRequests() {
        JsonObject first = call(200, "GET", HEALTH, null);
        assertTrue(first.get("ok").getAsBoolean());
        assertTrue(first.get("serverThreadResponsive").getAsBoolean());
        long requests = first.getAsJsonObject("metrics").get("requests").getAsLong();
        // A later health call must see a larger request total, so the requests between the two
        // calls were counted.
        assertTrue(call(200, "GET", HEALTH, null).getAsJsonObject("metrics").get("requests").getAsLong() > requests);
    }

    @Test
    void capabilitiesListFeaturesAndLimits() {
        JsonObject body = call(200, "GET", "/v1/capabilities", null);
        assertTrue(body.getAsJsonObject("capabilities").get("inventoryOnline").getAsBoolean());
        // 4096 is the maxRequestBytes BridgeHost writes into the config.
        assertEquals(4096, body.getAsJsonObject("limits").get("maxRequestBytes").getAsInt());
    }

    @Test
    void badSignaturesAreUnauthenticated() {
        Map<String, String> wrong = new HashMap<>(signed("GET", HEALTH, ""));
        // Valid headers whose signature is replaced by 64 zeros, the length of a hex HMAC-SHA256.
        wrong.put("X-Syderex-Signature", "v1=" + "0".repeat(64));
        // Signed correctly, but 300 seconds in the past.
        Map<String, String> stale = signed("GET", HEALTH, "", "SYDEREX_BRIDGE_SECRET", System.currentTimeMillis() / 1000 - 300, nonce());
        Map<String, String> reused = signed("GET", HEALTH, "");
        // This first use succeeds, so the later reuse of the same headers fails only because it
        // repeats an accepted request.
        assertEquals(200, send("GET", HEALTH, "", reused).statusCode());
        // No headers, a wrong signature, a stale timestamp and a replay must each give 401
        // UNAUTHENTICATED.
        for (Map<String, String> headers : List.of(Map.<String, String>of(), wrong, stale, reused)) {
            assertError(401, "UNAUTHENTICATED", send("GET", HEALTH, "", headers));
        }
    }

    @Test
    void previousSecretIsAccepted() {
        // Signed with the previous-secret variable instead of the current one.
        Map<String, String> headers = signed("GET", HEALTH, "", "SYDEREX_BRIDGE_PREVIOUS_SECRET", System.currentTimeMillis() / 1000, nonce());
        assertEquals(200, send("GET", HEALTH, "", headers).statusCode());
    }

    @Test
    void oversizedBodyIsRefused() {
        // 5000 bytes exceeds the configured 4096; the request is still validly signed, so size
        // alone sets it apart.
        assertError(413, "PAYLOAD_TOO_LARGE", send("POST", "/v1/players", "x".repeat(5000)));
    }

    @Test
    void forwardedAddressOutsideTheAllowListIsForbidden() {
        Map<String, String> headers = new HashMap<>(signed("GET", HEALTH, ""));
        headers.put("X-Forwarded-For", "192.0.2.7");
        assertError(403, "FORBIDDEN_REMOTE_ADDRESS", send("GET", HEALTH, "", headers));
    }

    @Test
    void unknownPathIsNotFound() {
        assertError(404, "ENDPOINT_NOT_FOUND", send("GET", "/v1/nothing", ""));
    }

    @Test
    void registryPagesReachEveryItemOnce() {
        Set<String> ids = new HashSet<>();
        String target = "/v1/registry/items?limit=3";
        for (int pages = 1; ; pages++) {
            // Guards against a cursor that never ends; at three per page it allows at most 19
            // pages, 57 items.
            assertTrue(pages < 20, "nextCursor never became null");
            JsonObject page = call(200, "GET", target, null);
            // add returns false on a repeat, so no item may appear on two pages.
            for (JsonElement item : page.getAsJsonArray("items")) assertTrue(ids.add(item.getAsJsonObject().get("id").getAsString()));
            if (page.get("nextCursor").isJsonNull()) break;
            // Every page but the last must be full: after page n there are 3n distinct ids.
            assertEquals(3 * pages, ids.size());
            target = "/v1/registry/items?limit=3&cursor=" + page.get("nextCursor").getAsString();
        }
        // Together the pages must cover the whole item registry.
        assertEquals(ForgeRegistries.ITEMS.getEntries().size(), ids.size());
    }

    @Test
    void textureIsAPngWithAnEtagThatRevalidates() throws Exception {
        // The colon is percent-encoded, and the signature covers the target in that encoded form.
        String target = "/v1/registry/items/minecraft%3Adiamond_sword/texture";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + target));
        signed("GET", target, "").forEach(request::header);
        // Read as bytes because the body is binary.
        HttpResponse<byte[]> png = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, png.statusCode());
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElseThrow());
        // The eight-byte PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Arrays.copyOf(png.body(), 8));
        // New headers with a fresh nonce, since replayed headers are refused; the ETag from the
        // first answer must draw a 304.
        Map<String, String> headers = new HashMap<>(signed("GET", target, ""));
        headers.put("If-None-Match", png.headers().firstValue("ETag").orElseThrow());
        assertEquals(304, send("GET", target, "", headers).statusCode());
    }

    private static void assertError(int status, String code, HttpResponse<String> response) {
        // The body is the failure message, so a wrong status shows the error returned.
        assertEquals(status, response.statusCode(), response.body());
        assertEquals(code, errorCode(response));
    }
}
