/*
 * Serves paged, filtered JSON listings of the item registry. The constructor takes one snapshot of
 * ForgeRegistries.ITEMS, sorted by the string form of each ResourceLocation, and derives a fixed
 * revision string from it. Registry changes made after construction are not reflected. list
 * filters that snapshot by namespace and search text, then cuts a page using a Base64url cursor
 * that holds a plain offset into the filtered list, so a cursor only lines up when repeated with
 * the same search and namespace. Each entry is rendered by item, which asks the shared
 * TextureService whether a texture resolves.
 */
package com.syderex.bridge.server;

import com.syderex.bridge.api.ApiException;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class RegistryService {
    private final TextureService textures;
    /**
     * Immutable list ordered by id string, e.g. "a:b" before "a:c"; page offsets index into
     * filtered views of this order.
     */
    private final List<Map.Entry<ResourceLocation, Item>> items;
    private final String revision;

    public RegistryService(TextureService textures) {
        this.textures = textures;
        this.items = ForgeRegistries.ITEMS.getEntries().stream()
                .map(entry -> Map.<ResourceLocation, Item>entry(entry.getKey().m_135782_(), entry.getValue()))
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .toList();
        // Computed once here, so the value returned by revision() and stamped on every list
        // response is fixed for this instance.
        this.revision = calculateRevision(items);
    }

    public String revision() {
        return revision;
    }

    public JsonObject list(String cursor, int limit, String search, String namespace) {
        // The limit is checked before the cursor is decoded, so an out-of-range limit is reported
        // even when the cursor is also bad.
        if (limit < 1 || limit > 1_000) {
            throw ApiException.invalid("limit must be between 1 and 1000.");
        }
        int start = decodeCursor(cursor);
        // Lower-cased with Locale.ROOT and stripped; null and blank both become "", which turns
        // the text filter off.
        String normalizedSearch = search == null ? "" : search.toLowerCase(Locale.ROOT).strip();
        String normalizedNamespace = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT).strip();
        // After normalisation the namespace may hold only lower-case letters, digits, underscore,
        // dot or hyphen; e.g. " Create " becomes "create" and passes, while "my mod" is rejected.
        if (!normalizedNamespace.isEmpty() && !normalizedNamespace.matches("[a-z0-9_.-]+")) {
            throw ApiException.invalid("Invalid namespace filter.");
        }

        List<Map.Entry<ResourceLocation, Item>> matches = items.stream()
                .filter(entry -> {
                    ResourceLocation id = entry.getKey();
                    // The namespace filter is an exact comparison with id.m_135827_(), not a
                    // prefix match.
                    if (!normalizedNamespace.isEmpty() && !id.m_135827_().equals(normalizedNamespace)) {
                        return false;
                    }
                    if (normalizedSearch.isEmpty()) {
                        return true;
                    }
                    // Matches when the search text occurs in the full id string, in the
                    // lower-cased m_5524_() value, or in the lower-cased humanName; e.g. "oak log"
                    // matches a path "oak_log" only through the name "Oak Log".
                    return id.toString().contains(normalizedSearch)
                            || entry.getValue().m_5524_().toLowerCase(Locale.ROOT).contains(normalizedSearch)
                            || humanName(id).toLowerCase(Locale.ROOT).contains(normalizedSearch);
                })
                .toList();
        // An offset equal to the match count is allowed and yields an empty page with a null
        // nextCursor; only offsets past the end fail. With 5 matches, offset 5 gives an empty page
        // and offset 6 throws.
        if (start > matches.size()) {
            throw ApiException.invalid("The registry cursor is outside the result set.");
        }
        JsonArray page = new JsonArray();
        // Example: 5 matches, start 0, limit 2 gives end 2, items 0 and 1, and a nextCursor
        // encoding "2"; from start 4, end is 5 and nextCursor is null.
        int end = Math.min(matches.size(), start + limit);
        for (int index = start; index < end; index++) {
            page.add(item(matches.get(index).getKey(), matches.get(index).getValue()));
        }
        JsonObject response = new JsonObject();
        response.addProperty("revision", revision);
        response.add("items", page);
        if (end < matches.size()) {
            response.addProperty("nextCursor", encodeCursor(end));
        } else {
            response.add("nextCursor", JsonNull.INSTANCE);
        }
        return response;
    }

    private JsonObject item(ResourceLocation id, Item item) {
        // A fresh ItemStack of the item supplies the maxStack value and the tag stream.
        ItemStack prototype = new ItemStack(item);
        JsonObject object = new JsonObject();
        object.addProperty("id", id.toString());
        object.addProperty("name", humanName(id));
        object.addProperty("translationKey", item.m_5524_());
        object.addProperty("modId", id.m_135827_());
        object.addProperty("category", category(item));
        object.addProperty("maxStack", prototype.m_41741_());
        JsonArray tags = new JsonArray();
        // Tag ids are stringified and sorted so the array order is the same on every call.
        prototype.m_204131_().map(TagKey::f_203868_).map(ResourceLocation::toString).sorted().forEach(tags::add);
        object.add("tags", tags);
        // Only ArmorItem instances get a slot value; every other item emits an explicit JSON null,
        // so the key is always present.
        if (item instanceof ArmorItem armor) {
            object.addProperty("equipmentSlot", armor.m_40402_().m_20751_());
        } else {
            object.add("equipmentSlot", JsonNull.INSTANCE);
        }
        object.addProperty("hasTexture", textures.hasTexture(id));
        return object;
    }

    /**
     * The checks run in this order and the first match wins, so a BlockItem reports "blocks"
     * whatever else it is; "combat" covers projectile weapons and any item whose default stack
     * answers true to m_41763_().
     */
    private static String category(Item item) {
        if (item instanceof BlockItem) {
            return "blocks";
        }
        if (item instanceof ArmorItem) {
            return "armor";
        }
        if (item instanceof DiggerItem) {
            return "tools";
        }
        if (item instanceof ProjectileWeaponItem || new ItemStack(item).m_41763_()) {
            return "combat";
        }
        return "items";
    }

    /**
     * Builds a display name from m_135815_(): slashes act like underscores, empty pieces from
     * repeated separators are skipped, and each piece has only its first character upper-cased.
     * E.g. "block/oak_log" gives "Block Oak Log" and "a__b" gives "A B".
     */
    private static String humanName(ResourceLocation id) {
        String[] pieces = id.m_135815_().replace('/', '_').split("_");
        StringBuilder name = new StringBuilder();
        for (String piece : pieces) {
            if (piece.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(piece.charAt(0))).append(piece.substring(1));
        }
        return name.toString();
    }

    private static String calculateRevision(List<Map.Entry<ResourceLocation, Item>> items) {
        try {
            // Each line is the id and the default stack's m_41741_() value joined by ":"; reduce
            // starts from "" and prefixes every entry with "\n", so the hashed text begins with a
            // newline and an empty list hashes "".
            String source = items.stream()
                    .map(entry -> entry.getKey() + ":" + new ItemStack(entry.getValue()).m_41741_())
                    .reduce("", (left, right) -> left + "\n" + right);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            // Keeps only the first 8 digest bytes, i.e. 16 hex characters, after the prefix.
            return "registry:startup-" + HexFormat.of().formatHex(digest, 0, 8);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to calculate registry revision.", exception);
        }
    }

    /**
     * The cursor is the decimal offset in ASCII, Base64url-encoded without padding.
     */
    private static String encodeCursor(int index) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Integer.toString(index).getBytes(StandardCharsets.US_ASCII));
    }

    private static int decodeCursor(String cursor) {
        if (cursor == null || cursor.isBlank()) {
            return 0;
        }
        try {
            String decoded = new String(
                    Base64.getUrlDecoder().decode(cursor),
                    StandardCharsets.US_ASCII
            );
            int index = Integer.parseInt(decoded);
            // Negative offsets are thrown into the same catch as bad Base64 and non-numeric text,
            // so every malformed cursor yields the single "Invalid registry cursor." error.
            if (index < 0) {
                throw new NumberFormatException();
            }
            return index;
        } catch (RuntimeException exception) {
            throw ApiException.invalid("Invalid registry cursor.");
        }
    }
}
