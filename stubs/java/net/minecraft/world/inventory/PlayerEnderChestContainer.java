// Stand-in for Minecraft 1.20.1's PlayerEnderChestContainer.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public PlayerEnderChestContainer() { Arrays.fill(items, ItemStack.f_41583_); }

    public int m_6643_() { return items.length; }
    /**
     * Throws out of range; Minecraft gives EMPTY.
     */
    public ItemStack m_8020_(int slot) { return items[slot]; }
    public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }
    public void m_6596_() {} // nothing to notify in the stand-in
}
