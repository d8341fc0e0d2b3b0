// Stand-in for Forge 47's ForgeRegistries.
package net.minecraftforge.registries;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.*;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("air"); // defaulted, like Forge's
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>(null);

    static {
        // Registers only these six enchantments and three attributes, while Forge's registries
        // hold every vanilla entry.
        Predicate<ItemStack> swords = stack -> stack.m_204131_().anyMatch(tag -> tag.f_203868_().m_135815_().equals("swords"));
        Enchantment sharpness = new Enchantment(5, swords, null);
        ENCHANTMENTS.register("sharpness", sharpness);
        ENCHANTMENTS.register("smite", new Enchantment(5, swords, sharpness));
        ENCHANTMENTS.register("protection", new Enchantment(4, stack -> stack.m_41720_() instanceof ArmorItem, null));
        ENCHANTMENTS.register("efficiency", new Enchantment(5, stack -> stack.m_41720_() instanceof DiggerItem, null));
        ENCHANTMENTS.register("unbreaking", new Enchantment(3, ItemStack::m_41763_, null));
        ENCHANTMENTS.register("power", new Enchantment(5, stack -> stack.m_41720_() instanceof ProjectileWeaponItem, null));
        for (String name : List.of("generic.attack_damage", "generic.max_health", "generic.armor")) ATTRIBUTES.register(name, new Attribute());
        // Loads Items, which fills ITEMS (a no-op when Items is loading this class).
        Item air = Items.f_41852_;
    }
}
