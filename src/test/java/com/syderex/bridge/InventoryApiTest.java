/*
 * Drives the inventory endpoints through BridgeHost's HTTP helpers: each test joins a player,
 * sends PATCH bodies that patch builds with a fresh random transaction id, then checks the answer
 * against a later GET of the same container or against the live player on the server. The three
 * item fixtures cover a named, enchanted sword, a plain counted stack, and a shulker box that
 * holds a second shulker box, which innerApples digs into. The tests also show that a replayed
 * transaction id returns its stored answer, that edits made while the player is away are present
 * after rejoining, and that a rejected batch leaves the revision unchanged.
 */
package com.syderex.bridge;

import static com.syderex.bridge.BridgeHost.call;
import static com.syderex.bridge.BridgeHost.errorCode;
import static com.syderex.bridge.BridgeHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class InventoryApiTest {
    private static final String SWORD = "{\"slot\":0,\"item\":{\"id\":\"minecraft:diamond_sword\",\"customName\":\"Edge\","
            + "\"enchantments\":[{\"id\":\"minecraft:sharpness\",\"level\":5},{\"id\":\"minecraft:unbreaking\",\"level\":3}]}}";
    private static final String STONE = "{\"slot\":1,\"item\":{\"id\":\"minecraft:stone\",\"count\":32}}";
    /**
     * The inner shulker sits at entry 1 of the outer list, and its only entry, slot 3, holds the 9
     * apples that innerApples reads.
     */
    private static final String SHULKER = "{\"slot\":2,\"item\":{\"id\":\"minecraft:shulker_box\",\"container\":["
            + "{\"slot\":0,\"stack\":{\"id\":\"minecraft:apple\",\"count\":5}},"
            + "{\"slot\":1,\"stack\":{\"id\":\"minecraft:shulker_box\",\"container\":[{\"slot\":3,\"stack\":{\"id\":\"minecraft:apple\",\"count\":9}}]}}]}}";

    /**
     * Every call makes a new UUID, so two patch calls never count as the same transaction; a
     * replay needs the same returned string sent again, as the first test does with body.
     */
    private static String patch(String container, String... operations) {
        return "{\"transactionId\":\"" + UUID.randomUUID() + "\",\"container\":\"" + container + "\",\"operations\":[" + String.join(",", operations) + "]}";
    }

    private static JsonObject inventory(UUID uuid, String container) {
        return call(200, "GET", "/v1/players/" + uuid + "/inventory?container=" + container, null);
    }

    /** The item in a slot of a GET or PATCH answer, or null when the slot is not listed. */
    private static JsonObject item(JsonObject answer, int slot) {
        // An answer without a slots array makes this loop throw a NullPointerException, so the
        // helper only suits GET and PATCH answers.
        for (JsonElement entry : answer.getAsJsonArray("slots")) {
            if (entry.getAsJsonObject().get("slot").getAsInt() == slot) return entry.getAsJsonObject().getAsJsonObject("item");
        }
        return null;
    }

    private static int innerApples(JsonObject shulker) {
        // Reads array positions, not slot numbers: outer entry 1 must be the inner shulker and its
        // entry 0 the apples, so an answer in another order would read the wrong stack.
        JsonArray outer = shulker.getAsJsonArray("container");
        return outer.get(1).getAsJsonObject().getAsJsonObject("stack").getAsJsonArray("container")
                .get(0).getAsJsonObject().getAsJsonObject("stack").get("count").getAsInt();
    }

    @Test
    void writesNestedItemsOnceAndEditsInsideContainers() {
        UUID uuid = BridgeHost.join("Ivy");
        String target = "/v1/players/" + uuid + "/inventory";
        String body = patch("inventory", SWORD, STONE, SHULKER);
        JsonObject first = call(200, "PATCH", target, body);

        JsonObject read = inventory(uuid, "inventory");
        // Equal revisions show the fresh read sees exactly the state that the PATCH left.
        assertEquals(first.get("revision"), read.get("revision"));
        // The request gave no count, maxStack or damage, yet the answer has 1, 1 and 0, so it is
        // built from the stored item rather than echoed from the input.
        assertEquals(JsonParser.parseString("{\"id\":\"minecraft:diamond_sword\",\"count\":1,\"maxStack\":1,\"customName\":\"Edge\",\"damage\":0,"
                + "\"enchantments\":[{\"id\":\"minecraft:sharpness\",\"level\":5},{\"id\":\"minecraft:unbreaking\",\"level\":3}]}"), item(read, 0));
        assertEquals(32, item(read, 1).get("count").getAsInt());
        // A value of 9 shows the contents of the second-level shulker were written too.
        assertEquals(9, innerApples(item(read, 2)));

        // Custom data read and written back keeps its array tags.
        ItemStack marked = new ItemStack(Items.f_41905_);
        marked.m_41784_().m_128365_("Colors", new IntArrayTag(new int[] {1, 2}));
        marked.m_41784_().m_128365_("Seeds", new LongArrayTag(new long[] {Long.MAX_VALUE}));
        // The stack is set on the BridgeHost.SERVER executor, and join waits for it, so the GET
        // that follows already sees slot 3 filled.
        CompletableFuture.runAsync(() -> BridgeHost.player("Ivy").m_150109_().m_6836_(3, marked), BridgeHost.SERVER).join();
        JsonObject back = item(inventory(uuid, "inventory"), 3);
        // The JSON read from slot 3 goes back unchanged as the item for slot 4, a round trip
        // through the API's own format.
        call(200, "PATCH", target, patch("inventory", "{\"slot\":4,\"item\":" + back + "}"));
        // Passes only if both array tags come back with their own kinds and values, including the
        // long array that holds Long.MAX_VALUE.
        assertEquals(marked.m_41783_(), BridgeHost.player("Ivy").m_150109_().m_8020_(4).m_41783_());

        // Slot 1 drops to 10 with a new transaction, so the replay below can be told apart from a
        // real re-apply, which would bring back 32.
        call(200, "PATCH", target, patch("inventory", "{\"slot\":1,\"item\":{\"id\":\"minecraft:stone\",\"count\":10}}"));
        // The same transaction again answers its first result and applies nothing.
        assertEquals(first, call(200, "PATCH", target, body));
        assertEquals(10, item(inventory(uuid, "inventory"), 1).get("count").getAsInt());
        // The id is parsed back out of body because patch generated it at random.
        String id = JsonParser.parseString(body).getAsJsonObject().get("transactionId").getAsString();
        JsonObject status = call(200, "GET", "/v1/transactions/" + id, null);
        assertEquals("completed", status.get("status").getAsString());
        assertEquals(first, status.get("result"));

        // The path [1,3] goes from the shulker in slot 2 to its container entry with slot 1, then
        // to slot 3 inside that; changes sets only the count there.
        JsonObject edited = call(200, "PATCH", target, patch("inventory", "{\"slot\":2,\"path\":[1,3],\"changes\":{\"count\":20}}"));
        assertEquals(20, innerApples(item(edited, 2)));
        // The outer apples at container slot 0 still count 5, so the path edit touched only the
        // nested stack.
        assertEquals(5, item(inventory(uuid, "inventory"), 2).getAsJsonArray("container").get(0).getAsJsonObject()
                .getAsJsonObject("stack").get("count").getAsInt());
    }

    @Test
    void changesBothContainersOnlineAndThroughTheFile() {
        UUID uuid = BridgeHost.join("Ike");
        String target = "/v1/players/" + uuid + "/inventory";
        // The STONE fixture is reused with its slot rewritten to 26, the last slot this test uses
        // in the ender chest.
        call(200, "PATCH", target, patch("ender_chest", STONE.replace("\"slot\":1", "\"slot\":26")));
        assertEquals(32, item(inventory(uuid, "ender_chest"), 26).get("count").getAsInt());
        // An item given without a count is accepted here.
        call(200, "PATCH", target, patch("inventory", "{\"slot\":40,\"item\":{\"id\":\"minecraft:apple\"}}"));

        BridgeHost.leave("Ike");
        JsonObject offline = inventory(uuid, "inventory");
        // GET still answers after the player leaves, now with online false.
        assertFalse(offline.get("online").getAsBoolean());
        assertEquals("minecraft:apple", item(offline, 40).get("id").getAsString());
        // A single offline batch both fills slot 39 and clears slot 40 with a null item.
        call(200, "PATCH", target, patch("inventory", "{\"slot\":39,\"item\":{\"id\":\"minecraft:diamond_helmet\"}}", "{\"slot\":40,\"item\":null}"));
        // A changes operation without a path edits the ender-chest stack in place while the player
        // is away.
        call(200, "PATCH", target, patch("ender_chest", "{\"slot\":26,\"changes\":{\"count\":7}}"));

        BridgeHost.join("Ike");
        assertEquals("minecraft:diamond_helmet", item(inventory(uuid, "inventory"), 39).get("id").getAsString());
        // A cleared slot is left out of the slots list, so item gives null for it.
        assertEquals(null, item(inventory(uuid, "inventory"), 40));
        assertEquals(7, BridgeHost.player("Ike").m_36327_().m_8020_(26).m_41613_());
    }

    @Test
    void rejectedTransactionsApplyNoOperation() {
        UUID uuid = BridgeHost.join("Jon");
        String target = "/v1/players/" + uuid + "/inventory";
        // Taken before any rejected request; the final check compares against it to prove that no
        // rejected batch changed anything.
        String revision = inventory(uuid, "inventory").get("revision").getAsString();

        assertEquals("REVISION_CONFLICT", errorCode(send("PATCH", target,
                patch("inventory", STONE).replace("{\"transactionId", "{\"expectedRevision\":\"inventory:stale\",\"transactionId"))));
        // STONE alone is valid, but the second operation has count 65, above a stone stack's limit
        // of 64, so the 400 shows the whole batch fails.
        assertEquals(400, send("PATCH", target, patch("inventory", STONE, STONE.replace("32", "65").replace("\"slot\":1", "\"slot\":3"))).statusCode());
        // Sharpness and smite together on one sword get the batch a 400 even beside a valid STONE.
        assertEquals(400, send("PATCH", target, patch("inventory", STONE,
                "{\"slot\":0,\"item\":{\"id\":\"minecraft:diamond_sword\",\"enchantments\":[{\"id\":\"minecraft:sharpness\",\"level\":1},{\"id\":\"minecraft:smite\",\"level\":1}]}}")).statusCode());
        assertEquals("ITEM_NOT_FOUND", errorCode(send("PATCH", target, patch("inventory", STONE, "{\"slot\":4,\"item\":{\"id\":\"minecraft:unknown_thing\"}}"))));
        assertEquals(revision, inventory(uuid, "inventory").get("revision").getAsString());

        // chest is not an accepted container name, for reads or for writes.
        assertEquals(400, send("GET", target + "?container=chest", "").statusCode());
        assertEquals(400, send("PATCH", target, patch("chest", STONE)).statusCode());
    }
}
