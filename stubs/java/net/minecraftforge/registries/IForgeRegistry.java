// Stand-in for Forge 47's IForgeRegistry; ForgeRegistry implements it.
package net.minecraftforge.registries;

import java.util.*;

import net.minecraft.resources.*;

public interface IForgeRegistry<V> {
    void register(String key, V value);
    ResourceLocation getKey(V value);
    boolean containsKey(ResourceLocation key);
    V getValue(ResourceLocation key);
    Set<Map.Entry<ResourceKey<V>, V>> getEntries();
}
