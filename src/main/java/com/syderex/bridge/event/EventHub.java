/*
 * Numbers each emitted event, keeps a bounded copy for replay, and pushes it as JSON to open
 * WebSocket clients whose topics match it. emit records the latest revision per kind, uuid and
 * container even when delivery is disabled, and hasDeliveredRevision compares against that record.
 * subscribe validates a subscribe message, stores the client's topic set, replays buffered events
 * after a requested sequence or asks the client to resync, then confirms with the current
 * sequence. emit and subscribe both lock the hub, so a new event cannot interleave with a
 * subscriber's replay and confirmation; remove drops a client's topics.
 */
package com.syderex.bridge.event;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.api.Jsons;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Bounded, sequence-numbered Bridge event fan-out. */
public final class EventHub {
    /**
     * emit checks isOpen before sending, but replay and the subscribe confirmation send without
     * checking it.
     */
    public interface WebSocketClient { boolean isOpen(); void sendText(String text); }

    private final boolean enabled;
    private final int capacity;
    private final AtomicLong sequence = new AtomicLong();
    private final Deque<JsonObject> buffer = new ArrayDeque<>();
    private final ConcurrentHashMap<WebSocketClient, Set<String>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Maps a revisionKey to the last revision string emitted for it.
     */
    private final ConcurrentHashMap<String, String> deliveredRevisions = new ConcurrentHashMap<>();

    public EventHub(boolean enabled, int capacity) {
        this.enabled = enabled;
        this.capacity = capacity;
    }

    public boolean enabled() { return enabled; }

    public synchronized JsonObject emit(String type, JsonObject fields) {
        // The copy keeps the caller's object unchanged; sequence, type and timestamp overwrite any
        // same-named fields passed in.
        JsonObject event = fields == null ? new JsonObject() : fields.deepCopy();
        event.addProperty("sequence", sequence.incrementAndGet());
        event.addProperty("type", type);
        event.addProperty("timestamp", Instant.now().toString());
        // A missing container contributes "" to the key, so events with and without a container
        // field keep separate revisions.
        if (event.has("uuid") && event.has("revision")) {
            deliveredRevisions.put(revisionKey(type, event.get("uuid").getAsString(),
                    event.has("container") ? event.get("container").getAsString() : ""), event.get("revision").getAsString());
        }
        // When disabled, the sequence still advances and revisions are still recorded, but nothing
        // is buffered or sent.
        if (!enabled) return event;
        synchronized (buffer) {
            // Eviction keeps the newest capacity events: with capacity 3 and sequences 1 to 4
            // added, 1 is dropped.
            buffer.addLast(event.deepCopy());
            while (buffer.size() > capacity) buffer.removeFirst();
        }
        subscriptions.forEach((client, topics) -> {
            if (client.isOpen() && matches(topics, event)) client.sendText(Jsons.GSON.toJson(event));
        });
        return event;
    }

    public synchronized void subscribe(WebSocketClient client, JsonObject request) {
        if (!enabled) throw new ApiException(503, "ADAPTER_NOT_READY", "Event delivery is disabled.");
        if (!request.has("type") || !"subscribe".equals(request.get("type").getAsString())) {
            throw ApiException.invalid("The WebSocket message must be a subscribe request.");
        }
        JsonArray topicArray = Jsons.requiredArray(request, "topics");
        if (topicArray.size() < 1 || topicArray.size() > 256) {
            throw ApiException.invalid("A subscription must contain between 1 and 256 topics.");
        }
        Set<String> topics = ConcurrentHashMap.newKeySet();
        for (JsonElement element : topicArray) {
            if (!element.isJsonPrimitive()) throw ApiException.invalid("Every event topic must be a string.");
            String topic = element.getAsString();
            if (topic.length() > 160 || !topic.matches("[a-z0-9:._*-]+")) {
                throw ApiException.invalid("Invalid event topic.");
            }
            topics.add(topic);
        }
        subscriptions.put(client, topics);
        // With no "after", replay starts at the current sequence, so only later events reach the
        // client.
        long after = request.has("after") ? request.get("after").getAsLong() : sequence.get();
        replay(client, topics, after);
        JsonObject subscribed = new JsonObject();
        subscribed.addProperty("type", "subscribed");
        subscribed.addProperty("sequence", sequence.get());
        client.sendText(Jsons.GSON.toJson(subscribed));
    }

    public void remove(WebSocketClient client) { subscriptions.remove(client); }

    public boolean hasDeliveredRevision(String type, String uuid, String container, String revision) {
        return revision.equals(deliveredRevisions.get(revisionKey(type, uuid, container)));
    }

    private void replay(WebSocketClient client, Set<String> topics, long after) {
        synchronized (buffer) {
            // Example: the buffer holds 5..9 and after is 3, so 3 < 4 and a resync is sent with
            // oldestAvailable 5; after 4 replays the matching events 5..9. With an empty buffer,
            // any after below the current sequence triggers a resync.
            long first = buffer.isEmpty() ? sequence.get() + 1 : buffer.getFirst().get("sequence").getAsLong();
            if (after < first - 1) {
                JsonObject resync = new JsonObject();
                resync.addProperty("type", "resync-required");
                resync.addProperty("oldestAvailable", first);
                resync.addProperty("currentSequence", sequence.get());
                client.sendText(Jsons.GSON.toJson(resync));
                return;
            }
            for (JsonObject event : buffer) {
                if (event.get("sequence").getAsLong() > after && matches(topics, event)) {
                    client.sendText(Jsons.GSON.toJson(event));
                }
            }
        }
    }

    private static boolean matches(Set<String> topics, JsonObject event) {
        // "*" or "bridge" matches everything; "registry." types need "registry"; other types need
        // a uuid and "player:<uuid>:inventory" when the type contains "inventory", else
        // "player:<uuid>:state".
        if (topics.contains("*") || topics.contains("bridge")) return true;
        String type = event.get("type").getAsString();
        if (type.startsWith("registry.")) return topics.contains("registry");
        if (!event.has("uuid")) return false;
        String base = "player:" + event.get("uuid").getAsString() + ":";
        if (type.contains("inventory")) return topics.contains(base + "inventory");
        return topics.contains(base + "state");
    }

    /**
     * Every type without "inventory" shares the "state" prefix, so distinct state event types
     * overwrite one another's revision.
     */
    private static String revisionKey(String type, String uuid, String container) {
        return (type.contains("inventory") ? "inventory" : "state") + ":" + uuid + ":" + container;
    }
}
