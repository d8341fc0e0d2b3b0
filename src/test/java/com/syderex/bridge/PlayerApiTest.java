/*
 * Covers the player state and action endpoints: listing with include=state, reading and patching
 * the state of online players and, after a leave, of offline ones, rejecting bad patches while the
 * revision stays the same, and message or kick actions that need the player online. Each test
 * joins its own player through BridgeHost and checks results both in the JSON answers and on the
 * ServerPlayer that BridgeHost.player returns.
 */
package com.syderex.bridge;

import static com.syderex.bridge.BridgeHost.call;
import static com.syderex.bridge.BridgeHost.errorCode;
import static com.syderex.bridge.BridgeHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class PlayerApiTest {
    private static JsonObject state(UUID uuid) {
        return call(200, "GET", "/v1/players/" + uuid + "/state", null);
    }

    @Test
    void listsOnlinePlayersWithState() {
        UUID ann = BridgeHost.join("Ann");
        BridgeHost.join("Ben");
        String players = call(200, "GET", "/v1/players?include=state", null).toString();
        // The listing is checked as raw text, so this relies on uuid, name, online and state being
        // serialized in that order.
        assertTrue(players.contains("{\"uuid\":\"" + ann + "\",\"name\":\"Ann\",\"online\":true,\"state\":{"), players);
        assertTrue(players.contains("\"name\":\"Ben\""), players);
    }

    @Test
    void patchesAnOnlinePlayer() {
        UUID uuid = BridgeHost.join("Cal");
        JsonObject before = state(uuid);
        assertEquals("Cal", before.get("name").getAsString());
        assertEquals("minecraft:overworld", before.get("dimension").getAsString());
        assertEquals(64, before.getAsJsonObject("position").get("y").getAsDouble());

        JsonObject after = call(200, "PATCH", "/v1/players/" + uuid + "/state",
                "{\"expectedRevision\":\"" + before.get("revision").getAsString() + "\",\"health\":7,\"foodLevel\":12,\"gameMode\":\"creative\"}");
        assertEquals(12, after.get("foodLevel").getAsInt());
        assertFalse(after.get("revision").equals(before.get("revision")));
        ServerPlayer player = BridgeHost.player("Cal");
        // These checks read the live player, so the patch must have reached the game, not just the
        // JSON answer.
        assertEquals(7f, player.m_21223_());
        assertEquals(12, player.m_36324_().m_38702_());
        assertEquals(GameType.CREATIVE, player.f_8941_.m_9290_());
    }

    @Test
    void readsAndPatchesAnOfflinePlayerThroughItsFile() {
        UUID uuid = BridgeHost.join("Dee");
        BridgeHost.leave("Dee");
        JsonObject offline = state(uuid);
        assertFalse(offline.get("online").getAsBoolean());
        // The offline state has no name field.
        assertFalse(offline.has("name"));
        assertEquals(20, offline.get("health").getAsDouble());
        assertEquals("survival", offline.get("gameMode").getAsString());

        // No expectedRevision is sent here, and health takes a fraction such as 3.5.
        call(200, "PATCH", "/v1/players/" + uuid + "/state", "{\"health\":3.5,\"foodLevel\":4,\"gameMode\":\"adventure\"}");
        assertEquals(4, state(uuid).get("foodLevel").getAsInt());
        // Rejoining must load the values that were written while the player was offline.
        BridgeHost.join("Dee");
        ServerPlayer player = BridgeHost.player("Dee");
        assertEquals(3.5f, player.m_21223_());
        assertEquals(4, player.m_36324_().m_38702_());
        assertEquals(GameType.ADVENTURE, player.f_8941_.m_9290_());
    }

    @Test
    void rejectedStatePatchesChangeNothing() {
        UUID uuid = BridgeHost.join("Fay");
        String target = "/v1/players/" + uuid + "/state";
        String revision = state(uuid).get("revision").getAsString();

        JsonObject conflict = call(409, "PATCH", target, "{\"expectedRevision\":\"state:stale\",\"health\":1}").getAsJsonObject("error");
        assertEquals("REVISION_CONFLICT", conflict.get("code").getAsString());
        // The 409 body reports the current revision in details.currentRevision, and it must still
        // equal the one read before.
        assertEquals(revision, conflict.getAsJsonObject("details").get("currentRevision").getAsString());
        // foodLevel 21 is over the maximum of 20 and flying is not an accepted field; in both
        // cases the valid health change beside it is not applied either, as the revision check
        // below shows.
        assertEquals(400, send("PATCH", target, "{\"health\":5,\"foodLevel\":21}").statusCode());
        assertEquals(400, send("PATCH", target, "{\"health\":5,\"flying\":true}").statusCode());
        assertEquals(400, send("PATCH", target, "{\"gameMode\":\"hardcore\"}").statusCode());
        assertEquals(revision, state(uuid).get("revision").getAsString());
        // A random UUID that never joined gives PLAYER_NOT_FOUND.
        assertEquals("PLAYER_NOT_FOUND", errorCode(send("GET", "/v1/players/" + UUID.randomUUID() + "/state", "")));
    }

    @Test
    void messagesAndKicksOnlyOnlinePlayers() {
        UUID uuid = BridgeHost.join("Gus");
        String target = "/v1/players/" + uuid + "/actions";
        call(200, "POST", target, "{\"action\":\"message\",\"text\":\"hello\"}");
        assertEquals(List.of("hello"), BridgeHost.player("Gus").chat);
        call(200, "POST", target, "{\"action\":\"kick\",\"reason\":\"bye\"}");
        // After a kick, BridgeHost.player no longer finds the player.
        assertNull(BridgeHost.player("Gus"));
        assertEquals("PLAYER_OFFLINE", errorCode(send("POST", target, "{\"action\":\"message\",\"text\":\"hello\"}")));
        // Even a kick with no reason answers PLAYER_OFFLINE once the player is gone.
        assertEquals("PLAYER_OFFLINE", errorCode(send("POST", target, "{\"action\":\"kick\"}")));
    }
}
