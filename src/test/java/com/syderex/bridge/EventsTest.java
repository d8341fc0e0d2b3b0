/*
 * Tests the /v1/events WebSocket end to end through BridgeHost, and EventHub on its own. The
 * end-to-end tests subscribe a socket, drive players through join, leave and signed PATCH calls,
 * then read frames from the socket's queue, filtering by player UUID and by a label of type plus
 * container. The last two build an EventHub directly with a fake client that records the text it
 * is sent. All tests share one server, so frames about other players can interleave, and the
 * helpers skip frames instead of expecting exact streams.
 */
package com.syderex.bridge;

import static com.syderex.bridge.BridgeHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.event.EventHub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventsTest {
    @Test
    void allTopicsFollowAPlayerAndEachChangeArrivesOnce() throws Exception {
        // Subscribed before Eve joins, so her joined event can't be missed.
        Events events = subscribe("[\"*\"]");
        String eve = join("Eve").toString();
        JsonObject joined = next(events, eve);
        assertEquals("player.joined Eve", label(joined) + " " + joined.get("name").getAsString());
        // The three frames after joined arrive in an order the test leaves open, hence the set.
        Set<String> initial = Set.of(label(next(events, eve)), label(next(events, eve)), label(next(events, eve)));
        assertEquals(Set.of("player.state.changed", "player.inventory.changed inventory", "player.inventory.changed ender_chest"), initial);
        // List.of evaluates left to right, so the inventory patch runs before the state patch;
        // within must then yield exactly these two frames about Eve, once each, in that order,
        // with the revisions the PATCH answers returned.
        List<String> changes = List.of("player.inventory.changed inventory " + patchInventory(eve),
                "player.state.changed " + patchState(eve, 5));
        assertEquals(changes, within(events, 1500).stream().filter(frame -> about(frame, eve))
                .map(frame -> label(frame) + " " + frame.get("revision").getAsString()).toList());
        leave("Eve");
        JsonObject left = next(events, eve);
        assertEquals("player.left Eve", label(left) + " " + left.get("name").getAsString());
    }

    @Test
    void inventoryTopicGetsOnlyThatPlayersInventory() throws Exception {
        String frank = uuid("Frank").toString();
        // uuid is name based, so the topic can name Frank before he joins.
        Events events = subscribe("[\"player:" + frank + ":inventory\"]");
        join("Frank");
        String gil = join("Gil").toString();
        // A state change for Frank and an inventory change for Gil fall outside the topic and come
        // before the one it covers; if either leaked through, it would be read below.
        patchState(frank, 4);
        patchInventory(gil);
        String revision = patchInventory(frank);
        List<JsonObject> frames = new ArrayList<>();
        // Reads until a frame whose text contains Frank's inventory revision, then collects 1.2 s
        // more to catch any late extras.
        do frames.add(events.next()); while (!frames.get(frames.size() - 1).toString().contains(revision));
        frames.addAll(within(events, 1200));
        leave("Frank");
        leave("Gil");
        // The trailing space in the prefix also demands a container in the label.
        assertTrue(frames.stream().allMatch(frame -> about(frame, frank) && label(frame).startsWith("player.inventory.changed ")),
                frames.toString());
    }

    @Test
    void subscribingAfterAnEarlierSequenceReplaysMissedEventsInOrder() throws Exception {
        // Hal's join and leave happen before the sequence taken below, so they fall outside the
        // replay; his state is patched while offline.
        join("Hal");
        leave("Hal");
        String hal = uuid("Hal").toString();
        String topics = "[\"player:" + hal + ":state\"]";
        Events current = new Events();
        current.send(subscription(topics, ""));
        // The sequence reported on subscription marks the point after which the late socket asks
        // for replay.
        long after = current.next("subscribed").get("sequence").getAsLong();
        List<String> revisions = List.of(patchState(hal, 6), patchState(hal, 7));
        Events late = new Events();
        late.send(subscription(topics, ",\"after\":" + after));
        List<String> replayed = new ArrayList<>();
        // Replayed frames arrive before the late socket's subscribed frame; each must carry a
        // revision, matching the two patches in order.
        for (JsonObject frame = late.next(); !label(frame).equals("subscribed"); frame = late.next()) {
            replayed.add(frame.get("revision").getAsString());
        }
        assertEquals(revisions, replayed);
    }

    @Test
    void invalidSubscribeAnswersAnErrorAndKeepsTheSocketOpen() throws Exception {
        Events events = new Events();
        // A subscribe without topics.
        events.send("{\"type\":\"subscribe\"}");
        JsonObject error = events.next();
        assertEquals("error", error.get("type").getAsString());
        assertEquals("INVALID_ARGUMENT", error.getAsJsonObject("error").get("code").getAsString());
        // The same socket still accepts a valid subscribe after the error.
        events.send("{\"type\":\"subscribe\",\"topics\":[\"registry\"]}");
        assertEquals("subscribed", events.next().get("type").getAsString());
    }

    @Test
    void hubAsksForResyncWhenAfterIsOlderThanItsBuffer() {
        // Five emits with a buffer of three; the test expects 3 as the oldest available sequence,
        // so after 0 lies before the buffer and the first text sent is resync-required.
        EventHub hub = new EventHub(true, 3);
        for (int i = 0; i < 5; i++) hub.emit("player.joined", null);
        List<String> sent = new ArrayList<>();
        hub.subscribe(client(sent), request(0));
        JsonObject resync = JsonParser.parseString(sent.get(0)).getAsJsonObject();
        assertEquals("resync-required", resync.get("type").getAsString());
        assertEquals(3, resync.get("oldestAvailable").getAsLong());
    }

    @Test
    void disabledHubRefusesSubscriptions() {
        // A hub built with false refuses with 503 ADAPTER_NOT_READY.
        ApiException failure = assertThrows(ApiException.class, () -> new EventHub(false, 1000).subscribe(client(new ArrayList<>()), request(0)));
        assertEquals(503, failure.status());
        assertEquals("ADAPTER_NOT_READY", failure.code());
    }

    /** A socket whose subscription to topics (a JSON array) was confirmed. */
    private static Events subscribe(String topics) throws InterruptedException {
        Events events = new Events();
        events.send(subscription(topics, ""));
        // Frames that arrive before the confirmation are discarded by next(type).
        events.next("subscribed");
        return events;
    }

    private static String subscription(String topics, String extra) {
        // extra is spliced in before the closing brace, so it must be empty or start with a comma.
        return "{\"type\":\"subscribe\",\"topics\":" + topics + extra + "}";
    }

    private static String patchInventory(String uuid) {
        // Each call sends a new random transactionId, sets slot 0 to three apples and returns the
        // revision from the 200 answer.
        return call(200, "PATCH", "/v1/players/" + uuid + "/inventory", "{\"transactionId\":\"" + UUID.randomUUID()
                + "\",\"operations\":[{\"slot\":0,\"item\":{\"id\":\"minecraft:apple\",\"count\":3}}]}").get("revision").getAsString();
    }

    private static String patchState(String uuid, int foodLevel) {
        return call(200, "PATCH", "/v1/players/" + uuid + "/state", "{\"foodLevel\":" + foodLevel + "}").get("revision").getAsString();
    }

    private static boolean about(JsonObject frame, String uuid) {
        // Frames without a uuid, such as subscribed, never match.
        return frame.has("uuid") && frame.get("uuid").getAsString().equals(uuid);
    }

    private static String label(JsonObject frame) {
        // For example type player.inventory.changed with container ender_chest gives
        // "player.inventory.changed ender_chest"; a frame without container gives just its type.
        return frame.get("type").getAsString() + (frame.has("container") ? " " + frame.get("container").getAsString() : "");
    }

    /** The next frame about uuid, skipping other players' events. */
    private static JsonObject next(Events events, String uuid) throws InterruptedException {
        // Skipped frames are lost from the queue; it fails after five seconds without a frame.
        for (JsonObject frame = events.next(); ; frame = events.next()) if (about(frame, uuid)) return frame;
    }

    /** Every frame arriving within the next millis. */
    private static List<JsonObject> within(Events events, long millis) throws InterruptedException {
        List<JsonObject> frames = new ArrayList<>();
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Polls the queue directly with the time left, so silence ends the list instead of failing
        // as Events.next would; a zero or negative remainder returns at once.
        for (JsonObject frame; (frame = events.frames.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) frames.add(frame);
        return frames;
    }

    private static JsonObject request(long after) {
        // after goes in as a number, in a subscribe to every topic.
        return JsonParser.parseString("{\"type\":\"subscribe\",\"topics\":[\"*\"],\"after\":" + after + "}").getAsJsonObject();
    }

    private static EventHub.WebSocketClient client(List<String> sent) {
        // Always reports open and records each text, so the test reads exactly what the hub sent.
        return new EventHub.WebSocketClient() {
            @Override
            public boolean isOpen() { return true; }

            @Override
            public void sendText(String text) { sent.add(text); }
        };
    }
}
