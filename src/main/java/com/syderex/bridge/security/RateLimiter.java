package com.syderex.bridge.security;

import com.syderex.bridge.api.ApiException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Token buckets per key for reads (per server id) and mutations (per player UUID), plus a cap on
 * inventory transactions running at once.
 */
public final class RateLimiter {
    private static final double READS_PER_SECOND = 50, READ_BURST = 100;
    private static final double MUTATIONS_PER_SECOND = 5, MUTATION_BURST = 10;
    private static final int MAX_TRANSACTIONS = 4;

    private final ConcurrentHashMap<String, Bucket> reads = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Bucket> mutations = new ConcurrentHashMap<>();
    private final Semaphore transactions = new Semaphore(MAX_TRANSACTIONS);

    public interface Permit extends AutoCloseable {
        @Override
        void close();
    }

    public RateLimiter() {}

    public void checkRead(String serverId) {
        take(reads, serverId, READS_PER_SECOND, READ_BURST);
    }

    public void checkMutation(String playerUuid) {
        take(mutations, playerUuid, MUTATIONS_PER_SECOND, MUTATION_BURST);
    }

    public Permit acquireTransaction() {
        if (!transactions.tryAcquire()) throw limited();
        return transactions::release;
    }

    private static void take(ConcurrentHashMap<String, Bucket> buckets, String key, double rate, double burst) {
        if (!buckets.computeIfAbsent(key, ignored -> new Bucket(burst)).tryTake(rate, burst)) throw limited();
    }

    private static ApiException limited() {
        return new ApiException(429, "RATE_LIMITED", "Too many requests; try again later.");
    }

    private static final class Bucket {
        private double tokens;
        private long updatedNanos = System.nanoTime();

        // A new bucket starts full, so a fresh key may use its whole burst at once.
        Bucket(double burst) { tokens = burst; }

        synchronized boolean tryTake(double rate, double burst) {
            long now = System.nanoTime();
            tokens = Math.min(burst, tokens + (now - updatedNanos) * rate / 1_000_000_000d);
            updatedNanos = now;
            if (tokens < 1) return false;
            tokens -= 1;
            return true;
        }
    }
}
