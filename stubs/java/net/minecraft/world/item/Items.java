// Stand-in for Minecraft 1.20.1's Items.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.*;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(64, 0)); // AIR
    public static final Item f_41905_ = register("stone", new BlockItem(new Block(), 64)); // STONE
    /**
     * A plain Item here, not Minecraft's SwordItem, so code that checks for a sword class will not
     * match it.
     */
    public static final Item f_42388_ = register("diamond_sword", new Item(1, 1561, "minecraft:swords")); // DIAMOND_SWORD
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(EquipmentSlot.HEAD, 363)); // DIAMOND_HELMET
    public static final Item f_42390_ = register("diamond_pickaxe", new DiggerItem(1561, "minecraft:pickaxes")); // DIAMOND_PICKAXE
    public static final Item f_42411_ = register("bow", new ProjectileWeaponItem(384)); // BOW
    public static final Item f_42265_ = register("shulker_box", new BlockItem(new ShulkerBoxBlock(), 1)); // SHULKER_BOX
    public static final Item f_42690_ = register("enchanted_book", new Item(1, 0)); // ENCHANTED_BOOK
    public static final Item f_42410_ = register("apple", new Item(64, 0)); // APPLE

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(name, item);
        return item;
    }
}
