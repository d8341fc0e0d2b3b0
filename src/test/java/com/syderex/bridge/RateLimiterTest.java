package com.syderex.bridge;

import static org.junit.jupiter.api.Assertions.*;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.security.RateLimiter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RateLimiterTest {
    private final RateLimiter limiter = new RateLimiter();

    @Test
    void readsPastTheBurstAreLimitedPerKey() {
        assertBurst(100, () -> limiter.checkRead("srv_a"));
        assertDoesNotThrow(() -> limiter.checkRead("srv_b"));
    }

    @Test
    void mutationsPastTheBurstAreLimited() {
        assertBurst(10, () -> limiter.checkMutation("player"));
    }

    @Test
    void atMostFourTransactionsAndADoubleCloseReleasesOnePlace() {
        List<RateLimiter.Permit> permits = new ArrayList<>();
        for (int i = 0; i < 4; i++) permits.add(limiter.acquireTransaction());
        assertLimited(limiter::acquireTransaction);
        permits.get(0).close();
        permits.get(0).close();
        limiter.acquireTransaction();
        assertLimited(limiter::acquireTransaction);
    }

    /** Twice the burst in one go: the burst passes (plus at most a tenth refilled meanwhile), the rest is limited. */
    private static void assertBurst(int burst, Runnable check) {
        int allowed = 0;
        for (int i = 0; i < 2 * burst; i++) {
            try {
                check.run();
                allowed++;
            } catch (ApiException limited) {
                assertRateLimited(limited);
            }
        }
        assertTrue(allowed >= burst && allowed <= burst + burst / 10, "allowed " + allowed);
    }

    private static void assertLimited(Runnable check) {
        assertRateLimited(assertThrows(ApiException.class, check::run));
    }

    private static void assertRateLimited(ApiException limited) {
        assertEquals(429, limited.status());
        assertEquals("RATE_LIMITED", limited.code());
    }
}
