package com.syderex.bridge.server;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.api.Jsons;
import com.syderex.bridge.event.EventHub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Reads and changes players through the live player when online, else through the world's
 * playerdata/<uuid>.dat file. Every call runs on the server thread and answers with a future.
 */
public final class ForgeServerAdapter {
    private static final Set<String> STATE_FIELDS = Set.of("expectedRevision", "health", "foodLevel", "saturation", "experienceLevel", "gameMode");

    private final MinecraftServer server;
    private final ItemCodec codec;
    private final EventHub events;

    public ForgeServerAdapter(MinecraftServer server, ItemCodec codec, EventHub events) {
        this.server = server;
        this.codec = codec;
        this.events = events;
    }

    /** A player's data: the live player when online, else the compound tag read from its file. */
    private record Target(UUID uuid, ServerPlayer player, CompoundTag data, Path file) {}

    public CompletableFuture<Boolean> pingServerThread() {
        return CompletableFuture.supplyAsync(() -> true, server).completeOnTimeout(false, 2, TimeUnit.SECONDS);
    }

    public CompletableFuture<JsonObject> listPlayers(boolean includeState) {
        return onServerThread(() -> {
            JsonArray players = new JsonArray();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", player.m_20148_().toString());
                entry.addProperty("name", player.m_7755_().getString());
                entry.addProperty("online", true);
                if (includeState) entry.add("state", state(online(player)));
                players.add(entry);
            }
            JsonObject result = new JsonObject();
            result.add("players", players);
            return result;
        });
    }

    public CompletableFuture<JsonObject> getPlayerState(UUID uuid) {
        return onServerThread(() -> state(target(uuid)));
    }

    public CompletableFuture<JsonObject> patchPlayerState(UUID uuid, JsonObject body) {
        return onServerThread(() -> {
            for (String key : body.keySet()) {
                if (!STATE_FIELDS.contains(key)) throw ApiException.invalid("Unsupported player state field: " + key);
            }
            // Every field is checked before anything changes.
            Float health = body.has("health") ? (float) range(Jsons.finite(body, "health"), 1024, "health") : null;
            Integer foodLevel = body.has("foodLevel") ? Jsons.integer(body, "foodLevel", 0, 20) : null;
            Float saturation = body.has("saturation") ? (float) range(Jsons.finite(body, "saturation"), 20, "saturation") : null;
            Integer experienceLevel = body.has("experienceLevel") ? Jsons.integer(body, "experienceLevel", 0, Integer.MAX_VALUE) : null;
            GameType gameMode = body.has("gameMode") ? gameType(Jsons.requiredString(body, "gameMode")) : null;

            Target target = target(uuid);
            checkRevision(body, state(target).get("revision").getAsString());
            ServerPlayer player = target.player();
            if (player != null) {
                if (health != null) player.m_21153_(health);
                if (foodLevel != null) player.m_36324_().m_38705_(foodLevel);
                if (saturation != null) player.m_36324_().m_38717_(saturation);
                if (experienceLevel != null) player.m_9174_(experienceLevel);
                if (gameMode != null) player.m_143403_(gameMode);
            } else {
                CompoundTag data = target.data();
                if (health != null) data.m_128350_("Health", health);
                if (foodLevel != null) data.m_128405_("foodLevel", foodLevel);
                if (saturation != null) data.m_128350_("foodSaturationLevel", saturation);
                if (experienceLevel != null) data.m_128405_("XpLevel", experienceLevel);
                if (gameMode != null) data.m_128405_("playerGameType", gameMode.m_46392_());
                save(target);
            }
            JsonObject state = state(target);
            JsonObject event = new JsonObject();
            event.addProperty("uuid", uuid.toString());
            event.add("revision", state.get("revision"));
            events.emit("player.state.changed", event);
            return state;
        });
    }

    public CompletableFuture<JsonObject> performAction(UUID uuid, JsonObject body) {
        return onServerThread(() -> {
            String action = Jsons.requiredString(body, "action");
            if (!action.equals("kick") && !action.equals("message")) throw ApiException.invalid("Unknown action: " + action);
            ServerPlayer player = target(uuid).player();
            if (player == null) throw ApiException.conflict("PLAYER_OFFLINE", "The player is not online.", new JsonObject());
            if (action.equals("kick")) {
                String reason = body.has("reason") ? Jsons.requiredString(body, "reason") : "Kicked by an operator";
                player.f_8906_.m_9942_(Component.m_237113_(reason));
            } else {
                player.m_213846_(Component.m_237113_(Jsons.requiredString(body, "text")));
            }
            JsonObject result = new JsonObject();
            result.addProperty("uuid", uuid.toString());
            result.addProperty("action", action);
            result.addProperty("performed", true);
            return result;
        });
    }

    public CompletableFuture<JsonObject> getInventory(UUID uuid, String container) {
        return onServerThread(() -> {
            int size = size(container);
            Target target = target(uuid);
            List<ItemStack> slots = slots(target, container);
            JsonObject result = new JsonObject();
            result.addProperty("uuid", uuid.toString());
            result.addProperty("online", target.player() != null);
            result.addProperty("container", container);
            result.addProperty("size", size);
            result.addProperty("revision", revision(slots));
            JsonArray entries = new JsonArray();
            for (int slot = 0; slot < size; slot++) {
                if (!slots.get(slot).m_41619_()) entries.add(slot(slot, slots.get(slot)));
            }
            result.add("slots", entries);
            return result;
        });
    }

    public CompletableFuture<JsonObject> patchInventory(UUID uuid, JsonObject body) {
        return onServerThread(() -> {
            String transactionId = Jsons.requiredString(body, "transactionId");
            String container = body.has("container") ? Jsons.requiredString(body, "container") : "inventory";
            int size = size(container);
            JsonArray operations = Jsons.requiredArray(body, "operations");
            if (operations.size() < 1 || operations.size() > 128) throw ApiException.invalid("A transaction must contain between 1 and 128 operations.");

            Target target = target(uuid);
            List<ItemStack> slots = slots(target, container);
            checkRevision(body, revision(slots));
            // Operations work on copies; nothing is written until every changed slot validates.
            Set<Integer> changed = new TreeSet<>();
            for (JsonElement element : operations) {
                if (!element.isJsonObject()) throw ApiException.invalid("Every operation must be an object.");
                JsonObject operation = element.getAsJsonObject();
                int slot = Jsons.integer(operation, "slot", 0, size - 1);
                slots.set(slot, applyAt(slots.get(slot), path(operation), 0, operation));
                changed.add(slot);
            }
            for (int slot : changed) codec.validateStack(slots.get(slot), 0);

            if (target.player() != null) {
                Container live = container(target.player(), container);
                for (int slot : changed) live.m_6836_(slot, slots.get(slot));
                live.m_6596_();
            } else {
                ListTag items = new ListTag();
                for (int slot = 0; slot < size; slot++) {
                    if (slots.get(slot).m_41619_()) continue;
                    CompoundTag item = slots.get(slot).m_41739_(new CompoundTag());
                    item.m_128344_("Slot", (byte) fileSlot(container, slot));
                    items.add(item);
                }
                target.data().m_128365_(fileKey(container), items);
                save(target);
            }

            String revision = revision(slots);
            JsonObject result = new JsonObject();
            result.addProperty("transactionId", transactionId);
            result.addProperty("container", container);
            result.addProperty("revision", revision);
            JsonArray entries = new JsonArray();
            for (int slot : changed) entries.add(slot(slot, slots.get(slot)));
            result.add("slots", entries);
            JsonObject event = new JsonObject();
            event.addProperty("uuid", uuid.toString());
            event.addProperty("container", container);
            event.addProperty("revision", revision);
            events.emit("player.inventory.changed", event);
            return result;
        });
    }

    /** Current state revision of an online player, for BridgeService's poll on the server thread. */
    String stateRevision(ServerPlayer player) {
        return state(online(player)).get("revision").getAsString();
    }

    String inventoryRevision(ServerPlayer player, String container) {
        return revision(slots(online(player), container));
    }

    private <T> CompletableFuture<T> onServerThread(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, server);
    }

    private static Target online(ServerPlayer player) {
        return new Target(player.m_20148_(), player, null, null);
    }

    private Target target(UUID uuid) {
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) return online(player);
        Path file = server.m_129843_(LevelResource.f_78176_).resolve(uuid + ".dat");
        if (!Files.isRegularFile(file)) throw ApiException.notFound("PLAYER_NOT_FOUND", "The player is neither online nor known to this world.");
        try {
            return new Target(uuid, null, NbtIo.m_128937_(file.toFile()), file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void save(Target target) {
        try {
            NbtIo.m_128944_(target.data(), target.file().toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static JsonObject state(Target target) {
        JsonObject state = new JsonObject();
        state.addProperty("uuid", target.uuid().toString());
        state.addProperty("online", target.player() != null);
        ServerPlayer player = target.player();
        CompoundTag data = target.data();
        ListTag position = player == null ? data.m_128437_("Pos", 6) : null;
        if (player != null) state.addProperty("name", player.m_7755_().getString());
        state.addProperty("health", player != null ? player.m_21223_() : data.m_128457_("Health"));
        state.addProperty("foodLevel", player != null ? player.m_36324_().m_38702_() : data.m_128451_("foodLevel"));
        state.addProperty("saturation", player != null ? player.m_36324_().m_38722_() : data.m_128457_("foodSaturationLevel"));
        state.addProperty("experienceLevel", player != null ? player.f_36078_ : data.m_128451_("XpLevel"));
        state.addProperty("experienceProgress", player != null ? player.f_36080_ : data.m_128457_("XpP"));
        GameType gameMode = player != null ? player.f_8941_.m_9290_() : GameType.m_46393_(data.m_128451_("playerGameType"));
        state.addProperty("gameMode", gameMode.m_46405_());
        state.addProperty("dimension", player != null ? player.m_9236_().m_46472_().m_135782_().toString() : data.m_128461_("Dimension"));
        JsonObject coordinates = new JsonObject();
        coordinates.addProperty("x", player != null ? player.m_20185_() : position.m_128772_(0));
        coordinates.addProperty("y", player != null ? player.m_20186_() : position.m_128772_(1));
        coordinates.addProperty("z", player != null ? player.m_20189_() : position.m_128772_(2));
        state.add("position", coordinates);
        state.addProperty("revision", RevisionHasher.json("state", state));
        return state;
    }

    private static double range(double value, double maximum, String name) {
        if (value < 0 || value > maximum) throw ApiException.invalid("Field is outside its allowed range: " + name);
        return value;
    }

    private static GameType gameType(String name) {
        // byName falls back to survival, so an unknown name is caught by comparing names.
        GameType type = GameType.m_46400_(name);
        if (!type.m_46405_().equals(name)) throw ApiException.invalid("Unknown game mode: " + name);
        return type;
    }

    private static void checkRevision(JsonObject body, String current) {
        if (!body.has("expectedRevision")) return;
        String expected = Jsons.requiredString(body, "expectedRevision");
        if (expected.equals(current)) return;
        JsonObject details = new JsonObject();
        details.addProperty("expectedRevision", expected);
        details.addProperty("currentRevision", current);
        throw ApiException.conflict("REVISION_CONFLICT", "The revision has changed.", details);
    }

    private static int size(String container) {
        return switch (container) {
            case "inventory" -> 41;
            case "ender_chest" -> 27;
            default -> throw ApiException.invalid("Unknown container: " + container);
        };
    }

    private static Container container(ServerPlayer player, String container) {
        return container.equals("inventory") ? player.m_150109_() : player.m_36327_();
    }

    private static String fileKey(String container) {
        return container.equals("inventory") ? "Inventory" : "EnderItems";
    }

    /** API slots 0-35 are the main inventory, 36-39 armor (feet to head) and 40 the offhand. */
    private static int fileSlot(String container, int slot) {
        if (container.equals("ender_chest") || slot < 36) return slot;
        return slot < 40 ? 100 + slot - 36 : -106;
    }

    /** Copies of the container's stacks, indexed by API slot. */
    private static List<ItemStack> slots(Target target, String container) {
        int size = size(container);
        List<ItemStack> slots = new ArrayList<>(size);
        if (target.player() != null) {
            Container live = container(target.player(), container);
            for (int slot = 0; slot < size; slot++) slots.add(live.m_8020_(slot).m_41777_());
            return slots;
        }
        for (int slot = 0; slot < size; slot++) slots.add(ItemStack.f_41583_);
        for (Tag value : target.data().m_128437_(fileKey(container), 10)) {
            CompoundTag item = (CompoundTag) value;
            int fileSlot = item.m_128445_("Slot");
            for (int slot = 0; slot < size; slot++) {
                if (fileSlot(container, slot) == fileSlot) slots.set(slot, ItemStack.m_41712_(item));
            }
        }
        return slots;
    }

    private static String revision(List<ItemStack> slots) {
        Map<Integer, ItemStack> indexed = new LinkedHashMap<>();
        for (int slot = 0; slot < slots.size(); slot++) indexed.put(slot, slots.get(slot));
        return RevisionHasher.inventory(indexed);
    }

    private JsonObject slot(int slot, ItemStack stack) {
        JsonObject entry = new JsonObject();
        entry.addProperty("slot", slot);
        entry.addProperty("fingerprint", RevisionHasher.stack(stack));
        entry.add("item", stack.m_41619_() ? JsonNull.INSTANCE : codec.toJson(stack));
        return entry;
    }

    private static int[] path(JsonObject operation) {
        if (!operation.has("path")) return new int[0];
        JsonArray array = Jsons.requiredArray(operation, "path");
        int[] path = new int[array.size()];
        for (int index = 0; index < path.length; index++) {
            JsonObject holder = new JsonObject();
            holder.add("path", array.get(index));
            path[index] = Jsons.integer(holder, "path", 0, 26);
        }
        return path;
    }

    /** Applies the operation to the stack reached through the nested containers along path. */
    private ItemStack applyAt(ItemStack stack, int[] path, int depth, JsonObject operation) {
        if (depth < path.length) {
            List<ItemStack> contents = codec.readNestedContainer(stack);
            contents.set(path[depth], applyAt(contents.get(path[depth]), path, depth + 1, operation));
            ItemStack updated = stack.m_41777_();
            codec.writeNestedContainer(updated, contents);
            return updated;
        }
        if (operation.has("item") == operation.has("changes")) throw ApiException.invalid("Every operation needs exactly one of item or changes.");
        if (operation.has("changes")) return codec.patch(stack, Jsons.requiredObject(operation, "changes"));
        JsonElement item = operation.get("item");
        if (item.isJsonNull()) return ItemStack.f_41583_;
        if (!item.isJsonObject()) throw ApiException.invalid("item must be an object or null.");
        return codec.fromJson(item.getAsJsonObject());
    }
}
