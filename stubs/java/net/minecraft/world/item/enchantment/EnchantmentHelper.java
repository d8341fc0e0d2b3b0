// Stand-in for Minecraft 1.20.1's EnchantmentHelper.
package net.minecraft.world.item.enchantment;

import java.util.*;

import net.minecraft.nbt.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.*;
import net.minecraftforge.registries.ForgeRegistries;

/** Tag list "Enchantments" ("StoredEnchantments" on a book) of {id, lvl (short)}. */
public final class EnchantmentHelper {
    private static String key(ItemStack stack) { return stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments"; }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) { // getEnchantments
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        if (stack.m_41783_() == null) return result;
        for (Tag value : stack.m_41783_().m_128437_(key(stack), 10)) {
            CompoundTag entry = (CompoundTag) value;
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            // Levels are not clamped here; Minecraft clamps them to 0-255.
            if (enchantment != null) result.put(enchantment, entry.m_128451_("lvl"));
        }
        return result;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) { // setEnchantments
        ListTag list = new ListTag();
        enchantments.forEach((enchantment, level) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(enchantment)));
            entry.m_128376_("lvl", level.shortValue());
            list.add(entry);
        });
        // Replaces a book's stored list; Minecraft merges each entry into the existing
        // StoredEnchantments instead.
        if (!list.isEmpty()) stack.m_41784_().m_128365_(key(stack), list);
        else if (stack.m_41783_() != null) stack.m_41783_().m_128473_(key(stack));
    }
}
