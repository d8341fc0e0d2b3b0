/*
 * Tests RateLimiter both directly and through ApiRouter. Reads get a burst of 100 per key and
 * router mutations a burst of 10 per player, and at most four transaction permits can be held at
 * once. A second key keeps its full allowance after the first is used up.
 */
package com.syderex.bridge;

import static org.junit.jupiter.api.Assertions.*;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.http.ApiRouter;
import com.syderex.bridge.http.BridgeHttpServer;
import com.syderex.bridge.security.RateLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RateLimiterTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh limiter.
     */
    private final RateLimiter limiter = new RateLimiter();

    @Test
    void readsPastTheBurstAreLimitedPerKey() {
        assertBurst(100, () -> limiter.checkRead("srv_a"));
        assertDoesNotThrow(() -> limiter.checkRead("srv_b"));
    }

    @Test
    void routerLimitsReadsPerServerIdAndMutationsPerPlayer() {
        // Only the limiter is reached before these requests fail: an unknown path, a body without a JSON type.
        ApiRouter router = new ApiRouter(null, null, null, null, null, limiter, () -> true, 0, null);
        assertBurst(100, handled(router, "GET", "/v1/nothing"));
        // A random player id keeps this burst of 10 on a single player, apart from the read burst
        // used just before.
        assertBurst(10, handled(router, "PATCH", "/v1/players/" + UUID.randomUUID() + "/state"));
    }

    @Test
    void atMostFourTransactionsAndCloseReleasesAPlace() {
        List<RateLimiter.Permit> permits = new ArrayList<>();
        for (int i = 0; i < 4; i++) permits.add(limiter.acquireTransaction());
        assertLimited(limiter::acquireTransaction);
        // Closing one of the four permits frees exactly one place: the next acquire succeeds and
        // the one after it is limited again.
        permits.get(0).close();
        limiter.acquireTransaction();
        assertLimited(limiter::acquireTransaction);
    }

    /** The request as BridgeHttpServer hands it on; its 429 is thrown, any other answer passes. */
    private static Runnable handled(ApiRouter router, String method, String target) {
        return () -> {
            Throwable failure = router.handle(new BridgeHttpServer.Request(method, target, Map.of(), new byte[0], "srv_a"))
                    .handle((response, error) -> error).join();
            // Only a 429 is rethrown; the other failures these requests meet, such as an unknown
            // path or a body with no JSON type, are dropped so that assertBurst counts them as
            // passes.
            if (failure instanceof ApiException answer && answer.status() == 429) throw answer;
        };
    }

    /** The whole burst passes, then a 429 comes within as many calls again: counts, not timing. */
    private static void assertBurst(int burst, Runnable check) {
        for (int i = 0; i < burst; i++) check.run();
        for (int i = 0; i < burst; i++) {
            try {
                check.run();
            } catch (ApiException limited) {
                assertRateLimited(limited);
                return;
            }
        }
        fail("no 429 after twice the burst");
    }

    private static void assertLimited(Runnable check) {
        assertRateLimited(assertThrows(ApiException.class, check::run));
    }

    private static void assertRateLimited(ApiException limited) {
        assertEquals(429, limited.status());
        assertEquals("RATE_LIMITED", limited.code());
    }
}
