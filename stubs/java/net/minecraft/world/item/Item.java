// Stand-in for Minecraft 1.20.1's Item.
package net.minecraft.world.item;

import java.util.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    final int maxStackSize;
    final int maxDamage;
    final List<TagKey<Item>> tags;

    public Item(int maxStackSize, int maxDamage, String... tags) {
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.tags = Arrays.stream(tags).map(tag -> new TagKey<Item>(ResourceLocation.m_135820_(tag))).toList();
    }

    @Override
    public Item m_5456_() { return this; }

    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        // Keeps any slash in the path; Minecraft's description ids turn slashes into dots.
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
}
