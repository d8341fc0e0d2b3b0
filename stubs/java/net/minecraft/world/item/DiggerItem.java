// Stand-in for Minecraft 1.20.1's DiggerItem.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(int maxDamage, String... tags) { super(1, maxDamage, tags); }
}
