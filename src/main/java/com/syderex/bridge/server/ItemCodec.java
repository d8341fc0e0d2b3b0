/*
 * Converts item stacks to and from JSON and applies partial JSON edits to existing stacks,
 * checking registries and size limits along the way. toJson writes id, count and maxStack plus any
 * name, lore, damage, enchantment, attribute and custom data, then recurses into box contents;
 * fromJson and patch both send the JSON through applyEditableFields and then validateStack. A box
 * is any BlockItem whose m_40614_ value is a ShulkerBoxBlock, and its contents are a 27-slot list
 * kept in the Items list under BlockEntityTag. Root tag keys outside REPRESENTED_TAGS travel as
 * "minecraft:custom_data" through tagToJson and jsonToTag, each with its own depth and size caps.
 */
package com.syderex.bridge.server;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.api.Jsons;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemCodec {
    /**
     * Root keys that have their own JSON field or are held back: addCustomData skips them, and
     * setCustomData neither deletes nor accepts them, so custom data cannot overwrite
     * enchantments, attributes or box contents.
     */
    private static final Set<String> REPRESENTED_TAGS = Set.of(
        "display", "Damage", "Enchantments", "StoredEnchantments",
        "AttributeModifiers", "BlockEntityTag", "ForgeCaps", "ForgeData"
    );
    /**
     * The whole string must match, since matches() is used: group 1 is the element letter and
     * group 2 the comma-separated body, so "[I;1,2]" yields "I" and "1,2".
     */
    private static final Pattern TYPED_ARRAY = Pattern.compile("\\[([BIL]);(.*)]");

    /**
     * Shared by every recursive path, with depth 0 being the top-level stack; with a limit of 1, a
     * box may hold ordinary items, but any box placed inside it fails validateStack at depth 1.
     */
    private final int maximumContainerDepth;

    /**
     * The value is not checked; a negative limit makes fromJson reject every item at depth 0,
     * since 0 > -1.
     */
    public ItemCodec(int maximumContainerDepth) {
        this.maximumContainerDepth = maximumContainerDepth;
    }

    /**
     * Starts the recursion at depth 0, so box nesting is counted from this stack.
     */
    public JsonObject toJson(ItemStack stack) {
        return toJson(stack, 0);
    }

    public ItemStack fromJson(JsonObject object) {
        return fromJson(object, 0);
    }

    /**
     * Edits go to the stack returned by m_41777_, not to original, and that stack is returned only
     * after validateStack passes; creating=false forbids "id" and leaves the count alone unless
     * "count" is given.
     */
    public ItemStack patch(ItemStack original, JsonObject changes) {
        if (original.m_41619_()) throw ApiException.invalid("Cannot patch an empty inventory slot.");
        ItemStack copy = original.m_41777_();
        applyEditableFields(copy, changes, false, 0);
        validateStack(copy, 0);
        return copy;
    }

    /**
     * Every container path in this class, reading, writing, validation and JSON output, is gated
     * on this test.
     */
    public boolean isNestedContainer(ItemStack stack) {
        return !stack.m_41619_()
            && stack.m_41720_() instanceof BlockItem blockItem
            && blockItem.m_40614_() instanceof ShulkerBoxBlock;
    }

    public List<ItemStack> readNestedContainer(ItemStack stack) {
        if (!isNestedContainer(stack)) throw ApiException.invalid("The item at the requested path is not a supported container.");
        // The list always has 27 entries, so callers can index any slot; with no stored data every
        // slot stays ItemStack.f_41583_.
        List<ItemStack> result = emptyContainer();
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_("BlockEntityTag", 10)) return result;

        ListTag items = root.m_128469_("BlockEntityTag").m_128437_("Items", 10);
        for (Tag value : items) {
            CompoundTag item = (CompoundTag) value;
            // Masking with 0xff keeps the value in 0..255, so a stored -1 becomes 255 and is
            // dropped by the slot < 27 test instead of failing; a later entry for the same slot
            // replaces an earlier one.
            int slot = item.m_128445_("Slot") & 0xff;
            if (slot >= 0 && slot < 27) result.set(slot, ItemStack.m_41712_(item));
        }
        return result;
    }

    public void writeNestedContainer(ItemStack stack, List<ItemStack> items) {
        // Exactly 27 entries are required, matching what readNestedContainer and emptyContainer
        // produce.
        if (!isNestedContainer(stack) || items.size() != 27) {
            throw ApiException.invalid("Invalid nested container.");
        }
        CompoundTag root = stack.m_41784_();
        // Starting from the existing BlockEntityTag carries its other keys over; only Items is
        // replaced below.
        CompoundTag blockEntity = root.m_128425_("BlockEntityTag", 10)
            ? root.m_128469_("BlockEntityTag").m_6426_()
            : new CompoundTag();

        ListTag encoded = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack item = items.get(slot);
            // Only occupied slots are stored, each tagged with its own index, so a stack at index
            // 5 is written with Slot 5; the byte cast cannot overflow because the index is below
            // 27.
            if (item.m_41619_()) continue;
            CompoundTag entry = item.m_41739_(new CompoundTag());
            entry.m_128344_("Slot", (byte) slot);
            encoded.add(entry);
        }
        blockEntity.m_128365_("Items", encoded);
        root.m_128365_("BlockEntityTag", blockEntity);
    }

    /**
     * Stacks where m_41619_ holds return at once, which lets the empty slots of a box pass;
     * otherwise the item must be registered, the count must lie within 1..m_41741_, and each box
     * recurses into all 27 slots at depth + 1.
     */
    public void validateStack(ItemStack stack, int depth) {
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            throw ApiException.invalid("The item is not present in the runtime registry.");
        }
        if (stack.m_41613_() < 1 || stack.m_41613_() > stack.m_41741_()) {
            throw ApiException.invalid("The item count exceeds the runtime stack limit.");
        }
        if (isNestedContainer(stack)) {
            // Reaching the limit rejects the box even when it is empty, because this check runs
            // before its contents are read.
            if (depth >= maximumContainerDepth) {
                throw ApiException.invalid("The nested container depth exceeds the configured limit.");
            }
            for (ItemStack child : readNestedContainer(stack)) validateStack(child, depth + 1);
        }
    }

    /**
     * Unlike the public flow, an unregistered item is written as "minecraft:air" instead of
     * failing, and "damage" appears only when m_41763_ holds.
     */
    private JsonObject toJson(ItemStack stack, int depth) {
        if (stack.m_41619_()) throw new IllegalArgumentException("An empty stack has no JSON representation.");

        JsonObject result = new JsonObject();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        result.addProperty("id", id == null ? "minecraft:air" : id.toString());
        result.addProperty("count", stack.m_41613_());
        result.addProperty("maxStack", stack.m_41741_());

        if (stack.m_41788_()) {
            result.addProperty("customName", stack.m_41786_().getString());
        }
        addLore(result, stack);
        if (stack.m_41763_()) result.addProperty("damage", stack.m_41773_());
        addEnchantments(result, stack);
        addAttributes(result, stack);
        addCustomData(result, stack);

        // At the depth limit the box is still written, only without "container", whereas
        // validateStack rejects it; a box holding one stack in slot 3 gives
        // [{"slot":3,"stack":{...}}].
        if (isNestedContainer(stack) && depth < maximumContainerDepth) {
            JsonArray container = new JsonArray();
            List<ItemStack> contents = readNestedContainer(stack);
            for (int slot = 0; slot < contents.size(); slot++) {
                if (contents.get(slot).m_41619_()) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("slot", slot);
                entry.add("stack", toJson(contents.get(slot), depth + 1));
                container.add(entry);
            }
            result.add("container", container);
        }
        return result;
    }

    private ItemStack fromJson(JsonObject object, int depth) {
        // Children arrive here at depth + 1, so a depth equal to the limit passes this check;
        // ordinary items can then fill the deepest allowed box, while validateStack still rejects
        // a box at that depth.
        if (depth > maximumContainerDepth) throw ApiException.invalid("The nested container depth exceeds the configured limit.");

        String idText = Jsons.namespacedId(Jsons.requiredString(object, "id"));
        ResourceLocation id = Jsons.resourceLocation(idText);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // The containsKey test decides, not the value from getValue, and an unknown id yields the
        // ITEM_NOT_FOUND not-found error rather than the invalid error used elsewhere.
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw ApiException.notFound("ITEM_NOT_FOUND", "The item is not present in the runtime registry: " + id);

        ItemStack stack = new ItemStack(item);
        // Every field comes from the JSON with creating=true, so a missing "count" gives a count
        // of 1.
        applyEditableFields(stack, object, true, depth);
        validateStack(stack, depth);
        return stack;
    }

    /**
     * Key names are all checked before any edit, so an unknown field fails with the stack
     * unchanged; "maxStack" is accepted so that toJson output can be sent back, but its value is
     * never applied.
     */
    private void applyEditableFields(ItemStack stack, JsonObject object, boolean creating, int depth) {
        for (String key : object.keySet()) {
            if (!Set.of("id", "count", "maxStack", "customName", "lore", "damage", "enchantments", "attributes", "components", "container").contains(key)) {
                throw ApiException.invalid("Unsupported item field: " + key);
            }
        }
        // Any "id" in a patch is refused, even one equal to the current id.
        if (!creating && object.has("id")) throw ApiException.invalid("A patch cannot change an item's registry ID.");

        if (object.has("count")) {
            // The upper bound comes from m_41741_ of the stack being edited, so it depends on the
            // item.
            stack.m_41764_(Jsons.integer(object, "count", 1, stack.m_41741_()));
        } else if (creating) {
            stack.m_41764_(1);
        }

        if (object.has("customName")) {
            // JSON null takes the m_41787_ branch instead of storing a name; any other value is
            // read with getAsString, capped at 256 characters and wrapped with
            // Component.m_237113_.
            if (object.get("customName").isJsonNull()) stack.m_41787_();
            else {
                String name = object.get("customName").getAsString();
                if (name.length() > 256) throw ApiException.invalid("customName is too long.");
                stack.m_41714_(Component.m_237113_(name));
            }
        }
        if (object.has("lore")) setLore(stack, object.get("lore"));
        if (object.has("damage")) {
            // Damage is accepted only where m_41763_ holds, with 0 and m_41776_ as the bounds
            // passed.
            if (!stack.m_41763_()) throw ApiException.invalid("This item does not support damage.");
            stack.m_41721_(Jsons.integer(object, "damage", 0, stack.m_41776_()));
        }
        if (object.has("enchantments")) setEnchantments(stack, object.get("enchantments"));
        if (object.has("attributes")) setAttributes(stack, object.get("attributes"));
        // Runs before the container step, so when both are given the box contents written below
        // are not touched by setCustomData's clearing, since BlockEntityTag is in
        // REPRESENTED_TAGS.
        if (object.has("components")) setCustomData(stack, object.get("components"));

        if (object.has("container")) {
            if (!isNestedContainer(stack)) throw ApiException.invalid("This item does not expose a supported container.");
            if (depth >= maximumContainerDepth) throw ApiException.invalid("The nested container depth exceeds the configured limit.");
            JsonElement containerElement = object.get("container");
            if (!containerElement.isJsonArray()) throw ApiException.invalid("container must be an array.");

            // Starting from 27 empty slots means any slot left out of the array ends up empty:
            // "container" replaces the whole contents instead of merging.
            List<ItemStack> contents = emptyContainer();
            Set<Integer> used = new HashSet<>();
            for (JsonElement element : containerElement.getAsJsonArray()) {
                if (!element.isJsonObject()) throw ApiException.invalid("Every container entry must be an object.");
                JsonObject entry = element.getAsJsonObject();
                int slot = Jsons.integer(entry, "slot", 0, 26);
                // The used set rejects a repeated slot number, for example two entries both with
                // slot 4.
                if (!used.add(slot)) throw ApiException.invalid("A nested container slot was specified more than once.");
                // Each child goes through fromJson at depth + 1, which checks it and any box
                // inside it before it is stored.
                contents.set(slot, fromJson(Jsons.requiredObject(entry, "stack"), depth + 1));
            }
            writeNestedContainer(stack, contents);
        }
    }

    private static List<ItemStack> emptyContainer() {
        // An ArrayList filled up front, so set(slot, ...) works for any index from 0 to 26.
        List<ItemStack> result = new ArrayList<>(27);
        for (int index = 0; index < 27; index++) result.add(ItemStack.f_41583_);
        return result;
    }

    private static void addLore(JsonObject result, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("display", 10)) return;
        // Only display Lore entries of type 8 are read; when none are present, no "lore" field is
        // added.
        ListTag lore = tag.m_128469_("display").m_128437_("Lore", 8);
        if (lore.isEmpty()) return;
        JsonArray lines = new JsonArray();
        for (Tag line : lore) {
            try {
                // Each line's m_7916_ text is parsed as a component and flattened with getString,
                // so formatting is dropped and a null result becomes an empty string.
                Component component = Component.Serializer.m_130701_(line.m_7916_());
                lines.add(component == null ? "" : component.getString());
            } catch (RuntimeException exception) {
                // Lines that are not valid text components are returned as raw text.
                lines.add(line.m_7916_());
            }
        }
        result.add("lore", lines);
    }

    private static void setLore(ItemStack stack, JsonElement element) {
        // Only arrays of up to 64 lines are accepted, and each line must be a JSON primitive of at
        // most 512 characters.
        if (!element.isJsonArray() || element.getAsJsonArray().size() > 64) {
            throw ApiException.invalid("lore must be an array with at most 64 lines.");
        }
        CompoundTag root = stack.m_41784_();
        // Other keys already in display are carried over; only Lore is rewritten.
        CompoundTag display = root.m_128425_("display", 10)
            ? root.m_128469_("display").m_6426_()
            : new CompoundTag();
        ListTag lore = new ListTag();
        for (JsonElement line : element.getAsJsonArray()) {
            // Numbers and booleans are primitives too, so they pass this test and are stored as
            // their string form.
            if (!line.isJsonPrimitive() || line.getAsString().length() > 512) {
                throw ApiException.invalid("Every lore line must be a string of at most 512 characters.");
            }
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line.getAsString()))));
        }
        // An empty array removes Lore, and when m_128456_ then holds for display, the display key
        // is removed as well.
        if (lore.isEmpty()) display.m_128473_("Lore");
        else display.m_128365_("Lore", lore);
        if (display.m_128456_()) root.m_128473_("display");
        else root.m_128365_("display", display);
    }

    private static void addEnchantments(JsonObject result, ItemStack stack) {
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (enchantments.isEmpty()) return;
        JsonArray output = new JsonArray();
        // Sorting by the registry key text gives a stable order; String.valueOf turns a missing
        // key into "null", so sorting does not fail, and those entries are then skipped below.
        enchantments.entrySet().stream()
            .sorted(Comparator.comparing(entry -> String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey()))))
            .forEach(entry -> {
                ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(entry.getKey());
                if (id == null) return;
                JsonObject value = new JsonObject();
                value.addProperty("id", id.toString());
                value.addProperty("level", entry.getValue());
                output.add(value);
            });
        result.add("enchantments", output);
    }

    /**
     * Every entry is checked before the stack is touched, so one bad entry leaves the existing
     * enchantments as they were.
     */
    private static void setEnchantments(ItemStack stack, JsonElement element) {
        if (!element.isJsonArray() || element.getAsJsonArray().size() > 64) {
            throw ApiException.invalid("enchantments must be an array with at most 64 entries.");
        }
        List<Enchantment> selected = new ArrayList<>();
        Map<Enchantment, Integer> values = new LinkedHashMap<>();
        for (JsonElement value : element.getAsJsonArray()) {
            if (!value.isJsonObject()) throw ApiException.invalid("Every enchantment must be an object.");
            JsonObject object = value.getAsJsonObject();
            ResourceLocation id = Jsons.resourceLocation(Jsons.requiredString(object, "id"));
            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment == null) throw ApiException.invalid("Unknown enchantment: " + id);
            // Levels run from 1 to the m_6586_ value of that enchantment.
            int level = Jsons.integer(object, "level", 1, enchantment.m_6586_());
            // The m_6081_ applicability test is bypassed when the stack is Items.f_42690_.
            if (!enchantment.m_6081_(stack) && !stack.m_150930_(Items.f_42690_)) {
                throw ApiException.invalid("The enchantment is not valid for this item: " + id);
            }
            // Each entry is checked against all earlier ones, so a third entry is tested with
            // m_44695_ against both the first and the second.
            for (Enchantment previous : selected) {
                if (!enchantment.m_44695_(previous)) {
                    throw ApiException.invalid("The requested enchantments are incompatible.");
                }
            }
            // put returns the earlier level when the same enchantment repeats, which is how
            // duplicates are detected.
            if (values.put(enchantment, level) != null) throw ApiException.invalid("An enchantment was specified more than once.");
            selected.add(enchantment);
        }
        // The old list key is removed before m_44865_ is called with the new map, so enchantments
        // left out of the array are dropped and an empty array clears them; StoredEnchantments is
        // the key cleared for Items.f_42690_, Enchantments for any other item.
        stack.m_41784_().m_128473_(stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments");
        EnchantmentHelper.m_44865_(values, stack);
    }

    private static void addAttributes(JsonObject result, ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        // The presence test uses type 9, and entries are read as type 10; "slot" is written only
        // when Slot is stored with type 8, and no "attributes" field appears when the list is
        // empty.
        if (root == null || !root.m_128425_("AttributeModifiers", 9)) return;
        ListTag attributes = root.m_128437_("AttributeModifiers", 10);
        JsonArray output = new JsonArray();
        for (Tag value : attributes) {
            CompoundTag attribute = (CompoundTag) value;
            JsonObject object = new JsonObject();
            object.addProperty("id", attribute.m_128461_("Name"));
            object.addProperty("type", attribute.m_128461_("AttributeName"));
            object.addProperty("amount", attribute.m_128459_("Amount"));
            // Operation codes outside 0..2 print as "unknown", which operationId rejects, so such
            // a modifier cannot be sent back unchanged.
            object.addProperty("operation", operationName(attribute.m_128451_("Operation")));
            if (attribute.m_128425_("Slot", 8)) object.addProperty("slot", attribute.m_128461_("Slot"));
            output.add(object);
        }
        if (!output.isEmpty()) result.add("attributes", output);
    }

    /**
     * The given array replaces the whole AttributeModifiers list; an empty array removes the key.
     */
    private static void setAttributes(ItemStack stack, JsonElement element) {
        if (!element.isJsonArray() || element.getAsJsonArray().size() > 64) {
            throw ApiException.invalid("attributes must be an array with at most 64 entries.");
        }
        ListTag encoded = new ListTag();
        Set<String> identifiers = new HashSet<>();
        for (JsonElement value : element.getAsJsonArray()) {
            if (!value.isJsonObject()) throw ApiException.invalid("Every attribute modifier must be an object.");
            JsonObject object = value.getAsJsonObject();
            String id = Jsons.namespacedId(Jsons.requiredString(object, "id"));
            // Duplicates are compared after Jsons.namespacedId, and because ids are unique within
            // one list, the name-based UUIDs derived from them differ too.
            if (!identifiers.add(id)) throw ApiException.invalid("An attribute modifier ID was specified more than once.");
            ResourceLocation typeId = Jsons.resourceLocation(Jsons.requiredString(object, "type"));
            Attribute type = ForgeRegistries.ATTRIBUTES.getValue(typeId);
            if (type == null) throw ApiException.invalid("Unknown attribute: " + typeId);
            double amount = Jsons.finite(object, "amount");
            int operation = operationId(Jsons.requiredString(object, "operation"));
            // The slot is lowercased with Locale.ROOT, and a missing or empty slot stores no Slot
            // key; a non-empty value must be accepted by EquipmentSlot.m_20747_.
            String slot = object.has("slot") ? object.get("slot").getAsString().toLowerCase(Locale.ROOT) : "";
            if (!slot.isEmpty()) {
                try {
                    EquipmentSlot.m_20747_(slot);
                } catch (IllegalArgumentException exception) {
                    throw ApiException.invalid("Unknown equipment slot: " + slot);
                }
            }

            CompoundTag attribute = new CompoundTag();
            attribute.m_128359_("AttributeName", typeId.toString());
            attribute.m_128359_("Name", id);
            attribute.m_128347_("Amount", amount);
            attribute.m_128405_("Operation", operation);
            // The modifier UUID is derived from its ID so it stays stable across edits.
            UUID uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
            attribute.m_128365_("UUID", NbtUtils.m_129226_(uuid));
            if (!slot.isEmpty()) attribute.m_128359_("Slot", slot);
            encoded.add(attribute);
        }

        CompoundTag root = stack.m_41784_();
        if (encoded.isEmpty()) root.m_128473_("AttributeModifiers");
        else root.m_128365_("AttributeModifiers", encoded);
    }

    private static String operationName(int operation) {
        return switch (operation) {
            case 0 -> "add_value";
            case 1 -> "multiply_base";
            case 2 -> "multiply_total";
            default -> "unknown";
        };
    }

    private static int operationId(String operation) {
        // Inverse of operationName for the three known names; any other text is rejected.
        return switch (operation) {
            case "add_value" -> 0;
            case "multiply_base" -> 1;
            case "multiply_total" -> 2;
            default -> throw ApiException.invalid("Unknown attribute operation: " + operation);
        };
    }

    /**
     * Every root key outside REPRESENTED_TAGS is nested under components, so a root holding
     * display and foo=1 yields {"minecraft:custom_data":{"foo":1}}; nothing is added when no such
     * key exists.
     */
    private static void addCustomData(JsonObject result, ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (root == null) return;
        JsonObject custom = new JsonObject();
        for (String key : root.m_128431_()) {
            if (REPRESENTED_TAGS.contains(key)) continue;
            custom.add(key, tagToJson(root.m_128423_(key), 0));
        }
        if (custom.size() > 0) {
            JsonObject components = new JsonObject();
            components.add("minecraft:custom_data", custom);
            result.add("components", components);
        }
    }

    /**
     * Any key other than "minecraft:custom_data" fails as unsupported before anything changes.
     */
    private static void setCustomData(ItemStack stack, JsonElement element) {
        if (!element.isJsonObject()) throw ApiException.invalid("components must be an object.");
        JsonObject components = element.getAsJsonObject();
        for (String key : components.keySet()) {
            if (!"minecraft:custom_data".equals(key)) {
                throw ApiException.unsupported("Forge 1.20.1 cannot edit component: " + key);
            }
        }

        CompoundTag root = stack.m_41784_();
        // Iterating over a copy of the key set lets keys be removed during the loop; clearing
        // first means the given object replaces the custom data instead of merging, and
        // {"components":{}} clears it.
        for (String key : new HashSet<>(root.m_128431_())) {
            if (!REPRESENTED_TAGS.contains(key)) root.m_128473_(key);
        }
        if (!components.has("minecraft:custom_data")) return;
        JsonElement customElement = components.get("minecraft:custom_data");
        if (!customElement.isJsonObject()) throw ApiException.invalid("minecraft:custom_data must be an object.");
        JsonObject custom = customElement.getAsJsonObject();
        // At most 256 keys are allowed, each at most 128 characters, and none may be a
        // REPRESENTED_TAGS key.
        if (custom.size() > 256) throw ApiException.invalid("minecraft:custom_data has too many keys.");
        for (String key : custom.keySet()) {
            if (key.length() > 128 || REPRESENTED_TAGS.contains(key)) {
                throw ApiException.invalid("Invalid custom data key.");
            }
            root.m_128365_(key, jsonToTag(custom.get(key), 0));
        }
    }

    private static JsonElement tagToJson(Tag tag, int depth) {
        // Beyond depth 16, values come back as JSON null.
        if (tag == null || depth > 16) return JsonNull.INSTANCE;
        if (tag instanceof CompoundTag compound) {
            JsonObject result = new JsonObject();
            for (String key : compound.m_128431_()) result.add(key, tagToJson(compound.m_128423_(key), depth + 1));
            return result;
        }
        if (tag instanceof ListTag list) {
            JsonArray result = new JsonArray();
            for (Tag value : list) result.add(tagToJson(value, depth + 1));
            return result;
        }
        // Numeric tags become plain JSON numbers without their width, and jsonToTag reads integral
        // values back as IntTag, so a ByteTag holding 5 returns as an IntTag 5.
        if (tag instanceof ByteTag value) return new JsonPrimitive(value.m_7063_());
        if (tag instanceof ShortTag value) return new JsonPrimitive(value.m_7053_());
        if (tag instanceof IntTag value) return new JsonPrimitive(value.m_7047_());
        if (tag instanceof LongTag value) return new JsonPrimitive(value.m_7046_());
        if (tag instanceof FloatTag value) return new JsonPrimitive(value.m_7057_());
        if (tag instanceof DoubleTag value) return new JsonPrimitive(value.m_7061_());
        // Strings and typed arrays are written as their m_7916_ text; jsonToTag turns array text
        // back into arrays.
        return new JsonPrimitive(tag.m_7916_());
    }

    private static Tag jsonToTag(JsonElement element, int depth) {
        if (depth > 16) throw ApiException.invalid("Custom item data is too deeply nested.");
        // JSON null becomes an empty StringTag rather than being dropped.
        if (element == null || element.isJsonNull()) return StringTag.m_129297_("");
        if (element.isJsonObject()) {
            CompoundTag result = new CompoundTag();
            if (element.getAsJsonObject().size() > 256) throw ApiException.invalid("A custom data object has too many keys.");
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().length() > 128) throw ApiException.invalid("A custom data key is too long.");
                result.m_128365_(entry.getKey(), jsonToTag(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (element.isJsonArray()) {
            ListTag result = new ListTag();
            // The first element sets type, and every later one must have the same m_7060_ value,
            // so [1,2] is accepted while [1,2.5] mixes IntTag with DoubleTag and is rejected; an
            // empty array gives an empty ListTag.
            if (element.getAsJsonArray().size() > 4096) throw ApiException.invalid("A custom data array is too large.");
            byte type = 0;
            for (JsonElement child : element.getAsJsonArray()) {
                Tag value = jsonToTag(child, depth + 1);
                if (type == 0) type = value.m_7060_();
                if (value.m_7060_() != type) {
                    throw ApiException.invalid("Custom data arrays must contain a single value type.");
                }
                result.add(value);
            }
            return result;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return ByteTag.m_128273_(primitive.getAsBoolean());
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            if (!Double.isFinite(number)) throw ApiException.invalid("Custom numeric data must be finite.");
            long integral = primitive.getAsLong();
            // Whole numbers that fit in an int become IntTag and everything else DoubleTag: 3
            // gives IntTag 3, 3.5 gives DoubleTag because getAsLong yields 3, and 5000000000 gives
            // DoubleTag because it is beyond the int range.
            return number == integral && integral >= Integer.MIN_VALUE && integral <= Integer.MAX_VALUE
                ? IntTag.m_128679_((int) integral) : DoubleTag.m_128500_(number);
        }
        String value = primitive.getAsString();
        // Strings may be at most Short.MAX_VALUE, that is 32767, characters long.
        if (value.length() > Short.MAX_VALUE) throw ApiException.invalid("A custom data string is too long.");
        // Array tags are written out as their text, [B;1B,2B], [I;1,2] or [L;1L,2L], and read back as arrays.
        Matcher array = TYPED_ARRAY.matcher(value);
        if (array.matches()) {
            String type = array.group(1);
            // A split limit of -1 keeps empty trailing parts, so "[I;1,]" yields an empty part
            // that fails to parse, while "[I;]" has an empty body and gives an empty array.
            String[] parts = array.group(2).isEmpty() ? new String[0] : array.group(2).split(",", -1);
            byte[] bytes = new byte[parts.length];
            int[] ints = new int[parts.length];
            long[] longs = new long[parts.length];
            try {
                for (int index = 0; index < parts.length; index++) {
                    String part = parts[index];
                    // B and L parts must end with their letter, which is stripped before parsing:
                    // "[B;1B,2B]" gives bytes 1 and 2, whereas "[B;1,2]" or "[B;300B]" throws and
                    // stays text.
                    if (type.equals("I")) ints[index] = Integer.parseInt(part);
                    else if (!part.endsWith(type)) throw new NumberFormatException(part);
                    else if (type.equals("B")) bytes[index] = Byte.parseByte(part.substring(0, part.length() - 1));
                    else longs[index] = Long.parseLong(part.substring(0, part.length() - 1));
                }
                return type.equals("B") ? new ByteArrayTag(bytes) : type.equals("I") ? new IntArrayTag(ints) : new LongArrayTag(longs);
            } catch (NumberFormatException notAnArray) {
                // Text that only looks like an array stays text.
            }
        }
        return StringTag.m_129297_(value);
    }
}
