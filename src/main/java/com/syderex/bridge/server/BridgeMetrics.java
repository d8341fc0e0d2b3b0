package com.syderex.bridge.server;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

/** Process-wide request counters, bumped by the HTTP server and reported by health. */
public final class BridgeMetrics {
    public static final BridgeMetrics GLOBAL = new BridgeMetrics();

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong clientErrors = new AtomicLong();
    private final AtomicLong serverErrors = new AtomicLong();

    public void recordRequest() { requests.incrementAndGet(); }

    // Only 4xx and 5xx statuses are counted; anything below 400 adds nothing.
    public void recordResponse(int status) {
        if (status >= 500) serverErrors.incrementAndGet();
        else if (status >= 400) clientErrors.incrementAndGet();
    }

    public JsonObject snapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("requests", requests.get());
        snapshot.addProperty("clientErrors", clientErrors.get());
        snapshot.addProperty("serverErrors", serverErrors.get());
        return snapshot;
    }
}
