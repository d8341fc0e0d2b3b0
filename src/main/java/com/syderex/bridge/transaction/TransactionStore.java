/*
 * Runs each operation at most once per identifier while its entry is retained, and lets callers
 * poll the outcome. execute stores a shared future under the id and starts the operation only for
 * the first caller. status reports that same future as pending, completed or failed. Both public
 * methods first purge finished entries past the retention window, so expiry happens only during
 * calls.
 */
package com.syderex.bridge.transaction;

import com.syderex.bridge.api.ApiException;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

public final class TransactionStore {

    /**
     * Ten minutes, i.e. 600000 ms.
     */
    private static final long RETENTION_MILLIS = 10 * 60 * 1000L;
    private final Clock clock = Clock.systemUTC();
    private final ConcurrentHashMap<UUID, Entry> entries = new ConcurrentHashMap<>();

    public CompletableFuture<JsonObject> execute(UUID id, Supplier<CompletableFuture<JsonObject>> operation) {
        cleanup();

        var candidate = new Entry(clock.millis(), new CompletableFuture<JsonObject>());
        // putIfAbsent is atomic, so among concurrent callers with one id exactly one installs its
        // entry and runs the operation; the rest share that future.
        var existing = entries.putIfAbsent(id, candidate);
        if (existing != null) {
            // Each caller gets its own deep copy, so editing the returned JSON leaves the stored
            // result untouched.
            return existing.result.thenApply(JsonObject::deepCopy);
        }

        try {
            operation.get().whenComplete((result, throwable) -> {
                if (throwable == null) {
                    candidate.result.complete(result.deepCopy());
                } else {
                    candidate.result.completeExceptionally(unwrap(throwable));
                }
            });
        } catch (Throwable throwable) {
            // A supplier that throws before returning a future still fails the entry, so it cannot
            // stay pending forever.
            candidate.result.completeExceptionally(unwrap(throwable));
        }
        return candidate.result.thenApply(JsonObject::deepCopy);
    }

    public JsonObject status(UUID id) {
        cleanup();
        var entry = entries.get(id);
        if (entry == null) {
            throw ApiException.notFound("TRANSACTION_NOT_FOUND", "The transaction does not exist or has expired.");
        }

        var output = new JsonObject();
        output.addProperty("transactionId", id.toString());
        output.addProperty("createdAt", entry.createdAt);

        if (!entry.result.isDone()) {
            output.addProperty("status", "pending");
            return output;
        }

        try {
            output.addProperty("status", "completed");
            output.add("result", entry.result.join().deepCopy());
        } catch (CompletionException exception) {
            output.addProperty("status", "failed");
            // An ApiException keeps its code, message and details; any other cause gets a generic
            // error.
            var cause = unwrap(exception);
            if (cause instanceof ApiException api) {
                var error = new JsonObject();
                error.addProperty("code", api.code());
                error.addProperty("message", api.getMessage());
                error.add("details", api.details().deepCopy());
                output.add("error", error);
            } else {
                var error = new JsonObject();
                error.addProperty("code", "INTERNAL_ERROR");
                error.addProperty("message", "The transaction failed.");
                output.add("error", error);
            }
        }
        return output;
    }

    private void cleanup() {
        long threshold = clock.millis() - RETENTION_MILLIS;
        // Unfinished entries survive regardless of age, so a pending operation is never dropped
        // and re-run.
        entries.entrySet().removeIf(entry -> entry.getValue().createdAt < threshold && entry.getValue().result.isDone());
    }

    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Example: a CompletionException wrapping an ExecutionException wrapping an ApiException
        // yields the ApiException.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private record Entry(long createdAt, CompletableFuture<JsonObject> result) {
    }
}
