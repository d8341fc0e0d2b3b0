/*
 * Produces short content fingerprints from SHA-256, each cut by digest to its first 12 bytes (24
 * hex characters). json hashes Gson's serialized text and prefixes the result with kind and a
 * colon. inventory builds one NBT document listing every slot in ascending slot order and prefixes
 * "inventory:". stack hashes a single stack's saved NBT with no prefix.
 */
package com.syderex.bridge.server;

import com.syderex.bridge.api.Jsons;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

public final class RevisionHasher {
    private RevisionHasher() {
    }

    public static String json(String kind, JsonElement element) {
        return kind + ":" + digest(Jsons.GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    public static String inventory(Map<Integer, ItemStack> inventory) {
        ListTag items = new ListTag();
        // Sorting by slot makes the hash independent of the map's iteration order, so equal
        // contents give equal hashes.
        inventory.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag item = new CompoundTag();
            item.m_128405_("CanonicalSlot", entry.getKey());
            // Slots whose stack answers true to m_41619_() are still written with their slot
            // number but no Stack entry, so an empty slot hashes differently from a missing key.
            if (!entry.getValue().m_41619_()) {
                item.m_128365_("Stack", entry.getValue().m_41739_(new CompoundTag()));
            }
            items.add(item);
        });
        CompoundTag root = new CompoundTag();
        root.m_128365_("Items", items);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(output)) {
                NbtIo.m_128941_(root, data);
            }
            return "inventory:" + digest(output.toByteArray());
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to calculate an inventory revision.", exception);
        }
    }

    public static String stack(ItemStack stack) {
        // Stacks answering true to m_41619_() skip hashing and return the literal "empty".
        if (stack.m_41619_()) {
            return "empty";
        }
        CompoundTag root = stack.m_41739_(new CompoundTag());
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(output)) {
                NbtIo.m_128941_(root, data);
            }
            return digest(output.toByteArray());
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to fingerprint an item stack.", exception);
        }
    }

    private static String digest(byte[] bytes) {
        try {
            // The 32-byte SHA-256 digest is cut to bytes 0 through 11.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 12);
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }
}
