// Stand-in for Minecraft 1.20.1's ProjectileWeaponItem.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(int maxDamage) { super(1, maxDamage); }
}
