/*
 * Parses request bodies into Gson objects and extracts typed, checked fields from them, reporting
 * each rejection as ApiException.invalid. GSON writes output without HTML escaping and keeps null
 * members, and bytes encodes that output as UTF-8.
 */
package com.syderex.bridge.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class Jsons {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * A lowercase namespace, a colon, then a path that may also contain slashes. For example,
     * "minecraft:stone" and "a:b/c" match, but "stone" and "A:b" do not.
     */
    private static final Pattern NAMESPACED_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private Jsons() {}

    /**
     * Decodes the bytes as UTF-8, rejects any top level that is not an object, then checks nesting
     * against a limit of 32. Gson syntax errors become one generic message. ApiExceptions are
     * rethrown first so their specific messages survive the broader catch.
     */
    public static JsonObject parseObject(byte[] bytes) {
        try {
            JsonElement value = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!value.isJsonObject()) throw ApiException.invalid("The request body must be a JSON object.");
            validateDepth(value, 0, 32);
            return value.getAsJsonObject();
        } catch (ApiException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw ApiException.invalid("The request body is not valid JSON.");
        }
    }

    public static byte[] bytes(JsonElement element) {
        return GSON.toJson(element).getBytes(StandardCharsets.UTF_8);
    }

    public static String requiredString(JsonObject object, String name) {
        // Any primitive passes this check, so the number 5 is returned as "5". JSON null is not a
        // primitive and is rejected.
        if (!object.has(name) || !object.get(name).isJsonPrimitive()) throw ApiException.invalid("Missing or invalid field: " + name);
        String value = object.get(name).getAsString();
        if (value.isBlank()) throw ApiException.invalid("Field must not be blank: " + name);
        return value;
    }

    public static JsonObject requiredObject(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonObject()) throw ApiException.invalid("Missing or invalid object: " + name);
        return object.getAsJsonObject(name);
    }

    public static JsonArray requiredArray(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonArray()) throw ApiException.invalid("Missing or invalid array: " + name);
        return object.getAsJsonArray(name);
    }

    public static UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw ApiException.invalid("Invalid UUID.");
        }
    }

    public static String namespacedId(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        // Both checks must pass, and the input is returned exactly as given.
        if (!normalized.equals(value) || !NAMESPACED_ID.matcher(value).matches()) throw ApiException.invalid("Invalid namespaced ID: " + value);
        return value;
    }

    public static ResourceLocation resourceLocation(String value) {
        // namespacedId runs first, so only text matching the pattern reaches m_135820_. A null
        // result is reported with the same message.
        ResourceLocation location = ResourceLocation.m_135820_(namespacedId(value));
        if (location == null) throw ApiException.invalid("Invalid namespaced ID: " + value);
        return location;
    }

    public static double finite(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonPrimitive()) throw ApiException.invalid("Missing or invalid numeric field: " + name);
        double value;
        try {
            // A string primitive such as "1.5" is also read as a number. Text that does not parse
            // becomes an invalid-field error.
            value = object.get(name).getAsDouble();
        } catch (RuntimeException exception) {
            throw ApiException.invalid("Invalid numeric field: " + name);
        }
        // Rejects NaN and infinities, which getAsDouble can return for text such as "NaN".
        if (!Double.isFinite(value)) throw ApiException.invalid("Field must be finite: " + name);
        return value;
    }

    public static int integer(JsonObject object, String name, int minimum, int maximum) {
        if (!object.has(name) || !object.get(name).isJsonPrimitive()) throw ApiException.invalid("Missing or invalid integer field: " + name);
        try {
            int value = object.get(name).getAsInt();
            // getAsInt truncates, so 2.5 is read as 2. Comparing against the double value rejects
            // it, and then the inclusive minimum..maximum range is checked.
            if (object.get(name).getAsDouble() != value || value < minimum || value > maximum) {
                throw ApiException.invalid("Field is outside its allowed range: " + name);
            }
            return value;
        } catch (ApiException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw ApiException.invalid("Invalid integer field: " + name);
        }
    }

    /**
     * The root object is depth 0, and each child of an array or object adds one. Any element,
     * primitives included, at depth 33 or more fails the check.
     */
    private static void validateDepth(JsonElement element, int depth, int maximum) {
        if (depth > maximum) throw ApiException.invalid("The JSON object is too deeply nested.");
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) validateDepth(child, depth + 1, maximum);
        } else if (element.isJsonObject()) {
            for (JsonElement child : element.getAsJsonObject().asMap().values()) validateDepth(child, depth + 1, maximum);
        }
    }
}
