// Stand-in for Forge 47's ForgeRegistry.
package net.minecraftforge.registries;

import java.util.*;

import net.minecraft.resources.*;

public final class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final ResourceLocation defaultKey;

    /** A defaulted registry (defaultKey not null) answers the default's value for an unknown key. */
    public ForgeRegistry(String defaultKey) {
        this.defaultKey = defaultKey == null ? null : ResourceLocation.m_135820_(defaultKey);
    }

    @Override
    public void register(String key, V value) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        if (id == null || values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Cannot register " + key);
        keys.put(value, id);
    }

    /**
     * An unregistered value gives null here; Forge's defaulted registries answer their default
     * key.
     */
    @Override public ResourceLocation getKey(V value) { return keys.get(value); }
    @Override public boolean containsKey(ResourceLocation key) { return values.containsKey(key); }
    @Override public V getValue(ResourceLocation key) { return values.getOrDefault(key, values.get(defaultKey)); }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        values.forEach((id, value) -> entries.add(Map.entry(new ResourceKey<>(id), value)));
        return entries;
    }
}
