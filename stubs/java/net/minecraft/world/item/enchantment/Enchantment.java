// Stand-in for Minecraft 1.20.1's Enchantment.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final Predicate<ItemStack> category;
    private final Enchantment incompatible;

    /** incompatible: one that excludes this one and back, or null. */
    public Enchantment(int maxLevel, Predicate<ItemStack> category, Enchantment incompatible) {
        this.maxLevel = maxLevel;
        this.category = category;
        this.incompatible = incompatible;
    }

    public int m_6586_() { return maxLevel; }
    public boolean m_6081_(ItemStack stack) { return category.test(stack); }

    public boolean m_44695_(Enchantment other) { // isCompatibleWith
        return other != this && other != incompatible && other.incompatible != this;
    }
}
