/*
 * Finds a PNG texture for an item id by reading asset files directly. It first follows the item's
 * model JSON and its parent chain, then tries fixed item/ and block/ paths. Files in the
 * "minecraft" namespace come from the class loader, and other namespaces come from the mod file
 * whose id equals the namespace. A resolved file must be at most 2 MiB and begin with
 * PNG_SIGNATURE, and it is returned with a quoted SHA-256 ETag. Hits and misses alike are cached
 * per id for the lifetime of the instance.
 */
package com.syderex.bridge.server;

import com.syderex.bridge.api.ApiException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

public final class TextureService {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, enforced both while reading and when validating.
     */
    private static final int MAXIMUM_TEXTURE_BYTES = 2 * 1024 * 1024;
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
    };
    /**
     * Stores misses as empty Optionals too; computeIfAbsent runs resolveOptional once per id even
     * under concurrent requests.
     */
    private final ConcurrentHashMap<ResourceLocation, Optional<TextureResult>> cache = new ConcurrentHashMap<>();

    public boolean hasTexture(ResourceLocation itemId) {
        // Ids in the "minecraft" namespace report true without resolving or caching anything.
        if ("minecraft".equals(itemId.m_135827_())) {
            return true;
        }
        return cache.computeIfAbsent(itemId, this::resolveOptional).isPresent();
    }

    public TextureResult resolve(ResourceLocation itemId) {
        // Unregistered ids are rejected before the cache is consulted, so this path caches only
        // registered items.
        if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
            throw ApiException.notFound("ITEM_NOT_FOUND", "The item is not present in the runtime registry.");
        }
        Optional<TextureResult> result = cache.computeIfAbsent(itemId, this::resolveOptional);
        if (result.isEmpty()) {
            JsonObject details = new JsonObject();
            // Vanilla items get a fallback hint in the 404 details; other namespaces get an empty
            // details object.
            if ("minecraft".equals(itemId.m_135827_())) {
                details.addProperty("fallback", "canonical-vanilla-assets");
            }
            throw new ApiException(
                    404,
                    "ITEM_TEXTURE_NOT_FOUND",
                    "No server-side PNG texture could be resolved.",
                    details
            );
        }
        return result.get();
    }

    /**
     * Candidates are tried first to last and the first readable file wins; any runtime failure,
     * including a file that fails the PNG checks in result, ends the search as an empty Optional
     * that the cache then keeps.
     */
    private Optional<TextureResult> resolveOptional(ResourceLocation itemId) {
        try {
            for (ResourceLocation modelTexture : modelTextures(itemId)) {
                Optional<byte[]> bytes = resource(modelTexture.m_135827_(),
                        "textures/" + modelTexture.m_135815_() + ".png");
                if (bytes.isPresent()) {
                    return Optional.of(result(bytes.get()));
                }
            }
            // E.g. "mymod:ruby" falls back to textures/item/ruby.png, then
            // textures/block/ruby.png, both in namespace mymod.
            List<String> fallbackPaths = List.of(
                    "textures/item/" + itemId.m_135815_() + ".png",
                    "textures/block/" + itemId.m_135815_() + ".png"
            );
            for (String fallbackPath : fallbackPaths) {
                Optional<byte[]> bytes = resource(itemId.m_135827_(), fallbackPath);
                if (bytes.isPresent()) {
                    return Optional.of(result(bytes.get()));
                }
            }
            return Optional.empty();
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private List<ResourceLocation> modelTextures(ResourceLocation itemId) {
        // Filled from the root parent downward, so a child model's entries overwrite those it
        // inherits.
        Map<String, String> textures = new LinkedHashMap<>();
        loadModel(location(itemId.m_135827_(), "item/" + itemId.m_135815_()), textures, 0);
        List<ResourceLocation> result = new ArrayList<>();
        // Each key that resolves adds one candidate in this fixed order, so the list can hold
        // several textures.
        for (String key : List.of("layer0", "all", "texture", "particle")) {
            String reference = resolveReference(textures, textures.get(key), 0);
            // null means the key is absent or its reference chain ends at a missing key; a value
            // still starting with "#" means the chain hit the depth cap.
            if (reference == null || reference.startsWith("#")) {
                continue;
            }
            try {
                // References without a colon go into the item's namespace; unparseable ones are
                // dropped.
                result.add(reference.contains(":") ? location(reference) : location(itemId.m_135827_(), reference));
            } catch (RuntimeException ignored) {
            }
        }
        return result;
    }

    private void loadModel(ResourceLocation modelId, Map<String, String> textures, int depth) {
        // Recursion stops past depth 8, at most nine models per chain, which also ends parent
        // cycles.
        if (depth > 8) {
            return;
        }
        Optional<byte[]> resource = resource(modelId.m_135827_(), "models/" + modelId.m_135815_() + ".json");
        if (resource.isEmpty()) {
            return;
        }
        JsonElement element = JsonParser.parseString(new String(resource.get(), StandardCharsets.UTF_8));
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject json = element.getAsJsonObject();
        // The parent is loaded before this model's textures are copied, so entries here override
        // inherited ones.
        if (json.has("parent")) {
            try {
                loadModel(location(json.get("parent").getAsString()), textures, depth + 1);
            } catch (RuntimeException ignored) {
            }
        }
        if (json.has("textures") && json.get("textures").isJsonObject()) {
            json.getAsJsonObject("textures").entrySet().forEach(entry -> {
                if (entry.getValue().isJsonPrimitive()) {
                    textures.put(entry.getKey(), entry.getValue().getAsString());
                }
            });
        }
    }

    private static String resolveReference(Map<String, String> textures, String value, int depth) {
        // Follows "#name" references through the map; e.g. layer0 "#base" with base
        // "mymod:item/ruby" resolves to "mymod:item/ruby". Past depth 16 the current value comes
        // back unresolved, which stops reference cycles.
        if (value == null || depth > 16) {
            return value;
        }
        if (value.startsWith("#")) {
            return resolveReference(textures, textures.get(value.substring(1)), depth + 1);
        }
        return value;
    }

    private static ResourceLocation location(String value) {
        // A null result becomes an IllegalArgumentException, which callers catch as a
        // RuntimeException.
        ResourceLocation result = ResourceLocation.m_135820_(value);
        if (result == null) {
            throw new IllegalArgumentException("Invalid resource location.");
        }
        return result;
    }

    private static ResourceLocation location(String namespace, String path) {
        return location(namespace + ":" + path);
    }

    private Optional<byte[]> resource(String namespace, String relativePath) {
        String classpath = "assets/" + namespace + "/" + relativePath;
        // Class-path streams are size-capped by readLimited.
        if ("minecraft".equals(namespace)) {
            try (InputStream input = TextureService.class.getClassLoader().getResourceAsStream(classpath)) {
                return input == null ? Optional.empty() : Optional.of(readLimited(input));
            } catch (IOException exception) {
                return Optional.empty();
            }
        }
        try {
            // Other namespaces resolve only when a loaded mod file's id equals the namespace; the
            // path is split on "/" into segments for findResource.
            Optional<IModFileInfo> modFile = Optional.ofNullable(ModList.get().getModFileById(namespace));
            if (modFile.isEmpty()) {
                return Optional.empty();
            }
            Path resourcePath = modFile.get().getFile().findResource(classpath.split("/"));
            // Oversized or non-regular files count as missing rather than raising an error.
            if (!Files.isRegularFile(resourcePath) || Files.size(resourcePath) > MAXIMUM_TEXTURE_BYTES) {
                return Optional.empty();
            }
            return Optional.of(Files.readAllBytes(resourcePath));
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static byte[] readLimited(InputStream input) throws IOException {
        // Reading one byte beyond the limit tells a file of exactly 2 MiB apart from a larger one
        // without reading the whole stream.
        byte[] bytes = input.readNBytes(MAXIMUM_TEXTURE_BYTES + 1);
        if (bytes.length > MAXIMUM_TEXTURE_BYTES) {
            throw new IOException("Texture exceeds 2 MiB.");
        }
        return bytes;
    }

    private static TextureResult result(byte[] bytes) {
        // The length is checked here again because bytes arrive from both reading paths.
        if (bytes.length < PNG_SIGNATURE.length || bytes.length > MAXIMUM_TEXTURE_BYTES) {
            throw ApiException.invalid("The resolved texture is not a valid bounded PNG resource.");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                throw ApiException.invalid("The resolved texture is not a PNG resource.");
            }
        }
        try {
            // The ETag is the full 64-hex-character SHA-256 of the bytes, wrapped in double
            // quotes.
            String etag = "\"" +
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) +
                    "\"";
            return new TextureResult(bytes, etag);
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }
    }

    public record TextureResult(byte[] png, String etag) {
        /**
         * The array is cloned on construction and on every read, so no caller can change the bytes
         * held by a cached result.
         */
        public TextureResult {
            png = png.clone();
        }

        @Override
        public byte[] png() {
            return png.clone();
        }
    }
}
