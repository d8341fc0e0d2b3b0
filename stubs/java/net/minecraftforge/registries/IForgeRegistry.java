// Stand-in for Forge 47's IForgeRegistry, here a class.
package net.minecraftforge.registries;

import java.util.*;

import net.minecraft.resources.*;

public final class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public void register(String key, V value) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        if (id == null || values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Cannot register " + key);
        keys.put(value, id);
    }

    public ResourceLocation getKey(V value) { return keys.get(value); }
    public boolean containsKey(ResourceLocation key) { return values.containsKey(key); }
    public V getValue(ResourceLocation key) { return values.get(key); }

    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        values.forEach((id, value) -> entries.add(Map.entry(new ResourceKey<>(id), value)));
        return entries;
    }
}
